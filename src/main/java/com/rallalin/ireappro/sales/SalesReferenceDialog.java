/*
 * Shows a dialog with one text field and a button; pressing the button passes the entered text to
 * the SearchListener and then closes the dialog.
 */
package com.rallalin.ireappro.sales;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.rallalin.ireappro.R;

/**
 * Capture the reference number for the sales receipt.
 *
 */

public class SalesReferenceDialog extends Dialog {

    public SalesReferenceDialog(Context context, final SearchListener listener) {
        super(context);
        setContentView(R.layout.sales_reference_dialog);
        setTitle(context.getResources().getString(R.string.salesref_dialog_title));
        final EditText query = (EditText) findViewById(R.id.query);
        Button btnSearch = (Button) findViewById(R.id.btnsearch);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onSearch(String.valueOf(query.getText()));
                // Dismissed only after the callback returns, so the dialog is still showing while
                // the listener runs.
                dismiss();
            }
        });
    }

    /**
     * Implemented by the caller to receive the text; it is called only from the button, not when
     * the dialog is closed in any other way.
     */
    public interface SearchListener {
        void onSearch(String query);
    }
}
