/*
 * Keeps a Bluetooth Low Energy link to a sound controller: it scans for devices with a service
 * filter, connects on the main looper, and then runs a worker thread through four phases (connect,
 * service discovery, enabling notifications, key authentication). The worker busy-waits on flags
 * that the GATT callback clears, and each phase has its own 7000 ms timeout. After setup, a
 * watchdog thread expects a status notification every 1500 ms; if one is missed, it drops the link
 * and starts immediate-connect scanning for the same address. Teardown goes through resetGatt on
 * the main looper and reports the listener event stored in listenerEventOnGattReset. The send
 * methods update Controller state and write packages built by PackageManager to the service's
 * characteristics.
 */
package at.obrerix.soundcontrol.bluetooth;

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
import android.os.Handler;
import android.os.Looper;

import at.obrerix.soundcontrol.SoundControl;
import at.obrerix.soundcontrol.SoundControlLog;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ControllerConfig;
import at.obrerix.soundcontrol.data.PackageManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * This class provides the bluetooth connection and behavior to the controller via Bluetooth Low Energy.
 */
public class ObrerixBluetoothManager implements IObrerixBluetoothManager {
    private static boolean checkConnectionDoRestart = false;

    /**
     * Codes telling doResetGatt which listener callback to fire. LISTENER_NONE matches no case
     * there, so a reset with it is silent.
     */
    private static final int LISTENER_ON_DISCONNECT = 1;
    private static final int LISTENER_ON_PASSWORD_INCORRECT = 2;
    private static final int LISTENER_ON_TIMEOUT = 3;
    private static final int LISTENER_ON_ERROR = 4;
    private static final int LISTENER_NONE = 5;

    /**
     * Set in doConnectDevice and cleared in doResetGatt; null means no link is held.
     */
    private BluetoothDevice currentDevice;
    private BluetoothGatt currentGatt;
    /**
     * Written by onConnectionStateChange and polled by the connection thread to leave its waiting
     * loops.
     */
    private int currentConnectionState;

    /**
     * Assigned just before each resetGatt call and read later in doResetGatt. It is not cleared
     * after firing, so a reset that does not set it repeats the last stored event.
     */
    private int listenerEventOnGattReset;

    /**
     * Copy of the last value written to the key characteristic, used to recognise and drop the
     * controller's echo of it.
     */
    private byte[] lastSentKeyCharacteristicValue;

    /**
     * Set by cancelConnectionRunnable once a phase exceeds 7000 ms; the connection thread polls it
     * in every waiting loop.
     */
    private boolean cancelConnectionProcedure;
    /**
     * Created with the constructing thread's looper, so the timeout runnable runs there and the
     * constructor needs a thread with a looper.
     */
    private Handler cancelConnectionHandler;
    private Runnable cancelConnectionRunnable;

    /**
     * One timer per scan; its task stops scanning at the timeout, and prepareLeScan cancels it.
     */
    private Timer leScanTimer;
    /**
     * Cleared by the scan timer; scanDevicesAndWait spins until then.
     */
    private boolean blockingScanInProgress;
    /**
     * Phase flags shared between the connection thread, which waits on them, and the GATT callback
     * methods, which clear them.
     */
    private boolean authenticationProcedureSuccessful;
    private boolean authenticationKeyRequested;
    private boolean discoveringServices;
    private boolean notifyProcedureRunning;
    private boolean authenticationProcedureRunning;
    private Thread checkConnectionThread;

    /**
     * Makes the connection thread's failure paths restart scanning instead of giving up.
     */
    private boolean immediateConnectionProcedureRunning;
    /**
     * Address that newLeScanResult connects to as soon as it is found; null disables that.
     */
    private String immediateConnectMacAddress;
    /**
     * When true at scan timeout, the timer restarts scanning with a longer interval.
     */
    private boolean immediateConnectionScanRunning;
    private int immediateConnectionScanInterval;

    /**
     * Selects the characteristic to enable next: 0 config, 1 key, 2 status; any other value ends
     * the notify phase.
     */
    private int notifyProcedureIndex;
    private IObrerixBluetoothListener bluetoothListener;

    /**
     * Devices found in the current scan. prepareLeScan seeds it from allScannedDevices, so those
     * also appear in results.
     */
    private ArrayList<BluetoothDevice> newlyScannedDevices = new ArrayList<>();
    private ArrayList<BluetoothDevice> allScannedDevices = new ArrayList<>();

    private BluetoothManager systemBluetoothManager;

    /**
     * Guards against overlapping connection procedures. Cleared on successful setup and by
     * doResetGatt.
     */
    private boolean isConnectionProcedureRunning = false;
    // The flags are primitives, so their checks and updates lock these fixed objects.
    private final Object isConnectionProcedureRunningLock = new Object();

    /**
     * Set by every status notification and consumed by the watchdog at each 1500 ms check.
     */
    private boolean gotStatusPacket = false;
    private final Object gotStatusPacketLock = new Object();

