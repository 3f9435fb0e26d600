/*
 * Forwards a MetadataFetchTask result to the activity. On success it calls showTrackInfo with the
 * bound item and the metadata. On failure it may keep the failing uri in lastBadHtml.
 */
package com.Tortera.rhoma;

/**
 * Bound to one item. Loaded metadata goes to the track info dialog for that item.
 */
final class Audio498050_MetadataCallback implements MetadataFetchTask.Callback {

	Audio498050_MetadataCallback(Audio498050 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
	}

    @Override
    public final void onFailure(String uri, int statusCode) {
        // Only status codes -3 and -1 keep the uri on the activity. Any other code is ignored.
        switch (statusCode) {
        case -3:
        case -1:
            // The return only ends the switch, and no failure code opens a dialog or shows a toast
            // here.
            activity.lastBadHtml = uri;
            return;
        }
    }

	private final Audio498050 activity;
	private final AudioItem item;
}
