/*
 * Shows the replies to a post as list rows, each with text, author name and picture, time, an
 * optional image and a spread toggle with its count. getView binds rows through a recycled
 * ViewHolder and, near the bottom of the list, asks the inherited loader for the next page, which
 * reply_count can cap. Replies not yet saved are shown from their local bitmap with a spinner in
 * place of the time, while saved ones load their photo URL through Glide. Click listeners find the
 * row's post from the clicked view and start profile, full-screen image, spam report or spread
 * actions; the context menu stores its post in contextMenuData for onContextItemSelected.
 */
package com.evdedex.adapters;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdedex.data.OmnioFile;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.UnsavedReply;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleyParseRequest;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.FullScreenImageActivity;
import com.evdedex.ui_extra.ReportSpamDialog;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioLocationCache;
import com.evdedex.utility.PrettifyInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;

import in.agora.R;

import java.util.ArrayList;

public class ReplyListAdapter extends OmnioAdapter<OmnioPost> {

    //The number of actual replies; once the adapter holds this many, no further pages are loaded.
    // By default it is not set
    int reply_count = Integer.MAX_VALUE;
    /**
     * Clears the end flag when the known count is at least the rows held: reply_count 12 with 10
     * rows resumes paging, and has_more_data still stops it once the rows reach 12.
     */
    public void setReplyCount(int r_count){
        reply_count = r_count;
        if(reply_count >= getCount()) reached_end_of_data = false;
    }

    /**
     * Clearing the end flag first lets loadNextPage run even after it had been set.
     */
    public void forceLoadNextPage(){
        reached_end_of_data = false;
        loadNextPage();
    }

    @Override
    public boolean has_more_data() {
        //If we have reached reply_count, we don't need to go further
        if(getCount() >= reply_count) return false;
        // Below reply_count the inherited end flag decides; with the default Integer.MAX_VALUE the
        // cap never applies.
        return super.has_more_data();
    }

