/*
 * Hosts the help screens in one fragment container. On first creation it shows the help list, or,
 * when the launching intent carries a "URL" extra, a web view of that page directly. The help list
 * calls back into switchContent and showFeedbackFragment. switchContent replaces the container
 * with a WebViewFragment and puts the change on the back stack, so Back returns to the list.
 * startKarmaHelpActivity is a static entry point that opens this activity straight on the karma
 * page.
 */
package com.evdedex.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.widget.Toast;

import com.evdedex.network.CloudCalls;
import com.evdedex.ui.OmnioActivity;
import com.evdedex.ui.WebViewFragment;

import in.agora.R;

/**
 * Main activity holding the helpmenu fragment and showing the about html files.
 *
 */
public class HelpActivity extends OmnioActivity {

    //Move to the helpActivity from some other page
    public static void startKarmaHelpActivity(Context context) {
        Intent intent = new Intent(context, HelpActivity.class);
        // The "URL" extra key must match the key onCreate reads, or the help list would show
        // instead of the page.
        intent.putExtra("URL", "file:///android_asset/about_karma.html");
        context.startActivity(intent);
    }

    @Override
    protected int getSelfNavDrawerItem() { return NAVDRAWER_ITEM_HELP; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, false);

        setContentView(R.layout.activity_toolbar_fragment);

        setTitle(getString(R.string.drawer_help));
        getActionBarToolbar().setSubtitle(getString(R.string.app_name));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are added only on a fresh start. After recreation the fragment manager
        // restores the existing fragment, and adding another would stack a duplicate in the
        // container.
        if (savedInstanceState == null){
            String intentData = getIntent().getStringExtra("URL");
            if(intentData == null) {
            HelpFragment recyclerList = new HelpFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, recyclerList).commit();
            }
            else
            {
                openIntent(intentData);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // The toolbar's up arrow simply closes the activity and returns to whatever screen
                // launched it.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Uses replace plus addToBackStack, so pressing Back pops the web view and brings the help
     * list back.
     */
    public void switchFragment(String url){
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        webViewFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, webViewFragment)
                .addToBackStack(null).commit();
    }

    //Start helpActivity with a url
    protected void openIntent(String url){

        // The first fragment is added without a back stack entry, so Back from a page opened
        // through the intent leaves the activity.
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("URL", url);
        webViewFragment.setArguments(args);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, webViewFragment).commit();
    }

    public void switchContent(String url) {
        // Headers and the feedback item carry no url, so a null is ignored instead of opening an
        // empty web view.
        if(url != null) {
            switchFragment(url);
        }
    }

    public void showFeedbackFragment(){
        //show send feedback
        CreateFeedbackDialogFragment postDialog = new CreateFeedbackDialogFragment();
        // The callback shows a confirmation toast once sendFeedback reports its result.
        postDialog.setParameters(new CloudCalls.CallbackWrapper<Void>() {
            @Override
            public void onResult(Void aVoid) {
                Toast toast = Toast.makeText(HelpActivity.this, R.string.toast_feedbacksent, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Any "feedback" dialog still attached is removed in the same transaction that shows the
        // new one, so at most one is on screen.
        Fragment prev = getSupportFragmentManager().findFragmentByTag("feedback");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        postDialog.show(ft, "feedback");
    }
}
