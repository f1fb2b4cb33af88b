/*
 * Shows a searchable, paged list of users and returns the one the user taps. onStart clears the
 * list and loads page 0. The scroll listener loads further pages as the list is scrolled, and each
 * text change in the filter field posts a delayed search that reloads from page 0. Each page takes
 * 25 users from the database matching the filter, keeps only users that are not deleted and belong
 * to the device's store, and appends them to the adapter. Tapping a row dismisses the dialog and
 * passes the user to UserPickedListener.
 */
package com.rallalin.ireappro.attendance;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class UserPickerDialog extends Dialog implements
		UserListAdapter.OnUserSelectedListener, View.OnClickListener {

	private UserPickedListener listener;
	private ListView userList;
	private EndlessScrollListener scrollListener;
	private UserListAdapter adapter;
	private Context context;
	private ProgressBar progressBar;
	private EditText filterInput;
	private AppDatabase db;
	private iReapApplication app;
	Handler handler = new Handler();
	private boolean loading = false;
    /**
     * Delay before a posted search runs after an edit.
     */
    private long delayMillis = 100;
	private long lastEditTime = 0;
	private Button clearButton;
	private boolean includeAllUsers = false;

	private void setUp(Context context, iReapApplication app,
			UserPickedListener listener) {
		this.app = app;
		this.listener = listener;
		this.context = context;
		// The layout must be set before bindViews, since findViewById only finds views in the
		// content view.
		this.setContentView(R.layout.attendance_user_dialog);
        
		setTitle(context.getResources().getString(R.string.attendance_user_dialog_choose_item));
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		this.bindViews();
		clearButton.setOnClickListener(this);
        db = AppDatabase.getInstance(context);

		TextView emptyView = (TextView) findViewById(R.id.empty);
		emptyView.setText(R.string.text_nodata);

		userList.setItemsCanFocus(false);
		userList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		userList.setEmptyView(emptyView);

		scrollListener = new EndlessScrollListener() {
			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// loadPage counts from 0, where page 0 covers the first 25 rows.
				loadPage(page - 1);
				return true;
			}
		};

		userList.setOnScrollListener(scrollListener);

		adapter = new UserListAdapter(context, this.app, this);
		userList.setAdapter(adapter);

		filterInput.addTextChangedListener(new TextWatcher() {

			boolean unchanged = true;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// True when the change neither removed nor added characters, so such callbacks
				// post no search.
				unchanged = before == 0 && count == 0;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				lastEditTime = System.currentTimeMillis();
				if (!unchanged) {
					// Each real edit posts its own runnable, so several searches can be pending at
					// once. The loading flag in the runnable keeps them from starting while a page
					// is being loaded.
					handler.postDelayed(searchRunnable, delayMillis);
				}
			}
		});

	}
	private void bindViews() {
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		userList = (ListView) findViewById(android.R.id.list);
		filterInput = (EditText) findViewById(R.id.list_filter);
		clearButton = (Button) findViewById(R.id.button_clear);
	}
	
	// Reloads the list from the first page once typing has paused and no load is running.
	private Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			if (System.currentTimeMillis() > (lastEditTime + delayMillis - 500)) {
				if (!loading) {
					adapter.clearUsers();
					scrollListener.reset();
					loadPage(0);
				}
			}
		}
	};

	/**
	 * Runs the database query on the calling thread, so showProgress and hideProgress happen
	 * within this one call. Filtering happens after the 25-row limit, so a page can add fewer than
	 * 25 users.
	 */
	private void loadPage(int page) {
		showProgress();
		List<User> custs = new ArrayList<>();
		List<User> filteredCusts = new ArrayList<>();

		// Placeholder entry with id 0 standing for all users
		if (page == 0 && includeAllUsers) {
			User u = new User();
			u.setId(0);
			u.setEmail("-");
			u.setFirstName(context.getResources().getString(R.string.report_dailypayment_text_alluser));
			u.setLastName("");
			filteredCusts.add(u);
		}

		// Page 2 gives offset 50, which skips the first 50 matches.
		int offset = 25 * page;
		int limit = 25;

		// The filter text is trimmed, so leading and trailing spaces do not change the search.
		custs = this.db.userDao.searchUsers(true, false,limit,offset, filterInput.getText().toString().trim());

		for (User c : custs) {
			if (!c.isDeleted()){
				if (c.isStoreExist(app.getDevice().getStore())){
					filteredCusts.add(c);
				}
			}

		}

        adapter.addUsers(filteredCusts);

		hideProgress();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clearing the list and resetting the scroll listener on each start means a reopened
		// dialog begins again at page 0 rather than appending duplicates.
		adapter.clearUsers();
		scrollListener.reset();
		loadPage(0);
	}

	private void hideProgress() {
		loading = false;
		progressBar.setVisibility(View.GONE);
	}

	private void showProgress() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}

	public interface UserPickedListener {

		void onUserPicked(User user);

	}

	public UserPickerDialog(Context context, final iReapApplication app,
			UserPickedListener listener) {

		super(context);
		setUp(context, app, listener);

	}

	@Override
	public void onUserSelected(User user) {
		// The dialog is dismissed before the listener runs, and the listener must be non-null.
		dismiss();
		listener.onUserPicked(user);

	}

	public void setIncludeAllUsers(boolean includeAllUsers) {
		this.includeAllUsers = includeAllUsers;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.button_clear:

				break;
		}
	}
}
