package com.image.net.api;

/**
 * What a request asks for.
 */
public class RequestOptions {
    public String url;

    /**
     * Null until the caller decides.
     */
    public Boolean cacheEnabled;

    /**
     * Milliseconds that a finished load waits before it is delivered.
     */
    public int deliveryDelay;
}
