package com.image.cache;

import android.graphics.Bitmap;

import com.image.net.http.Request;
import com.image.net.http.RequestError;

import java.util.LinkedList;

/**
 * One in-flight request for a url, plus every LoadResult waiting on it. A non-null error means
 * failure; otherwise the bitmap is delivered.
 */
public class PendingRequest {

	private RequestError error;

	/**
	 * The request instance
	 */
	public final Request<?> request;
	
	/**
	 * The bitmap loaded
	 */
	public Bitmap bitmap;


	/**
	 * The linked list of listeners that will be notified after the bitmap
	 * loaded
	 */
	public final LinkedList<LoadResult> listeners = new LinkedList<LoadResult>();

	/**
	 * The list starts with the LoadResult that created the request.
	 */
	public PendingRequest(Request<?> request, LoadResult loadResult) {
		this.request = request;
		this.listeners.add(loadResult);
	}

	public RequestError getError() {
		return error;
	}

	public void addListener(LoadResult loadResult) {
		listeners.add(loadResult);
	}

	public void setError(RequestError error) {
		this.error = error;
	}
}
