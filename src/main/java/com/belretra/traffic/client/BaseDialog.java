/*
 * Wraps an Android Dialog with shared views, button callbacks and an optional timeout, and nests
 * one subclass for each dialog layout. Each subclass constructor calls a base constructor, which
 * creates the Dialog with a theme and with outside-touch cancel off, then sets its own layout and
 * looks up only the views that layout has. Buttons call the matching DialogCallback and then
 * dismiss(). When timerEnabled is set, show() starts a one-second Timer whose ticks post to the
 * handler, which fires the timeout callback and closes the dialog once the seconds count reaches
 * timeoutSeconds; only ProcessDialog turns the timer on.
 */
package com.belretra.traffic.client;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belretra.traffic.util.Logger;
import com.belretra.traffic.util.SimpleTextWatcher;
import com.belretra.traffic.shareflow.R;

import java.util.Timer;
import java.util.TimerTask;

public class BaseDialog {
    protected Context context;
    protected Dialog dialog;
    /**
     * These stay null until a subclass constructor looks them up, so setTitle only works on a
     * subclass whose layout has a title view.
     */
    protected TextView titleView, contentView, confirmView, cancelView;
    protected ImageView contentImage;
    protected EditText editText;
    protected ListView listView;
    protected GridView gridView;
    protected LinearLayout bottomLayout;
    protected int timeoutSeconds = 30;// 对话框的超时时间
    protected int elapsedSeconds;// 已经过去的秒数
    /**
     * Created in show() or in ProcessDialog's constructor, and cancelled and set to null by
     * dismiss().
     */
    protected Timer timer;
    /**
     * Read by show(); each subclass constructor sets it, and only ProcessDialog sets it to true.
     */
    protected boolean timerEnabled;

    /**
     * Made with no Looper argument, so it runs on the thread that builds the dialog; every timer
     * tick posts message 0 here.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // With the default of 30, ticks arrive once a second and this passes once
            // elapsedSeconds has climbed to 30, about half a minute after show(); the timer then
            // stops, the timeout callback runs and the dialog closes.
            if (elapsedSeconds >= timeoutSeconds) {
                if (timer != null)
                    timer.cancel();
                if (timeoutListener != null)
                    timeoutListener.onAction();
                if (dialog != null)
                    dismiss();
            }
        }
    };

    /**
     * Set by callers; each one is called only when it is not null.
     */
    protected DialogCallback confirmListener, cancelListener, timeoutListener;
    /**
     * When false, confirm runs its callback but leaves the dialog open, while cancel still closes
     * it; MessageDialog and InputDialog read this, and TipDialog always closes.
     */
    protected boolean dismissOnConfirm = true;

    public BaseDialog(Context ctx) {
        if (dialog != null) {
            dialog.dismiss();
        }
        this.context = ctx;
        dialog = new Dialog(context, R.style.all_dialog);
        // The picture, list and grid subclasses turn outside-touch cancel back on.
        dialog.setCanceledOnTouchOutside(false);
    }

    public BaseDialog(Context ctx, int themeResId) {
        if (dialog != null) {
            dialog.dismiss();
        }
        this.context = ctx;
        dialog = new Dialog(context, themeResId);
        dialog.setCanceledOnTouchOutside(false);

    }

