/*
 * Stand-in for ShareSDK's QQ platform.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

/**
 * Named "QQ"; installed when com.tencent.mobileqq is present.
 */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected String getClientPackage() {
        return "com.tencent.mobileqq";
    }

    public static class ShareParams extends Platform.ShareParams {
    }
}
