// Host of the START command (uses the stand-in for the Bluetooth LE flap controller device, for
// running the app under Robolectric): starts the app from its launcher entry as a phone would,
// with one stand-in controller powered on, grants the permissions as a user does, plays the intro
// video through to the main screen and prints each screen as it shows. Not a test.
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import at.obrerix.soundcontrol.MainActivity;
import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {ShadowStandInBluetoothAdapter.class, ShadowStandInBluetoothManager.class})
public class StartApp {
    static final String ADDRESS = "00:1A:7D:DA:71:13";
    static final String NAME = "OBRERIX-DEMO";
    static final String PASSWORD = "1234";

    @After
    public void powerOff() {
        ControllerStandIn.powerOffAll();
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        System.out.println("application " + application.getClass().getName());
        ControllerStandIn.powerOn(ADDRESS, NAME, PASSWORD, ControllerStandIn.TYPE_CAR);
        System.out.println("controller stand-in " + NAME + " " + ADDRESS + " powered on, password " + PASSWORD);

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity splash = launch(launcher);
        grantAsUser(application, splash);

        Activity video = launch(shadowOf(splash).getNextStartedActivity());
        playVideo(video);

        Activity main = launch(shadowOf(video).getNextStartedActivity());
        // Bluetooth switches on, then the app scans in the background.
        run(2500);
        show(main);
        List<String> found = new ArrayList<>();
        for (BluetoothDevice device : BluetoothHandler.Instance.getNewlyScannedDevices()) {
            found.add(device.getAddress());
        }
        System.out.println("bluetooth " + (BluetoothAdapter.getDefaultAdapter().isEnabled() ? "on" : "off")
                + ", background scan found " + found);
        assertTrue("main screen reached", main instanceof MainActivity && !main.isFinishing());
    }

    /** Starts the activity an intent names, through its whole start-up, and shows it. */
    private static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
        run(200);
        show(activity);
        return activity;
    }

    /** Answers each permission dialog with "allow", as the user (and the system) would. */
    private static void grantAsUser(Application application, Activity activity) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).peekNextStartedActivityForResult()) != null
                && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            System.out.println("  permission dialog " + Arrays.toString(names) + ": allow");
            // Every requested permission is granted at once and answered with PERMISSION_GRANTED,
            // with no dialog shown. On a device, the system's permission screen asks the user, who
            // may deny some or all of them.
            shadowOf(application).grantPermissions(names);
            int[] results = new int[names.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            Intent answer = new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
            // The system's permission screen answers through the activity result.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
            run(100);
        }
    }

    /** Plays the intro as the media player would: prepared, first frame, completion. */
    private static void playVideo(Activity activity) {
        VideoView view = findFirst(activity.getWindow().getDecorView(), VideoView.class);
        ShadowVideoView player = shadowOf(view);
        // The prepared, rendering-start and completion callbacks are fired by hand with a fresh
        // MediaPlayer, not the one the VideoView plays. Nothing is decoded or played. A real
        // VideoView calls these listeners itself with its own player once the video source is
        // prepared and finishes.
        MediaPlayer mediaPlayer = new MediaPlayer();
        shadowOf(mediaPlayer).setState(ShadowMediaPlayer.State.PREPARED);
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        shadowOf(mediaPlayer).invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        run(3300);
        show(activity);
        shadowOf(mediaPlayer).setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
        player.getOnCompletionListener().onCompletion(mediaPlayer);
        run(100);
    }

    /** Lets the main looper run for a while in real time (the app also uses real-time threads). */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves in 20 ms steps between real 20 ms sleeps. Posted work
            // therefore runs in batches at each step, not continuously as on a device's looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** One line per screen: class, title, the visible views (app ids, texts) and an open dialog. */
    static void show(Activity activity) {
        StringBuilder line = new StringBuilder("screen ").append(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append("\"")
                .append(activity.isFinishing() ? " (finishing)" : "").append(":");
        describe(activity.getWindow().getDecorView(), line);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            line.append(" | dialog:");
            describe(dialog.getWindow().getDecorView(), line);
        }
        System.out.println(line);
    }

    private static void describe(View view, StringBuilder line) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = null;
        if (view.getId() > 0) {
            try {
                if (view.getContext().getPackageName().equals(view.getResources().getResourcePackageName(view.getId()))) {
                    id = view.getResources().getResourceEntryName(view.getId());
                }
            } catch (RuntimeException ex) {
                // not a resource id
            }
        }
        String text = view instanceof TextView ? String.valueOf(((TextView) view).getText()).trim() : "";
        text = text.replaceAll("\\s+", " ");
        if (text.length() > 40) {
            text = text.substring(0, 40) + "...";
        }
        if (id != null || !text.isEmpty()) {
            line.append(' ').append(id == null ? "" : id).append(id != null && !text.isEmpty() ? "=" : "")
                    .append(text.isEmpty() ? "" : '"' + text + '"');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), line);
            }
        }
    }

    private static <T extends View> T findFirst(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findFirst(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
