package zenvilio.wos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part under Robolectric, as a device does it: it launches a screen, creates the
 * services the app binds or starts and hands them their intents, runs the app's threads until
 * nothing is left to do, and tells MediaPlayer each track's length.
 */
final class Host
{
	static final int TRACK_MILLIS = 3000;
	static final Map<Class<?>, Service> services = new HashMap<>();

	static <T extends Activity> ActivityController<T> launch( Class<T> screen )
	{
		shutdown();
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( TRACK_MILLIS, 0 ) );
		AudioService audio = (AudioService)service( AudioService.class );
		shadowOf( application() ).setComponentNameAndServiceForBindService(
				new ComponentName( application(), AudioService.class ), audio.onBind( null ) );
		AudioCacheService cache = (AudioCacheService)service( AudioCacheService.class );
		shadowOf( application() ).setComponentNameAndServiceForBindServiceForIntent(
				new Intent( "zenvilio.wos.AudioCache.action.START", null, application(), AudioCacheService.class ),
				new ComponentName( application(), AudioCacheService.class ), cache.onBind( null ) );
		ActivityController<T> controller = Robolectric.buildActivity( screen ).setup();
		settle();
		return controller;
	}

	/**
	 * Ends the services of the last launch, as the end of the app's process does, so that none of
	 * them still answers the broadcasts of a later test.
	 */
	static void shutdown()
	{
		for (Service service : services.values())
			service.onDestroy();
		services.clear();
	}

	static Application application()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** The running instance of a service, created on first use. */
	static Service service( Class<? extends Service> type )
	{
		Service service = services.get( type );
		if (service == null)
		{
			service = Robolectric.buildService( type ).create().get();
			services.put( type, service );
		}
		return service;
	}

	/** Delivers started services' intents and runs every looper until all are idle. */
	@SuppressWarnings( "unchecked" )
	static void settle()
	{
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
					service( type ).onStartCommand( intent, 0, round );
				} catch (ClassNotFoundException e)
				{
					throw new IllegalStateException( e );
				}
			}
			for (Looper looper : ShadowLooper.getAllLoopers())
			{
				if (looper != Looper.getMainLooper() && !shadowOf( looper ).isIdle())
				{
					busy = true;
					shadowOf( looper ).idle();
				}
			}
			if (!shadowOf( Looper.getMainLooper() ).isIdle())
			{
				busy = true;
				shadowOf( Looper.getMainLooper() ).idle();
			}
			if (!busy)
				return;
		}
	}
}
