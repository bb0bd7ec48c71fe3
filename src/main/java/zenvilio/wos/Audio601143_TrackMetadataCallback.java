/*
 * Takes the tags an info task read for one item, fills the Audio601143 screen's track info fields
 * with them, then opens the info dialog. Title and description always come from the item; artist,
 * album and year come from the tags.
 */
package zenvilio.wos;

final class Audio601143_TrackMetadataCallback implements InfoCallback {

	Audio601143_TrackMetadataCallback(Audio601143 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		// Dialog 3 is removed and lookup stopped before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year so that values from a previous track are not
		// shown.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Tags carry no Shoutcast details, so that field is always emptied here.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		// resetTrackInfoDialog runs after every field is set and just before dialog 2 is shown.
		this.audio.resetTrackInfoDialog();
		this.audio.showDialog(2);
	}

	final Audio601143 audio;
	final AudioItem item;
}
