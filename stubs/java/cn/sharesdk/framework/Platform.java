/*
 * Stand-in for a ShareSDK platform (a share and sign-in service). share(params) keeps the last
 * share, so that it can be seen; nothing leaves the device. Signing in (showUser) completes with
 * action 8 and the identity held in getDb(); with none it reports an error. The client counts as
 * installed when its package is on the device.
 */
package cn.sharesdk.framework;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;
    public static final int ACTION_USER_INFOR = 8;

    private ShareParams lastShare;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean authorized;

    /** The package of the platform's own app on the device. */
    protected abstract String getClientPackage();

    public boolean isClientValid() {
        try {
            ShareSDK.context.getPackageManager().getPackageInfo(getClientPackage(), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isAuthValid() {
        return authorized && db.getUserId() != null;
    }

    /** The stand-in has no web sign-in to fall back on, so the setting changes nothing. */
    public void SSOSetting(boolean disabled) {
    }

    public PlatformDb getDb() {
        return db;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (db.getUserId() == null) {
                    listener.onError(Platform.this, ACTION_USER_INFOR, new IllegalStateException("no signed-in account"));
                    return;
                }
                authorized = true;
                HashMap<String, Object> res = new HashMap<>();
                res.put("openid", db.getUserId());
                res.put("nickname", db.getUserName());
                listener.onComplete(Platform.this, ACTION_USER_INFOR, res);
            }
        });
    }

    public void removeAccount(boolean removeCookie) {
        authorized = false;
    }

    public abstract String getName();

    public void share(ShareParams params) {
        lastShare = params;
    }

    public ShareParams getLastShare() {
        return lastShare;
    }

    public static class ShareParams {

        private String title;
        private String text;
        private String imageUrl;
        private String url;
        private String titleUrl;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public String getTitle() {
            return title;
        }

        public String getText() {
            return text;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public String getUrl() {
            return url;
        }

        public String getTitleUrl() {
            return titleUrl;
        }

        public int getShareType() {
            return shareType;
        }
    }
}
