/*
 * Static entry point for loading images into views. A Builder gathers a url, a target view and
 * options, fills in defaults, and wraps the caller's callback in one that sets placeholders, tags
 * the view with its url and draws only results whose url still matches the tag. Urls starting with
 * "http" go to the shared BitmapDispatcher; others go to the shared RequestManager, which sends
 * them to its disk handler. Both are created lazily by init behind synchronized accessors, and
 * helpers put a bitmap, drawable or resource into an ImageView or a view's background.
 */
package com.image.cache.request;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.image.cache.BitmapDispatcher;
import com.image.cache.BitmapLruCache;
import com.image.cache.LoadResult;
import com.image.cache.RequestManager;
import com.image.cache.store.ImageCache;
import com.image.cache.util.ScreenUtils;
import com.image.net.NetClient;
import com.image.net.api.RequestCallback;
import com.image.net.http.RequestQueue;
import com.image.net.util.Logger;

import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 
 * ImageLoaders class <br />
 * This is main class
 * 
 */
public final class ImageLoaders {

	/**
	 * Cached thread pool handed out by getExecutor.
	 */
	private static final ExecutorService executor = Executors
			.newCachedThreadPool();

	private static RequestManager loader;

	private static BitmapDispatcher dispatcher;

	/**
	 * LoadResults of network loads started by execute; each onFinish removes the first entry with
	 * the same url.
	 */
	private static Queue<LoadResult> pendingRequests = new ConcurrentLinkedQueue<LoadResult>();

	/**
	 * Get the global image transferer.<br />
	 * If the image transferer is null, the defaults are initialized first.
	 * 
	 * @see BitmapDispatcher
	 * @return {@link BitmapDispatcher} the global loader for images
	 */
	public synchronized static BitmapDispatcher getDispatcher() {
		// Lazy creation through init(null, null) uses the defaults: the NetClient request queue
		// and a new BitmapLruCache.
		if (dispatcher == null) {
			init(null, null);
		}

		return dispatcher;
	}

