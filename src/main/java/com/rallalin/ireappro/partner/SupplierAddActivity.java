/*
 * Creates a supplier through an entry fragment that builds a Partner from the form and a view-less
 * REST fragment that posts it. The save button and the accept menu item both call submitSupplier.
 * The reply arrives in onPartnerResult. On success the partner is typed SUPPLIER, saved to the
 * local database and confirmed in a dialog, and then the form is cleared. On error the progress
 * shown by onRequestStarted is dismissed and an alert is raised.
 */
package com.rallalin.ireappro.partner;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;

import app.ui.AppDatabase;
import app.ui.DialogHelper;
import app.rest.BaseActivity;
import app.rest.RestPartnerFragment;
import partner.ui.PartnerEntryFragment;

public class SupplierAddActivity extends BaseActivity implements RestPartnerFragment.RestPartnerCallback {
    private iReapApplication app;
    private AppDatabase dataManager;
    private Button saveButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_supplier_add;
    }

    /**
     * Clears the form of the entry fragment, looked up by the tag used in onCreate. Does nothing
     * if that fragment is not found.
     */
    private void refreshSupplierList() {
        PartnerEntryFragment entryFragment = (PartnerEntryFragment) getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");

        if (entryFragment != null) {
            entryFragment.clearForm();
        }
    }

    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    public void sendSupplierToRest(Partner supplier) {
        RestPartnerFragment restFragment =
                (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_SUPPLIER_FRAGMENT");

        // If the REST fragment is missing, the submit silently does nothing.
        if (restFragment != null) {
            restFragment.postPartner(supplier);
        }
    }

    public void submitSupplier() {
        PartnerEntryFragment fragment =
                (PartnerEntryFragment) getFragmentManager().findFragmentByTag("SUPPLIER_FRAGMENT");
        if (fragment != null) {
            // A null result means nothing is sent.
            Partner supplier = fragment.collectPartner();

            // REST
            if (supplier != null) {
                sendSupplierToRest(supplier);
            }
        }
    }

    @Override
    public void onPartnerResult(ErrorInfo errorInfo, Partner supplier) {
        if (errorInfo == null) {
            dismissProgress();
            AppDatabase db = AppDatabase.getInstance(this);
            // The type is set to SUPPLIER before the local save, whatever the returned partner
            // carried.
            supplier.setType("SUPPLIER");
            try {
                db.partnerDao.savePartner(supplier);
            } catch (RuntimeException e) {
                // The local save failed although the server took the partner.
                showAlert("SupplierAddActivity", "Failed saving partner data");
                // Returning here keeps the form filled and skips the success message.
                return;
            }
            String message = getResources().getString(R.string.success_partner_save, supplier.getName());
            DialogHelper.showMessage(message, this);
            // Reset the form
            refreshSupplierList();


        } else {
            dismissProgress();
            // A 422 whose exception message is "1000" shows the msg_partner_phone_is_existing
            // string. Every other error goes to showErrorAlert.
            if(errorInfo.getCode() == 422 && "1000".equals(errorInfo.getExceptionMessage())) {
                String message = getResources().getString(R.string.msg_partner_phone_is_existing);
                showAlert("SupplierAddActivity", message);
            } else {
                showErrorAlert("SupplierAddActivity", errorInfo);
            }
        }
    }

    /**
     * Update results are ignored here; this screen only calls postPartner.
     */
    @Override
    public void onPartnerUpdateResult(ErrorInfo errorInfo, Partner partner) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);
        saveButton = (Button) findViewById(R.id.button_partner_save);
        saveButton.setText(R.string.button_partner_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitSupplier();
            }
        });

        RestPartnerFragment fragment =
                (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_SUPPLIER_FRAGMENT");

        // The REST fragment is looked up by tag first, so a recreated activity reuses it instead
        // of adding a second one.
        if (fragment == null) {
            fragment = RestPartnerFragment.newInstance("REST_SUPPLIER_FRAGMENT");

            getFragmentManager().beginTransaction()
                    .add(fragment, "REST_SUPPLIER_FRAGMENT")
                    .commit();
        }

        // After recreation the fragment manager restores the entry fragment itself, so it is added
        // only on a fresh start. This screen passes 0 where the edit screen passes 1.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, PartnerEntryFragment.newInstance(
                            0, "SUPPLIER"),
                            "SUPPLIER_FRAGMENT")
                    .commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //get xml resource to build the menu
        getMenuInflater().inflate(R.menu.supplier_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_add_supplier_accept:
                submitSupplier();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
