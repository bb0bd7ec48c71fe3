/*
 * Repeats a Runnable on the main looper every INTERVAL milliseconds: the loop posts itself again
 * after each tick, and stop removes the pending post.
 */
package zenvilio.wos;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread twice a second from start() until stop(). */
public class BlinkTimer
{
	private static final long INTERVAL = 500;
	private final Handler handler = new Handler( Looper.getMainLooper() );
	private final Runnable loop;

	public BlinkTimer( final Runnable tick )
	{
		loop = new Runnable() {
			@Override
			public void run()
			{
				tick.run();
				handler.postDelayed( this, INTERVAL );
			}
		};
	}

	public void start()
	{
		// stop runs first, so a second start never runs two loops; the first tick comes one
		// interval after start.
		stop();
		handler.postDelayed( loop, INTERVAL );
	}

	public void stop()
	{
		handler.removeCallbacks( loop );
	}
}
