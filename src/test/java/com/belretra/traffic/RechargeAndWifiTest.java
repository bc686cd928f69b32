/*
 * Tests the recharge screen's data and credit tabs and the Wi-Fi fragment. The Robolectric device
 * gets a contacts provider, location permission, a last known location and, when needed, an
 * overwritten SDK level. Recharge tests type a number key by key, wait for the carrier lookup and
 * the lists the server returns for it, then check the intent passed to PayActivity or the login
 * and bind screens. Wi-Fi tests add spots to the server, put the device near some of them and join
 * through WifiManager's shadow, using waitClock where the fragment posts delayed steps.
 * Build.VERSION.SDK is a static that tests overwrite, so it is saved and restored after each test.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.bean.Prepaid;
import com.belretra.traffic.bean.Traffic;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.view.activities.BindTelActivity;
import com.belretra.traffic.view.activities.LoginActivity;
import com.belretra.traffic.view.activities.OperatorWifiActivity;
import com.belretra.traffic.view.activities.PayActivity;
import com.belretra.traffic.view.activities.RechargeActivity;
import com.belretra.traffic.view.activities.ShareWifiActivity;
import com.belretra.traffic.view.fragments.WiFiFragment;
import com.google.gson.JsonArray;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Recharging a phone with data or credit, and the Wi-Fi page. */
public class RechargeAndWifiTest extends ServerTestBase {

    /**
     * Read when the test instance is built, before any test calls playApi, so restoreSdk can put
     * back the device's own value.
     */
    private final String sdk = Build.VERSION.SDK;

    @Before
    public void setUpDevice() {
        // Registers Contacts under the contacts authority, so contact picks and number lookups
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // number is static and would otherwise carry over between tests. While it is empty, a
        // lookup with selection args finds nothing, but a query without args still returns one
        // row.
        Contacts.number = "";
        // The Wi-Fi fragment needs these permissions to read the device location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", sdk);
    }

    // ---- recharge ----

    @Test
    public void rechargeAPhoneWithDataOrCredit() {
        loginAs("13800138200");
        RechargeActivity screen = Robolectric.setupActivity(RechargeActivity.class);
        EditText phone = (EditText) screen.findViewById(R.id.phone_number);
        // Each digit is typed separately, and the field groups the digits 3-4-4 with spaces.
        type(phone, "13912345678");
        assertEquals("139 1234 5678", phone.getText().toString());
        TextView where = (TextView) screen.findViewById(R.id.text_phone_addr);
        // The carrier label is filled from a server lookup after typing, so it must be waited for.
        waitFor(() -> "上海移动".equals(where.getText().toString()));

        View data = page(screen, 0);
        RecyclerView packages = (RecyclerView) data.findViewById(R.id.recyclerView);
        // This number's carrier has three packages on the server.
        waitFor(() -> packages.getChildCount() == 3);
        assertEquals("100M", text(packages.getChildAt(0), R.id.tv_traffic));
        assertEquals("9.50元", text(packages.getChildAt(0), R.id.tv_price));
        assertEquals("1G", text(packages.getChildAt(2), R.id.tv_traffic));
        // A double tap: the second comes before the list is laid out again, and is let be.
        packages.getChildAt(2).performClick();
        packages.getChildAt(2).performClick();
        // Selecting the 1G package fills in its local and national discount prices.
        assertEquals("48.00", text(data, R.id.tv_local_discount_price));
        assertEquals("49.00", text(data, R.id.tv_national_discount_price));
        // National purchase: flag "2", the phone number without the grouping spaces, and the
        // selected package's id.
        data.findViewById(R.id.btn_national_buy).performClick();
        Intent pay = next(screen, PayActivity.class);
        assertEquals("2", pay.getStringExtra("traffic_flag"));
        assertEquals("13912345678", pay.getStringExtra("phone_num"));
        assertEquals("m2", ((Traffic) pay.getSerializableExtra("traffic")).getId());

        View credit = page(screen, 1);
        RecyclerView amounts = (RecyclerView) credit.findViewById(R.id.recyclerView);
        waitFor(() -> amounts.getChildCount() == 4);
        // The first credit amount is selected before any click, so the amount to pay already shows
        // its price.
        assertEquals("实付：9.80元", text(credit, R.id.tv_actually_paying));
        amounts.getChildAt(1).performClick();
        amounts.getChildAt(1).performClick();
        // After the double tap on amount 1 the label shows that amount's price, 29.40.
        assertEquals("实付：29.40元", text(credit, R.id.tv_actually_paying));
        credit.findViewById(R.id.btn_pay).performClick();
        pay = next(screen, PayActivity.class);
        // Credit purchases use pay_type 1 with the Prepaid chosen.
        assertEquals(1, pay.getIntExtra("pay_type", -1));
        assertEquals("移动30", ((Prepaid) pay.getSerializableExtra("prepaid")).getPid());
    }

