/*
 * Binds a Playlist to RecyclerView rows inflated from the layout passed in, and hands taps and
 * long presses back through the two listener interfaces along with the row's position.
 * getItemCount and getItem treat a null playlist as empty, so rows are bound only while a playlist
 * is set. setPlaylist swaps the playlist and rebinds every row. Each bind reads the track at its
 * position plus the playlist's currentIndex and playbackState, so a change to either shows only
 * after the adapter is notified.
 */
package zenvilio.wos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: its title, its description and, on the current track,
 * whether it plays or is paused. A tap and a long press on a row go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	/**
	 * Called with the tapped row's adapter position.
	 */
	public interface PlaylistItemClickListener
	{
		void onItemClick( int position );
	}

	/**
	 * Lets the screen fill a row's context menu, given the row's adapter position as index.
	 */
	public interface PlaylistItemMenuListener
	{
		void onCreateItemContextMenu( ContextMenu menu, int index );
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder( View row )
		{
			super( row );
			title = (TextView)row.findViewById( R.id.row_title );
			description = (TextView)row.findViewById( R.id.row_description );
			state = (ImageView)row.findViewById( R.id.row_state );
			row.setOnClickListener( this );
			row.setOnCreateContextMenuListener( this );
		}

		@Override
		public void onClick( View view )
		{
			// getAdapterPosition is the row's position now, not the one it was bound at, so the
			// screen sees the right track after rows move.
			clickListener.onItemClick( getAdapterPosition() );
		}

		@Override
		public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo )
		{
			menuListener.onCreateItemContextMenu( menu, getAdapterPosition() );
		}
	}

	/**
	 * Used only to inflate rows.
	 */
	private final Context context;
	private final PlaylistItemClickListener clickListener;
	private final PlaylistItemMenuListener menuListener;
	/**
	 * Layout resource for every row; it must contain row_title, row_description and row_state.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter( Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener,
			Playlist playlist, int rowLayout )
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist( Playlist playlist )
	{
		this.playlist = playlist;
		// Rebinds all rows, because the new playlist may differ in length and content throughout.
		notifyDataSetChanged();
	}

	/** The track at the position, or null when there is none. */
	public Object getItem( int position )
	{
		return playlist == null ? null : playlist.itemAt( position );
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public RowHolder onCreateViewHolder( ViewGroup parent, int viewType )
	{
		// attachToRoot is false because RecyclerView adds the row itself; parent still supplies
		// the layout params.
		return new RowHolder( LayoutInflater.from( context ).inflate( rowLayout, parent, false ) );
	}

	@Override
	public void onBindViewHolder( RowHolder holder, int position )
	{
		AudioItem item = playlist.itemAt( position );
		holder.title.setText( item.title );
		holder.description.setText( item.description );
		AudioService.PlaybackState state = playlist.playbackState;
		// The marker shows only on the row at currentIndex, and only while playback is not
		// Stopped. With currentIndex 2 and Paused, row 2 shows the pause icon and every other row
		// keeps an invisible one.
		boolean current = position == playlist.currentIndex() && state != AudioService.PlaybackState.Stopped;
		holder.state.setVisibility( current ? View.VISIBLE : View.INVISIBLE );
		// The image is set even on hidden rows: pause when Paused, the play arrow for any other
		// state.
		holder.state.setImageResource( state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
				: R.drawable.ic_play_arrow_black_24dp );
	}
}
