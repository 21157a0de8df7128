/*
 * Shows the track info dialog using only the item's own title and description, blanking the
 * artist, album, year and shoutcast fields left from any previous track.
 */
package com.mivorio.dev733682.app835404;

final class TrackInfoRefresher implements Runnable {
  final Audio368326 audio;
  final AudioItem item;
  
  TrackInfoRefresher(Audio368326 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(Audio368326.GETTING_TRACK_INFO_DIALOG);
    this.audio.removeDialogText();
    // The view is cleared before the fields are refilled and refreshTrackInfo runs.
    this.audio.clearTrackInfoView();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(Audio368326.TRACK_INFO_DIALOG);
  }
}
