package com.evdedex.network;

import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

/**
 * ImageRequest whose use of Volley's cache is chosen per request by one of the CACHE_* modes.
 */
public class VolleyCacheImageRequest extends ImageRequest {

	public static final int CACHE_ONLY = 1;
	public static final int CACHE_ONLY_UPDATE = 2;
	public static final int CACHE_NO_TOUCH = 3;
	public static final int CACHE_THEN_NETWORK = 4;

	private final String cacheKey;
	private final int cacheSetting;

	/**
	 * Creates a new image request, decoding to a maximum specified width and
	 * height. If both width and height are zero, the image will be decoded to
	 * its natural size. If one of the two is nonzero, that dimension will be
	 * clamped and the other one will be set to preserve the image's aspect
	 * ratio. If both width and height are nonzero, the image will be decoded to
	 * be fit in the rectangle of dimensions width x height while keeping its
	 * aspect ratio.
	 * 
	 * @param url
	 *            URL of the image
	 * @param listener
	 *            Listener to receive the decoded bitmap
	 * @param maxWidth
	 *            Maximum width to decode this bitmap to, or zero for none
	 * @param maxHeight
	 *            Maximum height to decode this bitmap to, or zero for none
	 * @param decodeConfig
	 *            Format to decode the bitmap to
	 * @param errorListener
	 *            Error listener, or null to ignore errors
	 * @param cacheKey
	 *            Key for cache indexing, or null to use the default key
	 * @param cacheSetting
	 *            One of the CACHE_* settings
	 */
	public VolleyCacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight, Bitmap.Config decodeConfig, Response.ErrorListener errorListener, String cacheKey,
			int cacheSetting) {
		super(url, listener, maxWidth, maxHeight, decodeConfig, errorListener);
		// Caching starts off, so a cacheSetting outside CACHE_* leaves the request uncached.
		setShouldCache(false); // Disables caching by Volley
		this.cacheKey = cacheKey;
		this.cacheSetting = cacheSetting;

		switch (this.cacheSetting) {
		case CACHE_ONLY:
			// With CACHE_ONLY, getUrl() returns null, so a result can come only from the cache
			// entry under getCacheKey().
			setRetryPolicy(new DefaultRetryPolicy(2500, -1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			setShouldCache(true); // Enabling caching by Volley
			break;
		case CACHE_ONLY_UPDATE:
		// CACHE_ONLY_UPDATE starts uncached and switches caching on in parseNetworkResponse, so
		// the network reply is stored. CACHE_NO_TOUCH never stores.
		case CACHE_NO_TOUCH:
			setShouldCache(false);
			break;
		case CACHE_THEN_NETWORK:
			setShouldCache(true); // Enabling caching by Volley
			break;
		}
	}

	@Override
	public String getUrl() {
		return CACHE_ONLY == cacheSetting ? null : super.getUrl();
	}

	@Override
	public String getCacheKey() {
		// A custom key lets requests for different URLs share one cache entry. null falls back to
		// Volley's URL-based key.
		return null != cacheKey ? cacheKey : super.getCacheKey();
	}

	@Override
	protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
		// Caches this response from the server if option specified
		switch (this.cacheSetting) {
		// Must happen before the parsed response returns, because Volley checks shouldCache()
		// after parsing to decide whether to store it.
		case CACHE_ONLY_UPDATE:
			setShouldCache(true);
			break;
		}
		return super.parseNetworkResponse(response);
	}
}
