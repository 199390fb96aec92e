package com.mivorio.dev696732.app730771;

import android.os.AsyncTask;

// SKELETON: to be written for real
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }
    FileDeleteTask(final DeleteCallback callback) { }
    @Override
    protected Boolean doInBackground(final String... paths) { return false; }
}
