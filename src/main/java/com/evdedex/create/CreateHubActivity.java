/*
 * A form screen that either creates a new space or edits an existing one, chosen by the intent
 * action that its static start methods set. In edit mode it prefills the name, description, radius
 * and picture from the parcelled hub. The done item checks the name and a location. It then
 * uploads a newly picked picture, if there is one, and hands the resulting file to saveHub.
 * saveHub calls the create or edit cloud call and finishes with RESULT_OK on success. The steps
 * share state through fields: the picked bitmap and change flag from the picker, the radius from
 * the radio buttons and the location from the intent or the cache.
 */
package com.evdedex.create;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.evdedex.data.OmnioHub;
import com.evdedex.network.CloudCalls;
import com.evdedex.network.VolleySingleton;
import com.evdedex.ui.HubActivity;
import com.evdedex.ui.OmnioActivity;
import com.evdedex.utility.AnalyticsManager;
import com.evdedex.utility.BitmapInputGetter;
import com.evdedex.utility.OmnioLocationCache;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.parse.ParseFile;

import in.agora.R;

public class CreateHubActivity extends OmnioActivity {

    public static final String INTENT_TYPE_NEW_HUB = "in.agora.newHub";
    public static final String INTENT_TYPE_EDIT_HUB = "in.agora.editHub";
    /**
     * Parallel to RADIO_BUTTON_VALUES: index i here is the button whose radius is
     * RADIO_BUTTON_VALUES[i], so both arrays must keep the same length and order.
     */
    private static final int[] RADIO_BUTTON_RES_ID = {R.id.radio_200, R.id.radio_1000, R.id.radio_5000};
    private static final int[] RADIO_BUTTON_VALUES = {200, 1000, 5000};

