/*
 * Prints one document per start on a Panda Bluetooth printer. onCreate binds PosprinterService,
 * and the connection callback does each job's work: it stores the returned binder in the static
 * printerBinder, finds the paired printer for the Panda model, and calls startPrinting.
 * startPrinting chains asynchronous steps: it connects over Bluetooth, writes one opening command,
 * then hands printerBinder to the document printer chosen by objType. Job fields are read only at
 * that last step, so they hold whatever the latest start stored. Failures before a document
 * printer runs call stopSelf with no id, and onDestroy disconnects the printer and unbinds.
 */
package com.rallalin.ireappro.printing;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.User;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

import app.ui.AppDatabase;

import net.posprinter.service.PosprinterService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bluetooth2.EposPrinter;
import bluetooth2.PrintCallbacks;

import escpos.EscPosCommands;

import app.print.ReceiptPrinter3;
import app.print.ReceiptPrinter5;
import app.print.EposGoodReceiptPrinter;
import app.print.EposIssuePrinter;
import app.print.HoldReceiptPrinter;
import app.print.EposReceiptJob;
import app.print.SalesByTeamReceipt;
import app.print.ReceiptPrinter13;
import app.print.StockRequestPrinter5;
import app.print.TransferInEposPrinter;
import app.print.EposTransferOutPrinter2;
import app.print.PrintCallback;

/**
 * Prints one document per start on a Panda Bluetooth printer through a bound PosprinterService.
 * onStartCommand stores the job parameters, and printing begins when the binding connects, or at
 * once when it is already connected.
 * The document printers get this service as their PrintCallback, so their completion or failure is
 * what stops it.
 */
public class PandaPrinterService extends Service implements PrintCallback {

    private static final String TAG = PandaPrinterService.class.getSimpleName();

