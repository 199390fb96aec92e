package com.mivorio.dev696732.app730771;

final class Audio250600$17
implements TrackInfoCallback {
    final com.mivorio.dev696732.app730771.Audio250600 this$0;
    final com.mivorio.dev696732.app730771.AudioItem track;

    Audio250600$17( com.mivorio.dev696732.app730771.Audio250600 this$0
                  , final AudioItem track
                  ) {
        this.this$0 = this$0;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.infoTitle = track.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
            this$0.infoYear = info.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoDescription = track.description;
        this$0.refreshTrackInfoViews();
        // Set before prepareTrackInfo and showDialog so they work with the newly filled fields.
        this$0.hasTrackInfo = true;
        this$0.prepareTrackInfo();
        this$0.showDialog(2);
    }
}
