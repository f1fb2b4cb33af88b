/*
 * Edits a supplier with the same fragment setup as the add screen, but sends the form with
 * putPartner and handles the reply in onPartnerUpdateResult. Before submitting, both the save
 * button and the accept menu item ask securityDao whether the logged-in user may perform action
 * 342 in the device's store. If not, a permission error is shown instead. A successful update is
 * written to the local database with type SUPPLIER, confirmed with a toast, and then the activity
 * closes. Errors dismiss the progress and raise an alert.
 */
package com.rallalin.ireappro.partner;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import app.ui.AppDatabase;
import app.ui.DialogHelper;
import app.rest.BaseActivity;
import app.rest.RestPartnerFragment;
import partner.ui.PartnerEntryFragment;

public class SupplierEditActivity extends BaseActivity implements RestPartnerFragment.RestPartnerCallback {
    private iReapApplication app;
    private AppDatabase dataManager;
    private Button saveButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_supplier_edit;
    }

    /**
     * Sends only when the entry fragment exists and collectPartner returns non-null; otherwise the
     * tap does nothing.
     */
    public void submitSupplier() {
        PartnerEntryFragment fragment =
                (PartnerEntryFragment) getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");
        if (fragment != null) {
            Partner supplier = fragment.collectPartner();

            // REST
            if (supplier != null) {
                sendSupplierUpdate(supplier);
            }
        }
    }

    /**
     * Skipped silently if no fragment is registered under the tag used in onCreate.
     */
    public void sendSupplierUpdate(Partner supplier) {
        RestPartnerFragment restFragment =
                (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_SUPPLIER_FRAGMENT");

        if (restFragment != null) {
            restFragment.putPartner(supplier);
        }
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    /**
     * Create results are ignored here; this screen only calls putPartner.
     */
    @Override
    public void onPartnerResult(ErrorInfo errorInfo, Partner partner) {

    }

    @Override
    public void onPartnerUpdateResult(ErrorInfo errorInfo, Partner supplier) {
        if (errorInfo == null) {
            dismissProgress();
            Log.v(this.getClass().getName(), "updating partner id: " + supplier.getId());
            AppDatabase db = AppDatabase.getInstance(this);
            // The type is set to SUPPLIER before the local update, whatever the returned partner
            // carried.
            supplier.setType("SUPPLIER");
            try {
                db.partnerDao.updatePartner(supplier);
            } catch (RuntimeException e) {
                // The local save failed although the server took the partner.
                showAlert("SupplierEditActivity", "Failed saving partner data");
                // Returning here leaves the activity open on the form after the alert.
                return;
            }
            Toast.makeText(this, getResources().getString(R.string.success_partner_update
                    , supplier.getName()), Toast.LENGTH_SHORT).show();

            // The screen closes only after both the server and the local update have succeeded.
            finish();

        } else {
            dismissProgress();
            // Errors are handled as on the add screen: a 422 whose exception message is "1000"
            // shows msg_partner_phone_is_existing, and anything else goes to showErrorAlert.
            if(errorInfo.getCode() == 422 && "1000".equals(errorInfo.getExceptionMessage())) {
                String message = getResources().getString(R.string.msg_partner_phone_is_existing);
                showAlert("SupplierEditActivity", message);
            } else {
                showErrorAlert("SupplierEditActivity", errorInfo);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);
        saveButton = (Button) findViewById(R.id.button_partner_save);
        saveButton.setText(R.string.button_partner_update);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for permission first
                if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 342)) {
                    submitSupplier();
                } else {
                    DialogHelper.showError(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), SupplierEditActivity.this);
                }

            }
        });

        RestPartnerFragment fragment =
                (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_SUPPLIER_FRAGMENT");

        // A REST fragment already registered under this tag is reused, so recreation does not add
        // a duplicate.
        if (fragment == null) {
            fragment = RestPartnerFragment.newInstance("REST_SUPPLIER_FRAGMENT");

            getFragmentManager().beginTransaction()
                    .add(fragment, "REST_SUPPLIER_FRAGMENT")
                    .commit();
        }

        // Added only on a fresh start because the fragment manager restores it afterwards. This
        // screen passes 1 where the add screen passes 0.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, PartnerEntryFragment.newInstance(
                            1, "SUPPLIER"), "SUPPLIER_FRAGMENT")
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //get xml resource to build the menu
        getMenuInflater().inflate(R.menu.supplier_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_update_supplier_accept:
                // Repeats the button's permission check so both ways of submitting apply it.
                if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(), 342)) {
                    submitSupplier();
                } else {
                    DialogHelper.showError(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), SupplierEditActivity.this);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
