/*
 * Receives the result of a stream-info lookup for one item and passes it to Audio250600: a result
 * is shown as that item's track info, and an error with code -1 or -3 stores its text in
 * lastBadStreamUrl.
 */
package com.mivorio.dev696732.app730771;

final class Audio250600$16
implements StreamInfoTask.TrackResultCallback {
    final Audio250600 outer;
    final AudioItem item;

    Audio250600$16(Audio250600 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        this.outer.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String text, int code) {
        // Codes -3 and -1 fall through past the switch to the assignment; every other code returns
        // without changing anything.
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        this.outer.lastBadStreamUrl = text;
    }
}
