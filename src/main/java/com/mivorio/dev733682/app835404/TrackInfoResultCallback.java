/*
 * Fills audio's track info fields from a lookup result and shows the track info dialog; title and
 * description always come from the item, and a null result leaves artist, album and year empty.
 */
package com.mivorio.dev733682.app835404;

final class TrackInfoResultCallback implements TrackInfoListener {
  final Audio368326 audio;
  final AudioItem item;
  
  TrackInfoResultCallback(Audio368326 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.audio.removeDialog(Audio368326.GETTING_TRACK_INFO_DIALOG);
    this.audio.removeDialogText();
    this.audio.trackInfoTitle = this.item.title;
    if (trackInfo == null) {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } else {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.refreshTrackInfo();
    this.audio.showingTrackInfo = true;
    // Unlike TrackInfoRefresher, the view is cleared after refreshTrackInfo, just before the
    // dialog is shown.
    this.audio.clearTrackInfoView();
    this.audio.showDialog(Audio368326.TRACK_INFO_DIALOG);
  }
}
