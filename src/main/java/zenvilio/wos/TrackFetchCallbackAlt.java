package zenvilio.wos;

final class TrackFetchCallbackAlt implements ResultCallback {
	
	final Audio601023 audio;
	final AudioItem item;
	TrackFetchCallbackAlt(Audio601023 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	final public void onPathResult(String url, int errorCode) {
		// Only these two error codes remember the stream's url. Any other code leaves lastFailedUri
		// unchanged.
		if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || 
				errorCode == RemoteInfoTask.ERROR_FETCH)
			audio.lastFailedUri = url;
	}
}
