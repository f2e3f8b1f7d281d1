/*
 * Static helpers read and write the default SharedPreferences of SoundControl.ApplicationContext,
 * under the key constants declared here. Each put commits at once and returns whether the write
 * succeeded; each get returns the given default when the key is absent.
 */
package at.obrerix.soundcontrol.data;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import at.obrerix.soundcontrol.SoundControl;

public class AppPreferences {
	
	public static final String SETTINGS_FILE = "SoundControl";
	public static final String KEY_SETTING_LANGUAGE = "languageSetting";
	public static final String KEY_WARNING_ACCEPTED = "k_WA";
	public static final String KEY_WARNING_ENABLED = "k_WE";
	public static final String KEY_LAST_CONNECTED_DEVICE_MAC = "k_LCDM";
	public static final String KEY_DEVICE_DATA = "devD";
	
	public static SharedPreferences getPreferences()
	{
		return PreferenceManager.getDefaultSharedPreferences(SoundControl.ApplicationContext);
	}
	
	public static boolean putString(String key, String value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(key, value);
		// commit writes synchronously and reports success, so callers can check the result.
		return editor.commit();
	}
	
	public static String getString(String key, String defaultValue)
	{
		SharedPreferences preferences = getPreferences();
		return preferences.getString(key, defaultValue);
	}
	
	public static boolean putBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		return editor.commit();
	}
	
	public static boolean getBoolean(String key, boolean defaultValue)
	{
		SharedPreferences preferences = getPreferences();
		return preferences.getBoolean(key, defaultValue);
	}
}
