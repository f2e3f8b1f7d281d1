package at.obrerix.soundcontrol.data;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;

import at.obrerix.soundcontrol.R;
import at.obrerix.soundcontrol.SoundControl;

import java.util.Locale;

public class ObrerixUtils {
	public static boolean DoDisconnect = false;
	public static boolean DidAutoDisconnect = false;
	public static boolean DidManualDisconnect = false;
	public static long roundsStarted;
	public static boolean checkRounds;
	public static boolean warningCurrentlyShowing;
	public static boolean lastRoundOBDOnline;
	public static boolean lastRoundOBDAvailable;

	/** Reads the selected language from application preferences and sets application locale */
	public static void setLocale(){
		String lang = AppPreferences.getString(AppPreferences.KEY_SETTING_LANGUAGE, "");
		if (lang.equals(SoundControl.ApplicationContext.getString(R.string.lang_english))) {
			lang = "";
		}
		else if (lang.equals(SoundControl.ApplicationContext.getString(R.string.lang_german))) {
			lang = "de";
		}
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		// noinspection deprecation
		Configuration config = SoundControl.ApplicationContext.getResources().getConfiguration();
		config.locale = locale;
		SoundControl.ApplicationContext.getResources().updateConfiguration(config, SoundControl.ApplicationContext.getResources().getDisplayMetrics());
	}

	public static int changeAlphaInColor(int colorIn, float alphaIn) {
		return Color.argb((int) (255*alphaIn), Color.red(colorIn), Color.green(colorIn), Color.blue(colorIn));
	}

	/** Convert from physical pixel to density independent pixel.
	 *
	 * @param context App context
	 * @param pxValue Pixel value to convert
	 * @return Resulting dp value
	 */
	public static int pxToDp(Context context, int pxValue) {
		float densityDpi = context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(pxValue / densityDpi);
	}

	/** Convert from density independent pixel to physical pixel.
	 *
	 * @param context App context
	 * @param dpValue Density independent pixel to convert
	 * @return Resulting physical pixel value
	 */
	public static int dpToPx(Context context, int dpValue) {
		float densityDpi = context.getResources().getDisplayMetrics().xdpi / (float) DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(dpValue * densityDpi);
	}
}
