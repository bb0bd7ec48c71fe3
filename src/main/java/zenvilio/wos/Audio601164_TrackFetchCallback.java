/*
 * Delivers a remote lookup's outcome to the Audio601164 screen. Stream info goes to showTrackInfo
 * with the item the callback was built for, and the two fetch failures record the stream's uri.
 */
package zenvilio.wos;

final class Audio601164_TrackFetchCallback
  implements ResultCallback
{
  final Audio601164 activity;
  final AudioItem item;

  Audio601164_TrackFetchCallback(Audio601164 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo info)
  {
    this.activity.showTrackInfo(this.item, info);
  }

  @Override
  public final void onPathResult(String uri, int code)
  {
    // Only these two failures store the stream's uri on the activity. Every other code returns
    // without changes.
    switch (code)
    {
    default:
      return;
    case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
    // These two cases have no body, so they leave the switch and reach the assignment below.
    case RemoteInfoTask.ERROR_FETCH:
    }
    this.activity.lastFailedUri = uri;
  }
}
