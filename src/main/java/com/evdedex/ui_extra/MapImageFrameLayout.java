/*
 * A FrameLayout that stacks a full-size ImageView for a static map image under a centred
 * placeholder TextView. The constructor sizes the map from the screen, shows the placeholder and
 * queues a cache-only request under a fixed key. That request shows the last stored map if one
 * arrives. displayLocation builds a static map URL for a location and queues a request that
 * updates the cache, but only when online and the location has moved at least 50 m. A successful
 * response swaps the placeholder for the bitmap and records the location; an error changes the
 * placeholder text. Both requests go through the shared Volley queue with the same cache key.
 */
package com.evdedex.ui_extra;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdedex.network.VolleyCacheImageRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.utility.OmnioApplication;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import in.agora.R;

/**
 * Custom view for static google map.
 */
public class MapImageFrameLayout extends FrameLayout {
  /**
   * Default sizes in density-independent units; the constructor replaces both from resources and
   * screen metrics.
   */
  private static final int HEIGHT_DP_SIZE = 48;
  private static final int WIDTH_DP_SIZE = 320;
  private static final int URL_BUILDER_CAPACITY = 250;

  /**
   * Passed as the cache key to both requests, tying the startup request to the one that updates
   * the cache.
   */
  public static final String CACHE_KEY = "porn";

  /**
   * Despite the names, these hold dp values: the constructor divides pixel sizes by density.
   */
  int width_pix = WIDTH_DP_SIZE;
  int height_pix = HEIGHT_DP_SIZE;

  /**
   * Location of the last map that loaded successfully; null until the first success.
   */
  Location currentLocation;

  public MapImageFrameLayout(Context context) {
    this(context, null);
  }

  public MapImageFrameLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }


  ImageView mapView;
  TextView placeholderText;
  RequestQueue queue;

  public MapImageFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    DisplayMetrics metrics = getResources().getDisplayMetrics();
    // getDimension returns pixels, so dividing by density gives dp. Example: 96 px at density 2.0
    // gives 48, and a 720 px wide screen at 2.0 gives 360.
    height_pix = (int) (getResources().getDimension(R.dimen.mainactivity_mapview_size) / metrics.density);
    width_pix = (int) ((float) metrics.widthPixels / metrics.density);

    setForeground(getResources().getDrawable(R.drawable.selectable_item_background));
    mapView = new ImageView(context);
    mapView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    addView(mapView);

    placeholderText = new TextView(context);
    placeholderText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    placeholderText.setGravity(Gravity.CENTER);
    placeholderText.setText(getResources().getString(R.string.mainactivity_loadinglocation));
    placeholderText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_action_location_found, 0, 0, 0);
    addView(placeholderText);

    // The placeholder is shown first and the map stays GONE until a bitmap arrives.
    placeholderText.setVisibility(VISIBLE);
    mapView.setVisibility(GONE);


    queue = VolleySingleton.getInstance(context.getApplicationContext()).getRequestQueue();

    // The selectable foreground is drawn by this view.
    setWillNotDraw(false);
    // Neither a URL nor an error listener is given here, so if this request fails the placeholder
    // stays as it is.
    ImageRequest imageRequest = new VolleyCacheImageRequest(null, new Response.Listener<Bitmap>() {
          @Override
          public void onResponse(Bitmap bitmap) {
            // Also makes the layout itself visible, in case its container had hidden it.
            MapImageFrameLayout.this.setVisibility(VISIBLE);
            MapImageFrameLayout.this.mapView.setVisibility(VISIBLE);
            MapImageFrameLayout.this.placeholderText.setVisibility(GONE);
            MapImageFrameLayout.this.mapView.setImageBitmap(bitmap);
          }
        }, 0, 0, null, null, CACHE_KEY,
        VolleyCacheImageRequest.CACHE_ONLY
    );
    queue.add(imageRequest);
  }

  /**
   * Example: location 12.97,77.59, width 360, height 48 and zoom 12 give
   * "center=12.97,77.59&zoom=12&size=360x48" followed by a small red marker at the same point.
   * "%7C" is the URL-encoded "|" that separates marker options.
   */
  private static String constructURLString(Location location, int width, int height, int zoom_level) {
    StringBuilder builder = new StringBuilder(URL_BUILDER_CAPACITY);
    builder.append(OmnioApplication.setting(R.string.google_api_base) + "/maps/api/staticmap?");
    builder.append("center=");
    builder.append(location.getLatitude());
    builder.append(',');
    builder.append(location.getLongitude());
    builder.append("&zoom=");
    builder.append(zoom_level);
    builder.append("&size=");
    builder.append(width);
    builder.append('x');
    builder.append(height);
    builder.append("&maptype=roadmap");
    builder.append("&markers=color:red%7Csize:small%7C");
    builder.append(location.getLatitude());
    builder.append(",");
    builder.append(location.getLongitude());
    builder.append("&format=jpg");
    return builder.toString();
  }

  @SuppressWarnings("UnusedDeclaration")
  public void displayLocation(final Location location) {
    // When offline nothing is queued and the current placeholder or map stays on screen.
    if (OmnioApplication.isOnline(getContext())) {
      // For user convenience, return if location hasn't changed a lot
      if (currentLocation != null && currentLocation.distanceTo(location) < 50) {
        return;
      }
      String url = constructURLString(location,
          width_pix, height_pix, getResources().getInteger(R.integer.map_zoom_level_city));

      // Shown again even if a map is visible; it overlays the map until the response hides it.
      placeholderText.setVisibility(VISIBLE);
      placeholderText.setText(getResources().getString(R.string.mainactivity_locationreceived));

      ImageRequest imageRequest = new VolleyCacheImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
              MapImageFrameLayout.this.setVisibility(VISIBLE);
              MapImageFrameLayout.this.mapView.setVisibility(VISIBLE);
              MapImageFrameLayout.this.placeholderText.setVisibility(GONE);
              MapImageFrameLayout.this.mapView.setImageBitmap(bitmap);
              // Recorded only here, so the 50 m check compares against the map actually on screen.
              MapImageFrameLayout.this.currentLocation = location;
            }
          }, 0, 0, null, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
              // Stop showing the congratulations and show fail whale.
              if (MapImageFrameLayout.this.placeholderText.getVisibility() == View.VISIBLE)
                MapImageFrameLayout.this
                    .placeholderText.setText(getResources().getString(R.string.mainactivity_googlemapsfail));
            }
          }, CACHE_KEY,
          VolleyCacheImageRequest.CACHE_ONLY_UPDATE);
      queue.add(imageRequest);
    }
  }
}
