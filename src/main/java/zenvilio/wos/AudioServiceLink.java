/*
 * Declares the audio cache's operations, keyed by a track's URI: reading and updating each track's
 * CacheItem, asking whether a track is available or cached and where its file is, queueing,
 * starting, cancelling and deleting downloads, and choosing or merging the cache file.
 * StatusListener receives each change of a track's state.
 */
package zenvilio.wos;

import android.app.PendingIntent;

/**
 * What a screen asks of the audio cache: the state of each track's cached copy, its download and
 * its deletion, and which cache file is in use.
 */
public interface AudioServiceLink
{
	/** Told each time a track's cache state changes. */
	interface StatusListener
	{
		void statusChanged( String fromUrl, CacheItem.CacheState cacheState );
	}

	void setItemProgress( String fromUri, int progress );

	void setItemStatus( String fromUri, CacheItem.CacheState state );

	void setItemFlag( String fromUri, boolean cached );

	CacheItem getCacheItem( String fromUri );

	boolean isAvailable( String fromUri );

	boolean isCached( String fromUri );

	String getFilePath( String fromUrl );

	void setCurrentFile( String fileName );

	boolean enqueueDownload( String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent );

	boolean downloadFile( String fromUri );

	void cancelDownload( String fromUri );

	boolean deleteCachedFile( String fromUri );

	void mergeAndDelete( String fileName );
}
