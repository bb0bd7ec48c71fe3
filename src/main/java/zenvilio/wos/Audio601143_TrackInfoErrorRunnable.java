package zenvilio.wos;

import android.widget.Toast;

final class Audio601143$19 implements Runnable {

	Audio601143$19(Audio601143 audio601143) {
		this.audio = audio601143;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

	final Audio601143 audio;
}
