package zenvilio.wos;

final class Audio601156$16 implements ResultCallback {

	final Audio601156 owner;
	private final AudioItem item;
	
	Audio601156$16(Audio601156 audio601156, AudioItem audioitem) {
		owner = audio601156;
		item = audioitem;
	}

	// Called when the track info has been fetched.
	@Override
	public void onTrackInfo(ShoutcastInfo shoutcastInfo) {
		
		// Show the track info.
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
	// Called when fetching the track info reports an error.
	@Override
	public void onPathResult(String foreign, int what) {
		
		// Only codes -3 and -1 keep the error text. Every other code is ignored and leaves
		// lastBadHtml unchanged.
		switch (what) {
		
		case -3:
		case -1:

			// Keep the error text
			owner.lastBadHtml = foreign;
			break;
		}
	}
}
