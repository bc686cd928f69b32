package com.image.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.image.cache.handler.DiskRequestHandler;
import com.image.cache.handler.NetworkRequestHandler;
import com.image.cache.request.ImageRequestOptions;
import com.image.cache.store.ImageCache;
import com.image.net.api.RequestCallback;
import com.image.net.http.Response;

import java.util.Collections;

/**
 * Hands requests to the disk or network handler and delivers the results on
 * the main thread. Loaded bitmaps are put into the cache.
 * 
 */
public class RequestManager {
	private ImageCache cache;

	private DiskRequestHandler diskHandler;
	private NetworkRequestHandler networkHandler;
	/**
	 * Bound to the main looper, so callbacks run on the UI thread whatever thread calls
	 * onResponse.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Create new Request loader.
	 * 
	 * @param cache
	 *            cache for loaded bitmaps; a {@link BitmapLruCache} is used
	 *            when null
	 */
	public RequestManager(ImageCache cache) {
		if (cache == null) {
			cache = new BitmapLruCache();
		}

		this.cache = cache;

		this.networkHandler = new NetworkRequestHandler(this);
		this.diskHandler = new DiskRequestHandler(this);
	}

	/**
	 * Posts onSuccess then onFinish, always with empty headers. A null callback skips delivery,
	 * but onResponse still caches the bitmap.
	 */
	private void deliverBitmap(final RequestCallback callback,
			final Bitmap bitmap) {
		if (callback != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(Collections.emptyMap(), bitmap);
					callback.onFinish();
				}
			});
		}
	}

	private void deliverError(final RequestCallback callback, final Exception error) {
		if (callback != null) {
			mainHandler.post(new Runnable() {

				@Override
				public void run() {
					// The error code is always -1; the message may be null.
					callback.onError(-1, error.getMessage());
					callback.onFinish();
				}
			});
		}
	}

	public void load(ImageRequestOptions options, RequestCallback callback,boolean fade) {
		if (callback != null) {
			callback.onStart();
		}

		// The url chooses the handler: a local one (a path or file://) goes to the disk handler,
		// any other to the network handler. fade plays no part in it.
		if(!options.url.startsWith("http"))
			this.diskHandler.load(options,callback);
		else
			this.networkHandler.load(options,callback);
	}

	public void onResponse(String url, RequestCallback callback, Response<Bitmap> result) {
		if (result != null) {
			if (result.isSuccess()) {
				deliverBitmap(callback, result.value);
				// Runs on the calling thread, usually before the posted delivery runs.
				cache.put(url, result.value);
			} else {
				deliverError(callback, result.error);
			}
		} else {
			// A null response is reported as an error, not ignored.
			deliverError(callback, new RuntimeException(
					"load bitmap response is null"));
		}
	}

}
