/*
 * Runnable that, when run, closes dialog 3, clears the track-info task and the pending item, fills
 * the activity's track fields from the item's title and description only, and opens dialog 2.
 */
package com.Tortera.rhoma;

/**
 * Shows only title and description. Unlike the info callback, the pending item is cleared before the
 * fields are set.
 */
final class AudioActivity_BasicInfoRunnable implements Runnable {
	final AudioActivity outer;
final AudioItem item;

AudioActivity_BasicInfoRunnable(AudioActivity outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void run() {
	this.outer.removeDialog(3);
	AudioActivity.clearTrackInfoTask(this.outer);
	AudioActivity.clearPendingTrackInfoItem(this.outer);
	this.outer.trackTitle = this.item.title;
	// Artist, album, year and the shoutcast field are blanked so nothing from an earlier track
	// stays.
	this.outer.trackArtist = "";
	this.outer.trackAlbum = "";
	this.outer.trackYear = "";
	this.outer.trackShoutcast = "";
	this.outer.trackDescription = this.item.description;
	AudioActivity.resetTrackInfoScroll(this.outer);
	this.outer.trackInfoVisible = true;
	this.outer.showDialog(2);
}
}
