/*
 * Starts the app's shared services and holds its session and settings helpers. onCreate stores the
 * instance in a static field, then sets up the network request queue, restores the login state,
 * and starts the sharing, push, image and crash libraries. It binds TrafficServiceConnector when
 * the process name is found and lacks ":TrafficService". Static helpers such as getToken and the
 * location listener rely on that static field being set. Login data, one-time flags and other
 * settings all pass through AppConfig by string key: saveUser and clearUserInfo write and remove
 * the user.* keys that getLoginUser reads back, and the loggedIn flag mirrors them in memory.
 */
package com.belretra.traffic;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;

import cn.sharesdk.framework.ShareSDK;

import com.alibaba.sdk.android.push.CommonCallback;
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.alibaba.sdk.android.push.register.HuaWeiRegister;
import com.alibaba.sdk.android.push.register.MiPushRegister;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.services.LocationHelper;
import com.belretra.traffic.services.TrafficServiceConnector;
import com.belretra.traffic.util.CrashHandler;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.util.FileUtils;
import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.ReLoginDialog;
import com.belretra.traffic.util.StringUtils;
import com.belretra.traffic.view.custom.segmented.indicator.SegmentedRegistry;
import com.image.net.NetClient;
import com.image.net.http.HttpStack;
import com.image.net.http.RequestQueue;

