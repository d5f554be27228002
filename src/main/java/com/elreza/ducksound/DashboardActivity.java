/*
 * Base for dashboard screens built on a recycler activity. Subclasses decide whether to hide the
 * action bar title and whether to show a banner ad. onCreate finds this screen's position among
 * the app's activity names. The options menu gains a share item that opens a share intent; other
 * items go to OptionsMenuHandler first, then to the superclass.
 */
package com.elreza.ducksound;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    /**
     * -1 means not found. It stays -1 when the action bar is hidden, because the search is
     * skipped.
     */
    int menuIndex = -1;
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {
            ActionBar actionBar = getSupportActionBar();

            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else if (-1 == menuIndex) {
            // Find this activity's position among the app's activity class names.
            String[] classNames = getActivityNames();
            String className = this.getClass().getName();
            String prefix = getPackageName() + ".";
            int index = 0;

            menuIndex = -1;

            // Each name is prefixed with the package name and a dot, then compared with this
            // class's full name. Example: names {A, B} and class <package>.B give index 1; no
            // match leaves -1.
            for (String name : classNames) {
                if (className.equals(prefix + name)) {
                    menuIndex = index;
                    break;
                }

                index++;
            }
        }

        if (shouldShowAds()) {
            AdManager.setupBanner(this,
                    findViewById(R.id.contentAdLayout));
        }

        // Called on every creation, whether or not a banner was set up.
        AdManager.onActivityCreated();
    }

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAds();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // Added in code on top of the inflated menu and always shown as an action.
        MenuItem menuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

        if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (imageView != null) {
            imageView.setImageDrawable(null);
            imageView.setBackgroundDrawable(null);
            imageView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = true;

        switch(item.getItemId()) {
            case R.id.share:
                startActivity(ShareHelper.createShareIntent(this));
                break;
            default:
                // Items other than share go first to OptionsMenuHandler, and to the superclass
                // only if it declines them.
                itemHandled = OptionsMenuHandler.handleOptionsItem(this, item);

                if (!itemHandled) {
                    itemHandled = super.onOptionsItemSelected(item);
                }
                break;
        }

        return itemHandled;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
