package at.obrerix.soundcontrol.bluetooth;

import at.obrerix.soundcontrol.data.BluetoothHandlerOld;

/**
 * Receives the connection events of the bluetooth manager.
 */
public interface IObrerixBluetoothListener extends BluetoothHandlerOld.BluetoothConnectionListener {
}
