package com.belretra.traffic;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belretra.stub.FlowServer;
import com.belretra.traffic.bean.User;
import com.belretra.traffic.shareflow.R;
import com.belretra.traffic.util.CryptoUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Starts the server stand-in in this process and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected FlowServer server;
    protected App app;

    @Before
    public void startServer() {
        server = FlowServer.start(0);
        AppConfig.baseUrl = "http://127.0.0.1:" + server.port();
        AppConfig.ossUrl = AppConfig.baseUrl + "/oss/";
        AppConfig.portalUrl = AppConfig.baseUrl + "/portal/";
        app = (App) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A user registered on the server with this phone and password "secret1", logged in here. */
    protected FlowServer.User loginAs(String phone) {
        // App.onCreate's service binding answers first, while nobody is logged in.
        shadowOf(Looper.getMainLooper()).idle();
        FlowServer.User user = new FlowServer.User();
        user.id = String.valueOf(20000 + server.users.size());
        user.phone = phone;
        user.username = phone;
        user.password = "secret1";
        user.nickname = "用户" + phone.substring(7);
        user.token = "token-" + phone;
        server.users.add(user);
        app.saveValue("private_token", CryptoUtil.desEncrypt("belretra_token", user.token));
        User local = new User();
        local.setUserId(user.id);
        local.setUserAccount(phone);
        local.setNickName(user.nickname);
        local.setFlow("0");
        app.saveUser(local);
        return user;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits (at most ten seconds) until another thread posts work to the main looper, then runs it. */
    protected static void runPosted() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The content type that a GET of the address answers with. */
    protected static String contentType(String address) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
        try {
            return c.getContentType();
        } finally {
            c.disconnect();
        }
    }

    protected static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount() - 2;
    }

    /** The text of a view in a row; row 0 is the first item, below the refresh header. */
    protected static String text(RecyclerView list, int row, int id) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(row + 1);
        return holder == null || row >= rows(list) ? null : ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /** The list of the tab that shows. */
    protected static RecyclerView shownList(FragmentActivity screen) {
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return (RecyclerView) f.getView().findViewById(R.id.recyclerview);
            }
        }
        return null;
    }

    protected static String shownText(FragmentActivity screen, int id) {
        return text(shownList(screen), 0, id);
    }
}
