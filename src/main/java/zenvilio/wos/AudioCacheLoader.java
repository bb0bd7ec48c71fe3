/*
 * Handles each request on the IntentService worker thread, one at a time. The reply's action is a
 * fixed prefix plus LOADED, FILE_NOT_FOUND or ERROR, so receivers register one action per outcome.
 * The reply copies every extra of the request, FILENAME included.
 */
package zenvilio.wos;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a saved audio cache map (FILENAME in the app's files), publishes it under that name with
 * AudioCacheService.putCacheMap and then broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super( "AudioCacheLoader" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		String fileName = intent.getStringExtra( "zenvilio.wos.extra.FILENAME" );
		String result;
		try
		{
			// FileNotFoundException is a kind of IOException, so it must be caught first to be
			// told apart. On either failure no map is published.
			AudioCacheService.putCacheMap( fileName, AudioCacheMap.read( getFileStreamPath( fileName ) ) );
			result = "LOADED";
		} catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		} catch (IOException e)
		{
			result = "ERROR";
		}
		Intent reply = new Intent( "zenvilio.wos.AudioCacheLoader.broadcast." + result );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtras( intent );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}
}
