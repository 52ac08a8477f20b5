/*
 * Shows a material-style dialog with a text box for user feedback. When Send is pressed, it passes
 * the text and the stored callback to CloudCalls.sendFeedback and logs an analytics event.
 * setParameters must be called before the dialog is shown so that the callback is set when Send
 * fires. The Send button starts disabled, and a text watcher enables it only while the trimmed
 * text is non-empty.
 */
package com.evdedex.help;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;

import in.agora.R;

/**
 * Send feedback custom dialog
 */
public class CreateFeedbackDialogFragment extends DialogFragment {
    /**
     * Assigned in onCreateDialog after the dialog is built. The Send handler reads it when the
     * button is pressed.
     */
    EditText input;

    public void setParameters(CloudCalls.CallbackWrapper<Void> callback){
        this.callback = callback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        MaterialDialog.Builder alert = new MaterialDialog.Builder(getActivity());
        alert.title("Help us improve");

        alert.customView(R.layout.dialog_send_feedback,false)
            .positiveText("Send")
            .negativeText("Cancel")
            .iconRes(R.drawable.logo_red_transparent_bg)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    CloudCalls.sendFeedback(input.getText().toString(), callback);
                    AnalyticsManager.sendEvent("drawer", "feedback", "sent");
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                }
            });

        final MaterialDialog dialog = alert.build();
        // The custom view only exists once build() has run, which is why the text field is looked
        // up here rather than earlier.
        input = (EditText) dialog.getCustomView().findViewById(R.id.feedback_text);

        //only enable send if input is not empty

        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming keeps whitespace-only input out: "   " trims to length 0, so Send stays
                // disabled.
                positiveAction.setEnabled(s.toString().trim().length() > 0);

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The watcher fires only on changes, so the button is disabled explicitly to match the
        // empty starting text.
        positiveAction.setEnabled(false);
        return dialog;
    }


    CloudCalls.CallbackWrapper<Void> callback;
}
