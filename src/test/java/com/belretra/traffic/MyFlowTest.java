/*
 * Robolectric tests cover the flow balance screen, exchanging flow to a phone, claiming an ad's
 * flow and sharing the invite card, each against the stub server and the app's stored values.
 * userWithFlow puts the same balance in the stub user and under user.flow in the app, because
 * screens show the stored figure while the server decides. The last test sets the two apart on
 * purpose. Exchange tests wait for the five-rung ladder, type a phone and, through exchangeTo,
 * follow the started intent into the success screen. Share checks compare the parameters ShareSDK
 * last recorded for a platform with the first invite card in the stub's data. ContactsProvider's
 * static number is set before a screen queries it.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.bean.ShareSnapshot;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.ExchangeFlowSuccessActivity;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.view.activities.ExchangeTrafficActivity;
import com.belretra.traffic.view.activities.MyTrafficActivity;
import com.belretra.traffic.view.activities.ReceivingFlowMsgActivity;
import com.belretra.traffic.view.activities.SharingGiftsActivity;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.custom.AdAndShareDialogFragment;
import com.google.gson.JsonObject;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** My flow: the balance, exchanging flow to a phone, ad rewards and sharing. */
public class MyFlowTest extends ServerTestBase {

    /** A user with this balance on the server and stored here. */
    private FlowServer.User userWithFlow(String phone, int flow) {
        FlowServer.User user = loginAs(phone);
        // The stub checks exchanges and claims against this field, and the tests read it back
        // after them.
        user.flow = flow;
        // Stored as a string; screens read their balance from here, so both values must agree
        // unless a test means them not to.
        app.saveValue("user.flow", String.valueOf(flow));
        return user;
    }

    private static ViewGroup ladderOf(Activity screen) {
        final ViewGroup ladder = (ViewGroup) screen.findViewById(R.id.horizontal_unit_view);
        // The ladder is filled after the screen starts, so the wait ends when all five rungs are
        // in.
        waitFor(() -> ladder.getChildCount() == 5);
        return ladder;
    }

