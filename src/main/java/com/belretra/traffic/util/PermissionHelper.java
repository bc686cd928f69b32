package com.belretra.traffic.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Hands a permission result on: the callback hears the request code once every permission asked
 * for is granted; otherwise the user is told.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);
    }

    public static void handlePermissionsResult(Activity activity, int requestCode, String[] permissions,
                                               int[] grantResults, PermissionCallback callback) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                ToastUtils.showToast("未获得所需权限，部分功能将无法使用");
                return;
            }
        }
        callback.onPermissionGranted(requestCode);
    }
}
