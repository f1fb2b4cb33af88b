/*
 * Shows one stored sales order, loaded by the integer id in the launching intent's
 * "sales_order_id" extra, with its header, totals and lines, and lets the user turn it into a
 * sale, delete it, reprint it or share it. onCreate fills the views and ensures a headless PDF
 * fragment exists under the tag "ShareToPDFA4". The reprint menu item first resolves the paired
 * Bluetooth printer into the bluetoothDevice field and then calls printReceipt, which reads that
 * field while it chooses a print task by printer model name. Create-sales numbers a new document
 * with generateSalesNo and fills the application-wide sale before it opens the sales screen. A4
 * PDF sharing runs in the fragment, which reports back through the onPdf callbacks that show and
 * hide the shared progress dialog.
 */
package com.rallalin.ireappro.salesorder;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.dialog.SalesOrderReviewAdapter;

import p25.P25Session;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.BluetoothConnection;
import com.rallalin.ireappro.utils.SalesOrderPdfFragment;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DialogHelper;

import androidx.core.content.ContextCompat;

import app.print.BluetoothPrintTask2;
import app.print.DiscoveredPrintTask;
import app.print.DocumentPrintTask;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoPrintTask;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask2;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintTask2;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.ReceiptPrinter2;

import share.ShareOptionsSheet;

/**
 * Serves as the click listener for the create-sales button, as the share sheet's listener for the
 * three share actions, and as the listener the PDF fragment calls while it generates a document.
 */
public class SalesOrderReviewActivity extends FragmentActivity implements View.OnClickListener, ShareOptionsSheet.ShareOptionsListener, SalesOrderPdfFragment.SalesOrderPdfListener {

