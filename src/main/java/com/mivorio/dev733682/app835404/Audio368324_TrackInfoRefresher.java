/*
 * Runnable that shows the track-info dialog for an AudioItem with only its title and description,
 * after removing dialog 3 and the dialog text.
 */
package com.mivorio.dev733682.app835404;

final class Audio368324_TrackInfoRefresher implements Runnable {

    final Audio368319 activity;
    final AudioItem item;

    Audio368324_TrackInfoRefresher(Audio368319 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeDialogText();

        // Cleared before the fields are assigned and before refreshTrackInfo runs.
        activity.clearTrackInfoView();

        activity.trackInfoTitle = item.title;


        // Empty strings, never null, for artist, album, year and shoutcast.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
