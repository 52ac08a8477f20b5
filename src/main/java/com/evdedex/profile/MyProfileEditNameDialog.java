/*
 * Shows a modal prompt prefilled with the current screen name and, on Change, sends the entered
 * text to the server through CloudCalls.changeAlias, passing the caller's callback to receive the
 * outcome. Input is capped at 25 characters with each word capitalised. The Change button is
 * enabled only while the trimmed text is non-empty. Change and Cancel each log an analytics event.
 */
package com.evdedex.profile;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;

import in.agora.R;

public class MyProfileEditNameDialog {
    String name;
    CloudCalls.CallbackWrapper<Void> callback;
    /**
     * Assigned in show once the dialog is built; onPositive reads it, so show must run before any
     * button can be pressed.
     */
    EditText input;

    public MyProfileEditNameDialog(CloudCalls.CallbackWrapper<Void> cb, String name) {
        callback = cb;
        this.name = name;
    }

    public void show(Activity c) {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(c);
        alert.title("Edit your Screen Name")
                .customView(R.layout.dialog_edit_text, false)
                .positiveText("Change")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The text is sent as typed, since trimming is used only to decide whether
                        // the button is enabled.
                        CloudCalls.changeAlias(input.getText().toString(), callback);
                        AnalyticsManager.sendEvent("myprofile", "editname", "donepressed");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        AnalyticsManager.sendEvent("myprofile", "editname", "cancelled");
                    }
                });



        MaterialDialog dialog = alert.build();
        input = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(25)});
        input.setText(name);

        final View positiveAction = dialog.getActionButton(DialogAction.POSITIVE);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Recomputed on every edit: "  " trims to length 0 and disables Change, while "
                // Ann" enables it.
                positiveAction.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // The prefilled name was set before the listener was added, so it never triggered
        // onTextChanged; the button starts disabled and enables only after the user edits the
        // text.
        positiveAction.setEnabled(false);


        dialog.show();
    }
}
