/*
 * AsyncTask that deletes the paths it is executed with on a background thread, then hands the
 * combined result to its callback on the main thread.
 */
package com.galladex.umahkhoir;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells whether all of them went.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onFinished(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            // delete() comes first so every path is tried even after a failure; one failed or
            // missing file makes the result false, and an empty path list gives true.
            success = new File(path).delete() && success;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onFinished(success);
    }
}
