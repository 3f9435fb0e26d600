/*
 * Calls File.delete() for the first path given to execute() on a background thread and hands its
 * result to the callback on the main thread.
 */
package com.Tortera.rhoma;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the file at the given path off the main thread and reports the outcome on it. */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultCallback {
        void onResult(boolean success);
    }

    private final DeleteResultCallback callback;

    public DeleteFileTask(DeleteResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used; a missing file gives false.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
