/*
 * Turns an info lookup result for one item into the activity's info dialog. It removes dialog 3,
 * clears the fetch task, takes title and description from the item and artist, album and genre
 * from the result, and blanks the shoutcast text. It then resets the scroll to the top and marks
 * the dialog as showing before opening dialog 2.
 */
package com.Tortera.rhoma;

final class Audio498060_TrackInfoCallback implements InfoCallback {
	final Audio498060 activity;
	final AudioItem item;

	Audio498060_TrackInfoCallback(Audio498060 audio498060, AudioItem audioItem) {
		this.activity = audio498060;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.activity.removeDialog(3);
		Audio498060.clearTrackInfoTask(this.activity);
		this.activity.infoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and genre left blank.
		if (info != null) {
			this.activity.infoArtist = info.artist;
			this.activity.infoAlbum = info.album;
			this.activity.infoGenre = info.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		Audio498060.resetTrackInfoScroll(this.activity);
		this.activity.showingInfoDialog = true;
		// Here the pending item is cleared after the fields are set, unlike the Runnable fallback,
		// which clears it before.
		Audio498060.clearPendingTrackInfoItem(this.activity);
		this.activity.showDialog(2);
	}
}
