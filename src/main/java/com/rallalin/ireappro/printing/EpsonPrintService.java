/*
 * Drives one Epson ePOS2 print job per service start, either over TCP to the configured address
 * or, for the P20 Bluetooth model, to a matching paired device. The single jobs thread takes each
 * start in turn. It copies the start's extras into fields, creates a Printer, and has printByType
 * queue the document's commands. Then connectPrinter and sendPrintJob open a transaction and send
 * them. The printer's answer arrives in onPtrReceive, which ends the transaction, disconnects,
 * releases the Printer and calls finishJob. Each failure the code checks before that point calls
 * finishJob itself, so the next queued start can run.
 */
package com.rallalin.ireappro.printing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.epson.epos2.printer.PrinterStatusInfo;
import com.epson.epos2.printer.ReceiveListener;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import app.ui.ApiUrls;
import app.ui.AppDatabase;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.print.PrinterMessages;
import app.print.EposReceiptPrinter;
import app.print.GoodReceiptPrinter5;
import app.print.EpsonGoodIssuePrinter;
import app.print.EposReceiptPrinter3;
import app.print.QrisBillPrinter;
import app.print.ReceiptPrinter8;
import app.print.TeamReportPrinter;
import app.print.SalesOrderPrinter3;
import app.print.StockRequestPrinter7;
import app.print.TransferInEpsonPrinter;
import app.print.EpsonTransferOutPrinter;

/**
 * Prints one document per start on an Epson printer through the ePOS2 SDK. Each start's job runs
 * on a worker thread once the job before it has been closed: it stores the job parameters in
 * fields, builds the commands, connects and sends them. The SDK's receive callback then closes the
 * connection and stops the service, unless it has been started again. Fields keep their values
 * between starts, so a start whose extras omit a key reuses the previous job's value.
 */
public class EpsonPrintService extends Service implements ReceiveListener {

    /**
     * Declares no methods, so a client that binds gets a connection but nothing to call on it.
     */
    public class EpsonBinder extends Binder {
    }

    private static final String TAG = EpsonPrintService.class.getSimpleName();

    private EpsonBinder binder = new EpsonBinder();

    /**
     * Set by initializePrinter and cleared by releasePrinter. connectPrinter, printByType,
     * sendPrintJob, endAndClose and releasePrinter all return early while it is null, so a
     * released Printer cannot be sent to or closed a second time.
     */
    private Printer printer = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Assigned in the Bluetooth branch of onStartCommand when a paired device matches, and read by
     * connectPrinter to build the BT: target.
     */
    private BluetoothDevice bluetoothDevice = null;
    private iReapApplication app;
    private AppDatabase repository;
    private boolean isCopy = false;
    /**
     * Chooses the document in printByType: 1 to 10 each pick a specific printer class, and any
     * other value, including the default 0, prints the sales receipt.
     */
    private int objType = 0;
    /**
     * Used only by type 1 and the default sales receipt; the other types do not read it.
     */
    private int numCopies = 1;
    private boolean showPrice = true;

    /**
     * Read only by the type 8 team report. Both start as the service's creation time and change
     * only when a start's date extra parses.
     */
    private Date startDate = new Date();
    private Date endDate = new Date();
    /**
     * Read only by type 9, where qrCode becomes the QR data and transactionId its caption.
     */
    private String qrCode, transactionId;

