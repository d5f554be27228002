package com.elreza.ducksound;

/**
 * The launcher: the dashboard with its action bar title and the (stand-in) ads.
 */
public class MainDashboardActivity extends DashboardActivity {
    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAds() {
        return true;
    }
}
