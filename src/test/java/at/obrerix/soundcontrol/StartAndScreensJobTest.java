/*
 * Drives the app through the screens a user meets: the splash screen's permission requests, the
 * intro video, the main screen's warning overlay, the settings screen and leaving with back.
 * Permission prompts are answered through Robolectric's record of started activities, and dialogs
 * through ShadowAlertDialog. After each answer, run lets queued work on the loopers finish. Tests
 * that need a controller power on a ControllerStandIn and wait for what it receives, because the
 * app talks to it in the background.
 */
package at.obrerix.soundcontrol;

import static android.Manifest.permission.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.view.View.VISIBLE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static at.obrerix.soundcontrol.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static standin.ControllerStandIn.*;

import android.app.*;
import android.content.Intent;
import android.media.MediaPlayer;
import android.preference.*;
import android.view.*;
import android.widget.*;

import at.obrerix.soundcontrol.controls.MutedVideoView;
import at.obrerix.soundcontrol.data.*;

import java.nio.file.*;
import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import standin.ControllerStandIn;

public class StartAndScreensJobTest extends JobTestBase {
    /**
     * Resolves a string resource with the application context, so the checks follow the language
     * in use.
     */
    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    // The pending request asks for this one permission.
    private static void answer(ActivityController<SplashActivity> splash, String permission, boolean allow) {
        // The request is the activity the splash started for a result, and its extra lists the
        // permissions asked for. The check requires exactly the one given, so the order of the
        // requests is tested too.
        Intent request = shadowOf(splash.get()).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[] {permission}, names);
        // The grant goes to the application shadow before the result arrives, so the permission
        // state and the reported result agree.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        // The result carries the names and a matching grant or deny code for each one.
        shadowOf(splash.get()).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {allow ? PERMISSION_GRANTED : PERMISSION_DENIED}));
        run(100);
    }

    private static void answerDialog(int message, int button) {
        // Takes the newest dialog Robolectric recorded. It must be showing and carry the expected
        // message before the button is clicked.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(message), shadowOf(dialog).getMessage());
        dialog.getButton(button).performClick();
        run(100);
    }

    @Test
    public void launcherAsksPermissionsOneByOne() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("at.obrerix.soundcontrol");
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        // Denying the first Bluetooth permission and choosing the negative button in the warning
        // closes the splash.
        answer(splash, BLUETOOTH, false);
        answerDialog(permission_warning_bluetooth_message, BUTTON_NEGATIVE);
        assertTrue(splash.get().isFinishing());

        // The second run grants both Bluetooth permissions in order, then denies location to reach
        // the retry path.
        splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        answer(splash, BLUETOOTH, true);
        answer(splash, BLUETOOTH_ADMIN, true);
        answer(splash, ACCESS_FINE_LOCATION, false);
        Activity denied = splash.get();
        answerDialog(permission_warning_location_message, BUTTON_POSITIVE);
        // The positive button recreates the splash, so splash.get() returns a new activity, which
        // asks for location again.
        assertNotSame(denied, splash.get()); // recreated, asks again
        answer(splash, ACCESS_FINE_LOCATION, true);
        // With all three permissions granted, the splash starts VideoActivity and closes.
        assertEquals(VideoActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void introVideoOpensMainOnTouchEndOrError() {
        // way 0 ends the video by touch after it has started rendering, way 1 by playback
        // completion and way 2 by a player error. All three must lead to the same start of
        // MainActivity.
        for (int way = 0; way < 3; way++) {
            VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
            View view = video.findViewById(R.id.videoView), cover = video.findViewById(R.id.videoCover),
                    skip = video.findViewById(R.id.skipLabel);
            ShadowVideoView player = shadowOf((MutedVideoView) view);
            // The video is played from the app's raw resource splash.
            assertEquals("android.resource://at.obrerix.soundcontrol/" + R.raw.splash, player.getVideoURIString());
            MediaPlayer media = new MediaPlayer();
            // Volume is set to full first, so the check below proves that onPrepared muted both
            // channels to 0.
            media.setVolume(1, 1);
            player.getOnPreparedListener().onPrepared(media);
            assertEquals(0f, shadowOf(media).getLeftVolume() + shadowOf(media).getRightVolume(), 0f);
            if (way == 0) {
                // The cover stays visible until the player reports that rendering started.
                assertEquals(VISIBLE, cover.getVisibility());
                shadowOf(media).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                assertNotEquals(VISIBLE, cover.getVisibility());
                // After 1.5 s the skip label is still hidden, and it must appear within a further
                // 6 s.
                run(1500);
                assertNotEquals(VISIBLE, skip.getVisibility());
                waitFor("skip label", 6000, () -> skip.getVisibility() == VISIBLE);
                // A whole gesture is sent, so a second start would show up if every event started
                // the main screen.
                for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
                    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5, 5, 0));
                }
            } else if (way == 1) {
                player.getOnCompletionListener().onCompletion(media);
            } else {
                player.getOnErrorListener().onError(media, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            }
            Intent next = shadowOf(video).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // Both flags must be set, so the main screen replaces the task.
            int only = Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK;
            assertEquals(only, next.getFlags() & only);
            // The single gesture, the end or the error must start the main screen exactly once.
            assertNull(shadowOf(video).getNextStartedActivity()); // one touch starts it once
            assertTrue(video.isFinishing());
        }
    }

    /**
     * Clicks the view below root that is found by the given string's text, then lets the click's
     * work finish.
     */
    private static void tap(View root, int id) {
        find(root, text(id)).performClick();
        run(100);
    }

    /**
     * Checks twice: right away that the overlay is gone, and after one second that the controller
     * is still in automatic mode.
     */
    private static void stillAutomatic(View overlay, ControllerStandIn controller) {
        assertNotEquals(VISIBLE, overlay.getVisibility());
        run(1000);
        assertEquals(MODE_AUTOMATIC, controller.getMode());
    }

    @Test
    @Config(qualifiers = "h640dp") // the toggle lies over the warning text, above the overlay's buttons
    public void warningOverlayGuardsLeavingAutomaticMode() throws Exception {
        ControllerStandIn controller = powerOn(ADDRESS, "OBRERIX", PASSWORD, TYPE_MOTORCYCLE);
        MainActivity main = connectedMain(controller).get();
        View overlay = main.findViewById(R.id.warningLayout);
        ToggleButton toggle = main.findViewById(R.id.automaticToggleButton);
        waitFor("automatic", 5000, toggle::isChecked);
        // The warning text is read from the source tree, so the test needs the project directory
        // as its working directory. The overlay must show the file exactly.
        assertEquals(Files.readString(Paths.get("src/main/res/raw/agb.txt")),
                ((TextView) main.findViewById(R.id.warningTextField)).getText().toString());
        toggle.performClick();
        assertEquals(VISIBLE, overlay.getVisibility());
        // The test waits for the snackbar to go, so that the touch below can only meet the
        // overlay.
        waitFor("snackbar gone", 5000, () -> main.findViewById(R.id.snackbar_text) == null);
        boolean[] touched = {false};
        toggle.setOnTouchListener((view, event) -> touched[0] = true);
        int[] at = new int[2];
        toggle.getLocationInWindow(at);
        // The touch goes in through the activity at the toggle's centre in window coordinates, so
        // the overlay lying on top must take it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at[0] + toggle.getWidth() / 2, at[1] + toggle.getHeight() / 2, 0));
        assertFalse("a tap on the toggle's place gets through the overlay", touched[0]);
        tap(overlay, warning_decline);
        stillAutomatic(overlay, controller);
        toggle.performClick();
        assertEquals(VISIBLE, overlay.getVisibility());
        // Remember plus decline stores the decline, so the next toggle click is refused without
        // showing the overlay.
        tap(overlay, warning_remember);
        tap(overlay, warning_decline);
        toggle.performClick(); // the remembered decline, without the overlay
        stillAutomatic(overlay, controller);
        // The reactivate item on the main layout clears the remembered decline, so the overlay
        // comes back.
        tap(main.findViewById(R.id.mainLayout), warning_reactivate);
        toggle.performClick();
        assertEquals(VISIBLE, overlay.getVisibility());
        // Accept hides the overlay and lets the controller switch to manual mode.
        tap(overlay, warning_accept);
        assertNotEquals(VISIBLE, overlay.getVisibility());
        waitFor("manual mode", 5000, () -> controller.getMode() == MODE_MANUAL);
    }

    private static PreferenceFragment prefs(ActivityController<SettingsActivity> settings) {
        // The settings activity's first fragment is taken as its PreferenceFragment.
        return (PreferenceFragment) settings.get().getFragmentManager().getFragments().get(0);
    }

    private static ActivityController<SettingsActivity> settings(MainActivity main, boolean connected) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        run(100);
        PreferenceScreen screen = prefs(settings).getPreferenceScreen();
        // Without a connection only the first preference, the language, may be enabled; when
        // connected, all are. The key is the failure message.
        for (int i = 0; i < screen.getPreferenceCount(); i++) { // the language comes first
            assertEquals(screen.getPreference(i).getKey(), connected || i == 0, screen.getPreference(i).isEnabled());
        }
        return settings;
    }

    /**
     * Clicks a preference through the list row that shows it, found by identity in the root
     * adapter. The preference's normal click handling then runs as for a user tap.
     */
    private static Preference click(PreferenceFragment prefs, int key) {
        Preference preference = prefs.findPreference(text(key));
        ListView list = prefs.getView().findViewById(android.R.id.list);
        ListAdapter rows = prefs.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) list.performItemClick(null, i, i);
        }
        run(100);
        return preference;
    }

    /**
     * Opens the text preference's dialog, replaces the text and confirms with the positive button.
     */
    private static void edit(PreferenceFragment prefs, int key, String value) {
        EditTextPreference preference = (EditTextPreference) click(prefs, key);
        preference.getEditText().setText(value);
        ((AlertDialog) preference.getDialog()).getButton(BUTTON_POSITIVE).performClick();
        run(100);
    }

    @Test
    public void settingsScreen() {
        rememberController(ADDRESS, PASSWORD);
        // The controller is remembered but not powered, so the main screen stays unconnected and
        // settings opens with only the language enabled.
        MainActivity main = startMain().get(); // the controller is still off
        ActivityController<SettingsActivity> settings = settings(main, false);
        PreferenceFragment prefs = prefs(settings);
        // Without a connection the software version reads as unknown.
        assertEquals(text(unknown), prefs.findPreference(text(controllerSoftwareVersionSettingKey)).getSummary());
        click(prefs, settingLanguageKey);
        // Item 1 of the language list switches the screen to German: the title becomes "Sprache"
        // and a toast asks for an app restart.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        run(300);
        assertEquals("Sprache", prefs(settings).findPreference(text(settingLanguageKey)).getTitle());
        assertEquals(settings.get().getString(messageRestartApp), ShadowToast.getTextOfLatestToast());

        ControllerStandIn controller = powerOn(ADDRESS, "OBRERIX", PASSWORD, TYPE_MOTORCYCLE);
        // The test allows up to 30 s for the connection, the login and the first read of the
        // controller's software version.
        waitFor("connected", 30000, () -> controller.isAuthenticated()
                && Controller.Instance.getControllerConfig().getSoftwareVersion() > 0);
        // Settings is reopened once connected, and now every preference must be enabled.
        prefs = prefs(settings(main, true));
        // 20000 is refused with a warning toast, and 16383 is stored and sent instead.
        edit(prefs, settingMaxRPMKey, "20000");
        assertEquals(text(settings_activity_rpm_too_big_warning), ShadowToast.getTextOfLatestToast());
        assertEquals("16383", prefs.findPreference(text(settingMaxRPMKey)).getSummary());
        // An empty value is refused, and the summary keeps 16383.
        edit(prefs, settingMaxRPMKey, ""); // refused, the screen stays
        assertEquals("16383", prefs.findPreference(text(settingMaxRPMKey)).getSummary());
        waitFor("max rpm", 5000, () -> controller.getConfig().maxRpm == 16383);
        click(prefs, keepModeSettingKey);
        waitFor("keep mode", 5000, () -> controller.getConfig().keepMode);
        edit(prefs, preferencePasswordKey, "5678");
        edit(prefs, preferenceControllerNameKey, "Garage");
        // Reload rereads the stored device data, so the check proves the password and name edits
        // were saved and not only held in memory.
        BluetoothDeviceDataHandler.Reload();
        BluetoothDeviceData data = BluetoothDeviceDataHandler.getData(ADDRESS);
        assertEquals("5678 Garage", data.getControllerPassword() + " " + data.getCustomName());
        click(prefs, factoryResetKey);
        // The factory reset runs only after its warning is confirmed. The controller then falls
        // back to 8000 max rpm with keep mode off.
        answerDialog(factoryResetWarning, BUTTON_POSITIVE);
        assertEquals(text(messageControllerResetSentSuccess), ShadowToast.getTextOfLatestToast());
        waitFor("reset", 5000, () -> controller.getConfig().maxRpm == 8000 && !controller.getConfig().keepMode);
    }

    @Test
    public void backTwiceWithinTwoSecondsEndsApp() {
        MainActivity main = startMain().get();
        // A SecurityManager turns System.exit into a SecurityException, so the test survives the
        // exit. checkPermission is emptied so that nothing else is refused, including putting the
        // old manager back.
        SecurityManager old = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission permission) {}

            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            main.onBackPressed();
            assertEquals(text(pressBackMessage), ShadowToast.getTextOfLatestToast());
            // More than two seconds pass, so the second back press counts as a first one again and
            // shows a second toast.
            ShadowLooper.idleMainLooper(2100, MILLISECONDS); // re-armed
            main.onBackPressed();
            assertEquals(2, ShadowToast.shownToastCount());
            // Within two seconds the third press exits with status 0 and finishes the activity.
            ShadowLooper.idleMainLooper(1900, MILLISECONDS);
            assertEquals("exit 0", assertThrows(SecurityException.class, main::onBackPressed).getMessage());
            assertTrue(main.isFinishing());
        } finally {
            // The old manager is restored even when an assertion fails.
            System.setSecurityManager(old);
        }
    }
}
