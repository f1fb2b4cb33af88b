package com.rallalin.ireappro.stockrequest;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.report.ReportTransactionResult;
import com.rallalin.ireappro.utils.BluetoothConnection;

import adapter.StockRequestLinesAdapter;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import share.ShareOptionsSheet;

import androidx.core.content.ContextCompat;

import p25.P25Session;

import app.print.DocumentPrintTask;
import app.print.PrintTask8;
import app.print.PrintTask2;
import app.print.PrintTask5;
import app.print.PrintTask10;
import app.print.PrintJob3;
import app.print.PrintTask4;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoPrintTask;
import app.print.PrintJobTask2;
import app.print.PrintTask9;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJobTask;
import app.print.PrintTask11;
import app.print.PrintTask7;
import app.print.PrintJobTask5;
import app.print.PrintJob2;
import app.print.ReceiptPrinter2;
import app.print.StockRequestTextBuilder;
import app.print.PrintTask3;
import app.print.PrintJobTaskAlt;
import app.print.PrintJobTask3;
import app.print.BluetoothPrintTask2;
import app.print.PrintJobTask4;

/**
 * StockRequest record view activity
 * show stock request details
 *
 */
public class StockRequestViewActivity extends FragmentActivity implements ShareOptionsSheet.ShareOptionsListener {
	/**
	 * Comes from the "date" extra and is handed back to the application through setPostDate when
	 * navigating Up.
	 */
	private Date date;
	private String origin;
	/**
	 * Set only when origin is TRXREPORT; they are sent back to the report screen on Up.
	 */
	private Date fromDate, toDate;
	private String barcode;
	private  iReapApplication app;
	private AppDatabase printHelper;

	/**
	 * The same value 1 is also used as the request code for the Bluetooth enable prompt. The two
	 * results arrive through different callbacks.
	 */
	private static int bluetoothPermissionRequestCode = 1;

	/**
	 * This is null on a device without Bluetooth; each print path below checks for null before
	 * using it.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * Fragment to show stock request details
	 *
	 */
	public static class StockRequestViewFragment extends Fragment {
		/**
		 * The fragment is a static nested class with the implicit no-argument constructor, which
		 * the framework needs to re-create it after a configuration change.
		 */
		private  iReapApplication app = null;
		private TextView dateView, docNumView,totalView;
		/**
		 * The document date is shown as a four-digit year, then a two-digit month and a two-digit
		 * day, zero padded and separated by hyphens.
		 */
		private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		private TextView emptyView;
		private ListView linesList;
		private StockRequestLinesAdapter linesAdapter;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_sr_view, container, false);
			// Without this call the fragment's onOptionsItemSelected would not receive the hide
			// and show note items.
			setHasOptionsMenu(true);

			dateView = (TextView) rootView.findViewById(R.id.form_sr_view_date);
			docNumView = (TextView)rootView.findViewById(R.id.form_sr_view_no);
			totalView = (TextView)rootView.findViewById(R.id.form_sr_view_total);

			app = (iReapApplication) getActivity().getApplication();
			StockRequest sr = app.getStockRequest();
			if (null == sr) {
				Log.e(getClass().getName(),"Undefined stock request object stored in application");
				// When no request is stored, the layout comes back with its default texts and the
				// lines list is left unconfigured.
				return rootView;
			}

			dateView.setText(df.format(sr.getDocDate()));
			docNumView.setText(sr.getDocNum());
			// onResume overwrites this text using the quantity format, so the amount format shows
			// only until the fragment resumes.
			totalView.setText(app.getAmountFormat().format(sr.getTotalQuantity()));

			linesList = (ListView) rootView.findViewById(R.id.sr_lines_list);
			// Rows do not take focus, so clicks go to the list itself; at most one row can be
			// checked.
			linesList.setItemsCanFocus(false);
			linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			linesList.setEmptyView(emptyView);

