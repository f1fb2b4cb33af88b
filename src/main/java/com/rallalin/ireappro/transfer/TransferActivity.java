/*
 * Shows three transfer options and opens the in, out or request transfer screen only when the
 * security DAO grants the logged-in user the matching action code for the device's store;
 * otherwise it shows a permission alert. onCreate binds the three buttons and fetches the
 * application object and the database. It then sends every button tap through the single onClick
 * handler, which picks the target by view id.
 */
package com.rallalin.ireappro.transfer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import app.rest.BaseActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.transfer.transfer_in.TransferInActivity;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutActivity;
import com.rallalin.ireappro.transfer.transfer_request.TransferRequestActivity;

import app.ui.AppDatabase;
import app.ui.DialogHelper;

public class TransferActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Supplies the logged-in user and the device's store used in every permission check.
     */
    private iReapApplication app;
    private AppDatabase appHelper;
    private LinearLayout transferInButton;
    private LinearLayout transferOutButton;
    private LinearLayout transferRequestButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_transfer;
    }

    /**
     * Only looks up the three buttons; listeners are attached later in onCreate, after app and
     * appHelper are set, so onClick never runs with those fields still null.
     */
    void initViews() {
        transferInButton = (LinearLayout) findViewById(R.id.btn_transfer_in);
        transferOutButton = (LinearLayout) findViewById(R.id.btn_transfer_out);
        transferRequestButton = (LinearLayout) findViewById(R.id.btn_transfer_request);

    }

    @Override
    public void onClick(View v) {
        int activityId = v.getId();
        if (activityId == R.id.btn_transfer_in){
            // Action code 83 gates the transfer-in screen; the out and request buttons below both
            // check code 82.
            if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 83)){
                startActivity(new Intent(TransferActivity.this, TransferInActivity.class));
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }
        else if (activityId == R.id.btn_transfer_out){
            if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 82)){
                startActivity(new Intent(TransferActivity.this, TransferOutActivity.class));
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }
        else if (activityId == R.id.btn_transfer_request){
            if (appHelper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 82)){
                startActivity(new Intent(TransferActivity.this, TransferRequestActivity.class));
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        app = (iReapApplication) getApplication();
        appHelper = AppDatabase.getInstance(this);

        transferOutButton.setOnClickListener(this);
        transferInButton.setOnClickListener(this);
        transferRequestButton.setOnClickListener(this);
    }

}
