/*
 * Shows the track info dialog using only the item's own title and description. It dismisses the
 * metadata dialog, clears the pending task and item on outer, and blanks artist, album, year and
 * shoutcast. It then resets the scroll and opens the dialog.
 */
package com.Tortera.rhoma;

final class ShowBasicInfoRunnable implements Runnable {
	final Audio498055 outer;
	final AudioItem item;
	
	ShowBasicInfoRunnable(
			Audio498055 outer, 
			AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(Audio498055.DIALOG_GETTING_METADATA);
		outer.clearMetadataTask();
		outer.clearPendingTrackInfoItem();
			outer.trackTitle = item.title;
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio498055.DIALOG_TRACK_INFO);
	}
}
