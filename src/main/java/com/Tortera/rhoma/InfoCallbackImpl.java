package com.Tortera.rhoma;

final class InfoCallbackImpl implements InfoCallback {
    final Audio498064 activity;
    final AudioItem item;

    InfoCallbackImpl(Audio498064 audio498064, AudioItem audioItem) {
        activity = audio498064;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first. The fields are filled before showDialog(2)
        // so the dialog shows the new values.
        activity.removeDialog(3);
        Audio498064.clearTrackInfoTask(activity);
        activity.trackTitle = item.title;
        // With no info, the three fields become empty strings rather than null. trackShoutcast is
        // always cleared.
        if (trackInfo != null) {
            activity.trackArtist = trackInfo.artist;
            activity.trackAlbum = trackInfo.album;
            activity.trackGenre = trackInfo.genre;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackGenre = "";
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio498064.resetTrackInfoScroll(activity);
        activity.infoShown = true;
        Audio498064.clearPendingTrackInfoItem(activity);
        activity.showDialog(2);
    }
}
