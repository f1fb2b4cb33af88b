/*
 * Shows one stored transfer-in document and lets the user reprint or share it. The activity hosts
 * a nested fragment that reads the transfer-in held on the application object and fills the header
 * fields and a line list. The activity's menu reads that same object when the user picks reprint
 * or share. Reprint first checks the Bluetooth connect permission, then runs a readiness check for
 * the configured model (adapter on, matching paired device), asks for confirmation, and on OK
 * picks a print task or service by the printer model string. Share opens a bottom sheet whose
 * callbacks build a text message or a cached file and pass it to the system chooser.
 */
package com.rallalin.ireappro.transfer.transfer_in;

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
import android.widget.AbsListView;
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
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.utils.BluetoothConnection;

import app.transfer.ui.TransferInLineAdapter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import app.ui.SalesFilter;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;

import share.ShareOptionsSheet;

import androidx.core.content.ContextCompat;

import p25.P25Session;

import app.print.PrintDocumentTask;
import app.print.LogoDocumentPrintTask;
import app.print.BluetoothPrintTask2;
import app.print.DiscoveredPrintTask;
import app.print.PrintTask5;
import app.print.LogoPrintJobTask;
import app.print.PrintJobTask5;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask3;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask6;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.ReceiptPrinter2;
import app.print.LogoPrintJobTask;
import app.print.PrintJobTaskAlt;

/**
 * Acts as the ShareOptionsSheet listener, so the sheet opened from the share menu item calls back
 * into shareAsText, shareAsPdf or shareAsPdfA4 on this activity. The document it works on is never
 * passed in. Each entry point reads the current transfer-in from the application object at the
 * moment it runs, so whatever the application holds at that time is what gets printed or shared.
 */
public class TransferInDetailsViewActivity extends FragmentActivity implements ShareOptionsSheet.ShareOptionsListener {
    /**
     * Assigned in onCreate from getApplication(). The share callbacks and the menu handler
     * dereference it without a null check, so they rely on being called only after onCreate. That
     * holds for menu and bottom-sheet events, which arrive after the activity is created.
     */
    private iReapApplication app;
    /**
     * Taken in the constructor and never reassigned. It is null on hardware without Bluetooth,
     * which is why every Bluetooth path below tests it for null before calling isEnabled or
     * getBondedDevices.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Request code passed to requestPermissions and compared in onRequestPermissionsResult. It is
     * static and not final, so the two places read the same shared value. It happens to equal the
     * request code 1 used for the enable-Bluetooth activity requests, but permission results and
     * activity results arrive through different callbacks, so the two do not collide.
     */
    private static int permissionRequestCode = 1;

    /**
     * Runs when the framework instantiates the activity, before onCreate. getDefaultAdapter needs
     * no Context, so it can be called this early. It returns null when the device has no Bluetooth
     * support, and that null is kept for the life of the activity.
     */
    public TransferInDetailsViewActivity() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Text share callback from the bottom sheet. It shares the plain-text rendering of the current
     * transfer-in as the body of a single ACTION_SEND intent. The subject carries the document
     * number.
     */
    @Override
    public void shareAsText() {
        TransferIn receipt = app.getTransferIn();
        String mimeType = "text/plain";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        String subject = "Share Transfer In " + receipt.getDocNum();
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        // ReceiptPrinter2 is built from the same transfer-in and the application object. Its
        // plain-text method supplies the body here, while shareAsPdf uses a different text method
        // of the same class.
        ReceiptPrinter2 prtJob = new ReceiptPrinter2(receipt, app);
        String emailBodyText = prtJob.transferInPlainText();
        intent.putExtra(Intent.EXTRA_TEXT, emailBodyText);
        // Wrapping the intent in a chooser makes the system list every app that accepts
        // text/plain. If no app can take it, the chooser reports that itself instead of the
        // activity throwing ActivityNotFoundException.
        startActivity(Intent.createChooser(intent, "Share Transfer in via "));
    }

