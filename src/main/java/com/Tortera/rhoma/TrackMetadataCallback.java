/*
 * Passes the result of a metadata fetch for one item to the activity. On success, the item and
 * metadata go to Audio498064.showTrackInfo; on failure nothing is shown, and the uri may only be
 * stored in lastBadHtml.
 */
package com.Tortera.rhoma;

final class TrackMetadataCallback implements MetadataFetchTask.Callback {
    final Audio498064 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio498064 audio498064, AudioItem audioItem) {
        activity = audio498064;
        item = audioItem;
    }

    // Only failure codes -1 and -3 keep the uri.
    private void performActionOnFailure(String uri, int code) {
        switch (code) {
        case -1:
        case -3:
            activity.lastBadHtml = uri;
            return;
        default:
            return;
        }
    }
    
	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		Audio498064.showTrackInfo(activity, item, trackMetadata);
	}

	@Override
	public final void onFailure(String uri, int status) {
		this.performActionOnFailure(uri, status);
	}
	
}
