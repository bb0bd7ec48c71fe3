package zenvilio.wos;

import android.widget.Toast;

final class Audio601171$19 implements Runnable {

    private final Audio601171 owner;

    Audio601171$19(Audio601171 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dialog 3 is removed, then a long toast is shown, since duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
