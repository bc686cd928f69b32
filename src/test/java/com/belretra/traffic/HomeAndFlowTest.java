/*
 * End-to-end tests of the home fragment, the receiving-flow wheel and its grid, the guide
 * overlays, the splash flow and the update download, all run against the stub FlowServer provided
 * by ServerTestBase. Tests change server.data before or between requests to control what the app
 * receives next, and use waitFor to poll until replies delivered off the main thread have changed
 * the UI. nextStarted and assertOpens each consume one recorded activity start, so their calls
 * must follow the clicks in the same order. Blocks synchronized on the server keep its answers
 * back while a screen is created and destroyed, which tests late replies.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.services.DownloadService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CacheManager;
import com.belretra.traffic.view.activities.GuideActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.ReceivingFlowActivity;
import com.belretra.traffic.view.activities.ReceivingFlowMsgActivity;
import com.belretra.traffic.view.activities.RechargeActivity;
import com.belretra.traffic.view.activities.RuleActivity;
import com.belretra.traffic.view.activities.SplashActivity;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.custom.LuckyPlateView;
import com.belretra.traffic.view.custom.lbanners.LMBanners;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The home page, receiving flow, the main screen's extras and the update. */
public class HomeAndFlowTest extends ServerTestBase {

    /**
     * Advances the main looper's clock by the given seconds and runs every delayed task that falls
     * due; the spin animation and the splash delay need this.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Polls because starts triggered by a network reply happen later; each successful call removes
     * that intent from the shadow's queue.
     */
    private static Intent nextStarted(Activity screen) {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * Consumes the next started intent, so a later nextStarted sees the start after it.
     */
    private static void assertOpens(Activity screen, Class<?> type) {
        assertEquals(type.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /** The pages of a banner carousel. */
    private static int pages(LMBanners banners) {
        // The carousel's first child is taken to be its ViewPager; before data arrives the adapter
        // is null and this counts as zero pages.
        ViewPager pager = (ViewPager) banners.getChildAt(0);
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    /**
     * A view that is not VISIBLE hides its whole subtree, even if its children are visible. Only
     * exact text matches count.
     */
    private static boolean shows(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The guide page on top: the last child of the screen's layout. */
    private static View topPage(Activity screen) {
        // The content frame's first child is the screen's root layout; children added later are
        // drawn above earlier ones, so the last child is the topmost page.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Reads the first title of the given channel from the server's data, so the expected text
     * follows any change made to that data.
     */
    private String newsTitle(int channel) {
        return server.data.getAsJsonArray("news_channels").get(channel).getAsJsonObject()
                .getAsJsonArray("news").get(0).getAsJsonObject().get("title").getAsString();
    }

    /** The device's networks: Wi-Fi, connected or not, after an idle mobile network when asked. */
    private void setNetwork(boolean connected, boolean idleMobileFirst) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removes the default networks so only those added here are reported.
        shadowOf(cm).clearAllNetworks();
        if (idleMobileFirst) {
            // A disconnected mobile network listed first checks that the app looks past the first
            // entry to decide whether it is online.
            shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.IDLE,
                    ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), info);
        // The broadcast reaches the app's connectivity receiver, and idling runs it before the
        // caller asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void homePage() {
        // Marks the first start and the feature guide as already seen and turns off the
        // performance checkup, so no guide overlay or checkup covers the home page.
        app.checkFirstStart();
        app.checkFeatureGuideFirstShow();
        app.saveValue("perf_checkup", "false");
        // visible() attaches the window, which performClick and isShown need in order to behave as
        // on a device.
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().visible().get();
        View home = main.getSupportFragmentManager().findFragmentByTag("homeFragment").getView();

        LMBanners banners = (LMBanners) home.findViewById(R.id.banners);
        // Three banner pages and four tabs appear only once the server's answers have been
        // applied.
        waitFor(() -> pages(banners) == 3);
        TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        waitFor(() -> tabs.getTabCount() == 4);
        assertEquals("头条", tabs.getTabAt(0).getText());
        assertEquals("娱乐", tabs.getTabAt(3).getText());
        waitFor(() -> shows(home, newsTitle(0)));
        // Selecting tab 2 must load that channel's news, checked against channel 2's first title.
        tabs.getTabAt(2).select();
        waitFor(() -> shows(home, newsTitle(2)));

        TextView adTitle = (TextView) home.findViewById(R.id.tv_bottom_ad_title);
        waitFor(() -> "话费充值九五折".equals(adTitle.getText().toString()));
        home.findViewById(R.id.linear_bottom_ad).performClick();
        Intent page = nextStarted(main);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // The ad's page URL is the server's base URL plus the page path, so the app builds it from
        // its configured base.
        assertEquals(server.baseUrl() + "page/home_bottom_ad.html", page.getStringExtra("url"));
        home.findViewById(R.id.iv_bottom_ad_close).performClick();
        // Closing the bottom ad hides it with GONE, so it takes no space in the layout.
        assertEquals(View.GONE, home.findViewById(R.id.linear_bottom_ad).getVisibility());

        home.findViewById(R.id.ll_flow).performClick();
        assertOpens(main, ReceivingFlowActivity.class);
        home.findViewById(R.id.ll_recharge).performClick();
        assertOpens(main, RechargeActivity.class);

        setNetwork(false, false);
        // Losing the network produces the connection-failure toast.
        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
        // Changes ad board "3" while offline, so the new title can only appear if the app fetches
        // again after reconnecting.
        server.data.getAsJsonObject("advert_boards").getAsJsonArray("3").get(0).getAsJsonObject().addProperty("title", "宽带新装送半年");
        setNetwork(true, false);
        waitFor(() -> "宽带新装送半年".equals(adTitle.getText().toString()));
        // Reconnecting shows the bottom ad again even though it was closed at the start of this
        // test.
        assertEquals(View.VISIBLE, home.findViewById(R.id.linear_bottom_ad).getVisibility());
        // Still online when an idle mobile network is listed before the Wi-Fi.
        ShadowToast.reset();
        setNetwork(true, true);
        // No failure toast may appear, because the Wi-Fi is connected even with the idle mobile
        // network listed before it.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void leavingHomeBeforeItsAnswersArrive() throws Exception {
        // Skips the guide and the checkup, as in homePage, so only the network replies matter.
        app.checkFirstStart();
        app.checkFeatureGuideFirstShow();
        app.saveValue("perf_checkup", "false");
        // The answers wait until the screen is gone.
        synchronized (server) {
            Robolectric.buildActivity(Main2Activity.class).setup().pause().stop().destroy();
        }
        // The reply, released after the screen was destroyed, must still reach the cache under
        // "CHANNEL_NEWS" without crashing.
        waitFor(() -> CacheManager.getInstance(app).get("CHANNEL_NEWS") != null);
        // A server that takes the request and then drops it.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppConfig.baseUrl = "http://127.0.0.1:" + silent.getLocalPort();
            Robolectric.buildActivity(Main2Activity.class).setup().pause().stop().destroy();
        }
        // The dropped request must still produce the failure toast after its screen is gone.
        waitFor(() -> ShadowToast.showedToast("网络连接失败，请稍后再试"));
    }

    /** The award of the wheel with this value. */
    private JsonObject awardOf(int value) {
        // Linear search by award value; it also writes the award's position into it as "index",
        // which changes server.data, so later assertions can locate its slot on the wheel.
        for (int i = 0; i < server.data.getAsJsonArray("awards").size(); i++) {
            JsonObject award = server.data.getAsJsonArray("awards").get(i).getAsJsonObject();
            if (award.get("award_value").getAsInt() == value) {
                award.addProperty("index", i);
                return award;
            }
        }
        // null when no award has this value; callers assert non-null or use the result directly.
        return null;
    }

    private ReceivingFlowActivity receivingFlow() {
        ReceivingFlowActivity screen = Robolectric.buildActivity(ReceivingFlowActivity.class).setup().visible().get();
        GridView grid = (GridView) screen.findViewById(R.id.gv_news_msg);
        // Four grid items mean the server's item list has arrived, so callers start from a loaded
        // screen.
        waitFor(() -> grid.getAdapter().getCount() == 4);
        return screen;
    }

    @Test
    public void receiveFlow() {
        // loginAs returns the server-side record, whose flow and lastSignIn fields show what the
        // server applied.
        FlowServer.User user = loginAs("13800138020");
        ReceivingFlowActivity screen = receivingFlow();
        LuckyPlateView plate = (LuckyPlateView) screen.findViewById(R.id.luck_plate_view);
        // The private "items" list is read by reflection; six slices must be loaded, with "100M"
        // at slot 5.
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(plate, "items")).size() == 6);
        assertEquals("100M", ((List<?>) ReflectionHelpers.getField(plate, "items")).get(5));

        plate.performClick();
        // The app has the answer (and the wheel turns) once it has added the award here too.
        waitFor(() -> user.flow > 0 && !"0".equals(app.getValue("user.flow")));
        JsonObject award = awardOf(user.flow);
        assertNotNull(award);
        idleFor(4);
        // The accumulated rotation is reduced modulo 360 to get the final resting angle.
        float turned = (Float) ReflectionHelpers.getField(plate, "rotation") % 360;
        // Six slices span 60° each, so slot i is centred at i*60+30 and the wheel must end at 360
        // minus that centre, mod 360. For example, index 2 gives 150 and so 210, and index 5 gives
        // 330 and so 30.
        assertEquals((360 - (award.get("index").getAsInt() * 60 + 30)) % 360, turned, 0.01);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(award.get("award_name").getAsString(),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_sign_in_msg)).getText().toString());
        // After the spin, the app's stored flow must equal the server's total.
        assertEquals(String.valueOf(user.flow), app.getValue("user.flow"));

