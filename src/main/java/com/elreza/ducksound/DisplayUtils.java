package com.elreza.ducksound;

import android.content.Context;

/**
 * Screen facts the dashboard grid is sized from.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Whether the grid works its column count out from its width (a bool resource).
     */
    static boolean hasDynamicColumns(Context context) {
        return context.getResources().getBoolean(R.bool.dashboard_dynamic_columns);
    }

    static int getScreenWidthDp(Context context) {
        return context.getResources().getConfiguration().screenWidthDp;
    }
}
