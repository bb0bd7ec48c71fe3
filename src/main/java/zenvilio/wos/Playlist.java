/*
 * Keeps its tracks in items and the play order in order, a list of item indices; currentIndex
 * always holds an item index, never a position in order. advance and previous walk the list that
 * playOrder returns, the shuffled order in SHUFFLE mode and a fresh identity list otherwise, and
 * apply the repeat rules. PlaylistExpander gathers metadata and tracks and builds a Playlist,
 * shuffling it when its mode asks. PlaylistLoader reads and writes a playlist as JSON and rebuilds
 * it through an expander.
 */
package zenvilio.wos;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, a play mode (sequential or shuffled order) and
 * a repeat mode.
 */
public class Playlist
{
	public enum PlayMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	/** Where the playlist came from. */
	public enum PlaylistSource { AUTOMATIC, USER }

	/**
	 * Shared by all playlists; reseed swaps in a new generator.
	 */
	private static Random random = new Random();

	public String id;
	public String key;
	public String title;
	public String creator;
	public String info;
	public String annotation;
	public String image;
	public String folder;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public PlayMode playMode = PlayMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Copy of the service's state, written by AudioService.setPlaybackState.
	 */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Item indices in play order: the identity in SEQUENTIAL mode, a permutation after shuffle(). */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * -1 until a track is chosen; setCurrentIndex never stores an index outside items.
	 */
	private int currentIndex = -1;
	/**
	 * False until the first shuffle; playOrder shuffles on first use in SHUFFLE mode while it is
	 * false.
	 */
	private boolean shuffled;

	/** Starts a new random sequence for the shuffles that follow. */
	public static void reseed()
	{
		random = new Random();
	}

	/** True when the resources hold tracks the playlist manager can expand: one type per file. */
	public static boolean isExpandable( Context context, int typesArrayRes, int filesArrayRes )
	{
		Resources resources = context.getResources();
		String[] files = resources.getStringArray( filesArrayRes );
		// Example: three files with three types is expandable, while no files, or two types for
		// three files, is not.
		return files.length > 0 && resources.getStringArray( typesArrayRes ).length == files.length;
	}

	void add( AudioItem item )
	{
		items.add( item );
		// The new item's index goes to the end of the order, so a shuffled playlist plays added
		// tracks last.
		order.add( items.size() - 1 );
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex( int index )
	{
		return index >= 0 && index < items.size();
	}

	public AudioItem itemAt( int index )
	{
		return isValidIndex( index ) ? items.get( index ) : null;
	}

	public String uriAt( int index )
	{
		AudioItem item = itemAt( index );
		return item == null ? null : item.uri;
	}

	public boolean isPlayable( int index )
	{
		AudioItem item = itemAt( index );
		return item != null && item.isPlayable();
	}

	public int currentIndex()
	{
		return currentIndex;
	}

	public AudioItem currentItem()
	{
		return itemAt( currentIndex );
	}

	public void setCurrentIndex( int index )
	{
		if (isValidIndex( index ))
			currentIndex = index;
	}

	public int indexOf( AudioItem item )
	{
		// Uses AudioItem's own matches test, and the first matching item wins.
		for (int i = 0; i < items.size(); i++)
			if (items.get( i ).matches( item ))
				return i;
		return -1;
	}

	public int indexOf( String uri )
	{
		// The first item with an equal URI wins; later duplicates are never found.
		for (int i = 0; i < items.size(); i++)
			if (items.get( i ).uri.equals( uri ))
				return i;
		return -1;
	}

	/** The same playlist, perhaps another instance of it: the ids are equal. */
	public boolean matches( Playlist other )
	{
		return other != null && id != null && id.equals( other.id );
	}

	/** This very instance. */
	public boolean isSame( Playlist other )
	{
		return this == other;
	}

	/** The same tracks in the same play order. */
	public boolean sameContentAs( Playlist other )
	{
		if (other == null || other.size() != size())
			return false;
		// Compares in play order, so the same tracks shuffled differently do not count as the same
		// content.
		for (int i = 0; i < order.size(); i++)
			if (!items.get( order.get( i ) ).matches( other.items.get( other.order.get( i ) ) ))
				return false;
		return true;
	}

	/** Puts the play order in a new random sequence that starts with the current track. */
	public void shuffle()
	{
		// Shuffles the whole order, then moves the current track to the front so advance goes on
		// from it; for example, current 2 and shuffled order [0, 2, 1] become [2, 0, 1].
		Collections.shuffle( order, random );
		if (currentIndex != -1)
		{
			// Integer.valueOf makes remove take out that value rather than the element at that
			// position.
			order.remove( Integer.valueOf( currentIndex ) );
			order.add( 0, currentIndex );
		}
		shuffled = true;
	}

	/**
	 * Moves to the next track in play order. Repeat one stays on the current track when it ends;
	 * past the last track, repeat all wraps to the first while off stays put.
	 *
	 * @return false when there is no next track
	 */
	public boolean advance( AdvanceReason reason )
	{
		if (items.isEmpty())
			return false;
		if (currentIndex == -1)
		{
			// With no current track, the first track in play order is chosen whatever the repeat
			// mode.
			currentIndex = playOrder().get( 0 );
			return true;
		}
		// Only a completed track repeats; a MANUAL advance moves on even in repeat one.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		List<Integer> order = playOrder();
		// Example: order [2, 0, 1] and current 0 give position 2 and track 1; current 1 gives
		// position 3, the end, which wraps to position 0 only with repeat all.
		int position = order.indexOf( currentIndex ) + 1;
		if (position == order.size())
		{
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order.get( position );
		return true;
	}

	/** Moves to the previous track in play order; before the first, repeat all wraps to the last. */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		List<Integer> order = playOrder();
		int position = order.indexOf( currentIndex ) - 1;
		if (position < 0)
		{
			// With no current track, indexOf gives -1 and position -2, so the last track is chosen
			// in any repeat mode; for example, order [0, 1, 2] gives track 2.
			if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex != -1)
				return false;
			position = order.size() - 1;
		}
		currentIndex = order.get( position );
		return true;
	}

