/*
 * Resolves colour values for the current theme by reading the shared Callback.isDarkModeTheme code
 * on each call, with nothing cached, so a change to that code affects the very next lookup. White
 * and black are fixed. Accent, the 50 accent variant, title and background each choose among dark,
 * grey, blue and classic resources.
 */
package lantevik.single.radio.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

import lantevik.single.radio.R;
import lantevik.single.radio.callback.Callback;

public class ColorUtils {
	
	public static int colorWhite(Context context) {
		return ContextCompat.getColor(context, R.color.white);
	}
	
	public static int colorBlack(Context context) {
		return ContextCompat.getColor(context, R.color.black);
	}

	public static int colorAccent(Context context) {
		// Codes map as 1 dark, 2 blue, 3 grey, as the styles do. Any other value, including the default 0 in
		// Callback, uses classic.
		if (Callback.isDarkModeTheme == AppCompat.SPLASH()) {
			return ContextCompat.getColor(context, R.color.md_dark_accent);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT_N()) {
            return ContextCompat.getColor(context, R.color.md_grey_accent);
        } else if (Callback.isDarkModeTheme == AppCompat.COMPAT()) {
            return ContextCompat.getColor(context, R.color.md_blue_accent);
        } else {
			return ContextCompat.getColor(context, R.color.md_classic_accent);
		}
	}
	/**
	 * Uses the same code mapping as colorAccent, applied to the _50 colour resources.
	 */
	public static int colorAccent50(Context context) {
		if (Callback.isDarkModeTheme == AppCompat.SPLASH()) {
			return ContextCompat.getColor(context, R.color.md_dark_accent_50);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT_N()) {
			return ContextCompat.getColor(context, R.color.md_grey_accent_50);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT()) {
			return ContextCompat.getColor(context, R.color.md_blue_accent_50);
		} else {
			return ContextCompat.getColor(context, R.color.md_classic_accent_50);
		}
	}

	/**
	 * Example: with isDarkModeTheme set to 3, the first test fails, the second matches, and the
	 * grey title colour is returned.
	 */
	public static int colorTitle(Context context) {
		if (Callback.isDarkModeTheme == AppCompat.SPLASH()) {
			return ContextCompat.getColor(context, R.color.md_dark_title);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT_N()) {
			return ContextCompat.getColor(context, R.color.md_grey_title);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT()) {
			return ContextCompat.getColor(context, R.color.md_blue_title);
		} else {
			return ContextCompat.getColor(context, R.color.md_classic_title);
		}
	}
	/**
	 * The codes are tested in the order 1, 3, 2. Because they are distinct, the order does not
	 * change the result.
	 */
	public static int colorBackground(Context context) {
		if (Callback.isDarkModeTheme == AppCompat.SPLASH()) {
			return ContextCompat.getColor(context, R.color.md_dark_background);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT_N()) {
			return ContextCompat.getColor(context, R.color.md_grey_background);
		} else if (Callback.isDarkModeTheme == AppCompat.COMPAT()) {
			return ContextCompat.getColor(context, R.color.md_blue_background);
		} else {
			return ContextCompat.getColor(context, R.color.md_classic_background);
		}
	}
}
