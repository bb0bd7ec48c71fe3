package zenvilio.wos;

final class TrackFetchCallbackAlt implements ResultCallback {
	
	final Audio601023 audio;
	final AudioItem item;
	TrackFetchCallbackAlt(Audio601023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(final ShoutcastInfo result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	final public void onPathResult(String result, int errorCode) {
		// Only error codes -3 and -1 keep the returned text. Any other code leaves lastBadHtml
		// unchanged.
		if (errorCode == -3 || 
				errorCode == -1)
			audio.lastBadHtml = result;
	}
}
