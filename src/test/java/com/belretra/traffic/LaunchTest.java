/*
 * These tests start the app from its launcher intent and follow the splash into GuideActivity on a
 * first start, or into Main2Activity after checkFirstStart has run. The splash ad and the guide
 * pages come from the server's advert boards "4" and "1". answerAfterClosing holds the server's
 * monitor so that replies reach a screen only after it has been destroyed, checking that late
 * answers are dropped without failing. The last test checks that Main2Activity's tab selection
 * survives saved instance state and that Main3Activity shows HomeFragment.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.GuideActivity;
import com.belretra.traffic.view.activities.ShareWifiActivity;
import com.belretra.traffic.view.activities.SplashActivity;
import com.belretra.traffic.view.activities.SplashAdActivity;
import com.belretra.traffic.view.fragments.HomeFragment;
import com.belretra.traffic.view.fragments.MyFragment;
import com.belretra.traffic.view.fragments.WiFiFragment;
import com.flyco.tablayout.CommonTabLayout;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The app starts from its launcher; the home screen and its tabs. */
public class LaunchTest extends ServerTestBase {

    private SplashActivity launch() {
        // Resolves the launcher activity from the manifest and asserts it is SplashActivity before
        // building it with that intent.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    @Test
    public void firstStartGoesThroughTheGuide() {
        final SplashActivity splash = launch();
        final ImageView ad = (ImageView) splash.findViewById(R.id.iv_ad_img);
        // After the ad image loads, three seconds of looper time end the splash; without
        // checkFirstStart this counts as a first start.
        waitFor(() -> ad.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());

        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, next).setup().get();
        final ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        waitFor(() -> pager.getAdapter() != null);
        // The guide must have one page per item in advert board "1".
        int pages = server.data.getAsJsonObject("advert_boards").getAsJsonArray("1").size();
        assertEquals(pages, pager.getAdapter().getCount());
        View start = guide.findViewById(R.id.btn_start_app);
        // The start button stays hidden until the last page is reached.
        assertEquals(View.GONE, start.getVisibility());
        pager.setCurrentItem(pages - 1);
        // Idling lets the page-change listener run, which reveals the button.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(Main2Activity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartGoesHomeAndTheAdOpensItsPage() {
        // Records the first start, so the splash goes straight to Main2Activity.
        app.checkFirstStart();
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Main2Activity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        final SplashActivity again = launch();
        final ImageView ad = (ImageView) again.findViewById(R.id.iv_ad_img);
        // The ad's picture starts loading once its board has arrived.
        waitFor(() -> ad.getDrawable() != null);
        ad.performClick();
        Intent page = shadowOf(again).getNextStartedActivity();
        assertEquals(SplashAdActivity.class.getName(), page.getComponent().getClassName());
        String title = server.data.getAsJsonObject("advert_boards").getAsJsonArray("4").get(0).getAsJsonObject().get("title").getAsString();
        // The ad page is titled with the first item of board "4".
        assertEquals(title, page.getStringExtra("name"));
        // Opening the ad also finishes the splash.
        assertTrue(again.isFinishing());
    }

    @Test
    public void anEmptyGuideStillOffersTheStart() {
        // With zero guide pages there is no last page to reach, so the button must be visible at
        // once.
        server.data.getAsJsonObject("advert_boards").add("1", new JsonArray());
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        final ViewPager pager = (ViewPager) guide.findViewById(R.id.vp_guide);
        waitFor(() -> pager.getAdapter() != null);
        View start = guide.findViewById(R.id.btn_start_app);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        assertEquals(Main2Activity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAdAnsweredAfterItsScreenClosedIsDropped() throws InterruptedException {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The splash times out and closes before the server answers.
        answerAfterClosing(Robolectric.buildActivity(SplashActivity.class, launcher), 3);
        answerAfterClosing(Robolectric.buildActivity(GuideActivity.class), 0);
        // ShareWifiActivity is given the "wifiName" extra it reads.
        Intent share = new Intent(app, ShareWifiActivity.class).putExtra("wifiName", "HomeNet");
        answerAfterClosing(Robolectric.buildActivity(ShareWifiActivity.class, share), 0);
    }

    /** Opens the screen while the server holds its answers, lets seconds pass, closes it, then lets the answer in. */
    private void answerAfterClosing(ActivityController<? extends android.app.Activity> controller, int seconds) throws InterruptedException {
        // While this thread holds the server's monitor, replies cannot be delivered, so the whole
        // screen lifecycle finishes first.
        synchronized (server) {
            controller.setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
            controller.pause().stop().destroy();
            // Runs the tasks that destroying the screen posted, still before any reply.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // After the lock is released, runPosted from the base class handles the late replies, and
        // any crash they cause fails the test.
        runPosted();
    }

    @Test
    public void homeScreenTabsSwitchAndSurviveRecreation() {
        ActivityController<Main2Activity> controller = Robolectric.buildActivity(Main2Activity.class).setup();
        Main2Activity home = controller.get();
        CommonTabLayout tabs = (CommonTabLayout) home.findViewById(R.id.tab_layout);
        // Tab 1 is the default and shows HomeFragment.
        assertEquals(1, tabs.getCurrentTab());
        assertTrue(shown(home, HomeFragment.class));

        // Child 0 switches to WiFiFragment and hides HomeFragment; child 2 shows MyFragment.
        tabs.getChildAt(0).performClick();
        assertTrue(shown(home, WiFiFragment.class));
        assertFalse(shown(home, HomeFragment.class));
        tabs.getChildAt(2).performClick();
        assertTrue(shown(home, MyFragment.class));

        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // A new activity built from the saved bundle must restore tab 2 and MyFragment.
        Main2Activity recreated = Robolectric.buildActivity(Main2Activity.class).setup(state).get();
        assertEquals(2, ((CommonTabLayout) recreated.findViewById(R.id.tab_layout)).getCurrentTab());
        assertTrue(shown(recreated, MyFragment.class));

        Main3Activity single = Robolectric.buildActivity(Main3Activity.class).setup().get();
        assertTrue(shown(single, HomeFragment.class));
    }

    private static boolean shown(android.support.v4.app.FragmentActivity activity, Class<? extends Fragment> type) {
        // Idling first commits any pending fragment transactions; a fragment counts only if it is
        // added and not hidden.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isAdded() && !f.isHidden()) {
                return true;
            }
        }
        return false;
    }
}
