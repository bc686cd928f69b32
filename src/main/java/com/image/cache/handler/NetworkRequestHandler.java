package com.image.cache.handler;

import com.image.cache.RequestManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from any url that {@link URL} opens, the same way as
 * {@link DiskRequestHandler} loads a file.
 */
public class NetworkRequestHandler extends DiskRequestHandler {

    public NetworkRequestHandler(RequestManager manager) {
        super(manager);
    }

    @Override
    protected InputStream open(String url) throws IOException {
        return new URL(url).openStream();
    }
}
