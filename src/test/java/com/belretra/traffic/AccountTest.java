/*
 * Drives the account screens under Robolectric against the server object and the helpers inherited
 * from the base class. Each test fills EditTexts and clicks views, then idles or waits on the main
 * looper. It then checks what the app stored, what the server's user record holds, which toast or
 * text shows and which activity starts next. The helpers at the top read the next started
 * activity, confirm the latest alert dialog, pick an action-sheet item and click list rows. Every
 * test uses its own phone number.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.belretra.stub.FlowServer;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.MediaUtils;
import com.belretra.traffic.view.activities.AboutActivity;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.FeedbackActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.ModifyPasswordActivity;
import com.belretra.traffic.view.activities.MsgListActivity;
import com.belretra.traffic.view.activities.MyInfoActivity;
import com.belretra.traffic.view.activities.MyTrafficActivity;
import com.belretra.traffic.view.activities.PurchaseHistoryActivity;
import com.belretra.traffic.view.activities.RegisterActivity;
import com.belretra.traffic.view.activities.SettingActivity;
import com.belretra.traffic.view.activities.SharingGiftsActivity;
import com.belretra.traffic.view.activities.WebViewActivity;
import com.belretra.traffic.view.fragments.MyFragment;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** Account jobs: log in, register, password, profile, settings and the "mine" page. */
public class AccountTest extends ServerTestBase {

    /** A user on the server only (password "secret1"); nobody is logged in here. */
    private FlowServer.User serverUser(String phone) {
        // The logout ends the session that loginAs opened, leaving an account that exists only on
        // the server.
        FlowServer.User user = loginAs(phone);
        app.logout();
        return user;
    }

    private static String started(Activity screen) {
        // The shadow removes the intent it returns, so each call consumes one start; null means
        // nothing was started since the last read.
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void confirmDialog() {
        // The first idle lets the dialog that the click posted appear before it is looked up, and
        // the second runs whatever the positive button posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks item index of the action sheet that the screen shows (its buttons have ids 101, 102 ...). */
    private static void chooseInSheet(Activity screen, int index) {
        shadowOf(Looper.getMainLooper()).idle();
        // The lookup covers the whole window, so index 0 clicks id 101 and index 1 clicks id 102.
        screen.getWindow().getDecorView().findViewById(101 + index).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void clickRow(ListView list, int position) {
        // getChildAt counts only laid-out children, so the position must be a row that is on
        // screen; the same number serves as position and id.
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static LoginActivity typeLogin(String phone, String password) {
        // A fresh login screen is set up on each call; the caller decides how to wait for the
        // outcome.
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.account)).setText(phone);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.btn_login).performClick();
        return screen;
    }

    @Test
    public void logInWithPhone() {
        FlowServer.User user = serverUser("13800138020");
        // This screen is created before the login, so the final assert shows that an already open
        // settings screen relabels its button.
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        LoginActivity screen = typeLogin("13800138020", "secret1");
        waitFor(screen::isFinishing);
        assertEquals(user.token, App.getToken());
        // The stored value only matches after desDecrypt with its own key as the first argument,
        // so the app keeps the phone number encrypted.
        assertEquals("13800138020", CryptoUtil.desDecrypt("user.phone_num", app.getValue("user.phone_num")));
        assertEquals(user.nickname, app.getLoginUser().getNickName());
        // Login binds the push service account to the server's user id.
        assertEquals(user.id, PushServiceFactory.getCloudPushService().getAccount());
        assertEquals("退出当前账号", ((TextView) settings.findViewById(R.id.btn_login_logout)).getText().toString());
    }

    @Test
    public void logInRefusals() {
        serverUser("13800138021");
        LoginActivity screen = typeLogin("13800138021", "wrong12");
        // A wrong password needs the server's answer, so the test waits for the toast; afterwards
        // the app is still logged out and the screen stays open.
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isLoggedIn());
        assertFalse(screen.isFinishing());

        // This number's toast is asserted with no wait, so the app rejects it on the click itself,
        // before any request.
        typeLogin("17800138021", "secret1");
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logInWithWechat() {
        LoginActivity screen = Robolectric.setupActivity(LoginActivity.class);
        screen.findViewById(R.id.linear_wx_login).performClick();
        // Without the package that the test installs next, the click only shows a toast.
        assertEquals("微信未安装,请先安装微信", ShadowToast.getTextOfLatestToast());

        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(wechat);
        // Seeds the share library's platform record with the openid, gender "f", an avatar url and
        // the nickname that the login reads.
        ShareSDK.getPlatform(app, Wechat.NAME).getDb().setUser("wx-openid-1", "f", "http://img/1.png", "微信小美");
        screen.findViewById(R.id.linear_wx_login).performClick();
        waitFor(screen::isFinishing);
        FlowServer.User user = server.userByToken(App.getToken());
        assertEquals("wx-openid-1", user.weixinId);
        // Gender "f" reaches the server as 2, the same value that editMyProfile saves for the
        // second gender choice.
        assertEquals(2, user.gender);
        assertEquals("微信小美", app.getLoginUser().getNickName());
        // One user in total shows that the login created exactly one account for the openid.
        assertEquals(1, server.users.size());
    }

    @Test
    public void register() {
        RegisterActivity screen = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) screen.findViewById(R.id.et_phone_num)).setText("15900159000");
        screen.findViewById(R.id.btn_verification_code).performClick();
        // The code is read from the server, not the screen.
        waitFor(() -> server.lastCode("15900159000") != null);
        String code = server.lastCode("15900159000");

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText("000000".equals(code) ? "111111" : "000000");
        ((EditText) screen.findViewById(R.id.et_password)).setText("mypass1");
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code must not create the user.
        assertNull(server.user("15900159000"));

