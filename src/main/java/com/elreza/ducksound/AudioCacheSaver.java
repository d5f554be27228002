package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written (issue 3).
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
