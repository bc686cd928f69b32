/*
 * A request enters through add, which posts onStart to the main looper and hands the request to
 * one of four daemon worker threads. The worker calls the HttpStack and turns any status outside
 * 2xx, and any thrown exception, into a RequestError. It sends only successful responses to the
 * request's parser. The outcome is posted back through the same main-thread handler, so user code
 * only runs there. On success, deliverResponse is called even when the callback is null.
 */
package com.image.net.http;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends requests on a small pool of worker threads and reports each result on the main thread:
 * onStart, then deliverResponse or onError, then onFinish. Failures are network errors, status
 * codes outside 2xx and parse errors.
 */
public class RequestQueue {
    private static final int THREADS = 4;

    /**
     * Kept for the caller; responses are not stored on disk.
     */
    private final File cacheDir;

    private final HttpStack stack;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Daemon threads do not keep the process alive, and the counter names them net-1, net-2 and so
     * on; beyond four running requests, the rest wait in the executor's queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(THREADS,
            new ThreadFactory() {
                private final AtomicInteger count = new AtomicInteger();

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "net-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private RequestQueue(File cacheDir, HttpStack stack) {
        this.cacheDir = cacheDir;
        this.stack = stack;
    }

    public static RequestQueue newRequestQueue(File cacheDir, HttpStack stack) {
        return new RequestQueue(cacheDir, stack);
    }

    public void add(final Request<?> request) {
        // onStart is posted before the work is queued, and the result is later posted to the same
        // handler with no delay, so onStart always runs before the outcome.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (request.callback != null) {
                    request.callback.onStart();
                }
            }
        });
        executor.execute(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
    }

    private <T> void perform(final Request<T> request) {
        Response<T> parsed;
        try {
            NetworkResponse response = stack.performRequest(request);
            // Only 200 to 299 reach the parser; a 304 or 404, for example, becomes an error whose
            // code is that status.
            if (response.statusCode < 200 || response.statusCode > 299) {
                parsed = Response.error(new RequestError(response));
            } else {
                parsed = request.parseNetworkResponse(response);
            }
        } catch (Exception e) {
            parsed = Response.error(new RequestError(e));
        }

        final Response<T> result = parsed;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.isSuccess()) {
                    request.deliverResponse(result.headers, result.value);
                } else if (request.callback != null) {
                    request.callback.onError(result.error.code, result.error.getMessage());
                }
                if (request.callback != null) {
                    request.callback.onFinish();
                }
            }
        });
    }
}
