/*
 * Runs as a started foreground service. onStartCommand posts the notification and then hands the
 * intent to IntentService, which calls onHandleIntent on its worker thread. The map is looked up
 * by the name it was published under. Unlike the loader's reply, this reply carries only the file
 * name, not the request's other extras.
 */
package zenvilio.wos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the audio cache map that AudioCacheService published under FILENAME to that file in the
 * app's files, as a foreground service, then broadcasts SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super( "AudioCacheSaver" );
	}

	/** Each start by startForegroundService must be answered by startForeground. */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		startForeground( R.id.audio_cache_saver_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setContentTitle( getString( R.string.status_saving_cache ) ).setSmallIcon( android.R.drawable.stat_notify_sync )
				.setShowWhen( false ).build() );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "zenvilio.wos.extra.FILENAME" );
		AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
		// ERROR is the default, so a name with no published map and a failed write both end in it;
		// the exception itself is dropped.
		String result = "ERROR";
		try
		{
			if (map != null)
			{
				map.write( getFileStreamPath( fileName ) );
				result = "SAVED";
			}
		} catch (IOException e)
		{
		}
		Intent reply = new Intent( "zenvilio.wos.AudioCacheSaver.broadcast." + result );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtra( "zenvilio.wos.extra.FILENAME", fileName );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
