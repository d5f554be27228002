package com.elreza.ducksound;

import android.app.Activity;
import android.widget.LinearLayout;

// STUB: to be written (issue 6).
public final class AdManager {
    static void setupBanner(Activity activity, LinearLayout layout) {
    }

    static void onActivityCreated() {
    }
}
