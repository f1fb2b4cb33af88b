package com.rallalin.ireappro.salesorder;

import android.os.Bundle;

import com.rallalin.ireappro.R;

import app.dialog.Refreshable;
import app.dialog.SalesOrderAddFragment;
import app.rest.BaseActivity;
import app.ui.ActionListener;

/**
 * Hosts the sales order form for the order the list screen prepared on the application. Once the
 * form saves the order (refresh) or is left, the screen closes and the list shows again.
 */
public class SalesOrderAddActivity extends BaseActivity implements ActionListener, Refreshable {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_sales_order_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SalesOrderAddFragment())
                    .commit();
        }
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
    public void onCancel3() {
        finish();
    }
}
