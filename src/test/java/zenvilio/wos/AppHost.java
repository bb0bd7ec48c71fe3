/*
 * start asserts nothing and only reports, so it passes whenever the screen launches and its window
 * can be drawn. Host.launch supplies the running activity, and the rest reads views by their ids.
 */
package zenvilio.wos;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in its host, Robolectric. It opens the screen named by -Dscreen
 * (Audio600694 by default), lets it start up, prints what it shows and writes a PNG of its window
 * to target/screen.png. Run it with `mvn -q test -Dtest=AppHost -Dscreen=Audio600694`.
 */
@RunWith( RobolectricTestRunner.class )
@GraphicsMode( GraphicsMode.Mode.NATIVE )
public class AppHost
{
	@Test
	@SuppressWarnings( "unchecked" )
	public void start() throws Exception
	{
		String screen = System.getProperty( "screen", "Audio600694" );
		// screen must be a simple class name in zenvilio.wos; any other name makes Class.forName
		// throw ClassNotFoundException.
		Activity activity = Host.launch( (Class<? extends Activity>)Class.forName( "zenvilio.wos." + screen ) ).get();
		System.out.println( "Title: " + activity.getTitle() );
		// Only laid-out children are counted, so rows past the visible area are not printed.
		RecyclerView list = activity.findViewById( R.id.recycler );
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println( "Row " + i + ": " + ((TextView)list.getChildAt( i ).findViewById( R.id.row_title )).getText() );
		// The screen must contain track_title, time_current and time_total, or findViewById yields
		// null.
		System.out.println( "Now playing: " + ((TextView)activity.findViewById( R.id.track_title )).getText()
				+ " " + ((TextView)activity.findViewById( R.id.time_current )).getText()
				+ " / " + ((TextView)activity.findViewById( R.id.time_total )).getText() );
		View window = activity.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so the window must already be laid out
		// when launch returns.
		Bitmap bitmap = Bitmap.createBitmap( window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888 );
		window.draw( new android.graphics.Canvas( bitmap ) );
		// The path is relative to the working directory, and the target folder must already exist.
		try (FileOutputStream out = new FileOutputStream( "target/screen.png" ))
		{
			// PNG is lossless, so quality 100 has no effect.
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "Screenshot: target/screen.png" );
	}
}
