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
        // Dialog 3 is removed first. The fields are filled before updateInfoViews and
        // showDialog(2) so the dialog shows the new values.
        activity.removeDialog(3);
        Audio498064.dismissProgress(activity);
        activity.trackTitle = item.title;
        // With no info, the three fields become empty strings rather than null. infoD is always
        // cleared.
        if (trackInfo != null) {
            activity.infoA = trackInfo.artist;
            activity.infoB = trackInfo.album;
            activity.infoC = trackInfo.genre;
        } else {
            activity.infoA = "";
            activity.infoB = "";
            activity.infoC = "";
        }
        activity.infoD = "";
        activity.trackDescription = item.description;
        Audio498064.updateInfoViews(activity);
        activity.infoShown = true;
        Audio498064.refreshTrackInfo(activity);
        activity.showDialog(2);
    }
}
