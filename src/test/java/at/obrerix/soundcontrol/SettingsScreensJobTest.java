/*
 * Runs the two settings screens reached from the connected main screen's menu from end to end
 * against a ControllerStandIn, and checks what the controller finally holds. open clicks the menu
 * item, checks which activity the main screen started and builds that activity from the very same
 * intent. tap turns a NumberPicker wheel by touch, so values change through the widgets' own touch
 * handling rather than through setters. Saving through the home item is checked by polling the
 * controller's config, and cancel is checked after letting the loopers run.
 */
package at.obrerix.soundcontrol;

import static android.view.MotionEvent.*;
import static at.obrerix.soundcontrol.MainScreenJobTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import at.obrerix.soundcontrol.controls.ObrerixSeekBar;
import at.obrerix.soundcontrol.data.Controller;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

import standin.ControllerStandIn;

/** Jobs 13 and 14: the settings screens opened from the main screen's menu, sending to the stand-in. */
public class SettingsScreensJobTest extends JobTestBase {
    /**
     * Set in each test before open is called, since open reads it.
     */
    private MainActivity main;

    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        shadowOf(main).clickMenuItem(menuItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** A tap above (-1) or below (1) the picker's middle row; the wheel turns on the next frame. */
    private static void tap(NumberPicker picker, int row) {
        // For a picker 300 px tall, row 1 gives y = 150 + 100 = 250, inside the lower row.
        float y = picker.getHeight() / 2f + row * picker.getHeight() / 3f;
        long t = android.os.SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(obtain(t, t, ACTION_DOWN, picker.getWidth() / 2f, y, 0));
        picker.dispatchTouchEvent(obtain(t, t, ACTION_UP, picker.getWidth() / 2f, y, 0));
        // The tap starts an animated scroll. run lets its frames pass, and computeScroll settles
        // the wheel on the new value.
        run(500);
        picker.computeScroll();
    }

    /** Job 13. */
    @Test
    public void quickButtonSettingsAreSavedAndSent() {
        ControllerStandIn c = on(ControllerStandIn.TYPE_MOTORCYCLE);
        main = connectedMain(c).get();
        QuickButtonSettings screen = open(R.id.action_quick_settings, QuickButtonSettings.class);
        NumberPicker green = screen.findViewById(R.id.greenQuickNumberPicker);
        // A tap below the middle moves green one step. On screen it shows "40", while the
        // controller is expected to receive 4 in the second slot.
        tap(green, 1);
        assertEquals("40", green.getDisplayedValues()[green.getValue()]);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        // Quick settings reach the controller only after the screen is left, so the test polls for
        // up to five seconds.
        waitFor("sent", 5000, () -> Arrays.equals(new int[] {0, 4, 7, 10}, c.getConfig().quick));

        screen = open(R.id.action_quick_settings, QuickButtonSettings.class);
        // Turning red one step down and then cancelling must leave 10 both in the app's config and
        // on the controller.
        tap(screen.findViewById(R.id.redQuickNumberPicker), -1);
        shadowOf(screen).clickMenuItem(R.id.action_cancel);
        run(500);
        assertEquals(10, Controller.Instance.getControllerConfig().getQuickSetting4());
        assertArrayEquals(new int[] {0, 4, 7, 10}, c.getConfig().quick);
    }

    /** Job 14. */
    @Test
    public void manualModeSettingsAreSentOrRolledBack() {
        ControllerStandIn c = on(ControllerStandIn.TYPE_CAR);
        main = connectedMain(c).get();
        answerWarning(main, 1);
        assertTrue(manualSettingsOffered(main));
        ManualModeSettings screen = open(R.id.action_manualSettings, ManualModeSettings.class);
        // Dragging lower to half width puts it above 3000, and the upper bar is pushed to one
        // above it. Dragging flap1 to full width gives 10 in the config.
        ObrerixSeekBar lower = screen.findViewById(R.id.lowerBoundarySeekBar), flap1 = screen.findViewById(R.id.flapSetting1);
        drag(lower, 0, lower.getWidth() / 2f);
        drag(flap1, 0, flap1.getWidth());
        int low = lower.getProgress();
        assertTrue(low > 3000);
        assertEquals(low + 1, ((ObrerixSeekBar) screen.findViewById(R.id.upperBoundarySeekBar)).getProgress());
        List<Series> bands = ((GraphView) screen.findViewById(R.id.graph)).getSeries();
        // The expected values pair with the getters in the same order. Graph series 0 reaches 100
        // in y. Series 1 spans low to low + 1 and reaches 50. Series 2 starts at low + 1 and
        // reaches 90.
        assertArrayEquals(new double[] {100, low, low + 1, 50, low + 1, 90}, new double[] {bands.get(0).getHighestValueY(),
                bands.get(1).getLowestValueX(), bands.get(1).getHighestValueX(), bands.get(1).getHighestValueY(),
                bands.get(2).getLowestValueX(), bands.get(2).getHighestValueY()}, 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // The boundaries and the flap value are compared on the controller after home, polled for
        // up to five seconds.
        waitFor("sent", 5000, () -> c.getConfig().boundaryLower == low && c.getConfig().boundaryUpper == low + 1
                && c.getConfig().flapZeroToOne == 10);

        screen = open(R.id.action_manualSettings, ManualModeSettings.class);
        flap1 = screen.findViewById(R.id.flapSetting1);
        drag(flap1, 0, 0);
        // The config already changes while the bar is dragged, before any save.
        assertEquals(0, Controller.Instance.getControllerConfig().getFlapSettingZeroToOne());
        shadowOf(screen).clickMenuItem(R.id.action_cancel);
        assertTrue(screen.isFinishing());
        // After cancel the looper runs so that any send would reach the controller. The controller
        // still holds 10, and so does the app's config.
        run(500);
        assertEquals(10, Controller.Instance.getControllerConfig().getFlapSettingZeroToOne());
        assertEquals(10, c.getConfig().flapZeroToOne);
    }
}
