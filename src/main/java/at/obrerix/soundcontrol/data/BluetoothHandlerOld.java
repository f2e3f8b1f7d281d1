package at.obrerix.soundcontrol.data;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import at.obrerix.soundcontrol.SoundControl;
import at.obrerix.soundcontrol.SoundControlLog;

import org.altbeacon.bluetooth.BluetoothCrashResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * BluetoothHandler takes care of all bluetooth communication with the SoundController, that means: writing custom packages to the Controller, notifying about device disconnection and connection errors, scanning for devices and authenticating the device with a password.
 */

public class BluetoothHandlerOld extends BluetoothGattCallback {
    // UUIDs needed for bluetooth characteristics
    public final static UUID UUID_SERVICE = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040001");
    public final static UUID UUID_STATUS_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040005");
    public final static UUID UUID_FLAP_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040004");
    public final static UUID UUID_CONFIG_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040006");
    public final static UUID UUID_KEY_CHARACTERISTIC = UUID.fromString("AB235374-743F-4D6D-BBB6-2EFE03040007");
    /**
     * The standard Client Characteristic Configuration descriptor; writing it switches
     * notifications on or off.
     */
    public final static UUID UUID_CLIENT_CONFIGURATION =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /*
        Description: Filter in BLE-search so we only see the SoundControl
     */
    private static UUID serviceFilter[] = new UUID[]{UUID_SERVICE};

