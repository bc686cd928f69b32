/*
 * Each load runs on the executor from ImageLoaders. It reads the file through open(), decodes it
 * to the requested width and height, and always passes exactly one success or error Response to
 * the manager. open() is protected, so a subclass can read from another source.
 */
package com.image.cache.handler;

import android.graphics.Bitmap;

import com.image.cache.RequestManager;
import com.image.cache.request.ImageLoaders;
import com.image.cache.request.ImageRequestOptions;
import com.image.cache.util.BitmapDecoder;
import com.image.net.api.RequestCallback;
import com.image.net.http.HttpStack;
import com.image.net.http.RequestError;
import com.image.net.http.Response;
import com.image.net.util.Header;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Loads a picture from a local file (a path, or a file:// url) on the shared executor and hands
 * the result to {@link RequestManager#onResponse}.
 */
public class DiskRequestHandler {
    private final RequestManager manager;

    public DiskRequestHandler(RequestManager manager) {
        this.manager = manager;
    }

    public void load(final ImageRequestOptions options, final RequestCallback callback) {
        ImageLoaders.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Every branch below assigns the response, so manager.onResponse runs once whether
                // the load succeeds or fails.
                Response<Bitmap> response;
                try {
                    Bitmap bitmap = BitmapDecoder.decode(HttpStack.readAll(open(options.url)),
                            options.width, options.height);
                    // A null bitmap from the decoder means the bytes could not be decoded, and
                    // this becomes an error response.
                    if (bitmap == null) {
                        response = Response.error(new RequestError("not an image: " + options.url));
                    } else {
                        // A file has no HTTP headers, so the success response gets an empty list.
                        response = Response.success(bitmap, new ArrayList<Header>(), null);
                    }
                } catch (IOException e) {
                    response = Response.error(new RequestError(e));
                } catch (OutOfMemoryError e) {
                    response = Response.error(new RequestError(e));
                }
                manager.onResponse(options.url, callback, response);
            }
        });
    }

    protected InputStream open(String url) throws IOException {
        return new FileInputStream(url.startsWith("file://") ? url.substring(7) : url);
    }
}
