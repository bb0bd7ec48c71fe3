/*
 * Ends a failed track info lookup on the Audio601143 screen: it removes dialog 3 and shows a long
 * toast instead of the info dialog.
 */
package zenvilio.wos;

import android.widget.Toast;

final class Audio601143_TrackInfoErrorRunnable implements Runnable {

	Audio601143_TrackInfoErrorRunnable(Audio601143 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio601143 audio;
}
