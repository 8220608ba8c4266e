package com.telnono.free.muslimdailypro;

final class Audio365866$16
  implements RemoteTrackInfoTask.Listener
{
  final Audio365866 activity;
  final AudioItem item;

  Audio365866$16(Audio365866 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onError(String url, int errorCode)
  {
    // Only error codes -3 and -1 record the URL as lastFailedUrl; other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.activity.lastFailedUrl = url;
  }

  @Override
  public final void onResult(ShoutcastStatus status)
  {
    this.activity.showTrackInfo(this.item, status);
  }
}