    /**
     * Request code for the Bluetooth-connect runtime permission; onRequestPermissionsResult uses
     * it to tell that request apart from the storage one.
     */
    private static int REQUEST_CODE_BLUETOOTH = 1;
    private static int REQUEST_CODE_STORAGE = 2;
    private iReapApplication app;
    /**
     * Loaded in onCreate and read by every menu action, share action and print path; it stays null
     * when the activity finishes early because of missing extras.
     */
    private SalesOrder salesOrder;
    private TextView emptyText;
    private ListView orderLinesList;
    private TextView docDateText;
    private TextView docNumText;
    private Button createSalesButton;
    private TextView totalQuantityText;
    private TextView currencyText;
    private TextView totalAmountText;
    private LinearLayout discountTotalLayout;
    private TextView discountTotalText;
    private LinearLayout serviceChargeLayout;
    private LinearLayout serviceChargeTaxLayout;
    private TextView serviceChargeText;
    private TextView serviceChargeTaxText;
    private TextView salesmanText;
    private TextView partnerText;
    private SalesOrderReviewAdapter linesAdapter = null;
    /**
     * Formats only the order's document date for display.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private AppDatabase dataManager;
    /**
     * Shared debounce timestamp: the create button ignores taps within 2000 ms of it, and delete
     * and reprint ignore taps within 3000 ms, so a tap on one blocks the others too. Example:
     * create at 10000 ms and reprint at 12500 ms gives 2500 < 3000, so the reprint is ignored.
     */
    private long lastClickTime = 0;
    /**
     * Created in onCreate by initProgressDialog; shown and hidden only through showProgress and
     * dismissProgress.
     */
    private ProgressDialog progressDialog;
    /**
     * The default adapter is null on a device without Bluetooth, so the code checks it for null
     * before use.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Set by the paired-device lookup in the reprint handler, which clears it to null first;
     * printReceipt hands it to every task that takes a device, as that lookup left it.
     */
    private BluetoothDevice bluetoothDevice;

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S), so older releases count
     * as granted.
     */
    private boolean isBluetoothConnectGranted() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Android 13 (TIRAMISU) splits media access, so READ_MEDIA_IMAGES is checked there and
     * READ_EXTERNAL_STORAGE on older releases.
     */
    private boolean isReadMediaGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        else
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Prints the current order on the configured printer by comparing app.getPrinterModel() with
     * known model names. Every name after the first two branches is compared ignoring case. If a
     * permission is missing, it requests it and returns without printing, and the grant does not
     * restart printing. An unknown model shows the no-printer message.
     */
    private void printReceipt() {
        SalesOrder thisOrder = salesOrder;
        // The order's creator is looked up by the createBy email and passed to each print task
        // through setUser.
        User pic = dataManager.userDao.getUserByEmail(thisOrder.getCreateBy(), false);
        if (!isBluetoothConnectGranted()) {
            requestBluetoothConnectPermission();
            return;
        }
        if (!isReadMediaGranted()) {
            requestReadMediaPermission();
            return;
        }
        if ("NONE".equals(app.getPrinterModel())) {
            DialogHelper.showMessage(getString(R.string.error_noprinter), this);
        } else if (app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
            // The print service receives only flags in its intent, so the order is placed on the
            // application object for it to pick up.
            app.setPendingSalesOrder(thisOrder);
            Intent intent = new Intent(this, EpsonPrintService.class);
            intent.putExtra("PrintServiceObjType", 10);
            intent.putExtra("ShowPrice", true);
            startService(intent);
        } else if ("SPRT T9 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            if (bluetoothAdapter == null) {
                Toast.makeText(this, R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
            } else {
                // The enable prompt answers asynchronously, so this call prints only if the
                // adapter is already on at the second check.
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(enableBluetooth, 1);
                }
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    DocumentPrintTask task = new DocumentPrintTask(app, this, thisOrder);
                    task.setShowLogo(true);
                    task.setUser(pic);
                    task.execute();
                }
            }
        } else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            // Does nothing when Bluetooth is unavailable or off; the reprint handler has already
            // offered to enable it in that case.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                DiscoveredPrintTask task = new DiscoveredPrintTask(app, this, thisOrder);
                task.setCutPaper(true);
                task.setUser(pic);
                task.execute();
            }
        } else if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            // Device-based tasks take bluetoothDevice, which is null when the reprint lookup found
            // no matching paired printer.
            PrintTask3 task = new PrintTask3(bluetoothDevice, this, thisOrder, app);
            task.setCutPaper(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask8 task = new PrintTask8(bluetoothDevice, this, thisOrder, app);
            task.setDetailed(true);
            task.setWithLogo(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask2 task = new PrintTask2(bluetoothDevice, this, thisOrder, app);
            task.setFeedPaper(true);
            task.setUser(pic);
            task.execute();
        } else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            // Same hand-off as the EPSON TM branch, but this one also marks the print as a copy.
            app.setPendingSalesOrder(thisOrder);
            Intent intent = new Intent(this, EpsonPrintService.class);
            intent.putExtra("PrintServiceObjType", 10);
            intent.putExtra("PrintServiceIsCopy", true);
            intent.putExtra("ShowPrice", true);
            startService(intent);
        } else if ("Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTask task = new PrintJobTask(this, thisOrder, app);
            task.setShowTotals(true);
            task.setUser(pic);
            task.execute();
        } else if ("Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJob printJob = new PrintJob(app, this, thisOrder);
            printJob.setShowTotal(true);
            printJob.setUser(pic);
            printJob.execute();
        } else if ("Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask4 task = new PrintTask4(bluetoothDevice, this, thisOrder, app);
            task.setDetailed(true);
            task.setUser(pic);
            task.execute();
        } else if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask9 task = new PrintTask9(bluetoothDevice, this, thisOrder, app);
            task.setShowFooter(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTask3 task = new PrintJobTask3(bluetoothDevice, this, thisOrder, app);
            task.setAutoCut(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTask4 task = new PrintJobTask4(bluetoothDevice, this, thisOrder, app);
            task.setShowHeader(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            BluetoothPrintTask2 task = new BluetoothPrintTask2(bluetoothDevice, this, thisOrder, app);
            task.setPrintHeader(true);
            task.setUser(pic);
            task.execute();
        } else if ("Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTask2 task = new PrintJobTask2(bluetoothDevice, this, thisOrder, app);
            task.setCutPaper(true);
            task.setUser(pic);
            task.execute();
        } else if ("SmartPOS Z91".equalsIgnoreCase(app.getPrinterModel())) {
            // The task starts only when BluetoothConnection.connect returns true. Any exception
            // shows its message in a dialog, and String.valueOf turns a null message into the text
            // "null".
            try {
                if (BluetoothConnection.connect(this, app)) {
                    LogoPrintJobTask task = new LogoPrintJobTask(this, thisOrder, app);
                    task.setShowTotals(true);
                    task.setUser(pic);
                    task.execute();
                }
            } catch (Exception e) {
                DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
            }
        } else if ("Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintDocumentTask task = new PrintDocumentTask(thisOrder, app, this);
            task.setPrintHeader(true);
            task.setUser(pic);
            task.execute();
        } else if ("Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJob3 task = new PrintJob3(bluetoothDevice, this, thisOrder, app);
            task.setShowDetails(true);
            task.setUser(pic);
            task.execute();
        } else if ("Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())) {
            try {
                if (BluetoothConnection.connect(this, app)) {
                    LogoPrintJobTask task = new LogoPrintJobTask(this, thisOrder, app);
                    task.setShowTotals(true);
                    task.setUser(pic);
                    task.execute();
                }
            } catch (Exception e) {
                DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
            }
        } else if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {
            try {
                if (BluetoothConnection.connect(this, app)) {
                    LogoDocumentPrintTask task = new LogoDocumentPrintTask(this, thisOrder, app);
                    task.setShowLogo(true);
                    task.setUser(pic);
                    task.execute();
                }
            } catch (Exception e) {
                DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
            }
        } else if ("Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask11 task = new PrintTask11(bluetoothDevice, this, thisOrder, app);
            task.setPrintLogo(true);
            task.setUser(pic);
            task.execute();
        } else if ("Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask7 task = new PrintTask7(bluetoothDevice, this, thisOrder, app);
            task.setShowLogo(true);
            task.setUser(pic);
            task.execute();
        } else if ("Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJob2 task = new PrintJob2(bluetoothDevice, this, thisOrder, app);
            task.setShowLogo(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            LogoPrintTask task = new LogoPrintTask(bluetoothDevice, this, thisOrder, app);
            task.setFeedPaper(true);
            task.setUser(pic);
            task.execute();
        } else if ("BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTaskAlt task = new PrintJobTaskAlt(bluetoothDevice, this, thisOrder, app);
            task.setDetailed(true);
            task.setUser(pic);
            task.execute();
        } else if ("Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask5 task = new PrintTask5(bluetoothDevice, this, thisOrder, app);
            task.setCompact(true);
            task.setUser(pic);
            task.execute();
        } else if ("Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask10 task = new PrintTask10(bluetoothDevice, this, thisOrder, app);
            task.setCopyFlag(true);
            task.setUser(pic);
            task.execute();
        } else if ("Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())) {
            PrintJobTask5 task = new PrintJobTask5(bluetoothDevice, this, thisOrder, app);
            task.setFeedPaper(true);
            task.setUser(pic);
            task.execute();
        } else if ("VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            PrintTask5 task = new PrintTask5(bluetoothDevice, this, thisOrder, app);
            task.setCompact(true);
            task.setUser(pic);
            task.execute();
        } else if ("Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {
            // Like the Epson branches, this uses a service, so the order travels through
            // setPendingSalesOrder rather than the intent.
            app.setPendingSalesOrder(thisOrder);
            Intent intent = new Intent(this, PandaPrinterService.class);
            intent.putExtra("PrintServiceObjType", 10);
            intent.putExtra("ShowPrice", true);
            startService(intent);
        } else {
            DialogHelper.showMessage(getString(R.string.error_noprinter), this);
        }
    }

    /**
     * Only called when isBluetoothConnectGranted is false, which never happens before S, so the
     * version check here only guards the constant.
     */
    private void requestBluetoothConnectPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String[] permissions = new String[]{Manifest.permission.BLUETOOTH_CONNECT};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_BLUETOOTH);
        }
    }

    /**
     * Requests the same permission that isReadMediaGranted checks on this release, under
     * REQUEST_CODE_STORAGE.
     */
    private void requestReadMediaPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_STORAGE);
        } else {
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
            ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_STORAGE);
        }
    }

    /**
     * Fills the application's current sale from this order, makes this order the application's
     * current sales order (the one the payment screens complete) and opens the sales screen. If no
     * document number can be made, it only logs, and the user stays here.
     */
    private void createSalesFromOrder() {
        Date date = new Date();
        // The start time goes on the application object before numbering, and the same date is
        // used for the document number and the document date.
        app.setStartDate(date);
        // With prefix "S" and a day counter whose lastNo is 41, the result is "S", then the year,
        // month and day as yyyyMMdd, then "042".
        String docNum = generateSalesNo(date, "S");
        if (docNum == null) {
            Log.e(getClass().getName(), "error creating next sales no for date " + date);
        } else {
            // An existing application sale is reused and reset in place, while a missing one is
            // created and registered with setSales. Only the fields set here are reset on a reused
            // sale.
            if (app.getSales() != null) {
                Sales currentSales = app.getSales();
                currentSales.setType("SALES");
                currentSales.setCreateTime(new Date());
                currentSales.setDocDate(date);
                currentSales.setDocNum(docNum);
                // Lines left from an earlier sale are cleared first so they do not mix with the
                // order's lines.
                currentSales.getLines().clear();
                currentSales.setPartner(salesOrder.getPartner());
                currentSales.setHoldNo(null);
                currentSales.setCurrentStage(0);
                currentSales.setNote(String.format("Order : %s", salesOrder.getDocNum()));
                // Each order line is copied with its article, quantity, price, note, price type,
                // price list, discount and discount version.
                for (SalesOrderLine line : salesOrder.getLines())
                    currentSales.addLine(line.getArticle(), line.getQuantity(), line.getPrice(), line.getNote(),
                            line.getPricetype(), line.getPriceList(), line.getDiscount(), line.getDiscountVersion());
                currentSales.setPartner(salesOrder.getPartner());
                currentSales.setDiscTotal(salesOrder.getDiscTotal());
                // Line numbers are rebuilt and totals recalculated last, after all lines, the
                // partner and the order-level discount are in place.
                currentSales.reIndexLineNo();
                currentSales.recalculate();
            } else {
                Sales currentSales = new Sales();
                currentSales.setType("SALES");
                currentSales.setCreateTime(new Date());
                currentSales.setDocDate(date);
                currentSales.setDocNum(docNum);
                currentSales.setHoldNo(null);
                // The discount is set to zero here and then overwritten with the order's discount
                // once the lines are copied.
                currentSales.setDiscTotal(0.0);
                currentSales.setCurrentStage(0);
                currentSales.setNote(String.format("Order : %s", salesOrder.getDocNum()));
                for (SalesOrderLine line : salesOrder.getLines())
                    currentSales.addLine(line.getArticle(), line.getQuantity(), line.getPrice(), line.getNote(),
                            line.getPricetype(), line.getPriceList(), line.getDiscount(), line.getDiscountVersion());
                currentSales.setPartner(salesOrder.getPartner());
                currentSales.setDiscTotal(salesOrder.getDiscTotal());
                currentSales.reIndexLineNo();
                currentSales.recalculate();
                app.setSales(currentSales);
            }

            // Replaces an order left over from the order form, so paying completes this one.
            app.setCurrentSalesOrder(salesOrder);
            // Each sale started from an order gets a fresh random identifier on the application
            // object.
            app.setDeviceIdentifier(UUID.randomUUID().toString());
            Intent i = new Intent(SalesOrderReviewActivity.this, SalesAddActivity.class);
            startActivity(i);
        }
    }

    // Builds prefix + yyyyMMdd + three-digit sequence of the day
    public String generateSalesNo(Date referenceDate, String prefix) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Month and day are padded to two digits, so March gives "03" and day 5 gives "05".
        NumberFormat twoDigitFormat = NumberFormat.getIntegerInstance();
        twoDigitFormat.setMaximumIntegerDigits(2);
        twoDigitFormat.setMinimumIntegerDigits(2);

        // The sequence is padded to three digits, so 7 gives "007". A maximum of three integer
        // digits keeps only the lowest three, so 1000 would give "000".
        NumberFormat slashFormat = NumberFormat.getIntegerInstance();
        slashFormat.setMaximumIntegerDigits(3);
        slashFormat.setMinimumIntegerDigits(3);

        // Uses the same AppDatabase.getInstance call as dataManager.
        AppDatabase db = AppDatabase.getInstance(this);
        // There are four cases. A sale exists for the date with no counter: a counter is inserted
        // with the last sale's seq, and the result is seq + 1 (seq 12 gives "013"). Both exist:
        // lastNo + 1. Only a counter exists: lastNo + 1. Neither exists: 1. Nothing here raises
        // lastNo on an existing counter, so two calls with no change in between return the same
        // number.
        Sales existingSales = db.salesDao.findLastSalesByDate(referenceDate);
        Counter salesCounter = db.documentCounterDao.findByTypeAndDate("SALES", referenceDate);
        int counter = 1;
        if (existingSales != null) {
            if (salesCounter == null) {
                // no counter yet for this day: seed it from the last existing sales
                int sequence = existingSales.getSeq();
                Counter newCounter = new Counter();
                newCounter.setLastNo(sequence);
                newCounter.setTransType("SALES");
                newCounter.setDocDate(referenceDate);
                db.documentCounterDao.insert(newCounter);
                counter = 1 + sequence;
            } else {
                counter = 1 + salesCounter.getLastNo();
            }
        } else if (salesCounter != null) {
            counter = 1 + salesCounter.getLastNo();
        }
        String sequenceNo = slashFormat.format(counter);
        return prefix + String.valueOf(year) + twoDigitFormat.format(month) + twoDigitFormat.format(day) + sequenceNo;
    }

    /**
     * Must run after setContentView, because each lookup searches the inflated layout.
     */
    void initViews() {
        docDateText = (TextView) findViewById(R.id.docdate);
        docNumText = (TextView) findViewById(R.id.docnum);
        currencyText = (TextView) findViewById(R.id.currency);
        totalAmountText = (TextView) findViewById(R.id.total_amount);
        totalQuantityText = (TextView) findViewById(R.id.total_quantity);
        discountTotalLayout = (LinearLayout) findViewById(R.id.layout_discount_total);
        discountTotalText = (TextView) findViewById(R.id.txt_discount_total);
        serviceChargeLayout = (LinearLayout) findViewById(R.id.layout_service_charge);
        serviceChargeTaxLayout = (LinearLayout) findViewById(R.id.layout_service_charge_tax);
        serviceChargeText = (TextView) findViewById(R.id.total_service_charge);
        serviceChargeTaxText = (TextView) findViewById(R.id.total_service_charge_tax);
        salesmanText = (TextView) findViewById(R.id.salesman);
        createSalesButton = (Button) findViewById(R.id.create_sales);
        orderLinesList = (ListView) findViewById(R.id.order_lines_list);
        orderLinesList.setItemsCanFocus(false);
        orderLinesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // emptyText is never assigned in this class, so this passes null.
        orderLinesList.setEmptyView(emptyText);
        orderLinesList.setLongClickable(true);
        // Taps on the create button reach onClick, which filters them by view id.
        createSalesButton.setOnClickListener(this);
        partnerText = (TextView) findViewById(R.id.partner);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.create_sales) {
            // elapsedRealtime is monotonic, so changing the wall clock cannot defeat this 2-second
            // debounce.
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            createSalesFromOrder();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_order_review);
        initViews();
        app = (iReapApplication) getApplication();
        dataManager = AppDatabase.getInstance(this);
        initProgressDialog();
        Bundle extras = getIntent().getExtras();
        // Without extras, or without the "sales_order_id" key, the activity finishes and no view
        // is filled.
        if (extras != null) {
            if (extras.containsKey("sales_order_id")) {
                salesOrder = dataManager.salesOrderDao.findById(extras.getInt("sales_order_id"));
                if (salesOrder.getPartner() != null) {
                    partnerText.setText(salesOrder.getPartner().getName());
                } else {
                    partnerText.setText("-");
                }

                if (salesOrder.getDiscTotal() != 0) {
                    discountTotalLayout.setVisibility(View.VISIBLE);
                } else {
                    discountTotalLayout.setVisibility(View.GONE);

                }
                // The discount is shown as a minus sign, then the currency code, a space and the
                // formatted amount.
                discountTotalText.setText("-"+app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getDiscTotal()));
                if (salesOrder.getDiscTotal() == 0) {
                    discountTotalLayout.setVisibility(View.GONE);
                } else {
                    discountTotalLayout.setVisibility(View.VISIBLE);
                }

                serviceChargeText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getServiceCharge()));
                serviceChargeTaxText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getServiceChargeTax()));
                if (salesOrder.getServiceCharge() != 0) {
                    serviceChargeLayout.setVisibility(View.VISIBLE);
                } else {
                    serviceChargeLayout.setVisibility(View.GONE);
                }
                // The service charge and its tax each have their own row, hidden when the amount
                // is exactly zero.
                if (salesOrder.getServiceChargeTax() != 0) {
                    serviceChargeTaxLayout.setVisibility(View.VISIBLE);
                } else {
                    serviceChargeTaxLayout.setVisibility(View.GONE);
                }
                salesmanText.setText(salesOrder.getSalesman().getFullName());
                docDateText.setText(dateFormat.format(salesOrder.getDocDate()));
                docNumText.setText(salesOrder.getDocNum());
                // The total quantity appears in parentheses, for example "(12)", formatted with
                // the application's quantity format.
                totalQuantityText.setText(String.format("(%s)", app.getQuantityFormat().format(salesOrder.getTotalQuantity())));
                currencyText.setText(app.getCurrencyCode());
                totalAmountText.setText(app.getAmountFormat().format(salesOrder.getTotalAmount()));
                linesAdapter = new SalesOrderReviewAdapter(this, app);
                orderLinesList.setAdapter(linesAdapter);
                // The adapter is attached to the list first and then filled with the order's
                // lines.
                linesAdapter.addLines(salesOrder.getLines());
            } else {
                finish();
            }
        } else {
            finish();
        }
        // Runs even after finish(). Looking the fragment up by tag first means a fragment already
        // attached under "ShareToPDFA4" is reused instead of a second one being added;
        // shareAsPdfA4 finds it by the same tag.
        SalesOrderPdfFragment pdfRetainFragment = (SalesOrderPdfFragment) getFragmentManager().findFragmentByTag("ShareToPDFA4");
        if (pdfRetainFragment == null) {
            pdfRetainFragment = new SalesOrderPdfFragment();
            getFragmentManager().beginTransaction().add(pdfRetainFragment, "ShareToPDFA4").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sales_order_view, menu);
        // Menu item 2, counted by its position in R.menu.sales_order_view, is visible only for
        // status "NEW"; every other status hides it.
        if (salesOrder.getStatus().equals("NEW")) {
            menu.getItem(2).setVisible(true);
        } else if (salesOrder.getStatus().equals("COMPLETE")) {
            menu.getItem(2).setVisible(false);
        } else if (salesOrder.getStatus().equals("DELETED")) {
            menu.getItem(2).setVisible(false);
        } else {
            menu.getItem(2).setVisible(false);
        }
        // A loaded salesman device hides item 2 whatever the order status.
        if (app.loadSalesmanDevice() != null) {
            menu.getItem(2).setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            // Uses the shared 3-second debounce; a suppressed tap still reports the item as
            // handled.
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 3000) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Once the user confirms, the order is marked deleted, a sync for specific
                        // transactions is started and the screen goes back. A failure there is
                        // only printed, and the screen stays.
                        dataManager.salesOrderDao.markDeleted(salesOrder);
                        Intent intent = new Intent(SalesOrderReviewActivity.this, SynchronizationService.class);
                        intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                        startService(intent);
                        onBackPressed();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            // The confirmation text includes the order's document number.
            AppUtils.showConfirm(this, getResources().getString(R.string.warning_msg_sales_order_deleted, salesOrder.getDocNum()),
                    confirmListener, cancelListener);
        } else if (id == R.id.action_reprint) {
            if ((SystemClock.elapsedRealtime() - lastClickTime) < 3000) {
                return true;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // Checks permissions here and again inside printReceipt; a missing one stops the
            // reprint until the user taps again.
            if (!isBluetoothConnectGranted()) {
                requestBluetoothConnectPermission();
                return true;
            }
            if (!isReadMediaGranted()) {
                requestReadMediaPermission();
                return true;
            }
            // An unsupported Epson architecture only shows a warning, and printReceipt still runs.
            if (app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
                if (!ApiUrls.isEpsonArchSupported()) {
                    Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                }
            } else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                if (!ApiUrls.isEpsonArchSupported()) {
                    Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                }
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    bluetoothDevice = null;
                    // A paired device must match the configured name, ignoring case. When a
                    // Bluetooth address is also configured, it must match too; otherwise the first
                    // device with that name is used. Example: two paired printers with the same
                    // name and a configured address means only the one with that address is
                    // chosen.
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() != null && !app.getPrinterBluetoothAddress().isEmpty()) {
                                if (app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    bluetoothDevice = device;
                                    break;
                                }
                            } else {
                                bluetoothDevice = device;
                                break;
                            }
                        }
                    }
                    if (bluetoothDevice == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent enableBluetooth = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(enableBluetooth, 1);
                }
            } else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel()) && !app.getPrinterBluetoothName().isEmpty()) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    P25Session session = P25Session.getInstance();
                    if (!session.isConnected()) {
                        // An empty address means no device with that name was found, which is
                        // reported instead of opening a session.
                        String printerAddress = "";
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                printerAddress = device.getAddress();
                                break;
                            }
                        }
                        if (!printerAddress.isEmpty()) {
                            boolean connected = session.openSession(printerAddress);
                            if (!connected) {
                                Toast.makeText(this, R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, getResources().getString(R.string.bluetooth_printer_notfound) + ": " + app.getPrinterBluetoothName(), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Intent enableBluetooth = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
                    startActivityForResult(enableBluetooth, 1);
                }
            }
            // These models look up the paired device the same way, with an empty configured
            // address treated like a null one.
            if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())
                    || "Sunmi V2".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())
                    || "VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())
                    || "Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    // Cleared before the search so a device from an earlier reprint does not
                    // remain selected.
                    bluetoothDevice = null;
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                bluetoothDevice = device;
                                break;
                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                bluetoothDevice = device;
                                break;
                            }
                        }
                    }
                    if (bluetoothDevice == null) {
                        Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Same request as the literal intent action used elsewhere in this class.
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBluetooth, 1);
                }
            }
            // Reached for every model, even when no device was found or Bluetooth was off;
            // printReceipt decides what to do from there.
            printReceipt();
        } else if (id == R.id.action_share) {
            FragmentManager fm = getSupportFragmentManager();
            // The sheet calls back shareAsText, shareAsPdf or shareAsPdfA4 through
            // ShareOptionsListener.
            ShareOptionsSheet dialog = new ShareOptionsSheet(this, true);
            dialog.show(fm, "bottom sheet");
        }

        // Every item, handled or not, also goes through the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == REQUEST_CODE_BLUETOOTH) {
            // The result of this check is not used and printing is not resumed, so a grant takes
            // effect on the next reprint.
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void shareAsPdf() {
        User pic = dataManager.userDao.getUserByEmail(salesOrder.getCreateBy(), false);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("application/pdf");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.text_share_sales_order, salesOrder.getDocNum()));
        ReceiptPrinter2 printer = new ReceiptPrinter2(salesOrder, app, this);
        printer.setUser(pic);
        String shareText = printer.salesOrderText(PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", ""));
        // The name comes from the document number, so sharing the same order again reuses the
        // file; createNewFile returns false when it exists, and the output stream truncates it.
        File downloadedFile = new File(getCacheDir() + "/" + salesOrder.getDocNum() + ".pdf");
        try {
            downloadedFile.createNewFile();
            // A failure to create or write the file shows its message, and nothing is shared.
            try {
                FileOutputStream pdfOut = new FileOutputStream(downloadedFile);
                try {
                    // ISO-8859-1 has one byte per character; String.getBytes replaces characters
                    // outside that set with '?'.
                    pdfOut.write(shareText.getBytes("ISO-8859-1"));
                } finally {
                    // Closing in finally releases the file even if the write throws; that
                    // IOException is caught by the outer handler.
                    pdfOut.close();
                }
            } catch (FileNotFoundException e) {
                Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (IOException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<Uri> files = new ArrayList<>();
        // FileProvider serves the file under the authority packageName + ".provider", and it
        // throws if that provider's configured paths do not cover the cache file.
        Uri pdfLink = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", downloadedFile);
        files.add(pdfLink);
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        // Lets the app chosen from the chooser read the content URI.
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_sales_order_via)));
    }


    @Override
    public void shareAsText() {
        User pic = dataManager.userDao.getUserByEmail(salesOrder.getCreateBy(), false);
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.text_share_sales_order, salesOrder.getDocNum()));
        ReceiptPrinter2 printer = new ReceiptPrinter2(salesOrder, app, this);
        printer.setUser(pic);
        String shareText = printer.salesOrderPlainText();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_sales_order_via)));
    }

    @Override
    public boolean onNavigateUp() {
        onBackPressed();
        return false;
    }

    @Override
    public void shareAsPdfA4(TransferEvent event) {
        SalesOrderPdfFragment pdfRetainFragment = (SalesOrderPdfFragment) getFragmentManager().findFragmentByTag("ShareToPDFA4");
        if (pdfRetainFragment != null) {
            if (!pdfRetainFragment.isRunning()) {
                SalesOrder thisOrder = salesOrder;
                User pic = dataManager.userDao.getUserByEmail(thisOrder.getCreateBy(), false);
                String pathLogo = PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", "");
                try {
                    // The fragment receives the order, this listener, the creator user and the
                    // logo path; an exception thrown when starting shows its message.
                    pdfRetainFragment.startGeneration(thisOrder, this, pic, pathLogo);
                } catch (Exception e) {
                    Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onPdfStarted() {
        showProgress();
    }

    @Override
    public void onPdfReady(File pdf) {
        // The spinner is dismissed before sharing, so it closes even when building the intent
        // fails.
        dismissProgress();
        try {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            sharingIntent.setType("application/pdf");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.text_share_sales_order, salesOrder.getDocNum()));
            ArrayList<Uri> files = new ArrayList<>();
            Uri pdfLink = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pdf);
            files.add(pdfLink);
            sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.text_share_sales_order_via)));
        } catch (Exception e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPdfError(String message) {
        dismissProgress();
        // Replaces the spinner with the error message and a single button that only closes the
        // dialog.
        AppUtils.showMessageWithButton(this, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * The null and isShowing checks make repeated or early calls harmless.
     */
    public void showProgress() {
        if (progressDialog != null) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Not cancelable, so back presses and outside touches cannot close it; only dismissProgress
     * does. The title feature is removed before the dialog is ever shown.
     */
    public void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }
}
