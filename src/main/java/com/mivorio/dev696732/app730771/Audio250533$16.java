package com.mivorio.dev696732.app730771;

final class Audio250533$16
  implements StreamInfoTask.TrackResultCallback
{
  final Audio250600 outer;
  final AudioItem item;

  Audio250533$16(Audio250600 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String text, int code)
  {
    // Only error codes -3 and -1 store the URL in lastBadStreamUrl. Any other code leaves the
    // earlier value in place.
    if ((code == -3) || (code == -1))
      this.outer.lastBadStreamUrl = text;
  }
}
