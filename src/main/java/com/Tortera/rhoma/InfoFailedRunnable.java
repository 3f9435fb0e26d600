/*
 * When run, removes the metadata progress dialog from outer and shows a long toast saying that
 * track info could not be obtained.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

final class InfoFailedRunnable implements Runnable {
	final Audio498055 outer;

	InfoFailedRunnable(Audio498055 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio498055.DIALOG_GETTING_METADATA);
		Toast.makeText(
				outer, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
		).show();
	}
}
