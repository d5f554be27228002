package com.elreza.ducksound;

import android.app.Activity;
import android.content.Intent;

// STUB: to be written (issue 6).
public final class ShareHelper {
    static Intent createShareIntent(Activity activity) {
        return new Intent();
    }
}
