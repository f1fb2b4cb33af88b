/*
 * Shows the articles parsed by ImportActivity, read from the application object, with a summary of
 * how many are new and how many already exist. It saves them through an ArticleSaveFragment
 * registered under the tag "CSVUPDATER". The import button calls startSave directly, with no
 * confirmation step. The save callbacks share one ProgressDialog field whose cancel button reaches
 * the fragment by tag. When saving finishes, the counts are sent as extras to
 * ImportResultActivity, the errors are stored in the application object, and this screen finishes.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.util.List;

import app.ui.AppDatabase;
import app.ui.ArticlePreviewAdapter;

public class ImportPreviewActivity extends Activity implements View.OnClickListener,
					ArticleSaveFragment.ArticleSaveListener {
	private ListView articleList;
	private Button importButton;
	private TextView summaryView;
	private iReapApplication app;
	private AppDatabase helper;
	private ProgressDialog dialog;
	
	/**
	 * An id of 0 counts as new and any other id as existing, so new plus existing always equals
	 * the total. Example: ids 0, 7, 0, 9, 0 give a total of 5, new 3 and existing 2.
	 */
	private String buildSummary(List<Article> articles) {
		int iNew = 0;
		int iExists = 0;
		
		for(Article a : articles) {
			if(a.getId() == 0)
				iNew++;
			else
				iExists++;
		}
		return this.getResources().getString(R.string.text_import_summary, String.valueOf(articles.size()),
				String.valueOf(iNew), String.valueOf(iExists));
	}
	

	@Override
	public void onSaveFinished(boolean hasError, int recordSaved,
			int recordUpdated, int recordError, List<String> errors) {
		if(dialog != null) {
			dialog.dismiss();
		}
			// Counts travel as int extras under "counter_new", "counter_update" and
			// "counter_failed", and the error strings go through the application object. With
			// CLEAR_TOP, any activities above an existing ImportResultActivity are cleared, and
			// finish() closes the preview.
			Intent i = new Intent(this, ImportResultActivity.class);
			i.putExtra("counter_new", recordSaved);
			i.putExtra("counter_update", recordUpdated);
			i.putExtra("counter_failed", recordError);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			app.setStringItems(errors);
			this.startActivity(i);
			finish();
	}

	@Override
	public void onSaveStarted() {
		showProgressDialog();
		dialog.setMessage("Updating");
		dialog.show();
	}

	@Override
	public void onSaveProgress(ProgressMessage progress) {
		// Percentage for the 0 to 100 bar: 9 of 12 gives 0.75 × 100 = 75; a max of 0 gives 0 or
		// Integer.MAX_VALUE after the cast.
		int p = (int) (((double)progress.getProgress()/(double)progress.getMax())*100);
		if(dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
		} else {
			// A dialog is built here if progress arrives before onSaveStarted has created one.
			showProgressDialog();
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
			dialog.show();
		}
	}

	@Override
	public void onSaveCancelled() {
		if(dialog != null)
			dialog.dismiss();
	}
	
	/**
	 * Replaces the field with an unshown dialog that back cannot close, so its cancel button is
	 * the route to cancelSave.
	 */
	public void showProgressDialog() {
		dialog = new ProgressDialog(ImportPreviewActivity.this);
		dialog.setTitle(R.string.title_dialog_import);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ArticleSaveFragment saveChart;
						saveChart = (ArticleSaveFragment) ImportPreviewActivity.this
								.getFragmentManager().findFragmentByTag(
										"CSVUPDATER");
						if (saveChart != null) {
							saveChart.cancelSave();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.button_import:
			ArticleSaveFragment itemFragment = null;
			// The fragment is found by tag at click time and given the whole article list from the
			// application object; if no fragment is attached, the click does nothing.
			itemFragment = (ArticleSaveFragment) this.getFragmentManager().findFragmentByTag("CSVUPDATER");
			if(itemFragment != null) {
				itemFragment.startSave(app.getArticles());
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_preview);
		app = (iReapApplication) this.getApplication();
		helper = AppDatabase.getInstance(this);
		
		articleList = (ListView) findViewById(R.id.listView);
		articleList.setAdapter(new ArticlePreviewAdapter(this, app));

		importButton = (Button) findViewById(R.id.button_import);
		importButton.setOnClickListener(this);

		summaryView = (TextView) findViewById(R.id.summary);
		summaryView.setText(buildSummary(app.getArticles()));
		ArticleSaveFragment fragmentSave = (ArticleSaveFragment) this
				.getFragmentManager().findFragmentByTag("CSVUPDATER");

		// A fragment restored under "CSVUPDATER" after recreation is reused; a new one is
		// committed only when none is found.
		if (fragmentSave == null) {
			fragmentSave = new ArticleSaveFragment();
			this.getFragmentManager().beginTransaction()
					.add(fragmentSave, "CSVUPDATER").commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissing keeps an open save dialog from outliving the activity's window.
		if(dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_preview, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}

}
