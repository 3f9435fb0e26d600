/*
 * Takes a TrackInfo result and closes the progress dialog and spinner. It then fills outer's
 * track-info fields from the item and the result and shows the track-info dialog.
 */
package com.Tortera.rhoma;

final class InfoResultCallback implements InfoCallback {

    private final Audio498053 outer;
    private final AudioItem item;
    
    InfoResultCallback(final Audio498053 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    /**
     * A null trackInfo still shows dialog 2, with blank artist, album and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(Audio498053.DIALOG_GET_TRACK_INFO);
        outer.hideRefreshSpinner();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set after resetTrackInfoScroll() and before dialog 2 is shown.
        outer.showingTrackInfo = true;
        // Unlike ClearInfoRunnable, clearPreviousState runs here after the fields are set, just
        // before the dialog is shown.
        outer.clearPreviousState();
        outer.showDialog(Audio498053.DIALOG_SHOW_TRACK_INFO);
    }
}
