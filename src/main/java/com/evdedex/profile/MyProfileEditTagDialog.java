/*
 * Shows a modal prompt prefilled with the current tagline and, on Change, sends the entered text
 * to the server through CloudCalls.changeBio, passing the caller's callback to receive success or
 * failure. Input uses sentence capitalisation and is capped at 128 characters. The Change button
 * stays enabled for any content, including empty text. Change and Cancel each send an analytics
 * event.
 */
package com.evdedex.profile;

import android.app.Activity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evdedex.network.CloudCalls;
import com.evdedex.utility.AnalyticsManager;

import in.agora.R;

public class MyProfileEditTagDialog {
    String tag;
    CloudCalls.CallbackWrapper<Void> callback;
    /**
     * Set in show after the custom view exists; the positive button handler reads it when pressed.
     */
    EditText input;

    public MyProfileEditTagDialog(CloudCalls.CallbackWrapper<Void> cb, String tag) {
        callback = cb;
        this.tag = tag;
    }

    public void show(Activity c) {
        MaterialDialog.Builder alert = new MaterialDialog.Builder(c);
        alert.title("Edit your tagline")
                .customView(R.layout.dialog_edit_text, false)
                .positiveText("Change")
                .negativeText("Cancel")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The text is sent as typed, without trimming, so an empty tagline is
                        // submitted as an empty string.
                        CloudCalls.changeBio(input.getText().toString(), callback);
                        AnalyticsManager.sendEvent("myprofile", "edittag", "donepressed");
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        AnalyticsManager.sendEvent("myprofile", "edittag", "cancelled");
                    }
                });



        MaterialDialog dialog = alert.build();
        input = (EditText) dialog.getCustomView().findViewById(R.id.edit_text);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The filter is installed before setText, so an existing tag longer than 128 characters is
        // cut to 128 when prefilled, as is pasted text.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        input.setText(tag);

        dialog.getActionButton(DialogAction.POSITIVE);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        dialog.show();
    }
}
