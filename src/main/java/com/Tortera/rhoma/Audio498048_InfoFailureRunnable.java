/*
 * Holds only the activity and runs on it. Unlike the info runnables, it leaves the track info
 * task, the pending item, the track fields and showingTrackInfo as they were.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio498048_InfoFailureRunnable implements Runnable {

    Audio498048_InfoFailureRunnable(Audio498048 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final private Audio498048 activity;
}
