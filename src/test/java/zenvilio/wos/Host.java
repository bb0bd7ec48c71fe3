/*
 * Plays the device's part around the app under Robolectric. application() detects a new test's
 * Application and resets the shared static state: the open screen, the service instances, the
 * local broadcast singleton and the AsyncTask executor. Every other entry point calls
 * application() first. launch() registers the AudioService and AudioCacheService binders before
 * building the screen, so binds made during setup reach those same instances. launch(), pick() and
 * close() end with settle(), which drains started-service intents, loopers and background tasks in
 * rounds until one round finds nothing to do.
 */
package zenvilio.wos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric, as a device does it: it launches a screen, creates the
 * services the app binds or starts and hands them their intents, runs the app's threads until
 * nothing is left to do, and tells MediaPlayer each track's length.
 */
final class Host
{
	/**
	 * Every track is reported to the shadow MediaPlayer as 3000 ms long, and tests run the clock
	 * past this value to reach a track's end.
	 */
	static final int TRACK_MILLIS = 3000;
	/**
	 * Holds one instance per service class. Binding and settle()'s onStartCommand delivery both
	 * use it, and it is cleared on every launch and every new application.
	 */
	static final Map<Class<?>, Service> services = new HashMap<>();
	private static ActivityController<?> current;
	/**
	 * The application application() last saw; a different instance marks a new test.
	 */
	private static Application run;
	/** Where the app's AsyncTasks do their background work: settle() runs it. */
	private static PausedExecutorService background;

	/** Opens a screen; one still open from the same run is stopped first, as a restart does. */
	static <T extends Activity> ActivityController<T> launch( Class<T> screen )
	{
		return launch( screen, new Intent( application(), screen ) );
	}

