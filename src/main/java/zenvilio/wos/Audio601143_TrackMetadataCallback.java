package zenvilio.wos;

final class Audio601143$17 implements InfoCallback {

	Audio601143$17(Audio601143 audio601143,
			AudioItem paramAudioItem) {
		this.audio = audio601143;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo paramTrackMetadata) {
		// Dialog 3 is removed and lookup stopped before dialog 2 is shown.
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLookup();
		this.audio.trackInfoTitle = this.item.title;
		// Null metadata clears artist, album and year so that values from a previous track are not
		// shown.
		if (paramTrackMetadata != null) {
			this.audio.trackInfoArtist = paramTrackMetadata.artist;
			this.audio.trackInfoAlbum = paramTrackMetadata.album;
			this.audio.trackInfoYear = paramTrackMetadata.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.resetTrackInfoDialog();
		this.audio.showDialog(2);
	}

	final Audio601143 audio;
	final AudioItem item;
}
