/*
 * Shows a transfer out held by the application inside a detail fragment and acts on it from the
 * menu. Reprint asks for confirmation and then lets print choose between a printing service and a
 * model-specific AsyncTask. The share choices produce plain text from ReceiptPrinter2, a receipt
 * PDF written to the cache directory, or an A4 PDF from the fragment tagged "ShareToPDFA4". Both
 * PDF paths end in onSuccess, which sends the file through FileProvider; only the A4 path also
 * calls onPdfStarted and onError. Each step reads the transfer through app.getTransferOut()
 * instead of a field, so it must still be set on the application when that step runs.
 */
package com.rallalin.ireappro.transfer.transfer_out;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.utils.BluetoothConnection;
import com.rallalin.ireappro.utils.BluetoothPrintJob;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import app.print.BluetoothPrintTask2;
import app.print.DiscoveredPrintTask;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask3;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.PrinterChoice;
import app.print.ReceiptPrinter2;
import app.transfer.ui2.TransferOutDetailsFragment;
import app.ui.DialogHelper;
import events.TransferEvent;
import share.ShareOptionsSheet;

/**
 * Shows the transfer out that TransferOutActivity placed in the application; reprints it on the
 * configured printer model, after a confirmation, and shares it through the share sheet as plain
 * text, as the receipt PDF or as an A4 PDF (the retained BluetoothPrintJob "ShareToPDFA4").
 */
