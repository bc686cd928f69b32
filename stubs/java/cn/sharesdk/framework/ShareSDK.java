/*
 * Stand-in for the ShareSDK share and sign-in service, which cannot be had here. It keeps the
 * state of the service in this process only: one platform object per name.
 */
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import java.util.HashMap;
import java.util.Map;

public class ShareSDK {

    static Context context;
    private static final Map<String, Platform> platforms = new HashMap<>();

    public static void initSDK(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /** The platform of that name (Wechat.NAME, WechatMoments.NAME, QQ.NAME), the same each time. */
    public static synchronized Platform getPlatform(Context ctx, String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (WechatMoments.NAME.equals(name)) {
                platform = new WechatMoments();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else {
                throw new IllegalArgumentException("unknown platform " + name);
            }
            platforms.put(name, platform);
        }
        return platform;
    }
}
