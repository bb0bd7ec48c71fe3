/*
 * Base of the AsyncTasks that fetch track info, with two helpers: readTags copies four metadata
 * keys from a MediaMetadataRetriever into a new TrackInfo, and release frees the retriever.
 */
package zenvilio.wos;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Common type of the tasks that fetch a track's info for the track info dialog. The screen keeps
 * the running one and cancels it when the "getting track info" dialog is cancelled.
 */
public abstract class InfoFetchTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
	/** Reads the title, artist, album and year tags of the retriever's data source. */
	static TrackInfo readTags( MediaMetadataRetriever retriever )
	{
		TrackInfo info = new TrackInfo();
		// extractMetadata returns null for a tag the source lacks, so any of these fields can be
		// null.
		info.title = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_TITLE );
		info.artist = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ARTIST );
		info.album = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_ALBUM );
		info.year = retriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_YEAR );
		return info;
	}

	static void release( MediaMetadataRetriever retriever )
	{
		// The IOException is caught and printed here, so callers can release in a finally block
		// without a throws clause.
		try
		{
			retriever.release();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