        ((EditText) screen.findViewById(R.id.et_verification_code)).setText(code);
        screen.findViewById(R.id.btn_submit).performClick();
        waitFor(screen::isFinishing);
        FlowServer.User user = server.user("15900159000");
        assertEquals("mypass1", user.password);
        assertEquals(user.token, App.getToken());
        assertEquals(user.id, PushServiceFactory.getCloudPushService().getAccount());
        assertEquals(Main2Activity.class.getName(), started(screen));
    }

    @Test
    public void changePassword() {
        FlowServer.User user = loginAs("13800138022");
        ModifyPasswordActivity screen = Robolectric.setupActivity(ModifyPasswordActivity.class);
        // The new password is typed once and kept; only the old one changes between the two
        // submits.
        EditText old = (EditText) screen.findViewById(R.id.old_password);
        ((EditText) screen.findViewById(R.id.new_password)).setText("newpass2");
        old.setText("wrong12");
        screen.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused attempt leaves the server password at its original value.
        assertEquals("secret1", user.password);

        old.setText("secret1");
        screen.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> "密码修改成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.isLoggedIn());
        // Logout happens at once, but the move to the login screen is posted with a delay; idling
        // one second runs it before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LoginActivity.class.getName(), started(screen));
        assertTrue(screen.isFinishing());
        assertEquals("newpass2", user.password);
    }

    @Test
    public void editMyProfile() {
        FlowServer.User user = loginAs("13800138023");
        MyInfoActivity screen = Robolectric.setupActivity(MyInfoActivity.class);
        EditText nickname = (EditText) screen.findViewById(R.id.et_nickname);
        assertEquals(user.nickname, nickname.getText().toString());
        // An unchanged save is answered by a snackbar message, read after the looper idles.
        screen.findViewById(R.id.btn_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("未修改过信息", ((TextView) screen.findViewById(R.id.snackbar_text)).getText().toString());

        nickname.setText("阿流");
        screen.findViewById(R.id.ll_gender).performClick();
        // Clicks sheet id 102, the second gender option; the row, the server and the app then all
        // hold gender 2.
        chooseInSheet(screen, 1);
        assertEquals("女", ((TextView) screen.findViewById(R.id.tv_gender)).getText().toString());
        screen.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "阿流".equals(app.getLoginUser().getNickName()));
        assertEquals("阿流", user.nickname);
        assertEquals(2, user.gender);
        assertEquals(2, app.getLoginUser().getGender());
    }

    @Test
    public void chooseAPortrait() throws Exception {
        FlowServer.User user = loginAs("13800138024");
        // Mounted external storage and the registered MediaProvider give the camera branch a
        // content address to use.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        MyInfoActivity screen = Robolectric.setupActivity(MyInfoActivity.class);
        ImageView portrait = (ImageView) screen.findViewById(R.id.iv_portrait);
        File picked = new File(app.getCacheDir(), "picked.png");
        // A 240 by 240 PNG serves as the picture chosen in the gallery.
        writePng(picked);

        // A crop given up adds no portrait: the save sends the new name alone.
        portrait.performClick();
        chooseInSheet(screen, 0);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(crop, Activity.RESULT_CANCELED, null);
        ((EditText) screen.findViewById(R.id.et_nickname)).setText("小图");
        screen.findViewById(R.id.btn_save).performClick();
        waitFor(() -> "小图".equals(app.getLoginUser().getNickName()));
        assertEquals("", user.avatar);

        // From the gallery: the picked picture goes to the crop, which writes the chosen file.
        portrait.performClick();
        chooseInSheet(screen, 0);
        gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The test itself writes a PNG at the EXTRA_OUTPUT path that the crop intent carries;
        // after RESULT_OK the portrait shows it as a BitmapDrawable.
        File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        writePng(cropped);
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        assertTrue(portrait.getDrawable() instanceof BitmapDrawable);

        screen.findViewById(R.id.btn_save).performClick();
        // Saving uploads the portrait, so the app's url moves under the server's oss/avatar/ path
        // and must equal what the server stored.
        waitFor(() -> app.getLoginUser().getPortrait().startsWith(server.baseUrl() + "oss/avatar/"));
        assertEquals(user.avatar, app.getLoginUser().getPortrait());

        // From the camera: the photo taken is the one cropped.
        portrait.performClick();
        chooseInSheet(screen, 1);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera returns no data, so the crop has to get its picture from
        // MediaUtils.pendingPhotoUri.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaUtils.pendingPhotoUri, crop.getData());
    }

    /** The device's media store, as far as the camera intent needs it: a file's content address. */
    public static class MediaProvider extends QueryOnlyProvider {

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Every call gets the same content uri under EXTRA_STREAM, whatever the method or its
            // arguments.
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }
    }

    private static void writePng(File file) throws Exception {
        // Creating the parent directories first keeps the write from failing when the path's
        // folder is new, as the crop output's folder can be.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void profileRowsFollowTheAccount() {
        loginAs("13800138025");
        MyInfoActivity screen = Robolectric.setupActivity(MyInfoActivity.class);
        assertEquals("13800138025", ((TextView) screen.findViewById(R.id.tv_bind_tel)).getText().toString());
        screen.findViewById(R.id.ll_bind_phone).performClick();
        // With a phone account, the bind row starts nothing and the password row only shows a
        // toast.
        assertNull(started(screen));
        screen.findViewById(R.id.ll_modify_pwd).performClick();
        assertEquals("密码未设置无需修改密码", ShadowToast.getTextOfLatestToast());

        // An empty account and pw_state "1" flip both rows; a new screen is set up so that it
        // reads the changed values.
        app.saveValue("user.user_account", "");
        app.saveValue("user.pw_state", "1");
        screen = Robolectric.setupActivity(MyInfoActivity.class);
        assertEquals("未绑定", ((TextView) screen.findViewById(R.id.tv_bind_tel)).getText().toString());
        screen.findViewById(R.id.ll_bind_phone).performClick();
        assertEquals(BindTelActivity.class.getName(), started(screen));
        screen.findViewById(R.id.ll_modify_pwd).performClick();
        assertEquals(ModifyPasswordActivity.class.getName(), started(screen));
    }

    @Test
    public void settings() throws Exception {
        loginAs("13800138026");
        File cached = new File(app.getCacheDir(), "old.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        // A 4096-byte file in the cache directory, dated a minute back, makes the cache-size
        // caption non-zero.
        cached.setLastModified(System.currentTimeMillis() - 60000);
        SettingActivity screen = Robolectric.setupActivity(SettingActivity.class);
        ListView rows = (ListView) screen.findViewById(R.id.lv_more_items);
        TextView size = (TextView) rows.getChildAt(0).findViewById(R.id.tv_caption);
        assertNotEquals("0KB", size.getText().toString());
        clickRow(rows, 0);
        // Row 0 clears the cache only after the confirm dialog; the caption then reads 0KB and the
        // file is gone.
        confirmDialog();
        assertEquals("0KB", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_caption)).getText().toString());
        assertFalse(cached.exists());

        clickRow(rows, 1);
        Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals("帮助中心", help.getStringExtra("name"));
        // Help opens the web view on the server's user/help address, and contentType checks that
        // the address is served as HTML.
        assertEquals(server.baseUrl() + "user/help", help.getStringExtra("url"));
        assertTrue(contentType(help.getStringExtra("url")).startsWith("text/html"));
        clickRow(rows, 2);
        assertEquals(FeedbackActivity.class.getName(), started(screen));
        clickRow(rows, 3);
        assertEquals(AboutActivity.class.getName(), started(screen));

        TextView button = (TextView) screen.findViewById(R.id.btn_login_logout);
        button.performClick();
        // Logout also waits for the confirm dialog; it clears the push account and relabels the
        // same button, which then opens the login screen.
        confirmDialog();
        assertFalse(app.isLoggedIn());
        assertNull(PushServiceFactory.getCloudPushService().getAccount());
        assertEquals("登录", button.getText().toString());
        button.performClick();
        assertEquals(LoginActivity.class.getName(), started(screen));
    }

    private FragmentActivity showMine() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        // commitNow attaches the fragment at once, and the idle runs what its setup posts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MyFragment()).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    @Test
    public void mineLoggedIn() {
        FlowServer.User user = loginAs("13800138027");
        // The flow, the avatar and the saved portrait url are all set before the fragment is
        // shown, so its first load sees them.
        user.flow = 256;
        user.avatar = server.baseUrl() + "oss/avatar/a.png";
        app.saveValue("user.portrait_url", user.avatar);
        FragmentActivity host = showMine();
        final TextView balance = (TextView) host.findViewById(R.id.tv_flow_balance);
        // The balance arrives from the server asynchronously, so the test waits for the text that
        // shows 256.
        waitFor(() -> "流量余额:256M".equals(balance.getText().toString()));
        assertEquals(user.nickname, ((TextView) host.findViewById(R.id.tv_dispaly)).getText().toString());
        final ImageView portrait = (ImageView) host.findViewById(R.id.iv_portrait);
        // The portrait becomes a GlideBitmapDrawable only once its image load has finished.
        waitFor(() -> portrait.getDrawable() instanceof GlideBitmapDrawable);

        ListView rows = (ListView) host.findViewById(R.id.lv_more_items);
        Class<?>[] screens = {MyTrafficActivity.class, SharingGiftsActivity.class, PurchaseHistoryActivity.class,
                MsgListActivity.class, MyInfoActivity.class, SettingActivity.class};
        // Rows 0 to 5 must open the six screens in array order; started consumes each start, so
        // every click is checked on its own.
        for (int i = 0; i < screens.length; i++) {
            clickRow(rows, i);
            assertEquals(screens[i].getName(), started(host));
        }
    }

    @Test
    public void mineLoggedOut() {
        FragmentActivity host = showMine();
        assertEquals("请点击登陆", ((TextView) host.findViewById(R.id.tv_not_logins)).getText().toString());
        ListView rows = (ListView) host.findViewById(R.id.lv_more_items);
        // When logged out, each of the six rows, and then the portrait, opens the login screen
        // instead.
        for (int i = 0; i < 6; i++) {
            clickRow(rows, i);
            assertEquals(LoginActivity.class.getName(), started(host));
        }
        host.findViewById(R.id.iv_portrait).performClick();
        assertEquals(LoginActivity.class.getName(), started(host));
    }
}
