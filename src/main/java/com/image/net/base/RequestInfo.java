package com.image.net.base;

import com.image.net.util.Header;

import java.util.ArrayList;

/**
 * Where a request goes and which headers it sends.
 */
public interface RequestInfo {
    String getUrl();

    ArrayList<Header> getHeaders();
}
