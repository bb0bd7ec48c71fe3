package zenvilio.wos;

import android.widget.Toast;

final class Audio601164$19
  implements Runnable
{
  final Audio601164 activity;

  Audio601164$19(Audio601164 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 first. Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
