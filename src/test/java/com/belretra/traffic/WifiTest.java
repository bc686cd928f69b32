/*
 * Drives OperatorWifiActivity and ShareWifiActivity against the FlowServer on a faked device. The
 * private helpers set scan results and connection info on ShadowWifiManager, network state on
 * ShadowConnectivityManager, a last known fix on ShadowLocationManager, and a patched
 * Build.VERSION.SDK. Each test sets the device state first, then builds the screen, taps views and
 * waits with waitFor or waitClock; waitClock also advances the looper clock so delayed steps run.
 * Results are checked on the server (portalSessions, wifiSpots, user flow), in app storage and in
 * the latest toast, whose view the LegacyTextToast shadow supplies.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.OperatorWifiActivity;
import com.belretra.traffic.view.activities.ShareWifiActivity;
import com.belretra.traffic.view.custom.ClearableEditText;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Operator hotspots with the portal login, and sharing a Wi-Fi network. */
@Config(shadows = WifiTest.LegacyTextToast.class)
public class WifiTest extends ServerTestBase {

    /**
     * Read when the test instance is built, before any playApi call, so restoreSdk can put the
     * real value back.
     */
    private final String sdk = Build.VERSION.SDK;
    private ShadowWifiManager wifi;

    @Before
    public void setUpDevice() {
        // This shadow is the one the helpers and tests change and read: scanFinds, connectTo,
        // configured and setAddNetworkFailure all work through it.
        wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
        // Granted before any screen opens, so the screens' scans and location requests pass their
        // permission checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void restoreSdk() {
        // Runs after each test whether it passed or failed, so an API level set by playApi is
        // undone.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
    }

    // ---- operator hotspots ----

