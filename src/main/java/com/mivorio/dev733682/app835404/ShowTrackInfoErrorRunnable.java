/*
 * Runnable that closes the getting-track-info dialog on audio and shows a long toast saying track
 * info could not be fetched.
 */
package com.mivorio.dev733682.app835404;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {
  final Audio368326 audio;

  ShowTrackInfoErrorRunnable(Audio368326 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(Audio368326.GETTING_TRACK_INFO_DIALOG);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