	/** Opens a screen with the intent it is launched with. */
	static <T extends Activity> ActivityController<T> launch( Class<T> screen, Intent intent )
	{
		// Only a screen of the current application is closed. A controller left by an earlier test
		// belongs to an old application and is dropped without closing.
		if (current != null && current.get().getApplication() == application())
			close();
		// Clearing here means each launch builds new service instances, so the binders registered
		// below and the services settle() delivers to are the same new objects.
		services.clear();
		// Resetting the provider on every launch overrides any provider a test set beforehand.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( TRACK_MILLIS, 0 ) );
		AudioService audio = (AudioService)service( AudioService.class );
		shadowOf( application() ).setComponentNameAndServiceForBindService(
				new ComponentName( application(), AudioService.class ), audio.onBind( null ) );
		AudioCacheService cache = (AudioCacheService)service( AudioCacheService.class );
		// Only a bind made with this exact action and component receives the cache service's
		// binder.
		shadowOf( application() ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "zenvilio.wos.AudioCache.action.START", null, application(), AudioCacheService.class ),
				new ComponentName( application(), AudioCacheService.class ), cache.onBind( null ) );
		// setup() brings the screen up to resumed; settle() then finishes the work its creation
		// queued before the controller is returned.
		ActivityController<T> controller = Robolectric.buildActivity( screen, intent ).setup();
		current = controller;
		settle();
		return controller;
	}

	/** The view of a row of the screen's list. */
	static View row( Activity screen, int row )
	{
		// getChildAt counts the laid-out child views, so row is a position among the rows
		// currently shown.
		return ((RecyclerView)screen.findViewById( R.id.recycler )).getChildAt( row );
	}

	/** Long-presses a row of the screen's list and returns its context menu entry of the group. */
	static MenuItem contextItem( Activity screen, int row, int group )
	{
		ContextMenuBuilder menu = new ContextMenuBuilder( screen );
		row( screen, row ).createContextMenu( menu );
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem( i ).getGroupId() == group)
				return menu.getItem( i );
		// Returns null while no entry of the group exists, which lets waitFor poll for an entry to
		// appear.
		return null;
	}

	/** Picks the entry of the group in a row's context menu and lets what it starts finish. */
	static void pick( Activity screen, int row, int group )
	{
		screen.onContextItemSelected( contextItem( screen, row, group ) );
		settle();
	}

	/**
	 * The track info dialog (id 2) as Android shows it: Android prepares a managed dialog on every
	 * showDialog, Robolectric only when it creates it.
	 */
	static View trackInfo( Activity screen )
	{
		Dialog dialog = shadowOf( screen ).getDialogById( 2 );
		// Calling onPrepareDialog by reflection refreshes the dialog's views the way a real
		// showDialog would.
		ReflectionHelpers.callInstanceMethod( screen, "onPrepareDialog", ClassParameter.from( int.class, 2 ),
				ClassParameter.from( Dialog.class, dialog ) );
		return dialog.getWindow().getDecorView();
	}

	/** The text of the view of the id, or null while it is hidden. */
	static String text( View parent, int id )
	{
		View view = parent.findViewById( id );
		// Any visibility other than VISIBLE counts as hidden, so both INVISIBLE and GONE give
		// null.
		return view.getVisibility() == View.VISIBLE ? ((TextView)view).getText().toString() : null;
	}

	/** Lets the host run the app until done holds; downloads and deletions run on their own threads. */
	static void waitFor( BooleanSupplier done ) throws InterruptedException
	{
		// Between polls it settles and sleeps 10 ms so that threads outside Robolectric's control
		// can progress; after 10 seconds the assert fails the test.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); settle())
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			Thread.sleep( 10 );
		}
	}

	/** The screen's options menu, as its toolbar holds it. */
	static Menu optionsMenu( Activity screen )
	{
		return toolbarIn( screen.getWindow().getDecorView() ).getMenu();
	}

	private static Toolbar toolbarIn( View view )
	{
		if (view instanceof Toolbar)
			return (Toolbar)view;
		// The search is depth-first, so the first Toolbar in child order wins; a view that isn't a
		// ViewGroup ends the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			Toolbar toolbar = toolbarIn( ((ViewGroup)view).getChildAt( i ) );
			if (toolbar != null)
				return toolbar;
		}
		return null;
	}

	/** Closes the open screen as the user leaving it does. */
	static void close()
	{
		// The lifecycle runs pause, stop, destroy in that order, and settle() then runs whatever
		// destroy queued.
		current.pause().stop().destroy();
		current = null;
		settle();
	}

	/** The local broadcast manager is a singleton of the support library: the last run's is dropped. */
	private static void forgetLocalBroadcasts()
	{
		try
		{
			// The singleton outlives Robolectric's per-test Application, so receivers from the
			// last test would still get broadcasts. Nulling the static field makes the next
			// getInstance build a new manager.
			java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField( "mInstance" );
			instance.setAccessible( true );
			instance.set( null, null );
		} catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException( e );
		}
	}

	/** Each test is a new device: what the last one left (screen, services, broadcast receivers) is dropped. */
	static Application application()
	{
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric gives each test a new Application, so a change of instance is when per-test
		// state is dropped.
		if (run != application)
		{
			run = application;
			current = null;
			services.clear();
			forgetLocalBroadcasts();
			// A paused executor holds AsyncTask background work until runTasks() or settle() runs
			// it, on the test thread.
			background = new PausedExecutorService();
			ShadowPausedAsyncTask.overrideExecutor( background );
		}
		return application;
	}

	/** Runs the background work of the AsyncTasks started so far. */
	static void runTasks()
	{
		application();
		background.runAll();
	}

	/** The running instance of a service, created on first use. */
	static Service service( Class<? extends Service> type )
	{
		// application() runs first so an instance left from a previous test is never returned.
		application();
		Service service = services.get( type );
		if (service == null)
		{
			// Only create() runs here; start intents reach the instance later through settle().
			service = Robolectric.buildService( type ).create().get();
			services.put( type, service );
		}
		return service;
	}

	/** Delivers started services' intents and runs every looper and AsyncTask until all are idle. */
	@SuppressWarnings( "unchecked" )
	static void settle()
	{
		application();
		// At most 50 rounds run, so work that keeps rescheduling itself ends the loop rather than
		// hanging the test; after the last round the method returns without failing.
		for (int round = 0; round < 50; round++)
		{
			boolean busy = false;
			Intent intent;
			while ((intent = shadowOf( application() ).getNextStartedService()) != null)
			{
				busy = true;
				try
				{
					Class<? extends Service> type = (Class<? extends Service>)Class.forName( intent.getComponent().getClassName() );
					// Each queued start intent goes to the one instance service() keeps, with the
					// round number as the start id.
					service( type ).onStartCommand( intent, 0, round );
				} catch (ClassNotFoundException e)
				{
					throw new IllegalStateException( e );
				}
			}
			// The main looper is skipped here and idled last, so whatever other loopers and tasks
			// post to it in this round runs in the same round.
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper() && !shadowOf( looper ).isIdle())
				{
					busy = true;
					shadowOf( looper ).idle();
				}
			}
			if (background.hasQueuedTasks())
			{
				busy = true;
				background.runAll();
			}
			if (!shadowOf( Looper.getMainLooper() ).isIdle())
			{
				busy = true;
				shadowOf( Looper.getMainLooper() ).idle();
			}
			// A round that found no work in any of the four places ends settling.
			if (!busy)
				return;
		}
	}
}
