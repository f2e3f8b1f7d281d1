package at.obrerix.soundcontrol.bluetooth;

/**
 * Holds the app's one bluetooth manager. It is first used on the main thread after
 * SoundControl.onCreate has set the application context.
 */
public class BluetoothHandler {
    public static IObrerixBluetoothManager Instance = new ObrerixBluetoothManager();
}
