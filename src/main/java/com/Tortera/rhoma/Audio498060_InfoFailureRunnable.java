/*
 * Closes dialog 3 on the given activity and reports with a long toast that the track info could
 * not be obtained.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

final class Audio498060_InfoFailureRunnable implements Runnable {
	final Audio498060 activity;

	Audio498060_InfoFailureRunnable(Audio498060 audio498060) {
		this.activity = audio498060;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
