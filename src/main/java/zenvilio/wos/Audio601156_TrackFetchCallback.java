/*
 * Hands a remote lookup's outcome to the Audio601156 screen. Stream info is shown for the stored
 * item through showTrackInfo, and a fetch failure only stores the stream's uri in lastFailedUri.
 * The callback keeps the screen and the item it was built with.
 */
package zenvilio.wos;

final class Audio601156_TrackFetchCallback implements ResultCallback {

	final Audio601156 owner;
	private final AudioItem item;
	
	Audio601156_TrackFetchCallback(Audio601156 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	// Called when the track info has been fetched.
	@Override
	public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		
		// Show the track info.
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	// Called when fetching the track info reports an error.
	@Override
	public void onPathResult(String uri, int errorCode) {
		
		// Only these two codes keep the stream's uri. Every other code is ignored and leaves
		// lastFailedUri unchanged.
		switch (errorCode) {
		
		case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
		case RemoteInfoTask.ERROR_FETCH:

			// Keep the stream's uri, so its status page is not asked again
			owner.lastFailedUri = uri;
			break;
		}
	}
}
