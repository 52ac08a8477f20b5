/*
 * Asks the user in a confirmation dialog whether to report a piece of content. On "Yes, Report" it
 * sends the object id through CloudCalls.reportPost. When that call's result comes back, a short
 * toast is shown on the given activity. Cancel sends nothing, and autoDismiss closes the dialog on
 * either button.
 */
package com.evdedex.ui_extra;

import android.app.Activity;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.network.CloudCalls;

import in.agora.R;

public class ReportSpamDialog {

  public static void show(final String objectId, final Activity activity) {
    // Built before the dialog but used only if the positive button is pressed.
    final CloudCalls.CallbackWrapper<Void> callback = new CloudCalls.CallbackWrapper<Void>() {
      @Override
      public void onResult(Void result) {
        Toast toast = Toast.makeText(activity, activity.getResources().getString(R.string.toast_reportpost),
            Toast.LENGTH_SHORT);
        toast.show();
      }
    };
    new MaterialDialog.Builder(activity)
        .title("Report content")
        .content("This content is either spam, offensive, or of general bad taste")
        .positiveText("Yes, Report")
        .negativeText("Cancel")
        .autoDismiss(true)
        .callback(new MaterialDialog.ButtonCallback() {
          @Override
          public void onPositive(MaterialDialog dialog) {
            CloudCalls.reportPost(objectId, callback);
          }

          @Override
          public void onNegative(MaterialDialog dialog) {
          }
        }).show();
  }
}
