/*
 * Reports a failed track-info lookup when run: it removes dialog 3 from the owner and shows a long
 * toast saying track info could not be had.
 */
package zenvilio.wos;

import android.widget.Toast;

final class Audio601171_TrackInfoErrorRunnable implements Runnable {

    private final Audio601171 owner;

    Audio601171_TrackInfoErrorRunnable(Audio601171 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
