/*
 * A settings row with a support icon and a clickable panel. The icon opens a how-to address taken
 * from string resources. The panel shows a printer-model dialog fragment. Both views share one
 * click handler that branches on view id.
 */
package com.rallalin.ireappro.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.rallalin.ireappro.R;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtils;

import printer.PrinterModelDialogFragment;

public class PrinterModelPreference extends Preference implements View.OnClickListener {
    private final List<String> printerModels = new ArrayList<>();
    private final Context context;

    public PrinterModelPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setLayoutResource(R.layout.pref_printer_support_button);
        // The row stores no value; it only launches other screens.
        setPersistent(false);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        ImageView support = (ImageView) view.findViewById(R.id.support);
        LinearLayout pannel = (LinearLayout) view.findViewById(R.id.panel);
        // The same listener serves both views, and `onClick` tells them apart by id.
        support.setOnClickListener(this);
        pannel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The two checks are independent, but a view has one id, so at most one branch runs.
        if (view.getId() == R.id.support) {
            AppUtils.openUrl(context, getContext().getResources().getString(R.string.how_to_printer));
        }
        if (view.getId() == R.id.panel) {
            // The context must be an Activity, or this cast throws `ClassCastException`.
            FragmentManager fm = ((Activity) context).getFragmentManager();
            PrinterModelDialogFragment modelDialogFragment = new PrinterModelDialogFragment();
            modelDialogFragment.show(fm, "PrinterModelDialog");
        }
    }
}
