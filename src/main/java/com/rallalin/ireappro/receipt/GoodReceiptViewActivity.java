/*
 * Shows one good receipt taken from the application object and lets the user share, delete or
 * reprint it. The activity reads launch extras that only decide where Up navigation returns, then
 * adds a fragment that binds the receipt header once and rebuilds its line list on each resume.
 * Sharing goes through the options sheet, which calls back into shareAsText or shareAsPdf, and
 * deletion arrives through proceed. Reprinting runs in a fixed order: Bluetooth permission, a
 * per-model readiness check that can stop before any dialog appears, a confirmation dialog, then a
 * dispatch from the stored printer model string to one print task or service.
 */
package com.rallalin.ireappro.receipt;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.report.ReportDailyPurchasePerItemResult;
import com.rallalin.ireappro.report.ReportDailyPurchaseResultPerDay;
import com.rallalin.ireappro.report.ReportTransactionResult;
import com.rallalin.ireappro.utils.BluetoothConnection;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import share.ShareOptionsSheet;

import app.ui.AppDatabase;
import app.ui.ApiUrls;
import app.ui.ContinueListener;
import app.ui.DialogHelper;
import app.ui.lists.GoodReceiptLineAdapter;

import androidx.core.content.ContextCompat;
import p25.P25Session;

import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask2;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask2;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintJob3;
import app.print.LogoPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoDocumentPrintTask;
import app.print.DocumentPrintTask;
import app.print.PrintDocumentTask;
import app.print.BluetoothPrintTask2;
import app.print.GoodReceiptTextBuilder;
import app.print.ReceiptPrinter2;

/**
 * Both listener interfaces make this activity the callback target: ContinueListener.proceed
 * deletes the current receipt, and ShareOptionsListener picks a sharing format. The share, delete
 * and reprint handlers all read the receipt from iReapApplication rather than from a field here,
 * so the application must keep holding it while this screen is open.
 */
public 	class GoodReceiptViewActivity extends FragmentActivity implements ContinueListener, ShareOptionsSheet.ShareOptionsListener {

	/**
	 * Application object holding the current receipt, the printer model, the printer address and
	 * the stored Bluetooth name and address; set in onCreate and set again in proceed.
	 */
	private iReapApplication app;
	/**
	 * Database singleton; in this activity only its grDao is used, to cancel the receipt by
	 * document number.
	 */
	private AppDatabase settings;
	/**
	 * Copied from launch extras and used only when building the parent intent; each stays null
	 * when its extra is absent.
	 */
	private Date docDate, toDate, fromDate;
	/**
	 * origin picks the parent screen in getParentActivityIntent; barcode is filled only for
	 * "TRXREPORT" and itemCode/itemDesc only for "REPORTPERITEM", matching the extras each parent
	 * gets back.
	 */
	private String origin, barcode, itemCode, itemDesc;

	/**
	 * Tag passed with the BLUETOOTH_CONNECT request and compared in onRequestPermissionsResult.
	 * The enable-Bluetooth requests also use 1, but those come back through activity results, a
	 * separate callback, so the two values do not clash.
	 */
	private  static int bluetoothPermissionRequestCode = 1;


