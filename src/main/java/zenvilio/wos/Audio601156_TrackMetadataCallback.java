/*
 * Receives the tags read for one item and fills the Audio601156 screen's track info fields. It
 * prefers the tags' title and falls back to the item's, then opens dialog 2 scrolled to the top.
 */
package zenvilio.wos;

final class Audio601156_TrackMetadataCallback implements InfoCallback {

	final Audio601156 owner;
	private final AudioItem item;
	
	Audio601156_TrackMetadataCallback(Audio601156 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Called with the track metadata, or null if none was found.
	@Override
	public void onMetadataLoaded(TrackInfo trackMetadata) {
		
		// Remove the progress indicator
		owner.removeDialog(3);
		// Both are cleared, so no lookup is left pending once its result has come.
		owner.trackInfoTask = null;
		owner.pendingTrackInfoItem = null;

		owner.stopBlinking();

		// Check to see if we found anything
		owner.trackInfoTitle = trackMetadata != null && trackMetadata.title != null && trackMetadata.title.length() > 0 ? trackMetadata.title : item.title;
		// With no metadata the fields become empty strings, not null, before writeTrackInfo runs.
		if (trackMetadata != null) {
			owner.trackInfoArtist = trackMetadata.artist;
			owner.trackInfoAlbum = trackMetadata.album;
			owner.trackInfoYear = trackMetadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Always cleared, so no Shoutcast text from an earlier track is shown.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// A new result starts at the top of the dialog, not where the last one was scrolled.
		owner.trackInfoScrollY = 0;

		owner.writeTrackInfo();

		// Show the track info
		owner.showingTrackInfo = true;
		owner.refreshList();
		owner.showDialog(2);
	}
}
