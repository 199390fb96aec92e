/*
 * Fills Audio250600's track-info fields for one item and opens dialog 2 after removing dialog 3.
 * Title and description come from the item, and artist, album and year from the TrackInfo.
 */
package com.mivorio.dev696732.app730771;

final class Audio250600$17
implements TrackInfoCallback {
    final Audio250600 outer;
    final AudioItem item;

    Audio250600$17( Audio250600 outer
                  , final AudioItem item
                  ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year set to empty strings, so
        // no values from an earlier track remain.
        if (info != null) {
            outer.trackInfoArtist = info.artist;
            outer.trackInfoAlbum = info.album;
            outer.trackInfoYear = info.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // Set before showDialog so it works with the newly filled fields.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
