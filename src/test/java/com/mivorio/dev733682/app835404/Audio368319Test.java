/*
 * Runs ScreenTest's inherited tests against the Audio368319 screen. It passes that screen's class,
 * its title and track-title resources, its playlist asset and its playlist manager class name.
 */
package com.mivorio.dev733682.app835404;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio368319Test extends ScreenTest {
	public Audio368319Test() {
		super(Audio368319.class, R.string.Audio368319_activity_title, R.array.Audio368319_track_titles,
				"Audio368319_playlist.json", "com.mivorio.dev733682.app835404.Audio368319.PlaylistManager");
	}
}
