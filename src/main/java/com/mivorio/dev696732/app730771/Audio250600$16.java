package com.mivorio.dev696732.app730771;

final class Audio250600$16
implements StreamInfoTask.TrackResultCallback {
    final com.mivorio.dev696732.app730771.Audio250600 this$0;
    final com.mivorio.dev696732.app730771.AudioItem track;

    Audio250600$16(com.mivorio.dev696732.app730771.Audio250600 audio250600, AudioItem audioItem) {
        this.this$0 = audio250600;
        this.track = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.track, shoutcastInfo);
    }

    @Override
    public final void onError(String string, int n) {
        // Only error codes -3 and -1 fall through and record the string. Every other code is
        // ignored.
        switch (n) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.this$0.lastBadHtml = string;
    }
}
