package zenvilio.wos;

final class Audio601143$18 implements Runnable {

	Audio601143$18(Audio601143 audio601143,
			AudioItem paramAudioItem) {
		this.audio = audio601143;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoLookup();
		this.audio.resetTrackInfoDialog();
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.updateTrackInfo();
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}


	final Audio601143 audio;
	final AudioItem item;
}
