/*
 * Restarts the SoundControl application by calling its onCreate again and checks how start-up
 * fixes stored preference values. These are the two flags k_WE and k_WA, and the stored language,
 * which is written only when none is stored yet.
 */
package at.obrerix.soundcontrol;

import static org.junit.Assert.*;

import at.obrerix.soundcontrol.data.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class SoundControlTest {
    /**
     * Writes both flags, then runs onCreate so that its start-up handling sees them.
     */
    private static void restart(boolean enabled, boolean accepted) {
        AppPreferences.putBoolean("k_WE", enabled);
        AppPreferences.putBoolean("k_WA", accepted);
        ((SoundControl) RuntimeEnvironment.getApplication()).onCreate();
    }

    private static void assertWarning(boolean enabled) {
        // Each read passes the opposite of the expected value as its default, so a missing key
        // fails the check instead of passing it.
        assertEquals(enabled, AppPreferences.getBoolean("k_WE", !enabled));
        assertEquals(!enabled, AppPreferences.getBoolean("k_WA", enabled));
    }

    @Test
    public void warningFlagsAreNormalisedOnStart() {
        assertWarning(true); // fresh install
        // k_WE false survives only alongside k_WA true. Both false are turned into true and false,
        // and true with true becomes true and false.
        restart(false, true);
        assertWarning(false);
        restart(false, false);
        assertWarning(true);
        restart(true, true);
        assertWarning(true);
    }

    @Test
    public void systemLanguageIsStoredOnFirstLaunchOnly() {
        // Robolectric's default English locale is stored on the first start.
        assertEquals("en", AppPreferences.getString("languageSetting", null));
        AppPreferences.putString("languageSetting", "fr");
        ((SoundControl) RuntimeEnvironment.getApplication()).onCreate();
        assertEquals("fr", AppPreferences.getString("languageSetting", null));
    }

    @Test
    @Config(qualifiers = "de")
    public void germanSystemLanguageIsStored() {
        assertEquals("de", AppPreferences.getString("languageSetting", null));
    }
}
