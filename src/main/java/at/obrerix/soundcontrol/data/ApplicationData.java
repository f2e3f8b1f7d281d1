package at.obrerix.soundcontrol.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.obrerix.soundcontrol.R;
import at.obrerix.soundcontrol.SoundControlLog;
import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;

public class ApplicationData {
	
	/**
	 * APP_MODE_CAR defaults to 0. These numbers match the strings stored in the app mode setting.
	 */
	public static int APP_MODE_CAR;
	public static int APP_MODE_MOTORCYCLE=1;
	public static int APP_MODE_NOT_SELECTED=2;
	
	/**
	 * Checks whether the app mode stored in the preferences is the given mode.
	 * @param context The context the app is running in
	 * @param modeToCheck The app mode to compare with
	 * @return true if the stored app mode equals modeToCheck
	 */
	public static boolean isAppMode(Context context, int modeToCheck){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The mode is stored as a string. A missing value falls back to "2", and an unparsable
		// value also counts as not selected.
		String appMode = prefs.getString(context.getString(R.string.settingAppModeKey), "2");
		SoundControlLog.v("APPMODE", appMode);
		int iAppMode = APP_MODE_NOT_SELECTED;
		try{
			iAppMode = Integer.parseInt(appMode);
		}
		catch(Exception ex){
			iAppMode = APP_MODE_NOT_SELECTED;
		}
		
		return iAppMode == modeToCheck;
	}
	
	public static boolean isWarningAccepted(){
		return AppPreferences.getBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false);
	}
	
	public static int getMaxRPM(){
		// With no connected device, 8000 is the fallback maximum.
		if(BluetoothHandler.Instance.getConnectedDevice() == null)
			return 8000;
		
		return Controller.Instance.getControllerConfig().getMaxRPM();
	}
	
	public static void setMaxRPMforCurrentDevice(int rpm){
		// This expects a connected device. Without one, getAddress throws a NullPointerException.
		BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(BluetoothHandler.Instance.getConnectedDevice().getAddress());
		data.setMaxRPM(rpm);
		BluetoothDeviceDataHandler.addData(data);
		// The data is added and then stored, so the change persists beyond memory.
		BluetoothDeviceDataHandler.storeData();
	}
}