	/**
	 * Asks only on API 31 and above, where BLUETOOTH_CONNECT is a runtime permission; on older
	 * levels it does nothing, and since hasBluetoothPermission returns true there, the reprint
	 * path never calls it on those levels.
	 */
	private void requestBluetoothPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			//Asking request Permissions
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothPermissionRequestCode);
		}
	}
	/**
	 * Gate for the reprint item: true on every API level below 31, otherwise true only while
	 * BLUETOOTH_CONNECT is currently granted.
	 */
	private boolean hasBluetoothPermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
			return permission == PackageManager.PERMISSION_GRANTED;
		}
		//below API 31, we dont need to request a permission for bluetooth operation.
		return true;
	}



	/**
	 * Taken once when the activity object is constructed, before onCreate; it is null on a device
	 * without Bluetooth, which is why the code tests it for null before calling isEnabled or
	 * getBondedDevices.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Cancels the receipt in the database by its document number, confirms with a long toast, then
	 * starts the receipt list activity. When a list instance already sits in the task,
	 * FLAG_ACTIVITY_CLEAR_TOP finishes every activity above it, this view included, so the deleted
	 * receipt's screen is not left on the back stack. gr must be non-null, since its document
	 * number is read first.
	 */
	public void deleteGoodReceipt(GoodReceipt gr) {
		settings.grDao.cancelReceipt(gr.getDocNum());
		Toast.makeText(GoodReceiptViewActivity.this, R.string.success_gr_deleted, Toast.LENGTH_LONG).show();
		final Intent intent = new Intent(this, GoodReceiptActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Confirmation callback for the delete flow; the text argument is ignored. It re-reads the
	 * application object and deletes whichever receipt it currently holds, so the stored receipt
	 * must still be the one on screen.
	 */
	@Override
	public void proceed(String text) {
		app = (iReapApplication)getApplication();
		GoodReceipt gr = app.getGoodReceipt();
		deleteGoodReceipt(gr);
	}

	/**
	 * ReceiptPrinter2 renders the receipt as plain text, the subject carries the document number,
	 * and a chooser lets the user pick the receiving app.
	 */
	@Override
	public void shareAsText() {
		GoodReceipt receipt = app.getGoodReceipt();
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt "+receipt.getDocNum());
		sendIntent.putExtra(Intent.EXTRA_TEXT, (new ReceiptPrinter2(receipt, app)).goodReceiptPlainText());
		startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
	}

	/**
	 * Renders the receipt text, writes it into the app cache under the document number, and shares
	 * that file through a content URI. The file gets a ".pdf" name and the MIME type
	 * application/pdf while its bytes come from goodReceiptText. Any file error shows its message
	 * in a dialog and returns before the share intent is started.
	 */
	@Override
	public void shareAsPdf() {
		GoodReceipt receipt = app.getGoodReceipt();
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt "+receipt.getDocNum());

		String receiptText = (new ReceiptPrinter2(receipt, app)).goodReceiptText();
		// One file per document number: number "GR-7" gives "<cacheDir>/GR-7.pdf", so sharing the
		// same receipt twice reuses the same path.
		File file = new File(getCacheDir() +"/"+ receipt.getDocNum() + ".pdf");
		try {
			// createNewFile returns false when the file already exists and that result is not
			// checked; the FileOutputStream opened next truncates the old contents, so a repeat
			// share overwrites the earlier file.
			file.createNewFile();
			final FileOutputStream fileOutputStream;
			try {
				fileOutputStream = new FileOutputStream(file);
				try {
					// ISO-8859-1 maps each character to exactly one byte; characters outside that
					// charset are written as '?' bytes.
					fileOutputStream.write(receiptText.getBytes("ISO-8859-1"));
				} finally {
					// Closes the stream whether or not write throws; a failed write or close
					// surfaces as an IOException in the outer catch.
					fileOutputStream.close();
				}
			} catch (FileNotFoundException e) {
				// String.valueOf keeps a null exception message from failing here; the dialog then
				// shows the text "null".
				DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
				return;
			}
		} catch (IOException e) {
			DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
			return;
		}

		// EXTRA_STREAM takes a list because the intent is ACTION_SEND_MULTIPLE, even though only
		// one URI is added.
		ArrayList<Uri> uris = new ArrayList<>();
		// The authority must equal the FileProvider's declared authority, package name plus
		// ".provider", and the cache directory must be covered by that provider's path
		// configuration; otherwise getUriForFile throws IllegalArgumentException.
		Uri u = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
		uris.add(u);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Without this flag the receiving app could not read the content URI.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent, "Share Receipt via "));
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gr_view);

		// The share and reprint handlers rely on app being set here before any menu item can be
		// chosen.
		app = (iReapApplication)getApplication();
		settings = AppDatabase.getInstance(this);

		// Extras only affect Up navigation. "date" is read for any origin; origin "REPORT" needs
		// nothing more, since getParentActivityIntent sends only the date back for it.
		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("date"))
				docDate = (Date)b.get("date");

			if (b.containsKey("origin")) {
				origin = b.getString("origin");
				// Transaction-report callers send a date range and a barcode, which are handed
				// back unchanged when navigating up.
				if ("TRXREPORT".equals(origin)) {
					fromDate = (Date)b.get("from");
					toDate = (Date)b.get("to");
					barcode = b.getString("barcode");
				}

				// Per-item report callers send a date range plus an item code and description,
				// kept for the same round trip.
				if ("REPORTPERITEM".equals(origin)) {
					fromDate = (Date)b.get("from");
					toDate = (Date)b.get("to");
					itemCode = b.getString("itemcode");
					itemDesc = b.getString("itemdesc");
				}
			}
		}

		// On recreation the framework restores the fragment already in the container, so adding
		// here only on first creation avoids a second copy. This uses the platform fragment
		// manager because GoodReceiptViewFragment extends android.app.Fragment, while the share
		// sheet goes through the support manager.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new GoodReceiptViewFragment())
					.commit();
		}
	}

	/**
	 * Chooses the Up target from origin and reattaches the extras the report screen was opened
	 * with, so it can rebuild the same result. Any other origin, including none, returns to the
	 * receipt list after storing docDate as the application's end date. Example: origin
	 * "TRXREPORT" with from, to and barcode set yields a ReportTransactionResult intent carrying
	 * those same three extras.
	 */
	@Override
	public Intent getParentActivityIntent() {
		Intent intent;
		if ("REPORT".equals(origin)) {
			intent = new Intent(this, ReportDailyPurchaseResultPerDay.class);
			intent.putExtra("date", docDate);
		} else if ("TRXREPORT".equals(origin)) {
			intent = new Intent(this, ReportTransactionResult.class);
			intent.putExtra("from", fromDate);
			intent.putExtra("to", toDate);
			intent.putExtra("barcode", barcode);
		} else if ("REPORTPERITEM".equals(origin)) {
			intent = new Intent(this, ReportDailyPurchasePerItemResult.class);
			intent.putExtra("from", fromDate);
			intent.putExtra("to", toDate);
			intent.putExtra("itemcode", itemCode);
			intent.putExtra("itemdesc", itemDesc);
		} else {
			// docDate is null when no "date" extra came in, and that null is stored as is.
			app.setEndDate(docDate);
			intent = new Intent(this, GoodReceiptActivity.class);
		}
		return intent;
	}

	@Override
	public void shareAsPdfA4(TransferEvent event) {}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.good_receipt_view, menu);
		return true;
	}

	/**
	 * Only the Bluetooth request is handled here, and a grant starts nothing, so the user has to
	 * choose reprint again; other request codes go to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == bluetoothPermissionRequestCode) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
			}
		}
		else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Handles the share and reprint items. The share case only opens the options sheet. The
	 * reprint case either stops early (no permission, no receipt, or a printer model whose
	 * readiness check fails) or builds the confirmation dialog whose OK button prints. Each
	 * "break" in the reprint checks that sits outside a for loop leaves the whole switch, skipping
	 * the dialog, and control then reaches the superclass call at the end.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		switch (menuItem.getItemId()) {
			case R.id.action_share:
				// The sheet reports back through ShareOptionsListener, which calls
				// shareAsText or shareAsPdf on this activity.
				FragmentManager fm =
						getSupportFragmentManager();
				ShareOptionsSheet dialog = new ShareOptionsSheet(this);
				dialog.show(fm, "bottom sheet");
			break;

			case R.id.action_reprint:
				// Returns true, marking the item consumed, without printing; on API 31 and above
				// the system permission prompt appears instead.
				if (!hasBluetoothPermission()) {
					requestBluetoothPermission();
					return true;
				}
				// Captured once as final so the OK handler later prints this same object even if
				// the application's receipt changes while the dialog is open.
				final GoodReceipt receipt = app.getGoodReceipt();
				// With no receipt there is nothing to reprint; the event is logged and passed to
				// the superclass.
				if (receipt == null) {
					Log.e(getClass().getName(), "Undefined gr object stored in application");
					return super.onOptionsItemSelected(menuItem);
				}

				// A model of "NONE" skips every readiness check and goes straight to the dialog,
				// where no dispatch branch matches it, so OK ends in the no-printer message. At
				// most one of the model blocks below can match, since their strings differ even
				// when case is ignored.
				if (!"NONE".equals(app.getPrinterModel())) {
					if (app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
						if (!ApiUrls.isEpsonArcSupported())
							Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
					}
					// Same toast warning, followed by the bonded-device check because this model
					// prints over Bluetooth.
					if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (!ApiUrls.isEpsonArcSupported())
							Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();

						// With no adapter or a disabled one, the system enable prompt is launched
						// and break leaves the switch, so this tap shows no dialog and the user
						// retries once Bluetooth is on.
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							// The found device only acts as a gate; the dispatch after OK repeats
							// the lookup and may pass the device to a task.
							BluetoothDevice printerDevice = null;
							// getBondedDevices lists only devices already paired in system
							// settings, so an unpaired printer never matches.
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								// Name matching ignores case: a device named "PRINTER01" matches a
								// stored name "printer01". A device whose getName returns null
								// never matches, since equalsIgnoreCase(null) is false.
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									// A null or empty stored address accepts the first device with
									// the right name; otherwise the address must match too,
									// ignoring case. Example: stored address "AA:BB:CC:00:11:22"
									// with two paired devices of the same name selects only the
									// one at that address.
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										// This break ends only the for loop.
										break;
									}
								}
							}

							// This break, outside the loop, exits the switch, so no dialog is
							// shown for this tap.
							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// This check runs only when a Bluetooth name is stored; with an empty name
					// nothing is checked or connected before the dialog.
					if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (!app.getPrinterBluetoothName().isEmpty()) {
							if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
								// Bluetooth is disabled
								Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								startActivityForResult(enableBtIntent, 1);
								break;
							}
							else {
								// The session is a process-wide singleton, so a connection opened
								// on one tap is reused on later taps and openSession is skipped.
								P25Session p25Session = P25Session.getInstance();
								if (!p25Session.isConnected()) {
									//connect to the printer
									java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
									// An empty string means no paired device had the stored name;
									// unlike the other models, the stored address is not consulted
									// and the first name match wins.
									String printerAddress = "";
									for (BluetoothDevice device : bondedDevices) {
										if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
											printerAddress = device.getAddress();
											break;
										}
									}
									if (printerAddress.isEmpty()) {
										// The toast appends the stored printer name to the
										// not-found message so the user can see which name was
										// searched.
										Toast.makeText(this, getResources().getString(R.string.bluetooth_printer_notfound) + ": "+app.getPrinterBluetoothName() , Toast.LENGTH_SHORT).show();
										break;
									}

									// The session has to be open before the dialog, because this
									// model's OK branch calls GoodReceiptTextBuilder.print and
									// opens no session itself.
									if (!p25Session.openSession(printerAddress)) {
										Toast.makeText(this, R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();
										break;
									}
								}
							}
						}
					}

					// Readiness check for this model; after OK it prints through PrintTask3, which
					// receives the device found again in the dispatch.
					if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask8 after OK, with the device looked up
					// again there.
					if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask2 after OK.
					if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJobTask, which is built without the device;
					// the lookup only decides whether it runs.
					if ("Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJob, built from app, activity and receipt
					// only.
					if ("Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask4 with the found device.
					if ("Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJob3, the same task class used for another
					// model further down.
					if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJobTask3.
					if ("BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJobTask4.
					if ("BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// This "_v2" string is distinct from the plain one above, so the two models
					// get different tasks; this one leads to BluetoothPrintTask2.
					if ("BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJobTask2.
					if ("Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintDocumentTask, which receives receipt, app
					// and activity but no device.
					if ("Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJob3, the same task as an earlier model.
					if ("Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// This model still needs a paired device with the stored name here, even
					// though its print path after OK connects through BluetoothConnection.connect
					// rather than using a looked-up device.
					if ("Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Same requirement as the model above; after OK it connects through
					// BluetoothConnection and prints with LogoDocumentPrintTask.
					if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled
							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask11.
					if ("Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask7.
					if ("Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJob2.
					if ("Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to LogoPrintTask.
					if ("BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask10.
					if ("BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask5.
					if ("Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask9.
					if ("Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintJobTask5.
					if ("Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads to PrintTask5, the same task as the generic 58 mm
					// model.
					if ("VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}

					// Passing this check leads, after OK, to a print service started by intent
					// rather than a task.
					if ("Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Bluetooth is disabled

							Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBtIntent, 1);
							break;
						}
						else {
							BluetoothDevice printerDevice = null;
							java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice device : bondedDevices) {
								if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
									if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
										printerDevice = device;
										break;
									}
								}
							}

							if (printerDevice == null) {
								Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
								break;
							}
						}
					}
				}

				// Reached only when every applicable check passed, or when the model has no check
				// block above. The title is the document number; only the OK handler prints.
				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(receipt.getDocNum());
				builder.setMessage(R.string.confirm_reprint_gr);

				// Runs when OK is tapped, possibly well after the checks, so Bluetooth state and
				// paired devices are read again here.
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Same condition as the first warning block. The receipt is stored on the
						// application before starting the service because the intent carries only
						// PrintServiceObjType, value 4, and not the receipt itself.
						if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
							app.setGoodReceipt(receipt);
							Intent intent = new Intent(GoodReceiptViewActivity.this, EpsonPrintService.class);
							intent.putExtra("PrintServiceObjType", 4);
							startService(intent);
						}
						else {
							// This model has no check before the dialog, so it is checked here: no
							// adapter gives a short toast and ends; a disabled adapter starts the
							// enable prompt, and because startActivityForResult only launches the
							// prompt, the following isEnabled test is still false and nothing
							// prints on this tap.
							if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
								if (bluetoothAdapter == null) {
									Toast.makeText(GoodReceiptViewActivity.this, R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
									return;
								}
								if (!bluetoothAdapter.isEnabled()) {
									Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBtIntent, 1);
								}
								if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
									// DocumentPrintTask gets app, activity and receipt; no device
									// is looked up for this model.
									new DocumentPrintTask(app,GoodReceiptViewActivity.this, receipt).execute();
								}
							}
							else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

								}
								else {
									GoodReceiptTextBuilder receiptBuilder = new GoodReceiptTextBuilder(receipt, app);
									receiptBuilder.print();
								}
							}
							else {
								// Shared by every branch of this chain, each filling it with the
								// same name and address rule as the checks above. Most branches
								// compare the model with equals, so the stored model must match
								// these literals letter for letter; only the branches written with
								// equalsIgnoreCase ignore case.
								BluetoothDevice printerDevice = null;
								if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
									// Empty branch: Bluetooth turned off after the check means
									// nothing prints and no message appears; every branch below
									// with this shape behaves the same way.
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										// Null here when no paired device matches any more, for
										// example after the printer was unpaired between the tap
										// and OK; the task is then not started and nothing is
										// shown.
										if (printerDevice != null) {
											// PrintTask3 receives the device found above plus the
											// activity, the receipt and the application.
											new PrintTask3(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// The found device, the activity, the receipt and the
											// application go to PrintTask8.
											new PrintTask8(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask2(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
									// Same service start as the prefix case at the top, with the
									// receipt stored on the application first; no device lookup
									// happens here, the check before the dialog already required
									// one.
									app.setGoodReceipt(receipt);
									Intent intent = new Intent(GoodReceiptViewActivity.this, EpsonPrintService.class);
									intent.putExtra("PrintServiceObjType", 4);
									startService(intent);
								}
								else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// The device gates the task but is not passed;
											// PrintJobTask is built from the activity, receipt and
											// app.
											new PrintJobTask(GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// PrintJob likewise takes no device; its argument
											// order is app first, then activity and receipt.
											new PrintJob(app, GoodReceiptViewActivity.this, receipt).execute();
										}
									}
								}
								else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask4(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// The device is passed to PrintJob3; the same class
											// serves another model further down.
											new PrintJob3(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJobTask3(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJobTask4(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// BluetoothPrintTask2 is reached only by the exact
											// "_v2" string, not the plain model string above.
											new BluetoothPrintTask2(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJobTask2(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
									// No adapter test here: BluetoothConnection.connect decides, a
									// false result ends silently, and any exception, including one
									// from building or starting the task, shows its message in a
									// dialog.
									try {
										boolean res = BluetoothConnection.connect(GoodReceiptViewActivity.this, app);
										if (res) {
											new LogoPrintJobTask(GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
									catch (Exception ex) {
										DialogHelper.showMessage(String.valueOf(ex.getMessage()), GoodReceiptViewActivity.this);
									}
								}
								else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											//start a print job
											new PrintDocumentTask(receipt, app, GoodReceiptViewActivity.this).execute();
										}
									}
								}
								else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJob3(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
									// Same connect-then-print pattern as the branch above,
									// printing with LogoPrintJobTask.
									try {
										boolean res = BluetoothConnection.connect(GoodReceiptViewActivity.this, app);
										if (res) {
											new LogoPrintJobTask(GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
									catch (Exception ex) {
										DialogHelper.showMessage(String.valueOf(ex.getMessage()), GoodReceiptViewActivity.this);
									}
								}
								else if ("Sunmi V2".equals(app.getPrinterModel())) {
									// Same connect-then-print pattern, but printing with
									// LogoDocumentPrintTask.
									try {
										boolean res = BluetoothConnection.connect(GoodReceiptViewActivity.this, app);
										if (res) {
											new LogoDocumentPrintTask(GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
									catch (Exception ex) {
										DialogHelper.showMessage(String.valueOf(ex.getMessage()), GoodReceiptViewActivity.this);
									}
								}
								else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask11(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask7(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJob2(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new LogoPrintTask(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask10(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask5(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintTask9(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											new PrintJobTask5(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice = device;
													break;
												}
											}
										}

										if (printerDevice != null) {
											// Shares PrintTask5 with the generic 58 mm branch
											// above.
											new PrintTask5(printerDevice, GoodReceiptViewActivity.this, receipt, app).execute();
										}
									}
								}
								else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
									if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

									}
									else {
										// Uses its own variable rather than the shared
										// printerDevice; the result only gates the service start.
										BluetoothDevice printerDevice2 = null;
										java.util.Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
										for (BluetoothDevice device : bondedDevices) {
											if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
												if (app.getPrinterBluetoothAddress() == null||app.getPrinterBluetoothAddress().isEmpty() ||app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
													printerDevice2 = device;
													break;
												}
											}
										}

										if (printerDevice2 != null) {
											// The service again gets only PrintServiceObjType 4,
											// so the receipt must be stored on the application
											// before startService.
											app.setGoodReceipt(receipt);
											Intent intent = new Intent(GoodReceiptViewActivity.this, PandaPrinterService.class);
											intent.putExtra("PrintServiceObjType", 4);
											startService(intent);
										}
									}
								}
								else {
									// Reached for "NONE" and for any model string not matched
									// above, including case variants of the models compared with
									// equals.
									DialogHelper.showMessage(getString(R.string.error_noprinter), GoodReceiptViewActivity.this);
								}
							}
						}
					}
				});

				// Cancel only dismisses the dialog.
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// User cancelled the dialog
					}
				});

				// Create the AlertDialog object and show it
				AlertDialog alertDialog = builder.create();
				// show() returns at once; printing happens later in the OK handler, after this
				// method has already returned.
				alertDialog.show();
			break;
		}
		// Reached after the share sheet opens and after every reprint outcome except the
		// permission request, which returns true on its own.
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Fragment showing the good receipt header and its lines.
	 */
	public static class GoodReceiptViewFragment extends Fragment {

		/**
		 * Set in onCreateView and refreshed in onResume from the hosting activity's application.
		 */
		private iReapApplication app = null;
		/**
		 * Used for the action-permission lookups that decide cost visibility and the adapter's
		 * cost flag; set in onCreateView, which runs before onResume reads it.
		 */
		private AppDatabase settings = null;
		/**
		 * Header views found in onCreateView; totalQuantityView is written both there and in
		 * onResume.
		 */
		private TextView dateView, docNoView, totalQuantityView, totalCostView;
		private TextView emptyView;
		private TextView supplierView;
		private LinearLayout supplierLayout;
		private ListView linesList;
		/**
		 * Formats the document date as four-digit year, two-digit month and two-digit day joined
		 * by dashes; SimpleDateFormat keeps internal state, so this instance is only used from the
		 * fragment's UI callbacks.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

		/**
		 * Created in onResume; null before that and whenever the receipt has no lines, which is
		 * why the note toggles test it.
		 */
		private GoodReceiptLineAdapter adapter;

		/**
		 * Binds the header once from the application's receipt and configures the list widget; the
		 * list content itself is attached in onResume, which runs after this.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
			final View view = inflater.inflate(R.layout.fragment_gr_view, container, false);

			// Lets this fragment receive menu item callbacks for the note toggles.
			setHasOptionsMenu(true);

			dateView = (TextView)view.findViewById(R.id.form_gr_view_date);
			docNoView = (TextView)view.findViewById(R.id.form_gr_view_no);
			totalQuantityView = (TextView)view.findViewById(R.id.form_gr_view_total);
			totalCostView = (TextView)view.findViewById(R.id.form_gr_view_totalcost);
			supplierLayout = (LinearLayout)view.findViewById(R.id.supplier_layout);
			supplierView = (TextView)view.findViewById(R.id.form_gr_view_supplier);

			settings = AppDatabase.getInstance(getActivity());

			app =  (iReapApplication)getActivity().getApplication();
			final GoodReceipt receipt = app.getGoodReceipt();
			// Without a receipt the header stays blank and the list is never configured; onResume
			// also skips its work in that case.
			if (receipt == null) {
				Log.e(getClass().getName(), "Undefined gr object stored in application");
				return view;
			}

			// Display good receipt details (headers)
			dateView.setText(dateFormat.format(receipt.getDocDate()));
			docNoView.setText(receipt.getDocNum());
			// The total quantity is first shown with the amount format; onResume overwrites it
			// with the quantity format.
			totalQuantityView.setText(app.getAmountFormat().format(receipt.getTotalQuantity()));
			// Example: currency code "USD" and a total cost of 1500 render as "USD " followed by
			// the amount format's output for 1500.
			totalCostView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(receipt.getTotalCost()));

			// Display good receipt list
			linesList = (ListView)view.findViewById(R.id.gr_lines_list);
			linesList.setItemsCanFocus(false);
			// Single choice mode with items that cannot take focus lets row touches reach the list
			// itself.
			linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			linesList.setEmptyView(emptyView);		
			linesList.setLongClickable(true);			
			
			// A long press looks up the line at the pressed position in the receipt's lines and
			// only logs its line number; returning true consumes the press, so no regular click
			// follows.
			linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					GoodReceipt.Line line = receipt.getLines().get(position);
					Log.v(getClass().getName(), "deleting gr line: "+line.getLineNo());
					return true;					
				}

			});							

			// The cost row is shown only if the logged-in user has action permission 801 in the
			// device's store; onResume repeats the same check to set the adapter's cost flag.
			LinearLayout costLayout = (LinearLayout) view.findViewById(R.id.form_gr_view_layout_cost);
			if (settings.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
				costLayout.setVisibility(View.VISIBLE);
			}
			else {
				costLayout.setVisibility(View.GONE);
			}

			// The supplier row depends on the receipt having a partner; with none the row is
			// hidden and its text cleared.
			if (receipt.getPartner() != null) {
				supplierLayout.setVisibility(View.VISIBLE);
				supplierView.setText(receipt.getPartner().getName());
			}
			else {
				supplierLayout.setVisibility(View.GONE);
				supplierView.setText("");
			}

			return view;
		}

		/**
		 * Toggles note display on the current adapter and redraws the rows; with a null adapter
		 * the item does nothing. The superclass result is returned in every case.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem menuItem) {
			switch (menuItem.getItemId()) {

				case R.id.action_shownote:
					if (adapter != null) {
						adapter.setShowNote(true);
						adapter.notifyDataSetChanged();
					}
					break;
				case R.id.action_hidenote:
					if (adapter != null) {
						adapter.setShowNote(false);
						adapter.notifyDataSetChanged();					
					}				
					break;

			}
			return super.onOptionsItemSelected(menuItem);
		}

		/**
		 * Rebuilds the adapter on each resume so the list reflects any change to the application's
		 * receipt made elsewhere. It relies on linesList and settings from onCreateView, and calls
		 * super.onResume last.
		 */
		@Override
		public void onResume() {
			// Lists list view in case there is an update
			final GoodReceipt receipt = ((iReapApplication)getActivity()
					.getApplication()).getGoodReceipt();

			app = (iReapApplication)getActivity().getApplication();

			if (receipt != null) {
				// Display list of good receipt lines
				if (receipt.getLines().isEmpty()) {
					// An empty receipt gets no adapter, leaving the list empty and making the note
					// toggles do nothing.
					adapter = null;
					linesList.setAdapter(null);
				} else {
					// The same permission 801 check as the cost row decides whether the adapter
					// shows costs.
					boolean grCost = settings.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801);
					if (grCost) {
						adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);
					} else {
						adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);
					}
					linesList.setAdapter(adapter);
				}
				// Replaces the header quantity with the quantity format on every resume, so the
				// value set in onCreateView never stays visible.
				totalQuantityView.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
			} else {
				Log.e(getClass().getName(), "null gr object on gr add line activity");
			}

			super.onResume();
		}
	}
}
