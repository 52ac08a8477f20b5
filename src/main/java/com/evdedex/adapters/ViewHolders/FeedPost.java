/*
 * Holds the views of one post row and handles its buttons: spread, reply, share, the extra menu,
 * favorite, location, space, image and author. The constructor inflates the layout, finds the
 * child views and attaches listeners that are shared static objects; each view's tag points back
 * to its holder, so a listener finds the holder and reads the post bound most recently.
 * onBindViewHolder must run before any click, because every handler reads the post field it sets;
 * binding a new post to a recycled holder just replaces that field. Spread and favorite taps
 * change the local post or space at once, then send the matching cloud call. The expanded flag
 * changes wiring and display for a post shown on its own screen.
 */
package com.evdedex.adapters.ViewHolders;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.adapters.HubListAdapter;
import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.ParseCloudAdapter;
import com.evdedex.adapters.UserListAdapter;
import com.evdedex.create.CreatePostActivity;
import com.evdedex.data.OmnioFile;
import com.evdedex.data.OmnioHub;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.OmnioUser;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.network.VolleySingleton;
import com.evdedex.profile.UserProfileActivity;
import com.evdedex.ui.FullScreenImageActivity;
import com.evdedex.ui.HubActivity;
import com.evdedex.ui.PostActivity;
import com.evdedex.ui.TeleportActivity;
import com.evdedex.ui_extra.ReportSpamDialog;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.OmnioLocationCache;
import com.evdedex.utility.OptimizelyHelper;
import com.evdedex.utility.PrettifyInfo;
import com.evdedex.utility.ShareUtilities;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.Glide;
import com.parse.ParseUser;

import in.agora.R;

/*
    Here we declare our views and handle on click events for each view (spread, reply, share, report, etc.).
 */
