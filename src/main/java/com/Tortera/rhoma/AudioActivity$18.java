package com.Tortera.rhoma;

/**
 * Shows only title and description. Unlike the info callback, state is refreshed before visibility
 * is set.
 */
final class AudioActivity$18 implements Runnable {
	final AudioActivity outer;
final AudioItem item;

AudioActivity$18(AudioActivity outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void run() {
	this.outer.removeDialog(3);
	AudioActivity.clearTrackInfo(this.outer);
	AudioActivity.refreshTrackInfoState(this.outer);
	this.outer.trackTitle = this.item.title;
	this.outer.trackArtist = "";
	this.outer.trackAlbum = "";
	this.outer.trackYear = "";
	this.outer.trackShoutcast = "";
	this.outer.trackDescription = this.item.description;
	AudioActivity.updateTrackInfoViews(this.outer);
	this.outer.trackInfoVisible = true;
	this.outer.showDialog(2);
}
}
