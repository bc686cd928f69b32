/*
 * Image-specific request options: decode size, placeholder and error images, and extra headers
 * read by Builder and BitmapRequest.
 */
package com.image.cache.request;

import android.graphics.drawable.Drawable;

import com.image.net.api.RequestOptions;
import com.image.net.util.Header;

import java.util.ArrayList;

/**
 * 
 * Request options
 *
 */
public class ImageRequestOptions extends RequestOptions {

	/**
	 * -100 means unset; Builder.prepareRequest replaces it from the view or the screen.
	 */
	public int width = -100;

	public int height = -100;

	public int placeholderRes;

	public Drawable placeholderDrawable;

	public int errorRes;

	public Drawable errorDrawable;

	public boolean fadeEnabled;

	/**
	 * getHeaders returns this list itself, so headers added to it reach BitmapRequest.getHeaders.
	 */
	private final ArrayList<Header> headers = new ArrayList<Header>();

	public ArrayList<Header> getHeaders() {
		return headers;
	}
}
