/*
 * Routes metadata fetch results to outer. A loaded result goes, together with the item, to
 * showTrackInfo. Failure codes -3 and -1 store the failing URL in lastBadUrl, and all other codes
 * are ignored.
 */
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
	public final void onMetadataLoaded(TrackMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onFailure(String url, int code) {
		switch (code) {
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
