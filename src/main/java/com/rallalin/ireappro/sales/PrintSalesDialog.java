/*
 * Shows a dialog with a show-price check box and OK and cancel buttons, and reports the user's
 * choice to a PrintSalesListener. onCreate inflates the layout, binds the views and registers this
 * object as the listener for all three. It then restores the check box from the shared preference
 * "printSalesWithPrice", which is true when unset. Each toggle of the box updates the in-memory
 * flag and writes the preference, so the choice carries over to later dialogs. OK passes the flag
 * to onConfirm and cancel calls onCancel, and each then dismisses the dialog.
 */
package com.rallalin.ireappro.sales;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import com.rallalin.ireappro.R;

public class PrintSalesDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private Context context;

    private FrameLayout cancelButton, okButton;
    private CheckBox showPriceCheckBox;
    private PrintSalesListener listener;
    /**
     * Used only until onCreate reads the stored preference.
     */
    private boolean showPrice = true;
    private String dialogTitle;

    public interface PrintSalesListener {
        void onConfirm(boolean showPrice);
        void onCancel();
    }

    public PrintSalesDialog(Context context, PrintSalesListener listener,String title) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.dialogTitle = title;
    }

    private void bindViews() {
        showPriceCheckBox = (CheckBox) findViewById(R.id.show_price) ;
        cancelButton = (FrameLayout) findViewById(R.id.batal) ;
        okButton = (FrameLayout) findViewById(R.id.ok) ;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The id check limits the handling to the show-price box.
        if (compoundButton.getId() == R.id.show_price) {
            showPrice = isChecked;
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = appPrefs.edit();
            editor.putBoolean("printSalesWithPrice", isChecked);
            editor.apply();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.batal:
                listener.onCancel();
                dismiss();
                break;
            case R.id.ok:
                listener.onConfirm(showPrice);
                dismiss();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(dialogTitle);
        setContentView(R.layout.re_print_sales_dialog);
        bindViews();
        showPriceCheckBox.setOnCheckedChangeListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

            // The listener is attached before setChecked, so restoring a stored value can run
            // onCheckedChanged, which writes the same value back.
            SharedPreferences appPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            showPrice = appPrefs.getBoolean("printSalesWithPrice", true);
            showPriceCheckBox.setChecked(showPrice);

    }
}
