/*
 * Drives the launch screens: the guide pager and its delayed close on the last page, the main
 * screen's tabs and the login check on the profile tab, and the about screen with its web page and
 * guide replay. Each test opens a screen with start, acts on its views, then checks which activity
 * it started next with follow or getNextStartedActivity. The main looper's clock is moved on by
 * hand with idleFor, so the guide's delayed close can be timed against fixed steps.
 */
package com.dorrovio.ereturn;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrovio.ereturn.profile.AboutActivity;
import com.dorrovio.ereturn.profile.AboutEreturnActivity;
import com.dorrovio.ereturn.profile.GuideActivity;
import com.dorrovio.ereturn.util.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends ScreenTestSupport {

    /** The first launch shows the four guide pages, the last opens MainActivity; a later launch skips the guide. */
    @Test
    public void firstLaunchShowsGuideThenMain() {
        GuideActivity guide = start(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.activity_guide_viewpager);
        // The guide must have exactly four pages, because the later steps jump to index 3 and
        // treat it as the last page.
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(guide.findViewById(R.id.activity_guide_indicator).isShown());

        // Index 3 is the fourth and last page.
        pager.setCurrentItem(3);
        // The checks bracket the delay of the automatic close. After 1000 ms on the last page the
        // guide is still open, and after 1600 ms in all it is finishing, so the delay lies between
        // those two times.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(guide.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(guide.isFinishing());
        follow(guide, MainActivity.class);

        // This second start runs in the same test, so whatever the first run stored is still
        // there. This time the guide finishes at once and goes straight to MainActivity.
        GuideActivity later = start(GuideActivity.class);
        assertTrue(later.isFinishing());
        follow(later, MainActivity.class);
    }

    /** The tabs switch page and title; the profile tab without a login opens LoginActivity. */
    @Test
    public void tabsSwitchPageAndTitle() {
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.activity_main_viewpager);
        TextView title = main.findViewById(R.id.titlebar_tv_middle);
        String[] titles = main.getResources().getStringArray(R.array.fragment_title);
        int[] tabs = {R.id.activity_main_btn_tab_fix, R.id.activity_main_btn_tab_recovery, R.id.activity_main_btn_tab_area};
        // The order 1, 2, 0 starts away from page 0, which is already showing, so every click has
        // to move the pager. Ending on 0 also checks the move back.
        for (int i : new int[]{1, 2, 0}) {
            main.findViewById(tabs[i]).performClick();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(titles[i], title.getText().toString());
        }

        main.findViewById(R.id.activity_main_btn_tab_profile).performClick();
        // Without a login the profile tab leaves the pager where it was (page 0 after the loop)
        // and opens LoginActivity instead.
        assertEquals(0, pager.getCurrentItem());
        follow(main, LoginActivity.class);

        logIn();
        main.findViewById(R.id.activity_main_btn_tab_profile).performClick();
        // Once logged in, the same tab shows page 3 with its title and starts nothing, which the
        // null check below confirms.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(titles[3], title.getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** About opens the about page, and replays the guide, whose start button on page 4 closes it. */
    @Test
    public void aboutShowsPageAndReplaysGuide() {
        // The start count is set to 1 before About opens. With that, the guide replayed from About
        // stays open on its last page past the 1600 ms after which the first test's guide had
        // closed itself.
        SharedPreferencesUtil.setStartCount(App.getInstance(), 1);
        AboutActivity about = start(AboutActivity.class);
        about.findViewById(R.id.activity_about_ll_about_ereturn).performClick();
        AboutEreturnActivity page = follow(about, AboutEreturnActivity.class);
        // The about page loads a bundled asset into its WebView. The shadow records the last URL
        // given to it.
        assertEquals("file:///android_asset/about_us.htm",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.activity_about_return_webview)).getLastLoadedUrl());

        about.findViewById(R.id.activity_about_ll_guide).performClick();
        GuideActivity guide = follow(about, GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.activity_guide_viewpager);
        pager.setCurrentItem(3);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(guide.isFinishing());

        // The ViewPager keeps neighbouring pages as children, and each guide item holds a start
        // button. The loop keeps the last one that is visible, which should be the one on page 4.
        // If none is visible, startButton stays null and the click throws a NullPointerException.
        View startButton = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View b = ((ViewGroup) pager.getChildAt(i)).findViewById(R.id.guide_item_iv_start);
            if (b.getVisibility() == View.VISIBLE) {
                startButton = b;
            }
        }
        startButton.performClick();
        // The start button only closes a guide that was replayed from About, and the null check
        // shows it starts no other screen.
        assertTrue(guide.isFinishing());
        assertNull(shadowOf(guide).getNextStartedActivity());
    }
}
