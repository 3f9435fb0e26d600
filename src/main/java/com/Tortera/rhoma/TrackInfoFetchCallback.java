package com.Tortera.rhoma;

final class TrackInfoFetchCallback implements MetadataFetchTask.Callback {
	final Audio498055 outer;
	final AudioItem item;
	
	TrackInfoFetchCallback(
			Audio498055 outer, 
			AudioItem item
	) {
		this.outer = outer;
		this.item = item;
	}
	
	// MetadataFetchTask.Callback methods
	@Override
	public final void onMetadataLoaded(TrackMetadata trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onFailure(String url, int mp3DownloadStatus) {
		// Statuses -3 and -1 both record the URL as lastBadUrl; every other status leaves
		// lastBadUrl unchanged.
		switch (mp3DownloadStatus) {
			case -3 : {
				outer.lastBadUrl = url;
				
				return;
			}
			case -1 : {
				outer.lastBadUrl = url;
				
				return;
			}
			default : {
				// Any other status is ignored
				return;
			}
		}
	}
}
