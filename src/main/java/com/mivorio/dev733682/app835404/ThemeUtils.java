/*
 * Static helpers that read single attributes, either from a context's theme or from a Theme built
 * out of a style resource. getThemeStyle produces the kind of Theme that getToolbarColor and
 * getInactiveTint read. Each TypedArray is recycled in finally, so it is released even when
 * reading it throws.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme or from a theme style such as the toolbar
 * theme.
 */
public final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The colour a theme attribute holds (the default colour of a colour list). */
	public static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] { attr });
		try {
			// Black is returned when the theme does not set the attribute.
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/** The resource a theme attribute points at, 0 when it points at none. */
	public static int resolveAttribute(Context context, int attr) {
		TypedValue value = new TypedValue();
		// With true, attribute references are followed to the final value, so resourceId names the
		// resource at the end of the chain.
		if (context.getTheme().resolveAttribute(attr, value, true)) {
			return value.resourceId;
		}
		return 0;
	}

	/** A theme built from the style resId. */
	public static Resources.Theme getThemeStyle(Context context, int resId) {
		Resources.Theme theme = context.getResources().newTheme();
		// Passing true lets the style's values replace any already present in the new, otherwise
		// empty theme.
		theme.applyStyle(resId, true);
		return theme;
	}

	/** The colour of text and icons on a toolbar of this theme. */
	public static int getToolbarColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		try {
			// White is the fallback when the theme sets no primary text colour.
			return values.getColor(0, Color.WHITE);
		} finally {
			values.recycle();
		}
	}

	/** activeColor dimmed by the theme's disabled alpha, for controls that are off. */
	public static int getInactiveTint(Resources.Theme theme, int activeColor) {
		TypedArray values = theme.obtainStyledAttributes(new int[] { android.R.attr.disabledAlpha });
		try {
			// 0.5 is used when the theme does not define disabledAlpha.
			float alpha = values.getFloat(0, 0.5f);
			// Only the alpha channel is scaled, and red, green and blue are kept. For example, an
			// opaque colour (alpha 255) with the fallback 0.5 gets alpha round(127.5) = 128.
			return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor),
					Color.green(activeColor), Color.blue(activeColor));
		} finally {
			values.recycle();
		}
	}
}
