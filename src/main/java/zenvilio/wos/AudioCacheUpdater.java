/*
 * Works in three steps: find a map, change the entry for KEY, then write the whole map back to the
 * cache file. The choice of map decides what the file holds afterwards. A map in use under that
 * name is changed in place, so the running cache also sees the download. Otherwise the file's own
 * content is read, or a new empty map is started when there is no file.
 */
package zenvilio.wos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the one in use (SET_DOWNLOADED: KEY is
 * the track URI, PATH its file, AUDIO_CACHE_FILENAME the cache file) and saves that file, as a
 * foreground service. It then broadcasts SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super( "AudioCacheUpdater" );
	}

	/** Each start by startForegroundService must be answered by startForeground. */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		startForeground( R.id.audio_cache_updater_notification, new NotificationCompat.Builder( this, "audio_cache" )
				.setContentTitle( getString( R.string.status_saving_cache ) ).setSmallIcon( android.R.drawable.stat_notify_sync )
				.setShowWhen( false ).build() );
		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "zenvilio.wos.extra.AUDIO_CACHE_FILENAME" );
		String key = intent.getStringExtra( "zenvilio.wos.extra.KEY" );
		File file = getFileStreamPath( fileName );
		String result;
		try
		{
			// The map in use for that file, if any, else the saved one, else a new one
			AudioCacheMap map = AudioCacheService.getCacheMap( fileName );
			if (map == null)
				map = file.exists() ? AudioCacheMap.read( file ) : new AudioCacheMap( null );
			map.setFilePath( key, intent.getStringExtra( "zenvilio.wos.extra.PATH" ) );
			map.setCached( key, true );
			// This state change reaches a status listener only on a map in use that has one, since
			// read and the constructor leave it unset.
			map.setStatus( key, CacheItem.CacheState.DOWNLOADED );
			map.write( file );
			result = "SAVED";
		} catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent( "zenvilio.wos.AudioCacheUpdater.broadcast." + result );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
