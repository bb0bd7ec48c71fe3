/*
 * Ends a track info lookup on the Audio601164 screen that gave nothing: dialog 3 is removed and a
 * long toast reports the failure.
 */
package zenvilio.wos;

import android.widget.Toast;

final class Audio601164_TrackInfoErrorRunnable
  implements Runnable
{
  final Audio601164 activity;

  Audio601164_TrackInfoErrorRunnable(Audio601164 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
