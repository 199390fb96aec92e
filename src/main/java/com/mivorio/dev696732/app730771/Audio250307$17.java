package com.mivorio.dev696732.app730771;

final class Audio250307$17 implements TrackInfoCallback {
    final Audio250307 outer;
    final AudioItem item;

    Audio250307$17(final Audio250307 audio250307, final AudioItem item) {
        super();
        this.outer = audio250307;
        this.item = item;
    }

    /**
     * Closes dialog 3, then fills the info fields. They are blanked when trackInfo is null. The
     * comment is always cleared and the description always comes from the item. The info is marked
     * loaded before dialog 2 is shown.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio250307.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoGenre = trackInfo.genre;
        }
        else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
        }
        this.outer.infoComment = "";
        this.outer.infoDescription = this.item.description;
        Audio250307.access$5100(this.outer);
        this.outer.trackInfoLoaded = true;
        Audio250307.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
