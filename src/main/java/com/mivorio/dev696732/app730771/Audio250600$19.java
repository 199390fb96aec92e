package com.mivorio.dev696732.app730771;

import android.widget.Toast;

final class Audio250600$19
implements Runnable {
    final Audio250600 this$0;

    Audio250600$19(Audio250600 audio250600) {
        this.this$0 = audio250600;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
