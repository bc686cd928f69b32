/*
 * Robolectric tests drive the app's paged list screens against the stub FlowServer held in server.
 * They check newest-first order, pages of twenty, load-more, pull to refresh and the empty and
 * error views. Each test seeds the stub's lists for a logged-in user, opens a screen, then moves
 * the main looper and sends synthetic touches through shared helpers: scrollToEndAndDrag pushes
 * past the end for the next page, drag pulls down from the top to refresh, and
 * refreshWhileALoadMoreWaits starts a refresh before a load-more is answered. Some tests break a
 * request by clearing a token or pointing AppConfig.baseUrl at an address nothing answers, then
 * restore it before the retry. One test calls the stub over HTTP with no screen.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.adapter.FragmentListPagerAdapter;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.CouponActivity;
import com.belretra.traffic.view.activities.MsgListActivity;
import com.belretra.traffic.view.activities.PurchaseHistoryActivity;
import com.belretra.traffic.view.activities.ReceivingTrafficRecordActivity;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.fragments.NewsFragment;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Scanner;

/** The paged lists: messages, flow records, purchase history, coupons and news. */
public class ListsTest extends ServerTestBase {

    @Test
    public void messageCentrePagesNewestFirst() {
        // The returned user owns the entries seeded below, and its token is swapped out later to
        // make one request fail.
        FlowServer.User user = loginAs("13800000001");
        MsgListActivity screen = Robolectric.setupActivity(MsgListActivity.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        final View reload = screen.findViewById(R.id.ll_reload_wrap);
        // No message yet: the reload button shows, and it loads the messages that came since.
        waitFor(() -> reload.getVisibility() == View.VISIBLE);
        // Twenty-four messages with n from 1 to 24, so message 24 is the newest and only twenty of
        // them fit on page one.
        for (int i = 1; i <= 24; i++) {
            server.messages.add(entry(user, "消息" + i, "内容" + i, i));
        }
        screen.findViewById(R.id.btn_reload).performClick();
        // Page one holds messages 24 down to 5, newest first; messages 4 down to 1 wait for page
        // two.
        waitFor(() -> rows(list) == 20);
        assertEquals(View.GONE, reload.getVisibility());
        assertEquals("消息24", text(list, 0, R.id.tv_msg_title));
        assertEquals("内容24", text(list, 0, R.id.tv_msg_desc));

        // A 25th message must head the list after the refresh, while the count stays at twenty
        // because a refresh reloads page one rather than adding to it.
        server.messages.add(entry(user, "消息25", "内容25", 25));
        // Pulling down from near the top is the refresh gesture.
        drag(list, 20, 400);
        waitFor(() -> "消息25".equals(text(list, 0, R.id.tv_msg_title)));
        assertEquals(20, rows(list));

        // A load-more that fails asks for the same page the next time.
        String token = user.token;
        // Without a token the load-more fails with a toast, and the list's page counter must stay
        // on page one.
        user.token = null;
        scrollToEndAndDrag(list);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        user.token = token;
        // Had the failed request advanced the counter, this would ask for page three, which is
        // empty for 25 messages, and the count would stay at twenty. Asking for page two again
        // gives messages 5 down to 1, making 25 rows.
        scrollToEndAndDrag(list);
        waitFor(() -> rows(list) == 25);
        // Brings the last row into view and idles so it is laid out before its text is read.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        assertEquals("消息1", text(list, 24, R.id.tv_msg_title));
    }

    @Test
    public void flowClaimRecordsShowOrTellEmpty() {
        FlowServer.User user = loginAs("15800000002");
        // With no records, the empty view is added to the layout only once the answer comes, so
        // the wait is for it to exist, not for it to turn visible.
        ReceivingTrafficRecordActivity empty = Robolectric.setupActivity(ReceivingTrafficRecordActivity.class);
        waitFor(() -> empty.findViewById(R.id.empty_view) != null);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.empty_view).getVisibility());
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());

        // Two records at n 1 and 2; the second is one minute newer and must come first.
        server.flowRecords.add(entry(user, null, "签到领取10M", 1));
        server.flowRecords.add(entry(user, null, "看广告领取5M", 2));
        ReceivingTrafficRecordActivity screen = Robolectric.setupActivity(ReceivingTrafficRecordActivity.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.xrv_traffic_record);
        waitFor(() -> rows(list) == 2);
        assertEquals("看广告领取5M", text(list, 0, R.id.tv_traffic_record_content));
        // The time column shows the record's ctime as zero-padded year-month-day and hours,
        // minutes and seconds.
        assertTrue(text(list, 0, R.id.tv_traffic_record_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        // With data, the empty view is never added at all.
        assertNull(screen.findViewById(R.id.empty_view));
    }

    @Test
    public void aFailedLaterPageOfFlowRecordsKeepsTheListAndComesAgain() {
        FlowServer.User user = loginAs("15800000005");
        // Forty-five records split as 20, 20 and 5 over three pages.
        for (int i = 1; i <= 45; i++) {
            server.flowRecords.add(entry(user, null, "签到领取" + i + "M", i));
        }
        ReceivingTrafficRecordActivity screen = Robolectric.setupActivity(ReceivingTrafficRecordActivity.class);
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.xrv_traffic_record);
        waitFor(() -> rows(list) == 20);

        String address = AppConfig.baseUrl;
        // Points requests at an address nothing answers, so this load-more fails at the
        // connection.
        AppConfig.baseUrl = "http://127.0.0.1:1";
        scrollToEndAndDrag(list);
        waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // A failed later page leaves the rows already loaded on show.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_content).getVisibility());
        // Restored before the retry, which must ask for page two again and so reach forty rows.
        AppConfig.baseUrl = address;
        scrollToEndAndDrag(list);
        waitFor(() -> rows(list) == 40);

        String token = user.token;
        // A token the stub does not hold; this failure too must not swap the list for the reload
        // view.
        user.token = "expired";
        scrollToEndAndDrag(list);
        waitFor(() -> screen.findViewById(R.id.ll_reload_wrap).getVisibility() == View.GONE);
        user.token = token;
        // The third page holds the last five records, 45 in all.
        scrollToEndAndDrag(list);
        waitFor(() -> rows(list) == 45);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.linear_content).getVisibility());
    }

    @Test
    public void purchaseHistoryTabsShowEachType() {
        FlowServer.User user = loginAs("18800000003");
        // One record of each type from 1 to 3; the content at index type - 1 is what that type's
        // tab must show.
        String[] contents = {"流量充值100M", "话费充值50元", "积分兑换30M"};
        for (int type = 1; type <= 3; type++) {
            FlowServer.ConsumeRecord record = new FlowServer.ConsumeRecord();
            record.userId = user.id;
            record.type = type;
            record.content = contents[type - 1];
            server.consumeRecords.add(record);
        }
        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup();
        PurchaseHistoryActivity screen = controller.get();
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        // Tab t is bound to button t + 1 and must show the record of type t + 1.
        for (int tab = 0; tab < 3; tab++) {
            screen.findViewById(buttons[tab]).performClick();
            final String expected = contents[tab];
            waitFor(() -> expected.equals(shownText(screen, R.id.tv_msg_title)));
        }
        assertOneTabAfterRecreation(controller);
    }

    @Test
    public void couponTabsListAndLoadMore() {
        ActivityController<CouponActivity> controller = Robolectric.buildActivity(CouponActivity.class).setup();
        CouponActivity screen = controller.get();
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        for (int tab = 0; tab < 3; tab++) {
            screen.findViewById(buttons[tab]).performClick();
            idle();
            // Each load of coupons comes a second later.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView list = shownList(screen);
            // Each load gives five coupons, so one load-more makes ten.
            assertEquals(5, rows(list));
            assertEquals("¥5", text(list, 0, R.id.tv_amount));
            scrollToEndAndDrag(list);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(10, rows(list));
        }
        assertOneTabAfterRecreation(controller);
    }

    @Test
    public void couponRefreshOvertakingALoadMore() {
        ActivityController<CouponActivity> controller = Robolectric.buildActivity(CouponActivity.class).setup();
        CouponActivity screen = controller.get();
        for (int button : new int[] {R.id.button1, R.id.button2, R.id.button3}) {
            screen.findViewById(button).performClick();
            idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            RecyclerView list = shownList(screen);
            // A load-more, and a pull to refresh within its second: the refreshed five alone.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
            // Unlike drag, touch leaves the looper's clock where it is, so the load-more's delayed
            // answer is still pending when the refresh begins.
            touch(list, 200, 50);
            list.scrollToPosition(0);
            idle();
            // The drag's one-second idle delivers both answers. Had the load-more's five been
            // appended, the list would hold ten rows, and its loading flag must also end cleared.
            drag(list, 20, 400);
            assertEquals(5, rows(list));
            assertFalse(loadingMore(list));
        }
        controller.destroy();
    }

    @Test
    public void purchaseHistoryRetriesAFailedPageAndDropsAnOvertakenOne() {
        FlowServer.User user = loginAs("18800000005");
        // Forty-five records for each of the three types, one minute apart by ctime, so each tab
        // pages as 20, 20 and 5.
        for (int type = 1; type <= 3; type++) {
            for (int i = 1; i <= 45; i++) {
                FlowServer.ConsumeRecord record = new FlowServer.ConsumeRecord();
                record.userId = user.id;
                record.type = type;
                record.content = "记录" + i;
                record.ctime = i * 60000L;
                server.consumeRecords.add(record);
            }
        }
        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup();
        PurchaseHistoryActivity screen = controller.get();
        // Kept once, so each tab's failing step can put the same address back.
        String baseUrl = AppConfig.baseUrl;
        for (int button : new int[] {R.id.button1, R.id.button2, R.id.button3}) {
            screen.findViewById(button).performClick();
            idle();
            RecyclerView list = shownList(screen);
            waitFor(() -> rows(list) == 20);
            // A load-more that cannot reach the server, then one that can: page 2.
            AppConfig.baseUrl = "http://127.0.0.1:1";
            scrollToEndAndDrag(list);
            // Waits until the failed load-more has cleared the list's loading flag, so the next
            // push starts a new request.
            waitFor(() -> !loadingMore(list));
            AppConfig.baseUrl = baseUrl;
            scrollToEndAndDrag(list);
            waitFor(() -> rows(list) == 40);
            // A pull to refresh while a load-more waits for the server: page 1 alone.
            refreshWhileALoadMoreWaits(list);
            // Twenty rows means page one replaced the list and the held-back page three was not
            // added; had it been appended after the refresh, there would be twenty-five.
            waitFor(() -> rows(list) == 20 && !loadingMore(list));
        }
        controller.destroy();
    }

    @Test
    public void newsOfOneChannelOpensItsPage() {
        FragmentActivity host = showNews("2");
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        waitFor(() -> rows(list) == 3);
        // Channel "2" is the data file's second channel.
        JsonObject first = server.data.getAsJsonArray("news_channels").get(1).getAsJsonObject()
                .getAsJsonArray("news").get(0).getAsJsonObject();
        String title = first.get("title").getAsString();
        assertEquals(title, text(list, 0, R.id.news_summary_title_tv));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent page = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(title, page.getStringExtra("name"));
        // The page link is the stub's base URL joined to the news item's relative url.
        assertEquals(server.baseUrl() + first.get("url").getAsString(), page.getStringExtra("url"));
    }

    @Test
    public void theChannelPagerShowsTheChannelsItIsGivenAnew() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // A bare pager in a plain activity, given an id because fragments added into it need a
        // container id.
        ViewPager pager = new ViewPager(host);
        pager.setId(R.id.view_pager);
        host.setContentView(pager);
        FragmentManager fm = host.getSupportFragmentManager();
        // Starts with one page: the news of channel 1, under the first title.
        FragmentListPagerAdapter adapter = new FragmentListPagerAdapter(fm, Arrays.<Fragment>asList(news("1")), Arrays.asList("头条"));
        pager.setAdapter(adapter);
        // Channel 1 is the data file's first channel, index 0.
        waitFor(() -> showsFirstTitle(pager, 0));

        // Replacing the whole list must drop the old fragment's view; the pager then shows channel
        // 2, index 1.
        adapter.setData(fm, Arrays.<Fragment>asList(news("2")), Arrays.asList("科技"));
        waitFor(() -> showsFirstTitle(pager, 1));
    }

    @Test
    public void newsRefreshOvertakingALoadMore() {
        FragmentActivity host = showNews("2");
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        waitFor(() -> rows(list) == 3);
        // Three rows afterwards means the held-back load-more added nothing once the refresh had
        // answered.
        refreshWhileALoadMoreWaits(list);
        waitFor(() -> rows(list) == 3 && !loadingMore(list));
        assertEquals(View.VISIBLE, host.findViewById(R.id.linear_content).getVisibility());
    }

    @Test
    public void newsOfAnUnknownChannelShowsTheErrorView() {
        FragmentActivity host = showNews("99");
        // The error view is added only when the answer comes, so the wait is for it to exist.
        waitFor(() -> host.findViewById(R.id.error_view) != null);
        assertEquals(View.GONE, host.findViewById(R.id.linear_content).getVisibility());
        assertEquals("该频道不存在", ShadowToast.getTextOfLatestToast());

        // The channel comes to be, and the user turns back to its tab: the news show.
        server.data.getAsJsonArray("news_channels").get(1).getAsJsonObject().addProperty("type_alias", "99");
        // The fragment showNews added is the first in the host's manager.
        NewsFragment news = (NewsFragment) host.getSupportFragmentManager().getFragments().get(0);
        // Turning the hint off and on again stands for a return to the tab; the rows that follow
        // show the channel was fetched anew.
        news.setUserVisibleHint(false);
        news.setUserVisibleHint(true);
        final RecyclerView list = (RecyclerView) host.findViewById(R.id.recyclerview);
        waitFor(() -> rows(list) == 3);
        assertEquals(View.VISIBLE, host.findViewById(R.id.linear_content).getVisibility());
        assertEquals(View.GONE, host.findViewById(R.id.error_view).getVisibility());
    }

    @Test
    public void registeringWritesAMessageAndPagesEnd() throws Exception {
        // Talks to the stub over plain HTTP, without any screen.
        call("sendAuthCode", null, "phone=13900000004");
        String code = server.lastCode("13900000004");
        // The code the stub last issued for this phone completes the registration; the answer's
        // data array carries the new token first.
        JSONObject registered = call("register", null, "phone=13900000004&password=secret1&code=" + code);
        String token = registered.getJSONArray("data").getJSONObject(0).getString("token");

        JSONObject first = call("getMessages", token, "page=1&size=20");
        assertEquals("注册成功", first.getJSONArray("data").getJSONObject(0).getString("title"));
        // With one item per page, an empty page two proves the registration message is the user's
        // only one.
        assertEquals(0, call("getMessages", token, "page=2&size=1").getJSONArray("data").length());
        // Pages count from one, and page zero is answered with the E001 code.
        assertEquals("E001", call("getMessages", token, "page=0&size=20").getString("code"));
        // A call without a token gets E401.
        assertEquals("E401", call("getFlowRecord", null, "page=1&size=20").getString("code"));
    }

    // ---- helpers ----

    /** Recreated (as on a change of settings), a tab screen shows one tab, not its old ones beneath a new one. */
    private static void assertOneTabAfterRecreation(ActivityController<? extends FragmentActivity> controller) {
        // recreate() saves and restores state as a settings change would; idling then lets
        // restored fragments settle before they are counted.
        controller.recreate();
        idle();
        int shown = 0;
        for (android.support.v4.app.Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            shown += f.isHidden() ? 0 : 1;
        }
        assertEquals(1, shown);
        // Destroys the recreated activity, so the caller must not use the controller afterwards.
        controller.destroy();
    }

    /** An entry of the user's history, n minutes into a fixed day. */
    private static FlowServer.Entry entry(FlowServer.User user, String title, String content, int n) {
        FlowServer.Entry e = new FlowServer.Entry();
        e.userId = user.id;
        e.title = title;
        e.content = content;
        // Each n adds one minute to a fixed base: n = 24 lands 1,440,000 ms after it, so a larger
        // n is always a newer entry.
        e.ctime = 1488900000000L + n * 60000L;
        return e;
    }

    private FragmentActivity showNews(String channel) {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        NewsFragment news = news(channel);
        // As the channel pager does for the page it shows.
        news.setUserVisibleHint(true);
        // commitNow adds the fragment at once into the activity's content frame, so its views
        // exist when showNews returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, news).commitNow();
        return host;
    }

    private static NewsFragment news(String channel) {
        NewsFragment news = new NewsFragment();
        Bundle args = new Bundle();
        // The channel goes in under news_id; showNews("99") passes an alias no channel holds at
        // first.
        args.putString("news_id", channel);
        news.setArguments(args);
        return news;
    }

    /** The pager's news list begins with the first news of the data file's channel at this index. */
    private boolean showsFirstTitle(View pager, int channel) {
        // Null until the pager has attached a page's view; the method then returns false and the
        // caller's wait goes on.
        RecyclerView list = (RecyclerView) pager.findViewById(R.id.recyclerview);
        return list != null && server.data.getAsJsonArray("news_channels").get(channel).getAsJsonObject().getAsJsonArray("news")
                .get(0).getAsJsonObject().get("title").getAsString().equals(text(list, 0, R.id.news_summary_title_tv));
    }

    /** A finger drawn over the list from fromY to toY, held still, then lifted; then a second. */
    private static void drag(View list, float fromY, float toY) {
        touch(list, fromY, toY);
        // Advancing the paused main looper by one second delivers answers scheduled within that
        // second, such as the delayed coupon loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void touch(View list, float fromY, float toY) {
        // All events share the down time t and carry event times measured from it.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        // Ten moves 30 ms apart walk the finger in equal steps: from 20 to 400, each step is 38
        // px, reaching 400 at 300 ms.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // A move 290 ms later at the same spot, so the finger is at rest when it lifts at 600 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 590, MotionEvent.ACTION_MOVE, 100, toY, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    /** The list waits for a load-more to end. */
    private static boolean loadingMore(RecyclerView list) {
        // Reads the private loadingMore field of the list's own class by reflection; renaming that
        // field breaks the tests that wait on it.
        return ReflectionHelpers.getField(list, "loadingMore");
    }

    /** A load-more that the server holds back, and a pull to refresh before it is answered. */
    private void refreshWhileALoadMoreWaits(RecyclerView list) {
        // Holding the stub's monitor is what keeps the load-more unanswered; the refresh drag is
        // sent before the block ends, and leaving it lets the server answer both.
        synchronized (server) {
            scrollToEndAndDrag(list);
            list.scrollToPosition(0);
            idle();
            drag(list, 20, 400);
        }
    }

    /** Scrolls to the end, then pushes the list up a little more. */
    private static void scrollToEndAndDrag(RecyclerView list) {
        // Moves the last row into view and idles, so the layout reaches the end before the push.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        // Pushing up from 200 to 50 past the end asks for the next page.
        drag(list, 200, 50);
    }

    private static void idle() {
        // Runs every task due now on the main looper without moving its clock; delayed answers
        // need idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject call(String name, String token, String form) throws Exception {
        // Each endpoint name is a path under the stub's base URL.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + name).openConnection();
        // Turning output on makes the connection send a POST, with the form as its body.
        c.setDoOutput(true);
        if (token != null) {
            // The token header is sent only when a token is given, so null makes an anonymous
            // call.
            c.setRequestProperty("token", token);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes next() return the whole body at once; an empty body throws
            // instead.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }
}
