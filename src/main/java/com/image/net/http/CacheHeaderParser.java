package com.image.net.http;

import com.image.net.util.Header;

/**
 * Reads how long a response may be reused.
 */
public final class CacheHeaderParser {

    /**
     * Times (ms since 1970) until which the response is fresh, and after which it is no longer
     * usable at all.
     */
    public static class Entry {
        public final long softExpires;

        public final long expires;

        Entry(long softExpires, long expires) {
            this.softExpires = softExpires;
            this.expires = expires;
        }
    }

    private CacheHeaderParser() {
    }

    /**
     * The request's ttls, unless the server's Cache-Control says max-age, no-cache or no-store.
     */
    public static Entry parse(long softTtl, long ttl, NetworkResponse response) {
        long now = System.currentTimeMillis();
        for (Header header : response.headers) {
            if (!"Cache-Control".equalsIgnoreCase(header.name)) {
                continue;
            }
            for (String token : header.value.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return new Entry(now, now);
                }
                if (token.startsWith("max-age=")) {
                    try {
                        long maxAge = Long.parseLong(token.substring(8)) * 1000;
                        return new Entry(now + maxAge, now + maxAge);
                    } catch (NumberFormatException e) {
                        // ignored: the request's own ttls apply
                    }
                }
            }
        }
        return new Entry(now + softTtl, now + ttl);
    }
}
