/*
 * A dialog preference with a fixed layout whose positive button opens a fixed web address in a
 * browsing app through an `ACTION_VIEW` intent; nothing is persisted.
 */
package com.rallalin.ireappro.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.rallalin.ireappro.R;

public class InformationDialogPreference extends DialogPreference implements AdapterView.OnItemClickListener {

    public InformationDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(R.layout.information_dialog_preference);
        // No value is stored; the dialog only shows information.
        setPersistent(false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Only a positive result launches the web page; cancelling just closes the dialog.
        if (positiveResult) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("https://app.example"));
            // The activity is started from the preference's own context.
            getContext().startActivity(intent);
        }
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        AlertDialog d = (AlertDialog) getDialog();
        Button posButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
        // This replaces the button's listener, so a click opens the page first and then dismisses
        // the dialog explicitly.
        posButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDialogClosed(true);
                getDialog().dismiss();
            }
        });
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
    }
}