@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public class FeedPost implements OmnioAdapter.OmnioViewHolder<OmnioPost> {

    // Used to inflate the layout, register context menus, start activities and show toasts;
    // handlers reach it through the holder.
    Activity activity;
    private View rootView;
    public TextView contentView;
    private TextView usernameView;
    public View locationView;
    private ImageView locationBalloon;
    public TextView locationTextView;
    private TextView timeView;
    public TextView spreadView;
    private ImageView spreadIcon;
    public TextView teleportText;
    public TextView karmaText;
    public TextView replyView;
    public ImageView imageView;
    private NetworkImageView profilePictureView;
    public View userProfileBox;
    public TextView hubView;
    private LinearLayout hubheader;
    public View extraMenu;
    public View shareMenu;
    public CompoundButton hubitem_favorite;
    private View hubItemDivider;
    // Set by onBindViewHolder and read by every handler through the view tag; before the first
    // bind it is null.
    OmnioPost post;

    // When false, bind hides the space header, and the ban-user menu item may be shown to the
    // space's creator.
    public boolean displayHub = true;
    private int max_height_pixel;
    // True for an expanded post: content and reply taps are not wired, the text is not capped, the
    // favorite button can show, and subscribe items are offered in the menu.
    private boolean showExpanded = false;
    private final static int IMAGE_VIEW_MAX_HEIGHT_DP = 240;
    ImageLoader mImageLoader;
    // Pulse played on the spread icon when the user spreads a post under spread variant 1.
    ObjectAnimator scaleAnimation;

    public FeedPost(Activity activity, int resID, boolean expanded) {
        this.activity = activity;
        this.showExpanded = expanded;
        // Inflated with no parent; the list adapter places the returned root view.
        rootView = View.inflate(activity, resID, null);
        // Get all the views
        contentView = (TextView) rootView.findViewById(R.id.postitem_posttext);
        usernameView = (TextView) rootView.findViewById(R.id.postitem_persontext);
        locationView = rootView.findViewById(R.id.postitem_locationbox);
        locationBalloon = (ImageView) rootView.findViewById(R.id.postitem_locationballoon);
        locationTextView = (TextView) rootView.findViewById(R.id.postitem_locationtext);
        timeView = (TextView) rootView.findViewById(R.id.postitem_timetext);
        spreadView = (TextView) rootView.findViewById(R.id.postitem_promotebutton);
        spreadIcon = (ImageView) rootView.findViewById(R.id.postitem_promoteicon);
        teleportText = (TextView) rootView.findViewById(R.id.postitem_teleporttext);
        karmaText = (TextView) rootView.findViewById(R.id.postitem_karmatext);
        replyView = (TextView) rootView.findViewById(R.id.postitem_replybutton);
        imageView = (ImageView) rootView.findViewById(R.id.postitem_image);
        profilePictureView = (NetworkImageView) rootView.findViewById(R.id.postitem_profileimage);
        userProfileBox = rootView.findViewById(R.id.postitem_userbox);
        hubView = (TextView) rootView.findViewById(R.id.postitem_hubtext);
        hubheader = (LinearLayout) rootView.findViewById(R.id.postitem_hubheader);
        extraMenu = rootView.findViewById(R.id.postitem_reportbutton);
        shareMenu = rootView.findViewById(R.id.postitem_sharebutton);
        hubitem_favorite = (CompoundButton) rootView.findViewById(R.id.hubitem_favorite);
        hubItemDivider = rootView.findViewById(R.id.divider0);
        // Enable context menu
        activity.registerForContextMenu(shareMenu);
        activity.registerForContextMenu(extraMenu);

        // Only collapsed rows open the post when the text or reply count is tapped; expanded
        // holders leave these two views without click listeners.
        if (!expanded) {
            contentView.setOnClickListener(replyClickListener);
            replyView.setOnClickListener(replyClickListener);
        }
        spreadView.setOnClickListener(spreadClickListener);
        spreadView.setOnLongClickListener(spreadLongClickListener);
        userProfileBox.setOnClickListener(userNameClickListener);
        // Replaces the activity as this view's menu creator, so the extra menu is built per post
        // with edit, ban and subscribe items set for it.
        extraMenu.setOnCreateContextMenuListener(extraContextMenuCreator);
        imageView.setOnClickListener(imageClickListener);
        locationView.setOnClickListener(locationClickListener);
        hubView.setOnClickListener(hubClickListener);
        // A plain tap opens the same context menu a long press would.
        extraMenu.setOnClickListener(contextMenuOnClick); // Because we have context menus
        hubitem_favorite.setOnClickListener(favoriteClickListener);
        shareMenu.setOnClickListener(shareClickListener);
        // The icon forwards taps and long presses to spreadView, so both run the same listeners
        // with spreadView's tag.
        spreadIcon.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                spreadView.performClick();
            }
        });

        spreadIcon.setOnLongClickListener(new View.OnLongClickListener(){
            @Override
            public boolean onLongClick(View view) {
                spreadView.performLongClick();
                return true;
            }
        });


        // Each view carries this holder as its tag.
        spreadView.setTag(this);
        replyView.setTag(this);
        contentView.setTag(this);
        rootView.setTag(this);
        extraMenu.setTag(this);
        // imageView uses a keyed tag, leaving its plain tag free for Glide, which keeps its
        // request there; imageClickListener reads the same key.
        imageView.setTag(R.id.imageView, this);
        userProfileBox.setTag(this);
        locationView.setTag(this);
        hubView.setTag(this);
        hubitem_favorite.setTag(this);
        shareMenu.setTag(this);

        // Same placeholder while the avatar loads and when it fails.
        profilePictureView.setErrorImageResId(R.drawable.ic_action_person_inv_50);
        profilePictureView.setDefaultImageResId(R.drawable.ic_action_person_inv_50);

        mImageLoader = VolleySingleton.getInstance(activity).getImageLoader();

        {/* Scaling animation variable for the spread button*/
            // Scales the icon to twice its size; with one repeat in REVERSE mode it grows and then
            // returns, giving one pulse per start.
            PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat(View.SCALE_X, 2.0f);
            PropertyValuesHolder pvhY  = PropertyValuesHolder.ofFloat(View.SCALE_Y, 2.0f);

            scaleAnimation = ObjectAnimator.ofPropertyValuesHolder(spreadIcon, pvhX, pvhY);
            scaleAnimation.setRepeatCount(1);
            scaleAnimation.setRepeatMode(ValueAnimator.REVERSE);
        }
        // Converts 240 dp to pixels; for example, a density of 2.0 gives 480 pixels.
        max_height_pixel = (int)(IMAGE_VIEW_MAX_HEIGHT_DP*activity.getResources().getDisplayMetrics().density);
    }


    // Uses the default list layout and caps the text at 8 lines; bind lifts the cap only for
    // expanded holders.
    public FeedPost(Activity activity, boolean expanded) {
        this(activity, R.layout.listitem_post, expanded);
        contentView.setMaxLines(8);
    }

    // Used by the reply handler as the starting rectangle of the scale-up animation.
    public View getRootView() {
        return rootView;
    }


    @Override
    public void onBindViewHolder(OmnioPost myPost) {
        // Stored first so that handlers attached in the constructor act on this post from now on.
        post = myPost;
        contentView.setText(myPost.getText());
        usernameView.setText(myPost.getPostCreatorName());
        // The trailing dot separates karma from the next field on the same line.
        karmaText.setText(myPost.getPostCreatorKarmaString() + " ·");
        teleportText.setText(myPost.getContextString());
        profilePictureView.setImageUrl(myPost.getPostCreatorPicURL(), mImageLoader);

        String hubName = myPost.getHubName();
        // The header shows only when hub display is on and the post has a name; if setting the
        // text throws, the header is hidden as if there were no space.
        if (displayHub && hubName != null) {
            try {
                hubView.setText(hubName);
                hubheader.setVisibility(View.VISIBLE);
                hubItemDivider.setVisibility(View.VISIBLE);
            } catch (Exception e){
                hubheader.setVisibility(View.GONE);
                hubItemDivider.setVisibility(View.GONE);
            }
        } else {
            hubheader.setVisibility(View.GONE);
            hubItemDivider.setVisibility(View.GONE);
        }

        // Both branches set color, enabled state and tint, because a recycled holder may still
        // carry the previous post's styling; clearing the filter removes an earlier blue tint.
        if (myPost.isLocationClickable()) {
            int color = locationTextView.getResources().getColor(android.R.color.holo_blue_dark);
            locationView.setEnabled(true);
            locationTextView.setTextColor(color);
            locationBalloon.setColorFilter(color);
        } else {
            locationTextView.setTextColor(locationTextView.getResources().getColor(android.R.color.tertiary_text_dark));
            locationView.setEnabled(false);
            locationBalloon.setColorFilter(null);
        }

        // A negative distance means none is shown. A distance plus a display string gives the
        // distance, a newline, then the string; only the string gives just the string; neither
        // leaves the text null, so the box is empty.
        String locationText = null;
        if (myPost.getDistance() >= 0)
            locationText = PrettifyInfo.distanceString(myPost.getDistance());
        if (myPost.locationBoxDisplayString() != null){
            if (locationText == null)
                locationText = "";
            else
                locationText = locationText + "\n";
            locationText = locationText + myPost.locationBoxDisplayString();
        }
        locationTextView.setText(locationText);

        timeView.setText(PrettifyInfo.dateString(myPost.getCreatedAt()));

        // Binding never pulses the icon; only a spread tap passes true.
        updateSpreadDisplay(myPost, false); // No animation while binding.

        OmnioFile photo = myPost.getPhotoFile();
        if (photo != null) {
            // Center-cropped, with the divider color as placeholder and a cross-fade when the
            // photo arrives.
            Glide.with(activity).load(photo.getURL())
                    .centerCrop().placeholder(R.color.omnio_list_divider).crossFade().into(imageView);
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Clearing cancels any load started for the previously bound post, so a recycled row
            // does not show a stale photo.
            Glide.clear(imageView);
            imageView.setVisibility(View.GONE);
        }

        int replies = myPost.getNoReplies();
        replyView.setText(Integer.toString(replies));

        // Nothing here runs for collapsed holders, so the favorite button keeps whatever
        // visibility its layout gives it.
        if (showExpanded) {
            // A post without a space has nothing to favorite.
            hubitem_favorite.setVisibility(myPost.getHub() != null ? View.VISIBLE : View.GONE);
            if (myPost.getHub() != null) {
                // Syncs the button's checked state with the space's current favorite flag.
                HubListAdapter.setFavoriteState(myPost.getHub(), null, hubitem_favorite);
            }
            contentView.setMaxLines(Integer.MAX_VALUE);
        }
    }

    // Writes the count and sets icon, tint and typeface for the active spread variant;
    // ok_to_animate only matters for variant 1.
    public void updateSpreadDisplay(OmnioPost myPost, boolean ok_to_animate) {
        // Display spread counts
        int spreads = myPost.getSpread();
        // Zero or negative counts both display as 0; for example, -1 shows 0.
        if (spreads > 0)
            spreadView.setText(Integer.toString(spreads));
        else
            spreadView.setText("0");
        /* Set the icon based on spread variant*/
        switch (OptimizelyHelper.SpreadVariant.get()) {
            // Unknown variants fall through to case 0 and leave the icon as the layout defines it.
            default:
            case 0:
                break;
            // The icon changes with the user's spread state: an orange, bold, optionally pulsing
            // icon when spread, a black one otherwise.
            case 1:
                if (myPost.getSpreadByUser()) {
                    spreadIcon.setImageResource(R.drawable.ic_action_important);
                    spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.holo_orange_light));
                    if (ok_to_animate)
                        scaleAnimation.start();
                    spreadView.setTypeface(null, Typeface.BOLD);
                } else{
                    spreadView.setTypeface(null, Typeface.NORMAL);
                    spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.black));
                    spreadIcon.setImageResource(R.drawable.ic_action_not_important);
                }
                break;
            // The icon stays the same; only its tint and the count's weight change with the user's
            // spread state.
            case 2:
                    spreadIcon.setImageResource(R.drawable.ic_action_collapse);
                    if (myPost.getSpreadByUser()) {
                        spreadView.setTypeface(null, Typeface.BOLD);
                        spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.holo_orange_light));
                    }
                    else {
                        spreadView.setTypeface(null, Typeface.NORMAL);
                        spreadIcon.setColorFilter(spreadIcon.getResources().getColor(android.R.color.black));
                    }
                break;
        }
    }

    // Shared by all holders because it only acts on the view it is given.
    private static View.OnClickListener contextMenuOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            view.showContextMenu();
        }
    };

    // Toggles the spread locally and then sends the cloud call without waiting. For example, a
    // count of 3 not spread by the user becomes 4, is marked spread and, under variant 1, pulses.
    private static View.OnClickListener spreadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "spread");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            // Toggle spread and update count
            if(myPost.getSpreadByUser()) {
                myPost.decrementSpread();
                CloudCalls.unSpread(myPost.getObjectId());
                myPost.setSpreadByUser(false);
            } else {
                myPost.incrementSpread();
                CloudCalls.spread(myPost.getObjectId(),
                        OmnioLocationCache.getApplicableLocation(holder.activity));
                myPost.setSpreadByUser(true);
            }
            holder.updateSpreadDisplay(myPost, true);
        }
    };

    // Builds a user list bound to the cloud function for this post's spreaders and starts the
    // first load before the dialog opens. The label includes the post id, so each post gets its
    // own label. Returns true so a long-press caller reports the event as handled.
    public static boolean showSpreaders(Activity activity, OmnioPost myPost){
        final OmnioAdapter<OmnioUser> userAdapter = new UserListAdapter(activity, "getUsersWhoSpreadThisPost", "getUsersWhoSpreadThisPost" + myPost.getObjectId());
        final CloudCodeParams params = new CloudCodeParams();
        params.setSpreadsPostId(myPost.getObjectId());
        userAdapter.loadFreshData(params);

        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title("Spread by")
                .adapter(userAdapter, null)
                .positiveText(android.R.string.ok)
                .build();

        final ListView listView = dialog.getListView();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated against the list so its layout parameters fit, without attaching it yet;
        // addFooterView attaches it.
        View footerView = inflater.inflate(R.layout.omnio_list_footer, listView, false);

        final View list_footer = footerView.findViewById(R.id.omnio_list_footer);
        final View list_footer_spinner = footerView.findViewById(R.id.footer_spinner);

        // While more pages remain, a spinner shows; once has_more_data() is false, the end-of-list
        // footer replaces it.
        if(userAdapter.has_more_data()) {
            list_footer.setVisibility(View.GONE);
            list_footer_spinner.setVisibility(View.VISIBLE);
        } else {
            list_footer.setVisibility(View.VISIBLE);
            list_footer_spinner.setVisibility(View.GONE);
        }

        // Re-evaluates the footer after each load finishes, since the state checked above is from
        // before the first page arrived.
        userAdapter.addOnCloudLoadListener(new ParseCloudAdapter.OnCloudLoadListener() {
            @Override
            public void onLoaded(int num_objects, Exception e, int tid) {
                if(userAdapter.has_more_data()) {
                    list_footer.setVisibility(View.GONE);
                    list_footer_spinner.setVisibility(View.VISIBLE);
                } else {
                    list_footer.setVisibility(View.VISIBLE);
                    list_footer_spinner.setVisibility(View.GONE);
                }
            }
        });

        // The footer is added before setAdapter, which older Android list views require.
        listView.addFooterView(footerView);
        listView.setAdapter(userAdapter);
        userAdapter.setList(listView);


        dialog.show();
        return true;
    }

    private static View.OnLongClickListener spreadLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // The tag comes from spreadView, including long presses forwarded from the icon.
            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;

            return showSpreaders(holder.activity, myPost);
        }
    };

    // Toggles the space's favorite flag locally, sends the cloud call and shows a toast, then
    // redraws the button. It expects a space on the post, as bind shows this button only when
    // there is one.
    private static View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Hub List Item", "buttonpressed", "favorite");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            OmnioHub hub = myPost.getHub();
            // Toggle favorite and update the button
            if(hub.getFavorite()) {
                hub.setFavorite(false);
                CloudCalls.unFavorite(hub.getObjectId());
                Toast toast = Toast.makeText(holder.activity, holder.activity.getResources().getString(R.string.toast_removespread), Toast.LENGTH_SHORT);
                toast.show();
            } else {
                hub.setFavorite(true);
                CloudCalls.favorite(hub.getObjectId(),OmnioLocationCache.getApplicableLocation(holder.activity));
                Toast toast = Toast.makeText(holder.activity, holder.activity.getResources().getString(R.string.toast_addspread), Toast.LENGTH_SHORT);
                toast.show();
            }
            HubListAdapter.setFavoriteState(hub, null, holder.hubitem_favorite);
        }
    };

    // On Android 4.1 and later, opens the post screen with a scale-up animation that starts from
    // the row's full bounds (0, 0, width, height); older versions start it without options.
    private static View.OnClickListener replyClickListener = new View.OnClickListener() {
        @Override
        @SuppressLint("NewApi")
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "reply");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                View rowView = holder.getRootView();
                Intent i = PostActivity.getStartActivityIntent(holder.activity, myPost);
                Bundle bundle = ActivityOptions.makeScaleUpAnimation(rowView, 0, 0, rowView.getWidth(), rowView.getHeight()).toBundle();
                holder.activity.startActivity(i, bundle);
            } else {
                PostActivity.startActivity(holder.activity, myPost);
            }


        }
    };

    // Opens the profile of the post's author.
    private static View.OnClickListener userNameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "user");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            UserProfileActivity.startActivity(holder.activity, myPost.getUser());
        }
    };

    // Opens the post's space; a post without one does nothing.
    private static View.OnClickListener hubClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "hub");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            OmnioHub hub = myPost.getHub();
            if (hub!=null)
                HubActivity.startActivity(holder.activity, hub);
        }
    };

    // The box is disabled for non-clickable posts, and the check here also stops the map from
    // opening for them.
    private static View.OnClickListener locationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "location");

            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            if (myPost.isLocationClickable())
                TeleportActivity.startPlaceMapActivity(holder.activity,myPost.locationBoxDisplayString(),myPost.locationBoxClickLocation());
        }
    };

    // Builds the extra menu for the post that is bound at the moment the menu opens. Edit appears
    // for the author's own post, and ban appears only when the space header is hidden and the
    // current user created the space. Every item, however it became visible, is routed to
    // onContextItemSelected.
    private static View.OnCreateContextMenuListener extraContextMenuCreator = new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "extra");

            final FeedPost holder = (FeedPost) v.getTag(); // Here we get the viewholder
            final OmnioPost contextMenuData = holder.post;
            holder.activity.getMenuInflater().inflate(R.menu.listitem_post_popup, menu);
            //Set the edit menu item as visible if the post belongs to the current user
            if(contextMenuData.getUser() != null && contextMenuData.getUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()))
                menu.findItem(R.id.listitem_menu_editpost).setVisible(true);
            if (!holder.displayHub && contextMenuData.getHub() != null && contextMenuData.getHub().getCreator() != null && ParseUser.getCurrentUser().getObjectId().equals(contextMenuData.getHub().getCreator().getObjectId()))
                menu.findItem(R.id.menu_ban_user).setVisible(true);
            for (int i = 0; i < menu.size(); i++) {
                MenuItem currentItem = menu.getItem(i);
                currentItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Reads holder.post when the item is clicked, not when the menu is built.
                        return onContextItemSelected(item, holder.activity, holder.post);
                    }
                });
            }
            // Subscribe options appear only for expanded posts; the post's subscribed flag decides
            // which of the two shows.
            if(holder.showExpanded)
                if (contextMenuData.getSubscribedByUser())
                    menu.findItem(R.id.menu_post_unsubscribe).setVisible(true);
                else
                    menu.findItem(R.id.menu_post_subscribe).setVisible(true);
        }
    };

    /**
     * Perform action when a popup menu item is selected
     *
     * @param item The selected MenuItem
     * @return True if the item was handled
     */
    public static boolean onContextItemSelected(MenuItem item, Activity activity, OmnioPost contextMenuData) {

            // Returns false for unknown item ids so other handlers can take them; each case
            // handled here returns true.
            switch (item.getItemId()) {
                case R.id.listitem_menu_share:
                    AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "share");
                    ShareUtilities.shareContent(contextMenuData, activity);
                    break;
                case R.id.listitem_menu_editpost:
                    AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "edit");
                    // Posts that are not editable get a toast instead of the editor.
                    if(contextMenuData.isEditable()) {
                        CreatePostActivity.startEditPostActivity(activity, contextMenuData, 1212);
                    } else {
                        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_cannot_edit_post), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    break;
                case R.id.listitem_menu_reportspam:
                    AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "spam");
                    ReportSpamDialog.show(contextMenuData.getObjectId(),activity);
                    break;
                case R.id.menu_ban_user:
                    CloudCalls.banMemberFromPosting(contextMenuData.getHub(), contextMenuData.getUser());
                    break;
                case R.id.menu_post_subscribe:
                    CloudCalls.subscribeToPost(contextMenuData.getObjectId());
                    // Setting the local flag makes the next menu for this post offer the opposite
                    // action without a refetch.
                    contextMenuData.setSubscribedByUser(true);
                    Toast.makeText(activity, "Subscribed to updates", Toast.LENGTH_SHORT).show();
                    break;
                case R.id.menu_post_unsubscribe:
                    CloudCalls.unSubscribeFromPost(contextMenuData.getObjectId());
                    contextMenuData.setSubscribedByUser(false);
                    Toast.makeText(activity, "Unsubscribed from updates", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    return false;
            }

        return true;
    }

    private static View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            AnalyticsManager.sendEvent("Post List Item", "buttonpressed", "image");

            // Read through the keyed tag, matching how the constructor tagged imageView.
            FeedPost holder = (FeedPost) view.getTag(R.id.imageView); // Here we get the viewholder
            OmnioPost myPost = holder.post;
            OmnioFile photo = myPost.getPhotoFile();
            // The image view is hidden when there is no photo; this check also covers a tap with
            // no photo.
            if(photo != null){
                FullScreenImageActivity.startActivity(view.getContext(), photo);
            }
        }
    };

    // Shares the bound post directly, unlike the share item in the extra menu, which goes through
    // onContextItemSelected.
    private static View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            FeedPost holder = (FeedPost) view.getTag(); // Here we get the viewholder
            AnalyticsManager.sendEvent("buttonpressed", "share","Replies Screen");
            ShareUtilities.shareContent(holder.post, holder.activity);
        }
    };
}
