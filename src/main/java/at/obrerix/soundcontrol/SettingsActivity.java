/*
 * Builds the settings screen from a headers resource and the fragments it may show. Prefs1Fragment
 * fills the general settings from the connected Bluetooth device's saved data and the shared
 * controller config, and adds listeners: max RPM and keep-mode changes update the controller
 * config and send it over Bluetooth, while password and name changes are saved in that device's
 * stored data. The activity listens for preference changes only between onStart and onStop, and a
 * language change reapplies the locale and rebuilds the screen. onStart and onStop also call the
 * auto reconnect and auto disconnect logic of SoundControlActivity.
 */
package at.obrerix.soundcontrol;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.data.AppPreferences;
import at.obrerix.soundcontrol.data.BluetoothDeviceData;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ObrerixUtils;

import java.util.List;

public class SettingsActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Same string as PreferenceActivity's own intent extra that names a fragment to open directly.
     */
    public static final String EXTRA_SHOW_FRAGMENT = ":android:show_fragment";

    /**
     * Same string as PreferenceActivity's own intent extra that hides the header list.
     */
    public static final String EXTRA_NO_HEADERS = ":android:no_headers";

        @Override
        protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
        }

        @Override
        public void onBuildHeaders(List<PreferenceActivity.Header> target) {
            // The header entries read from R.xml.pref_headers are added to target, which the
            // activity then shows as its first level.
            loadHeadersFromResource(R.xml.pref_headers, target);
        }

        @Override
        protected boolean isValidFragment(String fragmentName) {
            // Only these three fragment class names may be opened by this activity, so any other
            // fragment name passed in an intent is refused.
            return Prefs1Fragment.class.getName().equals(fragmentName)
                    | Prefs2Fragment.class.getName().equals(fragmentName)
                    | Prefs1FragmentInner.class.getName().equals(fragmentName);
        }

        /**
         * Called for every write to the registered preferences while the activity is started, but
         * only the language key leads to any action.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if(key.equals(getResources().getString(R.string.settingLanguageKey))){
                // The locale is applied before recreate(), so that the rebuilt screen loads its
                // strings in the new language.
                ObrerixUtils.setLocale();
                recreate();
                Toast.makeText(SettingsActivity.this, getString(R.string.messageRestartApp), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Pairs with the unregister call in onStop, so preference changes are handled only
            // while this screen is visible.
            AppPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
            // This has an effect only if an earlier auto disconnect set the flag that
            // InitiateAutoReconnect checks.
            SoundControlActivity.InitiateAutoReconnect();
        }

        @Override
        protected void onStop(){
            super.onStop();
            AppPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            // The device is disconnected only if the whole app has left the foreground and the
            // user did not disconnect by hand.
            SoundControlActivity.InitiateAutoDisconnect();
        }

    /**
     * Loads the same general settings resource as Prefs1Fragment, but adds no listeners and no
     * device values.
     */
    public static class Prefs2Fragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SoundControlLog.i("args", "Arguments: " + getArguments());
            addPreferencesFromResource(R.xml.general_settings);
        }

    }

    /**
     * Loads the general settings with no listeners, like Prefs2Fragment, and logs its arguments.
     */
    public static class Prefs1FragmentInner extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            SoundControlLog.i("args", "Arguments: " + getArguments());
            addPreferencesFromResource(R.xml.general_settings);

        }
    }

    /**
     * The full settings page: its values come from the controller config and the connected device,
     * and its changes are sent back to them.
     */
    public static class Prefs1Fragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.general_settings);

            // Clicking the factory reset entry opens a confirmation dialog, and returning true
            // marks the click as handled.
            Preference button = findPreference(getResources().getString(R.string.factoryResetKey));
            if (button != null) {
                button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showResetDialog();
                        return true;
                    }
                });
            }

            Preference softwarePreference = findPreference(getResources().getString(R.string.controllerSoftwareVersionSettingKey));
            // A software version of 0 is shown as unknown instead of the number.
            if(Controller.Instance.getControllerConfig().getSoftwareVersion() == 0)
                softwarePreference.setSummary(getString(R.string.unknown));
            else
                softwarePreference.setSummary(Controller.Instance.getControllerConfig().getSoftwareVersionString());

            // The max RPM text is read from the controller config even without a connection, so
            // the summary always shows a value.
            final String maxRpmKey = getActivity().getString(R.string.settingMaxRPMKey);
            String maxRPM = String.valueOf(Controller.Instance.getControllerConfig().getMaxRPM());

            // The device is read once here; every enable state set at the end of this method
            // depends on this single check.
            BluetoothDevice dev = BluetoothHandler.Instance.getConnectedDevice();
            if(dev != null) {
                // Saved data is looked up by the device's MAC address.
                BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(dev.getAddress());

                // Copies the controller's max RPM and this device's saved password and custom name
                // into the shared preferences, under the keys of the matching settings.
                AppPreferences.putString(maxRpmKey, maxRPM);
                AppPreferences.putString(getString(R.string.preferencePasswordKey), data.getControllerPassword());
                AppPreferences.putString(getString(R.string.preferenceControllerNameKey), data.getCustomName());

            }

            final Preference maxRPMPreference = findPreference(maxRpmKey);
            if (maxRPMPreference != null) {
                // The summary shows the number as text, so an RPM value of 3000 reads "3000".
                maxRPMPreference.setSummary(maxRPM);
                maxRPMPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        int maxRPM;
                        try {
                            maxRPM = Integer.parseInt(newValue.toString());
                        } catch (NumberFormatException e) {
                            // Empty or not a number: the change is refused and nothing is stored.
                            return false;
                        }
                        // The value is capped at 0x3fff (16383). Entering 20000 shows a warning,
                        // a summary of 16383 and stores 16383 in place of the entered text.
                        if (maxRPM > 0x3fff) {
                            Toast.makeText(getActivity(), R.string.settings_activity_rpm_too_big_warning, Toast.LENGTH_LONG).show();
                            maxRPM = 0x3fff;
                            ((EditTextPreference) preference).setText(String.valueOf(maxRPM));
                        }
                        preference.setSummary(String.valueOf(maxRPM));

                        // Without a connection only the summary changes. The controller config is
                        // left untouched and nothing is sent.
                        // A capped value is already stored, so the entered text is then refused.
                        if (BluetoothHandler.Instance.getConnectedDevice() == null)
                            return maxRPM == Integer.parseInt(newValue.toString());

                        // The config object is changed before the send, so it keeps the new value
                        // even when the send fails. Entering 1200 while connected sends 1200 and
                        // stores it, and a failed send still stores it after the toast.
                        Controller.Instance.getControllerConfig().setMaxRPM(maxRPM);
                        boolean result = BluetoothHandler.Instance.sendConfigPackage(Controller.Instance);
                        if (!result) {
                            Toast.makeText(getActivity(), R.string.message_controller_not_connected_toast, Toast.LENGTH_LONG).show();
                        }
                        return maxRPM == Integer.parseInt(newValue.toString());
                    }
                });
            }


            final Preference keepModePreference = findPreference(getActivity().getString(R.string.keepModeSettingKey));
            if(keepModePreference != null){
                keepModePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The keep-mode setting hands its new state in as a Boolean. The result of
                        // the send is not checked, so the new state is always stored.
                        Controller.Instance.getControllerConfig().setKeepSelectedModeOnBoot((Boolean) newValue);
                        BluetoothHandler.Instance.sendConfigPackage(Controller.Instance);
                        return true;
                    }
                });
            }
            final Preference passwordPref = findPreference(getActivity().getString(R.string.preferencePasswordKey));
            if(passwordPref != null){
                passwordPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String password = newValue.toString();
                        BluetoothDevice dev = BluetoothHandler.Instance.getConnectedDevice();
                        // Without a connection the password is kept only in the preferences, and
                        // no device entry is changed.
                        if(dev == null)
                            return true;
                        BluetoothDeviceData devData = BluetoothDeviceDataHandler.getData(dev.getAddress());
                        devData.setControllerPassword(password);
                        // addData comes before storeData so that the saved set includes the
                        // changed password.
                        BluetoothDeviceDataHandler.addData(devData);
                        BluetoothDeviceDataHandler.storeData();

                        return true;
                    }
                });
            }
            final Preference renamePref = findPreference(getActivity().getString(R.string.preferenceControllerNameKey));
            if(renamePref != null){
                renamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        String name = newValue.toString();
                        BluetoothDevice dev = BluetoothHandler.Instance.getConnectedDevice();
                        // Without a connection the name is kept only in the preferences, and no
                        // device entry is changed.
                        if(dev == null)
                            return true;
                        BluetoothDeviceData devData = BluetoothDeviceDataHandler.getData(dev.getAddress());
                        devData.setCustomName(name);
                        // As with the password, the entry is put back before the device data is
                        // saved.
                        BluetoothDeviceDataHandler.addData(devData);
                        BluetoothDeviceDataHandler.storeData();

                        return true;
                    }
                });
            }

            // All six settings can be changed only while a device is connected and are greyed out
            // otherwise. The state follows the device read at creation, not later connects or
            // disconnects.
            button.setEnabled(dev != null);
            softwarePreference.setEnabled(dev != null);
            maxRPMPreference.setEnabled(dev != null);
            passwordPref.setEnabled(dev != null);
            keepModePreference.setEnabled(dev != null);
            renamePref.setEnabled(dev != null);
        }

        /**
         * Builds a cancellable confirmation dialog. Only the positive button sends the reset, and
         * the negative button or a tap outside the dialog closes it without effect.
         */
        private void showResetDialog(){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getString(R.string.factoryResetSetting));
            builder.setMessage(getString(R.string.factoryResetWarning));
            builder.setCancelable(true);
            builder.setPositiveButton(getString(R.string.factoryResetResetButtonText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // On success the activity finishes and starts again with its own intent, so
                    // the page is rebuilt from the state after the reset. On failure only a toast
                    // is shown.
                    boolean result = BluetoothHandler.Instance.sendFactoryReset(Controller.Instance);
                    if(result) {
                        Toast.makeText(getActivity(), getString(R.string.messageControllerResetSentSuccess), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                        startActivity(getActivity().getIntent());
                    }
                    else{
                        Toast.makeText(getActivity(), getString(R.string.messageControllerResetSentFailed), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            builder.setNegativeButton(getString(R.string.factoryResetCancelButtonText), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }

    }

}
