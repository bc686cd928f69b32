/*
 * Performs one blocking HTTP exchange for a Request. It opens a connection to the request's url
 * with fixed timeouts and sends its method, its headers and any body. It then gathers the status,
 * every named header value and the whole body into a NetworkResponse. The connection is
 * disconnected in the finally block, whether the exchange returns or throws. readAll drains and
 * then closes a stream.
 */
package com.image.net.http;

import com.image.net.util.Header;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sends one request with {@link HttpURLConnection}.
 */
public class HttpStack {
    /**
     * Used for both connecting and each read, so a server that stalls makes the call throw an
     * IOException after 15 seconds instead of holding a worker thread.
     */
    private static final int TIMEOUT_MS = 15000;

    public NetworkResponse performRequest(Request<?> request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethod());
            for (Header header : request.getHeaders()) {
                connection.addRequestProperty(header.name, header.value);
            }

            byte[] body = request.getBody();
            if (body != null) {
                // doOutput must be set before getOutputStream is called; a null body skips this
                // block, so no Content-Type is sent.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }

            int statusCode = connection.getResponseCode();
            ArrayList<Header> headers = new ArrayList<Header>();
            // A header the server repeats becomes one Header per value, in the order that the
            // connection lists them.
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // The status line comes with a null name.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        headers.add(new Header(field.getKey(), value));
                    }
                }
            }

            // An error status puts its body on the error stream, which can be null; readAll turns
            // null into an empty array, so data is never null.
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new NetworkResponse(statusCode, readAll(in), headers);
        } finally {
            connection.disconnect();
        }
    }

    /** The stream's bytes to its end (none for null); it closes the stream. */
    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        }
        return bytes.toByteArray();
    }
}
