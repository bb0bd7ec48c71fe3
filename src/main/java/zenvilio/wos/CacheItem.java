/*
 * Plain holder for one track's cache entry; empty() returns a fresh default entry with state NONE,
 * no flag, an empty path and zero progress.
 */
package zenvilio.wos;

/**
 * What the audio cache knows of one track: whether its downloaded file is kept, where that file
 * is, the state the track's row shows and the stored playback position.
 */
public class CacheItem
{
	/** Where a track stands in the cache and in playback. */
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
	}

	/** True while the file at filePath is the track's cached copy. */
	public boolean flagged;
	public CacheState state = CacheState.NONE;
	/**
	 * Empty rather than null while no file is kept.
	 */
	public String filePath = "";
	public int progress;

	/** An entry for a track the cache does not know. */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