    /**
     * Static, so every instance shares it. It is set in onServiceConnected and passed back into
     * that callback by onStartCommand once connected.
     */
    public static EposPrinter printerBinder;
    private iReapApplication app;
    private AppDatabase repository;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private boolean isCopy = false;
    private int objType = 0;
    private int numCopies = 1;
    private boolean showPrice = true;
    private Date startDate = new Date();
    private Date endDate = new Date();
    private String qrCode, trxID;
    /**
     * Set by the first binding callback and never cleared. After that, onStartCommand replays the
     * callback itself.
     */
    private boolean connected = false;
    /**
     * Id of the most recent start, passed to stopSelf by onComplete and onFailure.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service; it is used only through
        // starts.
        return null;
    }

    private void broadcastStatus(String info) {
        Log.d(TAG, "sending: " + info);
        if (info == null || info.isEmpty()) {
            return;
        }
        Intent fil = new Intent("com.rallalin.ireappro.PrintFilter");
        fil.putExtra("PrintInfo", info);
        LocalBroadcastManager.getInstance(this).sendBroadcast(fil);
    }

    /**
     * Called by the document printer when it finishes. It waits five seconds on the calling thread
     * before reporting success and stopping.
     */
    @Override
    public void onComplete() {
        try {
            Thread.sleep(5000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        broadcastStatus("Print Success");
        stopSelf(lastStartId);
    }

    /**
     * Same five-second wait and stop as onComplete, but reports failure.
     */
    @Override
    public void onFailure() {
        try {
            Thread.sleep(5000);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        broadcastStatus("Print Failed");
        stopSelf(lastStartId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (iReapApplication) getApplication();
        repository = AppDatabase.getInstance(this);
        bluetoothAdapter = null;
        bluetoothDevice = null;
        // BIND_AUTO_CREATE creates PosprinterService if needed. No job can print before this
        // binding's onServiceConnected arrives.
        bindService(new Intent(this, PosprinterService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The printer is disconnected before unbinding, and both outcomes are only logged.
        printerBinder.disconnect(new PrintCallbacks() {
            @Override
            public void onSuccess() {
                Log.e("disconnect", "binder disconnect ");
            }

            @Override
            public void onFailure() {
                Log.e("disconnect", "binder disconnect failed");
            }
        });
        unbindService(connection);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // With a bundle present, these four take their defaults when their keys are
                // absent. With a null intent or bundle, all fields keep the previous start's
                // values.
                isCopy = bundle.getBoolean("PrintServiceIsCopy", false);
                objType = bundle.getInt("PrintServiceObjType", 0);
                numCopies = bundle.getInt("PrintServiceNumCopy", 1);
                showPrice = bundle.getBoolean("ShowPrice", true);

                // An absent date yields an empty string, whose parse throws ParseException, so the
                // previous date is kept; at first that is the creation time.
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
                // Each keeps the previous start's value unless its key is present.
                if (bundle.containsKey("trxID")) {
                    trxID = bundle.getString("trxID");
                }
                if (bundle.containsKey("qrCode")) {
                    qrCode = bundle.getString("qrCode");
                }
            }
        }
        // When already bound, the callback is called directly with the stored binder, which
        // repeats the device lookup and starts this job. Before the first connection, the real
        // callback starts it when it arrives.
        if (connected) {
            connection.onServiceConnected(null, printerBinder);
        }
        return Service.START_NOT_STICKY;
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e("disbinder", "disconnected");
        }

        @Override
        public void onServiceConnected(ComponentName arg0, IBinder service) {
            // The bound service's binder is cast to EposPrinter, the interface used for connect,
            // write and disconnect.
            printerBinder = (EposPrinter) service;
            connected = true;
            Log.e("binder", "connected");
            // Only the Panda PRJ-80AT-BT-v2 model looks for a device and prints; for any other
            // model this callback prints nothing.
            if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                Log.d(TAG, "INITIALIZE BLUETOOTH");
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    // Uses the same matching as the Epson service: the first paired device whose
                    // name matches ignoring case, and whose address also matches when one is
                    // configured.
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
                    // A found device starts the connect chain. Otherwise the error is reported and
                    // the service is stopped with no start id.
                    if (bluetoothDevice != null) {
                        startPrinting();
                    }
                    else {
                        broadcastStatus(getString(R.string.error_epson_printer_na));
                        stopSelf();
                    }
                }
                else {
                    broadcastStatus(getString(R.string.error_bluetooth_na));
                    stopSelf();
                }
            }
        }
    };

    /**
     * Each step runs from the previous step's success callback, so the document is built only
     * after both the connection and the opening write succeed. A failure at either step broadcasts
     * Error and calls stopSelf with no id.
     */
    private void startPrinting() {
        // Connect to the paired printer, send an initial command, then print by object type
        printerBinder.connectBluetooth(bluetoothDevice.getAddress(), new PrintCallbacks() {
            @Override
            public void onFailure() {
                broadcastStatus("Error");
                stopSelf();
            }

            @Override
            public void onSuccess() {
                printerBinder.write(EscPosCommands.build(31), new PrintCallbacks() {
                    @Override
                    public void onFailure() {
                        broadcastStatus("Error");
                        stopSelf();
                    }

                    @Override
                    public void onSuccess() {
                        Log.e("write", "binder write ");
                        // Each document printer gets printerBinder, numCopies and this service as
                        // its callback. Type 8 also gets the report dates, and type 9 gets the QR
                        // data and the transaction id.
                        if (objType == 1) {
                            HoldReceiptPrinter receipt = new HoldReceiptPrinter(app, PandaPrinterService.this);
                            receipt.setUser(app.getLoggedInUser());
                            receipt.printHoldOrder(printerBinder, numCopies);
                        }
                        else if (objType == 2) {
                            ReceiptPrinter5 receipt = new ReceiptPrinter5(app, PandaPrinterService.this);
                            receipt.printReceipt(printerBinder, numCopies);
                        }
                        else if (objType == 3) {
                            EposIssuePrinter goodIssue = new EposIssuePrinter(app, PandaPrinterService.this);
                            goodIssue.printIssue(printerBinder, numCopies);
                        }
                        else if (objType == 4) {
                            EposGoodReceiptPrinter grn = new EposGoodReceiptPrinter(app, PandaPrinterService.this);
                            grn.printReceipt(printerBinder, numCopies);
                        }
                        else if (objType == 5) {
                            StockRequestPrinter5 request = new StockRequestPrinter5(app, PandaPrinterService.this);
                            request.print(printerBinder, numCopies);
                        }
                        else if (objType == 6) {
                            EposTransferOutPrinter2 request = new EposTransferOutPrinter2(app, PandaPrinterService.this);
                            request.print(printerBinder, numCopies);
                        }
                        else if (objType == 7) {
                            TransferInEposPrinter transfer = new TransferInEposPrinter(app, PandaPrinterService.this);
                            transfer.print(printerBinder, numCopies);
                        }
                        else if (objType == 8) {
                            SalesByTeamReceipt receipt = new SalesByTeamReceipt(app, startDate, endDate, PandaPrinterService.this);
                            receipt.printReport(printerBinder, numCopies);
                        }
                        else if (objType == 9) {
                            EposReceiptJob receipt = new EposReceiptJob(app, PandaPrinterService.this);
                            receipt.setImageData(qrCode);
                            receipt.setHeader(trxID);
                            receipt.printCopies(printerBinder, numCopies);
                        }
                        else if (objType == 10) {
                            ReceiptPrinter13 receipt = new ReceiptPrinter13(app, PandaPrinterService.this);
                            // The salesman is the user whose email matches the pending sales
                            // order's creator.
                            User cashier = repository.userDao.getUserByEmail(app.getPendingSalesOrder().getCreateBy(), false);
                            receipt.setSalesman(cashier);
                            receipt.setShowPrices(showPrice);
                            // Unlike the Epson service, the logo path is set whether or not logo
                            // printing is enabled; an unset preference gives an empty path.
                            String logo = PreferenceManager.getDefaultSharedPreferences(PandaPrinterService.this).getString("pathLogo", "");
                            receipt.setLogoPath(logo);
                            receipt.printReceipt(printerBinder, numCopies);
                        }
                        else {
                            User cashier = repository.userDao.getUserByEmail(app.getPendingSales().getCreateBy(), false);
                            ReceiptPrinter3 receipt = new ReceiptPrinter3(app, PandaPrinterService.this);
                            receipt.setCopy(isCopy);
                            receipt.setDetailed(showPrice);
                            receipt.setCashier(cashier);
                            String logo = PreferenceManager.getDefaultSharedPreferences(PandaPrinterService.this).getString("pathLogo", "");
                            receipt.setLogoPath(logo);
                            receipt.printReceipt(printerBinder, numCopies);
                        }
                    }
                });
            }
        });
    }

}
