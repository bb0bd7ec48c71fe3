/*
 * Runs on the Audio601156 screen when track info cannot be had: it ends the progress dialog and
 * reports the failure in a toast.
 */
package zenvilio.wos;

import android.widget.Toast;

final class Audio601156_TrackInfoErrorRunnable implements Runnable {

	final Audio601156 owner;
	
	Audio601156_TrackInfoErrorRunnable(Audio601156 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		// On failure dialog 3 is removed and a long toast replaces dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
