/*
 * Does the same swap of dialog 3 for dialog 2, but reaches the activity's request, pending item
 * and scroll state through static helpers on Audio498058 that take the activity as an argument.
 * The activity's fields are written directly.
 */
package com.Tortera.rhoma;

/**
 * Fallback that shows the track info dialog using only the item's title and description.
 */
final class Audio498058_BasicInfoRunnable implements Runnable {
    final Audio498058 activity;
    final AudioItem item;

    Audio498058_BasicInfoRunnable(final Audio498058 activity, final AudioItem item) {

        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio498058.cancelTrackInfoRequest(this.activity);
        // Unlike the info callback, the pending item is cleared before the fields are filled.
        Audio498058.clearPendingItem(this.activity);
        this.activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast become empty strings rather than null, so the dialog
        // never sees values left from an earlier item.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        Audio498058.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
