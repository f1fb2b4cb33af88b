/*
 * Shows the outcome of an import: three counters from the launching intent are appended to their
 * labels, the application's collected string items are listed, and then the application's shared
 * item and article lists are emptied so the next import starts from nothing. The finish button
 * returns to MasterActivity.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class ImportResultActivity extends Activity implements View.OnClickListener{
    private iReapApplication app;
    @Override
    public void onClick(View view) {
        int clickedId = view.getId();
        if (clickedId == R.id.button_finish ){
            Intent i = new Intent(this, MasterActivity.class);
            // CLEAR_TOP returns to an existing MasterActivity in the back stack and drops the
            // screens above it; finish() also removes this one.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_result);
        app = (iReapApplication)getApplication();
        Bundle extras = getIntent().getExtras();
        
        TextView newcount = (TextView) findViewById(R.id.newcount);
        TextView updatecount = (TextView) findViewById(R.id.updatecount);
        TextView failedcount = (TextView) findViewById(R.id.failedcount);
        ListView listView = (ListView) findViewById(R.id.listView);
        // Appends to the label's existing text, so a label "New:" with counter_new 5 reads "New:
        // 5"; a missing key reads as 0 through Bundle.getInt.
        newcount.setText(newcount.getText()+" "+String.valueOf(extras.getInt("counter_new")));
        updatecount.setText(updatecount.getText()+" "+String.valueOf(extras.getInt("counter_update")));
        failedcount.setText(failedcount.getText()+" "+String.valueOf(extras.getInt("counter_failed")));
        if (app.getStringItems() != null){
        	if (app.getStringItems().size() > 0){
		        String[] strItems = new String[app.getStringItems().size()];
		        // toArray copies the items into the array, so the adapter keeps showing them after
		        // the shared list is cleared below.
		        strItems = app.getStringItems().toArray(strItems);
		        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1, strItems);
		        listView.setAdapter(adapter); 
		        // Clearing must come after the copy; clearing earlier would leave the list view
		        // empty.
		        app.getStringItems().clear();
        	}
        }
    	if (app.getArticles() != null){
    		app.getArticles().clear();
    	}
        ((Button) findViewById(R.id.button_finish)).setOnClickListener(this);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.import_result, menu);
        return true;
    }

}
