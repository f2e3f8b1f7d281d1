/*
 * Each method passes its message to the matching android.util.Log level only when
 * SoundControl.DEBUG is true, and otherwise drops it. The overload of w with a Throwable also logs
 * the stack trace.
 */
package at.obrerix.soundcontrol;

import android.util.Log;

/**
 * Helper class which wraps the Android Log calls
 */
public class SoundControlLog {

    /**
     * Private, so that no instance can be made and only the static methods are used.
     */
    private SoundControlLog(){

    }

    public static void w(String TAG, String msg){
        if(SoundControl.DEBUG) {
            Log.w(TAG, msg);
        }
    }

    public static void e(String TAG, String msg){
        if(SoundControl.DEBUG) {
            Log.e(TAG, msg);
        }
    }

    public static void i(String TAG, String msg){
        if(SoundControl.DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static void d(String TAG, String msg){
        if(SoundControl.DEBUG) {
            Log.d(TAG, msg);
        }
    }

    public static void v(String TAG, String msg){
        if(SoundControl.DEBUG) {
            Log.v(TAG, msg);
        }
    }

    public static void w(String TAG, String msg, Throwable tr){
        if(SoundControl.DEBUG) {
            Log.w(TAG, msg, tr);
        }
    }
}
