package com.belretra.traffic.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.belretra.traffic.view.activities.ExceptionMsgActivity;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches what no code catches: it schedules ExceptionMsgActivity with the trace in the extra
 * "exception_msg" (in its own process, see the manifest) and ends this process.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "CrashHandler";
    private static final CrashHandler instance = new CrashHandler();

    private Context context;
    private int requestCode;

    public static CrashHandler getInstance() {
        return instance;
    }

    /** requestCode is the one of the PendingIntent that shows the trace. */
    public void init(Context context, int requestCode) {
        this.context = context.getApplicationContext();
        this.requestCode = requestCode;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        Logger.error(TAG, trace.toString());

        Intent intent = new Intent(context, ExceptionMsgActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("exception_msg", trace.toString());
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pending);

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
