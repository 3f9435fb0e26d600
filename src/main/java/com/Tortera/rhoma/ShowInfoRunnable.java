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
        Audio498064.dismissProgress(activity);
        Audio498064.refreshTrackInfo(activity);
        activity.trackTitle = item.title;
        activity.infoA = "";
        activity.infoB = "";
        activity.infoC = "";
        activity.infoD = "";
        activity.trackDescription = item.description;
        Audio498064.updateInfoViews(activity);
        activity.infoShown = true;
        activity.showDialog(2);
    }
}
