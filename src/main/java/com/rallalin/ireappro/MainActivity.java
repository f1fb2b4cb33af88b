package com.rallalin.ireappro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The main menu, opened after the login: one entry per top-level screen.
 */
public class MainActivity extends Activity {

    /** Title and screen of each entry; each part adds its top-level screens here. */
    static final Object[][] ENTRIES = {
            {R.string.main_menu_expense, com.rallalin.ireappro.expense.MenuExpenseActivity.class},
            {R.string.main_menu_multidevice, MultiDeviceActivity.class},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        List<String> titles = new ArrayList<>();
        for (Object[] entry : ENTRIES) {
            titles.add(getString((Integer) entry[0]));
        }
        ListView menu = (ListView) findViewById(R.id.main_menu);
        menu.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivity(new Intent(MainActivity.this, (Class<?>) ENTRIES[position][1]));
            }
        });
    }
}
