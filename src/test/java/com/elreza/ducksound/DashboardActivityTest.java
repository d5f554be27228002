/*
 * Exercises the main dashboard activity under Robolectric: the grid of player tiles and what a
 * tile click starts, the share menu item and the home button, the grid's column count on a given
 * screen width, and AnimationStarter's handling of hidden views. Every test reads the same
 * activity field, and since JUnit makes a new test instance for each method, each test gets an
 * activity of its own.
 */
package com.elreza.ducksound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * setupActivity drives the activity through create, start and resume, so its views and the
     * grid's children exist before any test reads them.
     */
    private final MainDashboardActivity activity =
            Robolectric.setupActivity(MainDashboardActivity.class);

    private RecyclerView grid() {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void gridShowsPlayersAndClickStartsOne() {
        // Children 0 and 1 are the first two tiles the grid has laid out, and the test expects
        // them in the order Duck Calls, then Duck Songs.
        TextView tile = (TextView) grid().getChildAt(1);
        assertEquals("Duck Calls", ((TextView) grid().getChildAt(0)).getText().toString());
        assertEquals("Duck Songs", tile.getText().toString());

        tile.performClick();
        // getNextStartedActivity returns the intent the click passed to startActivity, and only
        // its component class is compared, so its extras go unchecked.
        assertEquals(Audioplayer_1589760511_c2402a1373.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void shareInMenuStartsChooserAndHomeFinishes() {
        // RoboMenu is an in-memory menu, so calling onCreateOptionsMenu on it by hand inflates the
        // activity's items without a real action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem share = menu.findItem(R.id.share);
        assertEquals("Share", share.getTitle().toString());
        assertNotNull(share.getIcon());

        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real SEND intent in EXTRA_INTENT, so the action and MIME type
        // are read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());

        // android.R.id.home is the action bar's up button, and the activity is expected to finish
        // when it is clicked.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-xxhdpi")
    public void dynamicColumnsFollowWidth() {
        // 360 dp = 1080 px, default 2: columns of 180 dp are 360 / 2, so 2 (not 1080 / 180 = 6).
        assertEquals(2, ((GridLayoutManager) grid().getLayoutManager()).getSpanCount());
    }

    @Test
    public void animationStarterSkipsGoneView() {
        View view = new View(activity);
        Animation fade = new AlphaAnimation(0, 1);
        view.setVisibility(View.GONE);
        // run() is called directly rather than posted, so the assertion sees its effect at once: a
        // GONE view is left with no animation.
        new AnimationStarter(view, fade).run();
        assertNull(view.getAnimation());

        view.setVisibility(View.VISIBLE);
        new AnimationStarter(view, fade).run();
        // Once the view is VISIBLE, the very same Animation object is set on it.
        assertSame(fade, view.getAnimation());
    }
}
