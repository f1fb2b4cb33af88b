/*
 * Creates a new user in two remote steps. First the e-mail from the form is checked for an
 * existing account, then the user is saved, and on success the server's copy is inserted into the
 * local database and the screen closes. A headless UserRestFragment tagged "USER_FRAGMENT" runs
 * the requests and reports back through the UserCallback methods in this order: onSearchStarted,
 * onFindResult, then onSaveResult. The form is an AttendanceAdapter fragment in mode 0, tagged
 * "ADD_USER_FRAGMENT". Between the lookup and the save, the user being created is held in the
 * `user` field, and onResume keeps the progress indicator in step with any request still pending.
 */
package com.rallalin.ireappro.user;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;

import app.rest.BaseActivity;
import app.rest.UserRestFragment;
import app.ui.AppDatabase;
import users.AttendanceAdapter;

public class UserAddActivity extends BaseActivity implements UserRestFragment.UserCallback {
    private iReapApplication app;
    private AppDatabase dataManager;
    private Button saveButton;
    /**
     * Holds the form's user while the e-mail lookup runs. It is empty again after the activity is
     * recreated, so onFindResult reads it back from the form.
     */
    private User user;

    /**
     * Nothing happens if the form fragment is missing or returns no user, and in that case no
     * progress indicator is shown.
     */
    private void saveUser() {
        AttendanceAdapter fragment = (AttendanceAdapter) getFragmentManager().findFragmentByTag("ADD_USER_FRAGMENT");

        if (fragment != null) {
            User user = fragment.getUser();
            if (user != null) {
                showUser(user);
            }
        }
    }

    /**
     * The pending user is recorded only when the rest fragment exists, so no lookup can start
     * without a user to save afterwards.
     */
    public void showUser(User user) {
        UserRestFragment restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");

        if (restFragment != null) {
            this.user = user;
            restFragment.findUser(user.getEmail(), false);
        }
    }

    @Override
    public void onSearchStarted(String email) {
        // Each failure branch below dismisses this progress indicator, and a successful save ends
        // the screen.
        showProgress();
    }

    @Override
    public void onFindResult(ErrorInfo error, User user) {
        if (error != null) {
            // An error code of 0 is reported as a network failure with a long toast. Any other
            // code is reported as a server error with a short toast.
            if (error.getCode() == 0) {
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        } else {
            // Any account found with this e-mail means the address is already taken, so nothing is
            // saved.
            if (user != null) {
                Toast.makeText(this, getString(R.string.error_useremail_exist), Toast.LENGTH_SHORT).show();
                dismissProgress();
            } else {
                // After recreation the pending user is read again from the restored form.
                if (this.user == null) {
                    AttendanceAdapter fragment = (AttendanceAdapter) getFragmentManager().findFragmentByTag("ADD_USER_FRAGMENT");
                    if (fragment != null) {
                        this.user = fragment.getUser();
                    }
                }
                if (this.user == null) {
                    dismissProgress();
                    return;
                }
                // A new user is always sent with admin set to false, whatever the form holds.
                this.user.setAdmin(false);
                UserRestFragment restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                if (restFragment != null) {
                    restFragment.saveUser(this.user);
                }
            }
        }
    }

    @Override
    public void onSaveResult(ErrorInfo error, User user) {
        if (error != null) {
            if (error.getCode() == 0) {
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        } else {
            // The local row is inserted from the user returned by the server, not from the pending
            // form copy.
            dataManager.userDao.insertUser(user);

            Toast.makeText(this, getString(R.string.success_user_save, user.getEmail()), Toast.LENGTH_SHORT).show();

            finish();
        }
    }

    @Override
    public void onUpdateResult(ErrorInfo error, User user) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);

        saveButton = (Button) findViewById(R.id.button_user_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveUser();
            }
        });

        // The headless fragment is found by tag after recreation, so a request already in flight
        // keeps running and still reports to this activity. It is only added when none exists.
        UserRestFragment restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");

        if (restFragment == null) {
            restFragment = UserRestFragment.newInstance("USER_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "USER_FRAGMENT").commit();
        }

        // On recreation the fragment manager restores the form itself, and adding it again would
        // create a second form.
        if (savedInstanceState == null) {
            // mode 0: add a new user
            getFragmentManager().beginTransaction().add(R.id.container, new AttendanceAdapter(0),
                    "ADD_USER_FRAGMENT").commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) {
            saveUser();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // After a rotation, a request still running in the rest fragment shows the progress
        // indicator again. Otherwise the indicator is dismissed.
        super.onResume();

        UserRestFragment restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");

        if (restFragment != null) {
            if (restFragment.isPending()) {
                showProgress();
            } else {
                dismissProgress();
            }
        }
    }
}
