/*
 * Creates a customer: an entry fragment collects the form, a headless REST fragment posts it to
 * the server, and the callback saves the returned partner locally as a CUSTOMER. Progress shows
 * while the request runs; a successful save clears the form so another customer can be entered,
 * while an error leaves it filled.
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

import app.rest.BaseActivity;
import app.rest.RestPartnerFragment;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import partner.ui.PartnerEntryFragment;

public class CustomerAddActivity extends BaseActivity implements RestPartnerFragment.RestPartnerCallback {
    private AppDatabase dataStore;
    private iReapApplication app;
    private Button saveButton;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_customer_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (iReapApplication) getApplication();
        dataStore = AppDatabase.getInstance(this);
        saveButton = findViewById(R.id.button_partner_save);
        saveButton.setText(R.string.button_partner_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submitCustomer();
            }
        });

        // headless fragment that performs the REST calls
        RestPartnerFragment restFragment = (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_CUSTOMER_FRAGMENT");
        // Looked up by tag first, so a fragment restored after recreation is reused instead of a
        // second one being added.
        if(restFragment == null) {
            restFragment = RestPartnerFragment.newInstance("REST_CUSTOMER_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "REST_CUSTOMER_FRAGMENT").commit();
        }

        // On recreation the fragment manager restores the entry fragment, so it is added only on
        // first creation.
        if(savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container,
                    PartnerEntryFragment.newInstance(0, "CUSTOMER"), "CUSTOMER_FRAGMENT").commit();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.customer_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_add_customer_accept:
                // The save button and this menu item both end in submitCustomer.
                submitCustomer();
            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshCustomerFragment() {
        PartnerEntryFragment entryFragment = (PartnerEntryFragment) getFragmentManager().findFragmentByTag("CUSTOMER_FRAGMENT");
        if(entryFragment != null) {
            entryFragment.clearForm();
        }
    }

    @Override
    public void onRequestStarted(String id) {
        showProgress();
    }

    @Override
    public void onPartnerResult(ErrorInfo info, Partner partner) {
        // Each branch dismisses progress first, so the spinner ends as soon as a result arrives.
        if(info != null) {
            dismissProgress();
            // A 422 whose exception message is "1000" gets the phone-in-use message; any other
            // error goes to the generic error alert.
            if(info.getCode() == 422 && "1000".equals(info.getExceptionMessage())) {
                showAlert("CustomerAddActivity", getResources().getString(R.string.msg_partner_phone_is_existing));
            } else {
                showErrorAlert("CustomerAddActivity", info);
            }

            return;
        } else {
            dismissProgress();
            AppDatabase ds = AppDatabase.getInstance(CustomerAddActivity.this);
            // Type is forced to CUSTOMER before the local save, whatever the server returned.
            partner.setType("CUSTOMER");
            try {
                ds.partnerDao.savePartner(partner);
            } catch (RuntimeException e) {
                // The local save failed although the server took the partner.
                showAlert("CustomerAddActivity", "Failed saving partner data");
                // Returning here skips the success message and leaves the form filled.
                return;
            }

            DialogHelper.showMessage(getResources().getString(R.string.success_partner_save, partner.getName()),
                    CustomerAddActivity.this);

            // Clears the form instead of finishing, so the screen stays open for the next entry.
            refreshCustomerFragment();
        }
    }

    /**
     * This screen only calls postPartner, so update results are not handled.
     */
    @Override
    public void onPartnerUpdateResult(ErrorInfo info, Partner partner) {

    }

    public void saveViaRestFragment(Partner customer) {
        RestPartnerFragment restFragment = (RestPartnerFragment) getFragmentManager().findFragmentByTag("REST_CUSTOMER_FRAGMENT");
        if(restFragment != null) {
            // If the REST fragment is missing, nothing is sent and no error is shown.
            restFragment.postPartner(customer);
        }
    }

    public void submitCustomer() {
        PartnerEntryFragment customerEntry = (PartnerEntryFragment) getFragmentManager().findFragmentByTag("CUSTOMER_FRAGMENT");
        if(customerEntry != null) {
            // A null from collectPartner sends nothing.
            Partner customer = customerEntry.collectPartner();
            if(customer != null) {
                saveViaRestFragment(customer);
            }
        }
    }
}
