package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written for real
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() { super("AudioCacheSaver"); }
    @Override
    protected void onHandleIntent(final Intent intent) { }
}
