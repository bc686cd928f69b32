/*
 * Network request that decodes the response body into a Bitmap for the width and height in its
 * options, and hands success to its callback with the headers as a map. A failed decode, including
 * one that runs out of memory, becomes an error response instead of an exception.
 */
package com.image.cache.request;

import android.graphics.Bitmap;

import com.image.cache.util.BitmapDecoder;
import com.image.net.api.RequestCallback;
import com.image.net.base.RequestInfo;
import com.image.net.http.CacheHeaderParser;
import com.image.net.http.NetworkResponse;
import com.image.net.http.Request;
import com.image.net.http.RequestError;
import com.image.net.http.Response;
import com.image.net.util.Header;
import com.image.net.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapRequest extends Request<Bitmap> implements RequestInfo {
	/**
	 * Default lock for synchronized blocks
	 */
	private static final Object lock = new Object();

	private final int width;

	private final int height;

	public BitmapRequest(ImageRequestOptions options, RequestCallback callback) {
		super(options, callback);

		this.width = options.width;
		this.height = options.height;
	}

	@Override
	public Request.Priority getPriority() {
		return Request.Priority.NORMAL;
	}

	@Override
	public Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		// The lock is static, so only one decode runs at a time across all BitmapRequest
		// instances.
		synchronized (lock) {

			Response<Bitmap> result;

			try {
				Bitmap loadedBitmap = BitmapDecoder.decode(response.data,
						this.width, this.height);
				// A null from the decoder means the bytes gave no bitmap; the error wraps the
				// whole response.
				if (loadedBitmap == null) {
					result = Response.error(new RequestError(response));
				} else {
					result = Response.success(
							loadedBitmap, response.headers, CacheHeaderParser.parse(
									getCacheSoftTtl(), getCacheTtl(), response));
				}
			} catch (OutOfMemoryError e) {
				// The catch makes one oversized image fail its own request and logs its byte
				// count, instead of ending the thread.
				Logger.log(String.format(
						"Caught OOM for %d byte image, url=%s",
						response.data.length, getOriginUrl()));
				result = Response.error(new RequestError(e));
			}

			return result;
		}
	}

	@Override
	protected void deliverResponse(ArrayList<Header> headers,
			Bitmap response) {
		if (callback != null) {
			// Headers that share a name collapse to the last value in the list.
			HashMap<String, String> headerMap = new HashMap<String, String>(
					headers.size());

			for (Header header : headers) {

				headerMap.put(header.name, header.value);

			}
			callback.onSuccess(headerMap, response);
		}
	}

	@Override
	public String getUrl() {
		return getOriginUrl();
	}

	@Override
	public ArrayList<Header> getHeaders() {
		// The cast holds for the ImageRequestOptions given to the constructor; the list returned
		// is that options object's own.
		ImageRequestOptions options = (ImageRequestOptions) getOptions();
		return options.getHeaders();
	}
}