    /**
     * File share callback. It writes the document's text rendering to a file in the app cache
     * directory, exposes that file through a FileProvider content URI, and sends it with
     * ACTION_SEND_MULTIPLE. Any I/O failure shows the exception message in a dialog and returns
     * before an intent is built.
     */
    @Override
    public void shareAsPdf() {
        TransferIn receipt = app.getTransferIn();
        String mimeType = "application/pdf";
        // ACTION_SEND_MULTIPLE takes its streams as an ArrayList of URIs under EXTRA_STREAM. That
        // is why the single file URI is wrapped in a list further down rather than put as a single
        // parcelable.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        String subject = "Share Transfer In " + receipt.getDocNum();
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        ReceiptPrinter2 prtJob = new ReceiptPrinter2(receipt, app);
        // transferInText, not transferInPlainText, produces what goes into the file. Its
        // characters are later turned into bytes one per character using ISO-8859-1.
        String emailBodyText = prtJob.transferInText();

        // The file name comes from the document number, so sharing the same document twice reuses
        // the same cache path. For example, document number TI-0001 becomes "TI-0001.pdf" inside
        // getCacheDir(). A document number containing a path separator would produce a nested path
        // that does not exist, and the stream constructor would then fail.
        String filename = getCacheDir() + "/" + receipt.getDocNum() + ".pdf";
        File pdfFile = new File(filename);
        FileOutputStream outStream;
        try {
            // createNewFile returns false when the file already exists and does not throw in that
            // case. The FileOutputStream opened next truncates any earlier content, so an existing
            // file from a previous share is overwritten.
            pdfFile.createNewFile();
            try {
                // FileNotFoundException is a subclass of IOException. This inner catch therefore
                // handles a failure to open the stream first. Errors from createNewFile, write or
                // close go to the outer IOException catch. Both paths show the message and return,
                // so no half-written file is ever shared.
                outStream = new FileOutputStream(pdfFile);
                try {
                    // ISO-8859-1 maps each character to one byte. String.getBytes replaces
                    // characters outside that range with '?' instead of throwing, so non-Latin
                    // text in the document reaches the file as question marks.
                    outStream.write(emailBodyText.getBytes(StandardCharsets.ISO_8859_1));
                } finally {
                    // Closing in finally releases the file descriptor even when write throws. An
                    // exception from close itself still propagates to the outer catch and aborts
                    // the share.
                    outStream.close();
                }
            } catch (FileNotFoundException ex) {
                DialogHelper.showMessage(String.valueOf(ex.getMessage()), this);
                return;
            }
        } catch (IOException ex) {
            DialogHelper.showMessage(String.valueOf(ex.getMessage()), this);
            return;
        }

        // The authority is the package name plus ".provider"; for example, package
        // "com.rallalin.ireappro" gives "com.rallalin.ireappro.provider". It must match the
        // provider declared for the app, and getUriForFile throws IllegalArgumentException if the
        // cache directory isn't covered by that provider's path configuration.
        Uri uri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider",
                pdfFile);

