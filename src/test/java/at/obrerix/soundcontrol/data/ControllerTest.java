/*
 * Checks two things on the shared Controller singleton. First, it checks how SkipStatusChanges
 * limits which status changes reach listeners. Second, it checks that rollbackConfigChanges
 * returns the config to the last snapshot, field by field. Each test may swap or mutate the
 * config, so restore() puts back the config that was current when the test instance was built.
 */
package at.obrerix.soundcontrol.data;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Test;

public class ControllerTest {
    private final Controller c = Controller.Instance;
    /**
     * JUnit builds a new instance for each test, so this captures the config as it was when that
     * test started.
     */
    private final ControllerConfig original = c.getControllerConfig();

    @After
    public void restore() {
        c.setControllerConfig(original);
    }

    @Test
    public void skipConfigChangesSwallowsTheNextStatusChanges() {
        final int[] calls = new int[1];
        Controller.ControllerListener l = new Controller.ControllerListener() {
            public void onConfigChange() {}
            public void onStatusChange() { calls[0]++; }
        };
        c.addControllerListener(l);
        try {
            // Only this count takes effect: the later 0 and -3 calls leave the pending skip in
            // place. So exactly the first two onStatusChange calls are swallowed and the next two
            // reach the listener.
            c.SkipStatusChanges(2);
            c.SkipStatusChanges(0);
            c.SkipStatusChanges(-3);
            c.onStatusChange();
            c.onStatusChange();
            assertEquals(0, calls[0]);
            c.onStatusChange();
            c.onStatusChange();
            assertEquals(2, calls[0]);
        } finally {
            c.removeControllerListener(l);
        }
    }

    private static void fill(ControllerConfig cfg, int v) {
        // Packs the version into the high byte and the release into the low byte. For v=21 that is
        // 21*256+22=5398, which check reads back as version 21 and release 22.
        cfg.setSoftwareVersion(v * 256 + v + 1);
        cfg.setKeepSelectedModeOnBoot(v % 2 == 1);
        cfg.setIntervalBoundaryLower(v + 2);
        cfg.setIntervalBoundaryUpper(v + 3);
        cfg.setFlapSettingZeroToOne(v + 4);
        cfg.setFlapSettingOneToTwo(v + 5);
        cfg.setFlapSettingTwoToInfinite(v + 6);
        cfg.setQuickSetting1(v + 7);
        cfg.setQuickSetting2(v + 8);
        cfg.setQuickSetting3(v + 9);
        cfg.setQuickSetting4(v + 10);
        cfg.setMaxRPM(v + 11);
    }

    private static void check(ControllerConfig cfg, int v) {
        assertEquals(v, cfg.getSoftwareVersion());
        assertEquals(v + 1, cfg.getSoftwareRelease());
        assertEquals(v % 2 == 1, cfg.isKeepSelectedModeOnBoot());
        assertEquals(v + 2, cfg.getIntervalBoundaryLower());
        assertEquals(v + 3, cfg.getIntervalBoundaryUpper());
        assertEquals(v + 4, cfg.getFlapSettingZeroToOne());
        assertEquals(v + 5, cfg.getFlapSettingOneToTwo());
        assertEquals(v + 6, cfg.getFlapSettingTwoToInfinite());
        assertEquals(v + 7, cfg.getQuickSetting1());
        assertEquals(v + 8, cfg.getQuickSetting2());
        assertEquals(v + 9, cfg.getQuickSetting3());
        assertEquals(v + 10, cfg.getQuickSetting4());
        assertEquals(v + 11, cfg.getMaxRPM());
    }

    @Test
    public void rollbackRestoresEveryFieldOfTheSnapshot() throws Exception {
        // The fills act on a fresh config, so the original object that restore() reinstalls stays
        // untouched.
        c.setControllerConfig(new ControllerConfig(c));
        fill(c.getControllerConfig(), 21);
        c.makeConfigSnapshot();
        fill(c.getControllerConfig(), 40);
        c.rollbackConfigChanges();
        check(c.getControllerConfig(), 21);

        // With the snapshot cleared, rollback keeps the current values, so the fill with 50
        // survives.
        Field snapshot = Controller.class.getDeclaredField("configSnapshot");
        snapshot.setAccessible(true);
        snapshot.set(c, null);
        fill(c.getControllerConfig(), 50);
        c.rollbackConfigChanges();
        check(c.getControllerConfig(), 50);
    }
}
