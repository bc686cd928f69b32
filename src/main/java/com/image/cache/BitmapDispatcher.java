/*
 * Loads bitmaps by url, answering from the cache when it can and otherwise sending at most one
 * request per url not already pending. On a miss the caller's LoadResult is attached to a
 * PendingRequest. The request's callback ends in onBitmapLoaded or onLoadError, which take the job
 * out of pendingJobs and pass it to scheduleDelivery. Finished jobs gather in completedJobs until
 * one delayed main-thread runnable notifies every listener of the batch.
 */
package com.image.cache;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.image.cache.request.BitmapRequest;
import com.image.cache.request.ImageRequestOptions;
import com.image.cache.store.ImageCache;
import com.image.net.api.RequestCallback;
import com.image.net.http.Request;
import com.image.net.http.RequestError;
import com.image.net.http.RequestQueue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is responsible for loading the images from network to cache.
 * 
 */
public class BitmapDispatcher {
	/**
	 * Bound to the main looper, so every callback from this class runs on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private RequestQueue engine;

	private final ImageCache cache;

	/**
	 * In-flight jobs by url; a later loadBitmap for a url already here joins as a listener instead
	 * of sending another request.
	 */
	private final HashMap<String, PendingRequest> pendingJobs = new HashMap<String, PendingRequest>();

	/**
	 * Finished jobs by url, waiting for the next delivery batch.
	 */
	private final HashMap<String, PendingRequest> completedJobs = new HashMap<String, PendingRequest>();

	/**
	 * Non-null while a batch is posted; jobs that finish meanwhile join that batch instead of
	 * posting another.
	 */
	private Runnable deliveryRunnable;

	public BitmapDispatcher(RequestQueue engine,
			ImageCache cache) {
		this.engine = engine;
		this.cache = cache;
	}

	/**
	 * The batch delay comes from the job that opens it. For example, with a 100 ms deliveryDelay,
	 * a job finishing 30 ms later is delivered in the same run, about 70 ms after it finished.
	 */
	private void scheduleDelivery(String url, PendingRequest pendingLoad) {
		completedJobs.put(url, pendingLoad);

		if (deliveryRunnable == null) {
			deliveryRunnable = new Runnable() {
				@Override
				public void run() {
					for (PendingRequest load : completedJobs.values()) {
						for (LoadResult result : load.listeners) {
							// A listener without a callback stays in the list but is skipped.
							if (result.callback != null) {

								if (load.getError() == null) {
									result.bitmap = load.bitmap;
									result.callback.onSuccess(
											Collections.emptyMap(),
											result.bitmap);
								} else {
									result.callback.onError(-1, load.getError()
											.getMessage());
								}
								result.callback.onFinish();

							}
						}
					}
					// Clearing and nulling after delivery lets the next finished job start a fresh
					// batch.
					completedJobs.clear();
					deliveryRunnable = null;
				}
			};
			mainHandler.postDelayed(deliveryRunnable,
					pendingLoad.request.getOptions().deliveryDelay);
		}
	}

	/**
	 * onStart is posted first, so it runs before onSuccess, onLoading or any later delivery. On a
	 * miss the returned LoadResult holds a null bitmap until its batch fills it in.
	 */
	public LoadResult loadBitmap(final ImageRequestOptions options,
			final RequestCallback callback) {
		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				callback.onStart();
			}
		});

		final Bitmap picture = cache.get(options.url);
		LoadResult result;

		if (picture != null) {
			result = new LoadResult(picture, options.url, callback, pendingJobs,
					completedJobs);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(Collections.emptyMap(), picture);
					callback.onFinish();
				}
			});

		} else {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onLoading();
				}
			});
			// Create a default result (bitmap = null)

			PendingRequest request;
			result = new LoadResult(null, options.url, callback, pendingJobs,
					completedJobs);
			request = pendingJobs.get(options.url);

			if (request != null) {
				request.addListener(result);
			} else {
				Request<Bitmap> newRequest = createRequest(options);
				engine.add(newRequest);
				// Registering under the url lets onBitmapLoaded and onLoadError find every
				// listener.
				pendingJobs.put(options.url, new PendingRequest(newRequest, result));

			}
		}

		return result;
	}

	/**
	 * Creates the {@link Request} to process the bitmap retrieve
	 */
	protected Request<Bitmap> createRequest(final ImageRequestOptions options) {
		// An override must still end in onBitmapLoaded or onLoadError, or the job stays in
		// pendingJobs and its listeners are never called.
		return new BitmapRequest(options, new RequestCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				super.onError(errorCode, errorMsg);
				onLoadError(options.url, new RequestError(errorMsg));
			}

			@Override
			public void onSuccess(Map<String, String> headers, Bitmap bitmap) {
				onBitmapLoaded(options.url, bitmap);
			}
		});
	}

	protected void onBitmapLoaded(String url, Bitmap picture) {

		// Caching before the job is removed means a loadBitmap arriving after this point gets a
		// cache hit rather than a new request.
		cache.put(url, picture);

		// remove from the pending jobs and notify the main thread
		PendingRequest request = pendingJobs.remove(url);
		if (request != null) {
			request.bitmap = picture;
			scheduleDelivery(url, request);
		}
	}

	protected void onLoadError(String url, RequestError connectionError) {
		// Errors are not cached, so after removal the next loadBitmap for this url sends a fresh
		// request.
		PendingRequest request = pendingJobs.remove(url);
		if (request != null) {
			request.setError(connectionError);
			scheduleDelivery(url, request);
		}
	}
}
