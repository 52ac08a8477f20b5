package com.evdedex.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.ui_extra.MultiSwipeRefreshLayout;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioLocationCache;
import com.evdedex.utility.OmnioLocationListener;
import com.evdedex.utility.ShareUtilities;
import com.google.android.gms.analytics.Tracker;

import hugo.weaving.DebugLog;

import in.agora.R;

/**
 * Abstract base for a list screen backed by an OmnioAdapter. Subclasses supply the adapter, the
 * cloud parameters and a debug name. This class owns the loading spinner, the no-data view, the
 * network-problem view, the list footer and the swipe-to-refresh state.
 */
public abstract class OmnioFragment extends Fragment implements OmnioLocationListener.OmnioLocationDependent,
        SwipeRefreshLayout.OnRefreshListener, MultiSwipeRefreshLayout.CanChildScrollUpCallback,
        ParseCloudAdapter.OnCloudLoadListener {
    Tracker tracker = null;

    protected abstract String getDebugName();

    protected abstract OmnioAdapter<?> getOmnioAdapter();

    protected abstract CloudCodeParams getCloudParams();

    private OmnioAdapter<?> adapter;
    private View list_footer_spinner;
    private View list_footer;
    private AppCompatActivity omnioActivity = null;
    private ListView list = null; // the listview contained in this fragment
    private View mLoadingView;
    private View noDataView;
    private MultiSwipeRefreshLayout swipeRefreshLayout;
    private int mShortAnimationDuration;
    private View mNetworkProblemView;

    protected ListView getListView()
    {
        return list;
    }

    /**
     * Number of header views the list carries before any real content. The visibility checks treat
     * a header count equal to this as an empty list. A subclass that adds fixed headers must
     * return their count here, or the spinner and no-data view will never be chosen.
     */
    protected int getBufferHeaderCount()
    {
        return 0;
    }

    /**
     * Returning null skips the screen-view hit in onResume.
     */
    protected String getAnalyticsScreenName() {
        return null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        omnioActivity = (AppCompatActivity)activity;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only refetch while the adapter reports no fresh data, so location updates after a
        // successful load do not reload the list.
        if (adapter != null && adapter.freshDataLoaded() == false
                ) {
            refreshData("onLocationChanged");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getAnalyticsScreenName() != null)
            AnalyticsManager.sendScreenView(getAnalyticsScreenName());
        if (adapter != null && adapter.freshDataLoaded() == false) {
            refreshData("Fragment Resumed");
        }
    }

    /**
     * The main async refresh data function. Needs a reason for debug purposes.
     * @param reason
     */
    @DebugLog
    protected void refreshData(String reason)
    {
        // Does nothing before onAttach, before the adapter exists, or when the subclass returns
        // null params. The reason argument is only logged by @DebugLog.
        if(omnioActivity != null && adapter != null) {
            CloudCodeParams params = getCloudParams();
            if(params != null) {
                adapter.loadFreshData(params);
            }
        }
    }

    /**
     * Convenience method to trigger data refresh with a reason and issue a Swipe refresh UI call.
     * @param source
     */
    public void doHardRefreshWithUI(String source) {
        // setRefreshing runs even when refreshData did nothing, and swipeRefreshLayout is null
        // until onActivityCreated.
        refreshData(source);
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // omnioActivity is already set here because onAttach runs before onCreate.
        registerForLocationUpdates();
        // The retained instance keeps its adapter across configuration changes, so onActivityCreated can
        // reuse the existing adapter.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained instance still holds its adapter and data, so only the new activity is bound
        // to it.
        if (adapter != null) {
            adapter.setActivity(omnioActivity);
            // the data is already there.
        }
        else
        {
            adapter = getOmnioAdapter();
        }
        adapter.addOnCloudLoadListener(this);
        View viewGroup = getView().findViewById(R.id.omnio_fragment_layout);
        list = (ListView) viewGroup.findViewById(R.id.omnio_list);
        mLoadingView = viewGroup.findViewById(R.id.loading_spinner);
        noDataView = viewGroup.findViewById(R.id.noDataView);
        mNetworkProblemView = viewGroup.findViewById(R.id.noNetworkView);

        // the layout root is the swipe refresh layout itself
        swipeRefreshLayout = (MultiSwipeRefreshLayout) viewGroup;

        if(adapter.isEmpty() && list.getHeaderViewsCount() == getBufferHeaderCount()) {
            // no rows and nothing but the buffer headers yet, so show the loading spinner
            list.setVisibility(View.GONE);
            mLoadingView.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
        }
        // Used as the fade duration in crossfade.
        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        mNetworkProblemView.setVisibility(View.GONE);
        mNetworkProblemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData("NoNetworkViewTapped");
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        noDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshData("NoDataViewTapped");
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // The share button is optional in the no-data layout, and layouts without it get no
        // listener.
        View shareButton = noDataView.findViewById(R.id.shareButton);
        if(shareButton != null) {
            noDataView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareUtilities.onShareClick(omnioActivity);
                    AnalyticsManager.sendEvent("share", "emptyfeed");
                }
            });
        }

        noDataView.setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater)omnioActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View footerView = inflater.inflate(R.layout.omnio_list_footer, list, false);
        list_footer = footerView.findViewById(R.id.omnio_list_footer);
        list_footer_spinner = footerView.findViewById(R.id.footer_spinner);
        // The footer shows its spinner while more pages remain and the end-of-list message
        // otherwise. onLoaded keeps this pair in step.
        if (adapter.has_more_data()) {
            // set to be visible initially
            list_footer.setVisibility(View.GONE);
            list_footer_spinner.setVisibility(View.VISIBLE);
        }
        else
        {
            list_footer.setVisibility(View.VISIBLE);
            list_footer_spinner.setVisibility(View.GONE);
        }
        // The footer is added before setAdapter, which ListView required before API 19.
        list.addFooterView(footerView);

        adapter.setList(list);
        list.setAdapter(adapter);
        ViewTreeObserver vto = list.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // Jump to the top only on the layout pass where the list first becomes visible, so
            // later layouts do not undo the user's scrolling. Hiding the list resets the flag so
            // the next reveal jumps again.
            boolean listViewAlreadyVisible = false;

            @Override
            public void onGlobalLayout() {
                if (list.getVisibility() == View.VISIBLE) {
                    if (!listViewAlreadyVisible) {
                        list.setSelection(0);
                        listViewAlreadyVisible = true;
                    }
                }
                else
                {
                    listViewAlreadyVisible = false;
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setCanChildScrollUpCallback(this);
        swipeRefreshLayout.setColorSchemeResources(R.color.omnio_color_primary,
                R.color.omnio_color_accent,
                R.color.omnio_color_primarydark);
    }

    @Override
    public void registerForLocationUpdates()
    {
        // Hosts that are not an OmnioActivity never register, so onLocationChanged never fires for
        // them.
        if(omnioActivity instanceof OmnioActivity) {
            OmnioLocationCache.registerLocationDependent(this, omnioActivity);
        }
    }

    protected void addEmptyDataView(ListView list) {

    }

    protected void removeEmptyDataView(ListView list) {

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // call the context menu callbacks of the list adapter
        if(adapter.onContextItemSelected(item))
            return true;
        return super.onContextItemSelected(item);
    }

    @Override
    public void onRefresh() {
        if(mNetworkProblemView.getVisibility() == View.VISIBLE) {
            mNetworkProblemView.setVisibility(View.GONE);
        }
        if(noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
        }
        // Drop the swipe indicator at once, because the full-screen spinner stands in for it while
        // the list is hidden.
        if (list.getVisibility() == View.GONE) {
            // show the spinner, or setRefreshing(false) before it's done loading; an earlier
            // crossfade left it transparent
            mLoadingView.setAlpha(1f);
            mLoadingView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        }
        refreshData("Swipe down");
    }

    /* called when cloud call returns error */
    private void handleNoNetwork() {
        try
        {
            swipeRefreshLayout.setRefreshing(false);
            if (mLoadingView.getVisibility() == View.VISIBLE) {
                mLoadingView.setVisibility(View.GONE);
            }
            if(noDataView.getVisibility() == View.VISIBLE)
                noDataView.setVisibility(View.GONE);
            // The network-problem view only replaces the list when there are no rows and no extra
            // headers. Otherwise the existing content stays on screen.
            if(adapter.isEmpty() &&
                    list.getHeaderViewsCount() <= getBufferHeaderCount()) {
                mNetworkProblemView.setVisibility(View.VISIBLE);
                list.setVisibility(View.GONE);
            } else {
                list.setVisibility(View.VISIBLE);
                mNetworkProblemView.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException np){
            // ignore View not found errors. It can happen.
        }


    }

    /**
     * No-op before onActivityCreated has set list.
     */
    public void scrollToTop() {
        if(list != null)
            list.smoothScrollToPosition(0);
    }

    /**
     * Show list view and hide loading spinner view with fade animation (without executing new task)
     */
    private void crossfade() {
        // Set the content view to 0% opacity but visible, so that it is visible but fully transparent during the animation
        final View mContentView = list;
        mContentView.setAlpha(0f);
        mContentView.setVisibility(View.VISIBLE);

        // Animate the content view to 100% opacity, and clear any animation listener set on the view.
        mContentView.animate().alpha(1f).setDuration(mShortAnimationDuration).setListener(null);

        // Animate the loading view to 0% opacity. After the animation ends, set its visibility to GONE as an optimization step (it won't
        // participate in layout passes, etc.)
        mLoadingView.animate().alpha(0f).setDuration(mShortAnimationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mLoadingView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Switch from spinner to list view if in loading state.
     * Switch from no data view to list view if in no data state.
     * Switch from network problem view to list view if in network problem state.
     * Not for use with non-empty check!
     */
    public void displayList() {
        // Crossfade only while the spinner is visible, so repeated calls do not restart the
        // animation.
        if(mLoadingView.getVisibility() == View.VISIBLE) {
            crossfade();
        }
        if(noDataView.getVisibility() == View.VISIBLE) {
            noDataView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
        if(mNetworkProblemView.getVisibility() == View.VISIBLE) {
            mNetworkProblemView.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        }
    }

    /**
     *  Called when a cloud call returns. task_id has the associated parameters.
     */
    @Override
    public void onLoaded(int num_objects, Exception e, int taskid) {
        if(OmnioFragment.this.isAdded() == false) {
            // if it's no longer added, we are going to the next screen, or just left, and don't care about network problems!
            return;
        }
        // The swipe indicator stops only once the adapter reports fresh data. A load that returns
        // before then leaves it spinning.
        if(adapter.freshDataLoaded())
            swipeRefreshLayout.setRefreshing(false);

        // An error with rows already present changes nothing, so the list and footer keep their
        // current state.
        if (e != null) {
            // only show the network problem state when there is nothing to display
            if(adapter.isEmpty())
                handleNoNetwork();
        }
        else {
            // task 0 is a fresh load
            if(taskid == 0) {
                if(adapter.isEmpty()) {
                    if(mLoadingView.getVisibility() == View.VISIBLE)
                        mLoadingView.setVisibility(View.GONE);
                    if (mNetworkProblemView.getVisibility() == View.VISIBLE)
                        mNetworkProblemView.setVisibility(View.GONE);
                    // either show no data screen or hide it and show list
                    if(list.getHeaderViewsCount() == getBufferHeaderCount()) {
                        noDataView.setVisibility(View.VISIBLE);
                        list.setVisibility(View.GONE);
                    } else {
                        noDataView.setVisibility(View.GONE);
                        list.setVisibility(View.VISIBLE);
                        // get rid of the "more" spinner, when it's the end of the List
                        list_footer_spinner.setVisibility(View.GONE);
                        list_footer.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A non-empty fresh result with the list hidden means one of the placeholder
                    // views is still up.
                    if (list.getVisibility() == View.GONE) {
                        // loading is done, switch to the list
                        displayList();
                    }
                }
            }

            // if at end of list, remove spinner, add message
            if (!adapter.has_more_data()) {
                // there is no more data, get rid of the spinner, and display the up to date message
                list_footer_spinner.setVisibility(View.GONE);
                list_footer.setVisibility(View.VISIBLE);
            }
            else
            {
                // more data to come, show the spinner and hide the up to date message
                list_footer_spinner.setVisibility(View.VISIBLE);
                list_footer.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        // A hidden list never blocks the pull gesture, so refresh works from the spinner, no-data
        // and network-problem views.
        if(list.getVisibility() == View.VISIBLE) {
            return canListViewScrollUp(list);
        } else {
            return false;
        }
    }

    private static boolean canListViewScrollUp(ListView listView) {
        // Direction -1 asks whether the list can still scroll toward its top. The manual check
        // treats the list as scrolled when it is past the first item or the first child sits above
        // the top padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // For ICS and above we can call canScrollVertically() to determine this
            return ViewCompat.canScrollVertically(listView, -1);
        } else {
            // Pre-ICS we need to manually check the first visible item and the child view's top
            // value
            return listView.getChildCount() > 0 &&
                    (listView.getFirstVisiblePosition() > 0
                            || listView.getChildAt(0).getTop() < listView.getPaddingTop());
        }
    }
}