    private static void type(EditText edit, String text) {
        // One character per append, so the field's formatting runs per keystroke as it would for a
        // user: 13900139000 ends up grouped as 139 0013 9000.
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    private static Intent nextStarted(Activity screen) {
        // A one-slot array lets the lambda keep the intent. getNextStartedActivity hands each
        // intent out once, so the one that ends the wait must be the one returned.
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        return next[0];
    }

    private ExchangeFlowSuccessActivity exchangeTo(ExchangeTrafficActivity screen) {
        screen.findViewById(R.id.btn_exchange_traffic).performClick();
        Intent success = nextStarted(screen);
        assertEquals(ExchangeFlowSuccessActivity.class.getName(), success.getComponent().getClassName());
        // The success screen is built from the very intent the exchange started, so it gets that
        // intent's extras.
        return Robolectric.buildActivity(ExchangeFlowSuccessActivity.class, success).setup().get();
    }

    private JsonObject card() {
        // The first invite card in the stub's data; share assertions compare against its title,
        // content, image path and page path.
        return server.data.getAsJsonArray("invite_card").get(0).getAsJsonObject();
    }

    @Test
    public void seeMyFlow() {
        userWithFlow("13800138009", 120);
        MyTrafficActivity screen = Robolectric.setupActivity(MyTrafficActivity.class);
        TextView flow = (TextView) screen.findViewById(R.id.tv_user_flow);
        // Shown from the stored value with an M suffix.
        assertEquals("120M", flow.getText().toString());
        // The user's own number is shown with its middle four digits masked: 13800138009 becomes
        // 138****8009.
        assertEquals("将兑换到：138****8009", ((TextView) screen.findViewById(R.id.tv_user_tel)).getText().toString());
        final TextView rule = (TextView) screen.findViewById(R.id.tv_get_flow_rule);
        final String rule4 = server.data.getAsJsonObject("rules").getAsJsonObject("4").get("content").getAsString();
        // The stub's rule text holds literal backslash-n pairs that the screen shows as line
        // breaks, at the end of the label.
        waitFor(() -> rule.getText().toString().endsWith(rule4.replace("\\n", "\n")));

        app.saveValue("user.flow", "20");
        // After a new stored value and this message, idling the looper lets the screen redraw the
        // balance from storage as 20M.
        ReLoginDialog.sendEmptyMessage(1025);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20M", flow.getText().toString());
        screen.findViewById(R.id.btn_exchange_traffic).performClick();
        assertEquals(ExchangeTrafficActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exchangeFlowToAPhone() {
        FlowServer.User user = userWithFlow("13800138010", 350);
        ExchangeTrafficActivity screen = Robolectric.setupActivity(ExchangeTrafficActivity.class);
        ViewGroup ladder = ladderOf(screen);
        // With a balance of 350, rung 2 (300M) is selected at start. Rung 3 is more than 350, so
        // tapping it is refused with a toast and the choice stays put.
        assertEquals("350M", ((TextView) screen.findViewById(R.id.tv_user_flow_num)).getText().toString());
        assertEquals("300M", ((TextView) ladder.getChildAt(2)).getText().toString());
        assertTrue(ladder.getChildAt(2).isSelected());

        ladder.getChildAt(3).performClick();
        assertEquals("你没有那么多流量", ShadowToast.getTextOfLatestToast());
        assertTrue(ladder.getChildAt(2).isSelected());

        EditText phone = (EditText) screen.findViewById(R.id.phone_number);
        // The field starts with the user's own number in 3-4-4 groups.
        assertEquals("138 0013 8010", phone.getText().toString());
        // Cleared, then typed key by key, so the new number goes through the same grouping.
        phone.setText("");
        type(phone, "13900139000");
        assertEquals("139 0013 9000", phone.getText().toString());

        ExchangeFlowSuccessActivity success = exchangeTo(screen);
        assertEquals("300M", ((TextView) success.findViewById(R.id.tv_exchange_flow_count)).getText().toString());
        // 350 less the 300 exchanged leaves 50, shown here, held by the stub user and stored by
        // the app.
        assertEquals("50M", ((TextView) success.findViewById(R.id.tv_flow_balance)).getText().toString());
        assertEquals(50, user.flow);
        // The stub writes a flow record of minus the amount, and a message naming the target phone
        // without spaces.
        assertEquals(-300, server.flowRecords.get(server.flowRecords.size() - 1).amount);
        assertTrue(server.messages.get(server.messages.size() - 1).content.contains("13900139000"));
        assertEquals("50", app.getValue("user.flow"));
    }

    /** Plays the contacts app: each phone row it is asked for holds this number. */
    public static class ContactsProvider extends QueryOnlyProvider {
        /**
         * Static because Robolectric creates the provider instance; the test sets it before the
         * screen's query.
         */
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor takes the caller's projection while the row has two values, so a query
            // must ask for exactly two columns or addRow throws. The first column gets the number,
            // the second a name.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] {number, "小李"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Any URI is reported as a phone row.
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }
    }

    @Test
    public void pickAContactsPhone() {
        userWithFlow("13800138011", 100);
        // Registered under the contacts authority, so the screen's contact lookups reach this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // A number with a country code and separators, which the screen must reduce to eleven
        // digits.
        ContactsProvider.number = "+86 139-0013-9001";
        ExchangeTrafficActivity screen = Robolectric.setupActivity(ExchangeTrafficActivity.class);
        ladderOf(screen);
        screen.findViewById(R.id.iv_contact).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // The picked row's URI ends in id 1, which the provider ignores.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));
        // The country code and dashes are dropped, then the digits are grouped 3-4-4.
        assertEquals("139 0013 9001", ((EditText) screen.findViewById(R.id.phone_number)).getText().toString());
        exchangeTo(screen);
        assertTrue(server.messages.get(server.messages.size() - 1).content.contains("13900139001"));
    }

    @Test
    public void shareAfterAnExchangeAndOpenTheAd() {
        userWithFlow("13800138012", 100);
        ExchangeTrafficActivity screen = Robolectric.setupActivity(ExchangeTrafficActivity.class);
        ladderOf(screen);
        ExchangeFlowSuccessActivity success = exchangeTo(screen);

        // Buttons and platforms are paired by index.
        int[] buttons = {R.id.linear_wx, R.id.linear_wx_circle, R.id.linear_qq};
        String[] platforms = {Wechat.NAME, WechatMoments.NAME, QQ.NAME};
        for (int i = 0; i < 3; i++) {
            Platform platform = ShareSDK.getPlatform(app, platforms[i]);
            // Kept so the check can prove the click made a new share: the recorded object must
            // differ afterwards.
            Platform.ShareParams before = platform.getLastShare();
            success.findViewById(buttons[i]).performClick();
            Platform.ShareParams shared = platform.getLastShare();
            assertTrue(shared != before);
            assertEquals(card().get("title").getAsString(), shared.getTitle());
            assertEquals(card().get("content").getAsString(), shared.getText());
            // The image is the card's path under AppConfig.ossUrl; the link is its path under the
            // stub's base URL.
            assertEquals(AppConfig.ossUrl + card().get("img_url").getAsString(), shared.getImageUrl());
            // QQ, at index 2, carries the link as its title URL; the two Wechat platforms carry it
            // as the URL.
            String address = i == 2 ? shared.getTitleUrl() : shared.getUrl();
            assertEquals(server.baseUrl() + card().get("html_url").getAsString(), address);
        }

        // The success screen's ad opens in the web view at ad 101's page.
        success.findViewById(R.id.iv_ad_img).performClick();
        Intent web = shadowOf(success).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "page/ad_101.html", web.getStringExtra("url"));
    }

    private ReceivingFlowMsgActivity openAd(int contentId, int flow, int state) {
        // These are the extras an ad screen receives: its page, the flow it gives, its state and
        // its content id. In these tests, state 1 lets the user claim and state 0 shows the ad as
        // claimed.
        Intent intent = new Intent(app, ReceivingFlowMsgActivity.class).putExtra("url", server.baseUrl() + "page/ad_" + contentId + ".html")
                .putExtra("give_flow_count", flow).putExtra("ad_state", state).putExtra("ad_content_id", contentId);
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(ReceivingFlowMsgActivity.class, intent).setup().get();
    }

    @Test
    public void claimAnAdsFlow() {
        FlowServer.User user = userWithFlow("13800138013", 5);
        ReceivingFlowMsgActivity screen = openAd(102, 20, 1);
        View bottom = screen.findViewById(R.id.fl_receiving_flow_bottom);
        assertEquals(View.GONE, bottom.getVisibility());
        // The claim bar appears only once the page is scrolled; 2000 px down is enough here.
        screen.findViewById(R.id.wv_receiving_flow_msg).scrollTo(0, 2000);
        assertEquals(View.VISIBLE, bottom.getVisibility());

        TextView button = (TextView) screen.findViewById(R.id.tv_receiving_flow);
        assertEquals("领取20M流量", button.getText().toString());
        button.performClick();
        // A successful claim finishes the screen; the balance of 5 plus the ad's 20 makes 25, both
        // on the stub and in storage.
        waitFor(screen::isFinishing);
        assertEquals(25, user.flow);
        assertEquals("25", app.getValue("user.flow"));
        assertEquals("领取成功", ShadowToast.getTextOfLatestToast());

        // State 0 gives a claimed label that cannot be tapped.
        TextView claimed = (TextView) openAd(102, 20, 0).findViewById(R.id.tv_receiving_flow);
        assertEquals("已领取", claimed.getText().toString());
        assertFalse(claimed.isClickable());
    }

    @Test
    public void anAdsFlowIsGivenOncePerUser() {
        FlowServer.User user = userWithFlow("13800138014", 0);
        openAd(103, 30, 1).findViewById(R.id.tv_receiving_flow).performClick();
        // The stub credits the ad once: 0 plus 30.
        waitFor(() -> user.flow == 30);

        ReceivingFlowMsgActivity again = openAd(103, 30, 1);
        again.findViewById(R.id.tv_receiving_flow).performClick();
        // A refused second claim still finishes the screen, with its own toast, and the balance
        // stays at 30.
        waitFor(again::isFinishing);
        assertEquals("您已领取过该广告的流量", ShadowToast.getTextOfLatestToast());
        assertEquals(30, user.flow);

        ReceivingFlowMsgActivity unknown = openAd(999, 30, 1);
        unknown.findViewById(R.id.tv_receiving_flow).performClick();
        // An ad the stub does not know fails another way: a failure toast, and the screen stays
        // open.
        waitFor(() -> "领取失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void inviteFriends() {
        loginAs("13800138015");
        SharingGiftsActivity screen = Robolectric.setupActivity(SharingGiftsActivity.class);
        final TextView rule = (TextView) screen.findViewById(R.id.tv_operator);
        final String rule3 = server.data.getAsJsonObject("rules").getAsJsonObject("3").get("content").getAsString();
        // Rule 3 is shown with each backslash-n pair turned into a blank line, two line breaks,
        // and must match it exactly.
        waitFor(() -> rule.getText().toString().equals(rule3.replace("\\n", "\n\n")));

        final Platform moments = ShareSDK.getPlatform(app, WechatMoments.NAME);
        // Kept so a share recorded earlier cannot pass the check.
        final Platform.ShareParams before = moments.getLastShare();
        // The card comes with its own answer: the user taps again until it is there.
        waitFor(() -> {
            screen.findViewById(R.id.btn_share).performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Item 1 of the chooser shares to Wechat Moments, the platform the check reads.
            shadowOf(chooser).clickOnItem(1);
            return moments.getLastShare() != before && card().get("title").getAsString().equals(moments.getLastShare().getTitle());
        });
        Platform.ShareParams shared = moments.getLastShare();
        assertEquals(card().get("content").getAsString(), shared.getText());
        assertEquals(AppConfig.ossUrl + card().get("img_url").getAsString(), shared.getImageUrl());
        assertEquals(server.baseUrl() + card().get("html_url").getAsString(), shared.getUrl());
    }

    @Test
    public void theRewardDialog() {
        Activity host = Robolectric.setupActivity(Activity.class);
        // The dialog is handed the card's fields directly, with the image and page paths already
        // made absolute.
        ShareSnapshot snapshot = new ShareSnapshot(card().get("title").getAsString(), card().get("content").getAsString(),
                AppConfig.ossUrl + card().get("img_url").getAsString(), server.baseUrl() + card().get("html_url").getAsString());
        // The arguments are the flow won, the message shown, the ad image, the ad page, the name
        // the page opens under, and what to share.
        AdAndShareDialogFragment dialog = AdAndShareDialogFragment.newInstance(50, "恭喜获得50M流量",
                AppConfig.ossUrl + "img/ad_104.png", server.baseUrl() + "page/ad_104.html", "外卖红包天天领", snapshot);
        dialog.show(host.getFragmentManager(), "dialog");
        // Idling runs the pending show transaction, so getView is set.
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();
        assertNotNull(view);
        assertEquals("恭喜获得50M流量", ((TextView) view.findViewById(R.id.tv_sign_in_msg)).getText().toString());

        Platform wechat = ShareSDK.getPlatform(app, Wechat.NAME);
        Platform.ShareParams before = wechat.getLastShare();
        view.findViewById(R.id.linear_wx).performClick();
        assertTrue(wechat.getLastShare() != before);
        // The Wechat share takes its link and title from the snapshot.
        assertEquals(snapshot.getHtml_url(), wechat.getLastShare().getUrl());
        assertEquals(snapshot.getTitle(), wechat.getLastShare().getTitle());

        view.findViewById(R.id.iv_sign_in_ad).performClick();
        // The plain host activity records the web view start triggered by the dialog's ad.
        Intent web = shadowOf(host).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(server.baseUrl() + "page/ad_104.html", web.getStringExtra("url"));
        assertEquals("外卖红包天天领", web.getStringExtra("name"));
    }

    @Test
    public void aBalanceBelowTheLadderIsNotExchanged() {
        // A balance of 50 sits below every rung, so none is selected and the button starts
        // disabled.
        FlowServer.User user = userWithFlow("13800138016", 50);
        ExchangeTrafficActivity screen = Robolectric.setupActivity(ExchangeTrafficActivity.class);
        ViewGroup ladder = ladderOf(screen);
        for (int i = 0; i < 5; i++) {
            assertFalse(ladder.getChildAt(i).isSelected());
        }
        View exchange = screen.findViewById(R.id.btn_exchange_traffic);
        assertFalse(exchange.isEnabled());
        EditText phone = (EditText) screen.findViewById(R.id.phone_number);
        phone.setText("");
        type(phone, "13900139000");
        // A typed phone enables the button, but the click is refused before any exchange, with a
        // toast.
        assertTrue(exchange.isEnabled());
        exchange.performClick();
        assertEquals("流量余额不足，暂不能兑换", ShadowToast.getTextOfLatestToast());

        // A balance stored here that the server no longer holds: the server refuses.
        app.saveValue("user.flow", "350");
        // The new screen reads 350 from storage and lets a rung be chosen, but the stub still
        // holds 50 and refuses.
        ExchangeTrafficActivity stale = Robolectric.setupActivity(ExchangeTrafficActivity.class);
        ladderOf(stale);
        stale.findViewById(R.id.btn_exchange_traffic).performClick();
        // The refusal surfaces as the same toast as a failed connection.
        waitFor(() -> "网络连接失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(50, user.flow);
        // Nothing is deducted or recorded, and no success screen starts.
        assertTrue(server.flowRecords.isEmpty());
        assertTrue(shadowOf(stale).getNextStartedActivity() == null);
    }
}
