/*
 * Runnable that closes dialog 3 and shows the unable_to_get_track_info string as a long toast,
 * with the activity as the toast's context.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

final class AudioActivity_InfoFailureRunnable implements Runnable {
	
	final AudioActivity outer;

AudioActivity_InfoFailureRunnable(AudioActivity outer) {
	this.outer = outer;
}

@Override
public final void run() {
	// Removes dialog 3 as the other outcomes do, then reports the failure.
	this.outer.removeDialog(3);
	Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
