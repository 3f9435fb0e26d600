/*
 * Swaps dialog 3 for dialog 2 on the activity. It first drops the running track info task and the
 * pending item. It then copies the title and description from the item and sets artist, album,
 * year and shoutcast to empty strings rather than null. Last, it resets the track info scroll and
 * sets showingTrackInfo before dialog 2 is shown.
 */
package com.Tortera.rhoma;

/**
 * Shows track info holding only the item's title and description. Here the pending item is cleared
 * before the fields are set.
 */
final class Audio498048_BasicInfoRunnable implements Runnable {

    Audio498048_BasicInfoRunnable(Audio498048 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoTask();
        activity.clearPendingTrackInfoItem();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final private Audio498048 activity;
    final private AudioItem item;
}
