/*
 * Fills the outer activity's track-info fields from one AudioItem, blanking artist, album, year
 * and stream text, then refreshes the views, marks track info as showing and swaps dialog 3 for
 * dialog 2.
 */
package com.mivorio.dev696732.app730771;

final class Audio250533$18
  implements Runnable
{
  final Audio250600 outer;
  final AudioItem item;

  Audio250533$18(Audio250600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Opens dialog 2 with only the item's title and description.
   */
  @Override
  public final void run()
  {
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
