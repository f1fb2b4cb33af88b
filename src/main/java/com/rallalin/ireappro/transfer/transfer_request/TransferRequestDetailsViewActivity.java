/*
 * Shows one transfer request through TransferRequestDetailsFragment and offers deletion and
 * sharing from this screen. Deletion reads the request from the application object, asks for
 * confirmation, marks it deleted, starts a sync and goes back to the request list. The share
 * callbacks read the application's transfer out. Sharing can be plain text, a receipt-text file
 * from shareAsPdf, or an A4 PDF made by the headless BluetoothPrintJob fragment. That fragment
 * reports through onPdfStarted, onSuccess and onError, which show and hide the progress dialog and
 * share the result through FileProvider.
 */
package com.rallalin.ireappro.transfer.transfer_request;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.BluetoothPrintJob;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.print.ReceiptPrinter2;
import app.transfer.TransferRequestDetailsFragment;
import app.ui.AppDatabase;
import app.ui.AppUtils;

import share.ShareOptionsSheet;

public class TransferRequestDetailsViewActivity extends FragmentActivity implements
ShareOptionsSheet.ShareOptionsListener, BluetoothPrintJob.PdfShareListener {

	private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();

	private ProgressDialog progressDialog;

	private iReapApplication app;
	private AppDatabase db;

	public void createProgressDialog() {
		// The dialog cannot be cancelled by the user, so it stays up until hideProgressDialog runs
		// from onSuccess or onError.
		progressDialog = new ProgressDialog(this);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog
		.setMessage(getResources().getString(R.string.msg_progress_waiting));
		progressDialog.setCancelable(false);
	}

	public void showProgressDialog() {
		// Does nothing if the dialog was never created or is already showing, so repeated start
		// callbacks do not stack dialogs.
		if (this.progressDialog != null) {
			if (!this.progressDialog.isShowing()) {
				this.progressDialog.show();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_content_frame);

		app = (iReapApplication) getApplication();
		db = AppDatabase.getInstance(this);

		if (savedInstanceState == null) {
			Fragment fragment = new TransferRequestDetailsFragment();
			getFragmentManager().beginTransaction()
			.add(R.id.container, fragment).commit();
		}

		// Created here so that PDF callbacks arriving later find a dialog to show and hide.
		createProgressDialog();

		// A headless PDF helper is looked up by the tag "ShareToPDFA4" and added only if absent,
		// so recreation never duplicates it. shareAsPdfA4 finds it by the same tag.
		final BluetoothPrintJob capturePdf = (BluetoothPrintJob) getFragmentManager()
				.findFragmentByTag("ShareToPDFA4");
		if (capturePdf == null) {
			getFragmentManager().beginTransaction()
			.add(new BluetoothPrintJob(), "ShareToPDFA4")
			.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.transfer_request_details_view, menu);
		return true;
	}

	/**
	 * Uptime in milliseconds of the last accepted delete tap; elapsedRealtime is not affected by
	 * changes to the wall clock.
	 */
	private long lastDeleteClick = 0;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int select = item.getItemId();

		if (select == R.id.action_delete) {
			final TransferRequest transferRequest = app.getTransferRequest();
			final long timeNow = SystemClock.elapsedRealtime();
			// A tap within 3000 ms of the last accepted one returns true without showing the
			// confirm dialog, so a double tap opens it only once.
			if(timeNow-lastDeleteClick >= 3000) {
				lastDeleteClick = SystemClock.elapsedRealtime();
			} else {
				return true;
			}

			AppUtils
			.showConfirm(
					this,
					getResources().getString(
							R.string.warning_msg_transfer_request_deleted,
							transferRequest.getDocNum()),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							try {
								// The request is read again when the user confirms; the update-by
								// user is set before markDeleted so the stored record carries it.
								final TransferRequest transferRequest = app
										.getTransferRequest();
								transferRequest.setUpdateBy(app.getLoggedInUser()
										.getEmail());
								db.transferRequestDao.markDeleted(
										transferRequest);
								Toast.makeText(
										TransferRequestDetailsViewActivity.this,
										getResources()
										.getString(
												R.string.transfer_request_success_deleted),
												Toast.LENGTH_SHORT).show();

								TransferRequest newTransferRequest = new TransferRequest();
								// An empty request replaces the deleted one on the application so
								// later screens do not work on it.
								app.setTransferRequest(newTransferRequest);

								// Trigger sync
								final Intent syncIntent = new Intent(
										TransferRequestDetailsViewActivity.this,
										SynchronizationService.class);
								syncIntent.putExtra(
										"SYNC_SPECIFIC_KEY",
										"SPECIFIC_TRX");

								startService(syncIntent);

								Intent intent = new Intent(
										TransferRequestDetailsViewActivity.this,
										TransferRequestActivity.class);
								// CLEAR_TOP brings back the existing list activity, whose onResume
								// reloads the published requests.
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
							} catch (Exception e) {
								// A failure is only printed, with no message to the user and no
								// navigation.
								e.printStackTrace();
							}
						}
					}, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					});
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shareAsText() {
		// Subject and body are built from the application's transfer out, with the body as
		// ReceiptPrinter2 plain text.
		TransferOut thisTransfer = app.getTransferOut();

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Share Receipt " + thisTransfer.getDocNum());
		sendIntent
		.putExtra(
				android.content.Intent.EXTRA_TEXT,
				new ReceiptPrinter2(
						thisTransfer, app).transferOutPlainText());
		startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
	}

	@Override
	public void shareAsPdfA4(TransferEvent obj) {
		BluetoothPrintJob capturePdf = (BluetoothPrintJob) getFragmentManager()
				.findFragmentByTag("ShareToPDFA4");
		// Nothing happens if the helper fragment is missing or a PDF is already being generated;
		// results come back through onSuccess or onError.
		if (capturePdf != null) {
			if (!capturePdf.isGenerating()) {
				final TransferOut model = app.getTransferOut();
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// The logo path comes from default preferences under "pathLogo" and is an empty
				// string when not set.
				String url = prefs.getString("pathLogo", "");
				try {
					capturePdf.sharePdf(model, this, url);
				} catch (Exception ex) {
					Toast.makeText(this, String.valueOf(ex.getMessage()),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void shareAsPdf() {
		TransferOut thisTransfer = app.getTransferOut();

		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		sendIntent.setType("application/pdf");
		sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Share Transfer Out " + thisTransfer.getDocNum());
		final String body = new ReceiptPrinter2(thisTransfer,
				app).transferOutText();

		File file = null;
		// The file is named after the document number in the cache directory, so sharing the same
		// document again reuses the name.
		file = new File(getCacheDir() + "/" + thisTransfer.getDocNum()
		+ ".pdf");
		try {
			// createNewFile only returns false when the file exists; the stream below then
			// overwrites the old content.
			file.createNewFile();

			// A write error shows its message, and nothing is shared.
			try {
				FileOutputStream fos = new FileOutputStream(file);
				try {
					// Encoding as ISO-8859-1 turns characters that charset cannot hold into '?'.
					fos.write(body.getBytes(StandardCharsets.ISO_8859_1));
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
				return;
			}
		} catch (IOException e) {
			Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<Uri> uriList = new ArrayList<Uri>();

		// The authority must match a FileProvider declared for this package with a path covering
		// the cache directory, or getUriForFile throws.
		Uri contentUri = FileProvider.getUriForFile(this,
				getApplicationContext().getPackageName() + ".provider", file);
		uriList.add(contentUri);
		sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);

		// Grants the chosen receiving app read access to the content URI.
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
	}

	@Override
	public void onError(String error) {
		// The progress dialog is hidden before the error message is shown, so the message is not
		// covered.
		hideProgressDialog();
		AppUtils.showMessageWithButton(this, error,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onSuccess(File file) {
		hideProgressDialog();
		// Any failure while building the share, such as a file outside the provider's configured
		// paths, is shown as a toast instead of crashing.
		try {
			TransferOut thisTransfer = app.getTransferOut();

			Intent sendIntent = new Intent(
					android.content.Intent.ACTION_SEND_MULTIPLE);
			sendIntent.setType("application/pdf");
			sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"Share Transfer Out " + thisTransfer.getDocNum());

			ArrayList<Uri> uriList = new ArrayList<Uri>();
			Uri contentUri = FileProvider.getUriForFile(this,
					getApplicationContext().getPackageName() + ".provider",
					file);
			uriList.add(contentUri);
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
		} catch (Exception ex) {
			Toast.makeText(this, String.valueOf(ex.getMessage()),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onPdfStarted() {
		showProgressDialog();
	}

	public void hideProgressDialog() {
		// Does nothing if the dialog was never created or is not showing.
		if (this.progressDialog != null) {
			if (this.progressDialog.isShowing()) {
				this.progressDialog.dismiss();
			}
		}
	}
}
