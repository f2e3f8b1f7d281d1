/*
 * Base activity that ties the Bluetooth connection to the app's lifecycle. When an activity stops,
 * InitiateAutoDisconnect drops the connection only if the app is in the background and the user
 * did not disconnect by hand, and it sets ObrerixUtils.DidAutoDisconnect. A later onRestart calls
 * InitiateAutoReconnect, which reconnects to the last device only after such an auto disconnect
 * and only if a password is stored for it. onPause and onResume reapply the locale if the language
 * changed in between.
 */
package at.obrerix.soundcontrol;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.data.AppPreferences;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.MyLifecycleHandler;
import at.obrerix.soundcontrol.data.ObrerixUtils;

public class SoundControlActivity extends AppCompatActivity {

    /**
     * Stays null until the first pause, so the first onResume never reapplies the locale.
     */
    private String languageOnPause;
    private boolean freshlyRecreated = false;

    @Override
    protected void onStop(){
        super.onStop();
        InitiateAutoDisconnect();
    }

    @Override
    protected void onPause(){
        super.onPause();
        languageOnPause = AppPreferences.getString(AppPreferences.KEY_SETTING_LANGUAGE, "en");
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void onResume() {
        super.onResume();

        String lang = AppPreferences.getString(AppPreferences.KEY_SETTING_LANGUAGE, "en");
        // The locale is applied again only if the saved language differs from the one seen at the
        // last pause.
        if(languageOnPause != null && !languageOnPause.equals(lang)) {
            languageOnPause = lang;
            ObrerixUtils.setLocale();
        }
    }

    protected void onRestart(){
        super.onRestart();
        InitiateAutoReconnect();
    }

    /**
     * The flag is cleared before the password check, so a second call does nothing even when no
     * reconnect was started. With no last device saved the address is "", and the reconnect
     * proceeds only if a password is stored for that address.
     */
    public synchronized static void InitiateAutoReconnect(){
        if(!ObrerixUtils.DidAutoDisconnect)
            return;

        SoundControlLog.i("AutoReconnect", "Started Autoreconnect");

        ObrerixUtils.DidAutoDisconnect = false;
        String addr = AppPreferences.getString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, "");
        if(!BluetoothDeviceDataHandler.isPasswordStored(addr))
            return;
        BluetoothHandler.Instance.enableImmediateConnect(addr);
    }

    public static void InitiateAutoDisconnect(){
        if(ObrerixUtils.DidManualDisconnect)
            return;

        // Runs after the activity has stopped; when another activity of the app is still showing,
        // the connection is kept.
        if(!MyLifecycleHandler.isApplicationInForeground()) {
            // Immediate connect is turned off before the disconnect, and the flag is set so that
            // the next onRestart knows to reconnect.
            BluetoothHandler.Instance.disableImmediateConnect();
            ObrerixUtils.DidAutoDisconnect = true;
            BluetoothHandler.Instance.disconnectDevice();
        }
    }
}
