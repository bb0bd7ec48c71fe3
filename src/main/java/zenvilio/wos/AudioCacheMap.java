/*
 * All setters go through itemFor, which adds an entry the first time a URI is set, while the
 * getters fall back to CacheItem.empty() and never add one. Only setStatus reports a change, and
 * only to statusListener. read and write move the entries to and from a UTF-8 JSON object whose
 * items array holds uri, cached, state, path and progress; read returns a map with no listeners.
 */
package zenvilio.wos;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries: one CacheItem for each track URI. It is written to and read from a
 * JSON file in the app's files folder, and it names the folder the cached audio files go to.
 */
public class AudioCacheMap
{
	/** Told whether a cached file was deleted. */
	public interface DeleteListener
	{
		void fileDeleted( String fromUri, String path, boolean deleted );
	}

	/** A map that stands for no map; AudioCacheService replaces it with a fresh one. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap( null );

	/** Told of every state change. */
	public AudioServiceLink.StatusListener statusListener;
	public DeleteListener deleteListener;

	/** Written on the main thread and read by the saving thread, hence concurrent. */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap( DeleteListener deleteListener )
	{
		this.deleteListener = deleteListener;
	}

	/** Takes in the entries of other. Where both hold a URI, the entry of other wins. */
	public void merge( AudioCacheMap other )
	{
		items.putAll( other.items );
	}

	public boolean hasItem( String uri )
	{
		// A null URI is answered first because ConcurrentHashMap throws on a null key.
		return uri != null && items.containsKey( uri );
	}

	/** The entry for the URI, or an empty one when the map holds none. */
	public CacheItem getItem( String uri )
	{
		CacheItem item = uri == null ? null : items.get( uri );
		// The fallback is not put into items, so a lookup never adds an entry.
		return item != null ? item : CacheItem.empty();
	}

	public boolean isCached( String uri )
	{
		return getItem( uri ).flagged;
	}

	public CacheItem.CacheState getStatus( String uri )
	{
		return getItem( uri ).state;
	}

	/**
	 * The file path stored for a track URI. A path that is stored for some track is returned as it
	 * is, so callers holding an entry's filePath get it back. Anything else gives "".
	 */
	public String getFilePath( String uri )
	{
		if (hasItem( uri ))
			return items.get( uri ).filePath;
		// Otherwise the argument may itself be a stored file path, and every entry is scanned.
		// Entries whose path is empty are skipped, so "" never matches them.
		for (CacheItem item : items.values())
			if (item.filePath.length() > 0 && item.filePath.equals( uri ))
				return uri;
		return "";
	}

	public void setFilePath( String uri, String path )
	{
		itemFor( uri ).filePath = path;
	}

	public void setCached( String uri, boolean cached )
	{
		itemFor( uri ).flagged = cached;
	}

	public void setProgress( String uri, int progress )
	{
		itemFor( uri ).progress = progress;
	}

	/** Sets the state and, when it changed, tells the status listener. */
	public void setStatus( String uri, CacheItem.CacheState state )
	{
		CacheItem item = itemFor( uri );
		if (item.state != state)
		{
			item.state = state;
			if (statusListener != null)
				statusListener.statusChanged( uri, state );
		}
	}

	/** The app's own folder on the shared storage, where the cached audio files go. */
	public String getDirectory()
	{
		return new File( Environment.getExternalStorageDirectory(), "Android/data/zenvilio.wos/files/audio_cache" ).getAbsolutePath();
	}

	/**
	 * A path in getDirectory for the track: a hash of the URI, which keeps two tracks of one name
	 * apart, and the last segment of its path.
	 */
	public String makeFilePath( String fromUri )
	{
		// For a URI whose path ends in song.mp3, the name is the hex hashCode, an underscore and
		// song.mp3. A negative hashCode prints as eight unsigned hex digits, so no minus sign
		// appears. A URI with no path segments, such as a bare host, gives null here and the name
		// audio.
		String name = Uri.parse( fromUri ).getLastPathSegment();
		return new File( getDirectory(), Integer.toHexString( fromUri.hashCode() ) + "_" + ( name == null ? "audio" : name ) ).getAbsolutePath();
	}

	private CacheItem itemFor( String uri )
	{
		// The stored entry itself is returned and changed in place. A null uri makes
		// ConcurrentHashMap throw NullPointerException.
		CacheItem item = items.get( uri );
		if (item == null)
		{
			item = new CacheItem();
			items.put( uri, item );
		}
		return item;
	}

	/** Reads a map that write wrote. A file that is not there throws FileNotFoundException. */
	public static AudioCacheMap read( File file ) throws IOException
	{
		try (InputStream in = new FileInputStream( file ))
		{
			// The whole file is gathered first because the JSON parser needs a single string.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[ 8192 ];
			for (int count; (count = in.read( buffer )) != -1;)
				bytes.write( buffer, 0, count );
			JSONArray entries = new JSONObject( bytes.toString( "UTF-8" ) ).getJSONArray( "items" );
			AudioCacheMap map = new AudioCacheMap( null );
			for (int i = 0; i < entries.length(); i++)
			{
				JSONObject entry = entries.getJSONObject( i );
				CacheItem item = new CacheItem();
				item.flagged = entry.optBoolean( "cached" );
				// A missing state gives NONE. An unknown name makes valueOf throw
				// IllegalArgumentException, which is reported below as an IOException.
				item.state = CacheItem.CacheState.valueOf( entry.optString( "state", "NONE" ) );
				item.filePath = entry.optString( "path" );
				item.progress = entry.optInt( "progress" );
				// uri is the one required key, since getString throws when it is absent; the other
				// keys fall back to defaults. A URI listed twice keeps its last entry.
				map.items.put( entry.getString( "uri" ), item );
			}
			return map;
		} catch (JSONException | IllegalArgumentException e)
		{
			// FileNotFoundException from opening is not caught here, so AudioCacheLoader can tell
			// a missing file from a malformed one.
			throw new IOException( "Not an audio cache file: " + file, e );
		}
	}

	/** Writes the entries as a JSON object holding the array "items". */
	public void write( File file ) throws IOException
	{
		// Opening truncates the file before the JSON is built, so a JSONException thrown while
		// building leaves it empty.
		try (FileOutputStream out = new FileOutputStream( file ))
		{
			JSONArray entries = new JSONArray();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				entries.put( new JSONObject().put( "uri", entry.getKey() ).put( "cached", item.flagged )
						.put( "state", item.state.name() ).put( "path", item.filePath ).put( "progress", item.progress ) );
			}
			out.write( new JSONObject().put( "items", entries ).toString().getBytes( "UTF-8" ) );
		} catch (JSONException e)
		{
			throw new IOException( e );
		}
	}
}
