/*
 * Backs a list of users for the attendance user picker. It holds its own list, which callers fill
 * with addUsers and empty with clearUsers, and each call refreshes the list view. Each row shows a
 * user's full name and email, alternates its background colour by position, and reports a tap on
 * its panel to OnUserSelectedListener.
 */
package com.rallalin.ireappro.attendance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

	private List<User> users;
	private Context context;
	private LayoutInflater inflater;
	private iReapApplication app;
	private OnUserSelectedListener listener;

	public interface OnUserSelectedListener {
		void onUserSelected(User user);
	}

	public UserListAdapter(Context context,iReapApplication app,OnUserSelectedListener listener) {
		super();
		this.users = new ArrayList<User>();
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
		this.listener = listener;
	}

	public void addUsers(List<User> users_t) {
		this.users.addAll(users_t);
		notifyDataSetChanged();
	}

	public void clearUsers() {
		this.users.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return users.size();
	}


	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position serves as the id, so ids are not stable when the list is cleared and
		// refilled.
		return position;
	}


	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		// Rows are reused. Every value set below is therefore set again on each call, so a reused
		// row does not keep the old user's text, click target or colour.
		if (view == null) {
			view = inflater.inflate(R.layout.attendance_user_dialog_panel, null);
		}
		final User user = users.get(position);
		TextView full_name = (TextView) view.findViewById(R.id.full_name);
		TextView email = (TextView) view.findViewById(R.id.email);
		LinearLayout layoutPanel = (LinearLayout) view.findViewById(R.id.layout_panel);

		// A new listener is attached on every bind, capturing this position's user. The listener
		// passed to the constructor must be non-null, or a tap throws.
		layoutPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onUserSelected(user);
			}
		});

		full_name.setText(user.getFullName());
		email.setText(user.getEmail());

		// Odd positions get the alternate colour and even ones the off-white, e.g. position 3 is
		// alt_row. Both branches are needed because a reused row keeps its last colour.
		if(position%2!=0){
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		}
		else{
			view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		return view;
	}
}