        GridView grid = (GridView) screen.findViewById(R.id.gv_news_msg);
        assertEquals("20M", ((TextView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.tv_flow_count)).getText().toString());
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        Intent ad = nextStarted(screen);
        assertEquals(ReceivingFlowMsgActivity.class.getName(), ad.getComponent().getClassName());
        // Grid item 1 opens its ad with state 1 and content id 102.
        assertEquals(1, ad.getIntExtra("ad_state", -1));
        assertEquals(102, ad.getIntExtra("ad_content_id", -1));
        ReceivingFlowMsgActivity adScreen = Robolectric.buildActivity(ReceivingFlowMsgActivity.class, ad).setup().get();
        // Claiming inside the ad screen must finish that screen.
        adScreen.findViewById(R.id.tv_receiving_flow).performClick();
        waitFor(adScreen::isFinishing);
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        // After the claim, the same item opens with state 0, so claiming changes the item's state.
        assertEquals(0, nextStarted(screen).getIntExtra("ad_state", -1));
    }

    @Test
    public void aSpinEndsWithoutItsAwardOnTheWheelOrAnAd() {
        FlowServer.User user = loginAs("13800138022");
        ReceivingFlowActivity screen = receivingFlow();
        LuckyPlateView plate = (LuckyPlateView) screen.findViewById(R.id.luck_plate_view);
        waitFor(() -> ((List<?>) ReflectionHelpers.getField(plate, "items")).size() == 6);
        // The server's awards get other ids once the wheel has its list, and it gives no ad.
        for (int i = 0; i < server.data.getAsJsonArray("awards").size(); i++) {
            // New ids 900, 901 and so on match none of the ids the wheel already holds, so the
            // spin's answer names an award that is not on the wheel.
            server.data.getAsJsonArray("awards").get(i).getAsJsonObject().addProperty("award_id", 900 + i);
        }
        // An empty "signInAdverts" array means the spin's answer carries no ad.
        server.data.add("signInAdverts", new JsonArray());

        plate.performClick();
        waitFor(() -> user.flow > 0 && !"0".equals(app.getValue("user.flow")));
        idleFor(4);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        // The dialog still shows the award found by its value, even without a matching wheel item.
        assertEquals(awardOf(user.flow).get("award_name").getAsString(),
                ((TextView) dialog.getDialog().findViewById(R.id.tv_sign_in_msg)).getText().toString());
        // The start button becomes clickable again, so the user can spin once more.
        assertTrue((Boolean) ReflectionHelpers.getField(plate, "startBtnClickable"));
    }

    @Test
    public void signInOnlyLoggedInAndOncePerDay() {
        ReceivingFlowActivity guest = receivingFlow();
        // A guest's click is refused with a toast and sends them to LoginActivity.
        guest.findViewById(R.id.luck_plate_view).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        assertOpens(guest, LoginActivity.class);

        FlowServer.User user = loginAs("13800138021");
        // An ISO date of today marks the user as already signed in, so the server refuses another
        // sign-in.
        user.lastSignIn = LocalDate.now().toString();
        ReceivingFlowActivity screen = receivingFlow();
        LuckyPlateView plate = (LuckyPlateView) screen.findViewById(R.id.luck_plate_view);
        plate.performClick();
        waitFor(() -> "今天已经签到过了，明天再来吧".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the button is re-enabled and no flow is added on either side.
        assertTrue((Boolean) ReflectionHelpers.getField(plate, "startBtnClickable"));
        assertEquals(0, user.flow);
        assertEquals("0", app.getValue("user.flow"));
    }

    @Test
    public void receivingFlowGuideBannerAndRules() {
        ReceivingFlowActivity first = receivingFlow();
        TextView next = (TextView) first.findViewById(R.id.tv_next_step);
        assertEquals(View.VISIBLE, next.getVisibility());
        // The first visit shows a two-step guide; "next" adds a second page above the first, with
        // its own next-step view.
        next.performClick();
        View second = topPage(first).findViewById(R.id.tv_next_step);
        assertTrue(second != next && second.isShown());
        second.performClick();
        // Clicking the second step hides it, which ends the guide.
        assertFalse(second.isShown());

        LMBanners banners = (LMBanners) first.findViewById(R.id.banners_receiving_flow);
        waitFor(() -> pages(banners) == 3);
        ((ViewPager) banners.getChildAt(0)).getChildAt(0).findViewById(R.id.id_image).performClick();
        assertEquals(server.baseUrl() + "page/flow_banner_1.html", nextStarted(first).getStringExtra("url"));
        first.findViewById(R.id.tv_sign_in_regular).performClick();
        Intent rule = nextStarted(first);
        assertEquals(RuleActivity.class.getName(), rule.getComponent().getClassName());
        // The sign-in rules open RuleActivity with type 1 and that title; the news rules below use
        // type 2.
        assertEquals(1, rule.getIntExtra("type", 0));
        assertEquals("签到规则", rule.getStringExtra("name"));
        first.findViewById(R.id.tv_watch_news_regular).performClick();
        assertEquals(2, nextStarted(first).getIntExtra("type", 0));

        // A second visit does not build the guide at all, so the view is absent.
        assertNull(receivingFlow().findViewById(R.id.tv_next_step));
    }

    @Test
    public void firstStartShowsTheGuideAndReportsTheChannel() {
        app.saveValue("perf_checkup", "false");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Four seconds of looper time let the splash delay run out.
        idleFor(4);
        Intent guide = nextStarted(splash);
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        GuideActivity guideScreen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        guideScreen.findViewById(R.id.btn_start_app).performClick();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class, nextStarted(guideScreen)).setup().get();
        // Reaching Main2Activity reports the manifest's "official" channel to the server exactly
        // once.
        waitFor(() -> server.channelReports.size() == 1);
        assertEquals("official", server.channelReports.get(0));
        TextView next = (TextView) main.findViewById(R.id.tv_next_step);
        assertTrue(next.isShown());
        next.performClick();
        // The main screen's guide works like the receiving-flow guide: a second page on top,
        // hidden by its own button.
        View second = topPage(main).findViewById(R.id.tv_next_step);
        assertTrue(second != next && second.isShown());
        second.performClick();
        assertFalse(second.isShown());

        SplashActivity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(4);
        Intent home = nextStarted(later);
        assertEquals(Main2Activity.class.getName(), home.getComponent().getClassName());
        Main2Activity again = Robolectric.buildActivity(Main2Activity.class, home).setup().get();
        // One second gives a guide the chance to appear; none may, since it was shown already.
        idleFor(1);
        assertNull(again.findViewById(R.id.tv_next_step));
        // A later start must not report the channel again.
        assertEquals(1, server.channelReports.size());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        again.dispatchKeyEvent(back);
        // The first back press only shows the exit toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        again.dispatchKeyEvent(back);
        // A second back press right after it finishes the screen.
        assertTrue(again.isFinishing());
    }

    @Test
    public void updateToTheNewestVersion() throws Exception {
        app.checkFirstStart();
        app.checkFeatureGuideFirstShow();
        Main2Activity main = Robolectric.buildActivity(Main2Activity.class).setup().get();
        // The update check answers off the main thread, so the test polls for the offer dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(offer).getTitle().toString());

        // The system: the service that the app binds, with the file that the server names.
        String url = server.baseUrl() + "download/shareflow-2.0.apk";
        Intent bind = new Intent(app, DownloadService.class).putExtra("download_url", url).putExtra("title", "2.0");
        DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
        // Routes the app's bindService for DownloadService to this test-built instance, so the
        // app's bind reaches it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(bind));
        // Clears the log so progressHeard sees only this download's messages.
        ShadowLog.clear();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Steps the main looper one task at a time until notification 0 has been posted by the
        // download.
        while (shadowOf(notifications).getNotification(0) == null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        List<Intent> services = shadowOf(app).getAllStartedServices();
        // The most recently started service must carry the URL the server named.
        assertEquals(url, services.get(services.size() - 1).getStringExtra("download_url"));

        Notification shown = shadowOf(notifications).getNotification(0);
        // The notice is posted as ongoing while the download runs.
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("正在下载2.0", downloadState(shown));
        long end = System.currentTimeMillis() + 10000;
        // Waits in real time, up to 10 s, for ten progress log lines, since the download runs on
        // its own thread.
        while (progressHeard().size() < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Progress is reported in steps of ten, from 10 up to 100 percent.
        assertEquals(Arrays.asList("10", "20", "30", "40", "50", "60", "70", "80", "90", "100"), progressHeard());
        // Notification text updates arrive as main-looper tasks; running them one by one shows
        // that the first percentage shown is 10%.
        while (!downloadState(shadowOf(notifications).getNotification(0)).contains("%")) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("正在下载2.0(10%)", downloadState(shadowOf(notifications).getNotification(0)));

        final Intent[] opened = new Intent[1];
        waitFor(() -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        Intent installer = opened[0];
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        File apk = new File(installer.getData().getPath());
        // The file lands in downloadDir under the URL's last path segment and must hold exactly 64
        // * 1024 = 65 536 bytes.
        assertEquals(new File(AppConfig.downloadDir, "shareflow-2.0.apk"), apk);
        assertEquals(64 * 1024, apk.length());
        // Once the download is complete, the notice is removed.
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void aFailedDownloadTakesItsNoticeAway() {
        // No server listens on port 1, so the connection is refused.
        Intent bind = new Intent(app, DownloadService.class).putExtra("download_url", "http://127.0.0.1:1/shareflow-2.0.apk").putExtra("title", "2.0");
        DownloadService service = Robolectric.buildService(DownloadService.class, bind).create().get();
        ((DownloadService.DownloadBinder) service.onBind(bind)).startDownload();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notice is posted at once, before the connection has failed.
        assertNotNull(shadowOf(notifications).getNotification(0));
        waitFor(() -> shadowOf(notifications).getNotification(0) == null);
    }

    private static String downloadState(Notification notification) {
        Context context = RuntimeEnvironment.getApplication();
        // Inflates the notification's RemoteViews into a throwaway parent so the status text can
        // be read.
        View view = notification.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(R.id.tv_download_state)).getText().toString();
    }

    /** The percentages that reached the update's ProgressListener. */
    private static List<String> progressHeard() {
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateChecker")) {
            // Strips the prefix and the percent sign, so "download 30%" becomes "30".
            heard.add(item.msg.replace("download ", "").replace("%", ""));
        }
        return heard;
    }
}
