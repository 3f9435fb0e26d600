/*
 * Static ad calls whose bodies do nothing.
 */
package com.Tortera.rhoma;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad calls: it loads no ads, so the screens' ad layout stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would show a content ad in the layout; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would refresh the ads shown; there are none. */
    public static void refresh() {
    }
}
