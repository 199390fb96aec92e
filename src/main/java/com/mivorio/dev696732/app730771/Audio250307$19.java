package com.mivorio.dev696732.app730771;

import android.widget.Toast;

final class Audio250307$19 implements Runnable {
    final Audio250600 outer;

    Audio250307$19(final Audio250600 audio250307) {
        super();
        this.outer = audio250307;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG.
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
