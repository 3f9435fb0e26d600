/*
 * Closes the track-info progress dialog on outer and shows a long toast saying track info could
 * not be fetched.
 */
package com.Tortera.rhoma;

import android.widget.Toast;

final class InfoFailureToast implements Runnable {

	private final Audio498053 outer;
	
	InfoFailureToast(final Audio498053 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio498053.DIALOG_GET_TRACK_INFO);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