    private View.OnClickListener userNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list position counts header views, so subtracting them gives the adapter index:
            // with one header, list position 3 is item 2.
            int position = list.getPositionForView(v) - list.getHeaderViewsCount();
            OmnioPost post = getItem(position);
            UserProfileActivity.startActivity(activity, post.getUser());
        }
    };

    private View.OnClickListener spreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.sendEvent("Reply List Item", "buttonpressed", "spread");

            OmnioPost post = getDataItem(v);
            // The count and the flag change locally before the cloud call, so the row updates at
            // once without waiting for a response.
            if(post.getSpreadByUser()){
                post.decrementSpread();
                CloudCalls.unSpread(post.getObjectId());
                post.setSpreadByUser(false);
            }
            else{
                post.incrementSpread();
                // Spreading also sends the location from OmnioLocationCache; unspreading sends
                // only the object id.
                CloudCalls.spread(post.getObjectId(), OmnioLocationCache.getApplicableLocation(activity));
                post.setSpreadByUser(true);
            }
            {
                // The holder comes from the clicked view's tag, which getView sets only on
                // promoteBox, the view this listener is attached to.
                ViewHolder holder = (ViewHolder) v.getTag();
                updateSpreadDisplay(post, holder.spreadIcon, holder.spreadView);
            }
        }
    };

    private View.OnClickListener spamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            OmnioPost post = getDataItem(v);
            ReportSpamDialog.show(post.getObjectId(), activity);
        }
    };

    private View.OnCreateContextMenuListener extraContextMenuCreator = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                                        ContextMenu.ContextMenuInfo menuInfo) {
            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "extra");
            // Kept so that onContextItemSelected knows which reply the menu was opened for.
            contextMenuData = getDataItem(v);
            activity.getMenuInflater().inflate(R.menu.listitem_reply_popup, menu);
        }
    };

    /**
     * Uses only the clicked view, so it holds no adapter reference; a click opens that view's
     * context menu.
     */
    private static View.OnClickListener contextMenuOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.showContextMenu();
        }
    };

    ImageLoader mImageLoader;
    public ReplyListAdapter(    Activity context, String cloudFunction, String parseLabel){
        super(context, R.layout.listitem_post, cloudFunction, parseLabel, new TypeToken<VolleyParseRequest.ResultObject<ArrayList<OmnioPost>>>(){}.getType());
        // Volley image loader used for the profile pictures shown through NetworkImageView.
        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OmnioPost reply = getItem(position);
        // Prefetches when one of the last nine rows is drawn: with 30 rows, positions 21 to 29
        // call loadNextPage.
        if (position > getCount() - 10 && has_more_data()) loadNextPage();

        ViewHolder holder;
        // New rows wire their listeners once; recycled rows keep them and only rebind data below.
        if(convertView == null){
            convertView = View.inflate(activity, R.layout.listitem_reply, null);
            holder                      = new ViewHolder();
            holder.contentView          = (TextView) convertView.findViewById(R.id.postitem_posttext);
            holder.usernameView         = (TextView) convertView.findViewById(R.id.postitem_persontext);
            holder.timeView             = (TextView) convertView.findViewById(R.id.postitem_timetext);
            holder.progressBar          = (ProgressBar) convertView.findViewById(R.id.replyitem_savingspinner);
            holder.spreadView           = (TextView) convertView.findViewById(R.id.postitem_promotebutton);
            holder.spreadIcon           = (ImageView) convertView.findViewById(R.id.postitem_promoteicon);
            holder.profilePictureView   = (NetworkImageView) convertView.findViewById(R.id.postitem_profileimage);
            holder.promoteBox           =  convertView.findViewById(R.id.postitem_promotebox);
            holder.spamButton           = convertView.findViewById(R.id.postitem_spambutton);
            holder.imageView            = (ImageView) convertView.findViewById(R.id.postitem_image);

            holder.usernameView.setOnClickListener(userNameClickListener);
            holder.profilePictureView.setOnClickListener(userNameClickListener);
            holder.promoteBox.setOnClickListener(spreadClickListener);
            holder.spamButton.setOnClickListener(spamClickListener);
            holder.imageView.setOnClickListener(imageClickListener);

            // spreadClickListener reads this tag to redraw the spread icon and count.
            holder.promoteBox.setTag(holder);
            holder.profilePictureView.setErrorImageResId(R.drawable.ic_action_person_inv_50);
            holder.profilePictureView.setDefaultImageResId(R.drawable.ic_action_person_inv_50);

            convertView.setTag(holder);
        }
        else{
            holder = (ViewHolder) convertView.getTag();
        }
        // Each branch sets spinner, time and image visibility both ways, since a recycled row may
        // still show the previous reply's state.
        if(reply instanceof UnsavedReply){
            final UnsavedReply unsavedReply = (UnsavedReply) reply;

            // A saved reply shows its time; until then a spinner takes its place.
            if(unsavedReply.getSavedStatus()){
                holder.progressBar.setVisibility(View.GONE);
                holder.timeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(PrettifyInfo.dateString(reply.getCreatedAt()));
            }
            else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.timeView.setVisibility(View.GONE);
            }

            if(unsavedReply.getBitmap() != null){
                // Clearing cancels any Glide load still pending from the recycled row, so it
                // cannot replace the local bitmap later.
                Glide.clear(holder.imageView);
                holder.imageView.setImageBitmap(unsavedReply.getBitmap());
                holder.imageView.setVisibility(View.VISIBLE);
            }
            else{
                Glide.clear(holder.imageView);
                holder.imageView.setVisibility(View.GONE);
            }

        }
        else{
            holder.progressBar.setVisibility(View.GONE);
            holder.timeView.setVisibility(View.VISIBLE);
            holder.timeView.setText(PrettifyInfo.dateString(reply.getCreatedAt()));
            final OmnioFile image = reply.getPhotoFile();
            if(image != null){
                // Loads the photo URL center-cropped, with the divider color as a placeholder
                // while it loads.
                Glide.with(activity).load(image.getURL()).centerCrop().placeholder(R.color.omnio_list_divider).crossFade().into(holder.imageView);

                holder.imageView.setVisibility(View.VISIBLE);
            }
            else{
                Glide.clear(holder.imageView);
                holder.imageView.setVisibility(View.GONE);
            }
        }

        holder.contentView.setText(reply.getText());
        // NetworkImageView shows the default person icon set above when the URL is null, and the
        // error icon when loading fails.
        holder.profilePictureView.setImageUrl(reply.getPostCreatorPicURL(), mImageLoader);
        holder.usernameView.setText(reply.getPostCreatorName());

        updateSpreadDisplay(reply, holder.spreadIcon, holder.spreadView);
        return convertView;
    }

    /**
     * Shows the count only when it is above zero, otherwise a single space; the icon, its tint and
     * bold text mark whether the current user has spread the reply.
     */
    private static void updateSpreadDisplay(OmnioPost reply, ImageView spreadIcon, TextView spreadView){
        int spreadCount = reply.getSpread();
        if(spreadCount > 0) spreadView.setText(Integer.toString(spreadCount));
        else spreadView.setText(" ");

        if(reply.getSpreadByUser()) {
            spreadIcon.setImageResource(R.drawable.ic_action_important);
            spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.holo_orange_light));
            spreadView.setTypeface(null, Typeface.BOLD);
        } else {
            spreadView.setTypeface(null, Typeface.NORMAL);
            spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.black));
            spreadIcon.setImageResource(R.drawable.ic_action_not_important);
        }
    }

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "image");
            OmnioPost reply = getDataItem(v);

            // Unsaved replies open their local bitmap; saved ones open only if they have a photo
            // file.
            if(reply instanceof UnsavedReply){
                UnsavedReply unsavedReply = (UnsavedReply) reply;
                FullScreenImageActivity.startActivity(activity, unsavedReply.getBitmap());
            }
            else{
                OmnioFile image =  reply.getPhotoFile();
                if(image != null)
                    FullScreenImageActivity.startActivity(activity, image);
            }
        }
    };

    OmnioPost contextMenuData;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the report-spam item is handled here; any other item returns false so other
        // handlers may take it.
        switch(item.getItemId()){
            case R.id.listitem_reply_reportspam:
                AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "spam");
                ReportSpamDialog.show(contextMenuData.getObjectId(), activity);
                return true;
        }
        return false;
    }

    /**
     * Row views looked up once per inflated row and kept in its tag.
     */
    private static class ViewHolder{
        public TextView contentView;
        public TextView timeView;
        public TextView usernameView;
        public ProgressBar progressBar;

        public TextView spreadView;
        public ImageView spreadIcon;
        public View promoteBox;

        public View spamButton;

        public ImageView imageView;

        private NetworkImageView profilePictureView;
    }
}
