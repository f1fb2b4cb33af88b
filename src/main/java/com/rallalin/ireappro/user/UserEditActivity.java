/*
 * Saves changes to an existing user. It checks that the edited e-mail does not belong to another
 * account, then sends the update and writes the server's copy into the local database. The save
 * button and the accept menu item both require permission 222 before anything starts. A headless
 * UserRestFragment tagged "USER_FRAGMENT" runs the requests and answers through onSearchStarted,
 * onFindResult and onUpdateResult, while the form is an AttendanceAdapter fragment in mode 1,
 * tagged "EDIT_USER_FRAGMENT". Between the lookup and the update, the edited user is held in the
 * `user` field.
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
import app.ui.DialogHelper;
import users.AttendanceAdapter;

public class UserEditActivity extends BaseActivity implements UserRestFragment.UserCallback {
    private iReapApplication app;
    private AppDatabase dataManager;
    private Button saveButton;
    /**
     * Holds the form's user between the e-mail lookup and the update request. It is re-read from
     * the form when it is empty after recreation.
     */
    private User user;

    /**
     * Nothing happens if the form fragment is missing or gives no user.
     */
    private void saveUser() {
        AttendanceAdapter fragment = (AttendanceAdapter) getFragmentManager().findFragmentByTag("EDIT_USER_FRAGMENT");

        if (fragment != null) {
            User user = fragment.getUser();
            if (user != null) {
                showUser(user);
            }
        }
    }

    /**
     * The lookup starts only when the rest fragment exists, and the pending user is recorded at
     * the same moment.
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
        showProgress();
    }

    @Override
    public void onFindResult(ErrorInfo error, User user) {
        if (error != null) {
            if (error.getCode() == 0) {
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        } else {
            UserRestFragment restFragment;
            // Recovery happens before the found user is compared, because the id check below
            // dereferences this.user. Without a user the flow stops and the progress indicator is
            // dismissed.
            if (this.user == null) {
                AttendanceAdapter form = (AttendanceAdapter) getFragmentManager().findFragmentByTag("EDIT_USER_FRAGMENT");
                if (form != null) {
                    this.user = form.getUser();
                }
                if (this.user == null) {
                    dismissProgress();
                    return;
                }
            }
            // There are three outcomes. No match means the e-mail is free, so the update goes
            // ahead. A match with the same id is the user being edited, so the update also goes
            // ahead. A match with another id is a duplicate. For example, while editing user 7, a
            // lookup returning user 7 updates, and one returning user 9 shows the error.
            if (user != null) {
                // the e-mail may only belong to the user being edited
                if (user.getId() == this.user.getId()) {
                    restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                    if (restFragment != null) {
                        restFragment.updateUser(this.user);
                    }
                } else {
                    Toast.makeText(this, getString(R.string.error_useremail_exist), Toast.LENGTH_SHORT).show();
                    dismissProgress();
                }
            } else {
                restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");
                if (restFragment != null) {
                    restFragment.updateUser(this.user);
                }
            }
        }
    }

    @Override
    public void onSaveResult(ErrorInfo error, User user) {
    }

    @Override
    public void onUpdateResult(ErrorInfo error, User user) {
        if (error != null) {
            // An error code of 0 is shown as a network failure, and any other code is shown as a
            // server error.
            if (error.getCode() == 0) {
                Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.error_server, Toast.LENGTH_SHORT).show();
            }
            dismissProgress();
        } else {
            // The local row is updated from the user returned by the server, and then the screen
            // closes.
            dataManager.userDao.updateUser(user);

            Toast.makeText(this, getString(R.string.success_user_save, user.getEmail()), Toast.LENGTH_SHORT).show();

            finish();
        }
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
                // 222: permission code for modifying users
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 222)) {
                    saveUser();
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), UserEditActivity.this);
                }
            }
        });

        // After recreation the existing headless fragment is reused by tag, so a pending update
        // still reports to this activity.
        UserRestFragment restFragment = (UserRestFragment) getFragmentManager().findFragmentByTag("USER_FRAGMENT");

        if (restFragment == null) {
            restFragment = UserRestFragment.newInstance("USER_FRAGMENT");
            getFragmentManager().beginTransaction().add(restFragment, "USER_FRAGMENT").commit();
        }

        // The form is added only on first creation, because the fragment manager restores it after
        // recreation.
        if (savedInstanceState == null) {
            // mode 1: edit an existing user
            getFragmentManager().beginTransaction().add(R.id.container, new AttendanceAdapter(1),
                    "EDIT_USER_FRAGMENT").commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept) {
            // Uses the same permission gate as the save button, so both save paths enforce the
            // same rule.
            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 222)) {
                saveUser();
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Shows the progress indicator again if a request outlived a recreation, and clears it
        // otherwise.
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
