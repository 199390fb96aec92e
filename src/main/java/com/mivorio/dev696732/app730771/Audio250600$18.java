package com.mivorio.dev696732.app730771;

final class Audio250600$18
implements Runnable {
    final Audio250600 this$0;
    final AudioItem track;

    Audio250600$18(Audio250600 audio250600, AudioItem audioItem) {
        this.this$0 = audio250600;
        this.track = audioItem;
    }

    @Override
    public final void run() {
        // Opens dialog 2 with only the track's own title and description. Artist, album, year and
        // comment are left empty.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = this.track.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.track.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
