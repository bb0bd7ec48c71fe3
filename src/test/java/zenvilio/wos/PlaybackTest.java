/*
 * Drives Audio600694 the way a user does and checks both the AudioService it binds and the views
 * that follow it. Each helper performs one action and then calls Host.settle(), so the service's
 * work and the screen's updates finish before the asserts. elapse() advances the main looper's
 * clock, which moves the shadow player's position and reaches the 3000 ms end of a track. The last
 * test runs SoundboardService without a screen, feeding intents straight to onStartCommand and
 * checking its audio focus requests.
 */
package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through Audio600694's own views and menu, and SoundboardService's actions. */
@RunWith( RobolectricTestRunner.class )
public class PlaybackTest
{
	/**
	 * Reassigned by open(); a second open() in one test launches a new screen over the old one.
	 */
	private Audio600694 screen;

	private void open()
	{
		screen = Host.launch( Audio600694.class ).get();
	}

	private AudioService service()
	{
		// Read from Host's map rather than created, so this is the instance the screen bound at
		// launch; it is null before open().
		return (AudioService)Host.services.get( AudioService.class );
	}

	private void tapRow( int row )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		list.getChildAt( row ).performClick();
		Host.settle();
	}

	private void click( int id )
	{
		screen.findViewById( id ).performClick();
		Host.settle();
	}

	private void menu( int id )
	{
		// The shadow's click runs the screen's options-item handling for that id.
		shadowOf( screen ).clickMenuItem( id );
		Host.settle();
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	private static void elapse( long millis )
	{
		// The clock moves first so delayed posts due within millis run, then settle() runs what
		// they started.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( millis ) );
		Host.settle();
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollow()
	{
		open();
		List<String> states = new ArrayList<>();
		IntentFilter filter = new IntentFilter( "zenvilio.wos.broadcast.STATE_CHANGED" );
		// Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		LocalBroadcastManager.getInstance( screen ).registerReceiver( new BroadcastReceiver() {
			@Override
			public void onReceive( Context context, Intent intent )
			{
				states.add( AudioService.PlaybackState.valueOf( intent.getStringExtra( "zenvilio.wos.extra.STATE" ) ).name() );
			}
		}, filter );
		tapRow( 1 );
		// Both states arrive during the single settle() after the tap, and in this order.
		assertEquals( "[Preparing, Playing]", states.toString() );
		assertTrue( service().isPlaying() );
		assertEquals( "Low Hum", text( R.id.track_title ) );
		assertEquals( View.GONE, screen.findViewById( R.id.play ).getVisibility() );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.pause ).getVisibility() );
		assertEquals( "0:03", text( R.id.time_total ) );
		elapse( 2100 );
		// After 2100 ms the clock text reads 0:02, and the seek bar, which counts milliseconds, is
		// allowed to be 200 ms either side of 2000.
		assertEquals( "0:02", text( R.id.time_current ) );
		assertEquals( 2000, ((SeekBar)screen.findViewById( R.id.seekbar )).getProgress(), 200 );
	}

	@Test
	public void pauseResumeAndStop()
	{
		open();
		tapRow( 0 );
		click( R.id.pause );
		assertTrue( service().isPaused() );
		assertEquals( View.VISIBLE, screen.findViewById( R.id.play ).getVisibility() );
		click( R.id.play );
		assertTrue( service().isPlaying() );
		assertEquals( "Morning Bell", service().getTitle() );
		elapse( 1000 );
		// Stop is reached through the options menu, and the asserts below show it clears the
		// progress, the clock text and the title.
		menu( R.id.stop );
		assertTrue( service().isStopped() );
		assertEquals( 0, ((SeekBar)screen.findViewById( R.id.seekbar )).getProgress() );
		assertEquals( "0:00", text( R.id.time_current ) );
		assertEquals( "", text( R.id.track_title ) );
	}

	@Test
	public void nextAndPreviousMoveToTheNeighbouringTrack()
	{
		open();
		click( R.id.next );
		click( R.id.next );
		Playlist playlist = service().getPlaylist();
		// Two presses of next with nothing playing leave index 1 and the player stopped, so next
		// moves the index without starting playback.
		assertEquals( 1, playlist.currentIndex() );
		assertTrue( service().isStopped() );
		tapRow( 1 );
		click( R.id.next );
		// The expected titles depend on the order of Audio600694's playlist: row 1 is Low Hum and
		// the track after it is Rising Tone.
		assertEquals( "Rising Tone", service().getCurrentItem().title );
		click( R.id.prev );
		assertEquals( "Low Hum", service().getCurrentItem().title );
		assertTrue( service().isPlaying() );
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer()
	{
		open();
		tapRow( 0 );
		SeekBar seekBar = screen.findViewById( R.id.seekbar );
		// The listener is called directly with fromUser true, as a drag would call it.
		shadowOf( seekBar ).getOnSeekBarChangeListener().onProgressChanged( seekBar, 1500, true );
		Host.settle();
		// The position is allowed 100 ms of error, and 1500 ms shows as 0:01.
		assertEquals( 1500, service().getPosition(), 100 );
		assertEquals( "0:01", text( R.id.time_current ) );
	}

	@Test
	public void repeatModesDecideWhatFollowsTheEndOfATrack()
	{
		open();
		click( R.id.indicator_repeat );
		assertEquals( screen.getString( R.string.repeating_current_song ), ShadowToast.getTextOfLatestToast() );
		tapRow( 0 );
		// 3100 ms runs past the 3000 ms track; with repeat-one on, index 0 plays again.
		elapse( Host.TRACK_MILLIS + 100 );
		assertEquals( 0, service().getPlaylist().currentIndex() );
		assertTrue( service().isPlaying() );

		menu( R.id.repeat_mode_all );
		tapRow( 2 );
		// With repeat-all chosen from the menu, the end of row 2 wraps playback round to index 0.
		elapse( Host.TRACK_MILLIS + 100 );
		assertEquals( 0, service().getPlaylist().currentIndex() );
		assertTrue( service().isPlaying() );

		click( R.id.indicator_repeat );
		assertEquals( screen.getString( R.string.repeat_is_off ), ShadowToast.getTextOfLatestToast() );
		tapRow( 2 );
		elapse( Host.TRACK_MILLIS + 100 );
		// With repeat off, running past the end of row 2 leaves the player stopped instead of
		// wrapping.
		assertTrue( service().isStopped() );

		// The mode outlives the screen.
		menu( R.id.repeat_mode_all );
		// open() relaunches, which closes the first screen and replaces the service instances, so
		// the mode read back is the one the app kept.
		open();
		assertEquals( Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode() );
	}

	@Test
	public void shuffleTurnsOnFromTheButtonAndOffFromTheMenu()
	{
		open();
		tapRow( 0 );
		click( R.id.indicator_shuffle );
		assertEquals( screen.getString( R.string.audio_shuffle_is_on ), ShadowToast.getTextOfLatestToast() );
		assertEquals( Playlist.PlayMode.SHUFFLE, service().getPlayMode() );
		menu( R.id.shuffle_mode_off );
		assertEquals( Playlist.PlayMode.SEQUENTIAL, service().getPlayMode() );
	}

	@Test
	public void aTrackThatFailsShowsTheErrorText()
	{
		open();
		// This is set after open() because launch() installs its own provider. Returning no media
		// info means the track cannot be played.
		ShadowMediaPlayer.setMediaInfoProvider( source -> null );
		tapRow( 0 );
		assertEquals( screen.getString( R.string.audio_unable_to_play, "Morning Bell" ), text( R.id.track_title ) );
		assertTrue( service().isStopped() );
	}

	@Test
	public void soundboardPlaysRestartsPausesAndStops()
	{
		// No launch runs in this test, so the provider giving 3000 ms tracks is set by hand.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( Host.TRACK_MILLIS, 0 ) );
		SoundboardService sounds = (SoundboardService)Host.service( SoundboardService.class );
		sounds.setPlaylist( new Playlist.PlaylistExpander( "sounds", "Sounds" )
				.addTracks( new String[] { "Audio600694/track1.wav" }, new String[] { "Bell" }, null, null ).build() );
		Intent play = new Intent( sounds.getPlayAction() ).putExtra( "zenvilio.wos.extra.TRACK_INDEX", 0 );
		sounds.onStartCommand( play, 0, 1 );
		Host.settle();
		assertTrue( sounds.isPlaying() );
		AudioManager audioManager = (AudioManager)sounds.getSystemService( Context.AUDIO_SERVICE );
		assertEquals( sounds.getAudioFocusRequest(), shadowOf( audioManager ).getLastAudioFocusRequest().audioFocusRequest );
		elapse( 1000 );
		assertNotEquals( 0, sounds.getPosition() );
		// The same play intent sent again restarts the track: the position returns to within 100
		// ms of 0 and playback continues.
		sounds.onStartCommand( play, 0, 2 );
		Host.settle();
		assertEquals( 0, sounds.getPosition(), 100 );
		assertTrue( sounds.isPlaying() );

		// This is a global broadcast, the one sent when audio output is about to become noisy, and
		// the service pauses on it.
		Host.application().sendBroadcast( new Intent( AudioManager.ACTION_AUDIO_BECOMING_NOISY ) );
		Host.settle();
		assertTrue( sounds.isPaused() );
		// No settle() follows the stop, so the state and the abandoned focus request are checked
		// exactly as onStartCommand leaves them.
		sounds.onStartCommand( new Intent( sounds.getStopAction() ), 0, 3 );
		assertTrue( sounds.isStopped() );
		assertEquals( sounds.getAudioFocusRequest(), shadowOf( audioManager ).getLastAbandonedAudioFocusRequest() );
		assertFalse( sounds.hasTrack() );
	}
}
