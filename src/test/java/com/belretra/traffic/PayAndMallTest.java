/*
 * Drives the payment, post-payment sharing, game list, points mall and video screens under
 * Robolectric against the server object from ServerTestBase, and checks views, toasts, started
 * intents and the server's user records. Most tests build an activity, wait until a condition on
 * its views holds, then click and check what the click led to. PaySwitch keeps state between
 * payments: whether the next one succeeds and the last order it was given. unpaid() therefore
 * resets it after every test. Login and stored app values also persist, so tests log out before
 * opening a guest screen.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.alipay.sdk.app.PaySwitch;
import com.belretra.stub.FlowServer;
import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.view.activities.GameActivity;
import com.belretra.traffic.view.activities.IntegralMallActivity;
import com.belretra.traffic.view.activities.PayActivity;
import com.belretra.traffic.view.activities.PaySuccessfulActivity;
import com.belretra.traffic.view.activities.PurchaseHistoryActivity;
import com.belretra.traffic.view.activities.VideoActivity;
import com.belretra.traffic.view.activities.WebViewActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Paying for packages and credit, the page after paying, games, the points mall, the video page. */
public class PayAndMallTest extends ServerTestBase {

    /**
     * Page the video screen loads with the server's default bus_wifi answer.
     * videoPageOffTheBusWifi checks that a retCode of 0 makes it load a different URL.
     */
    private static final String LOCAL_VIDEO = "http://local.example/sd-web/index.html";

    @After
    public void unpaid() {
        // Runs after every test, so a test that switched payments to succeed cannot make the next
        // test's first payment succeed.
        PaySwitch.answerPaid(false);
    }

    /**
     * Opens PayActivity for a data package with pay_type 0 and traffic_flag "2". The package
     * carries a local price of 4.50 and a national one of 9.90. With this flag the screen shows
     * the national price and caption.
     */
    private PayActivity payScreen(String phone) {
        Traffic traffic = new Traffic();
        traffic.setId("F100");
        traffic.setBdid("B100");
        traffic.setTraffic("100");
        traffic.setDiscountPriceLocal("4.50");
        traffic.setDiscountPriceNational("9.90");
        Intent intent = new Intent(app, PayActivity.class).putExtra("pay_type", 0).putExtra("traffic_flag", "2")
                .putExtra("phone_num", phone).putExtra("traffic", traffic);
        // setup() takes the activity through create, start and resume, so its views are ready when
        // it returns.
        return Robolectric.buildActivity(PayActivity.class, intent).setup().get();
    }

