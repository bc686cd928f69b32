/*
 * Per-caller handle for one image load: it pairs the caller's callback and url with the bitmap,
 * which stays null until a cache hit or a successful delivery sets it.
 */
package com.image.cache;

import android.graphics.Bitmap;

import com.image.net.api.RequestCallback;

import java.util.HashMap;

/**
 * Image load result
 * 
 */
public class LoadResult {
	/**
	 * Callback from request
	 */
	public final RequestCallback callback;

	/**
	 * The bitmap
	 */
	public Bitmap bitmap;
	private final String url;

	/**
	 * These hold the map objects passed in by the dispatcher, not copies.
	 */
	private final HashMap<String, PendingRequest> pendingRequests;
	private final HashMap<String, PendingRequest> waitingRequests;

	public LoadResult(Bitmap bmp, String url, RequestCallback callback,
			HashMap<String, PendingRequest> pendingRequests,
			HashMap<String, PendingRequest> waitingRequests) {
		this.bitmap = bmp;
		this.url = url;
		this.callback = callback;

		this.pendingRequests = pendingRequests;
		this.waitingRequests = waitingRequests;
	}

	/**
	 * ImageLoaders matches finished loads to queued results by this url.
	 */
	public String getUrl() {
		return url;
	}
}
