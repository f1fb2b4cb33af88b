/*
 * Lets the user pick a CSV file of customers and runs its import through a CustomerImportFragment
 * registered under the tag "CSVLOADER", which reports back through the ImportListener callbacks. A
 * file chooser started with request code 3 fills the path field in onActivityResult. The import
 * button turns that field into a local path for the existence check and passes the raw string to
 * startImport. The start, progress, cancel and finish callbacks share a single ProgressDialog
 * field, and its cancel button finds the fragment again by tag. When parsing succeeds, the
 * partners are stored in the application object and ImportCustomerPreviewActivity is opened to
 * show them.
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

import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import app.ui.InfoListDialog;

public class ImportCustomerActivity extends Activity implements View.OnClickListener, CustomerImportFragment.ImportListener {
	private TextView filePathView;
	private Button importButton;
	private Button chooseButton;
	private iReapApplication app;
	/**
	 * Local absolute path set on each import click before the existence check; onImportStarted
	 * shows it as the dialog's opening message.
	 */
	private String filePath;
	/**
	 * Current progress dialog; it is null before the first import and after onDestroy.
	 */
	private ProgressDialog dialog;
	
	/**
	 * Each call replaces the field with a fresh, unshown dialog scaled from 0 to 100. Back cannot
	 * dismiss it, so the negative button is how the user asks the fragment to stop.
	 */
	public void showProgressDialog() {
		dialog = new ProgressDialog(ImportCustomerActivity.this);
		dialog.setTitle(R.string.title_dialog_import);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setMax(100);
		dialog.setCancelable(false);
		dialog.setButton(ProgressDialog.BUTTON_NEGATIVE, this.getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						CustomerImportFragment saveChart;
						// Looked up by tag at click time so that the currently attached fragment
						// gets the cancel request; with no fragment attached, the click cancels
						// nothing.
						saveChart = (CustomerImportFragment) ImportCustomerActivity.this
								.getFragmentManager().findFragmentByTag(
										"CSVLOADER");
						if (saveChart != null) {
							saveChart.cancelImport();
						}
					}
				});
	}

	@Override
	public void onImportStarted() {
		showProgressDialog();
		// The message is the last path that onClick stored in filePath.
		dialog.setMessage(this.filePath);
		dialog.show();
	}

	@Override
	public void onImportProgress(ProgressMessage progress) {
		// Progress becomes a percentage for the 0 to 100 bar: 3 of 4 gives 0.75 × 100 = 75. With a
		// max of 0 the result after the cast is 0 (from NaN) or Integer.MAX_VALUE (from infinity).
		int p = (int) (((double)progress.getProgress()/(double)progress.getMax())*100);
		if(dialog != null) {
			if (!dialog.isShowing()) {
				dialog.show();
			}
			dialog.setProgress(p);
			dialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
		} else {
			// Progress can arrive when no dialog exists yet, so one is built, filled and shown in
			// the same step.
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
	public void onImportFinished(boolean success, List<String> errors, List<Partner> partners) {
		// Any progress dialog is closed before the result is acted on.
		if(dialog != null) {
			dialog.dismiss();
		}
			// A failed parse keeps the user here and lists every error string in an
			// InfoListDialog.
			if(!success) {
				Log.e(this.getClass().getName(), "some error occurs when parsing csv files");
				InfoListDialog infoDialog = new InfoListDialog(ImportCustomerActivity.this, 
						this.getResources().getString(R.string.error_import_title), errors);
				infoDialog.show();
			} else {
				Log.i(this.getClass().getName(), "no error found on csv files, continue to next screen");
				// Partners go into the application object first because the preview screen reads
				// them from there in its onCreate.
				app.setPartners(partners);
				Intent intent = new Intent(this, ImportCustomerPreviewActivity.class);
		        startActivity(intent);
			}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// The same code 3 the chooser was started with in onClick; other request codes and
			// results that are not OK change nothing.
			case 3:
				if (resultCode == RESULT_OK) {
					// The check is on the whole URI string, and only the exact endings ".csv" and
					// ".CSV" pass; anything else empties the field and shows a toast.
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
						// A URI string that fails to parse is only logged, and the break leaves
						// the switch without telling the user.
						f = new File(new URI(path).getPath());
						filePath = f.getAbsolutePath();
					} catch (URISyntaxException x) {
						Log.e(this.getClass().getSimpleName(), "file not found", x);
						break;
					}
					// The existence check runs on the local path of a file URI. A content URI from
					// a document provider names no local file; the fragment opens it as it is.
					if (!ContentResolver.SCHEME_CONTENT.equals(Uri.parse(path).getScheme()) && !f.exists()) {
						Toast.makeText(this, R.string.error_filenotfound, Toast.LENGTH_LONG).show();
					} else {
						CustomerImportFragment itemFragment;
						itemFragment = (CustomerImportFragment) this
								.getFragmentManager().findFragmentByTag(
										"CSVLOADER");
						// Passes the URI string as chosen, not the local path; if the fragment is
						// missing, the click does nothing.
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
		setContentView(R.layout.activity_import_customer);
		// Reuses a fragment already restored under "CSVLOADER" and commits a new one only when
		// none is found, which keeps a recreated activity from holding two loaders.
		CustomerImportFragment fragmentImport = (CustomerImportFragment) this
				.getFragmentManager().findFragmentByTag("CSVLOADER");

		if (fragmentImport == null) {
			fragmentImport = new CustomerImportFragment();
			this.getFragmentManager().beginTransaction()
					.add(fragmentImport, "CSVLOADER").commit();
		}
		importButton = (Button) findViewById(R.id.button_import_file);
		chooseButton = (Button) findViewById(R.id.button_choose_file);
		filePathView = (TextView) findViewById(R.id.filepath);
		importButton.setOnClickListener(this);
		chooseButton.setOnClickListener(this);
		// Shared application object used to hand the parsed partners to the preview screen.
		app = (iReapApplication) this.getApplication();
	}

	@Override
	protected void onDestroy() {
		// Only a showing dialog is dismissed, and the field is then cleared so this instance drops
		// its reference to it.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.import_customer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		return super.onOptionsItemSelected(item);
	}
}
