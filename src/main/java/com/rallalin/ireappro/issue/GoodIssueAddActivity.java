/*
 * Every method reads the application's shared GoodIssue through app.getGoodIssue() instead of
 * keeping its own reference, so lines added on the line screen or by the import show up when this
 * screen resumes. The activity is the import fragment's ImportListener. It turns the start,
 * progress, cancel and finish callbacks into a progress dialog and a redraw of the list. The
 * loader fragment is added in onCreate, so it exists when the file picker's result arrives and
 * onActivityResult finds it by tag. After a successful save, the application's issue is replaced
 * and a sync is started before the list screen is shown.
 */
package com.rallalin.ireappro.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.text.SimpleDateFormat;
import java.util.List;

import app.goodissue.ui.GoodIssueLinesAdapter;
import app.ui.AppDatabase;
import app.ui.InfoListDialog;

/**
 * Screen for building the good issue that GoodIssueActivity placed in the application. Lines come
 * from GoodIssueLineAddActivity, which returns here, or from a CSV file read by the headless
 * "GILOADER" GoodIssueImportFragment. Saving posts the issue and its stock movements, then returns to
 * the list.
 */
public class GoodIssueAddActivity extends Activity implements GoodIssueImportFragment.ImportListener {

	private iReapApplication app;
	private TextView totalQuantityText;
	private ListView linesList;
	private ProgressDialog progressDialog;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_good_issue_add);
		app = (iReapApplication) getApplication();

		// Date and number are set only once here. Lines and total are drawn in onResume instead,
		// because they change on other screens and during an import.
		GoodIssue issue = app.getGoodIssue();
		((TextView) findViewById(R.id.form_gi_add_date)).setText(dateFormat.format(issue.getDocDate()));
		((TextView) findViewById(R.id.form_gi_add_no)).setText(issue.getDocNum());
		totalQuantityText = (TextView) findViewById(R.id.form_gi_add_total);
		linesList = (ListView) findViewById(R.id.gi_lines_list);

		((Button) findViewById(R.id.button_gi_add_line)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(GoodIssueAddActivity.this, GoodIssueLineAddActivity.class));
			}
		});
		((Button) findViewById(R.id.form_gi_add_button_confirm)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveIssue();
			}
		});

		// The tag check stops a second loader from being added when the activity is recreated,
		// since the retained fragment is restored under the same tag.
		if (getFragmentManager().findFragmentByTag("GILOADER") == null) {
			getFragmentManager().beginTransaction().add(new GoodIssueImportFragment(), "GILOADER").commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		refreshIssueView();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) progressDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Redraws lines and totals from the application's issue, which the line screen and the
	 * import change while this screen is paused.
	 */
	private void refreshIssueView() {
		GoodIssue issue = app.getGoodIssue();
		// With no lines the adapter is set to null, which empties the list view instead of
		// building an adapter over an empty list.
		linesList.setAdapter(issue.getLines().isEmpty() ? null : new GoodIssueLinesAdapter(this, app, issue));
		totalQuantityText.setText(app.getQuantityFormat().format(issue.getTotalQuantity()));
	}

	/**
	 * An issue without lines is refused with a dialog. Otherwise it is saved with its stock
	 * movements, a sync of the new transaction is started and the list screen is shown again.
	 */
	private void saveIssue() {
		GoodIssue issue = app.getGoodIssue();
		if (issue.getLines().isEmpty()) {
			new AlertDialog.Builder(this).setTitle("GI NO: " + issue.getDocNum())
					.setMessage(R.string.error_nogiline).setNeutralButton(R.string.ok, null).show();
			return;
		}

		// The creator is set only after the line check, just before the save, from the logged-in
		// user's email.
		issue.setCreateBy(app.getLoggedInUser().getEmail());
		try {
			// Any exception stops here, before the issue is replaced, so the lines stay in place
			// and the user can try again.
			AppDatabase.getInstance(this).giDao.saveIssue(issue, app.getDevice().getMobileId(), app.getDeviceIdentifier());
		} catch (Exception e) {
			Log.e(getClass().getName(), "Failed saving goods issue data: " + e.getMessage());
			Toast.makeText(this, "Failed saving goods issue data", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, R.string.success_gi_saved, Toast.LENGTH_SHORT).show();
		// A fresh GoodIssue becomes the application's current one, so the next issue starts empty.
		// The failure path returns before this line, so a failed save keeps its lines.
		app.setGoodIssue(new GoodIssue());

		Intent syncIntent = new Intent(this, SynchronizationService.class);
		syncIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
		startService(syncIntent);

		Intent listIntent = new Intent(this, GoodIssueActivity.class);
		// CLEAR_TOP brings back an existing list screen and removes the screens above it. finish
		// then also ends this one.
		listIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(listIntent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.good_issue_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_gi_addline) {
			startActivity(new Intent(this, GoodIssueLineAddActivity.class));
		} else if (item.getItemId() == R.id.action_gi_save) {
			saveIssue();
		} else if (item.getItemId() == R.id.action_loadfromfile) {
			Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
			fileIntent.setType("*/*");
			// Request code 3 is matched in onActivityResult to start the import.
			startActivityForResult(Intent.createChooser(fileIntent, "Open file"), 3);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A cancelled picker gives a result other than RESULT_OK or a null intent, and the issue
		// is left untouched.
		if (requestCode == 3 && resultCode == RESULT_OK && intent != null) {
			Uri uri = intent.getData();
			GoodIssueImportFragment loader = (GoodIssueImportFragment) getFragmentManager().findFragmentByTag("GILOADER");
			if (loader != null && uri != null) {
				// The last path segment becomes the file name in the progress dialog. startImport
				// returns false and does nothing while another import is running.
				loader.startImport(uri, uri.getLastPathSegment());
			}
		}
	}

	@Override
	public void onImportStarted(String filename) {
		// A new dialog is made for each import. onDestroy dismisses whichever one is current.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(R.string.title_dialog_import);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMax(100);
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GoodIssueImportFragment loader = (GoodIssueImportFragment) getFragmentManager().findFragmentByTag("GILOADER");
				if (loader != null) {
					loader.cancelImport();
				}
			}
		});
		progressDialog.setMessage(filename);
		progressDialog.show();
	}

	@Override
	public void onProgress(ProgressMessage progress) {
		if (progressDialog != null) {
			// The cast to double avoids integer division. For example, progress 250 of max 1001
			// gives 24.97, which the int cast truncates to 24.
			progressDialog.setProgress((int) ((progress.getProgress() / (double) progress.getMax()) * 100));
			progressDialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());
		}
	}

	@Override
	public void onImportCancelled() {
		if (progressDialog != null) progressDialog.dismiss();
		// The import clears the issue before reading, and rows added before the cancel stay in it,
		// so the redraw shows that partial list.
		refreshIssueView();
	}

	/**
	 * A failed import empties the issue, as the import leaves the rows accepted before the error,
	 * and lists the errors.
	 */
	@Override
	public void onImportFinished(boolean completed, List<String> messages) {
		if (progressDialog != null) progressDialog.dismiss();
		// On success the returned messages, including the imported count, are not shown. Only the
		// list is redrawn.
		if (!completed) {
			GoodIssue issue = app.getGoodIssue();
			issue.getLines().clear();
			issue.recalculate();
			new InfoListDialog(this, getString(R.string.error_import_title), messages).show();
		}
		refreshIssueView();
	}
}
