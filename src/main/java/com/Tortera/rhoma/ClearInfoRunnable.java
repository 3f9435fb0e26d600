/*
 * Closes the track-info progress dialog and spinner, then shows DIALOG_SHOW_TRACK_INFO for an item
 * with only its own title and description. The artist, album, year and shoutcast fields are left
 * blank. It clears the previous state before setting the fields, then resets the scroll and sets
 * showingTrackInfo.
 */
package com.Tortera.rhoma;

final class ClearInfoRunnable implements Runnable {

    private final Audio498053 outer;
    private final AudioItem item;
    
    ClearInfoRunnable(final Audio498053 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio498053.DIALOG_GET_TRACK_INFO);
        outer.hideRefreshSpinner();
        outer.clearPreviousState();
        // Show only the item's own title and description, without stream metadata.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio498053.DIALOG_SHOW_TRACK_INFO);
    }
}
