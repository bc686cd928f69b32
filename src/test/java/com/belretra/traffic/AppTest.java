/*
 * Robolectric tests run against the live App instance. They check that start-up prepares the cache
 * directory, the request queue and the screen metrics and starts TrafficService, and that a
 * stored, DES-encrypted token restores the login when onCreate runs again. They also check that
 * user fields and one-shot flags persist in shared preferences and that logout and clearCache
 * remove only their own keys. The last two tests cover a loading dialog closed with back, which
 * must not fire its timeout, and a crash, which must schedule an alarm that opens
 * ExceptionMsgActivity showing the trace.
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belretra.traffic.bean.User;
import com.belretra.traffic.client.BaseDialog;
import com.belretra.traffic.services.TrafficService;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;
import com.belretra.traffic.util.DensityUtil;
import com.belretra.traffic.view.activities.ExceptionMsgActivity;
import com.image.net.NetClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The application starts, keeps its settings, times its loading dialog and shows a crash. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The cast succeeds only if the manifest's application class is App; otherwise every test in
     * the class fails on construction.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    @Test
    public void onCreateRunsWhole() {
        // Either the static configured directory or the path that getCachePath derives for this
        // context is accepted as proof that start-up created the cache.
        assertTrue(new File(AppConfig.cacheDir).isDirectory() || new File(AppConfig.getCachePath(app)).isDirectory());
        assertNotNull(NetClient.getRequestQueue());
        assertTrue(DensityUtil.widthPixels > 0 && DensityUtil.widthDp > 0);
        // onCreate must have started TrafficService as its first service, before any other.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(TrafficService.class.getName(), bound.getComponent().getClassName());
        // No token has been saved in this fresh application yet, so nobody is logged in.
        assertFalse(app.isLoggedIn());

        // A stored token restores the login on the next start, and the service is told to connect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TrafficService.class),
                Robolectric.setupService(TrafficService.class).onBind(null));
        // The token is stored encrypted under "private_token", so the second onCreate has to
        // decrypt it with the same key to get back "tok-1".
        app.saveValue("private_token", CryptoUtil.desEncrypt("belretra_token", "tok-1"));
        // Calling onCreate a second time on the same instance stands in for the next start,
        // reading the preferences written just above.
        app.onCreate();
        assertTrue(app.isLoggedIn());
        assertEquals("tok-1", App.getToken());
        // Drains the main-looper tasks that onCreate queued, such as the service connection, so
        // any exception they throw fails this test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsLastAndLogoutClearsTheUser() {
        User user = new User();
        user.setUserId("7");
        user.setNickName("小明");
        user.setFlow("120");
        user.setGender(2);
        user.setEmail("xm@example.com");
        user.setIsAdmin(true);
        app.saveUser(user);
        // Any non-null token is enough here; the test asserts logout clears it, not its content.
        app.saveValue("private_token", "x");

        User read = app.getLoginUser();
        assertEquals("7", read.getUserId());
        assertEquals("小明", read.getNickName());
        assertEquals(2, read.getGender());
        assertEquals("xm@example.com", read.getEmail());
        assertTrue(read.getIsAdmin());
        // The flow value is checked in the raw "app_config" preferences under "user.flow", stored
        // as the string that was set.
        assertEquals("120", app.getSharedPreferences("app_config", Context.MODE_PRIVATE).getString("user.flow", null));

        app.logout();
        assertFalse(app.isLoggedIn());
        assertNull(app.getValue("user.user_id"));
        assertNull(app.getValue("private_token"));
    }

    @Test
    public void oneShotFlagsAndClearCache() throws Exception {
        // Each flag reports true only on its first call and records itself, so the second call
        // returns false.
        assertTrue(app.checkFirstStart());
        assertFalse(app.checkFirstStart());
        assertTrue(app.checkFeatureGuideFirstShow());
        assertFalse(app.checkFeatureGuideFirstShow());
        assertTrue(app.needPerfCheckup());

        File cached = new File(app.getCacheDir(), "old.tmp");
        assertTrue(cached.createNewFile());
        // The file is backdated by 60 000 ms so it is already older than the moment clearCache
        // runs.
        cached.setLastModified(System.currentTimeMillis() - 60000);
        app.saveValue("temp_news", "1");
        app.saveValue("keep", "1");
        // clearCache must delete the cached file and the "temp_news" key while keeping "keep" and
        // the first-start flag.
        app.clearCache();
        assertFalse(cached.exists());
        assertNull(app.getValue("temp_news"));
        assertEquals("1", app.getValue("keep"));
        assertFalse(app.checkFirstStart());
    }

    @Test
    public void aLoadingDialogClosedWithBackTimesOutNoMore() throws Exception {
        // A one-element array lets the lambda below count callbacks, since a captured local must
        // be effectively final.
        final int[] timeouts = {0};
        BaseDialog loading = new BaseDialog.ProcessDialog(Robolectric.setupActivity(Activity.class)) {
            {
                // The instance initializer of the anonymous subclass sets the inherited listener
                // before show() starts the timer.
                timeoutListener = () -> timeouts[0]++;
            }
        };
        loading.setTimeoutSeconds(2);
        loading.show();
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Real time passes on the test thread, then the looper is drained, so a timeout callback
        // posted by then would run and be counted.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, timeouts[0]);
    }

    @Test
    public void aCrashShowsItsTrace() {
        // Calling the installed default handler directly simulates a crash without killing the
        // test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        AlarmManager alarm = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The handler schedules an alarm; its PendingIntent's saved intent is then used to start
        // the crash screen here.
        ShadowAlarmManager.ScheduledAlarm scheduled = shadowOf(alarm).getNextScheduledAlarm();
        Intent intent = shadowOf(scheduled.operation).getSavedIntent();
        ExceptionMsgActivity screen = Robolectric.buildActivity(ExceptionMsgActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String shown = ((TextView) screen.findViewById(R.id.textview)).getText().toString();
        // The shown text is the failure message, so a mismatch reports what the screen actually
        // displayed.
        assertTrue(shown, shown.contains("IllegalStateException: boom"));
    }
}
