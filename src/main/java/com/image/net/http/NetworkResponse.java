package com.image.net.http;

import com.image.net.util.Header;

import java.util.ArrayList;

/**
 * What the server answered: the status code, the body and the headers.
 */
public class NetworkResponse {
    public final int statusCode;

    public final byte[] data;

    public final ArrayList<Header> headers;

    public NetworkResponse(int statusCode, byte[] data, ArrayList<Header> headers) {
        this.statusCode = statusCode;
        this.data = data;
        this.headers = headers;
    }
}
