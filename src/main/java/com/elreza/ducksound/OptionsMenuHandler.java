package com.elreza.ducksound;

import android.app.Activity;
import android.view.MenuItem;

/**
 * The options menu items that every screen shares.
 */
public final class OptionsMenuHandler {
    private OptionsMenuHandler() {
    }

    /**
     * Up (the home item) finishes the activity, returning to the one below it; anything else is
     * left to the caller.
     */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
