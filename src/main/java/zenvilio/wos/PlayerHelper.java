/*
 * A MediaPlayer plus two flags that AudioService sets: prepared once the player is ready, live for
 * a live stream.
 */
package zenvilio.wos;

import android.media.MediaPlayer;

/**
 * Holds AudioService's MediaPlayer and tells what it can do with the track it holds: a prepared
 * file can be paused and sought, a live stream only paused.
 */
class PlayerHelper
{
	final MediaPlayer player = new MediaPlayer();
	boolean prepared;
	boolean live;

	boolean hasCapability( PlaybackCapabilities.Capability capability )
	{
		// Example: a prepared live stream has PAUSE but not SEEK_TO; nothing is allowed before
		// preparation.
		return prepared && ( capability == PlaybackCapabilities.Capability.PAUSE || !live );
	}

	void seekTo( int position )
	{
		if (hasCapability( PlaybackCapabilities.Capability.SEEK_TO ))
			player.seekTo( position );
	}
}
