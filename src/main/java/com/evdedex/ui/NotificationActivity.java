/*
 * Shows the personal notification list in one hosted fragment, under a toolbar whose up button and
 * the back key both close the screen with a slide-out-to-top animation. It builds on OmnioActivity
 * with no location requirement and no drawer item, so the base class removes any nav drawer.
 */
package com.evdedex.ui;

import android.os.Bundle;
import android.view.MenuItem;

import com.evdedex.notification.NotificationReceiver;
import com.evdedex.utility.OmnioApplication;

import in.agora.R;

public class NotificationActivity extends OmnioActivity{


    NotificationActivityFragment fragment;

    @Override
    public void onResume(){
        super.onResume();
        OmnioApplication.setReferer("personalNotification");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState,false);

        setContentView(R.layout.activity_toolbar_fragment);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle("Notifications");

        String intenttype =  getIntent().getAction();
        // Launches from a push carry this action, and the receiver's app-open housekeeping runs
        // first.
        if("in.agora.push".equals(intenttype))
            NotificationReceiver.doAppOpenHouseKeeping(this, getIntent());

        // After recreation the fragment manager has already restored the fragment, so adding a new
        // one would stack a duplicate; the fragment is looked up by its tag instead.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            fragment = (NotificationActivityFragment) getSupportFragmentManager().findFragmentByTag("mytag");
        } else {
            fragment = new NotificationActivityFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment,"mytag")
                    .commit();
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret=true;
        int id=item.getItemId();

        switch (id) {

            case android.R.id.home:
                finish();
                // This is an exit animation only; the 0 gives the screen underneath no enter
                // animation.
                overridePendingTransition(0, R.anim.abc_slide_out_top);
                break;
            default:
                ret=super.onOptionsItemSelected(item);
        }
        return (ret);

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.abc_slide_out_top);
    }

}
