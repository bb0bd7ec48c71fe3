package zenvilio.wos;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable {
	
	final Audio601023 audio;
	TrackInfoErrorRunnableAlt(Audio601023 audio) {
		this.audio = audio;
	}

    @Override
	final public void run() {
        // Closes the progress dialog and shows a long toast; the track fields are left as they were.
        audio.removeDialog(Audio601023.DIALOG_GETTING_TRACK_INFO);
        Toast toast = Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