    /*
      Description: An instance of this class, to access the Bluetoothmanager and handle bluetooth
    */
    public static BluetoothHandlerOld Instance = new BluetoothHandlerOld();
    /*
       Description: Replaces the random request and the received random number with a fixed fake request.
     */
    public static boolean FAKE_RANDOM = false;
    /**
     * Used for both the outgoing request and the received challenge when FAKE_RANDOM is set.
     */
    public static byte[] FAKE_RANDOM_REQUEST =
            PackageManager.KeyPackage.createRequest(134, 0, 0, 0, 0, 0, 0, 0);
    private boolean requestedKey = false;
    /**
     * Time in ms that a connection attempt may take before onConnectionTimeout runs.
     */
    private static int CONNECTION_TIMEOUT = 10000;
    /*
       Description: Interval (ms) in which a status packet must have arrived, otherwise we disconnect.
     */
    private static final int DISCONNECT_IF_NO_STATUS_PACKET_FOR = 1000;
    private static final long KEEP_DEVICES_YOUNGER_THAN = 1000L;
    private ScheduledExecutorService connectionTimer =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService delayedDisconnectTimer =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledExecutorService leScanTimer =
            Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture connectionTimerFuture;
    private ScheduledFuture delayedDisconnectTimerFuture;
    private ScheduledFuture leScanTimerFuture;
    /*
  Description: The bluetooth gatt interface, which handles basically the whole bluetooth communication.
   */
    private BluetoothGatt gatt;
    /*
 Description: The manager for bluetooth functions.
  */
    private BluetoothManager manager;
    /*
Description: The device that we try to connect to, only one-at-a-time
 */
    private BluetoothDevice device;
    /*
Description: Saves the bytepackage for authentication. Needed to verify if the answer package from Remote is the confirmation package or a key-request package.
 */
    private byte[] lastSentKeyValue;
    /*
 Description: Listener that listens to bluetooth connection events via listeners.
  */
    private BluetoothConnectionListener listener;
    /*
Description: Current Context from application
 */
    private Context context;
    /*
    Description: index for writing to characteristics in sequence.
     */
    private int index = 0;
    private boolean scanInProgress = false;
    // The flags are primitives, so their checks and updates lock these fixed objects.
    private final Object scanInProgressLock = new Object();
    private boolean restartLeScan;
    /*
    Description: Is the device expected to send a GATT error, because the user requested a protocol disconnect?
     */
    private boolean expectingGattErrorFromProtocolDisconnect;
    private boolean isConnecting;
    /*
    Description: A flag that indicates if the user wants to automatically reconnect if scan finishes.
     */
    private boolean tryAutoReconnect;
    /*
   Description: Enabled or disabled notifications
    */
    private boolean enabled;
    private boolean connectLastDevice;
    private Thread checkConnectionThread;
    private boolean gotStatusPacket = false;
    private final Object gotStatusPacketLock = new Object();
    /*
 Description: Time duration until search is stopped automatically.
  */
    private static int LE_SCAN_TIME = 8000;
    /**
     * Time in ms of the last scan start, used by scanAndGetDevices.
     */
    private long lastDeviceScanStartTime;
    /*
   Description: While connecting to one device, we can't connect to any other device.
    */
    private final Object isConnectingLock = new Object();
    /*
    Description: Check every second whether a status packet arrived, as a back-up in case a disconnect isn't properly registered.
     */
    private Runnable checkConnectionStatusCharacteristic = new Runnable() {
        @Override
        public void run() {
            // The loop only ends on interrupt or after a disconnect; resetCheckConnectionThread
            // interrupts it and waits for it to finish.
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Thread.sleep(DISCONNECT_IF_NO_STATUS_PACKET_FOR);
                } catch (InterruptedException e) {
                    // Thread was interrupted, sleep -> interrupt by design
                    return;
                }
                // Each cycle consumes the flag set by statusCharacteristicChanged. A cycle without
                // a new status packet falls through to the disconnect.
                synchronized (gotStatusPacketLock) {
                    if (gotStatusPacket) {
                        gotStatusPacket = false;
                        continue; // Check again
                    } else {
                        // Seems like we lost the connection.
                        // Leaving the loop ends the thread...
                    }

                    // Set before disconnect() so that onDisconnected starts a scan to find the
                    // lost device again.
                    tryAutoReconnect = true;
                    disconnect();
                    break;
                }
            }
        }
    };


    /*
     Description: Receive new devices from Bluetooth scan.
      */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {

            bluetoothCrashResolver.notifyScannedDevice(device, this);
            synchronized (isConnectingLock) {
                // Scan results are ignored while a connection attempt is running.
                if (isConnecting) {
                    SoundControlLog.w("ObrerixBLE", "Already trying to connect to a device.");
                    return;
                }
            }
            synchronized (Instance.availableDevices) {
                if (isDeviceConnected()) {
                    // if we are already connected, we don't care of devices
                    SoundControlLog.w("ObrerixBLE", "Device already connected...");
                    return;
                }
                SoundControlLog.w("ObrerixBLE", "Found " + device.getAddress());
                // A device reported repeatedly during one scan is added and announced only once.
                if (!Instance.availableDevices.contains(device)) {
                    Instance.availableDevices.add(device);
                    if (listener != null) {
                        listener.onNewDeviceFound(device.getAddress());
                    }

                    String recentAddress = AppPreferences.getString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, "");
                    SoundControlLog.w("ObrerixBLE", recentAddress + " / " + device.getAddress());
                    // Only with connectLastDevice set, and only for the address stored after the
                    // last accepted key.
                    if (connectLastDevice && recentAddress.equals(device.getAddress())) {
                        //we found our recent device, no need to scan further, so let's connect to the one we want
                        SoundControlLog.w("ObrerixBLE", "Connecting to last device!");
                        // connect() runs before doStopLeScan and clears tryAutoReconnect, so the
                        // stop does not restart the scan unless restartLeScan is set.
                        connect(device);
                        doStopLeScan();
                    }
                }
            }
        }
    };

    /*
   Description: Stops the running BLE scan once the scan time is over.
    */
    private Runnable stopLeScan = new Runnable() {
        @Override
        public void run() {
            doStopLeScan();
        }
    };
    /**
     * Device mapped to the time in ms of its last disconnect; written by onDisconnected and
     * disconnect().
     */
    public HashMap<BluetoothDevice, Long> scannedDevices = new HashMap<>();

    /*
   Description: Devices found during the current BLE scan.
    */
    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<>();

    /*
    Description: Runnable that is called if the connection takes too long (after CONNECTION_TIMEOUT ms), to kill our gatt and scan again.
     */
    private Runnable onConnectionTimer = new Runnable() {
        @Override
        public void run() {
            onConnectionTimeout();
        }
    };

    /*
    Description: Disconnects once the delay given to delayedDisconnect() has passed.
     */
    private Runnable delayedDisconnect = new Runnable() {
        @Override
        public void run() {
            SoundControlLog.w("ObrerixBUG", "Executed delayed disconnect");
            disconnect();
        }
    };

    private BluetoothCrashResolver bluetoothCrashResolver;

    /**
     * Runs while the class is initialised to create Instance, so SoundControl.ApplicationContext
     * must be set before this class is first used.
     */
    private BluetoothHandlerOld() {
        resetCheckConnectionThread();

        if (bluetoothCrashResolver == null) {
            bluetoothCrashResolver = new BluetoothCrashResolver(SoundControl.ApplicationContext);
            bluetoothCrashResolver.start();
        }
    }

    public void setConnectLastDevice(boolean connectLastDevice) {
        this.connectLastDevice = connectLastDevice;
    }

    /**
     * Getter to access the device in the BluetoothHandler class.
     *
     * @return our BLUETOOTH-DEVICE object
     */
    public BluetoothDevice getConnectedDevice() {
        return device;
    }

    private void startCheckConnectionThread() {
        resetCheckConnectionThread();
        checkConnectionThread.start();
    }

    private void resetCheckConnectionThread() {
        if (checkConnectionThread != null) {
            checkConnectionThread.interrupt();
            try {
                checkConnectionThread.join();
            } catch (InterruptedException e) {

            }
        }

        checkConnectionThread = new Thread(checkConnectionStatusCharacteristic);
    }

    public void stopAutoReconnect() {
        tryAutoReconnect = false;
    }

    private void doStopLeScan() {
        BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
        SoundControlLog.w("ObrerixBLE", "BLE Scan stopped.");

        synchronized (scanInProgressLock) {
            scanInProgress = false;
        }

        // Restarts the scan when a reconnect is wanted or scanBLEDevices asked for a restart
        // during a running scan. scanInProgress is already false here, so a new scan really
        // starts.
        if (tryAutoReconnect || restartLeScan) {
            scanBLEDevices();
            SoundControlLog.e("BLE SCAN STARTED", "Because " + (tryAutoReconnect ? "tryAutoReconnect = true " : "") + (restartLeScan ? "restartLeScan = true " : "") + "(doStopLeScan)");
            restartLeScan = false;
        }
    }

    @Override
