/*
 * Shows every user returned by the local user query, swapping in an empty layout when there are
 * none, and opens the add or edit screens only after a store-level permission check for the
 * logged-in user. The `users` field is shared between the loading code and the row-click handler,
 * so a tapped position is always looked up in the list that backs the current adapter. The list is
 * rebuilt on every resume, and while the screen is resumed a local broadcast with the action
 * "com.rallalin.ireappro.REFRESH" rebuilds it again. The receiver is registered in onResume and
 * removed in onPause, so a refresh arriving while the screen is paused is not delivered.
 */
package com.rallalin.ireappro.user;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.util.List;

import app.rest.BaseActivity;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import users.UserAdapter;

public class UserActivity extends BaseActivity implements View.OnClickListener {
    private iReapApplication app;
    private AppDatabase dataManager;
    private ListView listView;
    private ImageButton addButton;

    /**
     * Row positions in the adapter map one to one onto this list. It is null until the first load,
     * which is why the click handler checks it before indexing.
     */
    private List<User> users = null;

    /**
     * This receiver is created once in onCreate but attached only between onResume and onPause.
     */
    private BroadcastReceiver refreshReceiver;

    /**
     * Queries the users again and builds a fresh adapter. An empty or null result sets a null
     * adapter, so the ListView falls back to the empty view set in onCreate. For example, zero
     * rows gives setAdapter(null), and empty_layout is shown in place of the list.
     */
    private void loadUsers() {
        users = dataManager.userDao.getAllUsers(true);

        if (users != null && !users.isEmpty()) {
            UserAdapter adapter = new UserAdapter(this, app, users);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_list;
    }

    @Override
    public void onClick(View view) {
        // Only the add button is registered with this listener, and the id check limits the
        // handler to that button.
        if (view.getId() == R.id.button_user_add) {
            // 221: permission code for adding users
            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 221)) {
                startActivity(new Intent(this, UserAddActivity.class));
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);

        LinearLayout emptyLayout = (LinearLayout) findViewById(R.id.empty_layout);
        addButton = (ImageButton) findViewById(R.id.button_user_add);

        addButton.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        // The ListView shows this layout whenever its adapter is null or has no items.
        listView.setEmptyView(emptyLayout);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 223: permission code for opening a user
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 223)) {
                    // A reload can replace `users` between a draw and a tap. A position outside
                    // the current list is then ignored, with no error shown.
                    if (users != null && position < users.size()) {
                        User user = users.get(position);
                        user.dump();
                        // The edit screen is started with no intent extras, so the chosen user is
                        // passed only through this application-level value. It must therefore be
                        // set before startActivity.
                        app.setUser(user);

                        Intent intent = new Intent(UserActivity.this, UserEditActivity.class);
                        startActivity(intent);
                    }
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), UserActivity.this);
                }
            }
        });

        // The receiver ignores the intent contents and always does a full reload.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadUsers();
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.user, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // This repeats the add button's permission gate, so the menu path and the button path
        // behave the same.
        if (id == R.id.action_add_user) {
            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 221)) {
                startActivity(new Intent(this, UserAddActivity.class));
            } else {
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);
            }
        }

        // The call always falls through to super, even after the add item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // This reload repeats loadUsers inline, so users saved by the add or edit screens appear
        // when the user returns to this screen. The receiver is registered only after the list has
        // been filled.
        users = dataManager.userDao.getAllUsers(true);

        if (users != null && !users.isEmpty()) {
            UserAdapter adapter = new UserAdapter(this, app, users);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(null);
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));

        super.onResume();
    }
}
