package com.Tortera.rhoma;

/**
 * Replaces the track fields with this item's data, then shows dialog 2.
 */
final class AudioActivity$17 implements InfoCallback {
	final AudioActivity outer;
final AudioItem item;

AudioActivity$17(AudioActivity outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void onTrackInfo(TrackInfo info) {
	this.outer.removeDialog(3);
	AudioActivity.clearTrackInfo(this.outer);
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
	
	this.outer.trackShoutcast = "";
	this.outer.trackDescription = this.item.description;
	AudioActivity.updateTrackInfoViews(this.outer);
	this.outer.trackInfoVisible = true;
	// Refreshed after trackInfoVisible is set, so the state reflects visibility.
	AudioActivity.refreshTrackInfoState(this.outer);
	this.outer.showDialog(2);
}
}
