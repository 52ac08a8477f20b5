/*
 * A TextView that, while visible, replaces its text every 3 seconds to show loading progress.
 * Becoming visible resets the counters, shows an initial message and starts a self-reposting chain
 * of updateStatus calls. The chain stops once the view is no longer visible or its weak reference
 * is cleared. Each tick shows one of three kinds of text. If a location is required but missing,
 * it shows waiting text, adding provider hints from the third miss on. Otherwise it shows a random
 * quote for the first five ticks and a timeout message after that.
 */
package com.evdedex.ui_extra;

import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evdedex.utility.OmnioLocationCache;

import java.lang.ref.WeakReference;
import java.util.Random;

/**
 * Displays loading status of the card.
 */
public class LoadingSpinnerFun extends TextView {

  public LoadingSpinnerFun(Context context, AttributeSet attrs) {
    super(context, attrs);
    randomGenerator = new Random();
    // Read once, since statuses is a fixed array.
    status_length = statuses.length;
    // Created without a Looper argument, so it posts to the looper of the thread that builds the
    // view, which is where every setText in the chain runs.
    handler = new Handler();
  }

  /**
   * Static and shared by all instances; order does not matter because entries are picked at
   * random.
   */
  static final String[] statuses = {
      "Warming up Large Hadron Collider...",
      "Time is an illusion. Loading time doubly so.",
      "Measuring the cable length to fetch your data...",
      "Generating next funny line...",
      "Creating Universe (this may take some time)",
      "I think, therefore I am...loading!",
      "Hang on a sec, I know your data is here somewhere",
      "Searching for Answer to Life, the Universe, and Everything",
      "Paging for the system admin...",
      "Creating Time-Loop Inversion Field",
      "Very funny Scotty. Now beam down my clothes.",
      "Pappu is thinking..",
      "This is taking too long. Android developer gone on dharna..",
      "I am Batman",
      "Hodor!",
      "Chacha Chowdhary ka dimmag isse tez chalta hai",
      "Banishing Dementors from data center.."
  };

  Random randomGenerator = null;
  /**
   * Read on every tick, so a change made through setLocationRequired takes effect on the next
   * update.
   */
  boolean locationRequired = false;
  int status_length = 0;
  Handler handler;
  /**
   * Counts every tick, including ticks spent waiting for location, so a long wait uses up the
   * quote ticks. Example: six waiting ticks followed by a location fix go straight to the timeout
   * message.
   */
  int count_number = 0;
  /**
   * Counts only ticks where a required location was missing; reset each time the view becomes
   * visible.
   */
  int wait_for_location = 0;

  public void setLocationRequired(boolean val) {
    locationRequired = val;
  }

  @Override
  protected void onVisibilityChanged(View changedView, final int visibility) {
    if (visibility == View.VISIBLE) {
      // The view is visible now. A chain from an earlier showing is dropped for the new one.
      handler.removeCallbacksAndMessages(null);
      count_number = 0;
      wait_for_location = 0;
      setText("Loading your feed..");
      // The first update comes 3000 ms after showing, so the initial message stays for at least
      // that long.
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // From here on the chain holds the view only weakly, so a collected view ends it at the
          // null check.
          LoadingSpinnerFun.updateStatus(new WeakReference<LoadingSpinnerFun>(LoadingSpinnerFun.this));
        }
      }, 3000);
    }
    super.onVisibilityChanged(changedView, visibility);
  }

  /**
   * Static so that the reposted runnables capture only the weak reference, never the view itself.
   */
  private static void updateStatus(final WeakReference<LoadingSpinnerFun> reference) {
    if (reference.get() != null) {
      LoadingSpinnerFun item = reference.get();
      // When the view is not visible, no text is set and nothing is reposted, so the chain ends
      // until the next onVisibilityChanged restarts it.
      if (item.getVisibility() == View.VISIBLE) {
        int randomInt;
        String nextstatus;
        if (item.locationRequired && OmnioLocationCache.getApplicableLocation(item.getContext()) == null) {
          // Hmm, we need location but its not here.
          item.wait_for_location++;
          // Misses 1 and 2 show plain waiting text; from the third miss on, the provider hints
          // below are shown.
          if (item.wait_for_location < 3) {
            nextstatus = "Waiting for location...";
          } else {
            LocationManager locationManager = (LocationManager) item.getContext().getSystemService(Context.LOCATION_SERVICE);
            // GPS is checked before network, so with both providers off only the GPS hint appears.
            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
              nextstatus = "Waiting for location.\nTry turning on GPS to make this faster..";
            } else if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
              nextstatus = "Waiting for location.\nTry turning on wireless networks in Location services.";
            } else {
              nextstatus = "Still waiting for location...\n";
            }
          }
        } else { // Location is available or not needed; show a random funny quote for a while
          // Example with a location available from the start: ticks with count_number 0 to 4 show
          // quotes, and tick 5 onward shows the timeout text every 3 seconds.
          if (item.count_number < 5) {
            // nextInt excludes its bound, so the index always falls inside statuses.
            randomInt = item.randomGenerator.nextInt(item.status_length);
            nextstatus = statuses[randomInt];
          } else {
            nextstatus = "Taking too long. Please try again in some time";
          }
        }

        item.setText(nextstatus);
        item.count_number++;
        // Reposts with the same weak reference, keeping the 3 second rhythm until visibility or
        // the reference ends it.
        item.handler.postDelayed(new Runnable() {
          @Override
          public void run() {
            LoadingSpinnerFun.updateStatus(reference);
          }
        }, 3000);
      }
    }
  }
}
