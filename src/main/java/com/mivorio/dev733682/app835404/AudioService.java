package com.mivorio.dev733682.app835404;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays a playlist with MediaPlayer.
 */
public class AudioService extends Service {
	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}
}
