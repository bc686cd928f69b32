package com.image.net.api;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Listener of one request. Every method does nothing, so a caller overrides only the steps it
 * needs. The request queue calls them on the main thread.
 */
public class RequestCallback {

    public void onStart() {
    }

    public void onLoading() {
    }

    public void onSuccess(Map<String, String> headers, Bitmap bitmap) {
    }

    public void onError(int code, String msg) {
    }

    public void onData(byte[] data) {
    }

    public void onFinish() {
    }
}
