/*
 * Main control screen for a Bluetooth sound controller. It shows an RPM needle and a flap-angle
 * view that can be swapped by swipe, tap or arrow, plus four quick-select buttons, a stepped
 * slider and an automatic-mode toggle, and sends user choices through BluetoothHandler.Instance.
 * Controller.Instance reports back through onStatusChange and onConfigChange, and Bluetooth events
 * arrive through the IObrerixBluetoothListener callbacks, which use runOnUiThread before touching
 * views. Most setup runs once, on the first window focus. A warning overlay gates leaving
 * automatic mode and using car-type controllers, with its outcome delivered to a static
 * warningListener.
 */
package at.obrerix.soundcontrol;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import at.obrerix.soundcontrol.animation.Animator;
import at.obrerix.soundcontrol.animation.TranslationAnimation;
import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.bluetooth.IObrerixBluetoothListener;
import at.obrerix.soundcontrol.controls.OnSwipeTouchListener;
import at.obrerix.soundcontrol.controls.PasswordDialog;
import at.obrerix.soundcontrol.controls.QuickSelectButton;
import at.obrerix.soundcontrol.controls.ObrerixSeekBar;
import at.obrerix.soundcontrol.controls.SelectBluetoothDeviceDialog;
import at.obrerix.soundcontrol.controls.TabCircle;
import at.obrerix.soundcontrol.data.AppPreferences;
import at.obrerix.soundcontrol.data.ApplicationData;
import at.obrerix.soundcontrol.data.BluetoothDeviceData;
import at.obrerix.soundcontrol.data.BluetoothDeviceDataHandler;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ObrerixUtils;

import java.io.InputStream;
import java.util.ArrayList;

public class MainActivity extends SoundControlActivity implements SelectBluetoothDeviceDialog.BluetoothDeviceDialogListener, Controller.ControllerListener, ObrerixSeekBar.OnObrerixSeekbarProgressChanged, IObrerixBluetoothListener, PasswordDialog.EditPasswordDialogListener {

    /**
     * The quick-select buttons in the fixed order grey, green, yellow, red; array index i stands
     * for controller quick-button number i + 1 in selectQuickButton.
     */
    private QuickSelectButton[] quickButtons;
    private ToggleButton automaticToggleButton;
    /**
     * Mode the UI believes is active. It is refreshed from the controller on every applied status
     * update, and onAutomaticModeClick reads it to decide which way to switch.
     */
    private int currentUIMode;
    private View mainLayout;
    /**
     * Counter for the press-back-twice-to-exit logic. Being static it is shared by every instance
     * of the activity, so onCreate resets it to 0.
     */
    private static int numberBackPressed;

    /**
     * The single progress dialog for enabling Bluetooth and connecting. Every place that shows a
     * new one dismisses the old one first, and onStop dismisses it.
     */
    private ProgressDialog bluetoothDialog;
    /**
     * Request code handled in onActivityResult to resolve the pending warningCallback.
     */
    private static final int REQUEST_ACCEPT_WARNING = 1;
    /**
     * Request code for QuickButtonSettings; its result reloads the quick-button values.
     */
    private static final int REQUEST_QUICK_BUTTON_SETTINGS = 2;
    /**
     * Callback waiting for the warning to be answered. showWarning sets it, and accept, decline
     * and warningActivityDone each invoke it once and then set it to null. Being static, it is
     * shared across activity instances.
     */
    private static warningListener warningCallback;
    /**
     * Ensures the body of onWindowFocusChanged runs only on the first focus change, because focus
     * changes repeat over the activity's life.
     */
    private boolean initMethodsCalled;
    /**
     * True while updateSlider moves the slider from code, so onProgressChanged does not send that
     * value back to the controller.
     */
    private boolean preventSliderUpdate;
    /**
     * Drives the needle's rotation in degrees; it runs only while the RPM view is shown.
     */
    private Animator needleRotator;
    /**
     * Drives the flap image's drawable level; it runs only while the flap view is shown.
     */
    private Animator flapAnimator;
    private String warningText;
    /**
     * Set when the warning text could not be loaded; in that case the accept button acts as
     * decline.
     */
    private boolean warningTextMissing;

    private Menu menu;
    private BroadcastReceiver bluetoothBroadcastReceiver;
    /**
     * Set when the user asks to connect while Bluetooth is off; onBluetoothTurnedOn clears it and
     * resumes the connect flow once.
     */
    private boolean requestConnectOnBluetoothEnabled;
    /**
     * Device waiting for a password before it can be connected; onDeviceSelected sets it and
     * onFinishEditPasswordDialog consumes it.
     */
    private BluetoothDevice selectedBluetoothDevice;
    /**
     * The device picker currently shown, kept so that a newer list can replace it and a successful
     * connection can dismiss it.
     */
    private SelectBluetoothDeviceDialog dialog;
    /**
     * Devices already reported by onNewDeviceFound in the current scan. It is cleared before each
     * background scan so that each address is handled once per scan.
     */
    private ArrayList<BluetoothDevice> shownDevices = new ArrayList<>();

    /**
     * Number of upcoming status updates whose quick-button and flap values are not applied to the
     * UI. User input on a quick button or the slider sets it to 5, and doOnStatusChange decrements
     * it on each update. Example: after a tap, updates 1 to 5 are skipped and the 6th is applied
     * again.
     */
    private int skipQuickButtonAndSliderUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the layout and the Bluetooth state receiver are set up here; the receiver is
        // unregistered in onDestroy. The rest waits for window focus, when views have been laid
        // out and mainLayout reports a real width.
        super.onCreate(savedInstanceState);

        numberBackPressed = 0;

        setContentView(R.layout.activity_main);
        mainLayout = findViewById(R.id.mainLayout);

