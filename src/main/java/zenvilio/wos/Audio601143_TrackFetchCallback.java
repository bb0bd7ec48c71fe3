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
	public final void onPathResult(String html, int failureCode) {
		// Only failure codes -3 and -1 store the returned HTML in lastBadHtml. Other codes leave
		// it unchanged.
		if (failureCode == -3
				|| failureCode == -1)
			this.audio.lastBadHtml = html;
	}

	final Audio601143 audio;
	final AudioItem item;
}
