/*
 * Builds and reads the user form of the add and edit screens. onCreateView loads every role into
 * the spinner. When editing, it also fills the fields and picks the user's role in the device's
 * store. getUser later checks the input and builds a new User. The user's store listings keep the
 * roles of other stores and hold one listing for this store with the spinner's role. getUser
 * relies on the views and role list that onCreateView sets, so it must be called after the view
 * exists.
 */
package users;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Role;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.model.UserListing;

import java.util.ArrayList;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;

/**
 * The user form of the add (mode 0) and edit (mode 1) screens: names, e-mail, phone, password and
 * the user's role in this device's store. Editing starts from the user chosen in the list
 * (app.getSelectedUser()); an empty password there keeps the old one.
 */
public class AttendanceAdapter extends Fragment {

    private int mode;
    private iReapApplication app;
    private EditText firstInput, lastInput, emailInput, phoneInput, passwordInput;
    private Spinner roleSpinner;
    /**
     * Same order as the spinner entries, so a spinner position is an index into this list.
     */
    private List<Role> roles;

    public AttendanceAdapter() {
    }

    public AttendanceAdapter(int mode) {
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_form, container, false);
        app = (iReapApplication) getActivity().getApplication();
        // No arguments, as after the no-argument constructor, means add mode.
        mode = getArguments() == null ? 0 : getArguments().getInt("mode");
        firstInput = (EditText) view.findViewById(R.id.form_user_first);
        lastInput = (EditText) view.findViewById(R.id.form_user_last);
        emailInput = (EditText) view.findViewById(R.id.form_user_email);
        phoneInput = (EditText) view.findViewById(R.id.form_user_phone);
        passwordInput = (EditText) view.findViewById(R.id.form_user_password);
        roleSpinner = (Spinner) view.findViewById(R.id.form_user_role);
        roles = AppDatabase.getInstance(getActivity()).roleDao.findAll();
        List<String> names = new ArrayList<>();
        for (Role role : roles) {
            names.add(role.getName());
        }
        roleSpinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names));
        User user = app.getSelectedUser();
        // savedInstanceState is null only on first creation, so the filled-in values do not
        // overwrite text restored after a configuration change.
        if (mode == 1 && savedInstanceState == null && user != null) {
            firstInput.setText(user.getFirstName());
            lastInput.setText(user.getLastName());
            emailInput.setText(user.getEmail());
            phoneInput.setText(user.getPhone());
            Role role = user.getRole(app.getDevice().getStore());
            // Matched by id. When the user has no role in this store, or the role is not in the
            // list, the spinner keeps its first entry.
            for (int i = 0; role != null && i < roles.size(); i++) {
                if (roles.get(i).getId() == role.getId()) roleSpinner.setSelection(i);
            }
        }
        return view;
    }

    /**
     * The user from the form, or null (with the field marked) when the e-mail, or a new user's
     * password, is empty.
     */
    public User getUser() {
        String email = emailInput.getText().toString().trim();
        // The password is not trimmed, unlike the other fields.
        String password = passwordInput.getText().toString();
        if (email.isEmpty()) {
            emailInput.setError(getString(R.string.error_user_email_empty));
            return null;
        }
        if (mode == 0 && password.isEmpty()) {
            passwordInput.setError(getString(R.string.error_user_password_empty));
            return null;
        }
        User user = new User();
        User selected = app.getSelectedUser();
        if (mode == 1 && selected != null) {
            // updateFrom takes the selected user's data first, and the form fields below then
            // overwrite the names, e-mail and phone.
            user.updateFrom(selected);
            user.setId(selected.getId());
        } else {
            // New users, and edits with no selected user, get status CONFIRMED.
            user.setStatus("CONFIRMED");
        }
        user.setFirstName(firstInput.getText().toString().trim());
        user.setLastName(lastInput.getText().toString().trim());
        user.setEmail(email);
        user.setPhone(phoneInput.getText().toString().trim());
        if (!password.isEmpty()) {
            // The stored value is what ApiUrls.hashPassword returns, not the typed text.
            user.setPassword(ApiUrls.hashPassword(password));
        }
        Store store = app.getDevice().getStore();
        List<UserListing> listing = new ArrayList<>();
        if (mode == 1 && selected != null && selected.getListing() != null) {
            for (UserListing other : selected.getListing()) {
                // Drops the listing for this device's store, which is rebuilt below. For example,
                // a user listed in stores 3 and 5, on a device in store 5, keeps only store 3's
                // listing here.
                if (other.getStore().getId() != store.getId()) listing.add(other);
            }
        }
        // Position -1 means nothing is selected; then, or when there are no roles, the user gets
        // no listing for this store.
        if (roleSpinner.getSelectedItemPosition() >= 0 && !roles.isEmpty()) {
            UserListing here = new UserListing(user, store);
            here.setRole(roles.get(roleSpinner.getSelectedItemPosition()));
            listing.add(here);
        }
        user.setListing(listing);
        return user;
    }
}
