package at.obrerix.soundcontrol.controls;

import android.bluetooth.BluetoothDevice;

import java.util.Comparator;

/**
 * Orders bluetooth devices by their address, so the device list keeps a fixed order.
 */
public class BluetoothDeviceComparator implements Comparator<BluetoothDevice> {
	@Override
	public int compare(BluetoothDevice first, BluetoothDevice second) {
		return first.getAddress().compareTo(second.getAddress());
	}
}
