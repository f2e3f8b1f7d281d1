/*
 * Robolectric checks of the quick-button settings screen, whose four number pickers must hold
 * strictly rising values. start installs the four quick settings on Controller.Instance before
 * building the activity. pick changes one picker and calls the activity's onValueChange itself,
 * because NumberPicker.setValue does not notify the change listener. The tests check how a change
 * pushes neighbouring pickers, that the config is written only when leaving with back, and that
 * cancel leaves it as it was.
 */
package at.obrerix.soundcontrol;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.NumberPicker;
import at.obrerix.soundcontrol.data.Controller;
import at.obrerix.soundcontrol.data.ControllerConfig;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QuickButtonSettingsTest {
    /**
     * The order matters: index 0 to 3 match quick settings 1 to 4.
     */
    private static final int[] PICKERS = {R.id.greyQuickNumberPicker, R.id.greenQuickNumberPicker,
            R.id.yellowQuickNumberPicker, R.id.redQuickNumberPicker};

    private QuickButtonSettings activity;

    private ControllerConfig start(int q1, int q2, int q3, int q4) {
        ControllerConfig cfg = new ControllerConfig(Controller.Instance);
        cfg.setQuickSetting1(q1);
        cfg.setQuickSetting2(q2);
        cfg.setQuickSetting3(q3);
        cfg.setQuickSetting4(q4);
        Controller.Instance.setControllerConfig(cfg);
        activity = Robolectric.buildActivity(QuickButtonSettings.class).setup().get();
        return cfg;
    }

    private void pick(int index, int value) {
        NumberPicker picker = activity.findViewById(PICKERS[index]);
        int old = picker.getValue();
        picker.setValue(value);
        activity.onValueChange(picker, old, value);
    }

    private void assertPickers(int... expected) {
        for (int i = 0; i < 4; i++)
            assertEquals("picker " + i, expected[i], ((NumberPicker) activity.findViewById(PICKERS[i])).getValue());
    }

    private static void assertConfig(ControllerConfig cfg, int... expected) {
        assertArrayEquals(expected, new int[]{cfg.getQuickSetting1(), cfg.getQuickSetting2(),
                cfg.getQuickSetting3(), cfg.getQuickSetting4()});
    }

    @Test
    public void raisedPickerPushesHigherOnesAndBackSaves() {
        ControllerConfig cfg = start(1, 2, 3, 4);
        // Raising the second picker from 2 to 5 pushes the third and fourth above it to 6 and 7.
        // The config object keeps 1, 2, 3, 4 until back is pressed.
        pick(1, 5);
        assertPickers(1, 5, 6, 7);
        assertConfig(cfg, 1, 2, 3, 4);
        activity.onBackPressed();
        assertConfig(Controller.Instance.getControllerConfig(), 1, 5, 6, 7);
    }

    @Test
    public void pickerAtTopPushesLowerOnesDownAndCancelKeepsConfig() {
        ControllerConfig cfg = start(1, 2, 3, 4);
        // At 10 the third picker leaves no room above it, so it ends at 9 with the fourth at 10,
        // the top value.
        pick(2, 10);
        assertPickers(1, 2, 9, 10);
        // Dropping the third picker to 0 pushes the two below it down. With no room under 0 they
        // settle at 0, 1, 2, and the fourth stays at 10.
        pick(2, 0);
        assertPickers(0, 1, 2, 10);
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        assertTrue(activity.isFinishing());
        assertConfig(cfg, 1, 2, 3, 4);
    }

    @Test
    public void loadedValuesAreCorrectedBeforeShown() {
        // The stored values 5, 3, 8, 8 are not rising. The screen shows 5, 6, 7, 8, raising each
        // value that is not above the one before it.
        start(5, 3, 8, 8);
        assertPickers(5, 6, 7, 8);
    }
}
