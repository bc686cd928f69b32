package com.image.net.http;

import com.image.net.api.RequestCallback;
import com.image.net.api.RequestOptions;
import com.image.net.util.Header;

import java.util.ArrayList;

/**
 * One HTTP request. The {@link RequestQueue} sends it, parses the answer with
 * {@link #parseNetworkResponse} on a worker thread, and on the main thread hands the value to
 * {@link #deliverResponse} or the error to {@code callback.onError}.
 */
public abstract class Request<T> {

    public enum Priority {
        NORMAL
    }

    protected final RequestCallback callback;

    private final RequestOptions options;

    public Request(RequestOptions options, RequestCallback callback) {
        this.options = options;
        this.callback = callback;
    }

    public Priority getPriority() {
        return Priority.NORMAL;
    }

    public RequestOptions getOptions() {
        return options;
    }

    public String getOriginUrl() {
        return options.url;
    }

    public String getUrl() {
        return getOriginUrl();
    }

    public String getMethod() {
        return "GET";
    }

    public ArrayList<Header> getHeaders() {
        return new ArrayList<Header>();
    }

    public byte[] getBody() {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    /**
     * Milliseconds for which the response is fresh; 0, since responses are not kept.
     */
    public long getCacheSoftTtl() {
        return 0;
    }

    /**
     * Milliseconds for which the response may be used at all; 0, since responses are not kept.
     */
    public long getCacheTtl() {
        return 0;
    }

    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    protected abstract void deliverResponse(ArrayList<Header> headers, T response);
}
