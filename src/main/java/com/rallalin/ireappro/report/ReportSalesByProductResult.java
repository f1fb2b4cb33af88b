/*
 * Shows a sales-by-product report for a date range and an optional article as a list, and lets the
 * user email it as CSV or print it. onCreate reads the period and article id from the launching
 * intent and attaches a loader fragment under a fixed tag. onStart asks that fragment to load the
 * report, and the fragment calls back onLoadStarted and onDataLoaded, which show and hide the
 * progress dialog and fill both the list adapter and the results list. That results list is the
 * shared state the CSV export and the print branches read, so they act on whatever the last load
 * delivered. Printing first checks the Bluetooth permission, then resolves a paired device for
 * some models, then picks a print task or service by matching the configured printer model string.
 */
package com.rallalin.ireappro.report;

import android.Manifest;
import android.app.FragmentManager;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.utils.BluetoothConnection;

import app.ui.AppDatabase;
import app.ui.ApiUrls;
import app.ui.DialogHelper;
import app.ui.AppUtils;
import app.report.adapter.SalesByProductAdapter;
import androidx.core.content.ContextCompat;
import p25.P25Session;

import app.print.PrintTask2;
import app.print.LogoPrintTask;
import app.print.PrintDocumentTask;
import app.print.BluetoothPrintTask2;
import app.print.PrintJobTask;
import app.print.LogoPrintJobTask;
import app.print.PrintJobTask2;
import app.print.DiscoveredPrintTask;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask7;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintTask8;
import app.print.DocumentPrintTask;
import app.print.LogoDocumentPrintTask;
import app.print.PrintTask9;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the loader fragment's callback interface, so report rows flow from the fragment back
 * into this list screen.
 */
