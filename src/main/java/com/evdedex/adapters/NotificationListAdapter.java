/*
 * Lists notifications, choosing a row layout by each notification's type string. getItemViewType
 * maps the type to its index in OmnioNotification.TYPES, with one extra index for types not in
 * that array. getView then builds or reuses a share-style holder for index 4, a normal holder for
 * indexes 0 to 3 and 5 to 7, and an untagged empty layout for any other index.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.evdedex.adapters.ViewHolders.PullNotificationNormal;
import com.evdedex.adapters.ViewHolders.PullNotificationShare;
import com.evdedex.data.OmnioNotification;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class NotificationListAdapter extends OmnioAdapter<OmnioNotification> {

    ImageLoader mImageLoader;

    public NotificationListAdapter(Activity context, String classUrl, String tag) {
        // The layout id passed here is not used by the getView below, which gets its rows from the
        // holders.
        super(context, R.layout.listitem_post, classUrl, tag, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioNotification>>>() {
        }.getType());
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    public int getViewTypeCount() {
        // The extra slot is for notifications whose type matches no entry in TYPES.
        return OmnioNotification.TYPES.length+1;
    }

    /**
     * Linear scan: a type equal to TYPES[2] gives 2, and a type that matches nothing, including a
     * null type, gives TYPES.length.
     */
    public int getItemViewType(int position)   {
        int type = 0;
        for (String notiType : OmnioNotification.TYPES) {
            if (notiType.equals(getItem(position).type)) {
                break;
            }
            type += 1;
        }
        return type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OmnioNotification noti = getItem(position);
        // Index into OmnioNotification.TYPES; unknown types get the last index
        int type = getItemViewType(position);
        if (position > getCount() - LIST_END_BUFFER && has_more_data()) {
            loadNextPage();
        }

        // Because the view type is reported per position, a recycled convertView always comes from
        // the same index, so the holder cast in the else branch matches.
        if (convertView == null) {
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                    PullNotificationNormal normalholder = new PullNotificationNormal(activity);
                    normalholder.onBindViewHolder(noti);
                    convertView = normalholder.rootView;
                    convertView.setTag(normalholder);
                    break;
                case 4:
                    PullNotificationShare linkholder = new PullNotificationShare(activity);
                    linkholder.onBindViewHolder(noti);
                    convertView = linkholder.rootView;

                    convertView.setTag(linkholder);
                    break;
                default:
                    // Rows of any other index use a blank layout with no holder, so they show
                    // nothing for the notification.
                    convertView = View.inflate(activity, R.layout.listitem_empty, null);
                    break;
            }
        } else {
            // We are able to re-use the existing view. Get the view holder
            // back.
            switch (type) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                    PullNotificationNormal normalholder = (PullNotificationNormal) convertView.getTag();
                    normalholder.onBindViewHolder(noti);

                    break;
                case 4:
                    PullNotificationShare linkholder = (PullNotificationShare) convertView.getTag();
                    linkholder.onBindViewHolder(noti);
                    break;
                // The blank layout has nothing to bind, and its recycled view is returned as is.
                default:
                    break;
            }
        }

        return convertView;
    }
}
