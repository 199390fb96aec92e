package com.mivorio.dev696732.app730771;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be written for real
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() { super("SetRingtoneService"); }
    @Override
    protected void onHandleIntent(final Intent intent) { }
}
