package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written (issue 3).
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
