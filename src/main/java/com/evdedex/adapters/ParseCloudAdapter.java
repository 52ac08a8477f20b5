/*
 * Keeps a list adapter filled from a server-side cloud function, one page at a time, through the
 * shared Volley request queue. The constructor first queues a CACHE_ONLY request so cached rows
 * can appear at once. loadFreshData then replaces the rows, and loadNextPage appends the next page
 * using the last parameters. At most one refresh or page request is tracked in inFlightRequest;
 * each static callback clears it, updates the end-of-data flag and the rows, then tells the single
 * registered listener. Callbacks hold the adapter through weak references, so a response that
 * arrives after the adapter has been collected is dropped.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.widget.ArrayAdapter;

import com.evdedex.network.CloudCodeParams;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public abstract class ParseCloudAdapter<T> extends ArrayAdapter<T> {
    public static final String DEBUG_NAME = "OmnioAdapter ";

    /**
     * Load modes passed to OnCloudLoadListener.onLoaded; ErrorCallback always reports REFRESH,
     * even when a page load failed.
     */
    public static final int REFRESH   =0;
    public static final int LOAD_MORE =1;

    Response.Listener<ArrayList<T>> refreshCallback;
    Response.Listener<ArrayList<T>> loadmoreCallback;
    Response.Listener<ArrayList<T>> initialLoadCallback;
    Response.ErrorListener errorCallback;

    String cloudFunction;
    String parseLabel = null;
    Type type;
    RequestQueue queue;

    /**
     * Non-null while a refresh or page request is pending; loadNextPage does nothing until a
     * callback sets it back to null.
     */
    VolleyParseRequest<ArrayList<T>>   inFlightRequest = null;
    /**
     * Params of the latest request; loadNextPage reuses and mutates this same object, and it is
     * always set before inFlightRequest, so it is non-null whenever a request is in flight.
     */
    CloudCodeParams                    lastRequestParams = null;
    /**
     * Set when a page returns fewer than RESULT_LIMIT items or when any request fails; only
     * loadFreshData and a full refresh page clear it.
     */
    boolean reached_end_of_data = false;
    /**
     * Stays false until a network refresh succeeds; the cache-only initial load keeps it false.
     */
    boolean freshDataLoaded = false;


    public ParseCloudAdapter(Activity activity, int layout_id, String cloudFunction, String parseLabel, Type type) {
        super(activity, layout_id);

        this.cloudFunction = cloudFunction;
        this.parseLabel = parseLabel;
        this.type = type;

        refreshCallback     = new RefreshCallback<T>(this);
        loadmoreCallback    = new LoadMoreCallback<T>(this);
        initialLoadCallback = new InitialLoadCallback<T>(this);
        errorCallback       = new ErrorCallback(this);

        queue = VolleySingleton.getInstance(activity.getApplicationContext()).getRequestQueue();

        // Queued with no cloud function, empty params and no error listener; InitialLoadCallback
        // uses its rows only if nothing has filled the adapter first.
        VolleyParseRequest<ArrayList<T>> initialDataRequest = new VolleyParseRequest<ArrayList<T>>(null, parseLabel, type, new JSONObject(), initialLoadCallback, null, VolleyParseRequest.CACHE_ONLY);
        queue.add(initialDataRequest);
    }

    public boolean has_more_data(){
        return !reached_end_of_data;
    }

    public boolean freshDataLoaded(){
        return freshDataLoaded;
    }

    /**
     * The end flag is cleared before anything else, so even a call dropped as a duplicate
     * re-enables paging.
     */
    public void loadFreshData(CloudCodeParams loadParams){

        reached_end_of_data = false;

        if (inFlightRequest != null) {
            // A pending refresh (start index 0) with equivalent params makes this call redundant.
            // A pending page request has its start index set to the row count, so it is cancelled
            // and replaced unless that count was 0.
            if (lastRequestParams.getStartIndex() == 0 && lastRequestParams.compareEqualityForRefresh(loadParams)) return;
            else{
                inFlightRequest.cancel();
            }
        }

        lastRequestParams = loadParams;
        // CACHE_ONLY_UPDATE results go to RefreshCallback, which replaces all rows.
        inFlightRequest = new VolleyParseRequest<ArrayList<T>>(cloudFunction, parseLabel, type , loadParams, refreshCallback, errorCallback, VolleyParseRequest.CACHE_ONLY_UPDATE);
        queue.add(inFlightRequest);
    }

    public void loadNextPage() {
        if (reached_end_of_data) return;
        if (lastRequestParams == null) return;
        if (inFlightRequest != null) return;

        // The next page starts after the rows already held: with 20 rows loaded, the request asks
        // from index 20.
        int startIndex = getCount();
        // This mutates the same object the caller passed to loadFreshData.
        lastRequestParams.setStartIndex(startIndex);

        inFlightRequest = new VolleyParseRequest<ArrayList<T>>(cloudFunction, parseLabel, type, lastRequestParams, loadmoreCallback, errorCallback, VolleyParseRequest.CACHE_NO_TOUCH);
        queue.add(inFlightRequest);

    }
    private void append_to_data(List<T> data){
        addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Clearing before addAll makes a refresh replace the rows rather than extend them.
     */
    private void reload_data(List<T> data){
        clear();
        addAll(data);
        notifyDataSetChanged();
    }

    private void end_of_data_reached(){
        reached_end_of_data = true;
    }

    private static class RefreshCallback<T> implements Response.Listener<ArrayList<T>>{
        WeakReference<ParseCloudAdapter<T>> adapterRef;
        public RefreshCallback(ParseCloudAdapter<T> adapter){
            adapterRef = new WeakReference<ParseCloudAdapter<T>>(adapter);
        }
        @Override
        public void onResponse(ArrayList<T> response) {
            if (adapterRef.get() == null) return;
            ParseCloudAdapter<T> adapter = adapterRef.get();

            //Less than a full page of 20 means we are at the end of the data
            if (response.size() == 0 || response.size() < CloudCodeParams.RESULT_LIMIT) adapter.end_of_data_reached();
            else adapter.reached_end_of_data = false;
            // Cleared here so that loadNextPage is allowed again once this response is handled.
            adapter.inFlightRequest = null;
            adapter.freshDataLoaded = true;
            adapter.reload_data(response);
            adapter.notifyOnCloudLoadListeners(response, null, REFRESH);
        }
    }

    private static class InitialLoadCallback<T> implements Response.Listener<ArrayList<T>>{
        WeakReference<ParseCloudAdapter<T>> adapterRef;

        public InitialLoadCallback(ParseCloudAdapter<T> adapter){
            adapterRef = new WeakReference<ParseCloudAdapter<T>>(adapter);
        }
        @Override
        public void onResponse(ArrayList<T> response) {
            if (adapterRef.get() == null) return;
            ParseCloudAdapter<T> adapter = adapterRef.get();
            // Only an empty adapter takes cached rows, so a network refresh that arrived first is
            // not overwritten; freshDataLoaded stays false because these rows came from the cache.
            if (adapter.getCount() == 0) {
                adapter.reload_data(response);
                adapter.freshDataLoaded = false;

                adapter.notifyOnCloudLoadListeners(response, null, REFRESH);
            }
        }
    }

    private static class ErrorCallback implements Response.ErrorListener{
        WeakReference<ParseCloudAdapter> adapterRef;
        public ErrorCallback(ParseCloudAdapter adapter){
            adapterRef = new WeakReference<ParseCloudAdapter>(adapter);
        }
        @Override
        public void onErrorResponse(VolleyError error) {
            if (adapterRef.get() == null) return;
            ParseCloudAdapter adapter = adapterRef.get();
            {
                adapter.inFlightRequest = null;
                // Marking the end stops loadNextPage until the next loadFreshData clears the flag.
                adapter.end_of_data_reached(); //Can't really be sure
                adapter.notifyOnCloudLoadListeners(null, error, REFRESH);
            }
        }
    }

    private static class LoadMoreCallback<T> implements Response.Listener<ArrayList<T>> {
        WeakReference<ParseCloudAdapter<T>> adapterRef;
        public LoadMoreCallback(ParseCloudAdapter<T> adapter){
            adapterRef = new WeakReference<ParseCloudAdapter<T>>(adapter);
        }
        @Override
        public void onResponse(ArrayList<T> response) {
            if (adapterRef.get() == null) return;
            ParseCloudAdapter<T> adapter = adapterRef.get();

            // With a limit of 20, a page of 7 rows marks the end, while a full page of 20 leaves
            // the flag as it was.
            if (response.size() == 0 || response.size() < CloudCodeParams.RESULT_LIMIT) {
                adapter.end_of_data_reached();
            }

            adapter.inFlightRequest = null;
            adapter.append_to_data(response);
            adapter.notifyOnCloudLoadListeners(response, null, LOAD_MORE);

        }
    }

    public interface OnCloudLoadListener {
        public void onLoaded(int itemsLoaded, Exception error, int LOAD_MODE);
    }

    /**
     * Only one listener is kept; adding another replaces it.
     */
    OnCloudLoadListener loadListener;
    public void addOnCloudLoadListener(OnCloudLoadListener listener) {
        loadListener = listener;
    }
    private void notifyOnCloudLoadListeners(List<T> data, Exception e, int LOAD_MODE) {
        // An error report carries null data, so itemsLoaded is 0.
        int itemsLoaded = (data != null) ? data.size() : 0;
        if (loadListener != null) loadListener.onLoaded(itemsLoaded, e, LOAD_MODE);
    }
}