    @Test
    public void pickAContactToRecharge() {
        RechargeActivity screen = Robolectric.setupActivity(RechargeActivity.class);
        // Formatted the way a contact may store it, with country code, spaces and dashes.
        Contacts.number = "+86 185-0015-0001";
        screen.findViewById(R.id.iv_contact).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result points at phone row 1. The screen reads the number and name from Contacts and
        // keeps only the eleven local digits, grouped 3-4-4.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));

        assertEquals("185 0015 0001", ((EditText) screen.findViewById(R.id.phone_number)).getText().toString());
        assertEquals("小李", ((TextView) screen.findViewById(R.id.text_phone_name)).getText().toString());
        TextView where = (TextView) screen.findViewById(R.id.text_phone_addr);
        waitFor(() -> "北京联通".equals(where.getText().toString()));
        RecyclerView packages = (RecyclerView) page(screen, 0).findViewById(R.id.recyclerView);
        // The picked number belongs to another carrier, and the server has two packages for it.
        waitFor(() -> packages.getChildCount() == 2 && "500M".equals(text(packages.getChildAt(1), R.id.tv_traffic)));
    }

    @Test
    public void aBadNumberOrARefusalShowsTheFallbackLists() {
        RechargeActivity screen = Robolectric.setupActivity(RechargeActivity.class);
        EditText phone = (EditText) screen.findViewById(R.id.phone_number);
        RecyclerView packages = (RecyclerView) page(screen, 0).findViewById(R.id.recyclerView);
        // Each tab's views are fetched once and reused, because the fragments live for the whole
        // test.
        RecyclerView amounts = (RecyclerView) page(screen, 1).findViewById(R.id.recyclerView);
        // The server has no packages for 电信 numbers (133...).
        server.data.getAsJsonObject("flowPackages").add("电信", new JsonArray());
        server.data.getAsJsonObject("creditPackages").add("电信", new JsonArray());
        // For each bad number, a good number is loaded first and its real lists waited for. This
        // way the fallback lists appear as a change, not as the screen's initial state. The text
        // is cleared first because type only appends.
        for (String number : new String[] {"13312345678", "12912345678", "19912345678"}) {
            phone.setText("");
            type(phone, "13912345678");
            waitFor(() -> packages.getChildCount() == 3 && amounts.getChildCount() == 4);
            phone.setText("");
            type(phone, number);
            assertFallback(screen);
        }
        // Only the last toast is checked, and it is the one for the last number.
        assertEquals("暂不支持该号码", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The fallback shows six packages from 30M to 1G with the national section hidden. It shows
     * eight amounts up to 500元 with the pay button invisible, and the carrier label is emptied.
     */
    private void assertFallback(RechargeActivity screen) {
        View data = page(screen, 0);
        RecyclerView packages = (RecyclerView) data.findViewById(R.id.recyclerView);
        waitFor(() -> packages.getChildCount() == 6);
        assertEquals("30M", text(packages.getChildAt(0), R.id.tv_traffic));
        assertEquals("1G", text(packages.getChildAt(5), R.id.tv_traffic));
        assertEquals(View.GONE, data.findViewById(R.id.ll_national).getVisibility());
        View credit = page(screen, 1);
        RecyclerView amounts = (RecyclerView) credit.findViewById(R.id.recyclerView);
        waitFor(() -> amounts.getChildCount() == 8);
        assertEquals("500元", text(amounts.getChildAt(7), R.id.tv_money));
        assertEquals(View.INVISIBLE, credit.findViewById(R.id.btn_pay).getVisibility());
        assertEquals("", ((TextView) screen.findViewById(R.id.text_phone_addr)).getText().toString());
    }

    @Test
    public void buyingNeedsALoginThenABoundPhone() {
        RechargeActivity screen = Robolectric.setupActivity(RechargeActivity.class);
        type((EditText) screen.findViewById(R.id.phone_number), "13312345678");
        View data = page(screen, 0);
        // The national section only becomes visible once this number's lists have loaded, so the
        // buy button is ready.
        waitFor(() -> data.findViewById(R.id.ll_national).getVisibility() == View.VISIBLE);
        data.findViewById(R.id.btn_local_buy).performClick();
        // Nobody is logged in yet, so buying opens the login screen.
        next(screen, LoginActivity.class);

        loginAs("13800138201");
        User noPhone = app.getLoginUser();
        // Clearing the stored account makes the logged-in user count as having no bound phone. The
        // screen checks this at click time, so logging in after it opened still takes effect.
        noPhone.setUserAccount("");
        app.saveUser(noPhone);
        page(screen, 1).findViewById(R.id.btn_pay).performClick();
        next(screen, BindTelActivity.class);
        assertEquals("充值功能需要先绑定手机号", ShadowToast.getTextOfLatestToast());
    }

    // ---- the Wi-Fi page ----

    @Test
    public void connectToASharedWifiNearby() {
        loginAs("13800138202");
        spot("FarNet", "far12345", 39.9, 116.4);
        // CafeNet sits about 0.0001 degrees from the fix set below. FarNet is far away, so the
        // list sorts it after CafeNet.
        spot("CafeNet", "cafe1234", 31.2305, 121.4738);
        hereIs(31.2304, 121.4737);
        // Level 22 selects the fragment's older connect path, which adds a network through
        // WifiManager.
        playApi(22);
        FragmentActivity screen = wifiPage();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // Four items for two spots. Waiting for position 2's holder makes sure the rows read below
        // are laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(2) != null);
        assertEquals("CafeNet", text(row(list, 1), R.id.tv_ssid));
        assertEquals("FarNet", text(row(list, 2), R.id.tv_ssid));

        row(list, 1).performClick();
        TextView state = (TextView) screen.findViewById(R.id.tv_wifi_state);
        // The join runs through delayed steps, so the clock is advanced until the state label says
        // connected.
        waitClock(() -> "已连接".equals(state.getText().toString()));
        assertEquals("CafeNet", text(screen.findViewById(R.id.tv_curr_wifi), 0));
        // WifiConfiguration stores both SSID and password in double quotes.
        WifiConfiguration joined = configured("CafeNet");
        assertEquals("\"cafe1234\"", joined.preSharedKey);
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The join posts a notification naming the network.
        assertTrue(shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text").contains("CafeNet"));

        screen.findViewById(R.id.btn_shareWifi).performClick();
        Intent share = next(screen, ShareWifiActivity.class);
        assertEquals("CafeNet", share.getStringExtra("wifiName"));
        screen.findViewById(R.id.btn_LinkWifi).performClick();
        // Linking opens the system Wi-Fi settings screen through its action.
        assertEquals("android.settings.WIFI_SETTINGS", shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.operatorHot).performClick();
        next(screen, OperatorWifiActivity.class);
    }

    @Test
    public void aTapOnNewerAndroidOrAFailedJoinIsReportedAndSharingNeedsALogin() {
        // No login and no playApi, so the SDK string is the device's own.
        spot("CafeNet", "cafe1234", 31.2305, 121.4738);
        hereIs(31.2304, 121.4737);
        FragmentActivity screen = wifiPage();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);

        // On this path a tap only shows the Wi-Fi module error toast.
        row(list, 1).performClick();
        assertEquals("连接失败,WiFi模块异常", ShadowToast.getTextOfLatestToast());

        playApi(22);
        // Adding the network now fails, so the level-22 path reports failure after its delayed
        // steps.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setAddNetworkFailure();
        row(list, 1).performClick();
        waitClock(() -> "WiFi连接不了，请刷新WiFi列表后再次连接！".equals(ShadowToast.getTextOfLatestToast()));
        // After a failure the hint label asks the user to tap a free Wi-Fi to get a signal.
        assertEquals("请点击免费WiFi获取信号", text(screen.findViewById(R.id.tv_WiFi_Not), 0));
        // The "please wait" notification goes with the failure.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());

        screen.findViewById(R.id.btn_shareWifi).performClick();
        // Sharing needs a login, so it opens the login screen.
        next(screen, LoginActivity.class);
    }

    @Test
    public void leavingBeforeTheJoinEndsStillReportsIt() {
        spot("CafeNet", "cafe1234", 31.2305, 121.4738);
        hereIs(31.2304, 121.4737);
        playApi(22);
        FragmentActivity screen = wifiPage();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(1) != null);
        row(list, 1).performClick();
        Fragment page = screen.getSupportFragmentManager().getFragments().get(0);
        // The fragment is removed synchronously right after the tap, before any delayed join step
        // has run.
        screen.getSupportFragmentManager().beginTransaction().remove(page).commitNow();
        NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification naming the network still appears once the clock runs, although the
        // fragment is gone.
        waitClock(() -> shadowOf(notices).getAllNotifications().size() == 1
                && shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text").contains("CafeNet"));
    }

    @Test
    public void noNearbyWifiWithoutAFix() {
        // hereIs is not called, so there is no last known location.
        spot("CafeNet", "cafe1234", 31.2305, 121.4738);
        RecyclerView list = (RecyclerView) wifiPage().findViewById(R.id.recyclerview);
        long end = System.currentTimeMillis() + 1000;
        // Lets a second of real time pass for any asynchronous load, then checks that the list is
        // still empty.
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(0, rows(list));
    }

    // ---- helpers ----

    /** Plays the contacts app: each phone row it is asked for holds this number of 小李. */
    public static class Contacts extends QueryOnlyProvider {
        /**
         * Static because Robolectric creates the provider instance, so tests set the number here
         * rather than on an object.
         */
        static String number;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Uses the caller's projection, or else number and display-name columns, and fills
            // rows with number then name.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection
                    : new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME});
            // Without args, as in a pick by URI, a row is always returned. With args, the number
            // stripped of spaces and dashes must end with args[0]: "+86 185-0015-0001" becomes
            // "+8618500150001", which ends with "18500150001".
            if (args == null || number.replaceAll("[- ]", "").endsWith(args[0])) {
                cursor.addRow(new Object[] {number, "小李"});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Gives the picked URI a phone-row type, so the screen reads it as a phone number.
            return ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
        }
    }

