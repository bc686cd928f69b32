/*
 * Stand-in for the ShareSDK share and sign-in service, which cannot be had here. It keeps the
 * state of the service in this process only.
 */
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {

    static Context context;

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }
}