	public static void setResource(View view, int res) {
		if (view != null) {
			if (view instanceof ImageView) {
				ImageView image = (ImageView) view;
				image.setImageResource(res);
			} else {
				// Views other than ImageView show the resource as their background.
				view.setBackgroundResource(res);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setBitmap(View v, Bitmap bitmap) {
		if (v != null) {
			if (v instanceof ImageView) {
				ImageView image = (ImageView) v;
				image.setImageBitmap(bitmap);
			} else {
				BitmapDrawable drawable = new BitmapDrawable(v.getResources(),
						bitmap);

				// setBackground exists from API 16; older versions use setBackgroundDrawable.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					v.setBackground(drawable);
				else
					v.setBackgroundDrawable(drawable);
			}
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public static void setDrawable(View view, Drawable drawable) {
		if (view != null) {
			if (view instanceof ImageView) {
				((ImageView) view).setImageDrawable(drawable);
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					view.setBackground(drawable);
				else
					view.setBackgroundDrawable(drawable);
			}
		}
	}

	public static void setDrawableOrResource(View v, Drawable drawable,
			int resource) {
		applyPlaceholder(v, drawable, resource);
	}

	/**
	 * Initializes the global loader and transferer.<br>
	 * Null arguments are replaced by the default request queue and a
	 * {@link BitmapLruCache}.
	 * 
	 * @param engine
	 *            request queue for network loads
	 * @param cache
	 *            bitmap cache
	 * @return true if the transferer was created by this call
	 */
	public synchronized static boolean init(RequestQueue engine, ImageCache cache) {
		// Only objects that are still null are built, so the arguments count only on the first
		// call that creates each one. For example, after getLoader() has run, init(queue, cache)
		// changes nothing and returns false.
		boolean changed = false;
		if (engine == null) {
			engine = NetClient.getRequestQueue();
		}

		if (cache == null) {
			cache = new BitmapLruCache();
		}

		if (loader == null) {
			loader = new RequestManager(cache);
		}

		// When the loader and dispatcher are built in the same call, they share one cache.
		if (dispatcher == null) {
			changed = true;
			dispatcher = new BitmapDispatcher(engine, cache);
		}

		return changed;
	}

	/**
	 * Get the global image loader.<br>
	 * If the image loader is null, the defaults are initialized first.
	 * 
	 * @see RequestManager
	 * @return {@link RequestManager} the global loader for images
	 */
	public synchronized static RequestManager getLoader() {
		if (loader == null) {
			init(null, null);
		}

		return loader;
	}

	/**
	 * Set the place holder for the view: the drawable, or the resource when
	 * the drawable is null and the resource id is positive.
	 * 
	 */
	public static void applyPlaceholder(View target, Drawable drawable,
			int resource) {
		// With a null drawable and a resource of 0 or less, the view is left as it is.
		if (drawable != null) {
			setDrawable(target, drawable);
		} else if (resource > 0) {
			setResource(target, resource);
		}
	}

	/**
	 * Return the shared {@link ExecutorService}, created by:
	 * 
	 * <pre>
	 * ExecutorService exec = Executors.newCachedThreadPool();
	 * </pre>
	 * 
	 * @return the shared {@link ExecutorService}
	 */
	public static ExecutorService getExecutor() {
		return executor;
	}

	public static class Builder {
		private View target;
		/**
		 * Each Builder owns its options object, and prepareRequest writes defaults into it.
		 */
		private ImageRequestOptions request = new ImageRequestOptions();

		/**
		 * The caller's callback; internalListener forwards every event to it when it is non-null.
		 */
		private RequestCallback listener;

		/**
		 * Built once per Builder by prepareRequest and reused by later executes.
		 */
		private RequestCallback internalListener;

		private synchronized void prepareRequest() {
			// An empty url is reported at once on the calling thread with the error placeholder
			// and onError, and no onStart or onFinish.
			if (TextUtils.isEmpty(request.url) == true) {
				Logger.log("image url is empty");

				applyPlaceholder(target, request.errorDrawable,
						request.errorRes);

				if (listener != null) {
					listener.onError(-1, "image url is empty");
				}

			} else {
				// cacheEnabled is a nullable Boolean; unset means caching is on.
				if (request.cacheEnabled == null) {
					request.cacheEnabled = true;
				}

				if (target != null) {
					// -100 marks an unset size. If both are unset they take the view's current
					// size, which is 0 before layout. If one is unset it takes the screen's
					// dimension, so width -100 and height 200 become screen width by 200.
					if (request.width == -100 && request.height == -100) {
						request.width = target.getWidth();
						request.height = target.getHeight();
					} else if (request.width == -100) {
						request.width = ScreenUtils.getScreenWidth(target.getContext());
					} else if (request.height == -100) {
						request.height = ScreenUtils.getScreenHeight(target.getContext());
					}
				}

				if (request.placeholderRes == 0
						&& request.placeholderDrawable == null) {
					// With neither a placeholder resource nor a drawable, a fixed color drawable
					// is used; the error image gets the same default below.
					request.placeholderDrawable = new ColorDrawable(0xffcfcfcf);
				}

				if (request.errorRes == 0 && request.errorDrawable == null) {
					request.errorDrawable = new ColorDrawable(0xffcfcfcf);
				}

				if (internalListener == null) {
					internalListener = new RequestCallback() {
						@Override
						public void onStart() {
							if (target != null) {
								// The tag records the latest url requested for this view, and the
								// later checks compare against it.
								target.setTag(request.url);
							}

							if (listener != null) {
								listener.onStart();
							}
						}

						@Override
						public void onError(int errorCode, String errorMsg) {
							// If the view has since been tagged with another url, this stale
							// result leaves the view alone but still reaches the listener.
							if (target != null
									&& request.url.equals(target.getTag())) {
								applyPlaceholder(target, request.errorDrawable,
										request.errorRes);
							}

							if (listener != null) {
								listener.onError(errorCode, errorMsg);
							}
						}

						@Override
						public void onSuccess(Map<String, String> headers,
								Bitmap bitmap) {
							if (target != null
									&& request.url.equals(target.getTag())) {
								setBitmap(target, bitmap);
							}

							if (listener != null) {
								listener.onSuccess(headers, bitmap);
							}
						}


						@Override
						public void onData(byte[] data) {
							if (listener != null) {
								listener.onData(data);
							}
						}

						@Override
						public void onLoading() {
							// The placeholder is applied without the tag check.
							applyPlaceholder(target,
									request.placeholderDrawable,
									request.placeholderRes);

							if (listener != null) {
								listener.onLoading();
							}
						}

						@Override
						public void onFinish() {
							if (listener != null) {
								listener.onFinish();
							}

							// Only the first matching entry is removed, so two loads of the same
							// url each take out one; the walk stops as soon as the entry is gone.
							Iterator<LoadResult> itr = pendingRequests
									.iterator();

							while (itr.hasNext()) {
								LoadResult loadResult = itr.next();

								if (request.url.equals(loadResult.getUrl())) {
									pendingRequests.remove(loadResult);

									break;
								}
							}
						}
					};
				}
			}
		}

		public Builder target(View target) {
			this.target = target;

			return this;
		}

		public Builder url(String url) {
			this.request.url = url;

			return this;
		}

		public Builder setCacheEnabled(boolean enabled) {
			this.request.cacheEnabled = enabled;

			return this;
		}

		public void execute() {
			prepareRequest();

			// an empty url has already been reported by prepareRequest
			if (TextUtils.isEmpty(this.request.url)) {
				return;
			}

			// "https" urls also match this prefix. Every other url goes to RequestManager, whose
			// own check sends it to the disk handler.
			if (this.request.url.startsWith("http")) {
				LoadResult loadResult = ImageLoaders.getDispatcher()
						.loadBitmap(request, internalListener);

				// The LoadResult stays queued until the matching onFinish removes it.
				pendingRequests.add(loadResult);
			} else {
				ImageLoaders.getLoader().load(request,
						internalListener,request.fadeEnabled);
			}
		}
	}
}
