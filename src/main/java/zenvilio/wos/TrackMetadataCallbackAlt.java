/*
 * Fills the activity's track info fields for one item, using loaded metadata where present and
 * blank strings otherwise; it also clears the pending task and item, resets the scroll position,
 * refreshes the playlist view and shows the track info dialog.
 */
package zenvilio.wos;

final class TrackMetadataCallbackAlt implements InfoCallback {
	
	final Audio601023 audio;
	final AudioItem item;
	TrackMetadataCallbackAlt(Audio601023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onMetadataLoaded(TrackInfo trackInfo) {
		// The progress dialog is removed first. The track info dialog is shown last, once every
		// track field has been set.
		audio.removeDialog(Audio601023.DIALOG_GETTING_TRACK_INFO);
		audio.pendingTask = null;
		audio.pendingItem = null;
		audio.stopTimeBlink();
		// A non-empty loaded title wins; a null trackInfo, a null title or an empty title falls
		// back to the item's own title.
		audio.trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.updateTrackDisplay();
		audio.showingTrackInfo = true;
		audio.refreshPlaylistView();
		audio.showDialog(Audio601023.DIALOG_TRACK_INFO);
	}
}
