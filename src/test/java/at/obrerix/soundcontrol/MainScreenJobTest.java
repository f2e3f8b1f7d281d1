/*
 * Drives the main screen against a connected ControllerStandIn. Status packets move the needle,
 * slider, flap image and toggle, while taps, drags and the safety warning send commands back, and
 * OBD changes raise snackbars. Each test connects through connectedMain, then polls with waitFor,
 * since status and commands travel on the app's own threads. The static helpers answer the
 * warning, build the options menu, and synthesize touch events at a view's vertical middle.
 */
package at.obrerix.soundcontrol;

import static android.view.MotionEvent.*;
import static org.junit.Assert.*;
import static standin.ControllerStandIn.*;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.SystemClock;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import at.obrerix.soundcontrol.bluetooth.BluetoothHandler;
import at.obrerix.soundcontrol.controls.ObrerixSeekBar;
import at.obrerix.soundcontrol.data.Controller;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.stream.IntStream;

import standin.ControllerStandIn;

/** Jobs 7 to 12: the main screen driven by and driving a connected controller stand-in. */
public class MainScreenJobTest extends JobTestBase {
    private ControllerStandIn c;
    private MainActivity a;

    /**
     * Powers on a controller of the given type at the shared ADDRESS and PASSWORD, so
     * connectedMain finds it.
     */
    static ControllerStandIn on(int type) {
        return powerOn(ADDRESS, "OBRERIX", PASSWORD, type);
    }

    private void connect(ControllerStandIn controller) {
        c = controller;
        a = connectedMain(c).get();
    }

    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    /**
     * False while no snackbar is shown, since its text view is then missing.
     */
    private boolean snackbar(int text) {
        TextView t = v(R.id.snackbar_text);
        return t != null && t.getText().toString().equals(a.getString(text));
    }

    /** Waits for the safety warning overlay and answers it: button 0 declines, 1 accepts. */
    static void answerWarning(Activity a, int button) {
        // The answer buttons sit in the overlay's third child and are clicked by index once the
        // overlay is visible.
        ViewGroup w = a.findViewById(R.id.warningLayout);
        waitFor("warning", 5000, () -> w.getVisibility() == View.VISIBLE);
        ((ViewGroup) w.getChildAt(2)).getChildAt(button).performClick();
    }

    static boolean manualSettingsOffered(Activity a) {
        // A fresh menu run through both callbacks shows which items the activity makes visible for
        // the current controller.
        Menu m = new RoboMenu(a);
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m.findItem(R.id.action_manualSettings).isVisible();
    }

    static void touch(View view, int action, float x, long later) {
        long t = SystemClock.uptimeMillis();
        // Each event gets its own down time, with an event time later milliseconds after it.
        view.dispatchTouchEvent(obtain(t, t + later, action, x, view.getHeight() / 2f, 0));
    }

    /**
     * Down, then move 50 ms later and up 100 ms later, all at the same height.
     */
    static void drag(View view, float from, float to) {
        touch(view, ACTION_DOWN, from, 0);
        touch(view, ACTION_MOVE, to, 50);
        touch(view, ACTION_UP, to, 100);
    }

    private void assertTabs(boolean flapShown) {
        // The tab circles show the current page through the custom activeTab and notActiveTab
        // drawable states.
        assertTrue(IntStream.of(v(R.id.tabCircleFlap).getDrawableState()).anyMatch(s -> s == (flapShown ? R.attr.activeTab : R.attr.notActiveTab)));
        assertTrue(IntStream.of(v(R.id.tabCircleNeedle).getDrawableState()).anyMatch(s -> s == (flapShown ? R.attr.notActiveTab : R.attr.activeTab)));
    }

    /** Job 7. */
    @Test
    public void statusPacketsDriveTheGaugesAndTheViewsSwitch() {
        connect(on(TYPE_MOTORCYCLE));
        View needle = v(R.id.rpmNeedle);
        ImageView flap = v(R.id.flapAnimationImageView);
        ToggleButton auto = v(R.id.automaticToggleButton);
        ObrerixSeekBar slider = v(R.id.degreeSeekBar);
        Controller status = Controller.Instance;
        // At 8000 rpm the needle turns 180 degrees, so at 4000 rpm it should sit at 90, within 2
        // degrees.
        waitFor("needle at rpm", 25000, () -> Math.abs(needle.getRotation() - status.getCurrentRPMs() * 180f / 8000) < 2);
        // Slider progress is the flap position times 10, so position 7 shows as 70.
        waitFor("automatic", 5000, () -> auto.isChecked() && slider.getProgress() == status.getCurrentFlapPosition() * 10);
        assertEquals(0, flap.getDrawable().getLevel()); // its animator waits for the flap view
        assertFalse(manualSettingsOffered(a)); // job 14: none for a motorcycle
        v(R.id.arrowRight).performClick();
        assertTabs(true);
        // The controller switches itself to quick button 3 (flap 7), then to manual mode.
        ReflectionHelpers.setField(c, "quickButton", 3);
        // Set by reflection on the ControllerStandIn. The screen must pick up both changes from
        // its status and show yellow active, with the slider and flap at 70.
        ReflectionHelpers.setField(c, "mode", MODE_MANUAL);
        waitFor("manual", 5000, () -> !auto.isChecked() && v(R.id.quickSelectButtonYellow).isActivated()
                && slider.getProgress() == 70 && flap.getDrawable().getLevel() == 70);
        View flapView = v(R.id.flapAngleLayout);
        // A tap on the flap view switches to the needle page, and a leftward drag on the rpm view
        // switches back.
        touch(flapView, ACTION_DOWN, 100, 0);
        touch(flapView, ACTION_UP, 100, 0);
        assertTabs(false);
        drag(v(R.id.rpmLayout), 250, 50);
        assertTabs(true);
    }

