/*
 * Runs when track details cannot be fetched: it dismisses dialog 3 and shows a long toast saying
 * so.
 */
package com.mivorio.dev696732.app730771;

import android.widget.Toast;

final class Audio250307$19 implements Runnable {
    final Audio250600 outer;

    Audio250307$19(final Audio250600 outer) {
        super();
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
