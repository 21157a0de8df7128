/*
 * TrackInfoListener for one AudioItem: removes dialog 3 and the dialog text, fills Audio368319's
 * trackInfo fields and opens dialog 2.
 */
package com.mivorio.dev733682.app835404;

final class Audio368324_TrackInfoResultCallback implements TrackInfoListener {

    final Audio368319 activity;
    final AudioItem item;

    Audio368324_TrackInfoResultCallback(Audio368319 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result)
    {
        activity.removeDialog(3);

        activity.removeDialogText();

        activity.trackInfoTitle = item.title;

        // With a result, artist, album and year come from it unchanged, nulls included; without
        // one they are empty strings.
        if (result != null) {

            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;

        } else {

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }

        // Shoutcast is emptied whatever the result holds, and title and description always come
        // from the item.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoView();

        activity.showDialog(2);
    }
}
