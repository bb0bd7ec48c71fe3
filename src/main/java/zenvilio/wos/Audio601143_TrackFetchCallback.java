/*
 * Relays a remote lookup's outcome to the Audio601143 screen. Stream info for the item the
 * callback was built with goes to showTrackInfo, and a failure only records the stream's uri on
 * the screen.
 */
package zenvilio.wos;

final class Audio601143_TrackFetchCallback implements ResultCallback {

	Audio601143_TrackFetchCallback(Audio601143 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		this.audio.showTrackInfo(this.item, shoutcastInfo);
	}

	@Override
	public final void onPathResult(String uri, int failureCode) {
		// Only these two failure codes store the stream's uri in lastFailedUri. Other codes leave
		// it unchanged.
		if (failureCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE
				|| failureCode == RemoteInfoTask.ERROR_FETCH)
			this.audio.lastFailedUri = uri;
	}

	final Audio601143 audio;
	final AudioItem item;
}
