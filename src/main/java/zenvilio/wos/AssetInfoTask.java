/*
 * Reads the tags of one asset on a background thread with MediaMetadataRetriever. The result, or
 * null, goes to the callback on the UI thread through onPostExecute.
 */
package zenvilio.wos;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset track. The task closes the descriptor it
 * is given. The callback gets null if the asset could not be read.
 */
public class AssetInfoTask extends InfoFetchTask<AssetFileDescriptor, TrackInfo>
{
	private final InfoCallback callback;

	public AssetInfoTask( InfoCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground( AssetFileDescriptor... files )
	{
		// Only the first descriptor passed to execute is read.
		AssetFileDescriptor file = files[ 0 ];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The start offset and length limit the retriever to the asset's own bytes inside the
			// packaged file.
			retriever.setDataSource( file.getFileDescriptor(), file.getStartOffset(), file.getLength() );
			return readTags( retriever );
		} catch (RuntimeException e)
		{
			e.printStackTrace();
			return null;
		} finally
		{
			// The finally block runs on success and failure alike, so the retriever is always
			// released and the descriptor closed.
			release( retriever );
			try
			{
				file.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute( TrackInfo info )
	{
		callback.onMetadataLoaded( info );
	}
}
