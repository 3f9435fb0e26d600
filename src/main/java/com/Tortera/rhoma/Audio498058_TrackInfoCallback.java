/*
 * Finishes one track-info request for an Audio498058 screen, since the activity and item are fixed
 * at construction. When the TrackInfo result arrives, it closes progress dialog 3 and cancels the
 * request through the activity. It then copies the item's title and description, plus the fetched
 * artist, album and year, into the activity's trackInfo fields, and opens dialog 2 to display
 * them.
 */
package com.Tortera.rhoma;

final class Audio498058_TrackInfoCallback implements InfoCallback {
    final Audio498058 activity;
    final AudioItem item;

    Audio498058_TrackInfoCallback(final Audio498058 activity, final AudioItem item) {

        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the fetched info.
        this.activity.removeDialog(3);
        Audio498058.cancelTrackInfoRequest(this.activity);
        this.activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank. Title and description always come
        // from the item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every result, whatever the fetch returned.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = item.description;
        // The scroll is reset before the dialog is shown, so it opens at the top.
        Audio498058.resetTrackInfoScroll(this.activity);
        this.activity.showingTrackInfo = true;
        Audio498058.clearPendingItem(this.activity);
        this.activity.showDialog(2);
    }
}
