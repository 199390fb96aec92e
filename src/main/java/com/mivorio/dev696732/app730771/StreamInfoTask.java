package com.mivorio.dev696732.app730771;

// SKELETON: to be written for real
class StreamInfoTask extends MetadataTask<String, ShoutcastInfo> {
    interface INFO_LISTENER {
        void onInfoLoaded(ShoutcastInfo info, String html);
        void onInfoNotLoaded(String html);
    }

    interface TrackResultCallback {
        void onResult(ShoutcastInfo info);
        void onError(String text, int code);
    }

    StreamInfoTask(final INFO_LISTENER listener) {
    }

    @Override
    protected ShoutcastInfo doInBackground(final String... urls) { return null; }
}
