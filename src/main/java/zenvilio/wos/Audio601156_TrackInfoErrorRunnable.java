package zenvilio.wos;

import android.widget.Toast;

final class Audio601156$19 implements Runnable {

	final Audio601156 owner;
	
	Audio601156$19(Audio601156 audio601156) {
		owner = audio601156;
	}

	@Override
	public void run() {
		// On failure dialog 3 is removed and a long toast replaces dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