        // The list holds exactly one URI, the cache file just written.
        ArrayList<Uri> uriList = new ArrayList<>();
        uriList.add(uri);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        // The receiving app has no access to this app's cache directory.
        // FLAG_GRANT_READ_URI_PERMISSION gives it temporary read access to the content URIs in the
        // intent. Without the flag the target app would fail to open the stream.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, "Share Receipt via "));
    }

    /**
     * Inflates the activity's menu, which holds the reprint and share items handled in
     * onOptionsItemSelected. Returning true makes the menu visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transfer_details_view, menu);
        return true;
    }

    /**
     * Sets a layout with a single container and, on first creation only, places the details
     * fragment in it. The application object is cast and cached before any menu or share callback
     * can run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_content_frame);
        this.app = (iReapApplication) getApplication();
        // On recreation after a configuration change or process restore, the framework re-attaches
        // the fragment it saved. Adding another one here would stack a second details fragment in
        // the same container.
        if (savedInstanceState == null) {
            // This uses the platform FragmentManager because TransferInDetailsFragment extends
            // android.app.Fragment. The share sheet below goes through the support manager
            // instead, so the two fragment systems are mixed in this activity.
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new TransferInDetailsFragment())
                    .commit();
        }
    }

    /**
     * Handles the reprint and share items. For reprint, the steps run in a fixed order: permission
     * check, at most one model readiness block, then a confirmation dialog. Every early exit
     * inside a readiness block uses break, which leaves the whole switch, so no dialog is shown.
     * Control then reaches the super call at the end of the method.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Declared final so the anonymous OK listener can capture it. The value is read once when
        // reprint is tapped. The dialog prints that object even if the application's transfer-in
        // changes before the user presses OK.
        final TransferIn transferIn;
        switch (item.getItemId()) {
            case R.id.action_reprint:
                // On Android 12 (API 31) and above, the runtime BLUETOOTH_CONNECT permission must
                // be granted before bonded devices or names can be read. Without it,
                // getBondedDevices and getName throw SecurityException. The request returns true
                // immediately, and the user has to tap reprint again after granting.
                if (!hasBluetoothConnectPermission()) {
                    requestBluetoothConnectPermission();
                    return true;
                }
                transferIn = app.getTransferIn();
                if (app.getPrinterModel().startsWith("EPSON TM")
                        && !"0.0.0.0".equals(app.getPrinterAddress())) {
                    if (!ApiUrls.isEpsonSupported()) {
                        Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                    }
                }
                // the configured Bluetooth printer must be enabled and paired before asking to reprint
                if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    if (!ApiUrls.isEpsonSupported()) {
                        Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                    }
                    // A null adapter also takes this path. The enable request is sent with request
                    // code 1, and the user has to tap reprint again after Bluetooth is on, because
                    // nothing here waits for the result.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        // This break sits inside an if and not inside a loop, so it exits the
                        // switch statement. The confirmation dialog is skipped and the method goes
                        // straight to the super call.
                        break;
                    }
                    // Bonded devices are the ones already paired in system settings. This method
                    // does no discovery, so a printer that is in range but not paired is never
                    // found.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    // The break inside this loop only ends the loop, after the first bonded device
                    // that matches. It does not leave the switch.
                    for (BluetoothDevice bt : pairedDevices) {
                        // A bonded device matches when its name equals the stored printer name
                        // ignoring case, and either no printer address is stored or the address
                        // also matches ignoring case. For example, stored name "pos-printer" with
                        // an empty stored address picks the first bonded device named
                        // "POS-Printer". If an address is also stored, a device with that name but
                        // a different address is skipped. A device with a null name never matches,
                        // because equalsIgnoreCase(null) returns false.
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    // The device found here exists only inside this block and is not handed on.
                    // Its role is to stop the reprint early with a toast when the printer is not
                    // paired; the dialog's OK handler looks the device up again.
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // This block only runs when a printer name is stored. With an empty name the check
                // is skipped and the dialog is still shown. Unlike the other blocks, it uses a
                // shared session object and opens the connection here, before the confirmation.
                if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                        && !app.getPrinterBluetoothName().isEmpty()) {
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    // P25Session.getInstance returns one shared session. A connection opened on an
                    // earlier reprint is reused, and the bonded-device scan and openSession run
                    // only while it reports not connected.
                    P25Session session = P25Session.getInstance();
                    if (!session.isConnected()) {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        String bluetoothAddress = "";
                        for (BluetoothDevice pairedDevice : pairedDevices) {
                            // Matching here is by name alone, ignoring case; the stored printer
                            // address plays no part. The address of the first bonded device with
                            // that name is the one opened.
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(pairedDevice.getName())) {
                                bluetoothAddress = pairedDevice.getAddress();
                                break;
                            }
                        }
                        // An empty address means no bonded device had the stored name. The toast
                        // appends that name to the localized message so the user sees which
                        // printer was looked for.
                        if (bluetoothAddress.isEmpty()) {
                            String sb = getResources().getString(R.string.bluetooth_printer_notfound) + ": " +
                                    app.getPrinterBluetoothName();
                            Toast.makeText(this, sb,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // openSession receives the Bluetooth hardware address found above. A false
                        // return shows a short toast and leaves the switch without a dialog, so
                        // the print path is only reached with a session this method either found
                        // connected or opened successfully.
                        boolean retval = session.openSession(bluetoothAddress);
                        if (!retval) {
                            Toast.makeText(this, R.string.connect_bluetooth_printer_failed,
                                    Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
                // This block and those after it repeat one pattern for one model each: require an
                // enabled adapter (requesting enable otherwise), then find a paired device with
                // the same name-and-optional-address rule as above. Any failure leaves the switch
                // before the dialog. Adding a model needs both a block like this and a matching
                // branch in the OK handler.
                if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // For this model and the next, the readiness check still requires a paired device
                // matched by name. The OK handler does not use that device, though: it connects
                // through BluetoothConnection.connect instead. A paired device is therefore needed
                // to get past this point even though printing goes another way.
                if ("Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Although the two strings share a prefix, equalsIgnoreCase compares whole
                // strings. A stored "Panda PRJ-80AT-BT-v2" skips this block and runs only the next
                // one.
                if ("Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                if ("Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {
                    BluetoothDevice device = null;
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, 1);
                        break;
                    }
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                && (app.getPrinterBluetoothAddress() == null
                                || app.getPrinterBluetoothAddress().isEmpty()
                                || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                            device = bt;
                            break;
                        }
                    }
                    if (device == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Reached only when the permission is present and no readiness block has broken
                // out. The dialog title is the document number, and the message asks the user to
                // confirm the reprint.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(transferIn.getDocNum());
                builder.setMessage(R.string.confirm_reprint_ti);
                // Runs on the main thread when the user presses OK, possibly long after the checks
                // above. That is why Bluetooth state and paired devices are read again here
                // instead of reusing anything from the readiness blocks. The branches form a
                // single if/else chain, so the first matching model wins.
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // One variable is shared by every branch below. Only one branch runs per
                        // press, so it never carries a device from one model's lookup into
                        // another.
                        BluetoothDevice device = null;
                        if (!"NONE".equals(app.getPrinterModel())
                                && app.getPrinterModel().startsWith("EPSON TM")
                                && !"0.0.0.0".equals(app.getPrinterAddress())) {
                            // The transfer-in is stored back on the application before the service
                            // starts. The intent carries only the PrintServiceObjType extra, so
                            // the document itself is not passed in the intent.
                            app.setTransferIn(transferIn);
                            Intent intent = new Intent(TransferInDetailsViewActivity.this,
                                    EpsonPrintService.class);
                            intent.putExtra("PrintServiceObjType", 7);
                            startService(intent);
                        } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                            if (bluetoothAdapter == null) {
                                Toast.makeText(TransferInDetailsViewActivity.this,
                                        R.string.error_bluetooth_na, Toast.LENGTH_SHORT)
                                        .show();
                                return;
                            }
                            // startActivityForResult returns at once, and Bluetooth stays off
                            // until the user accepts. The check just below is still false on this
                            // press, so nothing prints until the user confirms reprint again.
                            if (!bluetoothAdapter.isEnabled()) {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, 1);
                            }
                            // PrintDocumentTask receives the transfer-in, application and activity
                            // but no device. The same task is also used for one of the later
                            // Bluetooth models.
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                new PrintDocumentTask(transferIn, app,
                                        TransferInDetailsViewActivity.this).execute();
                            }

                        } else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(
                                app.getPrinterModel())) {
                            // Handle P25 Bluetooth printer
                            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                // Only the adapter is checked here. The session checked or opened
                                // in the readiness block is the connection this model relies on,
                                // and DiscoveredPrintTask is constructed without an address.
                                new DiscoveredPrintTask(app, TransferInDetailsViewActivity.this,
                                        transferIn).execute();
                            }
                        } else {

                            // From here on, most comparisons use equals and are case-sensitive,
                            // while the readiness blocks used equalsIgnoreCase. For example, a
                            // stored model "other 58 mm bluetooth" passes its readiness block but
                            // matches nothing here and gets the error_noprinter dialog.
                            if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        // Same rule as in the readiness blocks: the name matches
                                        // ignoring case, and the stored address, when present,
                                        // must match too. If nothing matches now, for example
                                        // because the printer was unpaired while the dialog was
                                        // open, device stays null and nothing prints, with no
                                        // message.
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    // The matched device is passed to the task, which then runs
                                    // asynchronously through execute(). This handler returns
                                    // without waiting for the print.
                                    if (device != null) {
                                        new PrintTask3(device,
                                                TransferInDetailsViewActivity.this, transferIn,
                                                app).execute();
                                    }
                                }
                            } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintTask8 is also used by another model branch further
                                        // down. A change to this class affects both models.
                                        new PrintTask8(device, TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // The device, activity, document and application are
                                        // passed in the same order as for the other device-based
                                        // tasks.
                                        new BluetoothPrintTask2(device,
                                                TransferInDetailsViewActivity.this, transferIn,
                                                app).execute();
                                    }
                                }
                            } else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                                // This branch needs neither the adapter nor a device at this
                                // point. The readiness block already required an enabled adapter
                                // and a paired match, and the service is started the same way as
                                // the network branch at the top, with the transfer-in stored on
                                // the application.
                                app.setTransferIn(transferIn);
                                Intent intent = new Intent(TransferInDetailsViewActivity.this,
                                        EpsonPrintService.class);
                                intent.putExtra("PrintServiceObjType", 7);
                                startService(intent);
                            } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // The paired device only acts as a gate here:
                                        // LogoPrintJobTask takes no device. A match must exist,
                                        // but which device matched does not reach the task.
                                        new LogoPrintJobTask(TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // As with the branch above, the device only gates the
                                        // call; PrintJob is given the application, activity and
                                        // document.
                                        new PrintJob(app,
                                                TransferInDetailsViewActivity.this, transferIn).execute();
                                    }
                                }
                            } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask4(device, TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask9(device, TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintJobTask3 takes the matched device. Several other
                                        // models use their own task classes with the same
                                        // constructor shape.
                                        new PrintJobTask3(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintJobTaskAlt also serves another model branch below,
                                        // so both models share one printing implementation.
                                        new PrintJobTaskAlt(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask10(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask5(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                                try {
                                    // This model has no readiness block, so the adapter is never
                                    // checked for it. BluetoothConnection.connect gets the
                                    // activity and application. A false return skips printing
                                    // silently, while a thrown exception shows its message in a
                                    // dialog.
                                    boolean retval = BluetoothConnection.connect(
                                            TransferInDetailsViewActivity.this, app);
                                    if (retval) {
                                        new LogoPrintJobTask(TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                } catch (Exception ex) {
                                    DialogHelper.showMessage(String.valueOf(ex.getMessage()),
                                            TransferInDetailsViewActivity.this);
                                }

                            } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // The device gates this branch, but PrintDocumentTask is
                                        // built without it, as in the branch for the model without
                                        // a readiness block above.
                                        new PrintDocumentTask(transferIn, app,
                                                TransferInDetailsViewActivity.this).execute();
                                    }
                                }
                            } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask7(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                                try {
                                    // The readiness block already demanded a paired match by name.
                                    // Printing still goes through BluetoothConnection.connect and
                                    // not through that device, and exceptions are shown in a
                                    // dialog.
                                    boolean retval = BluetoothConnection.connect(
                                            TransferInDetailsViewActivity.this, app);
                                    if (retval) {
                                        new LogoPrintJobTask(TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                } catch (Exception ex) {
                                    DialogHelper.showMessage(String.valueOf(ex.getMessage()),
                                            TransferInDetailsViewActivity.this);
                                }

                            } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                                try {
                                    boolean retval = BluetoothConnection.connect(
                                            TransferInDetailsViewActivity.this, app);
                                    if (retval) {
                                        // Same connection step as the branch above, but printing
                                        // uses LogoDocumentPrintTask instead of LogoPrintJobTask.
                                        new LogoDocumentPrintTask(TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                } catch (Exception ex) {
                                    DialogHelper.showMessage(String.valueOf(ex.getMessage()),
                                            TransferInDetailsViewActivity.this);
                                }
                            } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintTask11 is used only by this branch in this handler.
                                        new PrintTask11(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask8(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintJob2 takes the matched device, like the other
                                        // numbered job classes.
                                        new PrintJob2(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintJob3(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintJobTaskAlt(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintTask5 is shared by three model branches in this
                                        // chain, so changing it changes printing for all three.
                                        new PrintTask5(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // PrintTask10 is shared with an earlier model branch.
                                        new PrintTask10(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // Only this branch uses PrintJobTask5. The next model
                                        // string starts with the same text, but equals needs the
                                        // whole string to match, so the two never meet.
                                        new PrintJobTask5(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        new PrintTask5(device,
                                                TransferInDetailsViewActivity.this,
                                                transferIn, app).execute();
                                    }
                                }
                            } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                                    Set<BluetoothDevice> pairedDevices =
                                            bluetoothAdapter.getBondedDevices();
                                    for (BluetoothDevice bt : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())
                                                && (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().
                                                        equalsIgnoreCase(bt.getAddress()))) {
                                            device = bt;
                                            break;
                                        }
                                    }
                                    if (device != null) {
                                        // This model prints through PandaPrinterService and not a
                                        // task. As with the other service paths, the transfer-in
                                        // is put on the application before the service starts, and
                                        // the same PrintServiceObjType extra is set.
                                        app.setTransferIn(transferIn);
                                        Intent intent = new Intent(
                                                TransferInDetailsViewActivity.this,
                                                PandaPrinterService.class);
                                        intent.putExtra("PrintServiceObjType", 7);
                                        startService(intent);
                                    }
                                }
                            } else {
                                // Reached for any model string not matched above, including the
                                // empty string and values that differ only in letter case from the
                                // literals compared with equals.
                                DialogHelper.showMessage(getString(R.string.error_noprinter),
                                        TransferInDetailsViewActivity.this);
                            }
                        }
                    }
                });
                // Cancel needs no code because AlertDialog dismisses itself on any button press.
                // Nothing is printed and no state is changed.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                });
                // show() returns at once. Printing happens only later, in the OK listener, after
                // this method has already returned.
                AlertDialog alert = builder.create();
                alert.show();
                break;
            // The sheet is given this activity as its listener, and its choices call back into
            // shareAsText, shareAsPdf or shareAsPdfA4. It uses the support FragmentManager, and
            // "bottom sheet" is the tag it is shown under.
            case R.id.action_share:
                FragmentManager ftm = getSupportFragmentManager();
                ShareOptionsSheet sosFragment = new ShareOptionsSheet(this);
                sosFragment.show(ftm, "bottom sheet");
                break;
        }

        // Both handled items also fall through to the superclass call, and its result is returned
        // instead of true. The superclass receives every item, whether or not this method acted on
        // it.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Below API 31 the call does nothing. That matches hasBluetoothConnectPermission, which
     * reports true on those versions, so reprint never asks there.
     */
    private void requestBluetoothConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    permissionRequestCode);
        }
    }

    /**
     * Returns true outright below API 31, where BLUETOOTH_CONNECT does not exist as a runtime
     * permission. From API 31 on, it returns whether the permission is currently granted.
     */
    private boolean hasBluetoothConnectPermission() {
        boolean btcOk = Build.VERSION.SDK_INT < Build.VERSION_CODES.S;
        if (!btcOk) {
            btcOk = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return btcOk;
    }

    /**
     * For this class's own request code, the method re-reads the permission state and discards the
     * result. It does not restart the reprint, so the user taps reprint again and
     * hasBluetoothConnectPermission then sees the grant. Other request codes go to the superclass,
     * which forwards results to fragments that requested them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            ContextCompat.checkSelfPermission(this,
                    Manifest.permission.BLUETOOTH_CONNECT);

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void shareAsPdfA4(TransferEvent event) {

    }

    /**
     * Static so the framework can re-create it without an enclosing activity instance. It reads
     * the transfer-in from the application object, because it receives no arguments. onCreateView
     * fills the header once, and onResume rebuilds the line list and quantity total each time the
     * fragment comes back to the foreground.
     */
    public static class TransferInDetailsFragment extends Fragment {
        /**
         * All view fields are assigned in onCreateView. Those found before the null check there
         * are available in onResume even when no transfer-in existed at creation time.
         */
        private TextView dateView;
        private TextView docNumView;
        private TextView totalQuantityView;
        private TextView totalCostView;
        private TextView totalLineView;
        private TextView storeDestView;
        private TextView referenceView;
        private TextView remarksView;
        private LinearLayout referenceLayout;
        private LinearLayout qtyLayout;
        private LinearLayout destLayout;
        private LinearLayout remarksLayout;
        private ListView linesList;
        private TextView emptyView;
        /**
         * Rebuilt on every onResume, or set to null when the document has no lines.
         */
        private TransferInLineAdapter linesAdapter;
        /**
         * Set in onCreateView and again in onResume, both from the hosting activity's application.
         */
        private iReapApplication app = null;
        /**
         * Database handle used for the action-permission check that decides whether cost
         * information is shown. It is assigned before the null-transfer return in onCreateView, so
         * onResume can use it on either path.
         */
        private AppDatabase helper = null;
        /**
         * The pattern gives a four-digit year, two-digit month and two-digit day separated by
         * hyphens, in the device's default locale. It is used for the document date in both
         * onCreateView and showTransferIn.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Fills the header views and toggles optional rows. It runs at the end of onCreateView, so
         * the values it writes replace the ones onCreateView set a few lines earlier.
         */
        void showTransferIn(TransferIn transferIn) {
            // The reference row is shown for any non-null reference, even an empty string. Remarks
            // further down are hidden when blank.
            if (transferIn.getReference() != null) {
                referenceLayout.setVisibility(View.VISIBLE);
                referenceView.setText(transferIn.getReference());
            } else {
                referenceLayout.setVisibility(View.GONE);
                referenceView.setText("");
            }
            dateView.setText(dateFormat.format(transferIn.getDocDate()));
            docNumView.setText(transferIn.getDocNum());
            // This uses the quantity format. onCreateView first writes the same view with the
            // amount format, and this call runs afterwards, so the quantity format is what the
            // user sees.
            totalQuantityView.setText(app.getQuantityFormat().format(transferIn.getTotalQuantity()));
            totalLineView.setText(String.valueOf(transferIn.getTotalLine()));
            // The source store's name is written into storeDestView, and the row is hidden when
            // the transfer-in has no source store.
            if (transferIn.getSourceStore() != null) {
                destLayout.setVisibility(View.VISIBLE);
                storeDestView.setText(transferIn.getSourceStore().getName());
            } else {
                destLayout.setVisibility(View.GONE);
                storeDestView.setText("");
            }
            // Remarks are trimmed only for the emptiness test. For example, a remarks value of
            // three spaces hides the row, while "  ok " is shown unchanged with its spaces.
            if (transferIn.getRemarks() != null
                    && !transferIn.getRemarks().trim().isEmpty()) {
                remarksLayout.setVisibility(View.VISIBLE);
                remarksView.setText(transferIn.getRemarks());
            } else {
                remarksLayout.setVisibility(View.GONE);
                remarksView.setText("");
            }
        }

        /**
         * Inflates the layout, binds views, and returns early with unfilled fields when the
         * application holds no transfer-in. Otherwise it sets up the line list's behaviour and the
         * visibility of the cost row, then calls showTransferIn. The list's adapter is attached
         * later, in onResume.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_transfer_in_details_view, container,
                    false);
            // This lets the fragment take part in the options menu, so its own
            // onOptionsItemSelected is called for menu items.
            setHasOptionsMenu(true);

            dateView = (TextView) rootView.findViewById(R.id.form_gr_view_date);
            docNumView = (TextView) rootView.findViewById(R.id.form_gr_view_no);
            totalQuantityView = (TextView) rootView.findViewById(R.id.form_tr_add_total);
            totalCostView = (TextView) rootView.findViewById(R.id.form_gr_view_totalcost);
            totalLineView = (TextView) rootView.findViewById(R.id.text_total_line);
            storeDestView = (TextView) rootView.findViewById(R.id.text_store_dest);
            remarksView = (TextView) rootView.findViewById(R.id.text_remarks);
            referenceView = (TextView) rootView.findViewById(R.id.form_tr_add_reference);
            referenceLayout = (LinearLayout) rootView.findViewById(R.id.linear_reference);
            qtyLayout = (LinearLayout) rootView.findViewById(R.id.linear_qty);
            destLayout = (LinearLayout) rootView.findViewById(R.id.linear_dest);
            remarksLayout = (LinearLayout) rootView.findViewById(R.id.linear_remarks);

            // getActivity() is non-null here because onCreateView runs while the fragment is
            // attached.
            helper = AppDatabase.getInstance(getActivity());
            app = (iReapApplication) getActivity().getApplication();
            final TransferIn transferIn = app.getTransferIn();
            // With no transfer-in on the application, the view is returned with empty fields.
            // linesList is still assigned on this path, so onResume can fill it if a transfer-in
            // is stored later.
            if (transferIn == null) {
                Log.e(getClass().getName(), "Undefined transferOut object stored in application");
                linesList = (ListView) rootView.findViewById(R.id.gr_lines_list);
                return rootView;
            }
            dateView.setText(dateFormat.format(transferIn.getDocDate()));
            docNumView.setText(transferIn.getDocNum());
            // This value is replaced by showTransferIn at the end of this method, which formats
            // the same total with the quantity format.
            totalQuantityView.setText(app.getAmountFormat().format(transferIn.getTotalQuantity()));
            // The total cost is shown as the currency code, a space, and the amount-formatted
            // value. Whether the user sees it depends on the cost-row visibility decided below.
            totalCostView.setText(app.getCurrencyCode() + " " +
                    app.getAmountFormat().format(transferIn.getTotalCost()));

            linesList = (ListView) rootView.findViewById(R.id.gr_lines_list);
            // With items unable to take focus, taps and long presses go to the list rows
            // themselves rather than to focusable child views. CHOICE_MODE_SINGLE lets at most one
            // row be checked at a time.
            linesList.setItemsCanFocus(false);
            linesList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            linesList.setEmptyView(emptyView);
            linesList.setLongClickable(true);
            // The listener looks up the line at the pressed position in the captured transfer-in,
            // only logs its line number, and returns true. Returning true consumes the long press,
            // so no click follows it. Nothing is removed from the document or the list.
            linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, android.view.View v,
                                               int position,
                                               long id) {
                    // The position indexes the captured document's lines directly. This assumes
                    // the adapter shows them in the same order and count as getLines().
                    TransferInLine line = transferIn.getLines().get(position);
                    Log.v(getClass().getName(), "deleting transferOut line: " + line.getLineNo());
                    return true;
                }
            });

            LinearLayout costLayout = (LinearLayout) rootView.
                    findViewById(R.id.form_gr_view_layout_cost);
            // The cost row shows only when the logged-in user holds action permission 801 for the
            // device's store and the costing method is not "Standard". In practice: no permission
            // gives hidden; permission with "Standard" gives hidden; permission with any other
            // costing method gives visible.
            if (helper.securityDao.hasActionPermission(
                    app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                // The costing method comes from the SalesFilter singleton, so its current value at
                // view creation decides the row. Later changes need the view to be rebuilt before
                // they show.
                if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                    costLayout.setVisibility(View.GONE);
                } else {
                    costLayout.setVisibility(View.VISIBLE);
                }
            } else {
                costLayout.setVisibility(View.GONE);
            }
            showTransferIn(transferIn);
            return rootView;
        }

        /**
         * Runs every time the fragment becomes visible again, for example after returning from
         * another screen. The list and quantity total therefore reflect the application's current
         * transfer-in rather than the one present at creation.
         */
        @Override
        public void onResume() {
            app = (iReapApplication) getActivity().getApplication();
            TransferIn transferIn = app.getTransferIn();
            if (transferIn != null) {
                // For a document with no lines, the adapter is cleared both on the list and in the
                // field, so no stale rows from an earlier document stay on screen.
                if (transferIn.getLines().isEmpty()) {
                    linesAdapter = null;
                    linesList.setAdapter(null);
                } else {
                    // The adapter's last argument is the result of the same action-permission
                    // check that controls the cost row in onCreateView, so the lines and the
                    // header follow one rule.
                    if (helper.securityDao.hasActionPermission(
                            app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                        linesAdapter = new TransferInLineAdapter(getActivity(), app, transferIn,
                                true);
                    } else {
                        linesAdapter = new TransferInLineAdapter(getActivity(), app, transferIn,
                                false);
                    }
                    linesList.setAdapter(linesAdapter);
                }
                // The quantity total is refreshed on each resume with the quantity format,
                // matching showTransferIn, so the header total follows edits to the document's
                // lines.
                totalQuantityView.setText(app.getQuantityFormat().
                        format(transferIn.getTotalQuantity()));
            } else {
                Log.e(getClass().getName(), "null gr object on gr add line activity");
            }
            // Fragment.onResume must be called, or the framework throws SuperNotCalledException.
            // Here it runs after the views are updated.
            super.onResume();
        }

        /**
         * getItemId is read but its value is not used. Every item is handed straight to the
         * superclass, so this fragment does not act on any menu item itself.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            item.getItemId();
            return super.onOptionsItemSelected(item);
        }

    }
}
