package com.mivorio.dev696732.app730771;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: pages tell it where ads would go
 * and it shows none.
 */
final class AdManager {
    private AdManager() {
    }

    static void setContentLayout(final Activity activity, final LinearLayout layout) {
    }

    static void onActivityRestart() {
    }
}
