/*
 * One background call builds a MediaMetadataRetriever, points it at the source and reads the tags.
 * Any runtime failure becomes a null result, and the retriever is released either way.
 * onPostExecute then passes the result, null or not, to the InfoCallback.
 */
package zenvilio.wos;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a track that is not an asset: a remote file given
 * by its http(s) url, or a local file given by its path or file: uri. The callback gets null if the
 * file could not be read.
 */
public class ShoutcastInfoTask extends InfoFetchTask<String, TrackInfo>
{
	private final InfoCallback callback;

	public ShoutcastInfoTask( InfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( String... uris )
	{
		String uri = uris[ 0 ];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// http(s) urls go through the overload that takes request headers, here none. A file:
			// uri is reduced to its path, and any other string is used as a path.
			if (uri.startsWith( "http://" ) || uri.startsWith( "https://" ))
				retriever.setDataSource( uri, new HashMap<String, String>() );
			else if (uri.startsWith( "file:" ))
				retriever.setDataSource( Uri.parse( uri ).getPath() );
			else
				retriever.setDataSource( uri );
			return readTags( retriever );
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			// Runs on the success path and on the failure path alike.
			release( retriever );
		}
	}

	@Override
	protected void onPostExecute( TrackInfo info )
	{
		callback.onMetadataLoaded( info );
	}
}
