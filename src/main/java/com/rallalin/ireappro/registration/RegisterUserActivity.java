/*
 * First registration step, collecting the admin user's name, email, password and phone. On
 * register the fields are checked in a fixed order, and the email is looked up on the server
 * through a headless UserRestFragment tagged "FIND_FRAGMENT". Finding no user is the success case:
 * onFindResult builds an admin User with a hashed password, sets it as the application's active
 * user, and opens RegisterResellerActivity. Fields are prefilled from any active user already
 * held, so coming back to this screen keeps earlier entries. onResume syncs the progress indicator
 * with the fragment's pending state.
 */
package com.rallalin.ireappro.registration;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;

import app.rest.BaseActivity;
import app.rest.UserRestFragment;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

public class RegisterUserActivity extends BaseActivity
        implements View.OnClickListener, UserRestFragment.UserCallback {

    private iReapApplication application;
    private AppDatabase storage;

    private EditText firstNameField;
    private EditText lastNameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText phoneField;
    private EditText mobileIdField;
    private Button registerButton;

    private boolean busy = false;


    @Override
    public void onSearchStarted(String mode) {
        // Progress is shown only for the "FIND_FRAGMENT" mode; onFindResult dismisses it on the
        // error and already-exists paths.
        if ("FIND_FRAGMENT".equals(mode)) showProgress();
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        UserRestFragment fragment;

        // The checks run in this order: email empty, email pattern, password empty, password
        // confirmation, first name, last name. The first failure shows its alert and stops, and
        // the phone field is not checked. Fields are not trimmed, so an email with a leading space
        // fails the pattern.
        if (viewId == R.id.button_user_register) {
            if (emailField.getText().toString().isEmpty()) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_email_empty));
                return;
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(emailField.getText().toString()).matches()) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_email_invalid));
                return;
            }
            if (passwordField.getText().toString().isEmpty()) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_password_empty));
                return;
            }
            if (!passwordField.getText().toString().equals(confirmPasswordField.getText().toString())) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_confirmpassword));
                return;
            }
            if (firstNameField.getText().toString().isEmpty()) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_first_empty));
                return;
            }
            if (lastNameField.getText().toString().isEmpty()) {
                showAlert("RegisterUserActivity", getString(R.string.error_user_last_empty));
                return;
            }

            fragment = (UserRestFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
            if (fragment != null) {
                fragment.findUser(emailField.getText().toString(), false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (iReapApplication) getApplication();
        storage = AppDatabase.getInstance(this);

        firstNameField = (EditText) findViewById(R.id.form_user_first);
        lastNameField = (EditText) findViewById(R.id.form_user_last);
        emailField = (EditText) findViewById(R.id.form_user_email);
        passwordField = (EditText) findViewById(R.id.form_user_password);
        confirmPasswordField = (EditText) findViewById(R.id.form_user_confirmpassword);
        phoneField = (EditText) findViewById(R.id.form_user_phone);
        mobileIdField = (EditText) findViewById(R.id.form_user_mobileid);
        // The mobile id field shows the SalesFilter reference, the same value later sent as the
        // device's mobile id during company registration.
        mobileIdField.setText(SalesFilter.getInstance().getReference());
        registerButton = (Button) findViewById(R.id.button_user_register);
        registerButton.setOnClickListener(this);

        UserRestFragment find = (UserRestFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        if (find == null) {
            find = UserRestFragment.newInstance("FIND_FRAGMENT");
            getFragmentManager().beginTransaction().add(find, "FIND_FRAGMENT").commit();
        }

        /* set fields to active user if any */
        if (application.getActiveUser() != null) {
            firstNameField.setText(application.getActiveUser().getFirstName());
            lastNameField.setText(application.getActiveUser().getLastName());
            emailField.setText(application.getActiveUser().getEmail());
            phoneField.setText(application.getActiveUser().getPhone());
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_register_user;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Progress is set from the fragment's isPending state, so a lookup still running when the
        // activity is recreated or resumed shows progress again, and a finished one clears it.
        UserRestFragment fragment = (UserRestFragment) getFragmentManager().findFragmentByTag("FIND_FRAGMENT");
        if (fragment != null) {
            if (fragment.isPending())
                showProgress();
            else
                dismissProgress();
        }
    }

    @Override
    public void onFindResult(ErrorInfo error, User result) {
        // An error or an existing user with this email stops registration here; only a null result
        // with no error lets registration continue.
        if (error != null) {
            dismissProgress();
            showErrorAlert("RegisterUserActivity", error);
        } else if (result == null) {
            User user = new User();
            user.setFirstName(firstNameField.getText().toString());
            user.setLastName(lastNameField.getText().toString());
            user.setEmail(emailField.getText().toString());
            // Only the hash from ApiUrls.hashPassword is put on the User, so the typed password is
            // not carried to later steps.
            user.setPassword(ApiUrls.hashPassword(passwordField.getText().toString()));
            user.setPhone(phoneField.getText().toString());
            user.setAdmin(true);
            application.setActiveUser(user);
            Intent intent = new Intent(this, RegisterResellerActivity.class);
            // Progress is not dismissed on this path; onResume clears it when the user comes back,
            // provided the fragment is no longer pending.
            startActivity(intent);

        } else {
            dismissProgress();
            showAlert("RegisterUserActivity", getString(R.string.error_useremail_exist));
        }
    }

    /**
     * This screen only runs lookups, so save and update results are ignored.
     */
    @Override
    public void onSaveResult(ErrorInfo error, User result) {

    }

    @Override
    public void onUpdateResult(ErrorInfo error, User result) {

    }
}
