/*
 * Drives the rule, feedback, password-reset, phone-binding, profile and web-page screens against
 * the FlowServer started by ServerTestBase. Each test builds an activity with Robolectric, fills
 * or taps its views, then polls with waitFor until the server's records or the latest toast show
 * the outcome. Expected texts come from server.data, so the checks follow whatever rules the
 * server holds. The reset and binding tests first submit a code that cannot match, then the code
 * the server issued, and check that only the second submit changes the account.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.ExchangeFlowRuleActivity;
import com.belretra.traffic.view.activities.FeedbackActivity;
import com.belretra.traffic.view.activities.ForgetPwdActivity;
import com.belretra.traffic.view.activities.MyInfoActivity;
import com.belretra.traffic.view.activities.RuleActivity;
import com.belretra.traffic.view.activities.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The first screens on the server: rules, feedback, password reset, phone binding, web page. */
public class ServerScreensTest extends ServerTestBase {

    @Test
    public void readARule() {
        // The test expects the toolbar title to come from the "name" extra and the rule text from
        // server.data rules["1"], matching the "type" extra.
        Intent intent = new Intent(app, RuleActivity.class).putExtra("name", "签到规则").putExtra("type", 1);
        RuleActivity screen = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        final TextView rule = (TextView) screen.findViewById(R.id.tv_rule);
        final String expected = server.data.getAsJsonObject("rules").getAsJsonObject("1").get("content").getAsString();
        waitFor(() -> rule.getText().toString().equals(expected.replace("\\n", "\n")));
        assertTrue(rule.getText().toString().contains("\n"));
        assertEquals("签到规则", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());

        // This screen gets no extras, and its text only has to end with rule "0", so any prefix
        // the screen puts in front still passes.
        ExchangeFlowRuleActivity exchange = Robolectric.setupActivity(ExchangeFlowRuleActivity.class);
        final TextView text = (TextView) exchange.findViewById(R.id.tv_exchange_flow_rule);
        final String rule0 = server.data.getAsJsonObject("rules").getAsJsonObject("0").get("content").getAsString();
        waitFor(() -> text.getText().toString().endsWith(rule0.replace("\\n", "\n")));
    }

    @Test
    public void sendFeedback() {
        FeedbackActivity screen = Robolectric.setupActivity(FeedbackActivity.class);
        EditText edit = (EditText) screen.findViewById(R.id.edit_feedback_content);
        Button submit = (Button) screen.findViewById(R.id.btn_submit);
        TextView count = (TextView) screen.findViewById(R.id.tv_count);
        // Typing and then clearing makes the field reach empty through an edit, so the disabled
        // check covers the state after editing and not only the initial one.
        edit.setText("a");
        edit.setText("");
        assertFalse(submit.isEnabled());
        // The counter text is captured while the field is empty and must differ once four
        // characters are entered; its exact format is left open.
        String before = count.getText().toString();
        edit.setText("网速很快");
        assertTrue(submit.isEnabled());
        assertFalse(before.equals(count.getText().toString()));
        submit.performClick();
        // The request completes off the main thread, so waitFor keeps running the looper until the
        // server holds exactly one feedback entry.
        waitFor(() -> server.feedback.size() == 1);
        assertEquals("网速很快", server.feedback.get(0).content);
    }

    @Test
    public void resetAForgottenPassword() {
        // loginAs registers the account with password "secret1"; logging out keeps it on the
        // server with nobody logged in here.
        loginAs("13800138000");
        app.logout();
        ForgetPwdActivity screen = Robolectric.setupActivity(ForgetPwdActivity.class);
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("13800138000");
        screen.findViewById(R.id.btn_verification_code).performClick();
        waitFor(() -> server.lastCode("13800138000") != null);
        String code = server.lastCode("13800138000");

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText("000000".equals(code) ? "111111" : "000000");
        ((EditText) screen.findViewById(R.id.et_password)).setText("newpass1");
        // The code entered is chosen to differ from the issued one ("111111" if the server sent
        // "000000", else "000000"), so this submit must fail and leave "secret1" in place.
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("secret1", server.user("13800138000").password);

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText(code);
        screen.findViewById(R.id.btn_submit).performClick();
        // With the issued code, the server's password must become "newpass1" before the success
        // toast is awaited.
        waitFor(() -> "newpass1".equals(server.user("13800138000").password));
        waitFor(() -> "密码设置成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void bindAPhone() {
        FlowServer.User user = loginAs("13800138001");
        user.nickname = "小王";
        // An account without a phone, as WeChat login makes it.
        user.phone = null;
        // The username on the server and "user.user_account" in app storage are both cleared, so
        // both sides see an account with no phone.
        user.username = "";
        app.saveValue("user.user_account", "");
        BindTelActivity screen = Robolectric.setupActivity(BindTelActivity.class);
        ((EditText) screen.findViewById(R.id.et_tel)).setText("13900139000");
        screen.findViewById(R.id.btn_get_ver_code).performClick();
        waitFor(() -> server.lastCode("13900139000") != null);
        String code = server.lastCode("13900139000");

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText("000000".equals(code) ? "111111" : "000000");
        // As in the reset test, a code that cannot match must give the failure toast and leave
        // user.phone null.
        screen.findViewById(R.id.btn_bind_tel).performClick();
        waitFor(() -> "绑定失败".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(user.phone);

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText(code);
        screen.findViewById(R.id.btn_bind_tel).performClick();
        // A successful bind finishes the screen; the method reference serves as the Callable.
        waitFor(screen::isFinishing);
        assertEquals("13900139000", user.phone);
        assertEquals("小王", app.getLoginUser().getNickName());
        MyInfoActivity info = Robolectric.setupActivity(MyInfoActivity.class);
        assertEquals("13900139000", ((TextView) info.findViewById(R.id.tv_bind_tel)).getText().toString());
        // Once a phone is bound, tapping the bind-phone row must start no activity.
        info.findViewById(R.id.ll_bind_phone).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void openAWebPage() {
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("name", "帮助").putExtra("url", server.baseUrl() + "help");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("帮助", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        // This checks the URL handed to the WebView, not what the page shows.
        assertEquals(server.baseUrl() + "help", shadowOf((WebView) screen.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
