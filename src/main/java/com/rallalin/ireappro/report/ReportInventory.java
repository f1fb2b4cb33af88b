/*
 * Hosts a filter form for the inventory report and also describes itself as a ReportEntry with a
 * name, description and id. InventoryFilterFragment fills a category spinner from the database and
 * reads a low-quantity threshold and two check boxes. Its view button starts ReportInventoryResult
 * with those choices as intent extras. The activity adds the fragment only on first creation.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Category;

import app.report.adapter.ReportEntry;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportInventory extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener {

    public static class InventoryFilterFragment extends Fragment {


        private CheckBox excludeDeletedCheck;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_report_inventory, container, false);

            final AppDatabase dataManager = AppDatabase.getInstance(getActivity());

            final Spinner categorySpin = (Spinner) rootView.findViewById(R.id.form_inventory_category);
            Button viewButton = (Button) rootView.findViewById(R.id.button_inventory_view);
            final CheckBox lessquantCheck = (CheckBox) rootView.findViewById(R.id.report_inventory_chkless);
            final EditText lessquantInput = (EditText) rootView.findViewById(R.id.report_inventory_lessqty);
            // Default threshold, so the view button parses a valid number unless the user edits
            // it.
            lessquantInput.setText("2");
            excludeDeletedCheck = (CheckBox) rootView.findViewById(R.id.report_inventory_exclude_deleted);
            

            // Kept final so the click handler can map spinner positions back to these rows; its
            // order matches the spinner entries after the first.
            final List<Category> categories = dataManager.categoryDao.getCategories();

            List<String> categoryName = new ArrayList<>();
            // Position 0 is a catch-all entry that shifts every category one place down: spinner
            // position s holds categories.get(s - 1).
            categoryName.add("All Categories");
            for (Category cat : categories) {
                categoryName.add(cat.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryName);

            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            categorySpin.setAdapter(adapter);

            viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int s = categorySpin.getSelectedItemPosition();

                    Intent intent = new Intent(getActivity(), ReportInventoryResult.class);
                    boolean isCheck = lessquantCheck.isChecked();
                    intent.putExtra("ischeck", isCheck);
                    double lq = 0d;

                    // Non-numeric text such as "2x" marks the field with an error and stops
                    // without starting the report; empty text also fails to parse.
                    try {
                        lq = Double.parseDouble(lessquantInput.getText().toString());
                    } catch (NumberFormatException e) {
                        lessquantInput.setError("Invalid number format");
                        lessquantInput.requestFocus();
                        return;
                    }

                    intent.putExtra("lessqty", lq);

                    // Position 0 sends no category extra, so the result screen gets none; picking
                    // position 2 sends the name of categories.get(1).
                    switch (s) {
                        case 0:
                            break;

                        default:
                            intent.putExtra("category", categories.get(s - 1).getName());
                            break;
                    }

                    // The extra is added only to exclude deleted items; when unchecked nothing is
                    // sent and the result screen uses its own default.
                    if (excludeDeletedCheck.isChecked()) {
                        intent.putExtra("isShowDeleted",false);
                    }

                    startActivity(intent);
                }
            });

            return rootView;
        }


    }

    /**
     * Fixed identifier; name and description stay null unless the two-argument constructor set
     * them.
     */
    private int reportId = 721;
    private String name;
    private String description;

    /**
     * Public no-argument constructor, which Android needs to create the activity from an intent.
     */
    public ReportInventory() {

    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_inventory);
        // A non-null state means the fragment manager is restoring the fragment already added, so
        // adding again would put a second form in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new InventoryFilterFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the name and description returned through ReportEntry; an activity started by the
     * system goes through the no-argument constructor and keeps them null.
     */
    public ReportInventory(String name, String description) {
        this.name = name;
        this.description = description;
    }

    @Override
    public Intent createIntent(Context context) {
        return new Intent(context, getClass());
    }

    @Override
    public int getReportId() {
        return reportId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_inventory, menu);
        return true;
    }

    @Override
    public void onDateSelected(Date date, String tag) {

    }
}
