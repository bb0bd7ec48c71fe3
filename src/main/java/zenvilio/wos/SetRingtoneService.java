/*
 * onHandleIntent runs the three steps in order: copyToSharedStorage picks the folder by type and
 * copies bytes from the asset, url or local file; register adds the copy to the media store; the
 * uri it returns is then set as the default. Any IOException or SecurityException on the way turns
 * the outcome into ERROR, and a single broadcast is always sent at the end.
 */
package zenvilio.wos;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it to the shared
 * Ringtones, Notifications or Alarms folder, registers the copy with the media store and sets it
 * as the default sound of that type. Broadcasts RINGTONE_SET or ERROR locally when done.
 */
public class SetRingtoneService extends IntentService
{
	/**
	 * Extra key for the AudioItem to use.
	 */
	public static final String AUDIO_ITEM = "zenvilio.wos.SetRingtoneService.AUDIO_ITEM";
	/**
	 * Extra key for the asset folder that an asset track's name is relative to; it may be missing
	 * or empty.
	 */
	public static final String AUDIO_FOLDER = "zenvilio.wos.SetRingtoneService.AUDIO_FOLDER";
	/**
	 * Extra key for a RingtoneManager type; it defaults to TYPE_RINGTONE.
	 */
	public static final String RINGTONE_TYPE = "zenvilio.wos.SetRingtoneService.RINGTONE_TYPE";
	/**
	 * Broadcast action on success.
	 */
	public static final String RINGTONE_SET = "zenvilio.wos.SetRingtoneService.RINGTONE_SET";
	/**
	 * Broadcast action on failure.
	 */
	public static final String ERROR = "zenvilio.wos.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super( "SetRingtoneService" );
	}

	@Override
	protected void onHandleIntent( Intent intent )
	{
		AudioItem item = intent.getParcelableExtra( AUDIO_ITEM );
		String folder = intent.getStringExtra( AUDIO_FOLDER );
		int type = intent.getIntExtra( RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE );

		// Starts as ERROR so that any exception caught below leaves the failure action in place.
		String result = ERROR;
		try
		{
			File file = copyToSharedStorage( item, folder, type );
			// Registration must come first, because the default is set to the media store uri, not
			// to the file.
			RingtoneManager.setActualDefaultRingtoneUri( this, type, register( file, item, type ) );
			result = RINGTONE_SET;
		} catch (IOException | SecurityException e)
		{
			e.printStackTrace();
		}

		Intent broadcast = new Intent( result );
		// Receivers must add CATEGORY_DEFAULT to their filter, since an intent matches only
		// filters that hold all of its categories.
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( broadcast );
	}

	private File copyToSharedStorage( AudioItem item, String folder, int type ) throws IOException
	{
		File directory = Environment.getExternalStoragePublicDirectory( directoryFor( type ) );
		// An existing folder is used as is; the copy fails only if the folder is missing and
		// cannot be made.
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException( "Unable to create " + directory );

		File file = new File( directory, Uri.parse( item.uri ).getLastPathSegment() );
		// The source is opened before the target, so if opening fails no empty file is created.
		InputStream in = open( item, folder );
		try
		{
			OutputStream out = new FileOutputStream( file );
			try
			{
				byte[] buffer = new byte[ 8192 ];
				int count;
				while ((count = in.read( buffer )) != -1)
					out.write( buffer, 0, count );
			} finally
			{
				// Nested finally blocks close the output first and the input last, even when the
				// copy fails.
				out.close();
			}
		} finally
		{
			in.close();
		}
		return file;
	}

	/**
	 * An asset named bell.mp3 in folder tones is opened as tones/bell.mp3. Remote tracks are
	 * streamed from their url. Anything else is a local file, given as a path or as a file: uri,
	 * which is reduced to its path.
	 */
	private InputStream open( AudioItem item, String folder ) throws IOException
	{
		// Asset track names are relative to the playlist's asset folder, if any
		if (item.isLocalAsset())
			return getAssets().open( folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri );
		if (item.isRemote())
			return new URL( item.uri ).openStream();
		return new FileInputStream( item.uri.startsWith( "file:" ) ? Uri.parse( item.uri ).getPath() : item.uri );
	}

	private Uri register( File file, AudioItem item, int type ) throws IOException
	{
		// The delete below matches on this absolute path, which is also stored as DATA.
		String path = file.getAbsolutePath();
		ContentResolver resolver = getContentResolver();
		// The copy may have been registered before
		resolver.delete( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?",
				new String[] { path } );

		ContentValues values = new ContentValues();
		values.put( MediaStore.MediaColumns.DATA, path );
		values.put( MediaStore.MediaColumns.TITLE, item.title );
		// Guessed from the file name's extension.
		values.put( MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName( file.getName() ) );
		values.put( MediaStore.MediaColumns.SIZE, file.length() );
		// Only the flag for the chosen type is true, and IS_MUSIC is false.
		values.put( MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE );
		values.put( MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION );
		values.put( MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM );
		values.put( MediaStore.Audio.AudioColumns.IS_MUSIC, false );

		Uri uri = resolver.insert( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values );
		// A null insert counts as an I/O failure, so onHandleIntent broadcasts ERROR.
		if (uri == null)
			throw new IOException( "The media store did not register " + path );
		return uri;
	}

	/**
	 * Any type other than notification or alarm falls back to Ringtones.
	 */
	private static String directoryFor( int type )
	{
		if (type == RingtoneManager.TYPE_NOTIFICATION)
			return Environment.DIRECTORY_NOTIFICATIONS;
		if (type == RingtoneManager.TYPE_ALARM)
			return Environment.DIRECTORY_ALARMS;
		return Environment.DIRECTORY_RINGTONES;
	}
}