    /** Job 8. */
    @Test
    public void quickButtonTapIsSentOrAsksToConnect() {
        connect(on(TYPE_CAR));
        answerWarning(a, 1);
        View yellow = v(R.id.quickSelectButtonYellow);
        yellow.performClick();
        // The button lights up at once, before the controller confirms.
        assertTrue(yellow.isActivated());
        waitFor("quick button 3 sent", 5000, () -> c.getQuickButton() == 3 && c.getMode() == MODE_MANUAL);
        // While connected, this item disconnects, so the next tap finds no connection.
        Shadows.shadowOf(a).clickMenuItem(R.id.action_connect_setting);
        // Tapping while disconnected opens a dialog. Button -1 is its positive button, which leads
        // to the scan progress and then the device list fragment.
        yellow.performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1).performClick();
        waitFor("scan dialog", 2000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("device list", 10000, () -> a.getFragmentManager().findFragmentByTag("BLEdeviceList") != null);
    }

    /** Job 9. */
    @Test
    public void sliderDragShowsTipAndSendsSetting() {
        connect(on(TYPE_MOTORCYCLE));
        v(R.id.quickSelectButtonGreen).performClick();
        waitFor("quick button 2 sent", 5000, () -> c.getQuickButton() == 2);
        ObrerixSeekBar slider = v(R.id.degreeSeekBar);
        // Touching at the far right sets 100 %, which reaches the controller as slider 10 and
        // clears the quick button.
        touch(slider, ACTION_DOWN, slider.getWidth(), 0); // at the end: 100 %
        assertTrue(ReflectionHelpers.getField(slider, "showThumbTip"));
        touch(slider, ACTION_UP, slider.getWidth(), 100);
        assertFalse(ReflectionHelpers.getField(slider, "showThumbTip"));
        assertFalse(v(R.id.quickSelectButtonGreen).isActivated());
        waitFor("slider sent", 5000, () -> c.getSlider() == 10 && c.getQuickButton() == 0);
    }

    /** Job 10. */
    @Test
    public void automaticToggleNeedsObdOnlineAndWarning() {
        connect(on(TYPE_MOTORCYCLE).setObdCapable(false).setObdOnline(false));
        ToggleButton auto = v(R.id.automaticToggleButton);
        waitFor("automatic", 5000, auto::isChecked);
        auto.performClick();
        // The click alone leaves the controller in automatic; the switch waits for the warning.
        assertEquals(MODE_AUTOMATIC, c.getMode());
        answerWarning(a, 1);
        waitFor("manual", 5000, () -> c.getMode() == MODE_MANUAL && !auto.isChecked());
        auto.performClick();
        // With OBD offline, a click back to automatic shows a snackbar, and the controller ends on
        // quick button 1.
        waitFor("OBD offline", 5000, () -> snackbar(R.string.snackbarOBDOffline) && c.getQuickButton() == 1);
        c.setObdOnline(true);
        // Waits until the app has seen OBD online before clicking again.
        waitFor("OBD online", 5000, Controller.Instance::isOBDOnline);
        auto.performClick();
        waitFor("automatic", 5000, () -> c.getMode() == MODE_AUTOMATIC && auto.isChecked());
    }

    /** Job 11. */
    @Test
    public void declinedCarWarningDisconnects() {
        connect(on(TYPE_CAR));
        answerWarning(a, 0);
        waitFor("disconnected", 5000, () -> !c.isConnected() && !BluetoothHandler.Instance.isConnected());
        // Declining also hides the warning overlay.
        assertEquals(View.INVISIBLE, v(R.id.warningLayout).getVisibility());
    }

    /** Job 12. */
    @Test
    public void obdChangesShowSnackbarsAfterGracePeriod() {
        connect(on(TYPE_MOTORCYCLE).setObdOnline(false));
        // No offline snackbar appears in the first two seconds, but one does within ten more: a
        // grace period after connecting.
        run(2000);
        assertFalse(snackbar(R.string.snackbarOBDOffline));
        waitFor("offline", 10000, () -> snackbar(R.string.snackbarOBDOffline));
        c.setObdOnline(true);
        waitFor("online", 5000, () -> snackbar(R.string.snackbarOBDOnline));
        c.setObdCapable(false);
        waitFor("not available", 5000, () -> snackbar(R.string.snackbarOBDNotAvailable));
        c.setObdCapable(true);
        waitFor("available", 5000, () -> snackbar(R.string.snackbarOBDAvailable));
    }
}