    /**
     * Watchdog loop. Each 1500 ms it checks and clears the flag. If no status packet came in the
     * interval, it either schedules a reconnect or resets the gatt, then ends. Example: packets at
     * 1000 ms and 2800 ms pass the checks at 1500 and 3000; if none arrives before 4500, the
     * reconnect is triggered.
     */
    private Runnable checkConnectionStatusCharacteristic = new Runnable() {
        public void run() {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    // An interrupt during the sleep ends the thread, which the join in
                    // resetCheckConnectionThread relies on.
                    Thread.sleep(1500);
                } catch (InterruptedException ex) {
                    // Stop thread
                    return;
                }

                synchronized (gotStatusPacketLock) {
                    if (gotStatusPacket) {
                        gotStatusPacket = false;
                        continue;
                    }

                    if (currentDevice != null) {
                        // The teardown is posted to the main looper, where resetGatt runs
                        // directly. This thread returns right after posting, so the join done
                        // there in resetCheckConnectionThread finishes quickly.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // A disconnect in the meantime has already torn the link down.
                                if (currentDevice == null)
                                    return;
                                // The address is read before disconnectDevice, because the
                                // teardown nulls currentDevice.
                                String deviceMac = currentDevice.getAddress();
                                // Drops the cached service table of the old gatt before the
                                // reconnect.
                                refreshDeviceCache(currentGatt);
                                disconnectDevice();
                                enableImmediateConnect(deviceMac);
                            }
                        });
                    } else {

                        // No device is set, so only the gatt is reset, reporting whatever event
                        // was stored last.
                        resetGatt();
                    }

                    // One missed interval ends this thread; a new watchdog starts only after the
                    // next successful setup.
                    return;
                }
            }
        }
    };

    private BluetoothAdapter.LeScanCallback leScanCallback;

    @Override
    public void setListener(IObrerixBluetoothListener bluetoothListener) {
        this.bluetoothListener = bluetoothListener;
    }

    /**
     * Constructor
     */
    public ObrerixBluetoothManager() {
        // The application context is used so that the system service outlives any activity.
        this.systemBluetoothManager = (BluetoothManager) SoundControl.ApplicationContext.getSystemService(Context.BLUETOOTH_SERVICE);

        // Creates the first, still unstarted watchdog thread that startCheckConnectionThread later
        // replaces and starts.
        resetCheckConnectionThread();

        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                SoundControlLog.e("LE SCANNER", "Found device: " + device.getAddress());

                // Called for each advertisement; duplicates are filtered in newLeScanResult.
                newLeScanResult(device);
            }
        };

        cancelConnectionHandler = new Handler();
        cancelConnectionRunnable = new Runnable() {
            @Override
            public void run() {
                cancelConnectionProcedure = true;
            }
        };
    }

    /**
     * Checks whether the bluetooth adapter is enabled.
     *
     * @return true, if bluetooth is enabled
     */
    @Override
    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    @Override
    public void enableBluetooth() {
        if (isBluetoothEnabled()) {
            return;
        }

        BluetoothAdapter.getDefaultAdapter().enable();
    }

    /**
     * A gatt object alone is not enough; the system must also report the device as connected for
     * the GATT profile.
     */
    @Override
    public boolean isConnected() {
        if (currentDevice == null) {
            return false;
        }

        if (currentGatt == null) {
            return false;
        }

        int connectionState = systemBluetoothManager.getConnectionState(currentDevice, BluetoothProfile.GATT);
        if (connectionState == BluetoothProfile.STATE_CONNECTED) {
            return true;
        }

        return false;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        return currentDevice;
    }

    @Override
    public synchronized void scanDevicesInBackground(long timeoutMillis) {
        prepareLeScan();

        BluetoothAdapter.getDefaultAdapter().startLeScan(
                BluetoothUtils.Service.serviceFilter,
                leScanCallback);

        leScanTimer = new Timer();
        leScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);

                // The flag is true only while immediate connect is scanning, so this chains scans
                // of growing length until the target is found. doConnectDevice clears it, so a
                // scan that has already found the target does not restart.
                if (immediateConnectionScanRunning) {
                    // Restart immediate connect
                    restartImmediateConnect();
                }
            }
        },
                timeoutMillis);
    }

    /**
     * Each new device is added once, by equals, and announced to the listener. If it is the
     * immediate-connect target, the scan is stopped and the connection starts 400 ms later on the
     * main looper.
     */
    private void newLeScanResult(BluetoothDevice device) {
        if (!newlyScannedDevices.contains(device)) {
            newlyScannedDevices.add(device);
            if (bluetoothListener != null) {
                bluetoothListener.onNewDeviceFound(device.getAddress());
            }

            if (immediateConnectMacAddress != null) {
                // Check if we have found the desired device
                if (device.getAddress().equals(immediateConnectMacAddress)) {
                    // Now connect
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public void run() {
                            BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                            // Set before connecting, so that any failure in the connection thread
                            // restarts the immediate-connect scan.
                            immediateConnectionProcedureRunning = true;

                            connectDevice(device);
                        }
                    }, 400);
                }
            }
        }
    }

    /**
     * Stops any running scan and cancels the earlier timer, so that its stop or restart cannot
     * fire during the new scan. It also clears immediateConnectionScanRunning; callers that want
     * scans restarted set it afterwards.
     */
    private void prepareLeScan() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothAdapter.stopLeScan(leScanCallback);

        newlyScannedDevices.clear();

        // Stop leTimer, in case there is one
        if (leScanTimer != null) {
            leScanTimer.cancel();
        }

        // Re-add all previously scanned devices
        for (BluetoothDevice item : allScannedDevices) {
            // Resolves a fresh device object for each remembered address.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(item.getAddress());
            if (device != null) {
                newlyScannedDevices.add(device);
            }
        }

        immediateConnectionScanRunning = false;
    }

    @Override
    public synchronized BluetoothDevice[] scanDevicesAndWait(long timeoutMillis) {
        prepareLeScan();

        blockingScanInProgress = true;

        // Stop possible immediate connect procedure
        disableImmediateConnect();

        BluetoothAdapter.getDefaultAdapter().startLeScan(
                BluetoothUtils.Service.serviceFilter,
                leScanCallback);

        leScanTimer = new Timer();
        leScanTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                BluetoothAdapter.getDefaultAdapter().stopLeScan(leScanCallback);
                blockingScanInProgress = false;
            }
        },
                timeoutMillis);

        // Wait for scan to finish
        while (blockingScanInProgress) {
            Thread.yield();
        }

        // Returns a snapshot that includes the seeded previously scanned devices.
        return newlyScannedDevices.toArray(new BluetoothDevice[newlyScannedDevices.size()]);
    }

    @Override
    public BluetoothDevice[] getNewlyScannedDevices() {
        return newlyScannedDevices.toArray(new BluetoothDevice[newlyScannedDevices.size()]);
    }

    @Override
    public synchronized void connectDevice(final BluetoothDevice device) {
        // We can only use the main looper!
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doConnectDevice(device);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doConnectDevice(device);
                }
            });
        }
    }

    /**
     * This method is called to do the connection.
     * It must be called on the main looper; the connection procedure itself runs in a separate thread.
     *
     * @param device     The BluetoothDevice to connect to.
     */
    private void doConnectDevice(BluetoothDevice device) {
        // This method must only be called on main looper (UI-thread)
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // connectGatt and resetGatt rely on running on the main looper, so calls from other
            // threads fail fast.
            throw new RuntimeException("Can only connect on main thread (UI thread / main Looper)");
        }

        synchronized (isConnectionProcedureRunningLock) {
            // A second request while a procedure runs is only logged and dropped.
            if (isConnectionProcedureRunning) {
                SoundControlLog.w("CONNECT DEVICE", "connectDevice: There already is a connection in progress. Skip.");
                return;
            }

            isConnectionProcedureRunning = true;
        }

        // Dismiss open connections
        if (isConnected()) {
            // The replaced connection is torn down without any listener callback.
            listenerEventOnGattReset = LISTENER_NONE;
            resetGatt();
        }

        // Stops a scan timer that is still pending from calling restartImmediateConnect during
        // this connection.
        immediateConnectionScanRunning = false;

        // Go on with connection. A timeout still pending from an earlier attempt that ended by a
        // disconnect must not cancel this one.
        cancelConnectionHandler.removeCallbacks(cancelConnectionRunnable);
        cancelConnectionProcedure = false;
        currentDevice = device;

        SoundControlLog.w("CONNECT DEVICE", "Starting connection.");

        if (bluetoothListener != null) {
            bluetoothListener.onDeviceConnecting(currentDevice.getAddress());
        }

        // Set before connecting, so that a fast callback's state is not overwritten.
        currentConnectionState = BluetoothProfile.STATE_CONNECTING;
        // A direct connection attempt (autoConnect false); all link events arrive in gattCallback.
        currentGatt = currentDevice.connectGatt(
                SoundControl.ApplicationContext,
                false,
                gattCallback);

        // Start connection procedure
        // This has to be a new thread, as the procedure below waits for the gatt callbacks
        new Thread(new Runnable() {
            public void run() {
                // Wait for connection
                // Each phase below gets its own 7000 ms limit. The runnable is re-armed at the
                // start of a phase and removed when the phase ends.
                cancelConnectionHandler.postDelayed(cancelConnectionRunnable, 7000);
                // Ends once onConnectionStateChange stores a new state. STATE_CONNECTED goes on;
                // any other state is reported as an error.
                while (currentConnectionState == BluetoothProfile.STATE_CONNECTING) {
                    Thread.yield();

                    if (cancelConnectionProcedure) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_TIMEOUT;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }
                }

                // The pending timeout is removed at the end of each phase, so that it cannot fire
                // during the next phase, which arms its own.
                cancelConnectionHandler.removeCallbacks(cancelConnectionRunnable);

                if (currentConnectionState != BluetoothProfile.STATE_CONNECTED) {
                    SoundControlLog.w("CONNECT DEVICE", "Not connected.");

                    listenerEventOnGattReset = LISTENER_ON_ERROR;
                    resetGatt();

                    if (immediateConnectionProcedureRunning) {
                        restartImmediateConnect();
                    }

                    return;
                }

                // Discover services
                SoundControlLog.w("CONNECT DEVICE", "Starting service discovery.");
                // Set before the call, so that a fast callback's clearing is not overwritten.
                discoveringServices = true;

                // If discovery cannot start, the flag is cleared at once; the missing service is
                // then caught by the service check below.
                if (!currentGatt.discoverServices()) {
                    discoveringServices = false;
                    SoundControlLog.e("CONNECT DEVICE", "Could not start service discovery.");
                }

                cancelConnectionHandler.postDelayed(cancelConnectionRunnable, 7000);
                while (discoveringServices) {
                    Thread.yield();

                    // Check for a disconnect
                    if (currentConnectionState != BluetoothProfile.STATE_CONNECTED) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_ERROR;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }

                    if (cancelConnectionProcedure) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_TIMEOUT;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }
                }

                cancelConnectionHandler.removeCallbacks(cancelConnectionRunnable);

                // Logs every discovered service UUID for diagnosis.
                for (BluetoothGattService serv : currentGatt.getServices()) {
                    SoundControlLog.w("SERVICES", serv.getUuid().toString());
                }

                // A device without the controller service is dropped with an error event.
                if (currentGatt.getService(BluetoothUtils.Service.UUID_SERVICE) == null) {
                    if (bluetoothListener != null) {
                        String address = null;
                        if (currentDevice != null) {
                            address = currentDevice.getAddress();
                        }

                        bluetoothListener.onDeviceConnectionCanceled(address);
                    }

                    SoundControlLog.w("CONNECT DEVICE", "Service not found.");

                    listenerEventOnGattReset = LISTENER_ON_ERROR;
                    resetGatt();

                    if (immediateConnectionProcedureRunning) {
                        restartImmediateConnect();
                    }

                    return;
                }

                // Enable notification for all characteristics
                SoundControlLog.w("CONNECT DEVICE", "Starting notification enabling.");
                // Enables the three characteristics one at a time. Each descriptor write
                // completion advances to the next, until notifyProcedureRunning drops.
                enableNotifyForAllCharacteristics();

                cancelConnectionHandler.postDelayed(cancelConnectionRunnable, 7000);
                while (notifyProcedureRunning) {
                    Thread.yield();

                    // Check for a disconnect
                    if (currentConnectionState != BluetoothProfile.STATE_CONNECTED) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_ERROR;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }

                    if (cancelConnectionProcedure) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_TIMEOUT;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }
                }

                cancelConnectionHandler.removeCallbacks(cancelConnectionRunnable);

                // Start authentication procedure
                SoundControlLog.w("CONNECT DEVICE", "Starting controller authentication.");
                // If the key write fails, the flags are cleared at once, so the loop below ends
                // and the attempt counts as rejected.
                startControllerAuthentication();

                cancelConnectionHandler.postDelayed(cancelConnectionRunnable, 7000);
                while (authenticationProcedureRunning) {
                    Thread.yield();

                    // Check for a disconnect
                    if (currentConnectionState != BluetoothProfile.STATE_CONNECTED) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_ERROR;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }

                    if (cancelConnectionProcedure) {
                        // Set event for the listener
                        listenerEventOnGattReset = LISTENER_ON_TIMEOUT;

                        resetGatt();

                        if (immediateConnectionProcedureRunning) {
                            restartImmediateConnect();
                        }

                        return;
                    }
                }

                cancelConnectionHandler.removeCallbacks(cancelConnectionRunnable);

                // Check authentication status
                if (!authenticationProcedureSuccessful) {
                    SoundControlLog.w("CONNECT DEVICE", "Controller rejected.");

                    listenerEventOnGattReset = LISTENER_ON_PASSWORD_INCORRECT;
                    resetGatt();

                    return;
                }

                // Disable immediate connect and go to full connection
                disableImmediateConnect();

                // Start thread to check connection status characteristic
                startCheckConnectionThread();

                if (bluetoothListener != null) {
                    bluetoothListener.onDeviceSetupComplete(currentDevice.getAddress());
                }

                // Cleared only after setup completes, so no second connection can start during the
                // phases.
                synchronized (isConnectionProcedureRunningLock) {
                    isConnectionProcedureRunning = false;
                }

                // Any later reset of the gatt reports a disconnect to the listener
                listenerEventOnGattReset = LISTENER_ON_DISCONNECT;

                SoundControlLog.w("CONNECT DEVICE", "Controller CONNECTED.");
            }
        }).start();
    }

    /**
     * Sends the starting key package to the connected controller to start the authentication procedure.
     */
    public void startControllerAuthentication() {
        // Starts the key exchange. The controller answers on the key characteristic, and
        // gatt_key_characteristicChanged drives the rest of the exchange.
        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic(BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            SoundControlLog.e("ObrerixConn", "App: Key-Characteristic not found");
            return;
        }


        // Create key request data
        byte[] keyBuffer = PackageManager.KeyPackage.createRequest();
        // The key protocol works with 8-byte packages only; other lengths abort without touching
        // the flags.
        if (keyBuffer.length != 8) {
            SoundControlLog.e("ObrerixConn", "App: Authentication request length incorrect.");
            return;
        }

        // Save authentication request
        lastSentKeyCharacteristicValue = Arrays.copyOf(keyBuffer, keyBuffer.length);

        // Reset before the write, so only a new accept can mark success.
        authenticationProcedureSuccessful = false;
        // Set before the write, so a fast reply already finds the procedure running and expected.
        authenticationProcedureRunning = true;
        authenticationKeyRequested = true;

        // Write key request data
        keyCharacteristic.setValue(keyBuffer);
        if (!currentGatt.writeCharacteristic(keyCharacteristic)) {
            SoundControlLog.w("ObrerixConn", "App: Could not write key characteristic.");

            authenticationProcedureRunning = false;
            authenticationKeyRequested = false;
            return;
        }
    }

    /**
     * Sends the key package with a specific pin code to the connected controller.
     *
     * @param keyBuffer The pin code to send.
     */
    private void sendAuthenticationCode(byte[] keyBuffer) {
        // Writes the reply to the controller's challenge; the controller then sends accept or deny
        // on the same characteristic.
        if (keyBuffer.length != 8) {
            SoundControlLog.e("ObrerixConn", "App: Authentication code length incorrect.");
            return;
        }

        // Write key request data
        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic(BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            SoundControlLog.e("ObrerixConn", "App: No key characteristic found.");
            return;
        }

        // Save authentication request
        lastSentKeyCharacteristicValue = Arrays.copyOf(keyBuffer, keyBuffer.length);

        keyCharacteristic.setValue(keyBuffer);
        if (!currentGatt.writeCharacteristic(keyCharacteristic)) {
            SoundControlLog.e("ObrerixConn", "App: Could not write key characteristic.");
            return;
        }
    }

    /**
     * Enables notify on all characteristics in our session.
     */
    private void enableNotifyForAllCharacteristics() {
        // Starts the notify chain at index 0; the connection thread waits on
        // notifyProcedureRunning.
        notifyProcedureIndex = 0;
        notifyProcedureRunning = true;

        startNotifyProcedure();
    }

    /**
     * Enables the next characteristic for notifications.
     */
    private void startNotifyProcedure() {
        // Each call handles one characteristic, and onDescriptorWrite calls it again with the next
        // index. Example: three descriptor writes complete, and the fourth call hits the default
        // case and ends the phase. If a descriptor write never completes, the phase ends only by
        // timeout or disconnect.
        BluetoothGattCharacteristic characteristic;

        // Select characteristic for notifications
        switch (notifyProcedureIndex) {
            case 0:
                characteristic = currentGatt.getService(BluetoothUtils.Service.UUID_SERVICE).getCharacteristic(BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC);
                break;

            case 1:
                characteristic = currentGatt.getService(BluetoothUtils.Service.UUID_SERVICE).getCharacteristic(BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC);
                break;

            case 2:
                characteristic = currentGatt.getService(BluetoothUtils.Service.UUID_SERVICE).getCharacteristic(BluetoothUtils.Service.UUID_STATUS_CHARACTERISTIC);
                break;

            default:
                notifyProcedureRunning = false;
                return;
        }

        // Enabling notification locally is not enough; the client configuration descriptor write
        // asks the peripheral to send them.
        currentGatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BluetoothUtils.Service.UUID_CLIENT_CONFIGURATION);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        currentGatt.writeDescriptor(descriptor);
    }

    /**
     * Starts the thread that checks for incoming status packages. Triggers a reconnect if no status package arrived for some time.
     */
    private void startCheckConnectionThread() {
        // A Thread object can be started only once, so a fresh one is created before each start.
        resetCheckConnectionThread();

        checkConnectionThread.start();
    }

    /**
     * Resets the status characteristic check thread.
     */
    private void resetCheckConnectionThread() {
        // Clears the flag so that the new watchdog's first check needs a fresh status packet.
        synchronized (gotStatusPacketLock) {
            gotStatusPacket = false;
        }

        if (checkConnectionThread != null) {
            // The interrupt ends the sleep, and the join waits for the old watchdog to exit.
            // Running this on the watchdog thread itself would block, since a thread cannot finish
            // joining itself.
            checkConnectionThread.interrupt();
            try {
                checkConnectionThread.join();
            } catch (InterruptedException ex) {
                // do nothing
            }
        }

        checkConnectionThread = new Thread(checkConnectionStatusCharacteristic);
    }

    /**
     * Refreshes the device cache and clears the internal cache when refresh method is available.
     *
     * @param gatt the BluetoothGatt to refresh
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Calls the hidden refresh method through reflection. getMethod throws when the method
        // does not exist, so that case and any invocation error log and return false.
        try {
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean refreshed = (Boolean) refreshMethod.invoke(gatt);
                if(!refreshed) {
                    SoundControlLog.e("ContentValues", "refreshDeviceCache: refresh failed");
                }
                return refreshed;
            }
        }
        catch (Exception ex) {
            SoundControlLog.e("ContentValues", "An exception occured while refreshing device");
        }
        return false;
    }

    @Override
    public boolean disconnectDevice() {
        // Returns true in every case; the teardown itself may still be posted to the main looper.
        listenerEventOnGattReset = LISTENER_ON_DISCONNECT;
        resetGatt();

        return true;
    }

    @Override
    public void enableImmediateConnect(String macAddress) {
        // The flag is set after the scan call, because prepareLeScan inside it clears
        // immediateConnectionScanRunning.
        immediateConnectMacAddress = macAddress;
        immediateConnectionScanInterval = 3000;
        scanDevicesInBackground(immediateConnectionScanInterval); // Initial scan length is 3 seconds
        immediateConnectionScanRunning = true;
    }

    private void restartImmediateConnect() {
        // Each retry lengthens the scan by 1000 ms and wraps at 7000. Example: 3000 becomes 4000,
        // 5000, then 6000, and 6000 + 1000 = 7000 wraps back to 3000.
        immediateConnectionScanInterval += 1000;
        if (immediateConnectionScanInterval >= 7000) {
            immediateConnectionScanInterval = 3000;
        }

        scanDevicesInBackground(immediateConnectionScanInterval);
        immediateConnectionScanRunning = true;
    }

    @Override
    public void disableImmediateConnect() {
        // A scan already running continues until its timer, but without connecting or restarting.
        immediateConnectMacAddress = null;
        immediateConnectionScanRunning = false;
        immediateConnectionProcedureRunning = false;
    }

    @Override
    public boolean sendQuickButtonSelected(Controller controller, int buttonNumber) {
        // Quick button and slider exclude each other: choosing a button zeroes the slider, and
        // moving the slider zeroes the button. The package content is read from
        // Controller.Instance.
        if (!isConnected()) {
            return false;
        }

        // When a button is pressed, the controller is switched to manual mode
        if (controller.getControllerType() == Controller.TYPE_CAR) {
            controller.setControllerMode(Controller.MODE_MANUAL);
        }

        controller.setSelectedQuickButton(buttonNumber);
        controller.setSliderFlapSetting(0);

        sendFlapPackage(controller);
        return true;
    }

    @Override
    public boolean sendSliderMoved(Controller controller, int newSliderSetting) {
        if (!isConnected()) {
            return false;
        }

        // When a slider is moved, the controller is switched to manual mode
        if (controller.getControllerType() == Controller.TYPE_CAR) {
            controller.setControllerMode(Controller.MODE_MANUAL);
        }

        controller.setSelectedQuickButton(0);
        controller.setSliderFlapSetting(newSliderSetting);

        sendFlapPackage(controller);
        return true;
    }

    @Override
    public boolean sendAutomaticModeEnabled(Controller controller) {
        if (!isConnected()) {
            return false;
        }

        // When automatic mode is activated, send controller back to automatic mode
        controller.setControllerMode(Controller.MODE_AUTOMATIC);

        controller.setSelectedQuickButton(0);
        controller.setSliderFlapSetting(0);

        sendFlapPackage(controller);
        return true;
    }

    @Override
    public boolean sendManualModeEnabled(Controller controller) {
        if (!isConnected()) {
            return false;
        }

        // When manual mode is activated, go to manual mode
        controller.setControllerMode(Controller.MODE_MANUAL);

        controller.setSelectedQuickButton(0);
        controller.setSliderFlapSetting(0);

        sendFlapPackage(controller);
        return true;
    }

    @Override
    public boolean sendConfigPackage(Controller controller) {
        // The package is built from Controller.Instance's config. Without a gatt or service,
        // getCharacteristic returns null and this returns false; otherwise it returns
        // writeCharacteristic's result, which only tells whether the write was started.
        byte[] configPayload = new PackageManager.ConfigPackage(Controller.Instance.getControllerConfig()).create();

        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC);
        if (characteristic == null) {
            return false;
        }

        characteristic.setValue(configPayload);
        return currentGatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean readConfigPackage(Controller controller) {
        // Writes an empty config package instead of issuing a GATT read. Values the controller
        // reports on this characteristic are applied in gatt_config_characteristicChanged.
        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC);
        if (characteristic == null) {
            return false;
        }

        byte[] readRequest = new PackageManager.ConfigPackage(Controller.Instance.getControllerConfig()).createEmpty();

        characteristic.setValue(readRequest);

        return currentGatt.writeCharacteristic(characteristic);
    }

    @Override
    public boolean sendFlapPackage(Controller controller) {
        byte[] flapPackageValue = new PackageManager.FlapPackage(Controller.Instance).create();

        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothUtils.Service.UUID_FLAP_CHARACTERISTIC);
        if (characteristic == null) {
            return false;
        }

        try {
            // Sleeps 100 ms on the calling thread to space out successive writes; the worker adds
            // another 100 ms, so each write starts at least 200 ms after the call.
            Thread.sleep(100);
        } catch (Exception ex) {}

        // Set the value to the Gatt characteristic for writing
        characteristic.setValue(flapPackageValue);

        doSendFlapPackage(currentGatt, characteristic);

        // Returns true once the send is handed to the worker; the write result is not checked.
        return true;
    }

    /**
     * The gatt and characteristic are captured at call time, so a later change of currentGatt does
     * not retarget a pending write.
     */
    void doSendFlapPackage(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Do the real send
        class OneShotTask implements Runnable {
            BluetoothGatt gatt;
            BluetoothGattCharacteristic characteristic;

            public OneShotTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                this.gatt = gatt;
                this.characteristic = characteristic;
            }

            public void run() {
                // Wait a little before writing the flap package
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    // Dont care
                }

                gatt.writeCharacteristic(characteristic);
            }
        }

        new Thread(new OneShotTask(gatt, characteristic)).start();
    }

    @Override
    public boolean sendFactoryReset(Controller controller) {
        // Send a package, that will be detected as a reset package - the value should be 0xFF for every parameter
        BluetoothGattCharacteristic characteristic = getCharacteristic(BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC);
        if (characteristic == null) {
            return false;
        }

        // createEmpty with 0xff builds the reset package.
        characteristic.setValue(new PackageManager.ConfigPackage(Controller.Instance.getControllerConfig()).createEmpty((byte)0xff));

        return currentGatt.writeCharacteristic(characteristic);
    }

    /**
     * Returns null when no gatt is held or the controller service is missing; senders treat that
     * as a failure.
     */
    private BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        if (currentGatt == null) {
            return null;
        }

        BluetoothGattService gattService = currentGatt.getService(BluetoothUtils.Service.UUID_SERVICE);
        if (gattService == null) {
            return null;
        }

        return gattService.getCharacteristic(uuid);
    }

    /**
     * This indicates the controller that we close the connection and disconnect.
     */
    public void sendProtocolDisconnect() {
        // Create disconnect request data
        byte[] disconnectMessage = PackageManager.KeyPackage.createDisconnectRequest();
        BluetoothGattCharacteristic keyCharacteristic = getCharacteristic(BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC);
        if (keyCharacteristic == null) {
            return;
        }

        // Wait some time, so the commands to the controller are not sent too fast
        try {
            Thread.sleep(100);
        } catch (Exception ex) {

        }

        keyCharacteristic.setValue(disconnectMessage);
        if (!currentGatt.writeCharacteristic(keyCharacteristic)) {
            return;
        }
    }

    private void gatt_onServicesDiscovered() {
        // Any discovery completion ends the phase whatever its status; the service check
        // afterwards decides the outcome.
        discoveringServices = false;
    }

    private void gatt_onDescriptorWrite() {
        // Enable notify for the next characteristic, if there is any
        notifyProcedureIndex++;
        startNotifyProcedure();
    }

    private void gatt_key_characteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Key notifications outside an authentication run are ignored.
        if (!authenticationKeyRequested) {
            SoundControlLog.w("ObrerixConn", "Key package: unexpected package.");
            return;
        }

        byte[] payload = characteristic.getValue();

        // Drop a package that equals the last package we sent
        if (lastSentKeyCharacteristicValue != null && Arrays.equals(payload, lastSentKeyCharacteristicValue)) {
            SoundControlLog.e("ObrerixConn", "Key package: Dropping confirmation package.");
            return;
        }

        if (payload == null) {
            SoundControlLog.e("ObrerixConn", "Key package: payload not found.");
            return;
        }

        // Check if accepted
        if (PackageManager.arrayOnlyContains(payload, 255)) {
            authenticationProcedureSuccessful = true;

            authenticationProcedureRunning = false;
            authenticationKeyRequested = false;

            SoundControlLog.e("ObrerixConn", "Key package: Controller sent ACCEPT.");

            return;
        }

        // Check if denied
        if (PackageManager.arrayOnlyContains(payload, 0)) {
            authenticationProcedureSuccessful = false;

            authenticationProcedureRunning = false;
            authenticationKeyRequested = false;

            SoundControlLog.e("ObrerixConn", "Key package: Controller sent DENY.");

            return;
        }

        // Create authentication package to match the random code from the controller.
        String password = BluetoothDeviceDataHandler.getData(currentDevice.getAddress()).getControllerPassword();

        byte[] authenticationRequest = new PackageManager.KeyPackage(payload, password).create();

        // Send the authentication code to the controller
        sendAuthenticationCode(authenticationRequest);
    }

    private void gatt_config_characteristicChanged(BluetoothGattCharacteristic characteristic) {
        // The controller's config values are written into the shared ControllerConfig.
        byte[] payload = characteristic.getValue();
        ControllerConfig config = Controller.Instance.getControllerConfig();
        new PackageManager.ConfigPackage(config).setControllerValues(payload);
    }

    private void gatt_status_characteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Feeds the watchdog before the status values are applied to Controller.Instance.
        synchronized (gotStatusPacketLock) {
            gotStatusPacket = true;
        }

        new PackageManager.StatusPackage(Controller.Instance).setControllerValues(characteristic.getValue());
    }

    private void resetGatt() {
        // Runs directly on the main looper; from any other thread, the teardown is posted and runs
        // later.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            doResetGatt();
        } else {
            // Do the reset in the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    doResetGatt();
                }
            });
        }
    }

    /**
     * This method will reset the gatt. It has to be run in the main thread.
     */
    private void doResetGatt() {
        // Make sure this functions is only run on main thread
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new RuntimeException("Can only reset gatt from main looper");
        }

        // The watchdog is stopped first, so it cannot trigger another reconnect during the
        // teardown.
        resetCheckConnectionThread();

        // Remember address
        String address = null;
        if (currentDevice != null) {
            address = currentDevice.getAddress();
        }

        // The protocol disconnect is only sent while the link is still up.
        if (isConnected()) {
            sendProtocolDisconnect();
        }

        // currentDevice is nulled before the gatt goes away, which also makes a pending watchdog
        // post do nothing.
        currentDevice = null;
        try {
            // disconnect and close each have their own try, so close still runs when disconnect
            // throws.
            if (currentGatt != null) {
                currentGatt.disconnect();
            }
        }catch (Exception ex) {
            SoundControlLog.w("ObrerixBLManager", "Bluetooth gatt disconnect error: " + ex.getMessage());
        }

        try {
            if (currentGatt != null) {
                currentGatt.close();
            }
        } catch(Exception ex) {
            SoundControlLog.w("ObrerixBLManager", "Bluetooth gatt close error: " + ex.getMessage());
        }

        currentGatt = null;

        synchronized (isConnectionProcedureRunningLock) {
            isConnectionProcedureRunning = false;
        }

        // Fire event
        if (bluetoothListener == null) {
            return;
        }

        // LISTENER_NONE matches no case, so that reset fires no event.
        switch (listenerEventOnGattReset) {
            case LISTENER_ON_DISCONNECT:
                bluetoothListener.onDeviceDisconnected(address);
                break;

            case LISTENER_ON_PASSWORD_INCORRECT:
                bluetoothListener.onPasswordIncorrect(address);
                break;

            case LISTENER_ON_TIMEOUT:
                bluetoothListener.onDeviceConnectionTimeout(address);
                break;

            case LISTENER_ON_ERROR:
                bluetoothListener.onDeviceConnectionCanceled(address);
                break;
        }
    }

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Ignore callbacks that belong to another gatt
            if (gatt != currentGatt) {
                gatt.close();
                SoundControlLog.e("ContentValues", "Wrong gatt?");
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                SoundControlLog.w("ObrerixBLE", "Gatt Connected successfully");
            } else if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_DISCONNECTED) {
                SoundControlLog.w("ObrerixBLE", "Gatt Disconnected");
            } else if (status != BluetoothGatt.GATT_SUCCESS) {
                // On an error, reset the connection and try to reconnect
                if (bluetoothListener != null) {
                    String address = currentDevice.getAddress();
                    listenerEventOnGattReset = LISTENER_ON_DISCONNECT;
                    resetGatt();
                    enableImmediateConnect(address);
                }

                switch (status) {
                    case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_READ_NOT_PERMITTED");
                        break;

                    case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_WRITE_NOT_PERMITTED");
                        break;

                    case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_INSUFFICIENT_AUTHENTICATION");
                        break;

                    case BluetoothGatt.GATT_INVALID_OFFSET:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_INVALID_OFFSET");
                        break;

                    case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_INVALID_ATTRIBUTE_LENGTH");
                        break;

                    case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_INSUFFICIENT_ENCRYPTION");
                        break;

                    case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                        SoundControlLog.w("ObrerixBLE", "GATT: GATT_CONNECTION_CONGESTED");
                        break;

                    default:
                        break;
                }
            }

            // Stored after the handling above; this is what ends the connection thread's waiting
            // loop.
            currentConnectionState = newState;
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Ignore callbacks that belong to another gatt
            if (gatt != currentGatt) {
                gatt.close();
                return;
            }

            gatt_onServicesDiscovered();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            gatt_onDescriptorWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications that arrive after the teardown are dropped. Each UUID is then sent to
            // its own handler, and other characteristics are ignored.
            if (currentGatt == null) {
                return;
            }

            // Check who sent the changed characteristic
            if (characteristic.getUuid().equals(BluetoothUtils.Service.UUID_STATUS_CHARACTERISTIC)) {
                gatt_status_characteristicChanged(characteristic);
            } else if (characteristic.getUuid().equals(BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC)) {
                gatt_config_characteristicChanged(characteristic);
            } else if (characteristic.getUuid().equals(BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC)) {
                gatt_key_characteristicChanged(characteristic);
            }
        }
    };
}
