/*
 * A single test reads the packaged manifest through PackageManager: the launcher intent must
 * resolve to SplashActivity, the application theme and label must match R, and the channel
 * meta-data must be "official".
 */
package com.belretra.traffic;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.belretra.traffic.shareflow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The packaged manifest and resources: the launcher, the theme and the name come from R. */
@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void manifestAndResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // setPackage restricts resolution to this app's own activities, so launchers of other
        // installed packages cannot match.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = pm.resolveActivity(launcher, 0);
        assertEquals("com.belretra.traffic.view.activities.SplashActivity", info.activityInfo.name);
        // GET_META_DATA is needed; without it ai.metaData is null and the channel lookup below
        // throws.
        ApplicationInfo ai = pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        assertEquals(R.style.AppTheme, ai.theme);
        assertEquals(app.getString(R.string.app_name), ai.loadLabel(pm).toString());
        assertEquals("official", ai.metaData.getString("BELRETRA_CHANNEL"));
    }
}
