/*
 * Static-only ad helper whose calls return without any effect.
 */
package com.mivorio.dev733682.app835404;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this program: it shows no ads. The banner
 * area stays in the layouts, empty.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load a banner into adLayout; the stand-in leaves it empty. */
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	/** Would reload the ads when a screen returns; the stand-in has none. */
	public static void reload() {
	}
}
