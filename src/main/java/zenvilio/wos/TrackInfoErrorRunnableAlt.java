package zenvilio.wos;

import android.widget.Toast;

final class TrackInfoErrorRunnableAlt implements Runnable {
	
	final Audio601023 audio;
	TrackInfoErrorRunnableAlt(Audio601023 audio) {
		this.audio = audio;
	}

    @Override
	final public void run() {
        // Closes dialog 3 and shows a long toast. The track fields keep their previous values.
        audio.removeDialog(3);
        Toast toast = Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG);
        toast.show();
    }
}
