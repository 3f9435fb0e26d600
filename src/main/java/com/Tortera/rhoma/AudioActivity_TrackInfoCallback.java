/*
 * InfoCallback bound to one item: onTrackInfo closes dialog 3, clears the track-info task, copies
 * the item's title and description and info's artist, album and year into the activity's track
 * fields, then clears the pending item and opens dialog 2.
 */
package com.Tortera.rhoma;

/**
 * Replaces the track fields with this item's data, then shows dialog 2.
 */
final class AudioActivity_TrackInfoCallback implements InfoCallback {
	final AudioActivity outer;
final AudioItem item;

AudioActivity_TrackInfoCallback(AudioActivity outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
	this.outer.removeDialog(3);
	AudioActivity.clearTrackInfoTask(this.outer);
	this.outer.trackTitle = this.item.title;
	
	// Null info blanks artist, album and year so the previous track's values are not shown.
	if (info != null) {
		this.outer.trackArtist = info.artist;
		this.outer.trackAlbum = info.album;
		this.outer.trackYear = info.year;
	} else {
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
	}
	
	// The shoutcast field is always blanked here, whatever info holds.
	this.outer.trackShoutcast = "";
	this.outer.trackDescription = this.item.description;
	AudioActivity.resetTrackInfoScroll(this.outer);
	this.outer.trackInfoVisible = true;
	// Unlike the Runnable fallback, the pending item is cleared after the fields are set.
	AudioActivity.clearPendingTrackInfoItem(this.outer);
	this.outer.showDialog(2);
}
}
