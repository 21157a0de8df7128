/*
 * Forwards remote track info results to audio: a loaded StreamInfo is shown for the item, and
 * failures only record the returned html.
 */
package com.mivorio.dev733682.app835404;

final class TrackInfoLoadListener implements RemoteTrackInfoTask.LoadListener {
  final Audio368326 audio;
  final AudioItem item;
  
  TrackInfoLoadListener(Audio368326 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfoLoaded(StreamInfo streamInfo) {
    this.audio.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onTrackInfoError(String html, int errorCode) {
    // Only codes -1 and -3 keep the html in lastBadHtml; any other code is ignored and no dialog
    // is touched.
    switch (errorCode) {
    case -3:
    case -1:
      this.audio.lastBadHtml = html;
      break;
    }
  }
}
