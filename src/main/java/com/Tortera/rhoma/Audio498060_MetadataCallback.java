/*
 * Receives a MetadataFetchTask's outcome for one item. Loaded metadata goes with that item to
 * Audio498060.showTrackInfo, while a failure only records its data in the activity's lastBadHtml,
 * and only for some codes.
 */
package com.Tortera.rhoma;

final class Audio498060_MetadataCallback implements MetadataFetchTask.Callback {
	final Audio498060 activity;
	final AudioItem item;

	Audio498060_MetadataCallback(Audio498060 audio498060, AudioItem audioItem) {
		this.activity = audio498060;
		this.item = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		Audio498060.showTrackInfo(this.activity, this.item, trackMetadata);
	}

	@Override
	public final void onFailure(String data, int code) {
		// For codes -3 and -1 the failure data is kept in lastBadHtml. Every other code is
		// ignored.
		switch (code) {
			case -3:
			case -1:
				this.activity.lastBadHtml = data;
				return;
			default:
				return;
		}
	}
}