public class TransferOutDetailsViewActivity extends FragmentActivity implements ShareOptionsSheet.ShareOptionsListener,
		BluetoothPrintJob.PdfShareListener {

	private iReapApplication app;
	/**
	 * Set only in onPdfStarted, which the cache PDF path never triggers, so onSuccess checks it
	 * for null before dismissing.
	 */
	private ProgressDialog progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_content_frame);
		app = (iReapApplication) getApplication();

		// The detail fragment is added only on the first create; after a recreate the fragment
		// manager restores it, so adding it again would stack a second copy in the container.
		if (savedInstanceState == null) {
			Fragment fragment = new TransferOutDetailsFragment();
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
		// Checked by tag rather than by savedInstanceState, so the A4 PDF fragment is added only
		// when none is registered yet.
		if (getFragmentManager().findFragmentByTag("ShareToPDFA4") == null) {
			getFragmentManager().beginTransaction().add(new BluetoothPrintJob(), "ShareToPDFA4").commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transfer_details_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Read on every click; reprint does nothing while no transfer is held. The variable is
		// final so the dialog's listener can use it.
		final TransferOut thisTransfer = app.getTransferOut();
		if (item.getItemId() == R.id.action_reprint && thisTransfer != null) {
			// The title shows the document number; the cancel button has no listener and only
			// closes the dialog.
			new AlertDialog.Builder(this).setTitle(thisTransfer.getDocNum()).setMessage(R.string.confirm_reprint_to)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							print(thisTransfer);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else if (item.getItemId() == R.id.action_share) {
			new ShareOptionsSheet(this, true).show(getSupportFragmentManager(), "bottom sheet");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shareAsText() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Transfer Out " + app.getTransferOut().getDocNum());
		// The body is the plain-text form of the receipt, unlike the PDF path, which uses
		// transferOutText().
		sendIntent.putExtra(Intent.EXTRA_TEXT, new ReceiptPrinter2(app.getTransferOut(), app).transferOutPlainText());
		startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
	}

	/** The receipt as a PDF document (ReceiptPrinter2's text is PDF source), written to the cache. */
	@Override
	public void shareAsPdf() {
		// The file is named after the document number, so sharing the same transfer again
		// overwrites the earlier file.
		File file = new File(getCacheDir(), app.getTransferOut().getDocNum() + ".pdf");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// ISO-8859-1 writes each character below 256 as one byte; getBytes replaces any other
			// character with '?'.
			out.write(new ReceiptPrinter2(app.getTransferOut(), app).transferOutText().getBytes(StandardCharsets.ISO_8859_1));
		} catch (Exception e) {
			// Any write failure shows its message, which String.valueOf turns into "null" when the
			// exception has none, and skips the share.
			DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
			return;
		}
		// Calls the same sender the A4 fragment uses, but without a progress dialog.
		onSuccess(file);
	}

	@Override
	public void shareAsPdfA4(TransferEvent event) {
		BluetoothPrintJob pdf = (BluetoothPrintJob) getFragmentManager().findFragmentByTag("ShareToPDFA4");
		// A request is ignored while a PDF is already being generated.
		if (pdf != null && !pdf.isGenerating()) {
			// The logo path comes from preferences key "pathLogo", with an empty string when
			// unset.
			pdf.sharePdf(app.getTransferOut(), this, PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", ""));
		}
	}

	@Override
	public void onPdfStarted() {
		progress = ProgressDialog.show(this, null, getString(R.string.msg_progress_waiting));
	}

	@Override
	public void onSuccess(File pdfFile) {
		if (progress != null) progress.dismiss();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("application/pdf");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Transfer Out " + app.getTransferOut().getDocNum());
		// The authority must match the provider declared for package name plus ".provider", or
		// getUriForFile throws IllegalArgumentException.
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", pdfFile));
		sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
	}

	@Override
	public void onError(String errorMessage) {
		// Closes the dialog opened in onPdfStarted, which the A4 fragment calls first.
		progress.dismiss();
		DialogHelper.showMessage(errorMessage, this);
	}

	/**
	 * The print service of the model (document type 6), else the model's print task as the transfer
	 * in view chooses it; the built-in printers connect first.
	 */
	private void print(TransferOut transferOut) {
		// The transfer is stored on the application first, because the service intent carries only
		// the document type extra.
		app.setTransferOut(transferOut);
		Class<?> service = PrinterChoice.service(app);
		if (service != null) {
			startService(new Intent(this, service).putExtra("PrintServiceObjType", 6));
			return;
		}
		String model = app.getPrinterModel();
		BluetoothDevice device = PrinterChoice.pairedPrinter(app);
		// Stays null when no model matches, which the check at the end turns into the no-printer
		// message.
		AsyncTask<Void, String, Integer> task = null;
		try {
			// The three built-in models connect first and get their task here; a failed connection
			// returns silently, and an exception from the connection or a constructor is shown as
			// a message.
			if ("SmartPOS Z91".equals(model) || "Sunmi V1 / V1s".equals(model) || "Sunmi V2".equals(model)) {
				if (!BluetoothConnection.connect(this, app)) return;
				task = "Sunmi V2".equals(model) ? new LogoDocumentPrintTask(this, transferOut, app) : new LogoPrintJobTask(this, transferOut, app);
			}
		} catch (Exception e) {
			DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
			return;
		}
		// The built-in model names have no case, so the task chosen above survives; every listed
		// name replaces it, and several names share one task class.
		switch (model) {
			case "SPRT T9 Bluetooth": case "Bixolon SPP-R310 Bluetooth": task = new PrintDocumentTask(transferOut, app, this); break;
			case "BlueBamboo P25 Bluetooth": task = new DiscoveredPrintTask(app, this, transferOut); break;
			case "Bixolon SPP-R200II Bluetooth": task = new LogoPrintJobTask(this, transferOut, app); break;
			case "Star mPOP Bluetooth": task = new PrintJob(app, this, transferOut); break;
			case "BellaV SZZCS Bluetooth": task = new PrintTask3(device, this, transferOut, app); break;
			case "BellaV EP-58A Bluetooth": case "Panda PRJ 58D Bluetooth": task = new PrintTask8(device, this, transferOut, app); break;
			case "BellaV EP-80AI Bluetooth": task = new BluetoothPrintTask2(device, this, transferOut, app); break;
			case "Enibit JZ-SPT12BT Bluetooth": task = new PrintTask4(device, this, transferOut, app); break;
			case "Enibit P 58-B Bluetooth": task = new PrintTask9(device, this, transferOut, app); break;
			case "BellaV ZCS05 Bluetooth": task = new PrintJobTask3(device, this, transferOut, app); break;
			case "BellaV ZCS103 Bluetooth": case "BellaV Z80 Bluetooth": task = new PrintJobTaskAlt(device, this, transferOut, app); break;
			case "BellaV ZCS05_v2 Bluetooth": case "Other 80 mm Bluetooth": task = new PrintTask10(device, this, transferOut, app); break;
			case "Gowel MP-228N Bluetooth": case "Other 58 mm Bluetooth": case "VSC MP-58X Bluetooth": task = new PrintTask5(device, this, transferOut, app); break;
			case "Gowel 745 Bluetooth": task = new PrintTask7(device, this, transferOut, app); break;
			case "Panda PRJ 58B Bluetooth": task = new PrintTask11(device, this, transferOut, app); break;
			case "Panda PRJ-R80B Bluetooth": task = new PrintJob2(device, this, transferOut, app); break;
			case "BellaV Z58 Bluetooth": task = new PrintJob3(device, this, transferOut, app); break;
			case "Panda PRJ-80AT-BT": task = new PrintJobTask5(device, this, transferOut, app); break;
		}
		// Null only when the model matched neither the built-in check nor any case.
		if (task == null) {
			DialogHelper.showMessage(getString(R.string.error_noprinter), this);
		} else {
			// Runs the chosen task asynchronously with no parameters.
			task.execute();
		}
	}
}
