package zenvilio.wos;

final class TrackFetchCallback implements ResultCallback {
	
	final Audio600694 audio;
	final AudioItem item;
	TrackFetchCallback(Audio600694 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	final public void onTrackInfo(final ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	final public void onPathResult(String failedUri, int errorCode) {
		// Only these two error codes keep the stream's uri. Any other code leaves lastFailedUri
		// unchanged.
		if (errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || 
				errorCode == RemoteInfoTask.ERROR_FETCH)
			audio.lastFailedUri = failedUri;
	}
}
