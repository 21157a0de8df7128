/*
 * Routes a RemoteTrackInfoTask's outcome for one AudioItem back to Audio368319: a loaded
 * StreamInfo goes to showTrackInfo, while an error only keeps the response text and shows nothing.
 */
package com.mivorio.dev733682.app835404;

/**
 * Stream-status load callback for one audio item; a loaded status is handed to the activity.
 */
final class Audio368319_TrackInfoLoadListener implements RemoteTrackInfoTask.LoadListener {

    final Audio368319 activity;
    final AudioItem item;

    Audio368319_TrackInfoLoadListener(Audio368319 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo streamInfo)
    {
        // Passes the item held since construction, so each listener belongs to a single lookup.
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onTrackInfoError(String response, int errorCode)
    {
        // Codes -1 and -3 keep the response body in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = response;
                return;
        }

    }
}
