/*
 * Edits an existing customer: the entry fragment collects the form, a headless REST fragment puts
 * it to the server, and on success the returned partner updates the local copy and the screen
 * closes. Both the save button and the menu item require action permission 332 before anything is
 * sent. Progress shows from the request's start until its result arrives.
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

import app.rest.BaseActivity;
import app.rest.RestPartnerFragment;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import partner.ui.PartnerEntryFragment;

public class CustomerEditActivity extends BaseActivity implements RestPartnerFragment.RestPartnerCallback {
    private iReapApplication app;
    private AppDatabase dataStore;
    private Button saveButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_customer_edit;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);
        saveButton = findViewById(R.id.button_partner_save);
        // Same layout button as the add screen, relabeled for updating.
        saveButton.setText(R.string.button_partner_update);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        332)) {
                    submitCustomer();
                } else {
                    DialogHelper.showDialog(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), CustomerEditActivity.this);
                }

            }
        });


        // headless fragment that performs the REST calls
        RestPartnerFragment restFragment = (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_CUSTOMER_FRAGMENT");
        // Reuses the REST fragment found by tag after recreation, so only one is attached.
        if(restFragment == null) {
            restFragment = RestPartnerFragment.newInstance("REST_CUSTOMER_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "REST_CUSTOMER_FRAGMENT").commit();
        }

        if(savedInstanceState == null) {
            // Added only on first creation; the fragment manager restores it afterwards.
            // CustomerActivity stores the partner being edited on the application before opening
            // this screen.
            getFragmentManager().beginTransaction().add(R.id.container, PartnerEntryFragment.newInstance(1, "CUSTOMER"),
                    "CUSTOMER_FRAGMENT").commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_update_customer_accept:
                // Same 332 check as the save button; afterwards the case falls into default and on
                // to the superclass call.
                if(dataStore.securityDao.hasActionPermission(app.getLoggedInUser(),
                        app.getDevice().getStore(),
                        332)) {
                    submitCustomer();
                } else {
                    DialogHelper.showDialog(getString(R.string.error_permission_title),
                            getString(R.string.error_permission), this);
                }
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void submitCustomer() {
        PartnerEntryFragment entryFragment = (PartnerEntryFragment) getFragmentManager().findFragmentByTag("CUSTOMER_FRAGMENT");
        if(entryFragment != null) {
            Partner customer = entryFragment.collectPartner();
            if(customer != null) {
                // Nothing is sent when the entry fragment is absent or collectPartner returns
                // null.
                updateViaRestFragment(customer);
            }
        }
    }

    public void updateViaRestFragment(Partner customer) {
        RestPartnerFragment restPartnerFragment = (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_CUSTOMER_FRAGMENT");
        if(restPartnerFragment != null) {
            // Unlike the add screen, which calls postPartner, this calls putPartner.
            restPartnerFragment.putPartner(customer);
        }
    }

    @Override
    public void onPartnerUpdateResult(ErrorInfo info, Partner partner) {
        if(info != null) {
            dismissProgress();
            // The same 422 and "1000" check as on the add screen shows the phone-in-use message;
            // other errors use the generic alert.
            if(info.getCode() == 422 && "1000".equals(info.getExceptionMessage())) {
                showAlert("CustomerEditActivity", getResources().getString(R.string.msg_partner_phone_is_existing));
            } else {
                showErrorAlert("CustomerEditActivity", info);
            }
            return;
        } else {
            dismissProgress();
            // After the type is forced to CUSTOMER, the local copy goes through updatePartner
            // rather than savePartner.
            Log.v(getClass().getName(), "updating partner id: " + partner.getId());
            AppDatabase ds = AppDatabase.getInstance(CustomerEditActivity.this);
            partner.setType("CUSTOMER");
            try {
                ds.partnerDao.updatePartner(partner);
            } catch (RuntimeException e) {
                // The local save failed although the server took the partner.
                showAlert("CustomerEditActivity", "Failed saving partner data");
                // A failed local update keeps the screen open with the form as entered.
                return;
            }

            Toast.makeText(this, getResources().getString(R.string.success_partner_update, partner.getName()), Toast.LENGTH_SHORT).show();
            // Finishing after the toast returns to the launching screen; CustomerActivity reloads
            // its list in onResume.
            finish();
        }
    }

    @Override
    public void onRequestStarted(String id) {
        showProgress();
    }

    @Override
    public void onPartnerResult(ErrorInfo i, Partner p) {

    }
}
