/*
 * Stores the Application itself in a static field when the process starts, so code without a
 * Context can reach one.
 */
package com.Tortera.rhoma;

import android.app.Application;
import android.content.Context;

/** The app's Application: keeps the application context for the classes that are given none. */
public class RhomaApplication extends Application {

    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }
}
