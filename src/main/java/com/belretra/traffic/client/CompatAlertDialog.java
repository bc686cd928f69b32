/*
 * Builds an AlertDialog that uses the light Holo theme on API 14 and newer and the default theme
 * on older versions; the private constructors leave create() as the only way to get one.
 */
package com.belretra.traffic.client;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class CompatAlertDialog extends AlertDialog {

  private CompatAlertDialog(Context context) {
    super(context);
  }

  private CompatAlertDialog(Context context, int theme) {
    super(context, theme);
  }

  public static AlertDialog create(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      return new CompatAlertDialog(context, THEME_HOLO_LIGHT);
    } else {
      return new CompatAlertDialog(context);
    }
  }  
}
