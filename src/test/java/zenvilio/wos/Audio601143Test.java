package zenvilio.wos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Audio601143 through its own views and menus, where its code differs from Audio600694's. */
@RunWith( RobolectricTestRunner.class )
public class Audio601143Test
{
	private static final String FILE = "Audio601143_playlist.json";
	private Audio601143 screen;

	private void open()
	{
		screen = Host.launch( Audio601143.class ).get();
	}

	private String rowTitle( int row )
	{
		RecyclerView list = screen.findViewById( R.id.recycler );
		return ((TextView)list.getChildAt( row ).findViewById( R.id.row_title )).getText().toString();
	}

	private String text( int id )
	{
		return ((TextView)screen.findViewById( id )).getText().toString();
	}

	@Test
	public void opensWithItsPlaylistExpandedSavedThenLoaded() throws Exception
	{
		open();
		assertEquals( screen.getString( R.string.Audio601143_activity_title ), screen.getTitle().toString() );
		String[] titles = screen.getResources().getStringArray( R.array.Audio601143_track_titles );
		RecyclerView list = screen.findViewById( R.id.recycler );
		assertEquals( titles.length, list.getChildCount() );
		for (int i = 0; i < titles.length; i++)
			assertEquals( titles[ i ], rowTitle( i ) );
		assertEquals( screen.getString( R.string.no_track ), text( R.id.track_title ) );
		assertEquals( PlaylistStatus.SAVED, Audio601143_PlaylistManager.getStatus( screen ) );

		// The next start reads the saved file: a title changed in it shows.
		Host.close();
		File file = screen.getFileStreamPath( FILE );
		String json = new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 );
		Files.write( file.toPath(), json.replace( titles[ 0 ], "Edited" ).getBytes( StandardCharsets.UTF_8 ) );
		open();
		assertEquals( "Edited", rowTitle( 0 ) );
	}
}