			return rootView;
		}

		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()){

			case R.id.action_hidenote:
				app.setBackupEnabled(false);
				// The adapter is null when the request has no lines, because onResume sets none in
				// that case.
				if (linesAdapter != null) linesAdapter.notifyDataSetChanged();
				break;

			case R.id.action_shownote:
				app.setBackupEnabled(true);
				if (linesAdapter != null) linesAdapter.notifyDataSetChanged();
				break;

			}
			// Returning super keeps the item unconsumed, as the default handler does.
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onResume() {
			// The request is read again from the application on every resume, so changes made
			// while another screen was open show on return.
			app = (iReapApplication) getActivity().getApplication();
			StockRequest sr = app.getStockRequest();
			if (null != sr) {
				if (sr.getLines().isEmpty()) {
					// With no lines, the adapter is cleared so that no stale rows remain from an
					// earlier resume.
					linesAdapter = null;
					linesList.setAdapter(linesAdapter);
				} else {
					// A new adapter is built on each resume instead of refreshing the old one.
					linesAdapter = new StockRequestLinesAdapter(getActivity(),app,sr);
					linesList.setAdapter(linesAdapter);
				}
				// This runs after onCreateView, so the quantity format is the one that stays on
				// screen.
				totalView.setText(app.getQuantityFormat().format(sr.getTotalQuantity()));
			} else Log.e(getClass().getName(),"null stock request object check out calling activity");

			// super.onResume must still be called, or the framework throws
			// SuperNotCalledException.
			super.onResume();
		}

	}

	/* Request Bluetooth permission */
	private void requestBluetoothPermission() {
		// Below Android 12 there is nothing to request, and the method does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothPermissionRequestCode);
		}
	}
	/* Check for Bluetooth permission */
	private boolean hasBluetoothPermission() {
		// Below Android 12, BLUETOOTH_CONNECT is not a runtime permission, so it counts as
		// granted.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
	}
	@Override
	public void shareAsText() {
		StockRequest receipt = app.getStockRequest();

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The subject ends with the document number, so it reads "Share Receipt " followed by that
		// number.
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt "+receipt.getDocNum());
		shareIntent.putExtra(Intent.EXTRA_TEXT, new ReceiptPrinter2(receipt,app).stockRequestPlainText());
		startActivity(Intent.createChooser(shareIntent,
				"Share Receipt via "));
	}
	@Override
	public Intent getParentActivityIntent() {
		Intent intent = null;
		// The constant is compared first, so a missing origin is handled without a null check and
		// leads back to the stock request screen.
		if ("TRXREPORT".equals(origin)) {
			intent = new Intent(this,ReportTransactionResult.class);
			intent.putExtra("from",fromDate);
			intent.putExtra("to",toDate);
			intent.putExtra("barcode",barcode);
		} else {
			// we pass the activity date back,
			((iReapApplication)getApplication()).setPostDate(date);
			// return to stock request activity
			intent = new Intent(this,StockRequestActivity.class);
		}
		// Besides building the intent, the other branch stores the activity date on the
		// application through setPostDate, so this call has that side effect. The date may be null
		// when no "date" extra was given.
		return intent;
	}

	@Override
	public void shareAsPdf() {
		StockRequest receipt = app.getStockRequest();

		// ACTION_SEND_MULTIPLE is used with a list that holds just one URI, so EXTRA_STREAM is put
		// as a list.
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("application/pdf");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt "+receipt.getDocNum());
		// The file receives stockRequestText, while shareAsText sends stockRequestPlainText.
		String text = new ReceiptPrinter2(receipt,app).stockRequestText();
		// Store the receipt text in the cache directory
		File file = new File(getCacheDir() + "/" + receipt.getDocNum() +".pdf");
		try {
			// createNewFile returns false when the file already exists, and that result is not
			// checked. FileOutputStream then truncates the file, so sharing the same document
			// again replaces the earlier content.
			file.createNewFile();
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				// getBytes with ISO-8859-1 writes one byte per character and replaces any
				// character outside that set with '?'. For example, "Café" becomes 4 bytes with é
				// as 0xE9, while a euro sign becomes 0x3F. A failure while writing shows its
				// message, and nothing is shared.
				try {
					fos.write(text.getBytes("ISO-8859-1"));
				} finally {
					fos.close();
				}
			} catch (FileNotFoundException e) {
				DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
				return;
			}
		} catch (IOException e) {
			DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
			return;
		}
		ArrayList<Uri> fileUris = new ArrayList<Uri>();
		// The authority must equal the FileProvider authority declared for this package, and the
		// file must lie in a path that the provider exposes. Otherwise getUriForFile throws
		// IllegalArgumentException.
		Uri fileUri = FileProvider.getUriForFile(this, this.getApplicationContext().getPackageName() + ".provider", file);
		fileUris.add(fileUri);
		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
		// The receiving app gets temporary read access to the content URI; without this flag it
		// cannot open the file.
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivity(Intent.createChooser(shareIntent,
				"Share Receipt via "));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stock_request_view);

		app = ((iReapApplication)getApplication());
		printHelper = AppDatabase.getInstance(this);

		Bundle extras = getIntent().getExtras();

		if(extras !=null) {
			// Each extra is read only when its key is present. A value of another type under
			// "date", "from" or "to" makes the Date cast throw ClassCastException.
			if(extras.containsKey("date")) date = (Date)extras.get("date");
			if(extras.containsKey("origin")) {
				origin = extras.getString("origin");
				if ("TRXREPORT".equals(origin)) {
					// The report range and barcode are read only for the TRXREPORT origin. Missing
					// keys leave them null, and getParentActivityIntent passes them back as they
					// are.
					fromDate = (Date)extras.get("from");
					toDate = (Date)extras.get("to");
					barcode = extras.getString("barcode");
				}
			}
		}

		// On recreation the fragment manager restores the fragment itself, and adding it again
		// would stack a second copy. The platform getFragmentManager is needed because
		// StockRequestViewFragment extends android.app.Fragment. The transaction targets
		// R.id.container, so setContentView has to run first.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
			.add(R.id.container, new StockRequestViewFragment())
					.commit();
		}

	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.stock_request_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.

		StockRequest sr;
		AlertDialog.Builder alertBuilder;;

		switch (item.getItemId()) {
			case R.id.action_share:
				// The share sheet uses the support FragmentManager. It gets this activity as its
				// listener, so its choices call shareAsText or shareAsPdf.
				FragmentManager fm = getSupportFragmentManager();
				ShareOptionsSheet editDialogFragment = new ShareOptionsSheet(this);
				editDialogFragment.show(fm, "bottom sheet");
				break;
			case R.id.action_reprint:
				// Handle BT permission
				if (!hasBluetoothPermission()) {
					// Requesting the permission returns at once, and true marks the item as
					// handled. The dialog is not shown on this pass, and the permission result
					// handler does not resume the reprint, so the user has to choose reprint again
					// after granting.
					requestBluetoothPermission();
					return true;
				} else {
					// sr is assigned only once in this method, so the anonymous OK listener below
					// can capture it. Assigning it a second time would stop the listener from
					// compiling. The dialog title and the print both use this one object.
					sr = app.getStockRequest();
					// Display warning for old Epson printer
					if ((app.getPrinterModel().startsWith("EPSON TM")) && (!"0.0.0.0".equals(app.getPrinterAddress())) && (!ApiUrls.isEpsonArcEnabled())) {
						Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
					}
					// Check for Epson a Bluetooth model Epson P20
					if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						// display error specific to Epson printer models
						if (!ApiUrls.isEpsonArcEnabled())
							Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();

						// A missing or disabled adapter leads to the system enable prompt with
						// request code 1. The break then leaves the switch, so the confirmation
						// dialog is not shown on this pass and reprint has to be chosen again.
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						// Only bonded devices are searched, so a printer that is not yet paired in
						// the system settings never matches. On Android 12 and later this call
						// needs BLUETOOTH_CONNECT, which is why the permission check comes first.
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								// Matching rule for the paired device: the name must match the
								// saved printer name, ignoring case. If the saved address is null
								// or empty, it acts as a wildcard and the first device with that
								// name wins. Otherwise the address must match too, also ignoring
								// case. For example, if two paired devices share the saved name
								// and no address is saved, the one the bonded set yields first is
								// taken, and that order is not defined.
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						// When no paired device matches, the reprint stops before the dialog. The
						// device found here is not passed on; the OK handler repeats the same
						// lookup.
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel()) && !app.getPrinterBluetoothName().isEmpty()) {
						// This branch applies only when a printer name is saved. With an empty
						// name the model skips the session step and goes straight to the dialog.
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer set up is Bluetooth based  and has saved device details
						P25Session session = P25Session.getInstance();
						// An already connected session is reused as it is. The lookup below
						// matches by name only and ignores any saved address, unlike the other
						// models.
						if (!session.isConnected()) {
							String deviceAddress = "";
							Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
							for (BluetoothDevice d : pairedDevices)
								if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
									deviceAddress = d.getAddress();
									break;
								}
							// deviceAddress starts empty, so an empty value here means no paired
							// device has the saved name. The toast appends that name.
							if (deviceAddress.isEmpty()) {
								Toast.makeText(this, this.getResources().getString(R.string.bluetooth_printer_notfound) + ": " + app.getPrinterBluetoothName(), Toast.LENGTH_SHORT).show();
								break;
							}
							// Open session
							if (!session.openSession(deviceAddress)) {
								// When the session cannot be opened, the reprint stops before the
								// dialog and the session stays closed.
								Toast.makeText(this, R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();
								break;
							}
						}
					} else if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						// This branch and the ones after it repeat the same enable, pair lookup
						// and not-found steps. Only the model string differs between them.
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					} else if ("Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {
						if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
							// Enable Bluetooth
							Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableBTIntent, 1);
							break;
						}
						// BluetoothDevice object used to sync with paired Bluetooth devices
						// Initialize only if the printer sets up Bluetooth printer and has saved device details
						BluetoothDevice device = null;
						Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
						for (BluetoothDevice d : pairedDevices)
							if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
								if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
									device = d;
									break;
								}
							}
						if (device == null) {
							Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
							break;
						}
					}
					// Every branch above that did not break out of the switch reaches this dialog.
					// A model with no branch above, including models handled only in the OK
					// handler, gets here with no Bluetooth or pairing check.
					alertBuilder = new AlertDialog.Builder(this);
					alertBuilder.setTitle(sr.getDocNum());
					alertBuilder.setMessage(R.string.confirm_reprint_sr);
					alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if ((!"NONE".equals(app.getPrinterModel())) && (app.getPrinterModel().startsWith("EPSON TM")) && (!"0.0.0.0".equals(app.getPrinterAddress()))) {
								// The intent carries only the type code 5 and not the request
								// itself, so the request is placed on the application object
								// before the service starts.
								app.setStockRequest(sr);
								Intent eintent = null;
								eintent = new Intent(StockRequestViewActivity.this,EpsonPrintService.class);
								eintent.putExtra("PrintServiceObjType",5);
								startService(eintent);
							} else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null) {
									// Without an adapter this model cannot print, so the handler
									// stops after the message.
									Toast.makeText(StockRequestViewActivity.this, R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
									return;
								}
								// The enable request returns at once, so the check below runs
								// before the user answers. Turning Bluetooth on here therefore
								// prints nothing on this tap; printing waits for another confirm.
								if (!bluetoothAdapter.isEnabled()) {
									Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
									startActivityForResult(enableBTIntent, 1);
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
									// Runs only when Bluetooth is already on; no paired device
									// lookup is made for this model.
									new DocumentPrintTask(app, StockRequestViewActivity.this, sr).execute();
								}
							} else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
								// check Bluetooth printer
								if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
									// BluetoothDevice object used to sync with paired Bluetooth devices
									new StockRequestTextBuilder(sr,app).print();
								}
							} else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									// This handler returns silently and shows no message. The same
									// holds for the other returns in the branches that follow.
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask3(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
									return;
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask8(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask2(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
								// Standard intent for Epson printing library
								app.setStockRequest(sr);
								// No Bluetooth check is made in this handler. The check before the
								// dialog already required a matching paired device. The request is
								// stored on the application object before the service starts.
								Intent eintent = null;
								eintent = new Intent(StockRequestViewActivity.this,EpsonPrintService.class);
								eintent.putExtra("PrintServiceObjType",5);
								startService(eintent);
							} else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
									return;
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null) {
									// Standard intent for Bixolon printing library
									PrintJobTask rTask = new PrintJobTask(StockRequestViewActivity.this,sr,app);
									// The paired device only decides whether printing starts;
									// PrintJobTask is built without it.
									rTask.execute();
								}
							} else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
									return;
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null) {
									// Standard intent for Star printing library
									PrintJob rTask = new PrintJob(app, StockRequestViewActivity.this, sr);
									// As above, the device only decides whether printing starts;
									// PrintJob takes no device.
									rTask.execute();
								}
							} else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
									return;
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask4(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask9(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJobTask3(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJobTask4(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new BluetoothPrintTask2(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJobTask2(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
								// When connect returns false, nothing is printed and no message is
								// shown. An exception is shown in a dialog instead. String.valueOf
								// turns a null message into the text "null" rather than throwing.
								try {
									// Print only when the printer connection succeeds
									if (BluetoothConnection.connect(StockRequestViewActivity.this, app))
										new LogoPrintJobTask(StockRequestViewActivity.this, sr, app).execute();
								} catch (Exception e) {
									DialogHelper.showMessage(String.valueOf(e.getMessage()), StockRequestViewActivity.this);
								}
							} else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
									return;
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								// The device again only decides whether printing starts;
								// PrintDocumentTask is built from the request, the application and
								// this activity.
								if (device != null) {
									// Standard intent for Bixolon printing library
									new PrintDocumentTask(sr,app, StockRequestViewActivity.this).execute();
								}
							} else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJob3(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
								try {
									// Print only when the printer connection succeeds
									if (BluetoothConnection.connect(StockRequestViewActivity.this,app))
										new LogoPrintJobTask(StockRequestViewActivity.this,sr,app).execute();
								} catch (Exception ex) {
									// Handle the exception
									DialogHelper.showMessage(String.valueOf(ex.getMessage()), StockRequestViewActivity.this);
								}
							} else if ("Sunmi V2".equals(app.getPrinterModel())) {
								// Same connect-then-print step as above, but this model uses
								// LogoDocumentPrintTask.
								try {
									// Print only when the printer connection succeeds
									if (BluetoothConnection.connect(StockRequestViewActivity.this,app))
										new LogoDocumentPrintTask(StockRequestViewActivity.this,sr,app).execute();
								} catch (Exception ex) {
									// Handle the exception
									DialogHelper.showMessage(String.valueOf(ex.getMessage()), StockRequestViewActivity.this);
								}
							} else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask11(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask7(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJob2(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								// This model prints through LogoPrintTask with the matched device.
								if (device != null)
									new LogoPrintTask(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJobTaskAlt(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask5(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintTask10(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								if (device != null)
									new PrintJobTask5(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								// This model shares PrintTask5 with the generic 58 mm
								// entry.
								if (device != null)
									new PrintTask5(device, StockRequestViewActivity.this, sr, app).execute();
							} else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
								// Check for Bluetooth enabled
								if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
									return;
								}
								// BluetoothDevice object used to sync with paired Bluetooth devices
								BluetoothDevice device = null;
								Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
								for (BluetoothDevice d : pairedDevices)
									if (app.getPrinterBluetoothName().equalsIgnoreCase(d.getName())) {
										if (null == app.getPrinterBluetoothAddress() || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(d.getAddress())) {
											device = d;
											break;
										}
									}
								// The paired device found here only decides whether printing
								// starts. The service intent carries just the type code 5, so the
								// request is stored on the application object first.
								if (device != null) {
									app.setStockRequest(sr);
									Intent eintent;
									eintent = new Intent(StockRequestViewActivity.this, PandaPrinterService.class);
									eintent.putExtra("PrintServiceObjType", 5);
									startService(eintent);
								}
							} else {
								// Reached for the model "NONE", for an empty model and for any
								// model not matched above. Most branches compare with equals, so a
								// stored model that differs only in letter case from the name in a
								// branch ends up here. The checks before the dialog compare
								// ignoring case.
								DialogHelper.showMessage(getString(R.string.error_noprinter),StockRequestViewActivity.this);
							}
						}});
					// Cancel only dismisses the dialog. A session opened before the dialog stays
					// open.
					alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}});
					alertBuilder.create().show();
				}
				break;
		}

		// Share and reprint also reach super here. For item ids this switch does not handle, super
		// returns false and the platform then offers the item to the fragment, which is how the
		// hide and show note items reach StockRequestViewFragment. The Up button is also resolved
		// by super, through getParentActivityIntent.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shareAsPdfA4(TransferEvent _te) {
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The returned state is not used. Granting does not restart the reprint.
		if (requestCode == bluetoothPermissionRequestCode) {
			ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
