/*
 * Each request becomes a Download that runs on a single worker thread and is kept in a concurrent
 * map under its FROM_URI until it ends. onStartCommand runs on the main thread and only adds
 * entries to the map or flags them as cancelled. The worker removes its own entry when it ends and
 * stops the service once the map is empty. A cancel sets a flag that the worker checks before it
 * starts and before each read.
 */
package zenvilio.wos;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to the file TO_PATH, one download at a time, and reports it by local
 * broadcasts that carry the request's extras: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE). A response that is not 2xx,
 * or whose type is listed in UNACCEPTABLE_MIME_TYPES, is an error. The action CANCEL stops the
 * download of its FROM_URI. Without OVERWRITE, a file already at TO_PATH counts as downloaded.
 */
public class FileDownloader extends Service
{
	/**
	 * A single thread, so downloads run one after another in request order.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();
	/**
	 * Holds the newest start id; stopSelf(lastStartId) has no effect once a later start has
	 * arrived, so a new request keeps the service alive.
	 */
	private volatile int lastStartId;

	@Override
	public IBinder onBind( Intent intent )
	{
		// Not bindable: the service is driven only by start intents.
		return null;
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		lastStartId = startId;
		String fromUri = intent.getStringExtra( "zenvilio.wos.extra.FROM_URI" );
		if ("zenvilio.wos.FileDownloader.action.CANCEL".equals( intent.getAction() ))
		{
			// A cancel for a URI that is neither queued nor running still answers CANCELLED, so
			// the sender learns the outcome.
			Download download = downloads.get( fromUri );
			if (download != null)
				download.cancel();
			else
				reply( "CANCELLED", intent );
		}
		else if (!downloads.containsKey( fromUri ))
		{
			// Reached only for a URI not already in the map; a second request while one is queued
			// or running is dropped, extras and all.
			Download download = new Download( intent );
			downloads.put( fromUri, download );
			executor.execute( download );
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		for (Download download : downloads.values())
			download.cancel();
		executor.shutdown();
		super.onDestroy();
	}

	private void reply( String what, Intent request )
	{
		Intent reply = new Intent( "zenvilio.wos.FileDownloader.broadcast." + what );
		reply.addCategory( Intent.CATEGORY_DEFAULT );
		reply.putExtras( request );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( reply );
	}

	private class Download implements Runnable
	{
		private final Intent request;
		private final String fromUri;
		/**
		 * Set on the main thread and read by the worker, hence volatile.
		 */
		private volatile boolean cancelled;
		private HttpURLConnection connection;

		Download( Intent request )
		{
			this.request = request;
			fromUri = request.getStringExtra( "zenvilio.wos.extra.FROM_URI" );
		}

		/** The download stops before its next read. */
		void cancel()
		{
			cancelled = true;
		}

		@Override
		public void run()
		{
			File target = new File( request.getStringExtra( "zenvilio.wos.extra.TO_PATH" ) );
			// The file is written beside the target and renamed when complete, so a file at the
			// target is always whole.
			File part = new File( target.getPath() + ".part" );
			try
			{
				// A download cancelled while still queued ends here without touching the network;
				// without OVERWRITE, an existing target is reported as downloaded at once.
				if (cancelled)
					reply( "CANCELLED", request );
				else if (target.exists() && !request.getBooleanExtra( "zenvilio.wos.extra.OVERWRITE", false ))
					reply( "DOWNLOADED", request );
				else
				{
					// DOWNLOADING goes out before the connection is opened.
					reply( "DOWNLOADING", request );
					download( target, part );
				}
			} catch (IOException e)
			{
				// Any partial file is removed, and the failure is reported as CANCELLED when a
				// cancel came during it.
				part.delete();
				if (cancelled)
					reply( "CANCELLED", request );
				else
					reply( "ERROR", request.putExtra( "zenvilio.wos.extra.ERROR_MESSAGE",
							getString( R.string.unable_to_download_file, fromUri, e.getMessage() ) ) );
			} finally
			{
				// Runs on every outcome: the connection is closed, the entry is dropped so the URI
				// can be requested again, and the service stops once nothing is left.
				if (connection != null)
					connection.disconnect();
				downloads.remove( fromUri );
				if (downloads.isEmpty())
					stopSelf( lastStartId );
			}
		}

		private void download( File target, File part ) throws IOException
		{
			connection = (HttpURLConnection)new URL( fromUri ).openConnection();
			String accept = request.getStringExtra( "zenvilio.wos.extra.ACCEPT_HEADER" );
			if (accept != null)
				connection.setRequestProperty( "Accept", accept );
			int code = connection.getResponseCode();
			// Example: 404 / 100 is 4, so the request fails with its status line, while 204 / 100
			// is 2 and passes.
			if (code / 100 != 2)
				throw new IOException( "HTTP " + code + " " + connection.getResponseMessage() );
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra( "zenvilio.wos.extra.UNACCEPTABLE_MIME_TYPES" );
			// Only the media type before any parameters is compared, in lower case; for example,
			// text/html; charset=UTF-8 is checked as text/html.
			if (type != null && unacceptable != null
					&& unacceptable.contains( type.split( ";" )[ 0 ].trim().toLowerCase( Locale.US ) ))
				throw new IOException( type );
			// -1 when the server sends no length, and PROGRESS then carries -1 as TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			long lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream( part ))
			{
				byte[] buffer = new byte[ 8192 ];
				// The cancel flag is tested before each read, so a cancel takes effect within one
				// buffer.
				for (int count; !cancelled && (count = in.read( buffer )) != -1;)
				{
					out.write( buffer, 0, count );
					done += count;
					// Progress at most twice a second
					if (System.currentTimeMillis() - lastReport >= 500)
					{
						lastReport = System.currentTimeMillis();
						// Each PROGRESS goes out on a copy of the request, so its byte counts do
						// not stay on the request used by later replies.
						reply( "PROGRESS", new Intent( request ).putExtra( "zenvilio.wos.extra.PROGRESS_BYTES", done )
								.putExtra( "zenvilio.wos.extra.TOTAL_BYTES", total ) );
					}
				}
			}
			// A cancelled download leaves no partial file and never replaces the target; a failed
			// rename takes the IOException path, which deletes the .part and reports ERROR.
			if (cancelled)
			{
				part.delete();
				reply( "CANCELLED", request );
			}
			else if (!part.renameTo( target ))
				throw new IOException( "Cannot write " + target );
			else
				reply( "DOWNLOADED", request );
		}
	}
}