    public void show() {
        // dismiss() cancels and nulls the timer, and a cancelled Timer cannot schedule again, so a
        // new one is created here, only for a dialog that uses it.
        if (timer == null && timerEnabled)
            timer = new Timer();
        if (timerEnabled) {
            // There is no delay and the period is 1000 ms, so the first tick runs at once; each
            // tick posts its message before it raises elapsedSeconds.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.sendEmptyMessage(0);
                    elapsedSeconds++;
                }
            }, 0, 1000);
        }

        // Once dismiss() has closed a shown dialog this field is null, so the same instance
        // displays nothing on a second show().
        if (dialog != null) {
            dialog.show();
        }

    }

    public void setTimeoutSeconds(int seconds) {
        this.timeoutSeconds = seconds;
    }

    public void setTitle(String title) {
        // A null or empty title hides the title view instead of leaving a blank line.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    /**
     * This governs the back key; the constructors set outside-touch cancel separately.
     */
    public void setCancelable(boolean canel) {
        dialog.setCancelable(canel);
    }

    public void dismiss() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // Only a dialog that is showing is closed and dropped; one that was never shown keeps its
        // reference.
        if (dialog != null && dialog.isShowing()) {
            try {

                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // A failed dismiss is only logged, and the field is still cleared below.
                Logger.error("TDialog", "dialog dismiss error:" + e.getMessage());
            }
            dialog = null;
        }

    }


    /**
     * One callback with no arguments, used for confirm, cancel and timeout alike.
     */
    public static interface DialogCallback {
        public void onAction();
    }

    /**
     * 信息对话框
     */
    public static class MessageDialog extends BaseDialog implements View.OnClickListener {
        /**
         * Fixed at construction: true hides the content text and shows an input field in its
         * place.
         */
        private boolean editMode;
        private EditText editText2;

        public MessageDialog(Context ctx) {
            this(ctx, false);
        }

        public MessageDialog(Context ctx, boolean editMode) {

            super(ctx);

            this.editMode = editMode;
            timerEnabled = false;

            dialog.setContentView(R.layout.dialog);
            bottomLayout = (LinearLayout) dialog.findViewById(R.id.layout_bottom);
            titleView = (TextView) dialog.findViewById(R.id.title);
            contentView = (TextView) dialog.findViewById(R.id.content);
            // Both fields point to the same EditText, so code in the base class that uses editText
            // reaches this input.
            editText = editText2 = (EditText) dialog.findViewById(R.id.edit);
            cancelView = (TextView) dialog.findViewById(R.id.cancle);// 取消、键
            confirmView = (TextView) dialog.findViewById(R.id.confirm);// 确定、是
            cancelView.setOnClickListener(this);
            confirmView.setOnClickListener(this);

            if (editMode) {
                contentView.setVisibility(View.GONE);
                editText2.setVisibility(View.VISIBLE);
                // 输入为空时确定按钮不可用
                editText2.addTextChangedListener(new SimpleTextWatcher() {


                    @Override
                    public void afterTextChanged(Editable s) {
                        super.afterTextChanged(s);

                        if (s.toString().trim().equals("")){
                            confirmView.setEnabled(false);
                        }
                    }

                    // On every edit onTextChanged runs before afterTextChanged. Example: typing
                    // two spaces makes the text non-empty, so this enables confirm, and then
                    // afterTextChanged finds an empty trimmed string and disables it again; typing
                    // "a" leaves confirm enabled.
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        if (!TextUtils.isEmpty(editText2.getText())) {
                            confirmView.setEnabled(true);
                        } else {
                            confirmView.setEnabled(false);
                        }
                    }

                });
            } else {
                // Without an input field there is nothing to check, so confirm is enabled.
                confirmView.setEnabled(true);
            }
        }

        @Override
        public void onClick(View v) {
            // Any click other than confirm counts as cancel, so only these two buttons should use
            // this listener.
            if (v.getId() == R.id.confirm) {
                if (confirmListener != null)
                    confirmListener.onAction();
                // If the callback has already dismissed a showing dialog, the field is null and
                // this dismiss is skipped.
                if (dialog != null && dismissOnConfirm)
                    dismiss();
            } else {
                if (cancelListener != null)
                    cancelListener.onAction();
                if (dialog != null)
                    dismiss();
            }
        }
    }


    /**
     * A titled dialog with text, an input field and confirm and cancel buttons; unlike edit-mode
     * MessageDialog, nothing here checks the input before confirm.
     */
    public static class InputDialog extends BaseDialog implements View.OnClickListener {

        public InputDialog(Context ctx) {
            super(ctx);

            timerEnabled = false;

            dialog.setContentView(R.layout.input_dialog);
            titleView = (TextView) dialog.findViewById(R.id.title);
            contentView = (TextView) dialog.findViewById(R.id.content);
            editText = (EditText) dialog.findViewById(R.id.content_edit);
            cancelView = (TextView) dialog.findViewById(R.id.cancle);// 取消、键
            confirmView = (TextView) dialog.findViewById(R.id.confirm);// 确定、是
            cancelView.setOnClickListener(this);
            confirmView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.confirm) {
                if (confirmListener != null)
                    confirmListener.onAction();
                if (dialog != null && dismissOnConfirm)
                    dismiss();
            } else {
                if (cancelListener != null)
                    cancelListener.onAction();
                if (dialog != null)
                    dismiss();
            }
        }
    }


    /**
     * Shows a title, text and an image with no buttons, so touching outside, the back key or a
     * call to dismiss() closes it.
     */
    public static class PictureDialog extends BaseDialog {


        public PictureDialog(Context ctx) {
            super(ctx);

            timerEnabled = false;

            dialog.setContentView(R.layout.pic_dialog);
            dialog.setCanceledOnTouchOutside(true);
            titleView = (TextView) dialog.findViewById(R.id.title);
            contentView = (TextView) dialog.findViewById(R.id.content);
            contentImage = (ImageView) dialog.findViewById(R.id.content_img);
        }
    }


    /**
     * A titled ListView that gets no adapter here; touching outside closes it.
     */
    public static class ListDialog extends BaseDialog {

        public ListDialog(Context ctx) {
            super(ctx);

            timerEnabled = false;

            dialog.setContentView(R.layout.listview_dialog);

            titleView = (TextView) dialog.findViewById(R.id.title);
            listView = (ListView) dialog.findViewById(R.id.dialog_listview);
            dialog.setCanceledOnTouchOutside(true);
        }
    }

    /**
     * A titled GridView that gets no adapter here; touching outside closes it.
     */
    public static class GridDialog extends BaseDialog {

        public GridDialog(Context ctx) {
            super(ctx);

            timerEnabled = false;
            dialog.setContentView(R.layout.grid_view_dialog);

            titleView = (TextView) dialog.findViewById(R.id.title);
            gridView = (GridView) dialog.findViewById(R.id.dialog_grid_view);
            dialog.setCanceledOnTouchOutside(true);

        }
    }

    /**
     * A notice with a single button: confirm runs its callback and then always closes, whatever
     * dismissOnConfirm holds.
     */
    public static class TipDialog extends BaseDialog implements View.OnClickListener {
        public TipDialog(Context ctx) {
            super(ctx);

            timerEnabled = false;
            dialog.setContentView(R.layout.tip_dialog);

            titleView = (TextView) dialog.findViewById(R.id.title);
            contentView = (TextView) dialog.findViewById(R.id.content);
            confirmView = (TextView) dialog.findViewById(R.id.confirm);// 确定、是
            confirmView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.confirm) {
                if (confirmListener != null)
                    confirmListener.onAction();
                if (dialog != null)
                    dismiss();
            }
        }
    }

    /**
     * The only subclass with the timeout, so after timeoutSeconds it closes itself and calls
     * timeoutListener unless it was closed earlier.
     */
    public static class ProcessDialog extends BaseDialog {
        public ProcessDialog(Context ctx) {

            super(ctx, R.style.Dialog_Half_Transparent);

            timerEnabled = true;
            // Created here so that the first show() schedules on this timer and does not make a
            // new one.
            timer = new Timer();
            dialog.setContentView(R.layout.dialogprocess);
            // Closed by the back key too, the timer stops, so no timeout follows.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    ProcessDialog.this.dismiss();
                }
            });

            titleView = (TextView) dialog.findViewById(R.id.title);
            contentView = (TextView) dialog.findViewById(R.id.content);

        }

        @Override
        public void show() {
            super.show();
        }

        @Override
        public void dismiss() {
            super.dismiss();
        }

    }
}
