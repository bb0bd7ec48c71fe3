/*
 * Shows the Audio601143 track info dialog for an item without tag data. Dialog 3 is removed and
 * the lookup stopped, then only the item's title and description are set, the other fields are
 * blanked, and dialog 2 is opened.
 */
package zenvilio.wos;

final class Audio601143_TrackInfoSuccessRunnable implements Runnable {

	Audio601143_TrackInfoSuccessRunnable(Audio601143 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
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
