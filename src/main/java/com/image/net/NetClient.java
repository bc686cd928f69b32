package com.image.net;

import com.image.net.http.HttpStack;
import com.image.net.http.RequestQueue;

import java.io.File;

/**
 * Holds the request queue that the app and the image cache share.
 */
public final class NetClient {
    private static RequestQueue requestQueue;

    private NetClient() {
    }

    public static synchronized void init(RequestQueue queue) {
        requestQueue = queue;
    }

    /**
     * The queue given to {@link #init}, or, when init was not called, a default queue.
     */
    public static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = RequestQueue.newRequestQueue(
                    new File(System.getProperty("java.io.tmpdir")), new HttpStack());
        }
        return requestQueue;
    }
}