    @Test
    public void payForADataPackageOrCredit() {
        final PayActivity screen = payScreen("13800138100");
        assertEquals("¥9.90", ((TextView) screen.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("100M", ((TextView) screen.findViewById(R.id.tv_traffic)).getText().toString());
        assertEquals("全国可用，即时生效，当月有效", ((TextView) screen.findViewById(R.id.tv_caption)).getText().toString());
        final View pay = screen.findViewById(R.id.btn_pay);
        // An invalid number keeps the button disabled (see anOrderNeedsAValidPhone), so clicking
        // before it is enabled would test nothing.
        waitFor(pay::isEnabled);

        // PaySwitch still answers unpaid here. The click must end in the pay_error toast and leave
        // the screen open, yet the order it sent is still recorded.
        pay.performClick();
        waitFor(() -> screen.getString(R.string.pay_error).equals(ShadowToast.getTextOfLatestToast()));
        String order = PaySwitch.lastOrder();
        // The order string must carry the package id, the national price rather than the local
        // 4.50, and the phone number as given.
        assertTrue(order, order.contains("product_id=F100") && order.contains("total_amount=9.90")
                && order.contains("phone=13800138100"));
        assertFalse(screen.isFinishing());

        // Same screen, second attempt: the payment now succeeds, so the screen finishes and starts
        // PaySuccessfulActivity.
        PaySwitch.answerPaid(true);
        pay.performClick();
        waitFor(screen::isFinishing);
        assertEquals(PaySuccessfulActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Credit path: pay_type 1 with a Prepaid and no traffic_flag. The price shown is the
        // discount money, 49.50. The label is the face value followed by 元.
        Prepaid prepaid = new Prepaid();
        prepaid.setPid("P50");
        prepaid.setMoney("50");
        prepaid.setDiscountMoney("49.50");
        Intent intent = new Intent(app, PayActivity.class).putExtra("pay_type", 1)
                .putExtra("phone_num", "13800138100").putExtra("prepaid", prepaid);
        PayActivity credit = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        assertEquals("¥49.50", ((TextView) credit.findViewById(R.id.tv_price)).getText().toString());
        assertEquals("50元", ((TextView) credit.findViewById(R.id.tv_traffic)).getText().toString());
        final View payCredit = credit.findViewById(R.id.btn_pay);
        waitFor(payCredit::isEnabled);
        payCredit.performClick();
        waitFor(credit::isFinishing);
        // lastOrder now holds this credit order, because it was the latest payment sent.
        assertTrue(PaySwitch.lastOrder().contains("product_id=P50"));
    }

    @Test
    public void shareAfterPaying() {
        PaySuccessfulActivity screen = Robolectric.setupActivity(PaySuccessfulActivity.class);
        final View wx = screen.findViewById(R.id.ll_wx);
        // The share rows only become clickable after the screen has loaded what it shares, so
        // clicking earlier would do nothing.
        waitFor(wx::isClickable);

        wx.performClick();
        // getLastShare returns the parameters of the latest share on that platform. The page URL
        // is built from the server's base URL and the image from AppConfig.ossUrl.
        Platform.ShareParams card = ShareSDK.getPlatform(screen, Wechat.NAME).getLastShare();
        assertEquals("我在流量共享充值成功啦", card.getTitle());
        assertEquals(server.baseUrl() + "page/pay_share.html", card.getUrl());
        assertEquals(AppConfig.ossUrl + "img/pay_share.png", card.getImageUrl());
        // The second share row uses another platform, which takes the same page as its title URL
        // rather than as its url.
        screen.findViewById(R.id.ll_qq).performClick();
        assertEquals(server.baseUrl() + "page/pay_share.html",
                ShareSDK.getPlatform(screen, QQ.NAME).getLastShare().getTitleUrl());
    }

    @Test
    public void playAGame() {
        GameActivity screen = Robolectric.setupActivity(GameActivity.class);
        final ListView list = (ListView) screen.findViewById(R.id.lv_game_list);
        // The banner view wraps its ViewPager as its first child.
        final ViewPager banners = (ViewPager) ((ViewGroup) screen.findViewById(R.id.banners_game)).getChildAt(0);
        // Both the list rows and the banner adapter come from server data, so the test waits for
        // both before reading them.
        waitFor(() -> list.getChildCount() == 3 && banners.getAdapter() != null);
        assertEquals(3, banners.getAdapter().getCount());
        assertEquals("经典游戏", ((TextView) list.getChildAt(1).findViewById(R.id.tv_item_game_list_title)).getText());

        // List row 2 holds a grid of games. Item 1 is clicked at position 1 with id 1.
        GridView hot = (GridView) list.getChildAt(2).findViewById(R.id.whgv_game_grid);
        assertEquals("消消乐", ((TextView) hot.getChildAt(1).findViewById(R.id.tv_item_game_name)).getText());
        hot.performItemClick(hot.getChildAt(1), 1, 1);
        // The game opens in WebViewActivity, with its name and a page under the server's base URL.
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("消消乐", game.getStringExtra("name"));
        assertEquals(server.baseUrl() + "page/game_match.html", game.getStringExtra("url"));
    }

    /** Buys the first item of the mall; the screen must show its list first. */
    private void exchangeFirstItem(IntegralMallActivity screen) {
        final RecyclerView items = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // A positive item count alone is not enough: getChildAt(0) needs a laid-out row, or it
        // returns null.
        waitFor(() -> items.getAdapter().getItemCount() > 0 && items.getChildCount() > 0);
        items.getChildAt(0).findViewById(R.id.btn_buy).performClick();
        // Buying opens a confirmation dialog, and the positive button confirms it. The cast fails
        // if the latest dialog is not a support AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void exchangePointsInTheMall() {
        // loginAs returns the server's record for that user. The points are set there and in the
        // stored "user.point" value, so the label shows 1000 right after setup without a wait.
        final FlowServer.User user = loginAs("13800138102");
        user.points = 1000;
        app.saveValue("user.point", "1000");
        IntegralMallActivity screen = Robolectric.setupActivity(IntegralMallActivity.class);
        final TextView points = (TextView) screen.findViewById(R.id.tv_point);
        assertEquals("1000", points.getText().toString());
        final RecyclerView items = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // A logged-in user sees four mall items. A guest sees two, as checked at the end.
        waitFor(() -> items.getAdapter().getItemCount() == 4);

        exchangeFirstItem(screen);
        // The first item costs 300 points and gives 30 of flow: 1000 - 300 = 700 on both the
        // server and the label.
        waitFor(() -> user.points == 700 && "700".equals(points.getText().toString()));
        assertEquals(30, user.flow);
        // The locally stored user is updated after the server, so its flow is waited for; its
        // points are read once the flow has arrived.
        waitFor(() -> "30".equals(app.getLoginUser().getFlow()));
        assertEquals("700", app.getLoginUser().getPoint());
        // The tab screens share their fragments, so the history screen is closed after use.
        ActivityController<PurchaseHistoryActivity> controller = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup();
        PurchaseHistoryActivity history = controller.get();
        // button3 lists the exchange records. The test waits for the one describing the 30M /
        // 300-point exchange just made.
        history.findViewById(R.id.button3).performClick();
        waitFor(() -> "积分兑换30M流量，消耗300积分".equals(shownText(history, R.id.tv_msg_title)));
        controller.destroy();

        // After logout the same mall shows only the two guest items.
        app.logout();
        IntegralMallActivity guest = Robolectric.setupActivity(IntegralMallActivity.class);
        final RecyclerView guestItems = (RecyclerView) guest.findViewById(R.id.recyclerView);
        waitFor(() -> guestItems.getAdapter().getItemCount() == 2);
    }

    @Test
    public void pointsMallRules() {
        // 100 points is less than the first item's 300, so confirming must only toast and leave
        // the server's points and flow unchanged.
        final FlowServer.User user = loginAs("13800138103");
        user.points = 100;
        app.saveValue("user.point", "100");
        IntegralMallActivity screen = Robolectric.setupActivity(IntegralMallActivity.class);
        exchangeFirstItem(screen);
        waitFor(() -> "积分不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, user.points);
        assertEquals(0, user.flow);

        // The rules link opens a page titled with the rules name, at the server's "user/help" URL.
        screen.findViewById(R.id.ll_integral_rule).performClick();
        Intent rules = shadowOf(screen).getNextStartedActivity();
        assertEquals("积分规则", rules.getStringExtra("name"));
        assertEquals(server.baseUrl() + "user/help", rules.getStringExtra("url"));

        // The screen's message hook is the one BaseActivity calls.
        ReLoginDialog.sendEmptyMessage(1024);
        final TextView points = (TextView) screen.findViewById(R.id.tv_point);
        // After the message the label is rewritten with a prefix, still showing the stored 100.
        waitFor(() -> "积分：100".equals(points.getText().toString()));

        app.logout();
        // A guest can open the mall and confirm a purchase, but the buy is refused with a login
        // prompt toast.
        IntegralMallActivity guest = Robolectric.setupActivity(IntegralMallActivity.class);
        exchangeFirstItem(guest);
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void anOrderNeedsAValidPhone() {
        // "12345" is too short to be a phone number: the screen toasts and the pay button never
        // becomes enabled.
        PayActivity screen = payScreen("12345");
        waitFor(() -> "请输入正确的手机号码".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(screen.findViewById(R.id.btn_pay).isEnabled());
    }

    @Test
    public void watchVideos() {
        Intent intent = new Intent(app, VideoActivity.class).putExtra("name", "看视频");
        VideoActivity screen = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        // The toolbar title comes from the "name" extra.
        assertEquals("看视频", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        final WebView web = (WebView) screen.findViewById(R.id.webView);
        waitFor(() -> LOCAL_VIDEO.equals(shadowOf(web).getLastLoadedUrl()));
        // The load itself is not recorded as history by the shadow, so it is pushed here to let
        // back navigation be checked.
        shadowOf(web).pushEntryToHistory(LOCAL_VIDEO);

        // A link on the page opens in the same view (the shadow keeps no history by itself).
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://local.example/sd-web/list.html");
        // The web view client loads the link itself in the same view rather than leaving it to the
        // system.
        assertEquals("http://local.example/sd-web/list.html", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("http://local.example/sd-web/list.html");
        // With history present, back goes back inside the web view: one goBack call, and the
        // screen stays open.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second back press closes the screen instead.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void videoPageOffTheBusWifi() {
        // Changing the server's bus_wifi answer to retCode 0 makes the screen load some URL other
        // than the local page.
        server.data.getAsJsonObject("bus_wifi").addProperty("retCode", 0);
        VideoActivity screen = Robolectric.setupActivity(VideoActivity.class);
        final WebView web = (WebView) screen.findViewById(R.id.webView);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null && !LOCAL_VIDEO.equals(shadowOf(web).getLastLoadedUrl()));
    }
}
