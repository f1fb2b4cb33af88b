/*
 * Lets the user pick a CSV file of articles, checks it, and hands it to an ImportFragment found
 * under the tag "CSVLOADER", which does the parsing and reports back through the ImportCallback
 * methods. The choose button launches a file chooser with request code 3, and onActivityResult
 * puts an accepted URI string into the path field; the import button reads that field and calls
 * startImport. The start and progress callbacks drive one shared ProgressDialog field, whose
 * cancel button reaches the fragment again by tag. On success the parsed articles are stored in
 * the application object before ImportPreviewActivity is started, so that screen finds them there.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import app.ui.InfoListDialog;

public class ImportActivity extends Activity implements View.OnClickListener, ImportFragment.ImportCallback {
	private TextView filePathView;
	private Button importButton;
	private Button chooseButton;
	private iReapApplication app;
	/**
	 * Absolute local path derived in onClick from the chosen URI; it is used only as the progress
	 * dialog's first message.
	 */
	private String filePath;
	/**
	 * Shared by all callbacks; replaced by each showProgressDialog call and dismissed on cancel,
	 * finish and destroy.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Builds a new dialog into the field without showing it; callers set the message and call
	 * show. The bar runs from 0 to 100 because progress arrives here as a percentage, and
	 * setCancelable(false) means back does not close it, so the negative button is the way to stop
	 * the import.
	 */
	public void showProgressDialog() {
		dialog = new ProgressDialog(ImportActivity.this);
		dialog.setTitle(R.string.title_dialog_import);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The fragment is looked up by tag at click time rather than held in a
						// field, so the instance the FragmentManager currently holds gets the
						// request; if none is found nothing is cancelled.
						ImportFragment saveChart;
						saveChart = (ImportFragment) ImportActivity.this
								.getFragmentManager().findFragmentByTag(
										"CSVLOADER");
						if (saveChart != null) {
							saveChart.cancelImport();
						}
					}
				});
		
	}
	
	@Override
	public void onImportStart() {
		showProgressDialog();
		dialog.setMessage(this.filePath);
		dialog.show();
	}

	@Override
	public void onImportProgress(ProgressMessage progress) {
		// Worked example: progress 25 of max 200 gives 0.125 × 100 = 12.5, truncated to 12. With a
		// max of 0 the double division yields NaN or infinity, which the int cast turns into 0 or
		// Integer.MAX_VALUE.
		int p = (int) (((double)progress.getProgress()/(double)progress.getMax())*100);
		if(dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
		} else {
			// If no start callback built a dialog first, one is built here so progress is still
			// shown.
			showProgressDialog();
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
			dialog.show();
		}
	}

	@Override
	public void onImportCancelled() {
		if(dialog != null)
			dialog.dismiss();
	}

	@Override
	public void onImportFinished(boolean success, List<String> errors,
			List<Article> articles) {
		// Any progress dialog is closed before the result is acted on.
		if(dialog != null) {
			dialog.dismiss();
		}
			// On failure the fragment's error strings are listed in a dialog, and the user stays
			// on this screen to choose another file.
			if(!success) {
				Log.e(this.getClass().getName(), "some error occurs when parsing csv files");
				InfoListDialog infoDialog = new InfoListDialog(ImportActivity.this,
						this.getResources().getString(R.string.error_import_title), errors);
				infoDialog.show();
			} else {
				Log.i(this.getClass().getName(), "no error found on csv files, continue to next screen");
				// The preview screen reads the articles from the application object, so they must
				// be set before it starts.
				app.setArticles(articles);
				Intent intent = new Intent(this, ImportPreviewActivity.class);
		        startActivity(intent);
			}
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Matches the request code passed to startActivityForResult in onClick; a result that
			// is not OK leaves the path field unchanged.
			case 3:
				if (resultCode == RESULT_OK) {
					// Only URI strings ending in exactly ".csv" or ".CSV" are accepted; a
					// mixed-case ending such as ".Csv" is rejected and clears the field.
					if (data.getDataString().endsWith(".csv") || data.getDataString().endsWith(".CSV")) {
						filePathView.setText(data.getDataString());
					} else {
						filePathView.setText("");
						Toast.makeText(this, R.string.error_filenotcsv, Toast.LENGTH_LONG).show();
					}
				}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_choose_file:
				Intent target = new Intent(Intent.ACTION_GET_CONTENT);
				target.setType("*/*");
				Intent intent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
				intent.putExtra("CONTENT_TYPE", "*/*");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				Intent myFiles;

				if (getPackageManager().resolveActivity(intent, 0) != null)
				{
					myFiles = Intent.createChooser(intent, "Open file");
					target.setType("file/*");
					myFiles.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { target });
				} else {
					myFiles = Intent.createChooser(target, "Open file");
				}
				startActivityForResult(myFiles, 3);
				break;

			case R.id.button_import_file:
				String path = filePathView.getText().toString();
				if(path == null || path.isEmpty()) {
					Toast.makeText(this, R.string.error_filenotselected, Toast.LENGTH_LONG).show();
				} else {
					File f;
					try {
						f = new File(new URI(path).getPath());
						filePath = f.getAbsolutePath();
					} catch (URISyntaxException x) {
						Log.e(this.getClass().getSimpleName(), "file not found", x);
						break;
					}
					// A content URI from a document provider names no local file; the fragment
					// opens it as it is.
					if (!ContentResolver.SCHEME_CONTENT.equals(Uri.parse(path).getScheme()) && !f.exists()) {
						Toast.makeText(this, R.string.error_filenotfound, Toast.LENGTH_LONG).show();
					} else {
						ImportFragment itemFragment;
						itemFragment = (ImportFragment) this
								.getFragmentManager().findFragmentByTag(
										"CSVLOADER");
						// The fragment gets the raw URI string, not the derived local path; if the
						// fragment is not found, nothing happens.
						if (itemFragment != null)
							itemFragment.startImport(path);
					}
				}
				break;

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import);
		// Reuses a fragment the FragmentManager restored under "CSVLOADER" after recreation, and
		// adds a new one only when none is found, so recreation does not attach a second loader.
		ImportFragment fragmentImport = (ImportFragment) this
				.getFragmentManager().findFragmentByTag("CSVLOADER");

		if (fragmentImport == null) {
			fragmentImport = new ImportFragment();
			this.getFragmentManager().beginTransaction()
					.add(fragmentImport, "CSVLOADER").commit();
		}
		importButton = (Button) findViewById(R.id.button_import_file);
		chooseButton = (Button) findViewById(R.id.button_choose_file);
		filePathView = (TextView) findViewById(R.id.filepath);
		importButton.setOnClickListener(this);
		chooseButton.setOnClickListener(this);
		// Application object through which the parsed articles pass to the preview screen.
		app = (iReapApplication) this.getApplication();
	}

	@Override
	protected void onDestroy() {
		// Dismissing here keeps an open progress dialog from outliving the activity's window.
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No items are inflated here; the method only returns true.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}
	
}
