/*
 * Fixed switches that keep caching and downloading always on, plus a check that external storage
 * is mounted for reading and writing.
 */
package zenvilio.wos;

import android.os.Environment;

/**
 * The audio cache's settings. Caching and the start of queued downloads are on; the cached files
 * need the shared storage to be mounted.
 */
public class CacheSettings
{
	public static boolean isCacheEnabled()
	{
		return true;
	}

	public static boolean isDownloadEnabled()
	{
		return true;
	}

	public static boolean isStorageAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}
}
