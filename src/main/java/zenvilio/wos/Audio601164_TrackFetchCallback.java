package zenvilio.wos;

final class Audio601164$16
  implements ResultCallback
{
  final Audio601164 activity;
  final AudioItem item;

  Audio601164$16(Audio601164 activity, AudioItem item)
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
  public final void onPathResult(String html, int code)
  {
    // Only result codes -3 and -1 store the HTML on the activity. Every other code returns without
    // changes.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastHtml = html;
  }
}
