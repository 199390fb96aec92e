package com.mivorio.dev696732.app730771;

final class Audio250487$16
  implements StreamInfoTask.TrackResultCallback
{
  final Audio250600 outer;
  final AudioItem item;

  Audio250487$16(Audio250600 paramAudio250487, AudioItem paramAudioItem)
  {
    this.outer = paramAudio250487;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.outer.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the URL in lastBadHtml. Any other code leaves the
    // earlier value in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.outer.lastBadHtml = paramString;
  }
}
