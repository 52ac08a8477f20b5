/*
 * Shows one post as a list header above its replies and lets the user send a text or image reply
 * to it. The post comes in as a parcelable argument; when the arguments mark its data as not
 * loaded, onResume starts a refresh that fetches the post again, rebinds the header and passes the
 * reply count to the adapter. Sending adds the reply to the adapter and raises the count at once,
 * then uploads any image before the cloud call that saves the reply. The image picker is built in
 * onActivityCreated, and the saved-state and activity-result callbacks forward to it.
 */
package com.evdedex.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evdedex.adapters.OmnioAdapter;
import com.evdedex.adapters.ReplyListAdapter;
import com.evdedex.adapters.ViewHolders.FeedPost;
import com.evdedex.data.OmnioPost;
import com.evdedex.data.UnsavedReply;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.CloudCodeParams;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.BitmapInputGetter;
import com.evdedex.utility.IndexingHelper;
import com.evdedex.utility.OmnioLocationCache;
import com.facebook.appevents.AppEventsLogger;
import com.parse.ParseFile;
import com.parse.ParseUser;

import in.agora.R;

public class PostActivityFragment extends OmnioFragment {

	ReplyListAdapter adapter;
	private EditText messageBox;
	AppCompatActivity omnioActivity;

	View imageButton;
	View imageCrossButton;
	ImageView replyImageView;
	View replyImageBox;
	SwipeRefreshLayout swipe;

	BitmapInputGetter imageGetter;

	FeedPost holder = null;

	OmnioPost post = null;

	/**
	 * Defaults to true and is overridden by the "dataLoadDone" argument. When false, onResume
	 * starts a fetch and getOmnioAdapter leaves the reply count unset until that fetch returns.
	 */
	boolean postDataLoaded = true;
	/**
	 * Set while a post fetch is in flight so refreshData does not start a second one; it is
	 * cleared on both result and error, so a failed fetch does not block later refreshes.
	 */
	boolean postDataLoading = false; // for synchronization

