/*
 * Runs a place search through Volley and shows the results one page at a time in a list. Each row
 * is a name, an address and an icon. The adapter is its own success and error listener, so all
 * results come back through onResponse and onErrorResponse. The request field tracks the single
 * search in flight, and loadNextPage starts no new one until it is cleared or cancelled. Each
 * response either stores a next-page token or marks the data as finished. An optional
 * OnLoadListener is told of each success (null) or error.
 */
package com.evdedex.adapters;

import android.content.Context;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evdedex.data.GooglePlaceDetails;
import com.evdedex.network.VolleyPlacesRequest;
import com.evdedex.network.VolleySingleton;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import in.agora.R;

public class GooglePlacesAdapter extends ArrayAdapter<GooglePlaceDetails> implements Response.Listener<VolleyPlacesRequest.GooglePlacesResponse>, Response.ErrorListener {

    public interface OnLoadListener {
        /**
         * Receives null after a page loads and the VolleyError after a failed request.
         */
        void onLoaded(Exception e);
    }

    RequestQueue queue;
    private final String TAG;
    /**
     * Non-null and not cancelled only while a page is being fetched; both callbacks reset it to
     * null.
     */
    VolleyPlacesRequest request;
    Location location;
    int radius_of_search;
    /**
     * Starts true so the constructor's first load can run, and turns false once a response carries
     * no next-page token.
     */
    boolean has_more_data = true;
    View.OnClickListener placeClickListener;
    OnLoadListener onLoadListener;

    Context activity;
    ImageLoader mImageLoader;

    private static class ViewHolder {
        public TextView placeNameView;
        public NetworkImageView imageView;
        public TextView subtextView;
    }

    /**
     * When set, the next page is fetched by token alone, and the search text, location and radius
     * are not sent again.
     */
    String nextPageToken;

    public GooglePlacesAdapter(Context context, Location location,
                               int radius_of_search, String TAG) {
        super(context, R.layout.listitem_place);
        activity = context;
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
        queue = VolleySingleton.getInstance(activity.getApplicationContext())
                .getRequestQueue();
        this.location = location;
        this.radius_of_search = radius_of_search;
        this.TAG = TAG;
        // Starts the first page with no search text as soon as the adapter exists.
        loadNextPage(null);
    }

    public boolean has_more_data() {
        return has_more_data;
    }

    public void loadDataForString(String string) {
        // Paging state is reset before the load, so the new search starts from its first page
        // rather than a stored token.
        has_more_data = true;
        nextPageToken = null;
        clear();
        // Cancelling marks the old request as cancelled, which lets loadNextPage treat the adapter
        // as idle and send the new search at once.
        if (request != null)
            request.cancel();
        loadNextPage(string);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        GooglePlaceDetails place = getItem(position);
        // Prefetches when one of the last two rows is drawn: with 20 items, positions 18 and 19
        // trigger it. Repeat calls while a page is loading return early inside loadNextPage.
        if (position > getCount() - 3 && has_more_data()) {
            loadNextPage(null);
        }

        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.listitem_place, null);
            holder = new ViewHolder();
            holder.placeNameView = (TextView) convertView.findViewById(R.id.placeitem_name);
            holder.imageView = (NetworkImageView) convertView.findViewById(R.id.placeitem_icon);
            holder.subtextView = (TextView) convertView.findViewById(R.id.placeitem_subtext);
            // The listener is read only when a row is first inflated, so rows inflated before
            // setOnPlaceClickListener keep the old value.
            convertView.setOnClickListener(placeClickListener);

            holder.imageView.setErrorImageResId(R.drawable.ic_action_place_dark);
            holder.imageView.setDefaultImageResId(R.drawable.ic_action_place_dark);

            // Remember this view in the holder class
            convertView.setTag(holder);
        } else {
            // We are able to re-use the existing view. Get the view holder back.
            holder = (ViewHolder) convertView.getTag();
        }
        holder.placeNameView.setText(place.getName());
        holder.subtextView.setText(place.getAddress());
        // This is set on every bind because a recycled row may still hold the previous place's
        // icon.
        holder.imageView.setImageUrl(place.getIconURL(), mImageLoader);

        return convertView;

    }

    public void setOnPlaceClickListener(View.OnClickListener onClickListener) {
        placeClickListener = onClickListener;
    }

    public void setOnLoadListener(OnLoadListener onLoadListener) {
        this.onLoadListener = onLoadListener;
    }

    private void loadNextPage(String text) {
        // Proceeds only when no request is pending (null or cancelled) and more data is expected.
        // Otherwise it returns without doing anything.
        if (request == null || request.isCanceled()) {
            // Nothing left to load for the current search
            if (!has_more_data)
                return;
        } else {
            return; // already loading a page
        }

        // The text argument matters only when no token is stored, which means the first page of a
        // search.
        if (nextPageToken != null) {
            request = new VolleyPlacesRequest(
                    VolleyPlacesRequest.buildUrl(nextPageToken), this, this);
            // The tag groups this adapter's requests in the shared queue so that they can be
            // cancelled together by tag.
            request.setTag(TAG);
            queue.add(request);
        } else {
            request = new VolleyPlacesRequest(VolleyPlacesRequest.buildUrl(text, location,
                    radius_of_search), this, this);
            request.setTag(TAG);
            queue.add(request);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Clearing the request lets the next near-end scroll retry. The token and has_more_data
        // are kept, so the retry asks for the same page.
        request = null;
        if (onLoadListener != null) {
            onLoadListener.onLoaded(error);
        }
    }

    @Override
    public void onResponse(VolleyPlacesRequest.GooglePlacesResponse response) {
        request = null;
        // A missing token means this was the last page, and later prefetch calls in getView stop.
        if (response.getNextPageToken() != null) {
            nextPageToken = response.getNextPageToken();
        } else {
            has_more_data = false;
        }
        // Results are appended, not replaced. Only loadDataForString clears the list.
        addAll(response.results);
        notifyDataSetChanged();
        if (onLoadListener != null) {
            onLoadListener.onLoaded(null);
        }
    }
}
