/*
 * Hosts a screen whose button runs a database repair through a retained, UI-less
 * RecalculateFragment, and reports on the run with a progress dialog and a final toast. onCreate
 * adds the fragment once under the tag "RecalculateFragment", and the button finds it by that tag
 * and asks it to start. The fragment's task then calls back onTaskStart, onProgress, onFinished or
 * onCancelled. These callbacks share the one ProgressDialog field and create it if it is missing.
 */
package com.rallalin.ireappro.dbfix;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.lang.reflect.Field;
import java.util.List;

import app.rest.BaseActivity;
import app.ui.AppDatabase;

public class DataFixActivity extends BaseActivity implements RecalculateFragment.RecalculateCallback {

    
	private final String tag = this.getClass().getName();
	private iReapApplication app;
	private AppDatabase dataManager;
    private Button recalculateButton;
    /**
     * Built in onCreate and again by any callback that finds it null; it cannot be cancelled by
     * back or an outside touch, so it closes only through onFinished or onCancelled.
     */
    private ProgressDialog progressDialog2;
    
    /**
     * Uses reflection to set ViewConfiguration's private field sHasPermanentMenuKey to false, so
     * the action bar shows an overflow menu even on devices with a hardware menu key; any failure
     * is printed and ignored.
     */
    private void disablePermanentMenuKey() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
    
    /**
     * Does nothing if no fragment is registered under the tag; clicks during a run are ignored by
     * the fragment's own status check.
     */
    private void triggerRecalculation() {
        RecalculateFragment fragment = (RecalculateFragment) getFragmentManager()
            .findFragmentByTag("RecalculateFragment");
        if (fragment != null) {
            fragment.startRecalculation();
        }
    }
    
    @SuppressWarnings("deprecation")
	@Override
	public void createProgress() {
		progressDialog2 = new ProgressDialog(this);
		progressDialog2.setTitle(R.string.recalculate_title_dialog);
		progressDialog2.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog2.setMax(100);
		progressDialog2.setCancelable(false);
		progressDialog2.setCanceledOnTouchOutside(false);
	}

	@Override
	public void onTaskStart() {
		if(progressDialog2 != null) {
			if(progressDialog2.isShowing() == false) {
				progressDialog2.setMessage(getResources().getString(R.string.msg_progress_waiting));
				progressDialog2.show();
			}
		} 
		else {
			createProgress();
			progressDialog2.setMessage(getResources().getString(R.string.msg_progress_waiting));
			progressDialog2.show();
		}
	}

	@Override
	public void onFinished(boolean success, List<Article> articles, int balanceCorrected, int balanceDiff, int expenseCount, int docCount) {
		// dismiss dialog
		if(progressDialog2 != null) {
			progressDialog2.dismiss();
		}
				
		// toast
		StringBuilder b = new StringBuilder();
		if(articles != null && !articles.isEmpty()) {
			b.append(articles.size()).append(" item(s) recalculated");
		}
		else {
			b.append("0 item(s) recalculated");
		}
		if(balanceCorrected > 0) {
			b.append("\n").append(balanceCorrected).append(" line(s) inventory balance fixed");
		}
		if(balanceDiff > 0) {
			b.append("\n").append(balanceDiff).append(" line(s) inventory balance removed");
		}
		if(expenseCount > 0) {
			b.append("\n").append(expenseCount).append(" line(s) expense transaction cancel fixed");
		}
		if(docCount > 0) {
			b.append("\n").append(docCount).append(" line(s) data fixed");
		}        
        Toast.makeText(this, b.toString(), Toast.LENGTH_LONG).show();
	}

	@Override
	public void onProgress(ProgressMessage progress) {
		// update dialog		
		progressDialog2.setMax(progress.getMax());
    	
    	// compute percentage
    	double p = progress.getProgress() / (double)progress.getMax();
    	int percent = (int)(p * 100);
    	StringBuilder b = new StringBuilder();
    	b.append("Progress: ").append(percent);
    	
    	if(progressDialog2 != null) {
    		if(progressDialog2.isShowing() == false) {
				progressDialog2.show();
			}
			
			// update progress values
			progressDialog2.setProgress(progress.getProgress());
			progressDialog2.setMessage(progress.getMessage());			
		}
    	else {
    		createProgress();
        	progressDialog2.setProgress(progress.getProgress());
        	progressDialog2.setMessage(progress.getMessage());
			progressDialog2.show();			
        }		
	}    
    
	@Override
	public void onCancelled() {
		if(progressDialog2 != null) {
			progressDialog2.dismiss();
		}		
	}    

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_dbfix;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        app = (iReapApplication)getApplication();
    	dataManager = AppDatabase.getInstance(this);

        recalculateButton = (Button)findViewById(R.id.button_recalculate);
        recalculateButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				triggerRecalculation();				
			}
        	
        });
        
        RecalculateFragment fragment = (RecalculateFragment) getFragmentManager()
                .findFragmentByTag("RecalculateFragment");

            // Because the fragment retains its instance, an existing one is found after the
            // activity is recreated and is reused, so a running task goes on reporting to the new
            // activity.
            if (fragment == null) {
                fragment = new RecalculateFragment();
                getFragmentManager().beginTransaction()
                    .add(fragment, "RecalculateFragment")
                    .commit();
            }        
        
        createProgress();
        disablePermanentMenuKey();
    }
    
}
