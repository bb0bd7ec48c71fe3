/*
 * Drives one MediaPlayer, held in a PlayerHelper, through a playlist. onStartCommand maps the
 * action strings to play, pause, stop, skip, previous and rewind. playTrack resets the player,
 * sets a packaged asset, a cached file or the remote URI as its source, and prepares it
 * asynchronously. The prepared listener then takes audio focus and starts playback, and the
 * completion listener asks the playlist for the next track or stops. Every state change goes
 * through setPlaybackState, which copies the state onto the playlist and broadcasts it locally. A
 * PLAY for a playlist the service does not hold waits in pendingPlaylistId and pendingIndex until
 * a playlist manager calls onPlaylistLoaded with it.
 */
package zenvilio.wos;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it, one after another, with Android's
 * MediaPlayer. Screens bind to it, send it the play, pause, stop, next and previous actions, and
 * follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	/**
	 * Preparing lasts from prepareAsync in playTrack until the prepared listener runs; Paused is
	 * only entered from Playing.
	 */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	/**
	 * Records whether the last focus request was granted, so requestFocus and abandonFocus call
	 * the helper only when the state would change.
	 */
	enum FocusState { Unfocused, Focused }

	/**
	 * Prefix of every action string the get...Action methods return; onStartCommand compares the
	 * intent's action against those getters.
	 */
	private static final String ACTION_PREFIX = "zenvilio.wos.audio.action.";
	/**
	 * The same id on every refreshNotification call, so each call replaces the notification
	 * already shown.
	 */
	private static final int NOTIFICATION_ID = 1;
	/** The running service, which the playlist managers' hooks reach. */
	private static AudioService instance;

	/**
	 * In this class it is written only through setPlaybackState, so the playlist's copy and the
	 * STATE_CHANGED broadcast stay in step.
	 */
	PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.Unfocused;
	AudioFocusHelper focusListener;
	/**
	 * Owns the one MediaPlayer; its prepared flag gates position, duration, seeking and hasTrack.
	 */
	PlayerHelper adHelper;
	/** The track PLAY starts when its intent names none. */
	int startIndex;

	/**
	 * Null until setPlaylist, loadUrl or a pending load supplies one; skip, previous and the
	 * repeat controls do nothing while it is null.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoStart;
	/** The current track plays from the network. */
	private boolean streaming;
	/**
	 * The current track's title, or its URI when the title is empty; fail puts it in the error
	 * message.
	 */
	private String title = "";
	private String notificationText = "";
	/**
	 * Id of the playlist a PLAY waits for, or null when nothing waits; it is cleared when that
	 * playlist arrives or when its load intent was cancelled.
	 */
	private String pendingPlaylistId;
	/**
	 * The intent's TRACK_INDEX, kept for the playTrack call in onPlaylistLoaded.
	 */
	private int pendingIndex = -1;
	/**
	 * Main-looper handler, so playlist-manager callbacks from any thread change service state only
	 * on the main thread.
	 */
	private final Handler handler = new Handler( Looper.getMainLooper() );

	/** Called by a playlist manager once it loaded a playlist: a PLAY that waits for it goes on. */
	static void onPlaylistLoaded( final Playlist loaded )
	{
		// instance is read once into a local, so an onDestroy that clears it cannot null it
		// between the check and the post.
		final AudioService service = instance;
		if (service != null && loaded != null)
			service.handler.post( new Runnable() {
				@Override
				public void run()
				{
					// Only the playlist the last PLAY asked for is taken; a playlist with another
					// id, or one arriving after the wait was cleared, changes nothing.
					if (loaded.id != null && loaded.id.equals( service.pendingPlaylistId ))
					{
						// Cleared first, so a second delivery of the same playlist does not
						// restart the track.
						service.pendingPlaylistId = null;
						service.playlist = loaded;
						service.playTrack( service.pendingIndex );
					}
				}
			} );
	}

	/**
	 * Called by a playlist manager with the playlist it expanded: a PLAY that waits for it goes on,
	 * as after a load. A screen that shows it hands it over itself.
	 */
	static void onPlaylistExpanded( Playlist expanded )
	{
		onPlaylistLoaded( expanded );
	}

	/**
	 * Returns 0 here; setPlaybackState sends it as PLAYER_TYPE with every state broadcast.
	 */
	int getPrimaryMode()
	{
		return 0;
	}

	int getSecondaryMode()
	{
		return 0;
	}

	/**
	 * Empty hooks a subclass can fill: called after playback starts or resumes, pauses, stops,
	 * finishes a track, gets a new source, or learns the title and duration.
	 */
	protected void onPlaybackStarted()
	{
	}

	protected void onPlaybackPaused()
	{
	}

	protected void onPlaybackStopped()
	{
	}

	protected void onPlaybackCompleted()
	{
	}

	protected void onSourceChanged( String source )
	{
	}

	protected void onMediaInfo( String title, long duration )
	{
	}

	/**
	 * Each action is ACTION_PREFIX plus a command name; senders and onStartCommand agree as long
	 * as both use these getters.
	 */
	public String getPlayAction()
	{
		return ACTION_PREFIX + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION_PREFIX + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION_PREFIX + "STOP";
	}

	public String getNextAction()
	{
		return ACTION_PREFIX + "NEXT";
	}

	public String getPrevAction()
	{
		return ACTION_PREFIX + "PREV";
	}

	public String getSkipAction()
	{
		return ACTION_PREFIX + "SKIP";
	}

	public String getRewindAction()
	{
		return ACTION_PREFIX + "REWIND";
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set before anything else, so playlist-manager hooks reach this service as soon as it
		// exists.
		instance = this;
		focusListener = new AudioFocusHelper( this );
		adHelper = new PlayerHelper();
		// The player uses the same media-usage, music-content attributes as the focus request.
		adHelper.player.setAudioAttributes( getAudioAttributes() );
		adHelper.player.setOnPreparedListener( new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared( MediaPlayer mediaPlayer )
			{
				// prepared is set before start, so getPosition, getDuration and seeking work from
				// here on.
				adHelper.prepared = true;
				// Playback starts even when the focus request is refused.
				requestFocus();
				mediaPlayer.start();
				onMediaInfo( title, mediaPlayer.getDuration() );
				// Qualified with AudioService.this because a bare onPrepared inside this anonymous
				// listener would call the listener's own method again.
				AudioService.this.onPrepared( mediaPlayer );
				onPlaybackStarted();
			}
		} );
		adHelper.player.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion( MediaPlayer mediaPlayer )
			{
				// The playlist decides what follows: with repeat one it stays put and the same
				// index plays again; past the last track without repeat all it returns false and
				// the service stops.
				onPlaybackCompleted();
				if (playlist != null && playlist.advance( Playlist.AdvanceReason.COMPLETED ))
					playTrack( playlist.currentIndex() );
				else
					stop();
			}
		} );
		adHelper.player.setOnErrorListener( new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError( MediaPlayer mediaPlayer, int what, int extra )
			{
				fail();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		} );
	}

	@Override
	public void onDestroy()
	{
		// stop resets the player and leaves the foreground first; release comes last because the
		// player cannot be used after it.
		stop();
		adHelper.player.release();
		// Cleared only while it still points here, so a newer instance is not lost.
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		return new ServiceBinder<AudioService>( this );
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		// A null intent or an unknown action does nothing; START_NOT_STICKY keeps the system from
		// restarting the service with a null intent after it was killed.
		String action = intent == null ? null : intent.getAction();
		// NEXT and SKIP do the same thing, and a PAUSE command always gives up audio focus.
		if (getPlayAction().equals( action ))
			play( intent );
		else if (getPauseAction().equals( action ))
			pause( true );
		else if (getStopAction().equals( action ))
			stop();
		else if (getNextAction().equals( action ) || getSkipAction().equals( action ))
			skip();
		else if (getPrevAction().equals( action ))
			previous();
		else if (getRewindAction().equals( action ))
			rewind();
		return START_NOT_STICKY;
	}

	/** The service's own part once the player is prepared and started: state and notification. */
	@Override
	public void onPrepared( MediaPlayer mediaPlayer )
	{
		setPlaybackState( PlaybackState.Playing );
		setNotificationText( title );
		refreshNotification();
	}

	/**
	 * Plays the intent's TRACK_INDEX, or resumes a paused track. An intent naming a playlist the
	 * service does not hold first has that playlist loaded through its PLAYLIST_LOAD_INTENT.
	 */
	void play( Intent intent )
	{
		// -1 means the intent names no track: a paused track resumes, otherwise startIndex plays.
		int index = intent.getIntExtra( "zenvilio.wos.extra.TRACK_INDEX", -1 );
		String playlistId = intent.getStringExtra( "zenvilio.wos.extra.PLAYLIST_ID" );
		// A playlist id other than the held playlist's means the playlist still has to be loaded;
		// without a load intent the PLAY is dropped.
		if (playlistId != null && ( playlist == null || !playlistId.equals( playlist.id ) ))
		{
			PendingIntent loadIntent = intent.getParcelableExtra( "zenvilio.wos.extra.PLAYLIST_LOAD_INTENT" );
			if (loadIntent != null)
			{
				// The wait is recorded before send, so a load that finishes at once still finds
				// it.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				try
				{
					loadIntent.send();
				} catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}
			// Returns in every case here; playback goes on, if at all, from onPlaylistLoaded.
			return;
		}
		// Resume applies only to the paused track or to no particular track; for example, paused
		// at index 3, a PLAY for 3 resumes while a PLAY for 5 starts track 5 from the beginning.
		if (playbackState == PlaybackState.Paused && ( index == -1 || playlist.currentIndex() == index ))
			resume();
		else
			playTrack( index == -1 ? startIndex : index );
	}

	void pause( boolean releaseFocus )
	{
		if (playbackState == PlaybackState.Playing)
		{
			adHelper.player.pause();
			setPlaybackState( PlaybackState.Paused );
			onPlaybackPaused();
		}
		// Focus is given up on request even when nothing was playing.
		if (releaseFocus)
			abandonFocus();
	}

	void resume()
	{
		if (playbackState == PlaybackState.Paused)
		{
			// Focus is asked for again, since pause(true) gave it up.
			requestFocus();
			adHelper.player.start();
			setPlaybackState( PlaybackState.Playing );
			onPlaybackStarted();
		}
	}

	void pauseIfPlaying()
	{
		// Unlike pause(true), leaves focus alone when nothing is playing.
		if (playbackState == PlaybackState.Playing)
			pause( true );
	}

	void playIfPaused( Intent intent )
	{
		// Acts only while paused, so it never starts playback from Stopped and never interrupts a
		// playing track.
		if (playbackState == PlaybackState.Paused)
			play( intent );
	}

	void stop()
	{
		// Runs in any state: the player is reset and the foreground dropped every time, but the
		// stopped broadcast and onPlaybackStopped happen only on a real change.
		adHelper.player.reset();
		adHelper.prepared = false;
		currentItem = null;
		abandonFocus();
		// Passing true also removes the notification that refreshNotification posted.
		stopForeground( true );
		if (playbackState != PlaybackState.Stopped)
		{
			setPlaybackState( PlaybackState.Stopped );
			onPlaybackStopped();
		}
	}

	/** Goes on to the next track in the playlist's order, playing it unless stopped. */
	void skip()
	{
		// MANUAL makes the playlist move on even in repeat one; the playlist's index changes even
		// while the service is stopped.
		if (playlist != null && playlist.advance( Playlist.AdvanceReason.MANUAL ))
			moveTo( playlist.currentIndex() );
	}

	private void previous()
	{
		if (playlist != null && playlist.previous())
			moveTo( playlist.currentIndex() );
	}

	private void moveTo( int index )
	{
		// When stopped, only the selection moves and screens hear of it through TRACK_CHANGED;
		// otherwise the new track plays at once, even from Paused.
		if (playbackState == PlaybackState.Stopped)
			broadcast( new Intent( "zenvilio.wos.broadcast.TRACK_CHANGED" ) );
		else
			playTrack( index );
	}

	/** Back to the start of the current track. */
	void rewind()
	{
		seekTo( 0 );
	}

	/** Plays the URL in the intent's data on its own. */
	void loadUrl( Intent intent )
	{
		// The URL serves as the new playlist's id and its only track's URI, and the TITLE extra
		// titles both; any playlist held before is replaced.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( intent.getDataString(), intent.getStringExtra( "zenvilio.wos.extra.TITLE" ) );
		playlist = expander.addTracks( new String[] { intent.getDataString() }, new String[] { expander.title },
				null, new String[] { AudioItem.StreamType.REMOTE.name() } ).build();
		playTrack( 0 );
	}

	private void playTrack( int index )
	{
		// An invalid or unplayable index leaves the player, the state and the current item
		// untouched.
		if (playlist == null || !playlist.isPlayable( index ))
			return;
		playlist.setCurrentIndex( index );
		currentItem = playlist.itemAt( index );
		// Example: a track with an empty title shows its URI in the notification, the broadcasts
		// and the error message.
		title = currentItem.title == null || currentItem.title.length() == 0 ? currentItem.uri : currentItem.title;
		MediaPlayer player = adHelper.player;
		// MediaPlayer accepts a data source only in its idle state, so reset must come before
		// setDataSource.
		player.reset();
		adHelper.prepared = false;
		// A live track makes PlayerHelper refuse seeks.
		adHelper.live = currentItem.streamType.isLive();
		// Reset for asset tracks; sourceOf sets it again for the others.
		streaming = false;
		try
		{
			if (currentItem.isLocalAsset())
			{
				// Example: folder sounds and URI a.mp3 give sounds/a.mp3; a null or empty folder
				// uses the URI alone.
				String path = playlist.folder == null || playlist.folder.length() == 0 ? currentItem.uri : playlist.folder + "/" + currentItem.uri;
				AssetFileDescriptor descriptor = getAssets().openFd( path );
				// openFd gives a descriptor on the whole package file, so the asset is handed over
				// as an offset and length inside it.
				player.setDataSource( descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength() );
				// The player no longer needs the descriptor once setDataSource returns, so it is
				// closed here.
				descriptor.close();
			} else
				player.setDataSource( sourceOf( currentItem ) );
			onSourceChanged( currentItem.uri );
			// State becomes Preparing and screens hear of the new track before prepareAsync; the
			// prepared listener later moves the state to Playing.
			setPlaybackState( PlaybackState.Preparing );
			broadcast( new Intent( "zenvilio.wos.broadcast.TRACK_CHANGED" ) );
			broadcastNowPlaying( title );
			player.prepareAsync();
		} catch (IOException | RuntimeException e)
		{
			// Catches a missing asset or an unreadable source as IOException, and MediaPlayer's
			// IllegalStateException or IllegalArgumentException as RuntimeException.
			fail();
		}
	}

	/** A remote track plays from its copy in the offline cache when there is one. */
	private String sourceOf( AudioItem item )
	{
		// A null map, an uncached URI or a cached path whose file is gone all fall back to the
		// remote URI; for example, a URI listed at a deleted path sets streaming and returns the
		// URI.
		AudioCacheMap cache = AudioCacheService.getCacheMap( "audio_cache.dat" );
		String path = cache != null && cache.isCached( item.uri ) ? cache.getFilePath( item.uri ) : "";
		streaming = path.length() == 0 || !new File( path ).exists();
		return streaming ? item.uri : path;
	}

	/** The track cannot be played: the screens show why, and the service stops. */
	private void fail()
	{
		String message = getString( R.string.audio_unable_to_play, title );
		// stop runs before the ERROR broadcast, so screens see Stopped first.
		stop();
		broadcast( new Intent( "zenvilio.wos.broadcast.ERROR" ).putExtra( "zenvilio.wos.extra.ERROR_MESSAGE", message ) );
	}

	public void seekTo( int position )
	{
		// PlayerHelper ignores the seek unless a prepared track that is not live is loaded, yet
		// POSITION_CHANGED goes out with the requested position either way.
		adHelper.seekTo( position );
		broadcast( new Intent( "zenvilio.wos.broadcast.POSITION_CHANGED" ).putExtra( "zenvilio.wos.extra.SEEK_POSITION", position ) );
	}

	void requestFocus()
	{
		// Asks only when not already focused, and records Focused only when the request was
		// granted.
		if (focusState != FocusState.Focused && focusListener.requestFocus( getAudioFocusRequest() ))
			focusState = FocusState.Focused;
	}

	void abandonFocus()
	{
		// If abandoning fails, the focus stays recorded as held.
		if (focusState == FocusState.Focused && focusListener.abandonFocus( getAudioFocusRequest() ))
			focusState = FocusState.Unfocused;
	}

	AudioFocusRequest getAudioFocusRequest()
	{
		// Full, long-term focus for media; a new request object is built on every call.
		return new AudioFocusRequest.Builder( AudioManager.AUDIOFOCUS_GAIN ).setAudioAttributes( getAudioAttributes() )
				.setOnAudioFocusChangeListener( focusListener ).build();
	}

	AudioAttributes getAudioAttributes()
	{
		return new AudioAttributes.Builder().setUsage( AudioAttributes.USAGE_MEDIA )
				.setContentType( AudioAttributes.CONTENT_TYPE_MUSIC ).build();
	}

	void setPlaybackState( PlaybackState state )
	{
		playbackState = state;
		// Copied onto the current playlist only; a playlist replaced earlier keeps the last state
		// it was given.
		if (playlist != null)
			playlist.playbackState = state;
		broadcast( new Intent( "zenvilio.wos.broadcast.STATE_CHANGED" ).putExtra( "zenvilio.wos.extra.STATE", state.name() )
				.putExtra( "zenvilio.wos.extra.PLAYER_TYPE", getPrimaryMode() ) );
	}

	void setNotificationText( String text )
	{
		notificationText = text;
	}

	/** Shows the ongoing notification with the now-playing text while a track is loaded. */
	void refreshNotification()
	{
		NotificationManager manager = (NotificationManager)getSystemService( NOTIFICATION_SERVICE );
		// Creating a channel whose id already exists does not add a second one, so this runs on
		// every refresh.
		manager.createNotificationChannel( new NotificationChannel( "audio", getString( R.string.audio_notification_channel ),
				NotificationManager.IMPORTANCE_LOW ) );
		Notification notification = new NotificationCompat.Builder( this, "audio" )
				.setSmallIcon( android.R.drawable.ic_media_play ).setContentTitle( getString( R.string.app_name ) )
				.setContentText( notificationText ).setOngoing( true ).build();
		// The same id each time makes the service foreground and replaces its notification.
		startForeground( NOTIFICATION_ID, notification );
	}

	private void broadcastNowPlaying( String text )
	{
		broadcast( new Intent( "zenvilio.wos.broadcast.NOW_PLAYING_TEXT_CHANGED" ).putExtra( "zenvilio.wos.extra.NOW_PLAYING_TEXT", text ) );
	}

	private void broadcast( Intent intent )
	{
		// Every category of an intent must appear in a receiver's filter, so receivers must list
		// the default category.
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/** Hands the service a playlist; with auto start on, it starts playing at startIndex. */
	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// A playing or paused track goes on; auto start begins at startIndex only while stopped.
		if (autoStart && playbackState == PlaybackState.Stopped)
			playTrack( startIndex );
	}

	public void setAutoStart( boolean autoStart )
	{
		this.autoStart = autoStart;
	}

	public PlaybackState getPlaybackState()
	{
		return playbackState;
	}

	public String getTitle()
	{
		return title;
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public boolean isPlaying()
	{
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return playbackState == PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		// False when no track is loaded, whatever the last sourceOf call chose.
		return currentItem != null && streaming;
	}

	public boolean hasTrack()
	{
		// True from the prepared listener until the next reset in playTrack or stop.
		return adHelper.prepared;
	}

	/** The position in the track in milliseconds, or -1 when no track is ready. */
	public int getPosition()
	{
		return adHelper.prepared ? adHelper.player.getCurrentPosition() : -1;
	}

	/** The track's length in milliseconds, or -1 when no track is ready. */
	public int getDuration()
	{
		return adHelper.prepared ? adHelper.player.getDuration() : -1;
	}

	public Playlist.PlayMode getPlayMode()
	{
		// Without a playlist the defaults are reported: sequential order here and repeat off
		// below.
		return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
	}

	public void setRepeatMode( Playlist.RepeatMode repeatMode )
	{
		// Ignored when no playlist is held; the mode is not kept for a later playlist.
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}
}
