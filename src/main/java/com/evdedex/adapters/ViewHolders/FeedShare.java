/*
 * A list row that shows a feed item's title, subtitle, optional image and, for one item type only,
 * a share button. The constructor inflates the row layout, fills the annotated fields through
 * ButterKnife and wires the share button once. onBindViewHolder then refills those same views for
 * each item, so any view it shows or hides must be set explicitly on every call.
 */
package com.evdedex.adapters.ViewHolders;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.evdedex.data.SuperFeed;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.ShareUtilities;
import com.bumptech.glide.Glide;

import in.agora.R;

public class FeedShare {

    public View rootView;
    Activity mActivity;
    @Bind(R.id.title)public TextView title;
    @Bind(R.id.subtitle)public TextView subTitle;
    @Bind(R.id.shareButton)public TextView shareButton;
    @Bind(R.id.image)public ImageView imageView;

    public FeedShare(Activity act){
        rootView= View.inflate(act, R.layout.listitem_simpleshare, null);
        mActivity = act;
        // Binding has to happen here, before shareButton is used below, or the field would still
        // be null.
        ButterKnife.bind(this, rootView);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareUtilities.onShareClick(mActivity);
                AnalyticsManager.sendEvent("share", "newsfeed");
            }
        });
    }

    public void onBindViewHolder(SuperFeed item){
        // A null title or subtitle leaves whatever text the view already holds rather than
        // clearing it.
        if(item.title!=null)title.setText(item.title);

        if(item.subTitle!=null)subTitle.setText(item.subTitle);

        // Only the type at index 1 of SuperFeed.TYPES shows the button; every other type,
        // including a null type, hides it. A null button text keeps the current label.
        if(SuperFeed.TYPES[1].equals(item.type)){
            shareButton.setVisibility(View.VISIBLE);
            if(item.shareButtonText!=null)shareButton.setText(item.shareButtonText);
        }else shareButton.setVisibility(View.GONE);

        if(item.image!=null){
            imageView.setVisibility(View.VISIBLE);
            Glide.with(mActivity).load(item.image.getURL()).centerCrop().placeholder(R.color.omnio_list_divider).crossFade().into(imageView);
        }else{
            // Clearing cancels any pending load for this view, so an image requested for an
            // earlier item cannot appear in a row that now has none.
            Glide.clear(imageView);
            imageView.setVisibility(View.GONE);
        }
    }

}