    @Test
    public void listOperatorHotspots() {
        // The list is expected to hold three rows from the server's operator list. CMCC-WEB is in
        // the scan and is shown as available; row 1's network is not in the scan and is shown as
        // unavailable.
        scanFinds("CMCC-WEB", "HomeNet");
        OperatorWifiActivity screen = Robolectric.setupActivity(OperatorWifiActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        // getChildCount counts only rows that have been laid out, so the clock and looper must run
        // until all three are bound.
        waitClock(() -> list.getChildCount() == 3);
        assertEquals("CMCC-WEB", text(row(list, 0), R.id.tv_ssid));
        assertEquals("中国移动", text(row(list, 0), R.id.tv_operator));
        assertEquals("可用", text(row(list, 0), R.id.tv_available));
        assertEquals("不可用", text(row(list, 1), R.id.tv_available));
        // Row 2's icon arrives in the background, so the test waits until the ImageView holds a
        // decoded bitmap.
        waitFor(() -> ((ImageView) row(list, 2).findViewById(R.id.iv_left)).getDrawable() instanceof BitmapDrawable);

        // Connecting after the screen is up goes through the connectivity broadcast, and the
        // header must then show the network name and the connected state.
        connectTo("CMCC-WEB");
        assertEquals("CMCC-WEB", text(screen.findViewById(android.R.id.content), R.id.tv_curr_wifi));
        assertEquals("已连接", text(screen.findViewById(android.R.id.content), R.id.tv_wifi_state));

        // A fourth operator is added on the server, and a pull-to-refresh must bring the adapter
        // count to four.
        JsonObject more = new JsonObject();
        more.addProperty("wifi_id", 4);
        more.addProperty("wifi_icon", "wifi/free.png");
        more.addProperty("wifi_ssid", "Airport-Free");
        more.addProperty("wifi_operator", "机场");
        server.data.getAsJsonArray("operator_wifi").add(more);
        pull((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container));
        waitClock(() -> list.getAdapter().getItemCount() == 4);
        // Row 3 may be off screen, so the list is scrolled and the clock run until its view holder
        // exists.
        list.scrollToPosition(3);
        waitClock(() -> list.findViewHolderForAdapterPosition(3) != null);
        assertEquals("Airport-Free", text(row(list, 3), R.id.tv_ssid));
    }

    @Test
    public void logIntoTheConnectedHotspotAndOut() {
        scanFinds("CMCC-WEB");
        // Here the device is connected before the screen opens, so the screen starts in the
        // connected state.
        connectTo("CMCC-WEB");
        OperatorWifiActivity screen = Robolectric.setupActivity(OperatorWifiActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        waitClock(() -> list.getChildCount() == 3);

        // Tapping the connected hotspot's row starts the portal login. Success shows the
        // authenticated state and a toast, and stores a token under "cmcc-web-token" that the
        // server maps to account 13800000001.
        row(list, 0).performClick();
        TextView state = (TextView) screen.findViewById(R.id.tv_wifi_state);
        waitFor(() -> "已认证".equals(state.getText().toString()));
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        String token = app.getValue("cmcc-web-token");
        assertEquals("13800000001", server.portalSessions.get(token));

        // This view ends the portal session: the server's session map must become empty.
        screen.findViewById(R.id.tv_know_more).performClick();
        waitFor(() -> server.portalSessions.isEmpty());
    }

    @Test
    public void aRefusedLoginIsRetriedThenReported() throws InterruptedException {
        // With the first portal account removed, the server refuses the login; after its retries
        // the screen shows the timeout toast, with no session and no stored token.
        JsonElement account = server.data.getAsJsonArray("portal_accounts").remove(0);
        scanFinds("CMCC-WEB");
        connectTo("CMCC-WEB");
        OperatorWifiActivity screen = Robolectric.setupActivity(OperatorWifiActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        waitClock(() -> list.getChildCount() == 3);

        row(list, 0).performClick();
        waitFor(() -> "登陆超时".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.portalSessions.isEmpty());
        assertNull(app.getValue("cmcc-web-token"));

        // A later tap is retried as well: the account is back after its first refusal.
        row(list, 0).performClick();
        // runPosted returns once the login thread has posted work to the main looper, after the
        // first refusal; only then is the account put back, so the retry that follows is the one
        // that succeeds.
        runPosted();
        synchronized (server) {
            // The add is made under the server's monitor, because the login thread may be using
            // the same data at that moment.
            server.data.getAsJsonArray("portal_accounts").add(account);
        }
        TextView state = (TextView) screen.findViewById(R.id.tv_wifi_state);
        waitFor(() -> "已认证".equals(state.getText().toString()));
    }

    @Test
    public void aHotspotNotConnectedIsJoinedWhenTheScanFoundIt() {
        // The scan finds ChinaNet, but the device is connected to nothing.
        scanFinds("ChinaNet");
        OperatorWifiActivity screen = Robolectric.setupActivity(OperatorWifiActivity.class);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerView);
        waitClock(() -> list.getChildCount() == 3);

        // Row 2's network is not in the scan, so tapping it only shows the no-free-Wi-Fi toast.
        row(list, 2).performClick();
        assertEquals("没有发现可用的免费WiFi", ShadowToast.getTextOfLatestToast());

        // Tapping ChinaNet must add an open configuration (KeyMgmt.NONE), enable it, and log into
        // the portal, leaving exactly one server session.
        row(list, 1).performClick();
        TextView state = (TextView) screen.findViewById(R.id.tv_wifi_state);
        waitFor(() -> "已认证".equals(state.getText().toString()));
        WifiConfiguration joined = configured("ChinaNet");
        assertTrue(wifi.isNetworkEnabled(joined.networkId));
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
        assertEquals(1, server.portalSessions.size());
    }

    // ---- sharing a Wi-Fi network ----

    @Test
    public void shareAWifiNetwork() {
        // The full success path needs all of these: a logged-in user, a connection to HomeNet with
        // BSSID aa:bb:cc:dd:ee:ff, a location fix, and API 22 so that the connect check runs.
        FlowServer.User user = loginAs("13800138100");
        connectTo("HomeNet");
        hereIs(31.2304, 121.4737);
        playApi(22);
        ShareWifiActivity screen = shareScreen("HomeNet");
        ((EditText) screen.findViewById(R.id.tv_password)).setText("pass1234");
        screen.findViewById(R.id.btn_shareWifi).performClick();

        // waitClock is used because the share runs through delayed steps. The toast must be
        // centred, and the saved configuration holds the password in quotes, as WifiConfiguration
        // stores it.
        waitClock(() -> "分享成功，您获赠50M免费流量!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
        WifiConfiguration proven = configured("HomeNet");
        assertEquals("\"pass1234\"", proven.preSharedKey);
        assertTrue(wifi.isNetworkEnabled(proven.networkId));
        // The server's spot records the BSSID set by connectTo as its mac and the coordinates from
        // hereIs, and the user is credited with 50.
        FlowServer.WifiSpot spot = server.wifiSpots.get(0);
        assertEquals("HomeNet", spot.ssid);
        assertEquals("pass1234", spot.password);
        assertEquals("aa:bb:cc:dd:ee:ff", spot.mac);
        assertEquals(31.2304, spot.latitude, 1e-9);
        assertEquals(121.4737, spot.longitude, 1e-9);
        assertEquals(50, user.flow);

        // The screen finishes only after a delay, so the clock has to run.
        waitClock(screen::isFinishing);
    }

    @Test
    public void sharingStopsWithItsMessage() {
        // Each click below fails for one reason, and the cause is removed before the next click;
        // the messages show the order of the checks.
        FlowServer.User user = loginAs("13800138101");
        connectTo("HomeNet");
        ShareWifiActivity screen = shareScreen("HomeNet");
        ((EditText) screen.findViewById(R.id.tv_password)).setText("pass1234");
        View share = screen.findViewById(R.id.btn_shareWifi);
        EditText name = (EditText) screen.findViewById(R.id.actv_wifiName);

        // No network name: told so, with no spinner left over the screen.
        name.setText("");
        share.performClick();
        assertEquals("请输入账号", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        name.setText("HomeNet");

        // API 23 and above: the code does not connect.
        share.performClick();
        // At the default SDK the connect step fails, and the share button must be enabled again
        // for another try.
        waitClock(() -> "连接失败,WiFi模块异常".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(share.isEnabled());

        playApi(22);
        share.performClick();
        // At API 22 the connect succeeds, but hereIs was never called, so the share stops at the
        // location check.
        waitClock(() -> "手机定位获取不成功,分享失败".equals(ShadowToast.getTextOfLatestToast()));

        wifi.setAddNetworkFailure();
        share.performClick();
        // Each click reaches the location check only after the network has been added, so an add
        // failure now gives the password message; nothing is shared and no flow is credited.
        waitClock(() -> "WIFI密码不对，请核对后再分享".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.wifiSpots.isEmpty());
        assertEquals(0, user.flow);
    }

    @Test
    public void theConnectCheckWaitsOffTheScreenThread() throws InterruptedException {
        // No location fix is set here, so the expected end is the location-failure toast, which
        // can only come after the connect check has passed.
        loginAs("13800138104");
        connectTo("HomeNet");
        playApi(22);
        ShareWifiActivity screen = shareScreen("HomeNet");
        ((EditText) screen.findViewById(R.id.tv_password)).setText("pass1234");
        // Joined, but the network is not up yet.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo up = cm.getActiveNetworkInfo();
        // A null active network makes the check wait.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.findViewById(R.id.btn_shareWifi).performClick();
        Thread.sleep(500);
        long before = System.currentTimeMillis();
        // Three seconds of looper clock must pass in under five real seconds, which holds only if
        // the waiting check does not block the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(System.currentTimeMillis() - before < 5000);
        // Putting back the saved network lets the waiting check pass.
        shadowOf(cm).setActiveNetworkInfo(up);
        waitClock(() -> "手机定位获取不成功,分享失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aNetworkSharedBeforeIsRefused() {
        FlowServer.User user = loginAs("13800138102");
        // A spot with the same SSID and mac as the connection set up by connectTo already exists,
        // so the share must be refused: no new spot, no flow, and the screen stays open.
        FlowServer.WifiSpot before = new FlowServer.WifiSpot();
        before.ssid = "HomeNet";
        before.mac = "aa:bb:cc:dd:ee:ff";
        server.wifiSpots.add(before);
        connectTo("HomeNet");
        hereIs(31.2304, 121.4737);
        playApi(22);
        ShareWifiActivity screen = shareScreen("HomeNet");
        ((EditText) screen.findViewById(R.id.tv_password)).setText("pass1234");
        screen.findViewById(R.id.btn_shareWifi).performClick();

        waitClock(() -> "该WiFi已被分享过".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.wifiSpots.size());
        assertEquals(0, user.flow);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theClearIconEmptiesThePassword() {
        loginAs("13800138103");
        ShareWifiActivity screen = shareScreen("HomeNet");
        ClearableEditText password = (ClearableEditText) screen.findViewById(R.id.tv_password);
        password.requestFocus();
        password.setText("pass1234");
        // The clear icon is the right compound drawable, and it appears only while the field has
        // focus and text.
        assertTrue(password.getCompoundDrawables()[2] != null);

        long now = SystemClock.uptimeMillis();
        // Two pixels left of the right padding edge, inside the icon area.
        float x = password.getWidth() - password.getPaddingRight() - 2;
        // A DOWN and an UP at the same point count as a tap on the icon; it must empty the field
        // and remove the icon.
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        password.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals("", password.getText().toString());
        assertNull(password.getCompoundDrawables()[2]);

        // A field made in code has the same icon.
        ClearableEditText made = new ClearableEditText(screen);
        made.setText("x");
        // onFocusChange is called directly because the field is not attached to a window; the
        // icon's bounds must be 20 pixels wide.
        made.onFocusChange(made, true);
        assertEquals(20, made.getCompoundDrawables()[2].getBounds().width());
    }

    @Test
    public void askingTheLocationAgainKeepsOneRequestTillAFix() {
        hereIs(31.2304, 121.4737);
        ShareWifiActivity screen = shareScreen("HomeNet");
        // The first call registers a location request; the second call must still return a value
        // from the last known fix and must not register a second listener.
        App.getLocation(screen);
        assertNotNull(App.getLocation(screen));
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // A simulated GPS fix, once the looper runs, must remove the listener.
        shadowOf(lm).simulateLocation(LocationManager.GPS_PROVIDER, new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    // ---- the device ----

    private void scanFinds(String... ssids) {
        List<ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            // Only SSID is set on each result; that is all the screens are given to match names
            // against.
            ScanResult result = new ScanResult();
            result.SSID = ssid;
            results.add(result);
        }
        wifi.setScanResults(results);
    }

    /** Connects the device to this Wi-Fi and lets the system broadcast the change. */
    private void connectTo(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // This BSSID is what the share records as the spot's mac.
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:ff");
        try {
            shadowOf(info).setInetAddress(InetAddress.getByName("192.168.1.23"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        wifi.setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sends the connectivity broadcast and runs the looper, so receivers have updated the
        // screens before this returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void hereIs(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the current time, the only time the location code can see for
        // it.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The share screen's connect check reads Build.VERSION.SDK; @After restores it. */
    private static void playApi(int level) {
        // Build.VERSION.SDK is a String field, hence valueOf.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", String.valueOf(level));
    }

    private ShareWifiActivity shareScreen(String wifiName) {
        Intent intent = new Intent(app, ShareWifiActivity.class).putExtra("wifiName", wifiName);
        return Robolectric.buildActivity(ShareWifiActivity.class, intent).setup().get();
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            // WifiConfiguration keeps the SSID in double quotes; if no network matches, the test
            // fails with an AssertionError.
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        throw new AssertionError(ssid + " not configured");
    }

    /**
     * Drags the list down past the refresh distance and lets go, then draws frames while the
     * spinner moves into place (its animation's end starts the refresh).
     */
    private static void pull(SwipeRefreshLayout swipe) {
        // Any refresh already running must end first, so that the pull starts a new one.
        waitClock(() -> !swipe.isRefreshing());
        long t = SystemClock.uptimeMillis();
        float x = swipe.getWidth() / 2f;
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        // Thirty moves from y=30 to y=610 in 20-pixel steps, after a DOWN at y=10, drag the list
        // 600 pixels in all.
        for (int y = 30; y <= 610; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 610, 0));
        Canvas canvas = new Canvas(Bitmap.createBitmap(swipe.getWidth(), swipe.getHeight(), Bitmap.Config.ARGB_8888));
        // The drawing time in the view's attach info is advanced before each draw, so the
        // spinner's animation sees time pass; 20 frames of 50 ms run one second of clock.
        Object attachInfo = ReflectionHelpers.getField(swipe, "mAttachInfo");
        for (int frame = 0; frame < 20; frame++) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
            swipe.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static View row(RecyclerView list, int position) {
        // Throws NullPointerException if the row is not laid out, so callers wait for the rows
        // first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The app targets API 22, where a text toast has the view that the share screen enlarges (a
     * LinearLayout whose first child is the TextView); Robolectric's toast has none.
     */
    @Implements(Toast.class)
    public static class LegacyTextToast extends ShadowToast {

        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            // The toast is built by ShadowToast's makeText and then given a LinearLayout whose
            // only child is a TextView holding the message.
            Toast toast = ShadowToast.makeText(context, text, duration);
            LinearLayout view = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setText(text);
            view.addView(message);
            toast.setView(view);
            return toast;
        }
    }

    /** Like waitFor, and lets the clock run, for the code's delayed steps. */
    private static void waitClock(Callable<Boolean> condition) {
        // Each poll first advances the looper clock by 500 ms, so one real-time waitFor loop also
        // runs the code's delayed steps.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }
}
