/*
 * Fills Audio368319's trackInfo fields from the AudioItem alone and opens the dialog in a set
 * order: dialog and text removed, fields assigned, refreshTrackInfo called, showingTrackInfo set,
 * then showDialog.
 */
package com.mivorio.dev733682.app835404;

/**
 * Opens dialog 2 with only the item's title and description; every other track-info field is
 * empty.
 */
final class Audio368319_TrackInfoRefresher implements Runnable {

    final Audio368319 activity;
    final AudioItem item;

    Audio368319_TrackInfoRefresher(Audio368319 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.removeDialogText();

        // Here the view is cleared before refreshTrackInfo, whereas the listener path clears it
        // afterwards.
        activity.clearTrackInfoView();

        activity.trackInfoTitle = item.title;


        // Empty strings rather than null for the fields this path has no data for.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        // All six trackInfo fields are assigned by now, so none keeps a value from an earlier
        // item.
        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;

        activity.showDialog(2);
    }
}
