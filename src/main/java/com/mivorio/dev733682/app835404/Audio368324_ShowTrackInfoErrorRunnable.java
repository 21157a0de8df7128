/*
 * Runnable that ends a failed track-info lookup on an Audio368319 activity: dialog 3 is removed
 * and a long toast reports that the info could not be fetched.
 */
package com.mivorio.dev733682.app835404;

import android.widget.Toast;

final class Audio368324_ShowTrackInfoErrorRunnable implements Runnable {

    final Audio368319 activity;

    Audio368324_ShowTrackInfoErrorRunnable(Audio368319 activity)
    {
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
