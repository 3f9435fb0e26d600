/*
 * Fills the activity's info fields from the item alone and opens dialog 2. Dialog 3 is removed and
 * the fetch task and pending item are cleared first, and the scroll offset is reset so the dialog
 * opens at the top, with showingInfoDialog marking it as showing.
 */
package com.Tortera.rhoma;

final class Audio498060_BasicInfoRunnable implements Runnable {
	final Audio498060 activity;
	final AudioItem item;

	Audio498060_BasicInfoRunnable(Audio498060 audio498060, AudioItem audioItem) {
		this.activity = audio498060;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback that opens dialog 2 with only the title and description set. Artist, album,
		// genre and shoutcast are left blank.
		this.activity.removeDialog(3);
		Audio498060.clearTrackInfoTask(this.activity);
		Audio498060.clearPendingTrackInfoItem(this.activity);
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoShoutcast = "";
		this.activity.infoDescription = this.item.description;
		Audio498060.resetTrackInfoScroll(this.activity);
		this.activity.showingInfoDialog = true;
		this.activity.showDialog(2);
	}
}
