package com.mivorio.dev696732.app730771;

/**
 * Forwards stream-info results to the activity. Only status codes -3 and -1 record the stream
 * as bad; other codes are dropped.
 */
final class Audio250307$16 implements StreamInfoTask.TrackResultCallback {
    final Audio250600 outer;
    final AudioItem item;

    Audio250307$16(final Audio250600 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo loadResult) {
        this.outer.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(final String text, final int code) {
        if (code == -3 || code == -1) {
            this.outer.lastBadStreamUrl = text;
        }
    }
}
