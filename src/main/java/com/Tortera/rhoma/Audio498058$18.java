package com.Tortera.rhoma;

/**
 * Fallback that shows the track info dialog using only the item's title and description.
 */
final class Audio498058$18 implements Runnable {
    final Audio498058 activity;
    final AudioItem item;

    Audio498058$18(final Audio498058 activity, final AudioItem item) {

        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio498058.cancelTrackInfoRequest(this.activity);
        // Unlike the info callback, the dialog is prepared before the fields are filled.
        Audio498058.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        Audio498058.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
