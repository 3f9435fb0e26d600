package com.Tortera.rhoma;

import android.os.AsyncTask;

/** The tasks behind the track-info dialog, held by a screen in one field so it can cancel them. */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
