/*
 * Menu screen with two entries, cash/bank and expense, each opening its own activity only when the
 * logged-in user has action permission 9 for the device's store; otherwise a permission message is
 * shown. onCreate binds the views, gets the application and the database, and registers this
 * activity as the click listener of both entries.
 */
package com.rallalin.ireappro.expense;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import app.rest.BaseActivity;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

public class MenuExpenseActivity extends BaseActivity implements View.OnClickListener {
    private iReapApplication app;
    private AppDatabase dataHelper;
    private LinearLayout cashBankButton, expenseButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_menu_expense;
    }

    void bindViews() {
        cashBankButton = (LinearLayout) findViewById(R.id.btn_cash_bank);
        expenseButton = (LinearLayout) findViewById(R.id.btn_expense);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.btn_cash_bank:
                // The check runs on every tap, so a change in the user's rights takes effect
                // without reopening the menu.
                if (dataHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    intent = new Intent(this, CashBankActivity.class);
                    startActivity(intent);
                } else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title),
                            getString(R.string.error_permission),
                            this);
                }
                break;
            case R.id.btn_expense:
                if (dataHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 9)) {
                    intent = new Intent(this, ExpenseActivity.class);
                    startActivity(intent);
                } else {
                    DialogHelper.showMessage(getString(R.string.error_permission_title),
                            getString(R.string.error_permission),
                            this);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bindViews();

        app = (iReapApplication) this.getApplication();
        // The database must be ready before the listeners are attached, since onClick uses it for
        // the permission check.
        dataHelper = AppDatabase.getInstance(this);

        cashBankButton.setOnClickListener(this);
        expenseButton.setOnClickListener(this);
    }
}
