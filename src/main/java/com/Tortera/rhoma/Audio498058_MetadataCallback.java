/*
 * Passes a MetadataFetchTask success straight to showTrackInfo with the bound item. On failure
 * nothing is shown, and at most the text given with the failure is stored in the activity's
 * lastBadHtml.
 */
package com.Tortera.rhoma;

/**
 * Metadata callback bound to one activity and one item.
 */
final class Audio498058_MetadataCallback implements MetadataFetchTask.Callback {
    final Audio498058 activity;
    final AudioItem item;

    Audio498058_MetadataCallback(final Audio498058 activity, final AudioItem item) {

        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.item, trackMetadata);
    }

    @Override
    public final void onFailure(final String lastBadHtml, final int code) {
        // Only failure codes -3 and -1 keep the HTML. Other codes are ignored.
        if (code == -3 || code == -1) {
            // A later failure with code -3 or -1 overwrites any value stored earlier.
            this.activity.lastBadHtml = lastBadHtml;
        }
    }
}
