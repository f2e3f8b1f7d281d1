/*
 * Robolectric checks of the manual-mode settings screen. Each test installs a fresh
 * ControllerConfig on the shared Controller.Instance and only then builds the activity, because
 * the screen reads that config while it is set up. The tests then move its seek bars and check
 * both the bars and the live config, which the screen edits directly. They also check that the
 * cancel menu item restores the values the screen opened with.
 */
package at.obrerix.soundcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import at.obrerix.soundcontrol.controls.ObrerixSeekBar;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ControllerConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManualModeSettingsTest {
    private ManualModeSettings activity;

    /**
     * Flap setting 2 is a fixed starting value, so cancelRollsBackTheConfig can tell a restored
     * value from the 7 written by the bar.
     */
    private ControllerConfig start(int lower, int upper) {
        ControllerConfig cfg = new ControllerConfig(Controller.Instance);
        cfg.setIntervalBoundaryLower(lower);
        cfg.setIntervalBoundaryUpper(upper);
        cfg.setFlapSettingZeroToOne(2);
        Controller.Instance.setControllerConfig(cfg);
        activity = Robolectric.buildActivity(ManualModeSettings.class).setup().get();
        return cfg;
    }

    private ObrerixSeekBar bar(int id) {
        return activity.findViewById(id);
    }

    @Test
    public void movedBoundaryPushesTheOtherOne() {
        start(2000, 3000);
        ObrerixSeekBar lower = bar(R.id.lowerBoundarySeekBar), upper = bar(R.id.upperBoundarySeekBar);
        // With boundaries 2000 and 3000 the bar range stays at 8000, not 3000 rounded up plus
        // 1000.
        assertEquals(8000, upper.getMax());
        // Moving lower to 3000 meets upper, so upper is pushed to 3001. The bars keep upper at
        // least one above lower, and the config follows at once, without any save.
        lower.setProgress(3000);
        assertEquals(3000, lower.getProgress());
        assertEquals(3001, upper.getProgress());
        ControllerConfig cfg = Controller.Instance.getControllerConfig();
        assertEquals(3000, cfg.getIntervalBoundaryLower());
        assertEquals(3001, cfg.getIntervalBoundaryUpper());

        // The push also works downward: upper at 1000 drops lower to 999.
        upper.setProgress(1000);
        assertEquals(999, lower.getProgress());
        assertEquals(999, cfg.getIntervalBoundaryLower());
        assertEquals(1000, cfg.getIntervalBoundaryUpper());
    }

    @Test
    public void maxRpmCoversTheLargerBoundaryRoundedUpPlusOneThousand() {
        // Lower 10000 above upper 2000 is loaded as given. The range is 10000 rounded up to the
        // thousand plus 1000, so 11000, on both bars.
        start(10000, 2000);
        assertEquals(11000, bar(R.id.lowerBoundarySeekBar).getMax());
        assertEquals(11000, bar(R.id.upperBoundarySeekBar).getMax());
        assertEquals(10000, bar(R.id.lowerBoundarySeekBar).getProgress());
    }

    @Test
    public void cancelRollsBackTheConfig() {
        start(2000, 3000);
        bar(R.id.lowerBoundarySeekBar).setProgress(3500);
        // Progress 70 on the flap bar lands in the config as 7, a tenth of the bar value.
        bar(R.id.flapSetting1).setProgress(70);
        assertEquals(7, Controller.Instance.getControllerConfig().getFlapSettingZeroToOne());
        // Cancel must bring back all three values the screen opened with and close the screen.
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        ControllerConfig cfg = Controller.Instance.getControllerConfig();
        assertEquals(2000, cfg.getIntervalBoundaryLower());
        assertEquals(3000, cfg.getIntervalBoundaryUpper());
        assertEquals(2, cfg.getFlapSettingZeroToOne());
        assertTrue(activity.isFinishing());
    }
}
