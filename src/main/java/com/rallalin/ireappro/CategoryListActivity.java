/*
 * Lists all categories from the local database and rebuilds the adapter from a fresh query on each
 * resume, each refresh broadcast and after a CSV import. The categories field holds the list
 * behind the adapter, so a clicked position maps straight to it. Tapping a row opens the edit
 * screen after permission 313, and the new action opens the add screen after permission 311. An
 * import action reads category.csv from the assets and inserts one category per line.
 */
package com.rallalin.ireappro;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.model.Category;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.DialogHelper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CategoryListActivity extends ListActivity {

    private TextView emptyView;

    private BroadcastReceiver refreshReceiver;
    private iReapApplication app;
    private CategoryAdapter adapter;
    /**
     * The same list instance the current adapter shows. onListItemClick indexes into it by
     * position, so it is replaced together with the adapter.
     */
    private List<Category> categories;

    private AppDatabase appService;


    public class CategoryAdapter extends BaseAdapter {

        private final Context context;
        private final List<Category> categories;

        private LayoutInflater inflater;
        private iReapApplication app;

        public CategoryAdapter(Context context, iReapApplication app, List<Category> categories) {
            this.context = context;
            this.categories = categories;
            this.inflater = LayoutInflater.from(context);
            this.app = app;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Category category = categories.get(position);
            View rowView;
            // A new row is inflated on each call; convertView is not reused.
            rowView = inflater.inflate(R.layout.categorypanel, null);
            // set value into textview
            TextView textView = (TextView) rowView.findViewById(R.id.list_category_name);
            textView.setText(category.getName());
            return rowView;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        /**
         * The item id is simply the position.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Each line becomes one category named by the whole line exactly as read, so a three-line file
     * inserts three categories, and an empty line gives an empty name. The toast count is the
     * number of lines read, and the list reloads only after the loop completes.
     */
    private void importCategories() {
        // open category.csv from assets and populate db
        InputStream is = null;
        try {
            AssetManager am = getAssets();
            is = am.open("category.csv");
            // No charset is given, so the platform default decodes the file.
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            int count = 0;
            while ((line = reader.readLine()) != null) {
                Log.v(getClass().getName(), line);
                Category category = new Category();
                category.setName(line);
                appService.categoryDao.insert(category);
                count++;
            }
            Toast.makeText(this, count + " category(s) successfully inserted", Toast.LENGTH_SHORT).show();
            loadCategories();
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(this, "Failed reading category.csv from asset directory", Toast.LENGTH_SHORT).show();

        } finally {
            // The stream is closed on both paths; a failure while closing is ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A null or empty result removes the adapter so the empty view shows. Otherwise a new adapter
     * replaces the old one.
     */
    private void loadCategories() {
        categories = appService.categoryDao.findAll();
        if (categories != null && !categories.isEmpty()) {
            adapter = new CategoryAdapter(this, app, categories);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appService = AppDatabase.getInstance(this);
        setContentView(R.layout.activity_category_list);

        emptyView = (TextView) findViewById(R.id.text_empty_plus);
        app = (iReapApplication) getApplication();

        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Shown whenever the list has no adapter, which loadCategories and onResume set when there
        // are no categories.
        lv.setEmptyView(emptyView);


        // Registered only between onResume and onPause, so broadcasts sent while paused are
        // missed.
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadCategories();
            }
        };


    }


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Opening a category needs permission 313. The selected category reaches the edit screen
        // through the application object.
        if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 313)) {
            Category category = categories.get(position);
            if (category != null) {
                ((iReapApplication) getApplication()).setSelectedCategory(category);
                startActivity(new Intent(this, CategoryEditActivity.class));
            } else {
                Log.v(getClass().getName(), "Invalid category, position: " + position);

            }
        } else
            DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Import runs without a permission check here, while the new-category action needs 311.
        if (id == R.id.action_import_category) {
            importCategories();
        } else if (id == R.id.action_new_category) {
            if (appService.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 311))
                startActivity(new Intent(this, CategoryAddActivity.class));
            else
                DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), this);

        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        iReapApplication app = (iReapApplication) getApplication();

        // Repeats loadCategories inline, so the list is re-queried on every return from the add or
        // edit screens.
        categories = appService.categoryDao.findAll();


        if (categories != null && !categories.isEmpty()) {
            adapter = new CategoryAdapter(this, app, categories);
            setListAdapter(adapter);
        } else {
            setListAdapter(null);

        }
        // Listening starts after the list is rebuilt, and onPause stops it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, new IntentFilter("com.rallalin.ireappro.REFRESH"));
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.category_list, menu);
        return true;
    }
}