    // Runs the starts' jobs one after another, in the order of the starts. Each job holds
    // jobLock from the reading of its extras until its printer is closed.
    private final ExecutorService jobs = Executors.newSingleThreadExecutor();
    private final Semaphore jobLock = new Semaphore(1);
    /**
     * The startId of the job holding jobLock. It is written right after the lock is taken and read
     * by finishJob.
     */
    private int jobStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        app = (iReapApplication) getApplication();
        repository = AppDatabase.getInstance(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown still runs the jobs already queued but refuses new ones.
        jobs.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Opens the connection and starts a transaction. It needs an initialized printer. For the
     * Bluetooth model it also needs bluetoothDevice, which only the Bluetooth branch of
     * onStartCommand sets. Returns false when connect or beginTransaction fails.
     */
    private boolean connectPrinter() {
        boolean isBeginTransaction = false;
        if (printer == null) {
            return false;
        }
        try {
            // Any model other than the P20 Bluetooth gets the configured printer address prefixed
            // with TCP:. The Bluetooth model gets BT: and the matched device's hardware address.
            String target = !("EPSON P20 Bluetooth".equals(app.getPrinterModel())) ?
                    "TCP:" + app.getPrinterAddress() :
                    "BT:" + bluetoothDevice.getAddress();
            Log.d(TAG, "connect string: " + target);
            printer.connect(target, Printer.PARAM_DEFAULT);
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "connect", this));
            return false;
        }
        try {
            printer.beginTransaction();
            isBeginTransaction = true;
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "beginTransaction", this));
        }
        // A connection with no transaction is closed here because the caller only releases the
        // Printer and would otherwise leave it connected. False is returned whether or not
        // disconnect succeeds.
        if (!isBeginTransaction) {
            try {
                printer.disconnect();
            }
            catch (Epos2Exception ignored) {
                return false;
            }
            return false;
        }
        return true;
    }

    /**
     * Queues the chosen document's commands in the Printer's buffer and returns that printer
     * class's result; nothing reaches the device until sendPrintJob. Type 10 prints the pending
     * sales order's creator as salesman, and the default prints the pending sale's creator as
     * cashier, each looked up by email in the user table.
     */
    private boolean printByType() {
        if (printer == null) {
            return false;
        }

        if (objType == 1) {
            EposReceiptPrinter3 receipt = new EposReceiptPrinter3(printer, app);
            receipt.setStaff(app.getLoggedInUser());
            return receipt.printCopies(numCopies);
        }
        else if (objType == 2) {
            EposReceiptPrinter receipt = new EposReceiptPrinter(printer, app);
            return receipt.printReceipt();
        }
        else if (objType == 3) {
            EpsonGoodIssuePrinter goodIssue = new EpsonGoodIssuePrinter(printer, app);
            return goodIssue.printGoodIssue();
        }
        else if (objType == 4) {
            GoodReceiptPrinter5 grn = new GoodReceiptPrinter5(printer, app);
            return grn.print();
        }
        else if (objType == 5) {
            StockRequestPrinter7 request = new StockRequestPrinter7(printer, app);
            return request.print();

        }
        else if (objType == 6) {
            EpsonTransferOutPrinter transfer = new EpsonTransferOutPrinter(printer, app);
            return transfer.printTransferOut();
        }
        else if (objType == 7) {
            TransferInEpsonPrinter transfer = new TransferInEpsonPrinter(printer, app);
            return transfer.print();
        }
        else if (objType == 8) {
            TeamReportPrinter teamReport = new TeamReportPrinter(printer, app, startDate, endDate);
            return teamReport.printReport();
        }
        else if (objType == 9) {
            QrisBillPrinter receipt = new QrisBillPrinter(printer, app);
            receipt.setQrData(qrCode);
            receipt.setQrCaption(transactionId);
            return receipt.print();
        }
        else if (objType == 10) {
            User cashier = repository.userDao.getUserByEmail(app.getPendingSalesOrder().getCreateBy(), false);
            SalesOrderPrinter3 receipt = new SalesOrderPrinter3(printer, app);
            receipt.setDetailed(showPrice);
            receipt.setSalesman(cashier);
            // The logo path is set only when printing the logo is enabled. An unset
            // preference gives an empty path.
            if (app.getPrintLogo()) {
                String logo = PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", "");
                receipt.setLogoPath(logo);
            }
            // Type 10 prints exactly one copy, whatever numCopies holds.
            return receipt.printCopies(1);
        }
        else {
            // Reached for objType 0 and for any value outside 1 to 10.
            User cashier = repository.userDao.getUserByEmail(app.getPendingSales().getCreateBy(), false);
            ReceiptPrinter8 receipt = new ReceiptPrinter8(printer, app);
            receipt.setCopy(isCopy);
            receipt.setDetailed(showPrice);
            receipt.setCashier(cashier);
            if (app.getPrintLogo()) {
                String logo = PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", "");
                receipt.setLogoPath(logo);
            }
            return receipt.printReceipt(numCopies);
        }
    }

    /**
     * Runs after the printer has reported the job. A failure in endTransaction or disconnect is
     * broadcast but does not stop the next step, so releasePrinter is reached even when both
     * throw.
     */
    private void endAndClose() {
        if (printer == null) {
            return;
        }
        try {
            printer.endTransaction();
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "endTransaction", this));
        }
        try {
            printer.disconnect();
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "disconnect", this));
        }
        releasePrinter();
    }

    private void releasePrinter() {
        if (printer == null) {
            return;
        }

        // Drops queued commands and detaches this listener before forgetting the Printer, so that
        // object no longer calls back into the service.
        printer.clearCommandBuffer();
        printer.setReceiveEventListener(null);
        printer = null;
    }

    /**
     * Looks up the ePOS2 series for the configured model through ApiUrls and creates the Printer
     * with this service as its receive listener. If the lookup yields null, unboxing it into the
     * int throws, and the catch reports that like a constructor failure.
     */
    private boolean initializePrinter() {
        try {
            int type = ApiUrls.getPrinterSeries().get(app.getPrinterModel());
            printer = new Printer(type, Printer.MODEL_ANK, this);
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "initializeObject", this));
            return false;
        }

        printer.setReceiveEventListener(this);
        return true;
    }

    /**
     * True only when a status exists and neither its connection flag nor its online flag is FALSE.
     * For example, a printer that is connected but reports offline gives false.
     */
    private boolean isOnline(PrinterStatusInfo status) {
        if (status == null) {
            return false;
        }
        if (status.getConnection() == Printer.FALSE) {
            return false;
        }
        if (status.getOnline() == Printer.FALSE) {
            return false;
        }
        return true;
    }

    /**
     * Connects, broadcasts any warnings from the current status, checks that the printer is
     * online, then sends the queued commands. A true result leaves the connection and transaction
     * open for onPtrReceive to close. Each false result after connecting has already disconnected,
     * and the caller then releases the Printer.
     */
    private boolean sendPrintJob() {
        if (printer == null) {
            return false;
        }

        if (!connectPrinter()) {
            return false;
        }

        PrinterStatusInfo status = printer.getStatus();
        broadcastStatus(PrinterMessages.describeWarnings(status, this));

        if (!isOnline(status)) {
            broadcastStatus(PrinterMessages.describeErrors(status, this));
            // A failed disconnect is ignored here because the caller releases the Printer right
            // after.
            try {
                printer.disconnect();
            }
            catch (Exception ex) {
            }
            return false;
        }

        try {
            printer.sendData(Printer.PARAM_DEFAULT);
        }
        catch (Exception e) {
            broadcastStatus(PrinterMessages.describeException(e, "sendData", this));
            try {
                printer.disconnect();
            }
            catch (Exception ignored) {
            }
            return false;
        }

        return true;
    }

    /**
     * Ends the current job: lets the next start's job run, then stops the service unless it has
     * been started again since this job's start.
     */
    private void finishJob() {
        // The id is copied before the release because, once jobLock is free, the next job can
        // overwrite jobStartId with its own start's id.
        int startId = jobStartId;
        jobLock.release();
        stopSelf(startId);
    }

    /**
     * Sends the text as the PrintInfo extra of a local broadcast on the PrintFilter action. Null
     * or empty text is logged but not sent, so callers can pass descriptions that may come back
     * empty.
     */
    private void broadcastStatus(String info) {
        Log.d(TAG, "sending: " + info);
        if (info == null || info.isEmpty()) {
            return;
        }
        Intent fil = new Intent("com.rallalin.ireappro.PrintFilter");
        fil.putExtra("PrintInfo", info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(fil);
    }

    @Override
    public void onPtrReceive(Printer printer, int code, PrinterStatusInfo status, String printJobId) {
        // Errors in the final status are reported before the connection is closed.
        broadcastStatus(PrinterMessages.describeErrors(status, this));

        // Closing runs on a new thread so this SDK callback returns without waiting for
        // endTransaction and disconnect on the same Printer.
        new Thread(new Runnable() {
            public void run() {
                endAndClose();
                finishJob();
            }
        }).start();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // onStartCommand returns at once; the job runs later on the jobs thread, after all earlier
        // starts' jobs.
        jobs.execute(new Runnable() {
            public void run() {
                // One job at a time: this start's extras are read, and its printer made, only
                // once the job before it has been closed.
                jobLock.acquireUninterruptibly();
                // From here until finishJob, the fields belong to this job. When sending succeeds,
                // run returns still holding the lock, so the jobs thread blocks at the next
                // acquire until onPtrReceive finishes this job.
                jobStartId = startId;
                if (intent != null) {
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // With a bundle present, these four fall back to their defaults when their
                        // keys are absent. With no intent or no bundle, every field keeps the
                        // previous job's value.
                        isCopy = bundle.getBoolean("PrintServiceIsCopy", false);
                        objType = bundle.getInt("PrintServiceObjType", 0);
                        numCopies = bundle.getInt("PrintServiceNumCopy", 1);
                        showPrice = bundle.getBoolean("ShowPrice", true);

                        // A missing date arrives as an empty string, which parse rejects with
                        // ParseException, so startDate keeps its previous value; endDate behaves
                        // the same way below.
                        String strStartDate = bundle.getString("StartDate", "");
                        try {
                            startDate = app.getDateFormat().parse(strStartDate);
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }
                        String strEndDate = bundle.getString("EndDate", "");
                        try {
                            endDate = app.getDateFormat().parse(strEndDate);
                        }
                        catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // trxID and qrCode change only when their keys are present, so a start
                        // without them keeps the previous job's values.
                        if (bundle.containsKey("trxID")) {
                            transactionId = bundle.getString("trxID");
                        }
                        if (bundle.containsKey("qrCode")) {
                            qrCode = bundle.getString("qrCode");
                        }
                    }
                }
                if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                    Log.d(TAG, "INITIALIZE BLUETOOTH");
                    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        // Takes the first paired device whose name equals the configured name,
                        // ignoring case. With no configured address the name alone decides;
                        // otherwise the address must match too, which tells apart two paired
                        // printers with the same name.
                        for (BluetoothDevice device: pairedDevices) {
                            String name = app.getPrinterBluetoothName();
                            if (!name.equalsIgnoreCase(device.getName())) {
                                continue;
                            }

                            if (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty()) {
                                bluetoothDevice = device;
                                break;
                            }
                            if (app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                bluetoothDevice = device;
                                break;
                            }
                        }
                        // No match was found. No Printer exists yet, so only the error is reported
                        // and the lock freed.
                        if (bluetoothDevice == null) {
                            broadcastStatus(getString(R.string.error_epson_printer_na));
                            finishJob();
                        }
                        else {
                            if (!initializePrinter()) {
                                finishJob();
                                return;
                            }
                            if (!printByType()) {
                                // A Printer already exists when printByType or sendPrintJob fails,
                                // so it is released before the lock is freed.
                                releasePrinter();
                                finishJob();
                                return;
                            }
                            // On success the job is not finished here; onPtrReceive finishes it
                            // once the printer reports.
                            if (!sendPrintJob()) {
                                releasePrinter();
                                finishJob();
                                return;
                            }
                        }
                    }
                    else {
                        broadcastStatus(getString(R.string.error_bluetooth_na));
                        finishJob();
                    }
                }
                else {
                    Log.d(TAG, "INITIALIZE NETWORK");
                    if (!initializePrinter()) {
                        finishJob();
                        return;
                    }
                    if (!printByType()) {
                        releasePrinter();
                        finishJob();
                        return;
                    }
                    if (!sendPrintJob()) {
                        releasePrinter();
                        finishJob();
                    }
                }
            }
        });
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service just to deliver a null intent.
        return Service.START_NOT_STICKY;
    }
}