public class ReportSalesByProductResult extends ListActivity implements
        SalesByProductReportFragment.SalesByProductReportCallback {

    /**
     * The same tag is used to add the loader fragment in onCreate and to find it again in onStart;
     * if the two differ, onStart finds no fragment and no report is ever loaded.
     */
    private final String loaderTag = "loader_fragment";

    /**
     * Opened in onCreate and handed to the fragment's loadReport on every onStart.
     */
    private AppDatabase dataSource;
    /**
     * Built once in onCreate and null before that, which is why every show and dismiss is guarded
     * by a null check.
     */
    private ProgressDialog progressDialog;

    /**
     * Bound in bindViews; it gets text only when the intent carries both the from and to extras.
     */
    private TextView periodView;

    /**
     * The rows from the last completed load. The list object itself is never replaced, only
     * cleared and refilled, so the export and print code can read it directly.
     */
    private final List<ReportSalesByProductByTeamDTO> results = new ArrayList<ReportSalesByProductByTeamDTO>();

    /**
     * Both ends default to the moment the activity is created. Without from and to extras, the
     * load, the email subject and the printed header all use that same instant for both ends.
     */
    private Date fromDate = new Date();
    private Date toDate = new Date();
    /**
     * Stays 0 when the intent has no article_id extra and is passed unchanged to loadReport.
     */
    private int articleId = 0;

    /**
     * Filled by the paired-device search in the print handler and passed to the device-based print
     * tasks. Each search resets it to null first, and it stays null when no bonded device matches.
     */
    private BluetoothDevice printerDevice = null;
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, so every use below checks for
     * null before calling isEnabled.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();

    /**
     * Used only for the on-screen period label; the email subject and the print extras use the
     * application's own date format instead.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy/MM/dd");

    /**
     * Supplies the printer settings and date format, and carries report rows to the print
     * services.
     */
    private iReapApplication app;

    /**
     * The request code for the BLUETOOTH_CONNECT prompt. onRequestPermissionsResult matches on it
     * to recognise the answer.
     */
    private static int PERMISSION_REQUEST_CODE = 1;

    /**
     * Below API level S, BLUETOOTH_CONNECT is not a runtime permission, so the version test
     * short-circuits to true; from S on, the real grant state decides.
     */
    private boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing below S. From S on, it only starts an asynchronous prompt, and the answer
     * arrives later in onRequestPermissionsResult.
     */
    private void requestBluetoothConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            androidx.core.app.ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * The fragment calls this when a load finishes. It hides the spinner and replaces the rows
     * wholesale. Null or empty input leaves results empty and removes the list adapter, which
     * makes the email action show its no-data toast.
     */
    @Override
    public void onDataLoaded(List<ReportSalesByProductByTeamDTO> items) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        // Clearing happens before the null check, so an empty or failed load never leaves rows
        // from an earlier load behind for export or printing.
        this.results.clear();
        if (items != null && !items.isEmpty()) {
            this.results.addAll(items);

            // The adapter is built from the list passed in, not from the copy in results, so both
            // hold the same rows only because they are filled from the same call.
            SalesByProductAdapter adapter = new SalesByProductAdapter(items,
                    app, this);
            setListAdapter(adapter);
        } else
            setListAdapter(null);
    }

    /**
     * The fragment calls this when a load begins. The isShowing guard avoids calling show twice on
     * a dialog that onStart may already have opened.
     */
    @Override
    public void onLoadStarted() {

        if (progressDialog != null && !progressDialog.isShowing())
            progressDialog.show();
    }

    /**
     * Builds a spinner dialog with no title and no text input. It must exist before onStart or
     * onLoadStarted try to show it, which is why onCreate builds it before the loader fragment is
     * attached.
     */
    public void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        String loading = getResources().getString(
                R.string.msg_progress_waiting);
        progressDialog.setMessage(loading);
        // Not cancelable, so the user cannot dismiss it with back; only onDataLoaded or onDestroy
        // close it.
        progressDialog.setCancelable(false);
    }

    /**
     * Dismisses a still-visible dialog before the activity is torn down, because a dialog left
     * showing on a destroyed activity leaks its window.
     */
    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_sales_by_product_result);

        // Must run before the extras block below, which writes to periodView.
        bindViews();

        // Runs before the fragment is added, so the dialog already exists by the time any load
        // callback can arrive.
        createProgressDialog();

        this.dataSource = AppDatabase.getInstance(this);
        this.app = (iReapApplication) this.getApplication();

        // After a configuration change, the fragment manager restores the fragment under the tag.
        // A new one is added only when none is found, which keeps a single loader.
        FragmentManager manager = getFragmentManager();
        SalesByProductReportFragment fragment = (SalesByProductReportFragment) manager
                .findFragmentByTag(loaderTag);

        if (fragment == null) {
            fragment = new SalesByProductReportFragment();
            manager.beginTransaction().add(fragment, loaderTag).commit();
        }

        // Lets list rows take clicks instead of their child views taking focus.
        getListView().setItemsCanFocus(false);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            // Both keys are required. If only one is present, both dates keep their defaults and
            // the period label stays empty.
            if (extras.containsKey("from") && extras.containsKey("to")) {
                fromDate = (Date) extras.get("from");
                toDate = (Date) extras.get("to");

                // Produces a label of the form yyyy/MM/dd - yyyy/MM/dd from the two dates.
                periodView.setText(String.format("%s - %s",
                        dateFormat.format(fromDate), dateFormat.format(toDate)));
            }

            if (extras.containsKey("article_id"))
                articleId = extras.getInt("article_id");
        }

    }

    /**
     * Inflates the email and reprint actions handled in onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.report_sales_by_product_result, menu);

        return true;
    }

    /**
     * Handles the email action, which writes a CSV file and shares it, and the reprint action,
     * which dispatches to a printer path. Apart from the early permission return, it ends with the
     * superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == R.id.action_report_email) {

            // Email CSV file
            String filename = "sales_by_product_report.csv";
            // The file name is fixed, so each export overwrites the previous file in the app's
            // external cache directory.
            File attachment = new File(getExternalCacheDir(), filename);

            // results is final and always set, so in practice only the empty check matters here;
            // with no rows, the method returns without creating a share intent.
            if (results == null || results.isEmpty()) {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.text_nodata),
                        Toast.LENGTH_LONG).show();
                return super.onOptionsItemSelected(item);
            }

            PrintWriter pw = null;
            FileOutputStream fos = null;

            try {
                String absolutePath = attachment.getAbsolutePath();
                attachment.setReadable(true, false);
                fos = new FileOutputStream(attachment);
                pw = new PrintWriter(fos);

                // header
                pw.write("ItemCode,ItemDescription,Transaction,Qty,TotalGross,TotalNet,TotalTax,TotalAmount,TotalCost,TotalProfit\n");

                // rows
                for (ReportSalesByProductByTeamDTO row : results) {
                    // The Transaction column takes getTotalSalesTeam and the Qty column takes
                    // getTotalQtyTeam. Only the item code and description go through
                    // AppUtils.csvField; the numeric totals are joined in their default string
                    // form.
                    pw.write(AppUtils.csvField(row.getArticle().getItemCode()) + "," + AppUtils.csvField(row.getArticle().getDescription()) + ","
                            + row.getTotalSalesTeam() + "," + row.getTotalQtyTeam() + "," + row.getTotalGross()
                            + "," + row.getTotalNet() + "," + row.getTotalTax() + "," + row.getTotalAmount()
                            + "," + row.getTotalCost() + "," + row.getTotalProfit() + "\n");
                }

                // Flushes the buffered writer before the finally block closes it, so every row
                // reaches the file.
                pw.flush();
            } catch (Exception ex) {
                // On a write failure, the method shows the error and returns, so no share intent
                // is built for a partly written file.
                Toast.makeText(this,
                        "Failed preparing sales by product by team report " + ex.getLocalizedMessage(),
                        Toast.LENGTH_LONG).show();
                Log.e("reportlog", String.valueOf(ex));
                return super.onOptionsItemSelected(item);
            } finally {
                try {
                    if (pw != null)
                        pw.close();
                } catch (Exception ex) {
                }

                try {
                    if (fos != null)
                        fos.close();
                } catch (IOException ex) {
                }
            }

            try {
                // The authority is the package name plus .provider; it must match the FileProvider
                // declared for the app, or getUriForFile throws and the catch below shows its
                // toast.
                Uri path = FileProvider.getUriForFile(
                        this,
                        getApplicationContext().getPackageName()
                                + ".provider", attachment);

                Intent sendMailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sendMailIntent.setType("text/plain");
                sendMailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[]{""});

                // The subject carries the report period, formatted with the application's date
                // format rather than the label format.
                String subject = "Sales By Product Summary Report" + " ("
                        + app.getDateFormat().format(fromDate) + " - "
                        + app.getDateFormat().format(toDate) + ")";

                sendMailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                sendMailIntent.putExtra(Intent.EXTRA_STREAM, path);
                sendMailIntent.putExtra(Intent.EXTRA_TEXT, "");

                // Grants the receiving app read access to the content URI, so it can attach the
                // file.
                sendMailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // A chooser lists the apps that can handle the send intent; request code 103 marks
                // this launch.
                startActivityForResult(
                        Intent.createChooser(sendMailIntent,
                                "Sending report"), 103);

            } catch (Exception ex) {
                Toast.makeText(this,
                        "Cannot send report, no email apps installed",
                        Toast.LENGTH_LONG).show();
                Log.e(getClass().getName(), ex.getLocalizedMessage());
            }
        } else if (itemId == R.id.action_reprint) {

            // Print report

            // Request Bluetooth connect permission (Android 12+)
            if (!hasBluetoothConnectPermission()) {
                requestBluetoothConnectPermission();
                return true;
            }

            if (app.getPrinterModel().startsWith("EPSON TM")
                    && !"0.0.0.0".equals(app.getPrinterAddress())) {
                if (!ApiUrls.isEpsonArchSupported()) {
                    Toast.makeText(this, R.string.error_epson_arc,
                            Toast.LENGTH_LONG).show();
                }
            }

            // This model gets both the architecture warning and the paired-device search below.
            if ("EPSON P20 Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {

                if (!ApiUrls.isEpsonArchSupported()) {
                    Toast.makeText(this, R.string.error_epson_arc,
                            Toast.LENGTH_LONG).show();
                }

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                            .getBondedDevices();

                    // Reset before searching, so a device found for an earlier model or tap is not
                    // reused when nothing matches now.
                    printerDevice = null;

                    // The name match ignores case. With no stored address, the first bonded device
                    // with that name wins. With a stored address, the address must match as well,
                    // which picks the right device when two paired printers share a name.
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(
                                device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null
                                    || app.getPrinterBluetoothAddress()
                                    .isEmpty()) {
                                printerDevice = device;
                                break;
                            } else {
                                if (app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(
                                                device.getAddress())) {
                                    printerDevice = device;
                                    break;
                                }
                            }
                        }
                    }

                    if (printerDevice == null)
                        Toast.makeText(this,
                                R.string.bluetooth_printer_notfound,
                                Toast.LENGTH_LONG).show();
                } else {
                    // When the adapter is missing or off, the system is asked to enable Bluetooth
                    // with request code 1, and this tap prints nothing through the device-based
                    // tasks.
                    int requestCode = 1;
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, requestCode);
                }
            } else if ("BlueBamboo P25 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // An empty configured name skips the session step entirely.
                if (!app.getPrinterBluetoothName().isEmpty()) {

                    if (bluetoothAdapter != null
                            && bluetoothAdapter.isEnabled()) {
                        P25Session session = P25Session.getInstance();

                        // An already connected session is reused; only a disconnected one triggers
                        // a lookup and a new openSession.
                        if (!session.isConnected()) {
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                                    .getBondedDevices();
                            String p25Address = "";

                            // Takes the address of the first bonded device whose name matches,
                            // ignoring case; the stored address is not used for this model.
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    p25Address = device.getAddress();
                                    break;
                                }
                            }

                            // An empty address means no bonded device matched the name, so the
                            // user sees the not-found toast with the configured name appended.
                            if (!p25Address.isEmpty()) {
                                if (!session.openSession(p25Address))
                                    Toast.makeText(
                                            ReportSalesByProductResult.this,
                                            R.string.connect_bluetooth_printer_failed,
                                            Toast.LENGTH_SHORT).show();
                            } else
                                Toast.makeText(
                                        ReportSalesByProductResult.this,
                                        getResources()
                                                .getString(
                                                        R.string.bluetooth_printer_notfound)
                                                + ": "
                                                + app.getPrinterBluetoothName(),
                                        Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        int requestCode = 1;
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, requestCode);
                    }
                }
            }

            // Runs the same paired-device search for each device-based model. A model handled
            // below with printerDevice must be listed here; otherwise its task gets whatever value
            // printerDevice still holds from an earlier search.
            if ("BellaV SZZCS Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV EP-58A Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "BellaV EP-80AI Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Bixolon SPP-R200II Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Star mPOP Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Enibit JZ-SPT12BT Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Enibit P 58-B Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "BellaV ZCS05 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV ZCS103 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV ZCS05_v2 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Gowel MP-228N Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Bixolon SPP-R310 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Gowel 745 Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Sunmi V1 / V1s".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Sunmi V2".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ 58B Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ 58D Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "BellaV Z58 Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "BellaV Z80 Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Other 58 mm Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())
                    || "Other 80 mm Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel()) ||
                    "Panda PRJ-80AT-BT".equalsIgnoreCase(app
                            .getPrinterModel())
                    ||
                    "VSC MP-58X Bluetooth".equalsIgnoreCase(app
                            .getPrinterModel())
                    ||
                    "Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app
                            .getPrinterModel())
                    ) {

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter
                            .getBondedDevices();

                    // Same reset-then-search rule as above: name match ignoring case, plus an
                    // address match when an address is stored.
                    printerDevice = null;

                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(
                                device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null
                                    || app.getPrinterBluetoothAddress()
                                    .isEmpty()) {
                                printerDevice = device;
                                break;
                            } else {
                                if (app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(
                                                device.getAddress())) {
                                    printerDevice = device;
                                    break;
                                }
                            }
                        }
                    }

                    if (printerDevice == null)
                        Toast.makeText(this,
                                R.string.bluetooth_printer_notfound,
                                Toast.LENGTH_LONG).show();
                } else {
                    // Asks the system to enable Bluetooth; the search is not retried after the
                    // answer, so the user taps again.
                    int requestCode = 1;
                    Intent enableBtIntent = new Intent(
                            BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, requestCode);
                }
            }

            // Only the first matching branch in this chain runs. The TM-prefix test comes before
            // any exact model name, and a model of NONE falls through to the final no-printer
            // message.
            if (!"NONE".equals(app.getPrinterModel())
                    && app.getPrinterModel().startsWith("EPSON TM")
                    && !"0.0.0.0".equals(app.getPrinterAddress())) {

                BluetoothPrintTask2 printTask = new BluetoothPrintTask2(
                        printerDevice, this, results, app, fromDate, toDate);

                // The rows go to the print service through the application object; only the
                // formatted start and end dates travel in the intent.
                app.setSalesReportRows(results);
                Intent intent = new Intent(
                        ReportSalesByProductResult.this,
                        EpsonPrintService.class);
                intent.putExtra("StartDate", app.getDateFormat().format(fromDate));
                intent.putExtra("EndDate", app.getDateFormat().format(toDate));
                startService(intent);
            } else if ("SPRT T9 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                // A missing adapter gets an error toast. A disabled adapter gets an enable
                // request, and because that answer arrives later, the check below skips printing
                // on this tap.
                if (bluetoothAdapter == null) {
                    Toast.makeText(this, R.string.error_bluetooth_na,
                            Toast.LENGTH_SHORT).show();
                } else {
                    // Enable bluetooth, if not enabled
                    if (!bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(
                                BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    }
                }

                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    DocumentPrintTask printTask = new DocumentPrintTask(
                            this, results, app, fromDate, toDate);
                    printTask.execute();
                }

            } else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {
                // Relies on the session opened in the earlier block for this model; it prints only
                // when Bluetooth is already on.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    DiscoveredPrintTask printTask = new DiscoveredPrintTask(this,
                            results, app, fromDate, toDate);
                    printTask.execute();
                }

            } else if ("BellaV SZZCS Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {

                // The device-based tasks from here on receive printerDevice from the search above,
                // which is null if no bonded device matched.
                PrintTask3 printTask = new PrintTask3(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();

            } else if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {

                PrintTask8 printTask = new PrintTask8(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();

            } else if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {

                PrintTask2 printTask = new PrintTask2(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();

            } else if ("EPSON P20 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // Same hand-off as the TM branch: rows go through the application object and the
                // dates go in the intent.
                app.setSalesReportRows(results);
                Intent intent = new Intent(
                        ReportSalesByProductResult.this,
                        EpsonPrintService.class);
                intent.putExtra("StartDate", app.getDateFormat().format(fromDate));
                intent.putExtra("EndDate", app.getDateFormat().format(toDate));
                startService(intent);

            } else if ("Bixolon SPP-R200II Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // This task and the Star mPOP one below take no device argument.
                PrintJobTask printTask = new PrintJobTask(this, results,
                        app, fromDate, toDate);
                printTask.execute();
            } else if ("Star mPOP Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {
                PrintJob printTask = new PrintJob(this, results, app,
                        fromDate, toDate);
                printTask.execute();
            } else if ("Enibit JZ-SPT12BT Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintTask4 printTask = new PrintTask4(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app
                    .getPrinterModel())) {
                PrintTask9 printTask = new PrintTask9(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("BellaV ZCS05 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJobTask3 printTask = new PrintJobTask3(printerDevice,
                        this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("BellaV ZCS103 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJobTask4 printTask = new PrintJobTask4(printerDevice,
                        this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("BellaV ZCS05_v2 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                BluetoothPrintTask2 printTask = new BluetoothPrintTask2(
                        printerDevice, this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Gowel MP-228N Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJobTask2 printTask = new PrintJobTask2(printerDevice,
                        this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("SmartPOS Z91"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // This model and the two Sunmi models are absent from the device-search list. They
                // open their own link through BluetoothConnection.connect, print only when it
                // returns true, and show any exception message in a dialog, where a null message
                // shows as the text null.
                try {
                    boolean success = BluetoothConnection
                            .connect(this, app);
                    if (success) {
                        LogoPrintJobTask printTask = new LogoPrintJobTask(
                                this, results, app, fromDate, toDate);
                        printTask.execute();
                    }
                } catch (Exception ex) {
                    DialogHelper.showMessage(String.valueOf(ex.getMessage()), this);
                }
            } else if ("Bixolon SPP-R310 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintDocumentTask printTask = new PrintDocumentTask(this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Gowel 745 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintTask11 printTask = new PrintTask11(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Sunmi V1 / V1s".equalsIgnoreCase(app
                    .getPrinterModel())) {
                try {
                    boolean success = BluetoothConnection
                            .connect(this, app);
                    if (success) {
                        LogoPrintJobTask printTask = new LogoPrintJobTask(
                                this, results, app, fromDate, toDate);
                        printTask.execute();
                    }
                } catch (Exception ex) {
                    DialogHelper.showMessage(String.valueOf(ex.getMessage()), this);
                }
            } else if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {
                try {
                    boolean success = BluetoothConnection
                            .connect(this, app);
                    if (success) {
                        LogoDocumentPrintTask printTask = new LogoDocumentPrintTask(
                                this, results, app, fromDate, toDate);
                        printTask.execute();
                    }
                } catch (Exception ex) {
                    DialogHelper.showMessage(String.valueOf(ex.getMessage()), this);
                }
            } else if ("Panda PRJ 58B Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // The same task class serves both this model and the 58D model that follows.
                PrintTask7 printTask = new PrintTask7(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Panda PRJ 58D Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintTask7 printTask = new PrintTask7(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Panda PRJ-R80B Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJob2 printTask = new PrintJob2(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("BellaV Z58 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                LogoPrintTask printTask = new LogoPrintTask(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("BellaV Z80 Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJobTaskAlt printTask = new PrintJobTaskAlt(
                        printerDevice, this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Other 58 mm Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                // The same task class also serves the VSC MP-58X model further down.
                PrintTask5 printTask = new PrintTask5(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            } else if ("Other 80 mm Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintTask10 printTask = new PrintTask10(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            }else if ("Panda PRJ-80AT-BT"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintJobTask5 printTask = new PrintJobTask5(printerDevice,
                        this, results, app, fromDate, toDate);
                printTask.execute();
            } else if ("VSC MP-58X Bluetooth"
                    .equalsIgnoreCase(app.getPrinterModel())) {
                PrintTask5 printTask = new PrintTask5(printerDevice, this,
                        results, app, fromDate, toDate);
                printTask.execute();
            }else if ("Panda PRJ-80AT-BT-v2"
                    .equalsIgnoreCase(app.getPrinterModel())) {

                // Like the other service branches, the rows go through the application object; the
                // intent carries type code 8 and the two formatted dates.
                app.setSalesReportRows(results);
                Intent intent = new Intent(
                        ReportSalesByProductResult.this,
                        PandaPrinterService.class);
                intent.putExtra("PrintServiceObjType",8);
                intent.putExtra("StartDate", app.getDateFormat().format(fromDate));
                intent.putExtra("EndDate", app.getDateFormat().format(toDate));
                startService(intent);

            } else {
                // Reached for any model not matched above, including NONE, and shows the
                // no-printer message.
                DialogHelper.showMessage(getString(R.string.error_noprinter), this);
            }
        }

        // Both actions, and any other menu item, end by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * For request code 1, the method only re-reads the permission and returns without calling
     * super; printing does not resume, and the user repeats the reprint action. Other request
     * codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on every start, so returning to this screen reloads the report with the same dates and
     * article id.
     */
    @Override
    protected void onStart() {
        super.onStart();

        FragmentManager manager = getFragmentManager();
        SalesByProductReportFragment fragment = (SalesByProductReportFragment) manager
                .findFragmentByTag(loaderTag);

        if (fragment != null) {
            fragment.loadReport(dataSource, app, fromDate, toDate, articleId);
        }

        // Brings the spinner back when the fragment is still loading but this activity's dialog is
        // not showing, for example after the activity is recreated while a load is in progress.
        if (progressDialog != null && !progressDialog.isShowing()
                && fragment != null && fragment.isLoading())
            progressDialog.show();
    }

    /**
     * Must run after setContentView so that findViewById can find the period view.
     */
    private void bindViews() {
        periodView = (TextView) findViewById(R.id.period);
    }

}
