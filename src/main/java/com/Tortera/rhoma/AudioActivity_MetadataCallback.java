/*
 * Callback for MetadataFetchTask bound to one item: loaded metadata goes to
 * AudioActivity.showTrackInfo together with that item, and a failure with code -3 or -1 keeps the
 * returned HTML in the activity's lastErrorHtml.
 */
package com.Tortera.rhoma;

/**
 * Metadata callback bound to one item.
 */
final class AudioActivity_MetadataCallback implements MetadataFetchTask.Callback {
	final AudioActivity outer;
final AudioItem item;

AudioActivity_MetadataCallback(AudioActivity outer, AudioItem item) {
	this.outer = outer;
	this.item = item;
}

@Override
public final void onMetadataLoaded(TrackMetadata trackMetadata) {
	AudioActivity.showTrackInfo(this.outer, this.item, trackMetadata);
}

@Override
public final void onFailure(String html, int errorStatusCode) {
	// Only codes -3 and -1 store the HTML. Other codes leave lastErrorHtml unchanged.
	if (errorStatusCode == -3) {
		this.outer.lastErrorHtml = html;
	} else if (errorStatusCode == -1) {
		this.outer.lastErrorHtml = html;
	}
}
}
