package com.image.net.http;

/**
 * A failed request. The code is the HTTP status when the server answered, otherwise -1.
 */
public class RequestError extends Exception {
    public final int code;

    public RequestError(String msg) {
        super(msg);
        this.code = -1;
    }

    public RequestError(Throwable cause) {
        super(cause);
        this.code = -1;
    }

    public RequestError(NetworkResponse response) {
        super("HTTP " + response.statusCode + ", " + response.data.length + " bytes");
        this.code = response.statusCode;
    }
}