/*
    Description: The complex process of connecting includes catching various status codes. Use the Android constants in BluetoothGatt.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A late callback of a previous device's gatt only closes that gatt.
        if (gatt != null && device != null && !device.equals(gatt.getDevice())) {
            gatt.close();
            return;
        }
        // Keeps the gatt handed in by the callback, so later writes use the live connection.
        if (gatt != null) {
            this.gatt = gatt;
        }

        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            onConnected();
        } else if (status == BluetoothGatt.GATT_SUCCESS && newState ==
                BluetoothProfile.STATE_DISCONNECTED) {
            onDisconnected();
            // The gatt is closed after a clean disconnect so that Android releases the client.
            this.gatt.close();
        } else if (status != BluetoothGatt.GATT_SUCCESS){
            switch(status){
                case (BluetoothGatt.GATT_READ_NOT_PERMITTED):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_READ_NOT_PERMITTED");
                    break;
                case (BluetoothGatt.GATT_WRITE_NOT_PERMITTED):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_WRITE_NOT_PERMITTED");
                    break;
                case (BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_INSUFFICIENT_AUTHENTICATION");
                    break;
                case (BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_INSUFFICIENT_ENCRYPTION");
                    break;
                case (BluetoothGatt.GATT_INVALID_OFFSET):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_INVALID_OFFSET");
                    break;
                case (BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_INVALID_ATTRIBUTE_LENGTH");
                    break;
                case (BluetoothGatt.GATT_CONNECTION_CONGESTED):
                    SoundControlLog.w("ObrerixBLE", "GATT: GATT_CONNECTION_CONGESTED");
                    break;
            }

 /*
   If the GATT connection is gone, handle it as a disconnect.
    */
            SoundControlLog.w("ObrerixBLE", "GATT Status: " + status + " GATT state: " + newState);
            // An error status while the state is still connected keeps the link and the gatt open.
            boolean stillHaveConnection = newState == BluetoothProfile.STATE_CONNECTED;
            SoundControlLog.w("ObrerixBLE", "Still connected?: " + stillHaveConnection);
            if (!stillHaveConnection) {
                onDisconnected();
                this.gatt.close();
            }

            // The error that follows our own protocol disconnect is consumed once. Any other error
            // sets tryAutoReconnect, but onDisconnected above has already run and checked that
            // flag. The reconnect therefore happens on the next disconnect or scan end.
            if (expectingGattErrorFromProtocolDisconnect) {

                expectingGattErrorFromProtocolDisconnect = false;

            } else {
                onConnectionFailure();
            }
        }
    }

    /*
 Description: Called after successful connection.
  */
    private void onConnected() {
        synchronized (isConnectingLock) {
            isConnecting = false;
        }
        // cancel(false) does not interrupt a timeout that is already running.
        if (connectionTimerFuture != null && connectionTimerFuture.isDone() == false) {
            // stop the connectionTimer
            connectionTimerFuture.cancel(false);
            SoundControlLog.w("ObrerixBLE", "Timeout-Timer canceled");
        }

        SoundControlLog.w("ObrerixBLE", "Connected");

        // Discovery is asynchronous. It continues in onServicesDiscovered, then notify(true), then
        // the descriptor chain, and finally authentication.
        gatt.discoverServices(); // onServicesDiscovered will be called

        if (listener != null) {
            listener.onDeviceConnected(device.getAddress());
        }
    }

    /*
 Description: Called after disconnect, to notify the listener and, if tryAutoReconnect is set, scan again to find our lost device.
  */
    private void onDisconnected() {
        // Guards against a second disconnect callback after device was cleared.
        if (device == null) {
            // we can't disconnect twice
            return;
        }
        synchronized (isConnectingLock) {
            isConnecting = false;
        }
        // An attempt that ends here must not time out later.
        if (connectionTimerFuture != null && connectionTimerFuture.isDone() == false) {
            connectionTimerFuture.cancel(false);
        }
        SoundControlLog.w("ObrerixBLE", "Disconnected");

        resetCheckConnectionThread();

        scannedDevices.put(device, Calendar.getInstance().getTimeInMillis());

        if (listener != null) {
            listener.onDeviceDisconnected(device.getAddress());
        }

        // device is cleared only after the listener has received its address.
        device = null;

        // Reconnects by scanning with connectLastDevice set, so onLeScan connects as soon as the
        // stored address shows up.
        if (tryAutoReconnect) {
            setConnectLastDevice(true);
            scanBLEDevices();
            SoundControlLog.e("BLE SCAN STARTED", "Because tryAutoReconnect = true (onDisconnected)");
        }
    }

    /*
           Called if the device hasn't connected within CONNECTION_TIMEOUT: kill the gatt and scan again to reconnect.
    */
    private void onConnectionTimeout() {
        SoundControlLog.w("ObrerixBLE", "TIMEOUT");
        // The address is read before killGatt. device is set by connect() before this timer is
        // scheduled.
        String address = device.getAddress();
        killGatt();
        // The closed gatt sends no callback, so the attempt ends here.
        synchronized (isConnectingLock) {
            isConnecting = false;
        }

        if (listener != null) {
            listener.onDeviceConnectionTimeout(address);
        }

        // A timeout always re-enables auto-reconnect, even after an explicit connect() cleared it.
        tryAutoReconnect = true;

        scanBLEDevices();
        SoundControlLog.e("BLE SCAN STARTED", "Because onConnectionTimeout");
    }

    /*
    Handle errors during connection by enabling auto reconnect.
     */
    private void onConnectionFailure() {
        SoundControlLog.w("ObrerixBLE", "Some GATT connection ERROR");
        tryAutoReconnect = true;
    }

    /*
  Enable notifications and run auth-handshake.
           */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        BluetoothGattService mService;
        // Without the service or status characteristic the device cannot be used, so the link is
        // dropped and no notifications are set up.
        if ((mService = gatt.getService(UUID_SERVICE)) == null) { // getService(UUID)
            SoundControlLog.e("ObrerixBLE", "Service not available.");
            gatt.disconnect();
            return;
        } else if ((mService.getCharacteristic
                (UUID_STATUS_CHARACTERISTIC)) == null) { // getCharacteristic(UUID
            // characteristicUUID)
            SoundControlLog.e("ObrerixBLE", "StatusCharacteristic not available.");
            gatt.disconnect();
            return;
        }

        // only called, if everything goes right
        notify(true);
    }

    /*
     Run the proper handler for an incoming characteristic value
      */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt,
                                        BluetoothGattCharacteristic characteristic) {

        // Only status, config and key notifications are handled; all other characteristics are
        // ignored.
        if (characteristic.getUuid().equals(UUID_STATUS_CHARACTERISTIC)) {
            statusCharacteristicChanged(characteristic);
        } else if (characteristic.getUuid().equals(UUID_CONFIG_CHARACTERISTIC)) {
            configCharacteristicChanged(characteristic);
        } else if (characteristic.getUuid().equals(UUID_KEY_CHARACTERISTIC)) {
            keyCharacteristicChanged(characteristic);
        }
    }

    @Override