    /**
     * Only used when editing. A removed picture and an untouched one both reach saveHub with a
     * null file, and this flag is what tells them apart.
     */
    boolean imageChanged;
    String intentAction;
    TextView optionsButton;
    View advancedMenu;
    ImageView imageView;
    EditText nameBox;
    EditText descriptionBox;
    TextView countView ;
    /**
     * A picture picked in this session; when it is non-null, sendButtonPressed uploads it before
     * saving.
     */
    Bitmap selectedBitmap;
    OmnioHub hub;
    /**
     * Shown when saving starts and dismissed in every success or error callback after that.
     */
    private Dialog progressDialog;
    BitmapInputGetter imageGetter;
    Location currentLocation;
    public static final String LOCATION = "location";
    public static final String HUB_DATA= "hub_data";
    /**
     * 0 means no radius picked. It changes through onRadioButtonClicked; editing starts it at the
     * preselected button's value.
     */
    int suggestRadius;
    /**
     * Used only to compute the remaining-character counter; the name field itself is not limited
     * here.
     */
    int max_hubname_size;
    private String analyticsCategory="CreateHub";

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        // The picker keeps its own state; the constructor below gets the same bundle back to
        // restore it.
        imageGetter.onSaveInstanceState(bundle);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);
        setContentView(R.layout.createhub_activity);
        setTitle("New Space");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        suggestRadius = 0;
        selectedBitmap = null;
        // All three start methods put this extra, so extras exist even when the location is null;
        // a null location is filled in from the cache when saving.
        currentLocation=(Location)getIntent().getExtras().get(LOCATION);
        // The action decides the title, analytics category, visible menu item and which cloud call
        // saveHub makes.
        intentAction = getIntent().getAction();

        imageView = (ImageView)findViewById(R.id.pictureholder);
        nameBox = (EditText) findViewById(R.id.createhub_title);
        countView = (TextView) findViewById(R.id.countView);
        optionsButton =(TextView) findViewById(R.id.createhub_advancedtoggle);
        advancedMenu = findViewById(R.id.createhub_advancedoptions);
        descriptionBox = (EditText) findViewById(R.id.createhub_descriptiontext);

        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the advanced options and swaps the arrow icon to match.
                if(advancedMenu.getVisibility()==View.VISIBLE){
                    advancedMenu.setVisibility(View.GONE);
                    optionsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_expand, 0);
                }else {
                    advancedMenu.setVisibility(View.VISIBLE);
                    optionsButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_collapse, 0);
                }
            }
        });

        // The watcher is added before the edit branch sets the name, so the counter also reflects
        // a prefilled name.
        nameBox.addTextChangedListener(mTextEditorWatcher);

        // The picture is requested as a square of HUB_PIC_DIMEN per side, and the crop is fixed at
        // a 1:1 ratio.
        imageGetter = new BitmapInputGetter(this, imageView, OmnioHub.HUB_PIC_DIMEN, OmnioHub.HUB_PIC_DIMEN, savedInstanceState);
        imageGetter.setPerformCrop(true, 1, 1);
        imageGetter.setImageSelectedListener(new BitmapInputGetter.ImageSelectedListener() {
            @Override
            public void onSelectionComplete(Bitmap mBitmap) {
                selectedBitmap = mBitmap;
                imageChanged=true;
            }
        });
        imageGetter.setDeleteListener(new BitmapInputGetter.ImageDeletedListener() {
            @Override
            public void onDeleteSelected() {
                selectedBitmap=null;
                imageChanged=true;
                // The placeholder icon replaces the removed picture in the form.
                imageView.setImageResource(R.drawable.ic_action_picture);
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageGetter.startImageOptions();
                AnalyticsManager.sendEvent(analyticsCategory, "picture", "menuopened");
            }
        });

        max_hubname_size = 30;

        if(INTENT_TYPE_EDIT_HUB.equals(intentAction)){
            analyticsCategory = "editSpace";
            setTitle("Edit Space");
            // This starts false so an untouched existing picture is not sent as changed.
            imageChanged=false;
            hub = getIntent().getParcelableExtra(HUB_DATA);
            nameBox.setText(hub.getName());
            descriptionBox.setText(hub.getDescription());
            // The stored radius is mapped up to the first option at least as large, capped at the
            // largest option. Only the first two options are compared: 150 gives 200, 800 gives
            // 1000, and 3000 or 9000 leave j at 3, which gives 5000. suggestRadius takes the
            // option's value, not the stored one.
            if(hub.getSuggestedRadius()!=0){
                int oldRadius = hub.getSuggestedRadius();
                    int j;
                    for(j=1;j<RADIO_BUTTON_VALUES.length;j++)
                        if(RADIO_BUTTON_VALUES[j-1]>=oldRadius)
                            break;

                    RadioButton rb = (RadioButton)findViewById(RADIO_BUTTON_RES_ID[j-1]);
                    rb.setChecked(true);
                    suggestRadius = RADIO_BUTTON_VALUES[j-1];
            }

            if (hub.getPhotoFile()!=null){
                // The existing picture is only displayed; selectedBitmap stays null, so saving
                // does not upload it again. Widths of 0 ask Volley for no resizing. Load errors
                // are ignored, which leaves the layout's picture in place.
                ImageRequest request = new ImageRequest(hub.getPhotoFile().getURL(),
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap bitmap) {
                                imageView.setImageBitmap(bitmap);
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                VolleySingleton.getInstance(this).addToRequestQueue(request);
            }
        }
    }

    private void sendButtonPressed(){
        // The name is trimmed first, so a name of only spaces counts as empty.
        if(isEmpty(nameBox)){
            Toast.makeText(this, getResources().getString(R.string.createhub_message), Toast.LENGTH_SHORT).show();
        }else{
            // The cache fallback and this check also run when editing, although editSpace is not
            // passed the location. With no location, saving stops before any dialog appears.
            if(currentLocation==null){
                currentLocation =OmnioLocationCache.getApplicableLocation(this);
                if (currentLocation == null) {
                    Toast.makeText(this, "Please try again after your location appears on the map.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // From here on, every path ends in a callback that dismisses this dialog.
            progressDialog = ProgressDialog.show(this, "", "Saving data..", true);

            // The upload has to finish before saving so its file can go into the space. An upload
            // error stops the save entirely.
            if(selectedBitmap!=null){
                CloudCalls.uploadImageToParse(selectedBitmap, new CloudCalls.CallbackWrapper<ParseFile>() {
                    @Override
                    public void onResult(ParseFile result) {
                        saveHub(result);
                    }

                    @Override
                    public void onError(Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(CreateHubActivity.this, "Error saving: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }else saveHub(null);
        }
    }

    /**
     * Builds one callback for both the create and the edit call. On success it returns RESULT_OK
     * to the caller, opens the new space only when creating, and finishes. On error the form stays
     * open so the user can try again.
     */
    private void saveHub(final ParseFile photoFile){
        CloudCalls.CallbackWrapper<OmnioHub> doneCallback = new CloudCalls.CallbackWrapper<OmnioHub>() {
            @Override
            public void onResult(OmnioHub result) {
                AnalyticsManager.sendEvent(analyticsCategory, "cloudresponse", "successful");
                progressDialog.dismiss();
                Toast.makeText(CreateHubActivity.this, "Space data saved successfully", Toast.LENGTH_SHORT).show();
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                if (INTENT_TYPE_NEW_HUB.equals(intentAction))
                    HubActivity.startNewHubActivity(CreateHubActivity.this, result);
                finish();
            }

            @Override
            public void onError(Exception e) {
                AnalyticsManager.sendEvent(analyticsCategory, "cloudresponse", "error");
                progressDialog.dismiss();
                Toast.makeText(CreateHubActivity.this, "Error saving data", Toast.LENGTH_SHORT).show();
            }
        };
        // Editing passes the hub and imageChanged; creating passes the location instead. In both
        // cases suggestRadius is 0 when no option is chosen.
        if(INTENT_TYPE_EDIT_HUB.equals(intentAction))
            CloudCalls.editSpace(hub, nameBox.getText().toString(),
                    descriptionBox.getText().toString(), suggestRadius, imageChanged, photoFile, doneCallback);
        else
                CloudCalls.createSpace(nameBox.getText().toString(),
                        descriptionBox.getText().toString(), suggestRadius, currentLocation, photoFile, doneCallback);
    }

    /**
     * Finds the index of the clicked button. If it is checked, the radius becomes that button's
     * value, for example the second button gives 1000. If it is unchecked, the radius resets to 0
     * only when it still equals that button's value. An id not in the table leaves i equal to the
     * length and is ignored.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        int i;
        int id = view.getId();
        for (i=0;i<RADIO_BUTTON_RES_ID.length;i++)
            if(id==RADIO_BUTTON_RES_ID[i])break;

        if(i<RADIO_BUTTON_RES_ID.length){
           if(checked)  suggestRadius = RADIO_BUTTON_VALUES[i];
           else if(suggestRadius == RADIO_BUTTON_VALUES[i]) suggestRadius=0;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        // Forwarding is what lets picks and crops started by the picker reach it and its
        // listeners.
        imageGetter.onActivityResultProxy(requestCode, resultCode, imageReturnedIntent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Both done items run the same save; onCreateOptionsMenu leaves only one of them
            // visible, matching the mode.
            case R.id.createhub_button:
                AnalyticsManager.sendEvent(analyticsCategory, "donebutton", "pressed");
                sendButtonPressed();
                return true;
            case R.id.edithub_button:
                AnalyticsManager.sendEvent(analyticsCategory, "donebutton", "pressed");
                sendButtonPressed();
                return true;
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.createhub_menu, menu);
        // The item for the other mode is both hidden and disabled.
        if(CreateHubActivity.INTENT_TYPE_EDIT_HUB.equals(intentAction)) {
            MenuItem addItem = menu.findItem(R.id.createhub_button);
            addItem.setVisible(false);
            addItem.setEnabled(false);
        }else{
            MenuItem editItem = menu.findItem(R.id.edithub_button);
            editItem.setVisible(false);
            editItem.setEnabled(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Shows the characters left, for example 30 minus a 12-character name gives 18. A name
            // over 30 characters makes it negative.
            countView.setText(String.valueOf(max_hubname_size-s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    boolean isEmpty(EditText etText) {
        return etText.getText().toString().trim().length() <= 0;
    }

    /**
     * Opens the form in edit mode with the hub parcelled in; the result comes back under
     * requestCode.
     */
    public static void startEditHubActivity(Activity context, OmnioHub hub, Location l, int requestCode) {
        Intent intent = new Intent(context, CreateHubActivity.class);
        intent.putExtra(LOCATION, l);
        intent.setAction(INTENT_TYPE_EDIT_HUB);
        intent.putExtra(HUB_DATA, hub);
        context.startActivityForResult(intent, requestCode);
    }

    /**
     * Opens the form to create a new space near the given location, which may be null.
     */
    public static void startActivity(Activity context, Location l, int requestCode) {
        Intent intent = new Intent(context, CreateHubActivity.class);
        intent.putExtra(LOCATION, l);
        intent.setAction(INTENT_TYPE_NEW_HUB);
        context.startActivityForResult(intent, requestCode);
    }

    /** The same, with the result going to the fragment. */
    public static void startActivity(Fragment fragment, Location l, int requestCode) {
        Intent intent = new Intent(fragment.getActivity(), CreateHubActivity.class);
        intent.putExtra(LOCATION, l);
        intent.setAction(INTENT_TYPE_NEW_HUB);
        fragment.startActivityForResult(intent, requestCode);
    }

}
