/*
 * Registers a MyLifecycleHandler for activity lifecycle callbacks when the application process
 * starts.
 */
package at.obrerix.soundcontrol.data;

import android.app.Application;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
