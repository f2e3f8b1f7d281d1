/*
 * Checks how ObrerixSeekBar turns raw progress into a stepped value. It multiplies progress by
 * thumbTipProgressValueFactor, cuts the result to a whole number, then rounds it to the nearest
 * multiple of thumbTipStepSize, with halves rounding up. The bars come either from the manual-mode
 * settings layout, whose flap bars use step 10, or are built from attributes. The tests also check
 * that updateSteppedProgress leaves progress alone when its stepped value already matches, and
 * that the listener hears only changes of the stepped value.
 */
package at.obrerix.soundcontrol.controls;

import static org.junit.Assert.*;

import android.view.LayoutInflater;
import android.view.View;
import at.obrerix.soundcontrol.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObrerixSeekBarTest {
    /**
     * Inflated without a parent, only to reach the bars configured in the layout.
     */
    private final View layout = LayoutInflater.from(RuntimeEnvironment.getApplication())
            .inflate(R.layout.activity_manual_mode_settings, null);

    private ObrerixSeekBar bar(int id) {
        return (ObrerixSeekBar) layout.findViewById(id);
    }

    private static ObrerixSeekBar scaled() { // factor 2, step 5
        return new ObrerixSeekBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.thumbTipProgressValueFactor, "2").addAttribute(R.attr.thumbTipStepSize, "5").build());
    }

    @Test
    public void steppedProgressRoundsToStepTimesFactor() {
        ObrerixSeekBar percent = bar(R.id.flapSetting1); // step 10
        // 34 lies below the half step 35, so it rounds down to 30, while 35 rounds up to 40.
        percent.setProgress(34);
        assertEquals(30, percent.getSteppedProgress());
        percent.setProgress(35);
        assertEquals(40, percent.getSteppedProgress());

        ObrerixSeekBar scaled = scaled();
        scaled.setProgress(37); // 74 -> 75
        assertEquals(75, scaled.getSteppedProgress());

        // With factor 0.5 and the default step, 7 × 0.5 = 3.5 is cut to 3, not rounded.
        ObrerixSeekBar truncated = new ObrerixSeekBar(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.thumbTipProgressValueFactor, "0.5").build());
        truncated.setProgress(7); // 3.5 -> 3
        assertEquals(3, truncated.getSteppedProgress());

        ObrerixSeekBar plain = new ObrerixSeekBar(RuntimeEnvironment.getApplication()); // factor 1, step 1
        plain.setProgress(42);
        assertEquals(42, plain.getSteppedProgress());
    }

    @Test
    public void updateSteppedProgressOnlySetsADifferentValue() {
        ObrerixSeekBar percent = bar(R.id.flapSetting2);
        percent.setProgress(34);
        // 34 already steps to 30, so updating to 30 keeps 34. 50 differs, so it is set.
        percent.updateSteppedProgress(30);
        assertEquals(34, percent.getProgress());
        percent.updateSteppedProgress(50);
        assertEquals(50, percent.getProgress());

        ObrerixSeekBar scaled = scaled();
        // With factor 2, asking for 80 must end with a stepped value of 80.
        scaled.updateSteppedProgress(80);
        assertEquals(80, scaled.getSteppedProgress());
    }

    @Test
    public void listenerFiresOnlyWhenSteppedValueChanges() {
        ObrerixSeekBar percent = bar(R.id.flapSetting3);
        final int[] calls = new int[1];
        percent.setListener(new ObrerixSeekBar.OnObrerixSeekbarProgressChanged() {
            public void onProgressChanged(ObrerixSeekBar s, int progress, boolean fromUser) { calls[0]++; }
            public void onStartTrackingTouch(ObrerixSeekBar s) {}
            public void onStopTrackingTouch(ObrerixSeekBar s) {}
        });
        // Starting from 0, progress 3 still steps to 0, so there is no call. 6 steps to 10 for one
        // call, 12 stays at 10, and 16 steps to 20 for a second call.
        percent.setProgress(3);
        assertEquals(0, calls[0]);
        percent.setProgress(6);
        assertEquals(1, calls[0]);
        percent.setProgress(12);
        assertEquals(1, calls[0]);
        percent.setProgress(16);
        assertEquals(2, calls[0]);
    }
}
