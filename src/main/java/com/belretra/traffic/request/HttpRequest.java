package com.belretra.traffic.request;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belretra.traffic.util.ReLoginDialog;

import org.apache.http.NameValuePair;

import java.util.List;

/**
 * A request that HttpManager sends: its address, method and form, and what to do with the answer.
 * HttpManager calls back on its worker thread; a request hands its outcome to the open screens as
 * a message code (see report).
 */
public abstract class HttpRequest {

    private int seq;

    public abstract String getUrl();

    public String getMethod() {
        return "POST";
    }

    public abstract List<? extends NameValuePair> getParams();

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public int getSeq() {
        return seq;
    }

    /** The answer's text, for a status of 200. */
    public abstract void onSuccess(String content);

    /** Any other status (its reason phrase), or no network. */
    public abstract void onFailure(String reason);

    /** The request could not be sent or read. */
    public abstract void onError();

    /**
     * Hands the code, with obj, to every open screen's handleUiMessage. It goes out from the main
     * thread, where ReLoginDialog's handler is made.
     */
    protected void report(final int what, final Object obj) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = obj;
                ReLoginDialog.dispatchMessage(msg);
            }
        });
    }
}