/*
  Description: After writing our descriptor to prepare receiving characteristics, the index makes sure that we write all the other descriptors in sequence.
   */
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // update written characteristics
        index++;
        setNotification();
    }

    private void setStatusNotifyEnabled(boolean set) {
        // Requires discovered services; otherwise getService returns null.
        BluetoothGattCharacteristic tempChar = gatt.getService
                (UUID_SERVICE).getCharacteristic
                (UUID_STATUS_CHARACTERISTIC);
        if (set) {
            if(!turnOnNotify(tempChar))
            {
                SoundControlLog.w("ObrerixBLE", "Could not turn on status notify");
                return;
            }
        } else {
            if(!turnOffNotify(tempChar))
            {
                SoundControlLog.w("ObrerixBLE", "Could not turn off status notify");
                return;
            }
        }
    }

    private void setKeyNotifyEnabled(boolean set) {
        BluetoothGattCharacteristic tempChar = gatt.getService
                (UUID_SERVICE).getCharacteristic
                (UUID_KEY_CHARACTERISTIC);

        if (set) {
            if(!turnOnNotify(tempChar))
            {
                SoundControlLog.w("ObrerixBLE", "Could not turn on key notify");
                return;
            }
        } else {
            if(!turnOffNotify(tempChar))
            {
                SoundControlLog.w("ObrerixBLE", "Could not turn off key notify");
                return;
            }
        }
    }

    /*
Description: Turn on notify, with a pause of 800 ms around each step.
 */
    private synchronized boolean turnOnNotify(BluetoothGattCharacteristic tempChar) {
        // Five 800 ms pauses block the caller for about 4000 ms. Only the descriptor write result
        // is returned.
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }
        gatt.setCharacteristicNotification(tempChar, true);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }
        gatt.writeCharacteristic(tempChar);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
        }

        BluetoothGattDescriptor descriptor = tempChar.getDescriptor
                (UUID_CLIENT_CONFIGURATION);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

        try {
            Thread.sleep(800);

        } catch (InterruptedException e) {
        }
        boolean wroteDescriptor = gatt.writeDescriptor(descriptor);
        try {
            Thread.sleep(800);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return wroteDescriptor;
    }

    /*
 Description: Disable / turn off notify:
  */
    private synchronized boolean turnOffNotify(BluetoothGattCharacteristic characteristic) {
        gatt.setCharacteristicNotification(characteristic, false);
        gatt.writeCharacteristic(characteristic);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor
                (UUID_CLIENT_CONFIGURATION);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        boolean result = gatt.writeDescriptor(descriptor);

        // One 200 ms pause after the descriptor write.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return result;
    }

    /*
    Description: Saves QuickAccess button, logo, flap position, mode, connection to global Controller object for GUI-usage.
     */
    private void statusCharacteristicChanged(BluetoothGattCharacteristic characteristic) {


        synchronized (gotStatusPacketLock) {
            // Marks the current 1000 ms window as alive for the check thread.
            gotStatusPacket = true;
        }

        new PackageManager.StatusPackage(Controller.Instance).setControllerValues
                (characteristic.getValue());
    }

    /*
  Description: On config package (e.g. when the user updates the local package or reads the remote package), put the values into the Controller
          */
    private void configCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        SoundControlLog.w("ObrerixBLE", "CONFIG package received");

        byte[] value = characteristic.getValue();

        ControllerConfig config = Controller.Instance.getControllerConfig();

        new PackageManager.ConfigPackage(config).setControllerValues(value);

    }

    /*
       Description: Generic function to get any BLE=Characteristic via UUID
        */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        // Returns null before connection or discovery; the send methods then do nothing.
        if (gatt == null)
            return null;

        BluetoothGattService mService;
        if ((mService = gatt.getService(UUID_SERVICE)) == null) { // getService(UUID)
            return null;
        }

        BluetoothGattCharacteristic characteristic;
        characteristic = mService.getCharacteristic(uuid);
        if (characteristic == null) {
            return null;
        }

        return characteristic;
    }

    public void sendQuickButtonSelected(int quickButtonId) {
        // Choosing a quick button on a car controller switches it to manual mode.
        if (Controller.Instance.getControllerType() == Controller.TYPE_CAR) {
            Controller.Instance.setControllerMode(Controller.MODE_MANUAL);
        }

        Controller.Instance.setSelectedQuickButton(quickButtonId);
        Controller.Instance.setSliderFlapSetting(0);

        //Send the proper package down
        Instance.sendFlapPackage();
    }

    public synchronized void sendSliderMoved(int newSliderPosition) {
        if (Controller.Instance.getControllerType() == Controller.TYPE_CAR) {
            Controller.Instance.setControllerMode(Controller.MODE_MANUAL);
        }

        // Slider and quick button exclude each other: each one resets the other to 0 before the
        // flap package is sent.
        Controller.Instance.setSelectedQuickButton(0);
        Controller.Instance.setSliderFlapSetting(newSliderPosition);


        //Send the proper package down
        Instance.sendFlapPackage();
    }

    public void sendAutomaticModeEnabled() {
        Controller.Instance.setControllerMode(Controller.MODE_AUTOMATIC);
        Controller.Instance.setSelectedQuickButton(0);
        Controller.Instance.setSliderFlapSetting(0);
        //Send the proper package down
        Instance.sendFlapPackage();
    }

    public void sendManualModeEnabled() {
        Controller.Instance.setControllerMode(Controller.MODE_MANUAL);
        Controller.Instance.setSelectedQuickButton(0);
        Controller.Instance.setSliderFlapSetting(0);
        //Send the proper package down
        Instance.sendFlapPackage();
    }

    public void sendProtocolDisconnect() {
        SoundControlLog.e("ObrerixConn", "App: Sending custom protocol disconnect.");

        byte[] packet = PackageManager.KeyPackage.createDisconnectRequest();

        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic
                (UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            SoundControlLog.e("ObrerixConn", "App: Could not GET key characteristic for " +
                    "disconnect.");
            return;
        }

        try {
            // Sleep 100 ms for more stability.
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        keyCharacteristic.setValue(packet);
        // The flag is set before the write, because the controller may drop the link before the
        // write callback arrives.
        expectingGattErrorFromProtocolDisconnect = true;
        if (!gatt.writeCharacteristic(keyCharacteristic)) {
            SoundControlLog.w("ObrerixConn", "App: Could not write key characteristic for " +
                    "disconnect.");
            return;
        }
    }

    /**
     * The caller sleeps 100 ms and OneShotTask sleeps another 100 ms, so the write happens about
     * 200 ms after the call. Its result is not checked.
     */
    public synchronized void sendFlapPackage() {

        PackageManager.FlapPackage flapPackage = new PackageManager.FlapPackage(Controller.Instance);
        byte[] byteArray = flapPackage.create();

        BluetoothGattCharacteristic flapOutputChar = getCharacteristic(UUID_FLAP_CHARACTERISTIC);
        if (flapOutputChar == null) return;

        try {
            // Sleep 100 ms for more stability.
            Thread.sleep(100);
        } catch (Exception ex) {
        }

        flapOutputChar.setValue(byteArray);

        doSendFlapPackage(gatt, flapOutputChar);
    }


    /*
    Description: Writes the byte[] flapPackage to our GATT-characteristic.
     */
    void doSendFlapPackage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // The gatt and characteristic are captured when the call is made and written on a separate
        // thread.
        class OneShotTask implements Runnable {
            BluetoothGatt gatt;
            BluetoothGattCharacteristic characteristic;

            public OneShotTask(BluetoothGatt passedGatt, BluetoothGattCharacteristic
                    passedCharacteristic) {
                this.gatt = passedGatt;
                this.characteristic = passedCharacteristic;
            }

            @Override
            public void run() {
                try {
                    // Sleep 100 ms for more stability.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }

                gatt.writeCharacteristic(characteristic);
            }
        }

        Thread t = new Thread(new OneShotTask(gatt, characteristic));
        t.start();
    }

    /*
    Description: Writes the byte[] configPackage to our GATT-characteristic.
     */
    public boolean sendConfigPackage() {
        // Returns whether Android accepted the write, not whether the controller applied it.
        PackageManager.ConfigPackage configPackage = new PackageManager.ConfigPackage(Controller.Instance.getControllerConfig());
        byte[] byteArray = configPackage.create();

        BluetoothGattCharacteristic configCharacteristic = getCharacteristic(UUID_CONFIG_CHARACTERISTIC);
        if (configCharacteristic == null) return false;

        configCharacteristic.setValue(byteArray);

        return gatt.writeCharacteristic(configCharacteristic);
    }

    public void readConfigPackage() {
        BluetoothGattCharacteristic configCharacteristic = getCharacteristic(UUID_CONFIG_CHARACTERISTIC);
        if (configCharacteristic == null) return;

        ControllerConfig config = Controller.Instance.getControllerConfig();
        // The config is not read directly; an empty config package is written to the config
        // characteristic instead.
        byte[] byteArray = new PackageManager.ConfigPackage(config).createEmpty();

        configCharacteristic.setValue(byteArray);

        gatt.writeCharacteristic(configCharacteristic);
    }

    public boolean sendFactoryReset() {
        BluetoothGattCharacteristic configCharacteristic = getCharacteristic(UUID_CONFIG_CHARACTERISTIC);
        if (configCharacteristic == null) return false;

        ControllerConfig config = Controller.Instance.getControllerConfig();
        // This differs from readConfigPackage only in the 0xFF argument to createEmpty. The result
        // of the write is returned.
        byte[] byteArray = new PackageManager.ConfigPackage(config).createEmpty((byte) 0xFF);

        configCharacteristic.setValue(byteArray);

        return gatt.writeCharacteristic(configCharacteristic);
    }

    /*
   Description: Starts the authentication process by requesting a random number from the controller.
    */
    public void startControllerAuthentication() {
        SoundControlLog.w("ObrerixConn", "App: Start Key Authentication");

        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic
                (UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            SoundControlLog.e("ObrerixConn", "App: Key-Characteristic not found");
            // No key characteristic? Then whatever.
            return;
        }

        /*
        Description: The request, that is send to the controller. Initiates the challenge-response schema.
         */
        byte[] request = PackageManager.KeyPackage.createRequest();

        if (FAKE_RANDOM) {
            request = FAKE_RANDOM_REQUEST;
        }

        // The length check runs after the fake substitution, so FAKE_RANDOM_REQUEST must also be 8
        // bytes long.
        if (request.length != 8) {
            SoundControlLog.e("ObrerixConn", "App: Authentication request length incorrect.");
            return;
        }

        SoundControlLog.w("ObrerixConn", "Sending: REQUEST for random number:");
        for (int i = 0; i < request.length; i++) {
            SoundControlLog.w(
                    "ObrerixConn",
                    String.format("%8s",
                            Integer.toBinaryString(request[i] & 0xFF)).replace(' ', '0') + " ");
        }

        // A copy is kept so that later changes to the request array cannot affect the echo
        // comparison.
        this.lastSentKeyValue = Arrays.copyOf(request, request.length);

        keyCharacteristic.setValue(request);
        if (!gatt.writeCharacteristic(keyCharacteristic)) {
            SoundControlLog.w("ObrerixConn", "App: Could not write key characteristic.");
            return;
        }

        // The flag is only set when the write was accepted; if the write fails, every later key
        // package is ignored.
        requestedKey = true;
    }

    /*
   Description: Send our hash to the controller for authentication.
    */
    private void sendAuthenticationCode(byte[] code) {
        // A hash that is not 8 bytes long aborts the connection instead of being sent.
        if (code.length != 8) {
            SoundControlLog.e("ObrerixConn", "App: Authentication code length incorrect.");
            listener.onDeviceConnectionCanceled(device.getAddress());
            disconnect();
            return;
        }

        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic
                (UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            SoundControlLog.e("ObrerixConn", "App: No key characteristic found.");
            // No key characteristic? Then whatever.
            return;
        }

        // The hash replaces the stored request, so the echo of the hash is recognised and dropped
        // as well.
        this.lastSentKeyValue = Arrays.copyOf(code, code.length);

        keyCharacteristic.setValue(code);
        if (!gatt.writeCharacteristic(keyCharacteristic)) {
            SoundControlLog.e("ObrerixConn", "App: Could not write key characteristic.");
            return;
        }
    }

    private void keyAccepted() {
        SoundControlLog.w("ObrerixConn", "KEY ACCEPTED");

        // The address is stored so that onLeScan can recognise this device and reconnect to it
        // when connectLastDevice is set.
        AppPreferences.putString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, device.getAddress());
        if (listener != null) {
            listener.onDeviceSetupComplete(device.getAddress());
        }

        // Status supervision starts only after the key was accepted. From then on, a status packet
        // must arrive at least every 1000 ms or the link is dropped.
        startCheckConnectionThread();
    }

    private void keyRejected() {
        SoundControlLog.w("ObrerixConn", "KEY REJECTED");

        //Delete the passsword.
        BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(device.getAddress());
        // A rejected key clears the stored password for this address, so it has to be entered
        // again.
        data.setControllerPassword("");
        BluetoothDeviceDataHandler.storeData();

        if (listener != null) {
            listener.onPasswordIncorrect(device.getAddress());
        }

        gatt.close();
    }

    /*
   Description: Handles key packages from the controller: ACCEPT, DENY, or a random number that is answered with the password hash.
    */
    private void keyCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        SoundControlLog.w("ObrerixConn", "Received: KEY PACKAGE");

        // Key packages are ignored unless a request was actually written; the flag is cleared
        // again on ACCEPT or DENY.
        if (requestedKey == false) {
            SoundControlLog.w("ObrerixConn", "Key package: unexpected package.");
            return;
        }

        byte[] payload = characteristic.getValue();
        // The controller echoes our own key write back. A payload equal to the last sent request
        // or hash is that echo and is dropped. This check runs before the null check;
        // Arrays.equals with a null payload and a non-null copy is false, so null still reaches
        // the next test.
        if (lastSentKeyValue != null && Arrays.equals(payload, lastSentKeyValue)) {
            SoundControlLog.e("ObrerixConn", "Key package: Dropping confirmation package.");
            return;
        }

        if (payload == null) {
            SoundControlLog.e("ObrerixConn", "Key package: payload not found.");
            return;
        }

        // A payload of only 255 bytes means ACCEPT and one of only 0 bytes means DENY. Anything
        // else is treated as the random challenge and answered with the password hash.
        if (PackageManager.arrayOnlyContains(payload, 255)) {
            keyAccepted();
            requestedKey = false;
            SoundControlLog.e("ObrerixConn", "Key package: Controller sent ACCEPT.");
            return;
        } else if (PackageManager.arrayOnlyContains(payload, 0)) {
            keyRejected();
            requestedKey = false;
            SoundControlLog.e("ObrerixConn", "Key package: Controller sent DENY.");
            return;
        }

        SoundControlLog.w("ObrerixConn", "Key package value: ");
        for (int i = 0; i < payload.length; i++) {
            SoundControlLog.w(
                    "ObrerixConn",
                    String.format("%8s",
                            Integer.toBinaryString(payload[i] & 0xFF)).replace(' ', '0') + " ");
        }

        // With FAKE_RANDOM the received challenge is replaced as well, so the hash is always built
        // from FAKE_RANDOM_REQUEST on both sides of the exchange.
        if (FAKE_RANDOM) {
            SoundControlLog.w("ObrerixBLE", "Replacing payload with fake random");
            payload = FAKE_RANDOM_REQUEST;
        }

        String password = BluetoothDeviceDataHandler.getData(device.getAddress()).getControllerPassword(); //Hash / Password from piece of data that matches the address
        PackageManager.KeyPackage keyPackage = new PackageManager.KeyPackage(payload, password);
        byte[] passwordHash = keyPackage.create();

        SoundControlLog.w("ObrerixConn", "Sending: KEY PACKAGE ");

        sendAuthenticationCode(passwordHash);
    }

    /*
   Description: Set up all characteristics we will receive on response. If the value changes, run the proper handler (e.g. status for mode)
    */
    public void notify(boolean on) {
        // Restarting at index 0 makes the chain begin with the config characteristic again.
        index = 0;
        enabled = on;
        setNotification();
    }

    /*
    Description: Sets up the notify characteristics one after another; once all are set, authenticate with the key characteristic.
     */
    private void setNotification() {
        BluetoothGattCharacteristic tempChar;

        // Notifications are enabled one characteristic per call, in the order config, key, status.
        // The next one is only set up from onDescriptorWrite, because Android GATT runs one
        // operation at a time and a second writeDescriptor issued before the first completes is
        // refused.
        switch (index) {
            case 0:
                tempChar = gatt.getService
                        (UUID_SERVICE).getCharacteristic
                        (UUID_CONFIG_CHARACTERISTIC);
                break;
            case 1:
                tempChar = gatt.getService
                        (UUID_SERVICE).getCharacteristic
                        (UUID_KEY_CHARACTERISTIC);
                break;
            case 2:
                tempChar = gatt.getService(UUID_SERVICE).getCharacteristic(UUID_STATUS_CHARACTERISTIC);
                break;
            // Index 3 is reached after the third descriptor write completes, so authentication
            // starts only once all three notifications are set up. Status comes last, so status
            // packets are not received before the key notification is ready.
            default:
                // We want authentication now...
                startControllerAuthentication();
                return;
        }

        gatt.setCharacteristicNotification(tempChar, enabled);
        BluetoothGattDescriptor descriptor = tempChar.getDescriptor
                (UUID_CLIENT_CONFIGURATION);
        descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        gatt.writeDescriptor(descriptor);

        return;
    }

    /*
    Description: Connect to a certain device. The user can only connect to one at a time. Notifies the listener (onDeviceConnecting).
     */
    public void connect(BluetoothDevice device) {
        // Only one connection attempt at a time. onConnected, onDisconnected, the timeout and
        // disconnect() clear the flag again.
        synchronized (isConnectingLock) {
            if (isConnecting) {
                SoundControlLog.w("ObrerixBLE", "Already trying to connect to a device.");
                return;
            }
            // An explicit connect stops any pending auto-reconnect scans.
            tryAutoReconnect = false;

            SoundControlLog.w("ObrerixBLE", "Disconnecting from current device, to connect to another one");

            // Drops the previous device before this.device is replaced. disconnect() clears the
            // flag, so it is set after it, still under the lock; a null device starts no attempt.
            disconnect();
            isConnecting = device != null;
        }

        this.device = device;
        // Each new connection needs a fresh key request before key packages are accepted.
        requestedKey = false;

        // A null device is reported to the listener with a null address.
        if (this.device == null) {
            SoundControlLog.w("ObrerixBLE", "Can't connect to null device");

            if (listener != null) {
                listener.onDeviceConnectionCanceled(null);
            }

            return;
        }

        if (listener != null) {
            listener.onDeviceConnecting(this.device.getAddress());
        }

        SoundControlLog.w("ObrerixBLE", "Connecting to " + device.getName());

        // autoConnect is false, so Android attempts a direct connection and reports through this
        // object's callbacks.
        gatt = device.connectGatt(SoundControl.ApplicationContext, false, this);
        BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(device.getAddress());
        data.setMacAddress(device.getAddress());
        data.setName(device.getName());
        BluetoothDeviceDataHandler.addData(data);
        BluetoothDeviceDataHandler.storeData();

        // If onConnected does not cancel this timer within 10000 ms, onConnectionTimeout closes
        // the gatt and scans again.
        connectionTimerFuture = connectionTimer.schedule(onConnectionTimer,
                CONNECTION_TIMEOUT,
                TimeUnit.MILLISECONDS);
    }

    /*
    Description: Sends a protocol disconnect and disconnects the current gatt connection.
     */
    public void disconnect() {
        // Clears the flag even when nothing is connected, so a later connect() is not blocked.
        isConnecting = false;
        // Without a manager from setBluetoothManager, this is always false, so disconnect() does
        // nothing.
        if (!isDeviceConnected()) {
            return;
        }

        SoundControlLog.w("ObrerixBLE", "Disconnecting from " + device.getName());

        // The protocol disconnect is written before the link is dropped. Together with the 100 ms
        // sleep inside it, this blocks the caller for at least 300 ms.
        Instance.sendProtocolDisconnect();

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        // Records the time of this disconnect, in ms, for this device.
        scannedDevices.put(device, Calendar.getInstance().getTimeInMillis());
        gatt.disconnect();
    }


    /*
       Description: Disconnect after the given number of ms.
        */
    public void delayedDisconnect(int milliSeconds) {
        // Each call replaces the stored future, so only the latest delayed disconnect can be
        // cancelled.
        delayedDisconnectTimerFuture = delayedDisconnectTimer.schedule(delayedDisconnect,
                milliSeconds,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Returns false when nothing was scheduled or the disconnect has already run.
     */
    public boolean cancelDelayedDisconnect() {
        if (delayedDisconnectTimerFuture != null) {
            return delayedDisconnectTimerFuture.cancel(false);
        }
        return false;
    }


    /*
    Description: Disconnects and closes the current gatt.
     */
    public void killGatt() {
        // Does nothing before the first connect has made a gatt.
        if (gatt == null) {
            return;
        }

        gatt.disconnect();
        gatt.close();
    }

    /*
    Description: If we are connected to a device.
     */
    public boolean isDeviceConnected() {
        // Asks the system manager for the GATT connection state of the current device.
        if (device == null || manager == null) return false;

        int status = manager.getConnectionState(device,
                BluetoothGatt.GATT);

        return status == BluetoothProfile.STATE_CONNECTED;
    }

    /*
        Description: set the bluetooth manager-object, used to check the connection state.
         */
    public void setBluetoothManager(BluetoothManager manager) {
        this.manager = manager;
    }

    /*
        Description: Sets the listener for Bluetooth connection events.
         */
    public void setListener(BluetoothConnectionListener onBLEConnectListener) {
        listener = onBLEConnectListener;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter.isEnabled();
    }

    public void enableBluetooth() {
        if (isBluetoothEnabled()) return;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
    }

    /*
   Description: Scans for Bluetooth devices around you with the specified service UUID. Please do not start a scan if you are in a connection!
        */
    public void scanBLEDevices() {
        synchronized (scanInProgressLock) {
            if (isDeviceConnected()) {
                return; //Only scan if not connected
            }

            // Calling this during a scan stops it; doStopLeScan then restarts it with a cleared
            // device list.
            if (scanInProgress) {
                // trigger the flag that restarts the leScan
                restartLeScan = true;
                doStopLeScan();
                return;
            }
        }

        synchronized (availableDevices) {
            // reset all the devices prior to a new scan
            availableDevices.clear();
        }

        synchronized (scanInProgressLock) {
            BluetoothAdapter.getDefaultAdapter().startLeScan(serviceFilter, leScanCallback);
            SoundControlLog.w("ObrerixBLE", "BLE Scan started.");
            lastDeviceScanStartTime = Calendar.getInstance().getTimeInMillis();
            // Every scan is stopped after 8000 ms by stopLeScan.
            // The stop of an earlier scan is cancelled, so it does not end this one early.
            if (leScanTimerFuture != null) {
                leScanTimerFuture.cancel(false);
            }
            leScanTimerFuture = leScanTimer.schedule(stopLeScan, LE_SCAN_TIME, TimeUnit.MILLISECONDS);

            scanInProgress = true;
        }
    }

    public ArrayList<BluetoothDevice> getDevices() {
        synchronized (availableDevices) {
            // Returns a copy, so callers can iterate without holding the lock.
            return new ArrayList<BluetoothDevice>(availableDevices);
        }
    }

    public ArrayList<BluetoothDevice> scanAndGetDevices(long maxWaitTime) {
        // only scan again if the last scan is over
        if (Calendar.getInstance().getTimeInMillis() - lastDeviceScanStartTime >= LE_SCAN_TIME + 500) {
            blockScanDevices(maxWaitTime);
        }

        synchronized (availableDevices) {
            return new ArrayList<BluetoothDevice>(availableDevices);
        }
    }

    /**
     * The scan thread itself ends after about 3000 ms, while the scan keeps running for up to 8000
     * ms. The caller waits for the thread at most totalWaitTime; a value of 0 means join waits
     * until the thread ends.
     */
    private void blockScanDevices(long totalWaitTime) {
        Thread scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                scanBLEDevices();
                SoundControlLog.e("BLE SCAN STARTED", "Because I need all devices.");
                try {
                    Thread.sleep(3000L);
                } catch (InterruptedException e) {
                }
            }
        });

        scanThread.start();

        try {
            scanThread.join(totalWaitTime);
        } catch (InterruptedException e) {
        }
    }

    /*
    Description: Listener for Bluetooth connection events.
     */
    public interface BluetoothConnectionListener {
        void onDeviceConnecting(String macAddress);

        void onDeviceConnected(String macAddress);

        void onDeviceConnectionCanceled(String macAddress);

        void onDeviceDisconnected(String macAddress);

        void onDeviceConnectionTimeout(String macAddress);

        void onDeviceSetupComplete(String macAddress);

        void onNewDeviceFound(String macAddress);

        void onPasswordIncorrect(String address);
    }
}
