package com.Tortera.rhoma;

final class TrackInfoDialogCallback implements InfoCallback {
	final Audio498055 outer;
	final AudioItem item;
	
	TrackInfoDialogCallback(
			Audio498055 outer, 
			AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(Audio498055.DIALOG_GETTING_METADATA);
		outer.clearMetadataTask();
			// Fields are set between the two resets so the views show only this item's values;
			// missing tags become empty strings rather than earlier values.
			outer.trackTitle = item.title;
			
			if (trackInfo != null) {
				outer.trackArtist = trackInfo.artist;
				outer.trackAlbum = trackInfo.album;
				outer.trackYear = trackInfo.year;
			} else {
				outer.trackArtist = "";
				outer.trackAlbum = "";
				outer.trackYear = "";
			}
			
			outer.trackShoutcast = "";
			outer.trackDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingTrackInfoItem();
		outer.showDialog(Audio498055.DIALOG_TRACK_INFO);
	}
}
