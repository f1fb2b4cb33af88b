/*
 * Adapter that binds each User to an attendance_user_dialog_panel row showing full name and
 * e-mail, reusing recycled rows.
 */
package users;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.util.List;

/**
 * Rows of the user list: full name and e-mail.
 */
public class UserAdapter extends BaseAdapter {

    private final List<User> users;
    private final LayoutInflater inflater;

    public UserAdapter(Context context, iReapApplication app, List<User> users) {
        this.users = users;
        inflater = LayoutInflater.from(context);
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
        // Ids are positions, so they hold only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated against the parent without attaching, so the row gets the parent's layout
        // params. A recycled row is reused, and both texts are written again below.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.attendance_user_dialog_panel, parent, false);
        User user = users.get(position);
        ((TextView) convertView.findViewById(R.id.full_name)).setText(user.getFullName());
        ((TextView) convertView.findViewById(R.id.email)).setText(user.getEmail());
        return convertView;
    }
}
