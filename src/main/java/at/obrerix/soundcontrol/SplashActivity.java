package at.obrerix.soundcontrol;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

/**
 * The splash screen is used to verify that the user granted necessary permissions
 * At the moment only {@link android.Manifest.permission#BLUETOOTH},
 * {@link android.Manifest.permission#BLUETOOTH_ADMIN} and
 * {@link android.Manifest.permission#ACCESS_FINE_LOCATION} are required
 */
public class SplashActivity extends SoundControlActivity {

    //The request codes for the permissions
    private static final int REQUEST_BLUETOOTH = 1337;
    /**
     * Each permission has its own request code so onRequestPermissionsResult can tell which
     * request was answered.
     */
    private static final int REQUEST_BLUETOOTH_ADMIN = 1338;
    private static final int REQUEST_LOCATION = 1339;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissionsAndRun();
    }

    /**
     * Checks all permissions
     * @return true if all are present, otherwise false
     */
    private boolean checkAllPermissions(){
        // Below API 23 permissions are granted at install, so the check always passes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only one missing permission is requested at a time. Each granted result runs the
            // full check again, so the next missing one is requested then.
            if(checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED){
                // We need permission
                Log.i("Splash", "Need read permission");
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH},REQUEST_BLUETOOTH);

                return false;
            }

            if(checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
                // We need permission
                Log.i("Splash", "Need location permission");
                requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN},REQUEST_BLUETOOTH_ADMIN);

                return false;
            }

            if(checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                // We need permission
                Log.i("Splash", "Need location permission");
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},REQUEST_LOCATION);

                return false;
            }
        }
        return true;
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == REQUEST_BLUETOOTH){
            // The permission is read again instead of using grantResults. The current state
            // decides between the warning and continuing.
            if(checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED){
                // The permission was denied, show a warning
                Log.e("Splash", "App doesn't work without BLUETOOTH permission");
                showAlertDialog(R.string.permission_warning_required_title, R.string.permission_warning_bluetooth_message);
            }
            else{
                checkPermissionsAndRun();
            }
        }
        else if(requestCode == REQUEST_BLUETOOTH_ADMIN){
            if(checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
                // The permission was denied, show a warning
                Log.e("Splash", "App doesn't work without BLUETOOTH_ADMIN permission");
                showAlertDialog(R.string.permission_warning_required_title, R.string.permission_warning_bluetooth_admin_message);
            }
            else{
                checkPermissionsAndRun();
            }
        }
        else if(requestCode == REQUEST_LOCATION){
        if(checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            // The permission was denied, show a warning
            Log.e("Splash", "App doesn't work without ACCESS_FINE_LOCATION permission");
            showAlertDialog(R.string.permission_warning_required_title, R.string.permission_warning_location_message);
        }
        else{
            checkPermissionsAndRun();
        }
    }
    }

    /**
     * Shows an alert dialog asking to allow the permission
     * @param title The dialog title
     * @param text The dialog message
     */
    private void showAlertDialog(int title, int text){
        // Allow recreates the activity, and onCreate requests the missing permission again. Deny
        // closes the splash screen, so the app cannot continue without the permission.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(text)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //recreate so the permissions are requested again
                        recreate();
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                }).show();

    }

    /**
     * Checks the permissions and starts the app if they are all present
     */
    private void checkPermissionsAndRun() {
        // When a permission is missing, a request is already pending and its result resumes the
        // start.
        if(!checkAllPermissions())
            return;

        startApp();
    }

    /**
     * Starts the actual app
     */
    private void startApp(){
        Intent mainActivityIntent = new Intent(this, VideoActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        try {
            // Blocks the calling thread for 400 ms before the video screen is started.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        startActivity(mainActivityIntent);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        // The splash is finished so back navigation does not return to it.
        finish();
    }
}