	private List<Integer> playOrder()
	{
		// Outside SHUFFLE a new identity list is built on each call, so the shuffled order is
		// ignored but kept.
		if (playMode == PlayMode.SHUFFLE)
		{
			// A playlist read from its file comes in list order: it is shuffled when first played.
			if (!shuffled)
				shuffle();
			return order;
		}
		List<Integer> sequential = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++)
			sequential.add( i );
		return sequential;
	}

	/**
	 * Builds a playlist from the app's resource arrays (files, titles, descriptions and track
	 * types), or from those arrays' contents. Cancelling stops an expansion between two tracks.
	 */
	public static class PlaylistExpander
	{
		public String key;
		public String id;
		public String title;
		public String creator;
		public String info;
		public String annotation;
		public String image;
		public String folder;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public PlayMode playMode = PlayMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		/**
		 * Volatile because cancel and the state queries may come from another thread while
		 * addTracks runs.
		 */
		private volatile boolean expanding;
		private volatile boolean started;
		private volatile boolean cancelled;

		public PlaylistExpander( Context context )
		{
		}

		public PlaylistExpander( String id, String title )
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources( Context context, int files, int titles, int descriptions, int types )
		{
			Resources resources = context.getResources();
			return addTracks( resources.getStringArray( files ), resources.getStringArray( titles ),
					resources.getStringArray( descriptions ), resources.getStringArray( types ) );
		}

		/** Adds one track per file; a missing title, description or type is left empty or ASSET. */
		public PlaylistExpander addTracks( String[] files, String[] titles, String[] descriptions, String[] types )
		{
			started = true;
			expanding = true;
			// Cancellation is checked before each track; tracks added before the cancel stay, and
			// build still uses them.
			for (int i = 0; i < files.length && !cancelled; i++)
			{
				tracks.add( new AudioItem( files[ i ], entry( titles, i ), entry( descriptions, i ),
						AudioItem.StreamType.fromName( entry( types, i ) ) ) );
			}
			expanding = false;
			return this;
		}

		private static String entry( String[] values, int index )
		{
			// Example: two titles and index 3 give an empty string, and a null array gives an
			// empty string at every index.
			return values != null && index < values.length ? values[ index ] : "";
		}

		public Playlist build()
		{
			Playlist playlist = new Playlist();
			playlist.key = key;
			playlist.id = id;
			playlist.title = title;
			playlist.creator = creator;
			playlist.info = info;
			playlist.annotation = annotation;
			playlist.image = image;
			playlist.folder = folder;
			playlist.source = source;
			playlist.playMode = playMode;
			playlist.repeatMode = repeatMode;
			for (AudioItem track : tracks)
				playlist.add( track );
			// A new shuffled playlist has no current track, so its whole order is random.
			if (playMode == PlayMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public boolean isExpanding()
		{
			return expanding;
		}

		public boolean isPending()
		{
			// True until addTracks first runs or cancel is called.
			return !started && !cancelled;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public void cancel()
		{
			cancelled = true;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's files folder: a JSON object whose header holds
	 * the time of writing, with the playlist beside it.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, READING, WRITING, DONE, ERROR, CANCELLED }

		/**
		 * Volatile so other threads see it through isReading and the other queries.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the file was written, in milliseconds since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject document;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader( Playlist playlist )
		{
			this.playlist = playlist;
		}

		public boolean isReading()
		{
			return state == LoaderState.READING;
		}

		public boolean isWriting()
		{
			return state == LoaderState.WRITING;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError()
		{
			return state == LoaderState.ERROR;
		}

		/** Reads the file and its header; a file that is not there throws FileNotFoundException. */
		public void readHeader( Context context, String filename ) throws IOException
		{
			state = LoaderState.READING;
			// getFileStreamPath resolves the name inside the app's private files folder, where
			// writePlaylist's openFileOutput writes.
			try (InputStream in = new FileInputStream( context.getFileStreamPath( filename ) ))
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[ 8192 ];
				for (int count; (count = in.read( buffer )) != -1;)
					bytes.write( buffer, 0, count );
				// The whole file is read into memory and decoded as UTF-8, the encoding
				// writePlaylist uses.
				document = new JSONObject( bytes.toString( "UTF-8" ) );
				// A missing header or timestamp throws JSONException, which is reported as not a
				// playlist file.
				timestamp = document.getJSONObject( "header" ).getLong( "timestamp" );
			} catch (JSONException e)
			{
				state = LoaderState.ERROR;
				throw new IOException( "Not a playlist file: " + filename, e );
			} catch (IOException e)
			{
				state = LoaderState.ERROR;
				throw e;
			}
			// Becomes DONE only while the state is still READING, so a state set by another thread
			// during the read is kept.
			if (state == LoaderState.READING)
				state = LoaderState.DONE;
		}

		/** Builds the playlist from the file that readHeader read. */
		public Playlist readPlaylist( Context context ) throws IOException
		{
			try
			{
				// document comes from readHeader, which must run first.
				JSONObject json = document.getJSONObject( "playlist" );
				// optString with a null fallback leaves a missing field null rather than empty.
				PlaylistExpander expander = new PlaylistExpander( json.optString( "id", null ), json.optString( "title", null ) );
				expander.key = json.optString( "key", null );
				expander.creator = json.optString( "creator", null );
				expander.info = json.optString( "info", null );
				expander.annotation = json.optString( "annotation", null );
				expander.image = json.optString( "image", null );
				expander.folder = json.optString( "folder", null );
				JSONArray tracks = json.getJSONArray( "tracks" );
				for (int i = 0; i < tracks.length(); i++)
				{
					JSONObject track = tracks.getJSONObject( i );
					// uri is required; a missing title, description or type reads as an empty
					// string, and a missing detail as null.
					AudioItem item = new AudioItem( track.getString( "uri" ), track.optString( "title" ),
							track.optString( "description" ), AudioItem.StreamType.fromName( track.optString( "type" ) ) );
					item.detail1 = track.optString( "detail1", null );
					item.detail2 = track.optString( "detail2", null );
					item.detail3 = track.optString( "detail3", null );
					expander.tracks.add( item );
				}
				// The expander's defaults give the rebuilt playlist sequential order and repeat
				// off, since the file holds neither mode.
				return expander.build();
			} catch (JSONException e)
			{
				state = LoaderState.ERROR;
				throw new IOException( "Not a playlist file", e );
			}
		}

		public void writePlaylist( Context context, String filename ) throws IOException
		{
			state = LoaderState.WRITING;
			// MODE_PRIVATE replaces any existing file of that name.
			try (FileOutputStream out = context.openFileOutput( filename, Context.MODE_PRIVATE ))
			{
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// put with a null value leaves the key out, so a null title or description
					// reads back as an empty string.
					tracks.put( new JSONObject().put( "uri", item.uri ).put( "title", item.title )
							.put( "description", item.description ).put( "type", item.streamType.name() )
							.putOpt( "detail1", item.detail1 ).putOpt( "detail2", item.detail2 ).putOpt( "detail3", item.detail3 ) );
				}
				// putOpt skips null fields, which readPlaylist reads back as null.
				JSONObject json = new JSONObject().putOpt( "id", playlist.id ).putOpt( "key", playlist.key )
						.putOpt( "title", playlist.title ).putOpt( "creator", playlist.creator ).putOpt( "info", playlist.info )
						.putOpt( "annotation", playlist.annotation ).putOpt( "image", playlist.image )
						.putOpt( "folder", playlist.folder ).put( "tracks", tracks );
				timestamp = System.currentTimeMillis();
				// The timestamp is kept in the field as well, and readHeader alone can later
				// recover it from the file.
				document = new JSONObject().put( "header", new JSONObject().put( "timestamp", timestamp ) ).put( "playlist", json );
				out.write( document.toString().getBytes( "UTF-8" ) );
				state = LoaderState.DONE;
			} catch (JSONException e)
			{
				state = LoaderState.ERROR;
				throw new IOException( e );
			} catch (IOException e)
			{
				state = LoaderState.ERROR;
				throw e;
			}
		}
	}
}
