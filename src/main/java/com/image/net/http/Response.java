/*
 * Holds either a parsed value with its headers and cache times, or a RequestError. The private
 * constructor leaves the two factories as the only way to build one, and isSuccess tests only that
 * the error is absent.
 */
package com.image.net.http;

import com.image.net.util.Header;

import java.util.ArrayList;

/**
 * A parsed response: the value with its headers, or the error.
 */
public class Response<T> {
    public final T value;

    public final ArrayList<Header> headers;

    public final CacheHeaderParser.Entry cacheEntry;

    public final RequestError error;

    private Response(T value, ArrayList<Header> headers, CacheHeaderParser.Entry cacheEntry,
            RequestError error) {
        this.value = value;
        this.headers = headers;
        this.cacheEntry = cacheEntry;
        this.error = error;
    }

    public static <T> Response<T> success(T value, ArrayList<Header> headers,
            CacheHeaderParser.Entry cacheEntry) {
        return new Response<T>(value, headers, cacheEntry, null);
    }

    public static <T> Response<T> error(RequestError error) {
        // An empty header list in place of null lets code read a failed response's headers without
        // a null check.
        return new Response<T>(null, new ArrayList<Header>(), null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }
}
