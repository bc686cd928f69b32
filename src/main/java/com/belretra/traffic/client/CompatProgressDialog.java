/*
 * Builds an indeterminate spinner dialog that shows a message, choosing how by API level. On API
 * 14 and newer it is this subclass with the light Holo theme, and on API 9 to 13 a plain
 * ProgressDialog with the inverse background forced on. On API 8 and older it is an AlertDialog
 * from CompatAlertDialog holding the inflated progress_dialog layout, whose text view shows the
 * message.
 */
package com.belretra.traffic.client;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belretra.traffic.shareflow.R;

public class CompatProgressDialog extends ProgressDialog {


  private CompatProgressDialog(Context context, CharSequence message) {
    super(context, THEME_HOLO_LIGHT);
  }  

  public static AlertDialog create(Context context, CharSequence message) {
    AlertDialog dialog;
    // Above FROYO means API 9 or newer.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
      ProgressDialog progressDialog;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        progressDialog = new CompatProgressDialog(context, message);
        dialog = progressDialog;
      } else {
        progressDialog = new ProgressDialog(context);
        dialog = progressDialog;
        progressDialog.setInverseBackgroundForced(true);
      }        
      progressDialog.setMessage(message);
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    } else {
      dialog = CompatAlertDialog.create(context);
      dialog.setInverseBackgroundForced(true);  
      View dialogContentView = LayoutInflater.from(context).inflate(R.layout.progress_dialog, null);
      TextView textView = (TextView)dialogContentView.findViewById(R.id.tv_loading);
      textView.setText(message);
      dialog.setView(dialogContentView);
    }
    return dialog;
  }
}