    private static void type(EditText edit, String text) {
        // Appending one character at a time fires the text watchers on every keystroke, as real
        // typing would.
        for (char c : text.toCharArray()) {
            edit.append(String.valueOf(c));
        }
    }

    /** The view of the recharge screen's tab (0 data, 1 credit). */
    private static View page(RechargeActivity screen, int tab) {
        // Relies on the fragment manager keeping the tabs in order: index 0 data, index 1 credit.
        Fragment fragment = screen.getSupportFragmentManager().getFragments().get(tab);
        return fragment.getView();
    }

    private static Intent next(Activity screen, Class<?> opened) {
        // Takes the intent off the started-activity queue, so each call checks the next screen
        // opened, then returns it for its extras.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(opened.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String text(View parent, int id) {
        // An id of 0 means the parent itself is the TextView.
        View view = id == 0 ? parent : parent.findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // The holder is null for a position not yet laid out, so callers wait for it first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void spot(String ssid, String password, double latitude, double longitude) {
        FlowServer.WifiSpot spot = new FlowServer.WifiSpot();
        spot.ssid = ssid;
        // The suffix is the count of spots already added, so the first spot ends in 00, the second
        // in 01, and so on.
        spot.mac = "aa:bb:cc:00:00:0" + server.wifiSpots.size();
        spot.password = password;
        spot.latitude = latitude;
        spot.longitude = longitude;
        server.wifiSpots.add(spot);
    }

    /** WiFiFragment reads Build.VERSION.SDK to choose its connect path; @After restores it. */
    private static void playApi(int level) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK", String.valueOf(level));
    }

    private void hereIs(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Stamped with the current time so the fix does not look stale.
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The Wi-Fi page as Main2Activity's first tab shows it, in a plain activity. */
    private static FragmentActivity wifiPage() {
        FragmentActivity screen = Robolectric.setupActivity(FragmentActivity.class);
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WiFiFragment()).commitNow();
        return screen;
    }

    private WifiConfiguration configured(String ssid) {
        for (WifiConfiguration config : ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        // Fails the test when the join never added a configuration with that quoted SSID.
        throw new AssertionError(ssid + " not configured");
    }

    /** Like waitFor, and lets the clock run, for the code's delayed steps. */
    private static void waitClock(Callable<Boolean> condition) {
        waitFor(() -> {
            // Each poll advances the main looper by 500 ms before checking, so posted delays run
            // out.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return condition.call();
        });
    }
}
