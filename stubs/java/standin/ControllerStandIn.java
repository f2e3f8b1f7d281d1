// Stand-in for the Bluetooth LE flap controller device, for running the app under Robolectric.
// It advertises its service, accepts one GATT connection at a time and answers the controller
// protocol (key, config, flap, status) from its own radio thread, like the device would.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;

import at.obrerix.soundcontrol.bluetooth.BluetoothUtils;
import at.obrerix.soundcontrol.data.PackageManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ControllerStandIn {
    public static final int TYPE_CAR = 0;
    public static final int TYPE_MOTORCYCLE = 1;
    public static final int MODE_AUTOMATIC = 0;
    public static final int MODE_MANUAL = 1;

    /** Time the radio takes to answer one GATT operation. */
    static final long LATENCY_MS = 100;
    /** Time from connectGatt to the connected link. */
    static final long CONNECT_MS = 200;
    static final long ADVERTISING_INTERVAL_MS = 300;
    static final long STATUS_INTERVAL_MS = 400;
    /** HCI reason of a link that is lost without a disconnect (supervision timeout). */
    static final int LINK_LOST = 0x08;

    static final UUID SERVICE = BluetoothUtils.Service.UUID_SERVICE;
    static final UUID FLAP = BluetoothUtils.Service.UUID_FLAP_CHARACTERISTIC;
    static final UUID STATUS = BluetoothUtils.Service.UUID_STATUS_CHARACTERISTIC;
    static final UUID CONFIG = BluetoothUtils.Service.UUID_CONFIG_CHARACTERISTIC;
    static final UUID KEY = BluetoothUtils.Service.UUID_KEY_CHARACTERISTIC;
    static final UUID CLIENT_CONFIGURATION = BluetoothUtils.Service.UUID_CLIENT_CONFIGURATION;

    private static final Map<String, ControllerStandIn> POWERED = new ConcurrentHashMap<>();

    private final String address;
    private final String name;
    private final String password;
    private final int type;
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothDevice device;
    private final ShadowStandInBluetoothAdapter adapterShadow;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService radio;
    private final Random random = new Random();
    private final long poweredOnAt = System.currentTimeMillis();

    private volatile boolean powered = true;
    private volatile boolean obdCapable = true;
    private volatile boolean obdOnline = true;
    private volatile boolean sendingStatus = true;
    private volatile boolean offeringService = true;

    // Device state; written on the radio thread only.
    private volatile int mode = MODE_AUTOMATIC;
    private volatile int quickButton;
    private volatile int slider;
    private volatile Config config = Config.defaults();
    private volatile GattLink link;

    /**
     * Switches a controller on: from now on it advertises under the address and answers
     * connections. Call it inside the test (Robolectric resets the adapter between tests).
     */
    public static ControllerStandIn powerOn(String address, String name, String password, int type) {
        poweredOn();
        ControllerStandIn old = POWERED.get(address);
        if (old != null) {
            old.powerOff();
        }
        ControllerStandIn controller = new ControllerStandIn(address, name, password, type);
        POWERED.put(address, controller);
        controller.start();
        return controller;
    }

    /** Powers off every stand-in; for test isolation. */
    public static void powerOffAll() {
        for (ControllerStandIn controller : new ArrayList<>(POWERED.values())) {
            controller.powerOff();
        }
    }

    /** The powered-on stand-ins of this test; those left over from an earlier test are switched off. */
    static List<ControllerStandIn> poweredOn() {
        BluetoothAdapter current = BluetoothAdapter.getDefaultAdapter();
        List<ControllerStandIn> controllers = new ArrayList<>();
        for (ControllerStandIn controller : POWERED.values()) {
            if (controller.bluetoothAdapter == current) {
                controllers.add(controller);
            } else {
                controller.powerOff();
            }
        }
        return controllers;
    }

    private ControllerStandIn(String address, String name, String password, int type) {
        this.address = address;
        this.name = name;
        this.password = password;
        this.type = type;
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.adapterShadow = ShadowStandInBluetoothAdapter.of(bluetoothAdapter);
        this.device = bluetoothAdapter.getRemoteDevice(address);
        this.radio = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(runnable, "standin-radio-" + address);
            thread.setDaemon(true);
            return thread;
        });
    }

    private void start() {
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(name);
        shadowDevice.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowDevice.setGattConnectionInterceptor(this::onConnectGatt);
        radio.scheduleAtFixedRate(guarded(this::advertise), 0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        radio.scheduleAtFixedRate(guarded(this::sendStatus), STATUS_INTERVAL_MS, STATUS_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    /** Switches the controller off: it stops advertising and an open link is lost. */
    public void powerOff() {
        if (!powered) {
            return;
        }
        powered = false;
        POWERED.remove(address, this);
        GattLink current = link;
        onRadio(0, () -> {
            if (current != null) {
                drop(current, LINK_LOST);
            }
        });
        // Leaves time for the last callbacks, then the radio thread ends.
        onRadio(1000, radio::shutdown);
    }

    public ControllerStandIn setObdCapable(boolean obdCapable) {
        this.obdCapable = obdCapable;
        return this;
    }

    public ControllerStandIn setObdOnline(boolean obdOnline) {
        this.obdOnline = obdOnline;
        return this;
    }

    public ControllerStandIn setSendingStatus(boolean sendingStatus) {
        this.sendingStatus = sendingStatus;
        return this;
    }

    /** False: its GATT server lacks the controller service (it still advertises the service). */
    public ControllerStandIn setOfferingService(boolean offeringService) {
        this.offeringService = offeringService;
        return this;
    }

    boolean isOfferingService() {
        return offeringService;
    }

    public String getAddress() {
        return address;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** True while a GATT link to the app is up. */
    public boolean isConnected() {
        GattLink current = link;
        return current != null && current.isLive();
    }

    /** True while the connected app has answered the key challenge. */
    public boolean isAuthenticated() {
        GattLink current = link;
        return current != null && current.isLive() && current.authenticated;
    }

    public int getMode() {
        return mode;
    }

    public int getQuickButton() {
        return quickButton;
    }

    public int getSlider() {
        return slider;
    }

    public Config getConfig() {
        return config.copy();
    }

    /** The simulated engine speed now: a slow wave between 900 and 6000 (20 s period). */
    public int getRpm() {
        double phase = 2 * Math.PI * (System.currentTimeMillis() - poweredOnAt) / 20000.0;
        return (int) Math.round(3450 - 2550 * Math.cos(phase));
    }

    /** The flap position the controller drives at the given engine speed. */
    public int getFlapPosition(int rpm) {
        Config c = config;
        if (mode == MODE_MANUAL) {
            int button = quickButton;
            return button >= 1 && button <= 4 ? c.quick[button - 1] : slider;
        }
        if (rpm < c.boundaryLower) {
            return c.flapZeroToOne;
        }
        if (rpm < c.boundaryUpper) {
            return c.flapOneToTwo;
        }
        return c.flapTwoToInfinite;
    }

    // ---- radio ----

    void onRadio(long delayMillis, Runnable task) {
        try {
            radio.schedule(guarded(task), delayMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ex) {
            // powered off: nothing goes over the air any more
        }
    }

    private static Runnable guarded(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                // A fault in a callback must not stop the radio's periodic work.
                System.err.println("standin: " + ex);
                ex.printStackTrace();
            }
        };
    }

    private void advertise() {
        if (!powered || isConnected()) {
            return;
        }
        byte[] record = scanRecord();
        for (Map.Entry<BluetoothAdapter.LeScanCallback, UUID[]> scan : adapterShadow.activeLeScans().entrySet()) {
            if (!matches(scan.getValue())) {
                continue;
            }
            BluetoothAdapter.LeScanCallback callback = scan.getKey();
            int rssi = -50 - random.nextInt(30);
            // Android delivers LE scan results on the main looper.
            mainHandler.post(() -> {
                if (powered && adapterShadow.activeLeScans().containsKey(callback)) {
                    callback.onLeScan(device, rssi, record.clone());
                }
            });
        }
    }

    private static boolean matches(UUID[] filter) {
        return filter.length == 0 || Arrays.asList(filter).contains(SERVICE);
    }

    /** Advertising data: flags, the 128-bit service UUID and the complete local name. */
    private byte[] scanRecord() {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        record.put((byte) 17).put((byte) 0x07);
        record.putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits());
        record.put((byte) (1 + nameBytes.length)).put((byte) 0x09).put(nameBytes);
        return record.array();
    }

    /** Called by the app's connectGatt (on its thread); the device answers over the radio. */
    private void onConnectGatt(BluetoothGatt gatt) {
        if (!powered) {
            return;
        }
        GattLink newLink = new GattLink(this, gatt);
        onRadio(CONNECT_MS, () -> {
            GattLink current = link;
            // Switched off, given up by the app, or already connected to someone: no answer.
            if (!powered || newLink.shadow.isClosed() || (current != null && current.isLive())) {
                return;
            }
            link = newLink;
            newLink.up = true;
            newLink.shadow.notifyConnection(address);
        });
    }

    /** The device ends the link (radio thread). */
    void drop(GattLink dropped, int status) {
        if (!dropped.up) {
            return;
        }
        dropped.up = false;
        dropped.dropStatus = status;
        dropped.shadow.notifyDisconnection(address);
    }

    /** A client configuration descriptor was written (radio thread). */
    void onDescriptorWritten(GattLink from, UUID characteristic, UUID descriptor, byte[] value) {
        if (!CLIENT_CONFIGURATION.equals(descriptor)) {
            return;
        }
        if (Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            from.notifying.add(characteristic);
        } else {
            from.notifying.remove(characteristic);
        }
    }

    /** A characteristic was written (radio thread). */
    void onWritten(GattLink from, UUID characteristic, byte[] value) {
        if (!from.isLive()) {
            return;
        }
        if (KEY.equals(characteristic)) {
            onKey(from, value);
        } else if (FLAP.equals(characteristic)) {
            onFlap(from, value);
        } else if (CONFIG.equals(characteristic)) {
            onConfig(from, value);
        }
    }

    private void onKey(GattLink from, byte[] value) {
        if (value.length != 8) {
            return;
        }
        if (from.expectedAnswer != null && Arrays.equals(value, from.expectedAnswer)) {
            from.expectedAnswer = null;
            from.authenticated = true;
            notify(from, KEY, filled(8, 0xFF));
        } else if (allBytes(value, 0xFF)) {
            // protocol disconnect
            from.expectedAnswer = null;
            from.authenticated = false;
            drop(from, BluetoothGatt.GATT_SUCCESS);
        } else if (allBytes(value, 0)) {
            byte[] challenge = new byte[8];
            do {
                random.nextBytes(challenge);
            } while (allBytes(challenge, 0) || allBytes(challenge, 0xFF));
            from.expectedAnswer = new PackageManager.KeyPackage(challenge, password).create();
            from.authenticated = false;
            notify(from, KEY, challenge);
        } else {
            from.expectedAnswer = null;
            from.authenticated = false;
            notify(from, KEY, filled(8, 0));
        }
    }

    private void onFlap(GattLink from, byte[] value) {
        if (!from.authenticated || value.length != 1) {
            return;
        }
        int flap = value[0] & 0xFF;
        mode = (flap >> 7) & 0x1;
        quickButton = (flap >> 4) & 0x7;
        slider = flap & 0xF;
    }

    private void onConfig(GattLink from, byte[] value) {
        if (!from.authenticated || value.length != 10) {
            return;
        }
        if (allBytes(value, 0xFF)) {
            config = Config.defaults();
        } else if (!allBytes(value, 0)) {
            config = config.decode(value);
        }
        notify(from, CONFIG, config.encode());
    }

    private void sendStatus() {
        GattLink current = link;
        if (current == null || !current.up) {
            return;
        }
        if (!current.isLive()) {
            // The app closed the gatt without a disconnect: the link times out.
            current.up = false;
            return;
        }
        if (!current.authenticated || !sendingStatus) {
            return;
        }
        int rpm = getRpm();
        byte[] status = new byte[4];
        putBits(status, 28, 3, quickButton);
        putBits(status, 24, 4, slider);
        putBits(status, 23, 1, obdCapable ? 1 : 0);
        putBits(status, 22, 1, obdOnline ? 1 : 0);
        putBits(status, 21, 1, type);
        putBits(status, 20, 1, mode);
        putBits(status, 16, 4, getFlapPosition(rpm));
        putBits(status, 0, 16, rpm * 4);
        notify(current, STATUS, status);
    }

    /** Sends a notification, if the app enabled it (radio thread). */
    private void notify(GattLink to, UUID uuid, byte[] value) {
        if (!to.isLive() || !to.notifying.contains(uuid)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = to.service.getCharacteristic(uuid);
        characteristic.setValue(value);
        to.app.onCharacteristicChanged(to.gatt, characteristic, value);
    }

    // ---- wire format: big-endian bytes, bit 0 is the lowest bit of the last byte ----

    static void putBits(byte[] wire, int lowBit, int width, int value) {
        for (int i = 0; i < width; i++) {
            if (((value >>> i) & 1) != 0) {
                int bit = lowBit + i;
                wire[wire.length - 1 - bit / 8] |= (byte) (1 << (bit % 8));
            }
        }
    }

    static int getBits(byte[] wire, int lowBit, int width) {
        int value = 0;
        for (int i = 0; i < width; i++) {
            int bit = lowBit + i;
            if (((wire[wire.length - 1 - bit / 8] >> (bit % 8)) & 1) != 0) {
                value |= 1 << i;
            }
        }
        return value;
    }

    private static boolean allBytes(byte[] bytes, int value) {
        for (byte b : bytes) {
            if ((b & 0xFF) != value) {
                return false;
            }
        }
        return true;
    }

    private static byte[] filled(int length, int value) {
        byte[] bytes = new byte[length];
        Arrays.fill(bytes, (byte) value);
        return bytes;
    }

    /** The controller's configuration; getConfig() hands out copies. */
    public static final class Config {
        public int version;
        public int release;
        public int maxRpm;
        public boolean keepMode;
        public int flapZeroToOne;
        public int flapOneToTwo;
        public int flapTwoToInfinite;
        public int boundaryLower;
        public int boundaryUpper;
        /** Quick settings 1 to 4 at index 0 to 3. */
        public int[] quick = new int[4];

        static Config defaults() {
            Config c = new Config();
            c.version = 1;
            c.release = 2;
            c.maxRpm = 8000;
            c.keepMode = false;
            c.flapZeroToOne = 1;
            c.flapOneToTwo = 5;
            c.flapTwoToInfinite = 9;
            c.boundaryLower = 2000;
            c.boundaryUpper = 3000;
            c.quick = new int[] {0, 3, 7, 10};
            return c;
        }

        Config copy() {
            Config c = new Config();
            c.version = version;
            c.release = release;
            c.maxRpm = maxRpm;
            c.keepMode = keepMode;
            c.flapZeroToOne = flapZeroToOne;
            c.flapOneToTwo = flapOneToTwo;
            c.flapTwoToInfinite = flapTwoToInfinite;
            c.boundaryLower = boundaryLower;
            c.boundaryUpper = boundaryUpper;
            c.quick = quick.clone();
            return c;
        }

        /** The 12-byte config notification: version and release, then the 10 setting bytes. */
        byte[] encode() {
            byte[] wire = new byte[12];
            putBits(wire, 80, 16, (version << 8) | release);
            putBits(wire, 64, 16, maxRpm * 4);
            putBits(wire, 60, 1, keepMode ? 1 : 0);
            putBits(wire, 56, 4, flapTwoToInfinite);
            putBits(wire, 52, 4, flapOneToTwo);
            putBits(wire, 48, 4, flapZeroToOne);
            putBits(wire, 32, 16, boundaryUpper);
            putBits(wire, 16, 16, boundaryLower);
            for (int i = 0; i < 4; i++) {
                putBits(wire, 4 * i, 4, quick[i]);
            }
            return wire;
        }

        /** A copy with the settings of a 10-byte config write; version and release stay. */
        Config decode(byte[] wire) {
            Config c = copy();
            c.maxRpm = getBits(wire, 64, 16) / 4;
            c.keepMode = getBits(wire, 60, 1) == 1;
            c.flapTwoToInfinite = getBits(wire, 56, 4);
            c.flapOneToTwo = getBits(wire, 52, 4);
            c.flapZeroToOne = getBits(wire, 48, 4);
            c.boundaryUpper = getBits(wire, 32, 16);
            c.boundaryLower = getBits(wire, 16, 16);
            for (int i = 0; i < 4; i++) {
                c.quick[i] = getBits(wire, 4 * i, 4);
            }
            return c;
        }
    }
}
