/*
 * Reuses PostListAdapter's post rows on the profile screen, placing each inside a wrapper layout.
 * The inner row is added at index 0 of the wrapper with an 8 dp margin on each side. Recycled
 * wrappers are rebound by passing their inner card view back to the parent adapter.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import in.agora.R;

public class MyProfilePostListAdapter extends PostListAdapter {

    int dpAsPixels;

    public MyProfilePostListAdapter(Activity activity,
                                    String classUrl, String tag) {
        super(activity, classUrl, tag);
        Resources r = activity.getResources();

        // Converts 8 dp to pixels and rounds to nearest. At density 2.0 this gives 16.0 + 0.5, cut
        // to 16, and at density 1.5 it gives 12.5, cut to 12.
        float px = 8 * (r.getDisplayMetrics().density);
        dpAsPixels = (int) (px + 0.5f);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View wrapper;
        if (convertView != null) {
            // The wrapper is reused as is. Only the inner card view is handed to the parent to
            // rebind, and the return value is ignored.
            super.getView(position, convertView.findViewById(R.id.card_view), parent);
            wrapper = convertView;
        } else {
            wrapper = View.inflate(activity, R.layout.myprofile_listitem_wrapper, null);
            // With no view to recycle, the parent inflates and binds a new post row, which is then
            // placed inside the new wrapper.
            convertView = super.getView(position, convertView, parent);
            RelativeLayout relLayout = (RelativeLayout) convertView
                    .findViewById(R.id.postitem_container);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(dpAsPixels, 0, dpAsPixels, 0);
            ((ViewGroup) wrapper).addView(convertView, 0, lp);
        }

        return wrapper;
    }

}
