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
        this$0.trackInfoTitle = track.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (info != null) {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        this$0.updateTrackInfoViews();
        // Set before showDialog so it works with the newly filled fields.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
