/*
 * Resolves the app's display name, from its label resource when there is one and otherwise from
 * the package manager.
 */
package com.mivorio.dev733682.app835404;

import android.content.Context;

/**
 * The app's identity as the screens show it: the int they keep (appLabelRes) is the resource of
 * the app's label, and getLabel turns it into text.
 */
public final class AppInfo {
	private AppInfo() {
	}

	/** The label resource of the app, 0 when its label is a plain string. */
	public static int getLabelRes(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, from the label resource that getLabelRes gave. */
	public static String getLabel(Context context, int labelRes) {
		// Both 0 and -1 count as no resource, so getString only ever sees a real id; otherwise
		// loadLabel turns the manifest label into text.
		if (labelRes != 0 && labelRes != -1) {
			return context.getString(labelRes);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
