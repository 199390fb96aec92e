package com.mivorio.dev696732.app730771;

final class Audio250307$18 implements Runnable {
    final Audio250600 outer;
    final AudioItem item;

    Audio250307$18(final Audio250600 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    /**
     * Fallback when no track details are available: only the title and description come from the
     * item and the other fields are blank.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
