/*
 * Declares the Bluetooth operations that screens and tests call through BluetoothHandler.Instance.
 * These cover adapter state, scanning, connecting and disconnecting, and boolean-returning sends
 * and reads of controller settings, each taking the Controller it concerns.
 */
package at.obrerix.soundcontrol.bluetooth;

import android.bluetooth.BluetoothDevice;

import at.obrerix.soundcontrol.data.Controller;

/**
 * The bluetooth connection to the controller, as the app's screens use it.
 */
public interface IObrerixBluetoothManager {
    void setListener(IObrerixBluetoothListener bluetoothListener);

    boolean isBluetoothEnabled();

    void enableBluetooth();

    boolean isConnected();

    BluetoothDevice getConnectedDevice();

    void scanDevicesInBackground(long timeoutMillis);

    BluetoothDevice[] scanDevicesAndWait(long timeoutMillis);

    /**
     * The adapter test polls this until its length is 1 while one controller is powered on.
     */
    BluetoothDevice[] getNewlyScannedDevices();

    void connectDevice(BluetoothDevice device);

    boolean disconnectDevice();

    void enableImmediateConnect(String macAddress);

    /**
     * Test teardown calls this before disconnectDevice.
     */
    void disableImmediateConnect();

    boolean sendQuickButtonSelected(Controller controller, int buttonNumber);

    boolean sendSliderMoved(Controller controller, int newSliderSetting);

    boolean sendAutomaticModeEnabled(Controller controller);

    boolean sendManualModeEnabled(Controller controller);

    boolean sendConfigPackage(Controller controller);

    boolean readConfigPackage(Controller controller);

    boolean sendFlapPackage(Controller controller);

    boolean sendFactoryReset(Controller controller);
}
