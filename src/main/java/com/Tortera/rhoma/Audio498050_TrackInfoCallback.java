/*
 * Receives an InfoCallback result for one item and rebuilds the activity's track info state from
 * it. Title and description always come from the item, while artist, album and year come from the
 * result.
 */
package com.Tortera.rhoma;

/**
 * Fills the activity's track fields from the item and the result, then swaps dialog 3 for dialog
 * 2.
 */
final class Audio498050_TrackInfoCallback implements InfoCallback {

	Audio498050_TrackInfoCallback(Audio498050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.clearTrackInfoTask();
		activity.trackInfoTitle = item.title;
		// A null result leaves those three fields as empty strings, and showDialog(2) is still
		// called with the item's title and description.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearPendingTrackInfoItem();
		activity.showDialog(2);
	}

	private final Audio498050 activity;
	private final AudioItem item;
}
