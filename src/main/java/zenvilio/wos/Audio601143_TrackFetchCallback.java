package zenvilio.wos;

final class Audio601143$16 implements ResultCallback {

	Audio601143$16(Audio601143 audio601143,
			AudioItem paramAudioItem) {
		this.audio = audio601143;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(ShoutcastInfo paramShoutcastInfo) {
		this.audio.showTrackInfo(this.item, paramShoutcastInfo);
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
