package com.Tortera.rhoma;

/**
 * Bound to one item. Loaded metadata goes to the track info dialog for that item.
 */
final class Audio498048$16 implements MetadataFetchTask.Callback {

	Audio498048$16(Audio498048 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
	}

    @Override
    public final void onFailure(String html, int statusCode) {
        // Only status codes -3 and -1 keep the html on the activity. Any other code is ignored.
        switch (statusCode) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            return;
        }
    }

	private final Audio498048 activity;
	private final AudioItem item;
}
