/*
 * Runs once per process before any activity. It keeps the application context in a static field,
 * registers the lifecycle handler that the foreground check relies on, resets the warning flags,
 * initializes the controller, saves the device language on the first start and applies the locale.
 */
package at.obrerix.soundcontrol;

import android.app.Application;
import android.content.Context;

import at.obrerix.soundcontrol.data.AppPreferences;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.MyLifecycleHandler;
import at.obrerix.soundcontrol.data.ObrerixUtils;

public class SoundControl extends Application {

    /**
     * Controls whether SoundControlLog writes anything at all.
     */
    public static boolean DEBUG;

    /**
     * Null until onCreate runs.
     */
    public static Context ApplicationContext;

    @Override
    public void onCreate(){
        super.onCreate();
        ApplicationContext = this;
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());

        // While the warning is enabled (which it is by default), the accepted flag is cleared on
        // every start. If the warning was not accepted, it is enabled again. With enabled false
        // and accepted false, enabled becomes true, but with enabled false and accepted true
        // nothing changes.
        if(AppPreferences.getBoolean(AppPreferences.KEY_WARNING_ENABLED, true)) {
            AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false);
        }
        if(!AppPreferences.getBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false)){
            AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ENABLED, true);
        }

        Controller.Instance.initialize();

        // Only on the first start, when no language is saved, is the system language (for example
        // "de") stored.
        if(AppPreferences.getString(AppPreferences.KEY_SETTING_LANGUAGE, null) == null) {
            String lang = getBaseContext().getResources().getConfiguration().locale.getLanguage();
            SoundControlLog.w("ObrerixLang", lang);
            AppPreferences.putString(AppPreferences.KEY_SETTING_LANGUAGE, lang);
        }

        ObrerixUtils.setLocale();
    }
}
