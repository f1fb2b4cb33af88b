package com.rallalin.ireappro.salesorder;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import com.rallalin.ireappro.R;

import app.dialog.Refreshable;
import app.dialog.SalesAddFragment;
import app.dialog.SalesOrderAddFragment;
import app.rest.BaseActivity;
import app.ui.ActionListener;

/**
 * Hosts the sales order form for the order the list screen prepared on the application: the
 * portrait form, whose menu the host inflates, or the landscape one. Once the form saves the order
 * (refresh) or is left, the screen closes and the list shows again.
 */
public class SalesOrderAddActivity extends BaseActivity implements ActionListener, Refreshable {

    private boolean portrait;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sales_order_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaced on every create, so a turned screen gets the form of its new orientation.
        portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        getFragmentManager().beginTransaction()
                .replace(R.id.container, portrait ? new SalesAddFragment() : new SalesOrderAddFragment())
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (portrait) {
            getMenuInflater().inflate(R.menu.sales_order_add_portrait, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void refresh() {
        finish();
    }

    @Override
    public void onConfirm() {
        finish();
    }

    @Override
    public void onCancel() {
        finish();
    }
}
