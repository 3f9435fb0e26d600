package com.Tortera.rhoma;

import android.widget.Toast;

final class Audio498060$19 implements Runnable {
	final Audio498060 activity;

	Audio498060$19(Audio498060 audio498060) {
		this.activity = audio498060;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
	}
}
