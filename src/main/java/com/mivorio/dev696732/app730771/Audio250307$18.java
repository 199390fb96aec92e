package com.mivorio.dev696732.app730771;

final class Audio250307$18 implements Runnable {
    final Audio250307 outer;
    final AudioItem item;

    Audio250307$18(final Audio250307 audio250307, final AudioItem item) {
        super();
        this.outer = audio250307;
        this.item = item;
    }

    /**
     * Fallback when no track details are available: only the title and description come from the
     * item and the other fields are blank. Unlike the track-info callback, access$5500 runs before
     * the fields are set.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio250307.access$5300(this.outer);
        Audio250307.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoGenre = "";
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio250307.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        this.outer.showDialog(2);
    }
}
