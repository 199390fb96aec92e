/*
 * Callback for fetched track details. It dismisses dialog 3, resets the activity's track fields
 * and fills them from the item and the TrackInfo, using blank strings when that is null. It then
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev696732.app730771;

final class Audio250307$17 implements TrackInfoCallback {
    final Audio250600 outer;
    final AudioItem item;

    Audio250307$17(final Audio250600 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        }
        else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are refreshed before dialog 2 opens, so the dialog shows the new values.
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
