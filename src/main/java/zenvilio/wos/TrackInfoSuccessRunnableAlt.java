package zenvilio.wos;

final class TrackInfoSuccessRunnableAlt implements Runnable {
	
	final Audio601023 audio;
	final AudioItem item;
	TrackInfoSuccessRunnableAlt(Audio601023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

    @Override
	final public void run() {
        audio.removeDialog(Audio601023.DIALOG_GETTING_TRACK_INFO);
    	audio.stopTimeBlink();
        // TODO: Display a "Couldn't load track info" message instead
		// of displaying an empty dialog.
		audio.refreshPlaylistView();
		// No metadata present, so just
		// display the item info
		audio.trackInfoTitle = item.title;
		// These fields are blanked so values from an earlier track never reach the dialog. Only
		// the title and description come from the item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio601023.DIALOG_TRACK_INFO);
	}
}
