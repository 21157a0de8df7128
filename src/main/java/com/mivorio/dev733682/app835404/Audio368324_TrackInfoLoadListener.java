/*
 * Lookup callback for one AudioItem on Audio368319: a loaded StreamInfo goes to showTrackInfo
 * together with that item.
 */
package com.mivorio.dev733682.app835404;

final class Audio368324_TrackInfoLoadListener implements RemoteTrackInfoTask.LoadListener {

    final Audio368319 activity;
    final AudioItem item;

    Audio368324_TrackInfoLoadListener(Audio368319 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo streamInfo)
    {
        activity.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onTrackInfoError(String response, int errorCode)
    {
        // Errors -1 and -3 store the response in lastBadHtml; any other code is dropped and
        // nothing is shown.
        switch (errorCode) {
            case -3:
            case -1:
                activity.lastBadHtml = response;
                return;
        }

    }
}
