package com.elreza.ducksound;

import android.app.IntentService;
import android.content.Intent;

// STUB: to be written (issue 3).
public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
