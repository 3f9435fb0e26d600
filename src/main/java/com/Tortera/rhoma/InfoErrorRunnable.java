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
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
