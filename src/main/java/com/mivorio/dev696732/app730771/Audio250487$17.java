package com.mivorio.dev696732.app730771;

final class Audio250487$17
  implements TrackInfoCallback
{
  final Audio250600 outer;
  final AudioItem item;

  Audio250487$17(Audio250600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Dialog 3 is closed before dialog 2 opens. A null TrackInfo still opens the dialog, with
   * artist, album and year set to empty rather than left over.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
