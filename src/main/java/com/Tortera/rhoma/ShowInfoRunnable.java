/*
 * Shows the info dialog for an item without fetched metadata. It clears dialog 3 and the pending
 * task, fills the title and description from the item, blanks the artist, album, genre and
 * shoutcast fields, and then opens dialog 2.
 */
package com.Tortera.rhoma;

final class ShowInfoRunnable implements Runnable {
    final Audio498064 activity;
    final AudioItem item;

    ShowInfoRunnable(Audio498064 audio498064, AudioItem audioItem) {
        activity = audio498064;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio498064.clearTrackInfoTask(activity);
        Audio498064.clearPendingTrackInfoItem(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackGenre = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio498064.resetTrackInfoScroll(activity);
        activity.infoShown = true;
        activity.showDialog(2);
    }
}
