package com.elreza.ducksound;

import android.app.Activity;
import android.content.Intent;

/**
 * Builds the dashboard's Share action.
 */
public final class ShareHelper {
    private ShareHelper() {
    }

    /**
     * A chooser of the apps that can send plain text, offering the app's name and its share text.
     */
    static Intent createShareIntent(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        return Intent.createChooser(send, activity.getString(R.string.options_menu_share));
    }
}
