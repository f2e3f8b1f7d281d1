/*
 * A dialog fragment lists Bluetooth devices and hands the one the user taps to the hosting
 * activity. Devices are passed in through setDevices before the dialog is shown. onAttach requires
 * the activity to implement BluetoothDeviceDialogListener, and onCreateDialog sorts the devices
 * and labels each with a stored custom name or a fallback name plus its address. An empty list
 * shows a single placeholder entry whose click does nothing.
 */
package at.obrerix.soundcontrol.controls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;

import at.obrerix.soundcontrol.R;
import at.obrerix.soundcontrol.data.BluetoothDeviceData;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;

import java.util.ArrayList;
import java.util.Collections;

public class SelectBluetoothDeviceDialog extends DialogFragment {

	private ArrayList<BluetoothDevice> devices;
	private BluetoothDeviceDialogListener listener;

	/**
	 * Copies into a new list, so the later sort never reorders the caller's array.
	 */
	public void setDevices(BluetoothDevice[] devices)
	{
		this.devices = new ArrayList<BluetoothDevice>();
		
		for(BluetoothDevice d : devices)
			this.devices.add(d);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try{
			listener = (BluetoothDeviceDialogListener)activity;
		}
		catch(ClassCastException e){
			// Fails at attach time with the activity's name, not later when a device is picked.
			throw new ClassCastException(activity.toString() + " must implement BluetoothDeviceDialogListener");
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.bluetooth_dialog_title);
		
		// Without setDevices the dialog still opens and shows the placeholder.
		if(devices == null)
			devices = new ArrayList<BluetoothDevice>();
		
		// Sorting before the entries are built keeps the index in onClick equal to the position in
		// devices.
		Collections.sort(devices, new BluetoothDeviceComparator());
		
		final boolean noItems = devices.size() == 0;
		// Math.max leaves one slot for the placeholder when there are no devices.
		CharSequence[] entries = new CharSequence[Math.max(1, devices.size())];
		int i = 0;
		for (BluetoothDevice device : devices) {
			if(device == null)
				continue;
			
			BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(device.getAddress());
			
			String deviceName = "";
			if(data != null && data.getCustomName() != null)
				deviceName = data.getCustomName();
			else
				deviceName = getDeviceName(device);
				
			entries[i] = deviceName + "\n" + device.getAddress();
			i++;
		}
		
		if(noItems)
			entries[0] = getResources().getString(R.string.no_devices_found);

		builder.setItems(entries, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With no devices the placeholder was tapped, and devices.get would have nothing
				// to return.
				if(noItems) return;

				listener.onDeviceSelected(devices.get(which));
			}
		});

		return builder.create();
	}

	/**
	 * Fallback name: the last 8 characters of the address without colons, after "OBRERIX". For
	 * example, 12:34:56:78:9A:BC becomes OBRERIX789ABC. Returns null for a null address or one
	 * shorter than 8.
	 */
	private String getDeviceName(BluetoothDevice device) {
		if(device    == null) 
			return null;
		
		String deviceAddress = device.getAddress();
		
		if (deviceAddress == null || deviceAddress.length() < 8)
			return null;
		
		String deviceName = deviceAddress.substring(deviceAddress.length() - 8).replace(":", "");
		String prefix = "OBRERIX";
		deviceName = prefix + deviceName;
		return deviceName;
	}

	public interface BluetoothDeviceDialogListener {
		void onDeviceSelected(BluetoothDevice device);
	}
}
