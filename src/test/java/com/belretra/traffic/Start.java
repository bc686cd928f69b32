/*
 * Plays the app's launch outside a device: sets the app to use an in-process FlowServer, opens the
 * launcher activity resolved from the manifest, lets time pass, and follows each activity that the
 * showing screen starts. At the end it prints the showing screen's class and its visible texts,
 * then draws its window into target/start.png; NATIVE graphics mode gives the drawing real pixels.
 * The open helper builds, sets up and shows each activity, and printTexts walks the final view
 * tree.
 */
package com.belretra.traffic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belretra.stub.FlowServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test; README): starts the server stand-in, resolves the manifest's launcher,
 * starts it as Android does, lets the clock run past the splash, follows the screens it opens,
 * then prints the screen that shows and saves it to target/start.png. -Dstart=later plays a later
 * start (home) instead of the first one (guide).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        FlowServer server = FlowServer.start(0);
        AppConfig.baseUrl = "http://127.0.0.1:" + server.port();
        AppConfig.ossUrl = AppConfig.baseUrl + "/oss/";
        App app = (App) RuntimeEnvironment.getApplication();
        if ("later".equals(System.getProperty("start"))) {
            // With -Dstart=later this runs once before the launcher opens, so the launch that
            // follows is played as a later start.
            app.checkFirstStart();
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Activity screen = open(launcher.setClassName(app, info.activityInfo.name));
        // Each of the five rounds sleeps 300 ms of real time for background threads, then advances
        // the looper clock by one second. If the current screen started an activity, that one is
        // opened and becomes the screen, so at most five hops are followed.
        for (int second = 0; second < 5; second++) {
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = open(next);
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        printTexts(screen.getWindow().getDecorView());
        View root = screen.getWindow().getDecorView();
        // open() calls visible(), which attaches and lays out the window, so the decor view has
        // the width and height used for the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must exist, or FileOutputStream throws and the server is never
        // stopped.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
        server.stop();
    }

    private static Activity open(Intent intent) throws Exception {
        // The class is loaded from the intent's component name; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    /**
     * Depth-first in child order; a view that is not VISIBLE is skipped along with its whole
     * subtree, and only TextViews with non-empty text are printed, including buttons and edit
     * fields because they extend TextView.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
