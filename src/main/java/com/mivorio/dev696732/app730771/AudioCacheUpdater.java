package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written for real
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }
    @Override
    protected void onHandleIntent(final Intent intent) { }
}
