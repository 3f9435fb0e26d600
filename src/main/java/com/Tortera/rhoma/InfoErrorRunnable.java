/*
 * Runs against the activity to close dialog 3 and show a long toast saying the track info could
 * not be fetched.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

final class InfoErrorRunnable implements Runnable {
    final Audio498064 activity;

    InfoErrorRunnable(Audio498064 audio498064) {
        activity = audio498064;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
