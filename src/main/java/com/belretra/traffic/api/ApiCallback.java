package com.belretra.traffic.api;

import com.image.net.http.RequestError;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The answer of one ApiService call, on the main thread: onStart, then onResponse with the raw
 * text and onSuccess (status 0) or onError (a refusal: errorCode and the server's message set),
 * or the onFailure/onException/onResult trio when the server cannot be reached; last onComplete
 * and onFinish. Subclasses override what they need.
 */
public class ApiCallback {

    /** The refusal's code ("E009" ...), or "-1" when the answer cannot be read. */
    public String errorCode;
    /** The server's message of a refusal, under each name that the screens read. */
    public String errorMsg;
    public String errorMessage;
    public String message;

    public void onStart() {
    }

    public void onResponse(String response) {
    }

    protected void onSuccess(JSONObject json) {
    }

    protected void onError() {
    }

    public void onFailure(int errorCode, String errorMsg) {
    }

    public void onFailure(RequestError error) {
    }

    public void onException(RequestError exception) {
    }

    public void onResult(RequestError result) {
    }

    public void onComplete() {
    }

    public void onFinish() {
    }

    void deliver(String text) {
        onResponse(text);
        try {
            Object parsed = new JSONTokener(text).nextValue();
            if (parsed instanceof JSONObject) {
                JSONObject json = (JSONObject) parsed;
                if (json.optInt("status", -1) == 0) {
                    onSuccess(json);
                } else {
                    refuse(json.optString("code"), json.optString("msg"));
                }
            }
        } catch (JSONException e) {
            refuse("-1", e.getMessage());
        }
        end();
    }

    void fail(int code, RequestError error) {
        onFailure(code, error.getMessage());
        onFailure(error);
        onException(error);
        onResult(error);
        end();
    }

    private void refuse(String code, String msg) {
        errorCode = code;
        errorMsg = msg;
        errorMessage = msg;
        message = msg;
        onError();
    }

    private void end() {
        onComplete();
        onFinish();
    }
}
