/*
 * Deletes the given paths on a worker thread, then hands one combined result to the callback on
 * the main thread.
 */
package com.mivorio.dev696732.app730771;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all of them are gone.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleteTask(final DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Starts true, so a call with no paths reports success.
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as gone if delete() succeeds or the file no longer exists, so a file
            // that is already missing does not fail the batch. Every path is still tried after a
            // failure.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
