/*
 * Touches only dialog 3 and the toast. The track info request, the pending item and the track
 * fields on Audio498058 are left as they were.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audio498058_InfoFailureRunnable implements Runnable {
    final Audio498058 activity;

    Audio498058_InfoFailureRunnable(final Audio498058 activity) {

        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