import java.io.File;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();
    public static boolean debugMode = false;

    /**
     * Set at the start of onCreate; getInstance, getToken and the location listener read it, so
     * they only work once the application has been created.
     */
    public static App instance;
    /**
     * Bound in onCreate only outside the :TrafficService process; it stays null there, or when the
     * process name can't be found.
     */
    public static TrafficServiceConnector trafficService;
    public LocationHelper locationService;

    /**
     * In-memory login flag: restoreLoginState sets it from the stored token, saveUser sets it, and
     * clearUserInfo and logout clear it. The flag itself is never persisted.
     */
    private boolean loggedIn = false;

    /**
     * Returns the last known location, or null when neither network nor GPS is enabled or
     * permission is missing, and starts updates with locationListener. Without both fine and
     * coarse permission it only asks for them, so the context must then be an Activity for the
     * cast to succeed.
     */
    public static Location getLocation(Context context) {

        Location location = null;

        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };
            // Request code 1 is what the activity's permission-result callback receives; nothing
            // is returned here, so the caller has to call again once access is granted.
            ActivityCompat.requestPermissions((Activity) context, permissions, 1);
        }
        else {
            // The application's manager, the one that the listener below is removed from.
            LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(LOCATION_SERVICE);
            List<String> providers = locationManager.getProviders(true);
            String locationProvider = null;
            // Network is preferred when both providers are enabled; with only GPS enabled, for
            // example, the provider becomes GPS_PROVIDER.
            if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else {
                return location;
            }
            
            // This fix can be stale or null. The request at the end of this branch asks for
            // updates every 6000 ms or 1 metre of movement, but only locationListener receives
            // them, never this return value.
            location = locationManager.getLastKnownLocation(locationProvider);
            
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            
            // If both lookups gave nothing, GPS becomes the provider for the update request below.
            if (location == null) {
                locationProvider = LocationManager.GPS_PROVIDER;
                location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }

            // Register the listener with the Location Manager to receive location updates
            locationManager.requestLocationUpdates(
                    locationProvider, 6000, 1, locationListener);
        }
        return location;
    }

    /**
     * The one listener that getLocation registers, so a later call renews its request instead of
     * adding one. The first fix refreshes the last known location and ends the updates.
     */
    private static final LocationListener locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status,
                Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // Ignores the delivered fix and unregisters this listener through the application
        // instance, so updates stop after the first one; this needs instance to be set by
        // onCreate.
        @Override
        public void onLocationChanged(Location location) {
            ((LocationManager) instance.getSystemService(LOCATION_SERVICE)).removeUpdates(this);
        }
    };

    /**
     * Scans the running app processes for the given pid and returns the name of that process. It
     * returns null if the system gives no list or no entry matches. onCreate and onTerminate use
     * it to tell the :TrafficService process apart.
     */
    private String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Used by clearCache to decide whether getExternalCacheDir may be called.
     */
    public static boolean isSdkAtLeast(int target) {
        return Build.VERSION.SDK_INT >= target;
    }

    /**
     * 初始化云推送通道
     */
    private void initCloudChannel(Context applicationContext) {
        // The push service must be initialised before getCloudPushService can register. The
        // registration result is only logged, so a failure leaves the app running without cloud
        // push.
        PushServiceFactory.init(applicationContext);
        PushServiceFactory.getCloudPushService().register(applicationContext, new CommonCallback() {
            @Override
            public void onSuccess(String response) {
                Logger.debug("===initCloudChannel===", "init cloudchannel success");
            }

            @Override
            public void onFailed(String errorCode, String errorMessage) {
                Logger.debug("===initCloudChannel===", "init cloudchannel failed -- errorcode:" + errorCode + " -- errorMessage:" + errorMessage);
            }
        });
    }

    public static App getInstance() {
        return instance;
    }

    /**
     * Decrypts the stored private_token through CryptoUtil.desDecrypt with a fixed key string. It
     * reads through instance, so onCreate must have run first.
     */
    public static String getToken() {
        App app = App.getInstance();
        String key = "belretra_token";
        return CryptoUtil.desDecrypt(key, app.getValue("private_token"));
    }

    /**
     * Copies the display metrics into DensityUtil's static fields and derives the dp width and
     * height with DensityUtil.toDp. Code that reads those fields depends on onCreate having called
     * this.
     */
    private void initScreenMetrics() {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        DensityUtil.density = dm.density;
        DensityUtil.densityDpi = dm.densityDpi;
        DensityUtil.widthPixels = dm.widthPixels;
        DensityUtil.heightPixels = dm.heightPixels;
        DensityUtil.widthDp = DensityUtil.toDp(getApplicationContext(),
                dm.widthPixels);
        DensityUtil.heightDp = DensityUtil.toDp(getApplicationContext(),
                dm.heightPixels);
    }

    /**
     * getLoginUser never returns null, so only a non-empty stored token marks the session as logged in.
     */
    private void restoreLoginState() {
        if (this.getLoginUser() != null) {
            if (!StringUtils.isEmpty(this.getValue("private_token"))) {
                this.loggedIn = true;
            }
        }
    }

    /**
     * This key list must match the keys written by saveUser and read by getLoginUser, or stale fields
     * survive a logout.
     */
    private void clearUserInfo() {

        this.loggedIn = false;
        this.removeKeys(
                "private_token",
                "user.user_id",
                "user.user_account",
                "user.nick_name",
                "user.portrait_url",
                "user.point",
                "user.birthday",
                "user.gender",
                "user.email",
                "user.address",
                "user.is_admin",
                "user.flow",
                "user.pw_state"
        );
    }

    /**
     * Builds a new User from the stored user.* keys on every call, so changes to the returned
     * object are not saved. gender and pw_state pass through StringUtils.toInt, is_admin passes
     * through StringUtils.toBoolean, and the other fields are passed on as stored strings.
     */
    public User getLoginUser() {

        User user = new User();

        user.setUserId(this.getValue("user.user_id"));
        user.setUserAccount(this.getValue("user.user_account"));
        user.setNickName(this.getValue("user.nick_name"));
        user.setPortrait(this.getValue("user.portrait_url"));
        user.setPoint(this.getValue("user.point"));
        user.setBirthday(this.getValue("user.birthday"));
        user.setGender(StringUtils.toInt(this.getValue("user.gender")));
        user.setEmail(this.getValue("user.email"));
        user.setAddress(this.getValue("user.address"));
        user.setIsAdmin(StringUtils.toBoolean(this.getValue("user.is_admin")));
        user.setFlow(this.getValue("user.flow"));
        user.setPwdState(StringUtils.toInt(this.getValue("user.pw_state")));
        return user;
    }

    /**
     * A null user is ignored and leaves both the flag and the store untouched. Otherwise each
     * field is written in its String.valueOf form, which getLoginUser parses back; the token is
     * not among these keys.
     */
    public void saveUser(final User user) {

        if (user != null) {
            this.loggedIn = true;

            // An anonymous Properties subclass, filled in its instance initializer, so all twelve
            // keys reach AppConfig in one putConfigs call.
            this.saveProperties(new Properties() {

                {
                    setProperty("user.user_id", String.valueOf(user.getUserId()));
                    setProperty("user.user_account", String.valueOf(user.getUserAccount()));
                    setProperty("user.nick_name", String.valueOf(user.getNickName()));
                    setProperty("user.portrait_url", String.valueOf(user.getPortrait()));
                    setProperty("user.point", String.valueOf(user.getPoint()));
                    setProperty("user.birthday", String.valueOf(user.getBirthday()));
                    setProperty("user.gender", String.valueOf(user.getGender()));
                    setProperty("user.email", String.valueOf(user.getEmail()));
                    setProperty("user.address", String.valueOf(user.getAddress()));
                    setProperty("user.is_admin", String.valueOf(user.getIsAdmin()));
                    setProperty("user.flow", String.valueOf(user.getFlow()));
                    setProperty("user.pw_state", String.valueOf(user.getPwdState()));
                }
            });
        }
    }

    /**
     * saveValue, saveProperties, removeKeys, getValue and getAllValues all go through
     * AppConfig.getInstance(this) with plain string keys.
     */
    public void saveValue(String key, String value) {

        AppConfig.getInstance(this).putConfig(key, value);
    }

    public void saveProperties(Properties p) {

        AppConfig.getInstance(this).putConfigs(p);
    }

    public void removeKeys(String ... keys) {

        AppConfig.getInstance(this).removeConfigs(keys);
    }

    public boolean isValidPhone(String phoneNum) {

        // Accepts exactly 11 digits beginning with 13, 14, 15 or 18: for example, 13812345678
        // passes and 17012345678 fails. A null argument throws NullPointerException.
        return phoneNum.matches("^(13|14|15|18)\\d{9}$");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so that classes in secondary dex
        // files can load on platforms without native multidex support.
        MultiDex.install(this);
    }

    public void savePhone(String phoneNum) {

        this.saveValue("user.phone_num", phoneNum);
    }

    public boolean isLoggedIn() {

        return this.loggedIn;
    }

    public String getValue(String key) {

        return AppConfig.getInstance(this).getConfigValue(key);
    }

    public void logout() {

        this.clearUserInfo();
        this.loggedIn = false;
    }

    public Properties getAllValues() {

        return AppConfig.getInstance(this).loadProperties();
    }

    /**
     * Returns true only while the isFristStart key is empty, and at once writes "false" so that
     * later calls from any activity return false; the stored text is only a marker. The two guide
     * checks below work the same way with their own keys.
     */
    public boolean checkFirstStart() {
        if (StringUtils.isEmpty(this.getValue("isFristStart"))) {
            this.saveValue("isFristStart", "false");
            return true;
        } else {
            return false;
        }
    }

    public boolean checkFeatureGuideFirstShow() {
        if (StringUtils.isEmpty(this.getValue("isFeatureGuideShowed"))) {
            this.saveValue("isFeatureGuideShowed", "false");
            return true;
        } else {
            return false;
        }
    }

    public boolean checkReceivingGuideFirstShow() {
        if (StringUtils.isEmpty(this.getValue("isReceivingFeatureGuideShowed"))) {
            this.saveValue("isReceivingFeatureGuideShowed", "false");
            return true;
        } else {
            return false;
        }
    }

    /**
     * An absent perf_checkup value counts as true; otherwise StringUtils.toBoolean decides.
     */
    public boolean needPerfCheckup() {
        String value = this.getValue("perf_checkup");

        return StringUtils.isEmpty(value) || StringUtils.toBoolean(value);
    }

    /**
     * Falls back to an empty PackageInfo when the lookup fails, so callers never get null here,
     * but fields such as versionName are then null.
     */
    public PackageInfo getAppPackageInfo() {
        PackageInfo pi;

        try {
            PackageManager pm = this.getPackageManager();
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace(System.err);
            pi = null;
        }

        return pi != null ? pi : new PackageInfo();
    }

    public String getVersionName() {
        return this.getAppPackageInfo().versionName;
    }

    /**
     * Recursively deletes each entry under the directory last modified before target and returns
     * how many deletes succeeded. Subdirectories are emptied first so their own delete can then
     * succeed, because File.delete removes only empty directories. A null or non-directory
     * argument gives 0. An exception, such as listFiles returning null for an unreadable
     * directory, ends that directory's loop with the count so far.
     */
    private int deleteFilesOlderThan(File file, long target) {
        int c = 0;

        if (file == null || !file.isDirectory()) {
            return c;
        }
        try {
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    c += deleteFilesOlderThan(f, target);
                }
                if (f.lastModified() < target) {
                    if (f.delete()) {
                        c++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return c;
    }

    /**
     * Drops the WebView databases with their -shm and -wal side files. It then removes everything
     * modified before now in the internal files, cache and external cache directories, and finally
     * each config key starting with "temp". A null external cache directory is caught by
     * deleteFilesOlderThan's null check.
     */
    public void clearCache() {
        this.deleteDatabase("webview.db");
        this.deleteDatabase("webview.db-shm");
        this.deleteDatabase("webview.db-wal");
        this.deleteDatabase("webviewCache.db");
        this.deleteDatabase("webviewCache.db-shm");
        this.deleteDatabase("webviewCache.db-wal");

        deleteFilesOlderThan(this.getFilesDir(), System.currentTimeMillis());

        deleteFilesOlderThan(this.getCacheDir(), System.currentTimeMillis());

        if (App.isSdkAtLeast(Build.VERSION_CODES.FROYO)) {
            deleteFilesOlderThan(this.getExternalCacheDir(), System.currentTimeMillis());
        }

        Set<Object> set = this.getAllValues().keySet();
        for (Object key : set) {
            String name = key.toString();
            if (name.startsWith("temp")) {
                this.removeKeys(name);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, because the static helpers and listeners read it during the steps below.
        instance = this;

        ReLoginDialog.context = this;

        this.locationService = new LocationHelper(this.getApplicationContext());

        // The request queue's cache goes to AppConfig.cacheDir when the SD card is mounted and to
        // AppConfig.getCachePath(this) otherwise; the directory is created if missing before
        // NetClient.init uses it.
        if (FileUtils.isSdCardMounted()) {
            File sdFile = new File(AppConfig.cacheDir);
            if (!sdFile.exists()) {
                sdFile.mkdirs();
            }

            NetClient.init(
                    RequestQueue.newRequestQueue(
                            sdFile, new HttpStack()));

        } else {
            File storeFile = new File(AppConfig.getCachePath(this));
            if (!storeFile.exists()) {
                storeFile.mkdirs();
            }

            NetClient.init(
                    RequestQueue.newRequestQueue(
                            storeFile, new HttpStack()));
        }

        this.restoreLoginState();

        SegmentedRegistry.register();

        ShareSDK.initSDK(this);

        initCloudChannel(this);

        this.initScreenMetrics();
        Fresco.initialize(this);

        String processName = getProcessName(this, android.os.Process.myPid());
        Logger.info(TAG, "================App Created!===================processName=" + processName);

        // Application.onCreate runs in each of the app's processes, so the connector is bound only
        // outside the :TrafficService one; with no process name found, nothing is bound.
        if (processName != null) {
            boolean serviceProcess = processName.contains(":TrafficService");
            if (!serviceProcess) {
                trafficService = new TrafficServiceConnector(getApplicationContext());
                trafficService.bind();
            }
        }

        //小米推送注册
        MiPushRegister.register(this, "MI_PUSH_APP_ID", "MI_PUSH_APP_KEY");

        //华为推送注册
        HuaWeiRegister.register(this);
        CrashHandler crashHandler = CrashHandler.getInstance();
        // 注册crashHandler
        crashHandler.init(this,1001);

    }

    @Override
    public void onTerminate() {
        Logger.info(TAG, "================App onTerminate!===================");
        super.onTerminate();

        // Repeats onCreate's process-name test so that only a process that bound the connector
        // unbinds it.
        String processName = getProcessName(this, android.os.Process.myPid());

        if (processName != null) {
            boolean serviceProcess = processName.contains(":TrafficService");
            if (!serviceProcess) {
                trafficService.unbind();
                trafficService=null;
            }
        }
    }

}
