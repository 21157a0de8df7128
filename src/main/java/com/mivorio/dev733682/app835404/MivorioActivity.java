/*
 * Shared set-up for the player screens, built on AppCompatActivity. Subclasses answer the abstract
 * questions about toolbar, parent screens and analytics, and supply setContentView(). onCreate
 * calls setContentView() before it reads the support action bar. Up in the action bar leads to the
 * first listed parent. The ad hook runs in a main-thread message posted from onPostCreate.
 */
package com.mivorio.dev733682.app835404;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lets the screen set its content view, sets up the action
 * bar, and offers up navigation when the screen names parent screens. Once the screen has
 * finished its own onCreate it is told the toolbar colours, and the delayed ad load follows.
 */
public abstract class MivorioActivity extends AppCompatActivity {
	/**
	 * Bound to the looper of the thread that creates the activity, which is the main thread, so
	 * posted runnables run there.
	 */
	private final Handler handler = new Handler();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();

	/** Sets the screen's content view; called from onCreate. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// Up shows only when the screen allows it and lists at least one parent, which
				// matches the parents[0] used in onOptionsItemSelected.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable() && getParentClassNamesArray().length > 0);
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		// The screen's views exist now. -1: no preferred colour, the screen takes it from the
		// toolbar theme.
		onToolbarSwatchReady(ThemeUtils.getThemeColor(this, R.attr.colorPrimary), -1);
		// Posted instead of called directly, so the ad load runs after the current main-thread
		// message; a screen that finished in the meantime skips it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing()) {
					onDelayedAdLoad();
				}
			}
		});
	}

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/** The toolbar colours, -1 for none. */
	protected void onToolbarSwatchReady(int defaultToolbarColor, int preferredToolbarColor) {
	}

	/** Called once after onCreate, when the screen may load its ads. */
	public void onDelayedAdLoad() {
	}

	/** Ends the options menu set-up; addDefaultItems would add the base's own items, of which there are none. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		// Returns the platform default and does not use inflater or addDefaultItems.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String[] parents = getParentClassNamesArray();
		if (item.getItemId() == android.R.id.home && parents.length > 0) {
			// Up: back to the first parent screen
			Intent intent = new Intent();
			intent.setClassName(this, parents[0]);
			// CLEAR_TOP brings back an existing instance of the parent and closes the screens
			// above it; finish() ends this screen in either case.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Tells whether a screen can navigate up to a parent in the given navigation style. */
	public static class NavigationHelper {
		public NavigationHelper() {
		}

		/** Up navigation goes through the action bar, which the "material" style has. */
		public boolean canReachParent(Activity activity, String style) {
			// Only the "material" style together with a screen of this base that has at least one
			// parent qualifies; any other Activity gives false.
			return "material".equals(style) && activity instanceof MivorioActivity
					&& ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
		}
	}
}
