/*
 * Passes loaded metadata with its item to outer.showTrackInfoDialog, and on failure keeps the
 * returned html for some reason codes.
 */
package com.Tortera.rhoma;

final class MetadataCallback implements MetadataFetchTask.Callback {

	private final Audio498053 outer;
	private final AudioItem item;
	
	MetadataCallback(final Audio498053 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
		outer.showTrackInfoDialog(item, trackMetadata);
	}

	@Override
	public final void onFailure(final String html, final int reasonCode) {
		// Only codes -3 and -1 store the html in lastBadHtml; any other code is ignored, and no
		// failure shows anything here.
		switch (reasonCode) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
