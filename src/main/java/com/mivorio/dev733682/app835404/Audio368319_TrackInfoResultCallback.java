/*
 * TrackInfoListener for one AudioItem on Audio368319, where the item supplies title and
 * description and the lookup result supplies only artist, album and year.
 */
package com.mivorio.dev733682.app835404;

/**
 * Fills the activity's track-info fields from a lookup result, removes dialog 3 and opens dialog
 * 2.
 */
final class Audio368319_TrackInfoResultCallback implements TrackInfoListener {

    final Audio368319 activity;
    final AudioItem item;

    Audio368319_TrackInfoResultCallback(Audio368319 activity, AudioItem item)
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

        // A null result leaves artist, album and year empty rather than null. Title and
        // description always come from the item.
        if (result != null) {

            // Copied as they are, so a tag missing from the result, which AudioMetadata gives as
            // null, stays null here.
            activity.trackInfoArtist = result.artist;
            activity.trackInfoAlbum = result.album;
            activity.trackInfoYear = result.year;

        } else {

            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        }

        // Shoutcast is always emptied on this path, whatever the result holds.
        activity.trackInfoShoutcast = "";

        activity.trackInfoDescription = item.description;

        activity.refreshTrackInfo();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoView();

        activity.showDialog(2);
    }
}