	/**
	 * Image picked for the next reply; null means a text-only reply. It is cleared by the cancel
	 * button and after each send.
	 */
	Bitmap selectedBitmap = null;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be an AppCompatActivity or this cast throws.
		omnioActivity = (AppCompatActivity) activity;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The post must be present in the arguments: onStart, onStop and getDebugName use it
		// without a null check.
		post = getArguments().getParcelable("orig_post");
        postDataLoaded = getArguments().getBoolean("dataLoadDone", true);
	}

    @Override
    public void onStart() {
        super.onStart();

        IndexingHelper.connect(post.getText(), omnioActivity, post.getAppUri());
    }

    @Override
    public void onStop() {
        IndexingHelper.disconnect(omnioActivity, post.getAppUri());
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
    	super.onSaveInstanceState(savedInstanceState);
    	imageGetter.onSaveInstanceState(savedInstanceState);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		imageGetter.onActivityResultProxy(requestCode, resultCode, data);
	}

	@Override
	public void refreshData(String reason) {
        super.refreshData(reason);
		// A call that arrives while a fetch is running is dropped rather than queued, so the
		// refresh from a new reply can be skipped when another fetch is already under way.
		if(!postDataLoading) {
            postDataLoading = true;
			Location loc = OmnioLocationCache.getApplicableLocation(omnioActivity);
			CloudCalls.fetchIndividualPostDetails(loc, post.getObjectId(), new CloudCalls.CallbackWrapper<OmnioPost>() {
				@Override
				public void onResult(OmnioPost result) {
					// The fragment may have been detached by the time the result arrives. Header
					// and adapter updates are then skipped, but the loading flag below is still
					// cleared.
					if(isAdded()) {
						PostActivityFragment.this.post = result;
						holder.onBindViewHolder(PostActivityFragment.this.post);
						postDataLoaded = true;
						adapter.setReplyCount(post.getNoReplies());
					}
					postDataLoading = false;
				}

				@Override
				public void onError(Exception e) {
                    postDataLoading = false;
				}
			});
		}
	}

    @Override
    protected String getDebugName() {
        return "Post: " + post.getObjectId();
    }

	@Override
	public void onResume() {
		super.onResume();
		if(!postDataLoaded) {
			// The spinner is switched on through the view's message queue rather than directly, so
			// it runs after the current pass on the UI thread.
			swipe.post(new Runnable() {
			     @Override
			     public void run() {
			    	 swipe.setRefreshing(true);
			    }
			});
			refreshData("ResumeNoPostData");
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
		final View rootView = inflater.inflate(R.layout.postactivity_fragment, container, false);
		
		ImageButton postButton = (ImageButton) rootView.findViewById(R.id.sendButton);
		messageBox = (EditText) rootView.findViewById(R.id.messageBox);
		
		imageButton = rootView.findViewById(R.id.imageButton);
		imageCrossButton = rootView.findViewById(R.id.replyImageCancelButton);
		replyImageView = (ImageView) rootView.findViewById(R.id.replyImage);
		replyImageBox = rootView.findViewById(R.id.replyImageBox);

		final ListView list = (ListView) rootView.findViewById(R.id.omnio_list);
		swipe = (SwipeRefreshLayout) rootView.findViewById(R.id.omnio_fragment_layout);
		
		
		postButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsManager.sendEvent("buttonpressed", "sendreply");
				AppEventsLogger logger = AppEventsLogger.newLogger(omnioActivity);
				logger.logEvent("EVENT_NAME_REPLY_CREATED");
				createReply(v);
			}
		});

		// Touching the input sets the list to always scroll to its end when items are added, so a
		// newly sent reply stays in view. Returning false lets the touch still reach the text
		// field.
		messageBox.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				list.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
				return false;
			}
		});
		
		messageBox.addTextChangedListener(new TextWatcher() {

	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        	// Whitespace-only text counts as empty, so "  " keeps the image button visible. An
	        	// image already picked stays attached when text is typed afterwards.
	        	if (s.toString().trim().length() > 0) {
	                // Hide image button
	        		imageButton.setVisibility(View.GONE);
	            } else {
	                // Show image button
	        		imageButton.setVisibility(View.VISIBLE);
	            }
	        }

	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	        @Override
	        public void afterTextChanged(Editable s) {}
	    });

		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				imageGetter.startImageOptions();
			}
		});

		imageCrossButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedBitmap = null;
				replyImageBox.setVisibility(View.GONE);
			}
		});

		// The same holder is rebound whenever the post object changes, after a fetch and after
		// each count change in createReply.
		holder = new FeedPost(omnioActivity, true);
		View header = holder.getRootView();
		
		list.addHeaderView(header);
		holder.onBindViewHolder(post);

		return rootView;
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here, after onCreateView has found the reply image view it writes into.
        imageGetter = new BitmapInputGetter(this, replyImageView, 1024, 1024, savedInstanceState);
        imageGetter.setImageSelectedListener(new BitmapInputGetter.ImageSelectedListener() {
            @Override
            public void onSelectionComplete(Bitmap bitmap) {
                selectedBitmap = bitmap;
                replyImageBox.setVisibility(View.VISIBLE);
            }
        });
    }

    void createReply(View v) {
		AnalyticsManager.sendEvent("replyflow", "Send button pressed");
		final Location loc = OmnioLocationCache.getApplicableLocation(omnioActivity);
		// Nothing is sent when the text is blank and no image is picked. A reply with text plus an
		// image is allowed.
		if(isEmpty(messageBox) && selectedBitmap == null)
			return;
		// The reply is shown and counted before it is saved. On a failed save the post's reply
		// count is decremented and its header redrawn, and the reply stays in the adapter.
		final UnsavedReply nreply = new UnsavedReply(messageBox.getText().toString(), loc, ParseUser.getCurrentUser(), selectedBitmap, post.getObjectId());

        adapter.add(nreply);
        hideSoftKeyboard(omnioActivity, v);
        messageBox.setText("");
        messageBox.clearFocus();
        // The reply already holds the bitmap, so clearing the selection here does not affect the
        // upload below.
        selectedBitmap = null;
        replyImageBox.setVisibility(View.GONE);
        post.incrementReplies();
        holder.onBindViewHolder(post);
		// Shared by the text and image paths and called once addReply finishes. On success the
		// reply is marked saved and the post is fetched again for the server's reply count.
		final CloudCalls.CallbackWrapper<Void> finalCallback = new CloudCalls.CallbackWrapper<Void>() {
			@Override
			public void onResult(Void result) {
				nreply.setSaved();
                adapter.setReplyCount(post.getNoReplies());
                adapter.notifyDataSetChanged();
                refreshData("newReply");
				if(nreply.getBitmap() != null)
					AnalyticsManager.sendEvent("replyflow", "Image reply", "3 Successfully completed");
				else
					AnalyticsManager.sendEvent("replyflow", "Text reply", "3 Successfully completed");
			}

			@Override
			public void onError(Exception e) {
				PostActivityFragment.this.post.decrementReplies();
				holder.onBindViewHolder(post);
				Toast.makeText(omnioActivity, "Failed to save message", Toast.LENGTH_SHORT).show();
				if(nreply.getBitmap() != null)
					AnalyticsManager.sendEvent("replyflow", "Image reply", "2E Failed to save to cloud");
				else
					AnalyticsManager.sendEvent("replyflow", "Text reply", "2E Failed to save to cloud");
			}
		};
		// Image replies take two steps: the bitmap is uploaded first, and addReply runs only with
		// the returned file attached. A failed upload undoes the count without calling addReply.
		if(nreply.getBitmap() != null) {
			AnalyticsManager.sendEvent("replyflow", "Image reply", "1.5 Starting image upload");
			CloudCalls.uploadImageToParse(nreply.getBitmap(), new CloudCalls.CallbackWrapper<ParseFile>() {
				@Override
				public void onResult(ParseFile result) {
					AnalyticsManager.sendEvent("replyflow", "Image reply", "2 Uploaded image. Calling cloud function");
					nreply.setParseFile(result);
					CloudCalls.addReply(nreply, finalCallback);
				}

				@Override
				public void onError(Exception e) {
					PostActivityFragment.this.post.decrementReplies();
					holder.onBindViewHolder(post);
					Toast.makeText(omnioActivity, "Failed to save message", Toast.LENGTH_SHORT).show();
					AnalyticsManager.sendEvent("replyflow", "Image reply", "1.5 Error uploading image");
				}
			});
		} else {
			AnalyticsManager.sendEvent("replyflow", "Text reply", "2 Calling cloud function");
			CloudCalls.addReply(nreply, finalCallback);
		}
	}

	@Override
    protected CloudCodeParams getCloudParams() {
		// Returns null when there is no post. The location is left out when none is available, but
		// the post id is always set.
		CloudCodeParams params = null;
		if(post != null) {
			Location loc = OmnioLocationCache.getApplicableLocation(omnioActivity);
			params = new CloudCodeParams();
			if(loc != null)
				params.setLocation(loc, false);
			params.setPostId(post.getObjectId());
		}
		return params;
	}

    @Override
	protected OmnioAdapter<?> getOmnioAdapter() {
		// The adapter is kept in a field because reply sends and post fetches update its count
		// later. The count is set here only when the post data is already loaded.
		adapter = new ReplyListAdapter(omnioActivity, "getReplies", post.getObjectId());
		if(post != null && postDataLoaded)
			adapter.setReplyCount(post.getNoReplies());
		return adapter;
	}

	public static void hideSoftKeyboard(Activity activity, View view) {
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}
	
	/**
	 * Returns true for blank or whitespace-only text, e.g. " \n" trims to length 0 and gives true.
	 */
	boolean isEmpty(EditText etText) {
		    if (etText.getText().toString().trim().length() > 0)
		         return false;

		    return true;
	}
}
