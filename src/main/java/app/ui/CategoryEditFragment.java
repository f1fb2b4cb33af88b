/*
 * Form fragment for entering one category name, either for a new category or, when created with
 * mode 1, for the application's selected category. onCreateView reads the mode and finds the text
 * field, onResume picks the Category object on its first run, and buildCategory validates the name
 * and writes it into that object.
 */
package app.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Category;

public class CategoryEditFragment extends Fragment {

    private Category category;
    private EditText nameField;

    /**
     * Set from the arguments in onCreateView; only 1 means edit, and any other value means new.
     */
    int mode = 0;

    /**
     * Instances must come from here, because onCreateView reads the mode from the arguments
     * bundle.
     */
    public static CategoryEditFragment newInstance(int mode) {
        CategoryEditFragment frag = new CategoryEditFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Returns the same Category object the fragment holds, with its name updated, or null once a
     * blank name has shown an error toast.
     */
    public Category buildCategory() {
        // validate inputs
        Category _category;
        if (isNameValid()){
            saveName();
            _category = category;
        } else {
            _category = null;
        }

        return _category;
    }

    public void showCategory() {
        if (category != null) {
            nameField.setText(category.getName());
        }
    }

    /**
     * Needs the view to exist already, because it clears the text field.
     */
    public void createCategory() {
        category = new Category();
        clearName();
    }


    public boolean isNameValid() {
        boolean valid = true;
        // A name of only whitespace counts as empty, so three spaces fail the check.
        if (nameField.getText().toString().trim().isEmpty()) {
            valid = false;
            Toast.makeText(getActivity(), getResources().getString(R.string.error_empty_category_name), Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = getArguments().getInt("mode");

        View view = inflater.inflate(R.layout.fragment_category, container, false);
        nameField = (EditText) view.findViewById(R.id.category_name);

        return view;
    }

    @Override
    public void onResume() {
        // mode 1: edit the selected category
        if (category == null && mode == 1){
            // populate view
            iReapApplication app = (iReapApplication) getActivity().getApplication();
            // Read on the first resume only, so a later resume keeps the name being edited.
            category = app.getSelectedCategory();
            Log.v(getClass().getName(), "updating category id: " + category.getId());
            showCategory();
        } else if (category == null) {
            // A new object is created on the first resume; the text field keeps what it showed.
            category = new Category();
        }

        nameField.requestFocus();

        super.onResume();
    }


    public void saveName() {
        // Stores the text untrimmed; only the validity check trims.
        category.setName(nameField.getText().toString());
    }

    public void clearName() {
        nameField.setText("");
    }

}
