/*
 * Opens the Audio601156 track info dialog for an item whose tags could not be read. Only the
 * item's title and description are shown; the other fields are emptied.
 */
package zenvilio.wos;

final class Audio601156_TrackInfoSuccessRunnable implements Runnable {

	final Audio601156 owner;
	private final AudioItem item;
	
	Audio601156_TrackInfoSuccessRunnable(Audio601156 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void run() {
		
		// Remove the progress indicator
		owner.removeDialog(3);
		
		owner.stopBlinking();
		owner.refreshList();
		
		// No metadata available, so only title and description are set
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		// Every field is set before writeTrackInfo, so it is called once, with this item's values
		// only.
		owner.writeTrackInfo();
		
		// Show the track info
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