        initializeBroadcastReceiver();
    }

    /**
     * Shows the first flap frame, then switches to the flap_animation drawable, whose level
     * flapAnimator later drives through setImageLevel.
     */
    private void initFlapDrawable() {
        ImageView flapAnimationImageView = (ImageView) findViewById(R.id.flapAnimationImageView);
        Drawable animationDrawable = getResources().getDrawable(R.drawable.flap_00);
        flapAnimationImageView.setImageDrawable(animationDrawable);

        // The Handler is created on the UI thread, so the swap to the animated drawable runs there
        // at least 10 ms after this method returns, replacing the first frame set above.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView flapAnimationImageView = (ImageView) findViewById(R.id.flapAnimationImageView);
                Drawable animationDrawable = getResources().getDrawable(R.drawable.flap_animation);
                flapAnimationImageView.setImageDrawable(animationDrawable);
            }
        }, 10);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (initMethodsCalled)
            return;

        initMethodsCalled = true;

        // The warning text is loaded only while the warning is not yet accepted, so the overlay's
        // text field is filled before showWarning can reveal it.
        if (!ApplicationData.isWarningAccepted()) {
            try (InputStream is = getResources().openRawResource(R.raw.agb)) {
                // The buffer is sized by available() and filled with one read. The bytes are
                // decoded with the platform default charset, and any failure, including a missing
                // resource, falls to the catch.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                warningText = new String(buffer);
                warningTextMissing = false;

            } catch (Exception e) {
                // Falls back to the built-in message and sets warningTextMissing, so accepting the
                // warning later behaves as declining.
                warningText = getResources().getString(R.string.warning_text_missing);
                warningTextMissing = true;
            }
            EditText text = (EditText) findViewById(R.id.warningTextField);
            text.setText(warningText);
        }

        // Views and animators are wired before any connection attempt. initBluetoothHandler also
        // makes this activity the Bluetooth listener, so later connection events reach it.
        initializeToggleButtons();
        initializeSeekBar();
        initSwipeListenerRPMView();
        initQuickButtons();
        initBluetoothHandler();

        Controller.Instance.addControllerListener(this);
        BluetoothDeviceDataHandler.Reload();

        initFlapDrawable();
        initAnimators();

        // Auto-reconnect to the last device happens only when not already connected, when a
        // password is stored for the saved address and when all permissions are granted; otherwise
        // the user connects from the menu.
        if (BluetoothHandler.Instance.isConnected())
            return;

        shownDevices.clear();
        String address = AppPreferences.getString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, "");

        if(!BluetoothDeviceDataHandler.isPasswordStored(address))
            return;

        if(!hasAllPermissions())
            return;

        // Hands the saved address to the handler's immediate-connect mode; a manual connect from
        // the menu turns this mode off again before its own scan.
        BluetoothHandler.Instance.enableImmediateConnect(address);
        SoundControlLog.e("BLE SCAN STARTED", "Because mainactivity started.");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so returning without granting permissions shows the dialog
        // again.
        if (!hasAllPermissions()) {
            showPermissionWarning();
        }
    }

    /**
     * "Allow" restarts SplashActivity and finishes this activity; the negative button only closes
     * the dialog and leaves the app running without the permissions.
     */
    private void showPermissionWarning() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.permission_warning_required_title)
                .setMessage(R.string.permission_warning_not_all_granted)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(R.string.dismissText, null).show();
    }

    /**
     * Below API 23 (M), permissions are granted at install, so this returns true. Otherwise all
     * three permissions must be granted, and the first one missing returns false.
     */
    private boolean hasAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;
    }

    /**
     * Creates both animators through ViewAccessor adapters that read and write a float on a view.
     * The needle animator starts at once because the RPM view is shown first; the flap animator
     * starts only when toggleFlapOrRpmView shows the flap view.
     */
    private void initAnimators() {
        // pivot Y at 0.88812155 of the height is the needle's center of rotation

        View rpmNeedle = findViewById(R.id.rpmNeedle);

        Animator.ViewAccessor needleAccessor = new Animator.ViewAccessor() {
            @Override
            public float getValue(View view) {
                return view.getRotation();
            }

            @Override
            public void setValue(View view, float value) {
                // The pivot is set on every write from the view's current size, so the rotation
                // centre stays right even if the size changed since the last write.
                view.setPivotX(view.getWidth() * 0.5f);
                view.setPivotY(view.getHeight() * 0.88812155f);
                view.setRotation(value);
            }
        };
        needleRotator = new Animator(this, rpmNeedle, needleAccessor);
        needleRotator.setDebugName("NeedleRotator");
        needleRotator.setStepFactor(1.5f);
        needleRotator.setMillisecondStepSize(0.0018f);
        needleRotator.start();

        View flapAnimationImageView = findViewById(R.id.flapAnimationImageView);

        Animator.ViewAccessor flapAccessor = new Animator.ViewAccessor() {
            @Override
            public float getValue(View view) {
                // The flap value is the drawable level; setValue truncates the float to an int
                // level, so 37.8 becomes 37.
                return ((ImageView) view).getDrawable().getLevel();
            }

            @Override
            public void setValue(View view, float value) {
                ((ImageView) view).setImageLevel((int) value);
            }
        };
        flapAnimator = new Animator(this, flapAnimationImageView, flapAccessor);
        flapAnimator.setDebugName("FlapAnimator");
    }

    /**
     * A left swipe or a tap on the RPM view shows the flap view, and a right swipe or a tap on the
     * flap view goes back. The flap layout is parked off-screen to the right by the main layout's
     * width before it is made visible, so it only appears when slid in.
     */
    private void initSwipeListenerRPMView() {
        FrameLayout rpmLayout = (FrameLayout) findViewById(R.id.rpmLayout);
        rpmLayout.setOnTouchListener(new OnSwipeTouchListener(this) {

            @Override
            public void onSwipeLeft() {
                showFlapAngleView();
            }

            @Override
            public void onSingleTap() {
                showFlapAngleView();
            }
        });

        FrameLayout flapLayout = (FrameLayout) findViewById(R.id.flapAngleLayout);
        flapLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSingleTap() {
                showRPMView();
            }

            @Override
            public void onSwipeRight() {
                showRPMView();
            }
        });

        flapLayout.setTranslationX(findViewById(R.id.mainLayout).getWidth());
        flapLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the button array in colour order and fills in their values from the controller
     * config.
     */
    private void initQuickButtons() {
        quickButtons = new QuickSelectButton[4];
        quickButtons[0] = (QuickSelectButton) findViewById(R.id.quickSelectButtonGrey);
        quickButtons[1] = (QuickSelectButton) findViewById(R.id.quickSelectButtonGreen);
        quickButtons[2] = (QuickSelectButton) findViewById(R.id.quickSelectButtonYellow);
        quickButtons[3] = (QuickSelectButton) findViewById(R.id.quickSelectButtonRed);

        updateQuickButtons();
    }

    /**
     * Makes this activity the BluetoothHandler listener and asks for Bluetooth to be enabled. Any
     * resulting adapter state change reaches bluetoothBroadcastReceiver.
     */
    private void initBluetoothHandler() {
        BluetoothHandler.Instance.setListener(this);
        BluetoothHandler.Instance.enableBluetooth();
    }

    /**
     * After this assignment currentUIMode already holds the controller's mode; for manual mode,
     * setManualMode writes the same value again.
     */
    private void initializeToggleButtons() {
        automaticToggleButton = (ToggleButton) findViewById(R.id.automaticToggleButton);

        currentUIMode = Controller.Instance.getControllerMode();
        if (currentUIMode == Controller.MODE_MANUAL)
            setManualMode();
    }

    /**
     * Builds the same four-button array as initQuickButtons and refreshes the button values.
     */
    private void initializeQuickButtons() {
        quickButtons = new QuickSelectButton[4];
        quickButtons[0] = (QuickSelectButton) findViewById(R.id.quickSelectButtonGrey);
        quickButtons[1] = (QuickSelectButton) findViewById(R.id.quickSelectButtonGreen);
        quickButtons[2] = (QuickSelectButton) findViewById(R.id.quickSelectButtonYellow);
        quickButtons[3] = (QuickSelectButton) findViewById(R.id.quickSelectButtonRed);
        updateQuickButtons();
    }

    /**
     * The slider reports its changes and touches back to this activity through
     * OnObrerixSeekbarProgressChanged.
     */
    private void initializeSeekBar() {
        ObrerixSeekBar seekBar = (ObrerixSeekBar) findViewById(R.id.degreeSeekBar);
        seekBar.setListener(this);
    }

    /**
     * Updates the four tab indicators and slides both layouts over 200 ms. Showing the flap view
     * gives the flap layout 0 and the RPM layout -width; showing RPM gives width and 0. Example:
     * with a width of 1080, showing the flap moves RPM to -1080 and the flap from 1080 to 0. Only
     * the visible view's animator keeps running.
     */
    private void toggleFlapOrRpmView(boolean showFlap) {
        SoundControlLog.i("ToggleFlapAndRPM", "Showing " + (showFlap ? "flap" : "rpm") + " view");

        TabCircle circleNeedle = (TabCircle) findViewById(R.id.tabCircleNeedle);
        circleNeedle.setActiveTab(!showFlap);

        TabCircle circleFlap = (TabCircle) findViewById(R.id.tabCircleFlap);
        circleFlap.setActiveTab(showFlap);

        TabCircle arrowLeft = (TabCircle) findViewById(R.id.arrowLeft);
        arrowLeft.setActiveTab(showFlap);

        TabCircle arrowRight = (TabCircle) findViewById(R.id.arrowRight);
        arrowRight.setActiveTab(!showFlap);

        View flapAngle = findViewById(R.id.flapAngleLayout);
        View rpmView = findViewById(R.id.rpmLayout);

        int width = findViewById(R.id.mainLayout).getWidth();

        TranslationAnimation animationFlap = new TranslationAnimation(flapAngle, showFlap ? 0 : width);
        animationFlap.setDuration(200);
        TranslationAnimation animationRpm = new TranslationAnimation(rpmView, showFlap ? -width : 0);
        animationRpm.setDuration(200);

        flapAngle.startAnimation(animationFlap);
        rpmView.startAnimation(animationRpm);

        if (showFlap) {
            flapAnimator.start();
            needleRotator.stop();
        } else {
            flapAnimator.stop();
            needleRotator.start();
        }
    }

    private void showFlapAngleView() {
        toggleFlapOrRpmView(true);
    }

    private void showRPMView() {
        toggleFlapOrRpmView(false);
    }

    /**
     * Click handler bound by view: the left arrow returns to RPM and the right arrow opens the
     * flap view. The sender is matched by reference against the views found by id.
     */
    public void onArrowClick(View sender) {
        if (sender == findViewById(R.id.arrowLeft)) {
            showRPMView();
        } else if (sender == findViewById(R.id.arrowRight)) {
            showFlapAngleView();
        }
    }


    /**
     * Maps adapter state broadcasts to the four handlers below. Other actions and unknown states,
     * including the ERROR default for a missing extra, fall through and do nothing.
     */
    private void initializeBroadcastReceiver() {
        bluetoothBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            onBluetoothTurnedOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            onBluetoothTurningOff();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            onBluetoothTurnedOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            onBluetoothTurningOn();
                            break;
                    }
                }
            }

        };

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.registerReceiver(bluetoothBroadcastReceiver, filter);
    }

    /**
     * Closes the "enabling" progress dialog if Bluetooth ends up off.
     */
    private void onBluetoothTurnedOff() {
        if (bluetoothDialog != null)
            bluetoothDialog.dismiss();
    }

    /**
     * Replaces any open dialog with an "enabling" progress dialog, which is closed again when the
     * adapter reaches on or off.
     */
    private void onBluetoothTurningOn() {
        if (bluetoothDialog != null)
            bluetoothDialog.dismiss();

        bluetoothDialog = ProgressDialog.show(this, getResources().getString(R.string.bluetooth_enable_progress_title), getResources().getString(R.string.bluetooth_enable_progress_message));
    }

    private void onBluetoothTurningOff() {

    }

    /**
     * If a connect was requested while Bluetooth was off, the flag is cleared first and the
     * connect flow runs once. Otherwise a background scan starts with an emptied shownDevices, so
     * every device found is reported again.
     */
    private void onBluetoothTurnedOn() {
        SoundControlLog.w("ObrerixBLE", "Bluetooth turned on");

        if (bluetoothDialog != null)
            bluetoothDialog.dismiss();
        if (requestConnectOnBluetoothEnabled) {
            requestConnectOnBluetoothEnabled = false;
            onMenuOptionConnectionClick();
        } else {
            shownDevices.clear();
            BluetoothHandler.Instance.scanDevicesInBackground(5000);
            SoundControlLog.e("BLE SCAN STARTED", "Because bluetooth turned on.");
        }
    }

    /**
     * The menu is kept for setBluetoothMenuText, which does nothing while it is null, so the title
     * is set here when a connection already exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        this.menu = menu;
        if (BluetoothHandler.Instance.isConnected())
            setBluetoothMenuText(R.string.action_disconnect_setting);
        return true;
    }

    /**
     * Runs each time the menu is prepared; the manual-settings item is shown and enabled only for
     * car-type controllers.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (Controller.Instance.getControllerType() == Controller.TYPE_CAR) {
            menu.findItem(R.id.action_manualSettings).setVisible(true);
            menu.findItem(R.id.action_manualSettings).setEnabled(true);
        } else {
            menu.findItem(R.id.action_manualSettings).setVisible(false);
            menu.findItem(R.id.action_manualSettings).setEnabled(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Settings opens SettingsActivity directly on Prefs1Fragment without headers and returns true.
     * The other items fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.Prefs1Fragment.class.getName());
            intent.putExtra(SettingsActivity.EXTRA_NO_HEADERS, true);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_quick_settings) {
            // Started for a result so that updateQuickButtons runs when the user comes back.
            startActivityForResult(new Intent(this, QuickButtonSettings.class), REQUEST_QUICK_BUTTON_SETTINGS);
        } else if (id == R.id.action_connect_setting) {
            onMenuOptionConnectionClick();
        } else if (id == R.id.action_manualSettings) {
            startActivity(new Intent(this, ManualModeSettings.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The connect item toggles the connection. Permissions are checked first, then whether the
     * adapter is on (if it is off, the flow resumes in onBluetoothTurnedOn), then the connection
     * state. Connecting turns off immediate-connect and runs the scan on a new thread while a
     * progress dialog is shown, then offers the results in the device picker.
     */
    private void onMenuOptionConnectionClick() {
        if (!hasAllPermissions()) {
            showPermissionWarning();
            return;
        }
        if (!BluetoothHandler.Instance.isBluetoothEnabled()) {
            // bluetooth is turned off!
            requestConnectOnBluetoothEnabled = true;
            BluetoothHandler.Instance.enableBluetooth();
            return;
        }
        if (BluetoothHandler.Instance.isConnected()) {
            // Disconnect
            BluetoothHandler.Instance.disconnectDevice();
            // Records that the user chose to disconnect; onDeviceSetupComplete clears it after the
            // next successful setup.
            ObrerixUtils.DidManualDisconnect = true;
        } else {
            SoundControlLog.w("ObrerixBLE", "Connect clicked");
            BluetoothHandler.Instance.disableImmediateConnect();

            final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.scanDialogTitle),
                    getString(R.string.scanDialogMessage));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothDevice[] devices = BluetoothHandler.Instance.scanDevicesAndWait(5000);
                    progressDialog.dismiss();

                    showBluetoothDeviceDialog(devices);
                }
            }).start();
        }
    }

    /**
     * Replaces any open picker with one listing the given devices. Any exception while creating or
     * showing it is caught and ignored, so no picker appears in that case.
     */
    private void showBluetoothDeviceDialog(BluetoothDevice[] devices) {
        if (dialog != null)
            dialog.dismiss();

        try {
            dialog = new SelectBluetoothDeviceDialog();
            dialog.setDevices(devices);
            dialog.show(getFragmentManager(), "BLEdeviceList");
        } catch (Exception e) {

        }
    }

    /**
     * Stores the entered password, and the name when it is non-empty, for the chosen device, then
     * retries onDeviceSelected, which now finds a password and connects. When no device is
     * pending, as when the dialog was opened from the wrong-password snackbar, the last connected
     * address from the preferences is used.
     */
    @Override
    public void onFinishEditPasswordDialog(String password, String name) {
        if (selectedBluetoothDevice == null) {
            // auto-reconnect
            String address = AppPreferences.getString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, "");
            selectedBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        }
        BluetoothDeviceData deviceData = BluetoothDeviceDataHandler.getData(selectedBluetoothDevice.getAddress());

        deviceData.setControllerPassword(password);
        if (name != null && name.length() > 0)
            deviceData.setCustomName(name);

        BluetoothDeviceDataHandler.addData(deviceData);
        BluetoothDeviceDataHandler.storeData();

        if (selectedBluetoothDevice != null) {
            onDeviceSelected(selectedBluetoothDevice);
            selectedBluetoothDevice = null;
        } else {
            shownDevices.clear();
            BluetoothHandler.Instance.scanDevicesInBackground(5000);
        }
    }

    /**
     * Prefills the stored custom name when there is one. The entered values come back through
     * onFinishEditPasswordDialog.
     */
    private void showPasswordDialog(String deviceAddress) {
        PasswordDialog dialog = new PasswordDialog();

        BluetoothDeviceData deviceData = BluetoothDeviceDataHandler.getData(deviceAddress);
        if (deviceData != null) {
            String name =deviceData.getCustomName();

            if(name != null)
                dialog.setNameText(name);
        }

        dialog.show(getFragmentManager(), "password_dialog");
    }

    /**
     * Copies the device's stored max RPM, password and name into the preferences and saves its
     * address as the last connected one, before the password check, so the auto-reconnect and the
     * password fallback use this device. Without a stored password the device is remembered and
     * the connection waits for the password dialog.
     */
    @Override
    public void onDeviceSelected(BluetoothDevice device) {
        BluetoothDeviceData deviceData = BluetoothDeviceDataHandler.getData(device.getAddress());

        AppPreferences.putString(getString(R.string.settingMaxRPMKey), String.valueOf(deviceData.getMaxRPM()));
        AppPreferences.putString(getString(R.string.preferencePasswordKey), deviceData.getControllerPassword());
        AppPreferences.putString(getString(R.string.preferenceControllerNameKey), deviceData.getCustomName());

        AppPreferences.putString(AppPreferences.KEY_LAST_CONNECTED_DEVICE_MAC, device.getAddress());

        if (!BluetoothDeviceDataHandler.isPasswordStored(device.getAddress())) {
            selectedBluetoothDevice = device;
            showPasswordDialog(selectedBluetoothDevice.getAddress());
            return;
        }

        BluetoothHandler.Instance.connectDevice(device);
    }

    /**
     * Replaces any open dialog with a "connecting" progress dialog on the UI thread.
     */
    @Override
    public void onDeviceConnecting(String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();

                bluetoothDialog = ProgressDialog.show(MainActivity.this, getResources().getString(R.string.bluetooth_enable_progress_title), getResources().getString(R.string.bluetooth_connect_progress_message));
            }
        });
    }

    /**
     * Ignores addresses already in shownDevices, compared case-insensitively, and records new
     * ones. The open picker is refreshed with the newly scanned devices only when its fragment
     * belongs to this activity and no progress dialog is showing.
     */
    @Override
    public void onNewDeviceFound(final String macAddress) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Fragment currentFragment = getFragmentManager().findFragmentByTag("BLEdeviceList");

                for (BluetoothDevice device : shownDevices) {

                    if (device.getAddress().equalsIgnoreCase(macAddress)) {
                        // Already shown
                        return;
                    }

                }
                shownDevices.add(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress));
                boolean foundActivityVisible = currentFragment != null && currentFragment.getActivity() == MainActivity.this;
                boolean progressDialogVisible = bluetoothDialog != null && bluetoothDialog.isShowing();

                if (progressDialogVisible == false && foundActivityVisible) {
                    BluetoothDevice[] devices = BluetoothHandler.Instance.getNewlyScannedDevices();
                    showBluetoothDeviceDialog(devices);
                }

            }
        });
    }

    /**
     * Closes both the progress dialog and the picker. The menu title changes only in
     * onDeviceSetupComplete.
     */
    @Override
    public void onDeviceConnected(final String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Resets the UI to the disconnected state: connect title, needle and flap back to 0, and no
     * quick button selected. lastStatusMode becomes MODE_UNSET, so the first status after a
     * reconnect pushes the flap position to the slider.
     */
    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();

                setBluetoothMenuText(R.string.action_connect_setting);

                showSnackbar(getString(R.string.connectionEndedMessage), Snackbar.LENGTH_SHORT);
                needleRotator.setTargetValue(0f);
                flapAnimator.setTargetValue(0f);
                unselectQuickButtons();
                lastStatusMode = Controller.MODE_UNSET;
            }
        });
    }

    /**
     * Snackbar with a dismiss action, used for indefinite OBD messages that stay until the user
     * closes them.
     */
    private void showDismissSnackbar(String text, int length) {
        final Snackbar snackbar = Snackbar.make(mainLayout, text, length);
        snackbar.setAction(getString(R.string.dismissText), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackbar.dismiss();
            }
        });

        snackbar.show();
    }

    private void showSnackbar(String text, int length){
        Snackbar.make(findViewById(R.id.mainLayout), text, length).show();
    }

    /**
     * Snackbar with a custom action; used with LENGTH_INDEFINITE for the wrong-password prompt.
     */
    private void showActionSnackbar(String text, String actionText, int length, final View.OnClickListener listener) {
        final Snackbar snackbar = Snackbar.make(mainLayout, text, length);
        snackbar.setAction(actionText, listener);

        snackbar.show();
    }

    /**
     * On timeout the progress dialog closes and the menu offers connect again.
     */
    @Override
    public void onDeviceConnectionTimeout(final String deviceAddress) {
        SoundControlLog.w("ObrerixBLE", "timeout while connecting");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();

                setBluetoothMenuText(R.string.action_connect_setting);

                showSnackbar(getString(R.string.connectionTimeoutMessage), Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Resets the per-connection state. OBD is assumed online and available, and checkRounds with
     * roundsStarted makes doOnStatusChange wait 5000 ms before comparing OBD status.
     * carWarningChecked is cleared so the car warning can show once for this connection. The
     * config read is requested from the calling thread, not inside the posted Runnable.
     */
    @Override
    public void onDeviceSetupComplete(String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();

                ObrerixUtils.DidManualDisconnect = false;

                setBluetoothMenuText(R.string.action_disconnect_setting);

                showSnackbar(getString(R.string.connectionSuccessMessage), Snackbar.LENGTH_SHORT);

                ObrerixUtils.lastRoundOBDOnline = true;
                ObrerixUtils.lastRoundOBDAvailable = true;
                ObrerixUtils.checkRounds = false;
                ObrerixUtils.roundsStarted = System.currentTimeMillis();
                carWarningChecked = false;
                SoundControlLog.w("ODB", "complete");
            }
        });
        BluetoothHandler.Instance.readConfigPackage(Controller.Instance);
    }

    /**
     * On a failed connection the progress dialog closes, the menu offers connect again and a long
     * snackbar reports the failure.
     */
    @Override
    public void onDeviceConnectionCanceled(String deviceAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();

                setBluetoothMenuText(R.string.action_connect_setting);

                showSnackbar(getString(R.string.connectionFailedMessage), Snackbar.LENGTH_LONG);
            }
        });
    }

    /**
     * Shows an indefinite snackbar whose action reopens the password dialog for this address.
     * selectedBluetoothDevice stays unset, so onFinishEditPasswordDialog falls back to the last
     * connected address.
     */
    @Override
    public void onPasswordIncorrect(final String macAddress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bluetoothDialog != null)
                    bluetoothDialog.dismiss();
                setBluetoothMenuText(R.string.action_connect_setting);
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showPasswordDialog(macAddress);
                    }
                };
                showActionSnackbar(getString(R.string.connectionWrongPasswordMessage), getString(R.string.snackbarSetPassword), Snackbar.LENGTH_INDEFINITE, listener);
            }
        });
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    private void setBluetoothMenuText(int textRessource) {
        if (menu == null)
            return;
        MenuItem connectItem = menu.findItem(R.id.action_connect_setting);
        connectItem.setTitle(getResources().getString(textRessource));
    }

    /**
     * Blocked with a connect prompt when not connected. The button is marked and the slider moved
     * locally before sending, and the 5-update skip stops the controller's next status reports
     * from reverting that. Example: a button whose quick setting is 4 shows 40, and the slider
     * moves to 40.
     */
    public void onQuickSettingClicked(View sender) {
        if (showNotConnectedDialog())
            return;

        skipQuickButtonAndSliderUpdate = 5;

        QuickSelectButton button = (QuickSelectButton) sender;
        selectQuickButton(button.getButtonNumber());
        updateSlider(button.getCircleValue());

        BluetoothHandler.Instance.sendQuickButtonSelected(Controller.Instance, button.getButtonNumber());
    }

    /**
     * Clears the highlight on all four buttons, found by id.
     */
    public void unselectQuickButtons() {
        QuickSelectButton unselectedButton = ((QuickSelectButton) findViewById(R.id.quickSelectButtonGrey));
        QuickSelectButton slowButton = (QuickSelectButton) findViewById(R.id.quickSelectButtonGreen);
        QuickSelectButton mediumButton = (QuickSelectButton) findViewById(R.id.quickSelectButtonYellow);
        QuickSelectButton fastButton = (QuickSelectButton) findViewById(R.id.quickSelectButtonRed);

        unselectedButton.setActiveButton(false);
        slowButton.setActiveButton(false);
        mediumButton.setActiveButton(false);
        fastButton.setActiveButton(false);
    }

    /**
     * Leaving manual mode needs OBD online; otherwise quick button 1 is sent instead and a
     * snackbar explains why. From manual, the switch is sent at once. From automatic, the warning
     * comes first: accepting sends the switch, and declining keeps the UI in automatic mode. The
     * toggle's visible state follows the next status update through onControllerModeUpdate.
     */
    public void onAutomaticModeClick(View sender) {
        // Undo the toggle's own state change; its state is set from the controller status.
        automaticToggleButton.setChecked(!automaticToggleButton.isChecked());

        if (showNotConnectedDialog())
            return;

        if (currentUIMode == Controller.MODE_MANUAL && !Controller.Instance.isOBDOnline()) {
            SoundControlLog.i("ObrerixControllerMode", "Can't switch to automatic mode");
            BluetoothHandler.Instance.sendQuickButtonSelected(Controller.Instance, 1);
            showSnackbar(getString(R.string.snackbarOBDOffline), Snackbar.LENGTH_SHORT);
            return;
        }

        if (currentUIMode == Controller.MODE_MANUAL) {
            updateAutomaticModeButton();
        } else {
            showWarning("automatic mode", new warningListener() {

                @Override
                public void onWarningAccepted() {
                    updateAutomaticModeButton();
                }

                @Override
                public void onWarningDeclined() {
                    MainActivity.this.setAutomaticMode();
                }
            });
        }
    }

    /**
     * Sends the opposite of the controller's current mode, not the UI's: manual asks for
     * automatic, and any other mode asks for manual.
     */
    private void updateAutomaticModeButton() {
        if (Controller.Instance.getControllerMode() == Controller.MODE_MANUAL) {
            BluetoothHandler.Instance.sendAutomaticModeEnabled(Controller.Instance);
        } else {
            BluetoothHandler.Instance.sendManualModeEnabled(Controller.Instance);
        }
    }

    /**
     * Any onProgressChanged fired during this call is ignored because of preventSliderUpdate, so
     * moving the slider from code sends nothing to the controller.
     */
    private void updateSlider(int sliderValue) {
        preventSliderUpdate = true;
        ((ObrerixSeekBar) findViewById(R.id.degreeSeekBar)).updateSteppedProgress(sliderValue);
        preventSliderUpdate = false;
    }

    /**
     * If the warning is already accepted, the callback is told accepted at once. If the warning is
     * enabled (the default), the overlay is shown, the action bar hidden and the callback kept
     * until a button answers. If it is disabled, the remembered KEY_WARNING_ACCEPTED choice
     * (default false) decides. A null callback is allowed in the first and last cases.
     */
    private void showWarning(String reason, warningListener warningCallback) {
        if (ApplicationData.isWarningAccepted()) {

            SoundControlLog.w("ObrerixBug", "already accepted the warning");
            if (warningCallback == null)
                return;
            warningCallback.onWarningAccepted();

            return;
        } else if (AppPreferences.getBoolean(AppPreferences.KEY_WARNING_ENABLED, true)) {
            ObrerixUtils.warningCurrentlyShowing = true;
            MainActivity.warningCallback = warningCallback;
            findViewById(R.id.warningLayout).setVisibility(View.VISIBLE);
            getSupportActionBar().hide();
        } else {
            SoundControlLog.w("ObrerixBug", "warning disabled");

            if (warningCallback == null)
                return;

            if (AppPreferences.getBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false))
                warningCallback.onWarningAccepted();
            else
                warningCallback.onWarningDeclined();
        }
    }

    /**
     * With missing warning text, acceptance is refused and handled as a decline. Otherwise the
     * callback fires once and is cleared, acceptance is stored and the overlay is hidden.
     */
    public void mainActivityAcceptWarning(View sender) {
        if (warningTextMissing) {
            mainActivityDeclineWarning(sender);
            showSnackbar(getString(R.string.warning_text_missing), Snackbar.LENGTH_LONG);
            return;
        }

        getSupportActionBar().show();

        if (warningCallback != null)
            warningCallback.onWarningAccepted();
        warningCallback = null;

        AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ACCEPTED, true);
        findViewById(R.id.warningLayout).setVisibility(View.INVISIBLE);
    }

    /**
     * Declining stores non-acceptance. For car controllers the warning is switched back on, so a
     * remembered choice cannot stop it from showing next time.
     */
    public void mainActivityDeclineWarning(View sender) {

        getSupportActionBar().show();

        if (warningCallback != null)
            warningCallback.onWarningDeclined();
        warningCallback = null;

        AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false);
        findViewById(R.id.warningLayout).setVisibility(View.INVISIBLE);

        if (Controller.Instance.getControllerType() == Controller.TYPE_CAR) {
            AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ENABLED, true);
        }
    }

    /**
     * A checked "remember" box turns the warning off, so later showWarning calls reuse the stored
     * choice instead of showing the overlay.
     */
    public void mainActivityRememberWarningChoice(View sender) {
        AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ENABLED, !((CheckBox) sender).isChecked());
    }

    /**
     * Makes sure the car warning is shown at most once per connection; doOnStatusChange sets it
     * and onDeviceSetupComplete clears it.
     */
    private boolean carWarningChecked = false;

    /**
     * Declining sets DoDisconnect, which onStatusChange consumes on the next status report to
     * disconnect. Accepting changes nothing.
     */
    private void showCarWarning() {
        showWarning("car mode", new warningListener() {

            @Override
            public void onWarningAccepted() {

            }

            @Override
            public void onWarningDeclined() {
                ObrerixUtils.DidManualDisconnect = true;
                ObrerixUtils.DoDisconnect = true;
            }
        });
    }

    /**
     * Changes only the UI's idea of the mode; nothing is sent to the controller.
     */
    public void setManualMode() {
        currentUIMode = Controller.MODE_MANUAL;
    }

    public void setAutomaticMode() {
        currentUIMode = Controller.MODE_AUTOMATIC;
    }

    /**
     * Turns the warning back on and clears the stored acceptance.
     */
    public void reactivateWarning(View sender) {
        AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ENABLED, true);
        AppPreferences.putBoolean(AppPreferences.KEY_WARNING_ACCEPTED, false);
    }

    /**
     * Quick settings are scaled by 10 to match the slider and flap scale; a setting of 7 shows as
     * 70. The button array is built first if it does not exist yet.
     */
    private void updateQuickButtons() {
        int setting1 = Controller.Instance.getControllerConfig().getQuickSetting1();
        int setting2 = Controller.Instance.getControllerConfig().getQuickSetting2();
        int setting3 = Controller.Instance.getControllerConfig().getQuickSetting3();
        int setting4 = Controller.Instance.getControllerConfig().getQuickSetting4();

        if (quickButtons == null)
            initQuickButtons();

        quickButtons[0].setCircleValue(setting1 * 10);
        quickButtons[1].setCircleValue(setting2 * 10);
        quickButtons[2].setCircleValue(setting3 * 10);
        quickButtons[3].setCircleValue(setting4 * 10);
    }

    /**
     * A warning result resolves the pending callback and clears warningCurrentlyShowing; returning
     * from quick-button settings reloads the button values. Other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCEPT_WARNING:
                warningActivityDone(resultCode == Activity.RESULT_OK);
                ObrerixUtils.warningCurrentlyShowing = false;
                break;
            case REQUEST_QUICK_BUTTON_SETTINGS:
                updateQuickButtons();
        }
    }

    /**
     * With no pending callback the result is only logged. Otherwise exactly one of the two methods
     * runs and the callback is then cleared.
     */
    private void warningActivityDone(boolean resultOK) {
        if (warningCallback == null) {
            SoundControlLog.w("Remusbug", "Warning Callback null");
            return;
        }

        if (resultOK) {
            warningCallback.onWarningAccepted();
        } else {
            warningCallback.onWarningDeclined();
        }
        warningCallback = null;
    }

    /**
     * Undoes the controller listener registration and the receiver registration made during setup.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Controller.Instance.removeControllerListener(this);

        if (bluetoothBroadcastReceiver != null)
            this.unregisterReceiver(bluetoothBroadcastReceiver);
    }

    private int seekBarProgressBeforeTracking;
    private int seekBarProgressAfterTracking;

    /**
     * Maps RPM to 0 to 180 degrees with rpm * 180 / maxRPM, truncated and capped. Example: 3000 of
     * 6000 gives 90, and 7000 of 6000 gives 210, capped to 180. With a max of 0 the float division
     * gives infinity, which casts to Integer.MAX_VALUE and is capped to 180 (0 RPM then gives NaN,
     * which casts to 0).
     */
    public void updateNeedleRotation() {
        int rotation = (int) (Controller.Instance.getCurrentRPMs() * 180.0f / Controller.Instance.getControllerConfig().getMaxRPM());
        rotation = Math.min(rotation, 180);
        needleRotator.setTargetValue(rotation);
    }

    /**
     * The flap position times 10 becomes the target image level, so position 5 targets level 50.
     */
    public void updateFlapAnimation() {
        int flapPosition = Controller.Instance.getCurrentFlapPosition() * 10;
        flapAnimator.setTargetValue(flapPosition);
    }

    /**
     * The quick-button refresh is posted to the UI thread, while the preference writes for max
     * RPM, software version and keep-mode run on the calling thread.
     */
    @Override
    public void onConfigChange() {
        runOnUiThread(doOnConfigChange);

        String softwareVersion = String.valueOf(Controller.Instance.getControllerConfig().getSoftwareVersionString());

        AppPreferences.putString(getString(R.string.settingMaxRPMKey), String.valueOf(Controller.Instance.getControllerConfig().getMaxRPM()));
        AppPreferences.putString(getString(R.string.controllerSoftwareVersionSettingKey), softwareVersion);
        AppPreferences.putBoolean(getString(R.string.keepModeSettingKey), Controller.Instance.getControllerConfig().isKeepSelectedModeOnBoot());
    }

    private Runnable doOnConfigChange = new Runnable() {
        @Override
        public void run() {
            updateQuickButtons();
        }
    };

    /**
     * Controller mode seen at the last applied status. The slider is pushed from the flap position
     * only when this changes, and MODE_UNSET forces that push on the first update.
     */
    private int lastStatusMode = Controller.MODE_UNSET;

    /**
     * A pending disconnect from a declined car warning is handled first: the flag is cleared, the
     * disconnect is marked as manual and this update is not applied to the UI.
     */
    @Override
    public void onStatusChange() {
        if (ObrerixUtils.DoDisconnect) {
            ObrerixUtils.DoDisconnect = false;
            ObrerixUtils.DidManualDisconnect = true;
            BluetoothHandler.Instance.disconnectDevice();
            return;
        }
        runOnUiThread(doOnStatusChange);
    }

    /**
     * Skipped while no device is connected. Order: needle and flap targets, a one-time car
     * warning, the mode toggle, then the quick button and slider unless the user skip is active.
     * The OBD status comparison begins only after 5000 ms have passed since setup; the update that
     * passes that mark only sets checkRounds, and comparing starts with the next one.
     */
    private Runnable doOnStatusChange = new Runnable() {
        @Override
        public void run() {
            if (BluetoothHandler.Instance.getConnectedDevice() == null)
                return;

            updateNeedleRotation();
            updateFlapAnimation();

            if (!carWarningChecked && Controller.Instance.getControllerType() == Controller.TYPE_CAR) {
                carWarningChecked = true;
                showCarWarning();
            }

            onControllerModeUpdate();

            if (skipQuickButtonAndSliderUpdate > 0) {
                skipQuickButtonAndSliderUpdate--;
            } else {
                int quickButtonSelected = Controller.Instance.getSelectedQuickButton();
                selectQuickButton(quickButtonSelected);
                if (lastStatusMode != Controller.Instance.getControllerMode()) {
                    updateSlider(Controller.Instance.getCurrentFlapPosition() * 10);
                    lastStatusMode = Controller.Instance.getControllerMode();
                }
            }
            if (!ObrerixUtils.checkRounds) {
                if (System.currentTimeMillis() - ObrerixUtils.roundsStarted > 5000) {
                    ObrerixUtils.checkRounds = true;
                }
            } else {
                checkOBDStatusChanged();
            }
        }
    };

    /**
     * Takes a 1-based button number, so 3 highlights index 2 (yellow). 0 or any number outside 1
     * to 4 leaves all buttons unselected.
     */
    private void selectQuickButton(int quickButtonSelected) {
        for (int i = 0; i < quickButtons.length; i++) {
            QuickSelectButton currentButton = quickButtons[i];
            if (i == quickButtonSelected - 1)
                currentButton.setActiveButton(true);
            else
                currentButton.setActiveButton(false);
        }
    }

    /**
     * Mirrors the controller mode into the toggle and currentUIMode. In automatic mode the slider
     * follows the flap position unless a user skip is active.
     */
    private void onControllerModeUpdate() {
        if (Controller.Instance.getControllerMode() == Controller.MODE_AUTOMATIC) {
            automaticToggleButton.setChecked(true);
            setAutomaticMode();
            if (skipQuickButtonAndSliderUpdate <= 0)
                updateSlider(Controller.Instance.getCurrentFlapPosition() * 10);
        } else {
            automaticToggleButton.setChecked(false);
            setManualMode();
        }
    }


    /**
     * Compares with the values from the previous round. If OBD is available and its online state
     * flipped, only the online handler runs; otherwise an availability change triggers the
     * availability handler. Both values are stored either way. Example: available stays true and
     * online goes true to false, which shows the offline snackbar. Available going true to false
     * shows only the not-available snackbar.
     */
    private void checkOBDStatusChanged() {
        boolean isOBDOnlineNow = Controller.Instance.isOBDOnline();
        boolean isOBDAvailableNow = Controller.Instance.isOBDCapable();

        if(isOBDAvailableNow) {
            if(isOBDOnlineNow != ObrerixUtils.lastRoundOBDOnline) {
                // OBD is available and its online/offline status changed
                onOBDOnlineStatusChanged(isOBDAvailableNow, isOBDOnlineNow);

                ObrerixUtils.lastRoundOBDAvailable = isOBDAvailableNow;
                ObrerixUtils.lastRoundOBDOnline = isOBDOnlineNow;
                return;
            }
        }

        if(isOBDAvailableNow != ObrerixUtils.lastRoundOBDAvailable) {
            // Status of availability has changed, regardless of obd online/offline
            onOBDAvailabilityStatusChanged(isOBDAvailableNow, isOBDOnlineNow);
        }

        ObrerixUtils.lastRoundOBDAvailable = isOBDAvailableNow;
        ObrerixUtils.lastRoundOBDOnline = isOBDOnlineNow;
    }

    /**
     * Loss of availability stays on screen until dismissed; regained availability shows a long
     * snackbar.
     */
    private void onOBDAvailabilityStatusChanged(boolean isOBDAvailable, boolean isOBDOnlineNow) {
        SoundControlLog.w("OBD", "CHANGED available " + isOBDAvailable);
        if(!isOBDAvailable) {
            // no longer available
            showDismissSnackbar(getString(R.string.snackbarOBDNotAvailable), Snackbar.LENGTH_INDEFINITE);
        } else {
            // available again
            showSnackbar(getString(R.string.snackbarOBDAvailable), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Going offline stays on screen until dismissed; coming online is announced only while OBD is
     * available.
     */
    private void onOBDOnlineStatusChanged(boolean isOBDAvailableNow, boolean isOBDOnlineNow) {
        SoundControlLog.w("OBD", "CHANGED online " + isOBDOnlineNow);
        if (!isOBDOnlineNow) {
            showDismissSnackbar(getString(R.string.snackbarOBDOffline), Snackbar.LENGTH_INDEFINITE);
        } else {
            if (isOBDAvailableNow)
                showSnackbar(getString(R.string.snackbarOBDOnline), Snackbar.LENGTH_LONG);
        }
    }

    /**
     * Any change not made through updateSlider counts as user input: quick buttons are unselected,
     * the next 5 status updates are skipped and the stepped value divided by 10 is sent. Example:
     * 60 sends 6, the inverse of the times-10 scaling used elsewhere.
     */
    @Override
    public void onProgressChanged(ObrerixSeekBar obrerixSeekBar, int steppedSliderValue, boolean fromUser) {
        if (preventSliderUpdate)
            return;

        skipQuickButtonAndSliderUpdate = 5;
        unselectQuickButtons();

        BluetoothHandler.Instance.sendSliderMoved(Controller.Instance, obrerixSeekBar.getSteppedProgress() / 10);
    }

    /**
     * Prompts to connect when no device is connected.
     */
    @Override
    public void onStartTrackingTouch(ObrerixSeekBar obrerixSeekBar) {
        if (showNotConnectedDialog())
            return;
    }

    @Override
    public void onStopTrackingTouch(ObrerixSeekBar obrerixSeekBar) {

    }

    /**
     * The first press shows a toast and raises the counter, and a posted task lowers it again
     * after 2000 ms. A second press inside that window finds 1, finishes the activity and exits
     * the process. Example: presses at 0 s and 1.5 s exit; a second press at 2.5 s only shows the
     * toast again.
     */
    @Override
    public void onBackPressed() {
        if (numberBackPressed == 1) {
            finish();
            System.exit(0);
            return;
        }
        numberBackPressed++;

        Toast.makeText(this, R.string.pressBackMessage, Toast.LENGTH_SHORT).show();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                numberBackPressed--;
            }
        }, 2000);
    }

    @Override
    protected void onStop() {

        // Closes the progress dialog before the activity stops so it does not stay attached to a
        // hidden window.
        if (bluetoothDialog != null)
            bluetoothDialog.dismiss();

        super.onStop();
    }

    /**
     * Returns false when connected. Otherwise it shows a dialog whose "connect now" button starts
     * the connect flow, and returns true so the caller abandons its action.
     */
    private boolean showNotConnectedDialog() {
        if (BluetoothHandler.Instance.isConnected())
            return false;

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(R.string.notConnectedDialogMessage).setTitle(R.string.notConnectedDialogTitle);
        builder.setNegativeButton(R.string.notConnectedDialogOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // User cancelled the dialog
            }
        });
        builder.setPositiveButton(R.string.notConnectedDialogConnectNow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Start bluetooth connection routine
                onMenuOptionConnectionClick();
            }
        });

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();

        return true;
    }

    /**
     * Outcome callback for the warning; each resolution of a warning calls exactly one of the two
     * methods.
     */
    abstract public static class warningListener {
        public abstract void onWarningAccepted();

        public abstract void onWarningDeclined();
    }
}
