/*
 * Static helpers that read the app's label resource from ApplicationInfo and turn a string
 * resource into text; the private constructor means the class is never instantiated.
 */
package com.Tortera.rhoma;

import android.content.Context;

/** The app's name, as the screens show it when a text has nothing else to name. */
public final class AppResources {

    private AppResources() {
    }

    /** The resource of the app's own label: the name shown by default. */
    public static int getAppNameRes(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name held by a string resource (getAppNameRes gives the app's label). */
    public static String getAppName(Context context, int nameRes) {
        return context.getString(nameRes);
    }
}
