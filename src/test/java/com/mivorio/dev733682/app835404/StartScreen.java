/*
 * The binders are registered before the activity is built, so they are in place when its setup
 * binds. runStarted() follows setup and again follows the play click, so the services each step
 * started have run before the screenshot is drawn.
 */
package com.mivorio.dev733682.app835404;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Not a test: the README's start command runs it, with the stand-in station running. It does the
 * host's part: resolves the manifest's launcher entry named by -Dscreen, launches it with the
 * playback and cache services running, plays the first track, and writes a screenshot to
 * target/<screen>.png. Robolectric's MediaPlayer takes its media facts from here, as a device
 * would find them in the files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String screen = System.getProperty("screen", "Audio368319");
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ActivityInfo entry = null;
		// Every launcher activity is checked, and the last one whose class name ends in "." plus
		// the screen name wins; if none does, entry stays null and setClassName below fails with a
		// NullPointerException.
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
			if (info.activityInfo.name.endsWith("." + screen)) {
				entry = info.activityInfo;
			}
		}
		launch.setClassName(entry.packageName, entry.name);

		// Every source reports a 90000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
		ServiceRunner host = new ServiceRunner();
		host.bind(AudioService.class, new Intent(AudioService.ACTION_START, null, app, AudioService.class));
		host.bind(AudioCacheService.class, new Intent(app, AudioCacheService.class));
		Activity activity = Robolectric.buildActivity(Class.forName(entry.name).asSubclass(Activity.class), launch).setup().get();
		host.runStarted();
		activity.findViewById(R.id.play).performClick();
		host.runStarted();

		View root = activity.getWindow().getDecorView();
		// Relies on setup having laid out the decor view; a zero width or height makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must already exist, or FileOutputStream throws.
		File file = new File("target", screen + ".png");
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(screen + " started; screenshot: " + file.getAbsolutePath());
	}
}
