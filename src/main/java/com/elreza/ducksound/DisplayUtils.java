package com.elreza.ducksound;

import android.content.Context;

// STUB: to be written (issue 6).
public final class DisplayUtils {
    static boolean hasDynamicColumns(Context context) {
        return false;
    }

    static int getScreenWidthDp(Context context) {
        return 0;
    }
}
