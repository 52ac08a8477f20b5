package com.evdedex.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evdedex.utility.OmnioApplication;
import com.parse.ParseUser;

/**
 * The one Volley request queue and image loader of the process, plus the keys sent with Parse and
 * Google Places requests. It holds only the application context, so no activity is kept alive.
 */
public class VolleySingleton {

    private static final String PARSE_REST_KEY = "YOUR_PARSE_REST_KEY";
    private static final String GOOGLE_PLACES_KEY = "YOUR_GOOGLE_PLACES_KEY";

    private static VolleySingleton instance;

    private final Context context;
    private final RequestQueue requestQueue;
    private final ImageLoader imageLoader;

    private VolleySingleton(Context context) {
        this.context = context.getApplicationContext();
        requestQueue = Volley.newRequestQueue(this.context);
        imageLoader = new ImageLoader(requestQueue, new BitmapLruCache());
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        // A new application (a new process, or a test's) gets its own queue.
        if (instance == null || instance.context != context.getApplicationContext()) {
            if (instance != null) {
                instance.requestQueue.stop();
            }
            instance = new VolleySingleton(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Shared by every NetworkImageView, so a bitmap decoded once is served from memory after.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        requestQueue.add(request);
    }

    public static String getParseApplicationId() {
        return OmnioApplication.PARSE_APPLICATION_ID;
    }

    public static String getParseRestKey() {
        return PARSE_REST_KEY;
    }

    /**
     * The signed-in user's session token, or "" when no one is signed in (a null header value
     * would go out as a malformed header line).
     */
    public static String getParseSessionToken() {
        ParseUser user = ParseUser.getCurrentUser();
        String token = (user != null) ? user.getSessionToken() : null;
        return (token != null) ? token : "";
    }

    public static String getGooglePlacesKey() {
        return GOOGLE_PLACES_KEY;
    }

    /**
     * Memory cache for the image loader, sized in kilobytes to an eighth of the heap.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapLruCache() {
            super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Math.max(1, value.getByteCount() / 1024);
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
