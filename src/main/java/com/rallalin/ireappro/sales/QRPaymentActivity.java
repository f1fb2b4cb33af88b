/*
 * Takes a sale through payment by QR code. A helper fragment fetches a random code, which is
 * joined to the store id to make an order id; then a QR image and transaction id are requested,
 * and payment is confirmed by a status check or by a local broadcast. On success the sale gets a
 * Payment and is stored locally, or is first uploaded with a point redemption. Optional printing,
 * a reset of the application's current sale and the completion screen follow. loadingMode orders
 * these requests and picks what is retried. The order id, QR data and transaction id are mirrored
 * in the application object until the payment is abandoned.
 */
package com.rallalin.ireappro.sales;

import app.discount.CompletionListener;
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
import app.print.SalesPrintTask;
import app.rest.BaseActivity;
import app.rest.RestQrisFragment;
import app.rest.SalesUploadFragment;
import app.rest.TaggedFragment;
import app.ui.ActionListener;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.DialogHelper;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.EspayTransInfo;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrderMapping;
import com.rallalin.ireappro.model.SalesWithPointTransaction;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.BluetoothConnection;
import com.rallalin.ireappro.utils.CustomerJourneyService;
import com.rallalin.ireappro.utils.UsbReceiver;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import p25.P25Session;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;

/**
 * Acts as the callback target for its helper fragments and for the USB receiver. The code, QR and
 * status results handled below answer the requestCode, requestQr and requestStatus calls made on
 * the fragment tagged QRIS_FRAGMENT. Uploads come back in onSalesUploaded. QRCodeFragment calls
 * back through CompletionListener and ActionListener for status checks, retries, manual payment
 * and permission requests. All of these callbacks read and change the same fields, so a change to
 * how one of them treats loadingMode, isOnBack or the payment strings affects the others.
 */
public class QRPaymentActivity extends BaseActivity implements RestQrisFragment.QrisListener,
        CompletionListener, ActionListener, SalesUploadFragment.SalesCallback,
        TaggedFragment.TaggedListener, UsbReceiver.UsbPermissionListener {

    /**
     * Constant
     */
    private static final String TAG = "QRPaymentAct";
    /**
     * Tags used to find each fragment again after the activity is recreated. A tag must stay
     * unique and unchanged. Lookups cast the result to a fixed type, so reusing a tag for a
     * fragment of another type would throw ClassCastException.
     */
    private static final String QRIS_FRAGMENT = "QRIS_FRAGMENT";
    private static final String POINT_FRAGMENT = "PointPost";
    private static final String SALES_FRAGMENT = "SalesPost";
    private static final String CHILD_FRAGMENT = "ChildFragment";

    /**
     * Loading Mode
     */
    private static final int MODE_RANDOM_CODE = 0;
    /**
     * Values for loadingMode. MODE_RANDOM_CODE is the start state. onCodeResult moves to
     * MODE_QR_CODE. onCheckStatus and a back or up press with a QR on screen move to MODE_STATUS.
     * The mode picks the waiting message in onRequestStarted and onResume, and picks which request
     * onFailure and onResume repeat.
     */
    private static final int MODE_QR_CODE = 1;
    private static final int MODE_STATUS = 2;

    /**
     * Constant Key
     */
    private static final String CONSTANT_DOCNUM = "Constant_docnum";
    /**
     * Bundle keys written in onSaveInstanceState and read in onCreate. A value must be read back
     * under the same key, or the restored field comes back as null, zero or false.
     */
    private static final String CONSTANT_MODE_LOADING = "Constant_mode_loading";
    private static final String CONSTANT_QR_CODE = "Constant_qr_code";
    private static final String CONSTANT_ORDER_ID = "Constant_order_id";
    private static final String CONSTANT_TRX_ID = "Constant_trx_id";
    private static final String CONSTANT_IS_ON_BACK = "Constant_is_on_back";

    /**
     * Request codes for the permission dialogs. Only bluetoothPermissionRequest is tested in
     * onRequestPermissionsResult; a storage result falls through to the superclass.
     */
    private static int storagePermissionRequest = 2;
    private static int bluetoothPermissionRequest = 1;
    /**
     * The single spinner dialog, created in onCreate. Its message changes with the loading mode,
     * and each result callback dismisses it. While it is showing, the payment broadcast receiver
     * ignores notices.
     */
    private ProgressDialog progressDialog3;

    /**
     * Document number the sale had when the screen opened. onCodeResult overwrites the sale's
     * number with the order id, and the exit dialogs and manual payment put this value back on the
     * sale.
     */
    private String docNum;
    private iReapApplication app;
    private AppDatabase salesDb;
    private int loadingMode;
    /**
     * The random code joined to the store id with a dash. For example, code "AB12" and store 7
     * give "AB12-7". It is matched against broadcast order ids and written into the sale note on
     * success.
     */
    private String orderId;
    /**
     * QR image data from the last transaction result, empty until one arrives. Together with trxId
     * it decides whether back shows the exit warning or runs a status check, and whether the print
     * action does anything.
     */
    private String qrCode;
    /**
     * True when the running status request was started by a back or up press. onStatusResult then
     * offers to leave instead of only showing a message.
     */
    private boolean isOnBack;
    private String trxId;
    /**
     * Local receiver for payment notices. It is registered in onResume and removed in onDestroy.
     */
    private BroadcastReceiver paymentReceiver;
    private Sales sales;
    private PayMethod payMethod;
    /**
     * Copied from the child fragment in onPaymentSuccess and read by printOnSave. If no child
     * fragment is found, they keep the false and 0 set in onCreate.
     */
    private boolean autoPrint;
    private int numCopies;
    /**
     * Redeem entry built in onPaymentSuccess when loyalty points are used, and passed to the
     * upload fragment with the sale.
     */
    private PointTrx pointTrx;
    /**
     * The default adapter, which is null on devices without Bluetooth. Every Bluetooth print
     * branch checks it for null and for being enabled before using it.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * USB printer handles filled in by connectUsbDevice. usbDevice is stored even when no printer
     * interface or bulk endpoint is found, so the other three can stay null while usbDevice is
     * set.
     */
    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbEndpoint;

    /**
     * Defaults before onCreate runs. onCreate sets both fields again, from the sale or from the
     * saved bundle.
     */
    public QRPaymentActivity() {
        this.loadingMode = MODE_RANDOM_CODE;
        this.docNum = "";
    }

    /**
     * BLUETOOTH_CONNECT exists only from Android 12, so older versions count as granted.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Android 13 replaced broad storage reading with per-media permissions. So READ_MEDIA_IMAGES
     * is checked from API 33, and READ_EXTERNAL_STORAGE below it.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Asks for the same permission that hasStoragePermission checks, under
     * storagePermissionRequest. The answer is passed to the superclass by
     * onRequestPermissionsResult.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storagePermissionRequest);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionRequest);
        }
    }

    /**
     * Makes no version check itself. Both callers only reach it on API 31 and later, where
     * BLUETOOTH_CONNECT exists.
     */
    private void requestBluetoothPermission() {
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.BLUETOOTH_CONNECT }, bluetoothPermissionRequest);
    }

    @Override
    protected int getLayoutResId() {
        // The layout handed to BaseActivity; QRCodeFragment is added into its container view in
        // onCreate.
        return R.layout.activity_q_r_payment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The application object carries the current sale, the pay method, the printer settings
        // and the three mirrored payment strings between screens.
        app = (iReapApplication) getApplication();
        salesDb = AppDatabase.getInstance(this);

        PayMethod pm;
        // The sale and the secondary pay method are held by reference. So later setDocNum and
        // setNote calls change the application's own sale object.
        sales = app.getSales();
        pm = app.getSecondaryPayMethod();
        payMethod = pm;
        autoPrint = false;
        numCopies = 0;

        // getSyncStatus, getLastMessage and getOrganizationName hold the order id, the QR data and
        // the transaction id, as written in onCodeResult and onQrResult.
        orderId = app.getSyncStatus();
        qrCode = app.getLastMessage();
        trxId = app.getOrganizationName();

        // On first creation: start from the sale's own number, in random-code mode, with empty
        // payment strings, and add the visible fragment. On recreation the fragment manager
        // restores the fragments itself, so only the fields are read back from the bundle.
        if (savedInstanceState == null) {
            docNum = sales.getDocNum();
            loadingMode = MODE_RANDOM_CODE;

            orderId = "";
            qrCode = "";
            trxId = "";

            isOnBack = false;

            // Added under CHILD_FRAGMENT so that the activity can find it later for showQrCode,
            // showQrError, the waiting states and the copy settings.
            getFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, QRCodeFragment.newInstance(docNum), CHILD_FRAGMENT)
                    .commit();
        } else {
            docNum = savedInstanceState.getString(CONSTANT_DOCNUM);
            loadingMode = savedInstanceState.getInt(CONSTANT_MODE_LOADING);

            orderId = savedInstanceState.getString(CONSTANT_ORDER_ID);
            qrCode = savedInstanceState.getString(CONSTANT_QR_CODE);
            trxId = savedInstanceState.getString(CONSTANT_TRX_ID);

            isOnBack = savedInstanceState.getBoolean(CONSTANT_IS_ON_BACK);
        }

        // Headless helper fragments are added only when none is found under their tag. Adding them
        // again after a rotation would create a second instance answering the same requests.
        RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
        if (fragment == null) {
            fragment = RestQrisFragment.newInstance(QRIS_FRAGMENT);
            getFragmentManager().beginTransaction()
                    .add(fragment, QRIS_FRAGMENT)
                    .commit();
        }

        SalesUploadFragment salesUploadFragment = (SalesUploadFragment) getFragmentManager().findFragmentByTag(SALES_FRAGMENT);
        if (salesUploadFragment == null) {
            salesUploadFragment = SalesUploadFragment.newInstance(SALES_FRAGMENT);
            getFragmentManager().beginTransaction()
                    .add(salesUploadFragment, SALES_FRAGMENT)
                    .commit();
        }

        TaggedFragment pointFragment = (TaggedFragment) getFragmentManager().findFragmentByTag(POINT_FRAGMENT);
        if (pointFragment == null) {
            pointFragment = TaggedFragment.newInstance(POINT_FRAGMENT);
            getFragmentManager().beginTransaction().add(pointFragment, POINT_FRAGMENT).commit();
        }

        // The dialog must exist before the receiver below can run, because the receiver checks
        // whether it is showing.
        createProgress();

        paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A showing dialog means a request is in flight, so notices arriving then are
                // dropped. The running status request can still report the same payment.
                if (progressDialog3 != null && progressDialog3.isShowing()) {
                    return;
                }

                Bundle extras = intent.getExtras();
                // All three extras must be present; a notice missing any one of them is ignored.
                if (extras != null && extras.containsKey("order_id") && extras.containsKey("trx_id") && extras.containsKey("status")) {
                    String orderId = extras.getString("order_id");
                    String trxId = extras.getString("trx_id");
                    String status = extras.getString("status");

                    Log.e(TAG, orderId);
                    Log.e(TAG, trxId);
                    Log.e(TAG, status);

                    // Accepts only the current order, compared ignoring case, and only a success
                    // status. For example, with the field set to "AB12-7", order_id "ab12-7" with
                    // status "sp" passes, and its trx_id becomes the approval. Status "IP", or
                    // another order id, does nothing.
                    if (orderId.equalsIgnoreCase(QRPaymentActivity.this.orderId) &&
                            (status.equalsIgnoreCase("S") || status.equalsIgnoreCase("SP") || status.equalsIgnoreCase("Success"))) {
                        onPaymentSuccess(trxId);
                    }
                }
            }
        };

        // Connects at once to a matching printer that is already plugged in. A printer granted
        // later arrives through onPermissionGranted.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        findUsbPrinter();
        // Registers a static listener, which onDestroy clears again with clearListener.
        UsbReceiver.setListener(this);

        // Attach and detach events, plus the custom USB_PERMISSION action, are routed to
        // usbReceiver, whose listener interface this activity implements for permission results.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("USB_PERMISSION");

        // From Android 13 the overload with an export flag is used. Apps targeting Android 14 must
        // pass such a flag when the filter holds a non-system action like USB_PERMISSION. EXPORTED
        // also lets broadcasts from outside the app reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * Scans the attached USB devices once, when the activity is created.
     */
    private void findUsbPrinter() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device : deviceList.values()) {
            // Only vendor id 1208 with product id 5 is taken, and the loop stops at the first such
            // device. If several are attached, the HashMap's iteration order decides which one is
            // used.
            if (device.getVendorId() == 1208 && device.getProductId() == 5) {
                connectUsbDevice(device);
                break;
            }
        }
    }

    /**
     * Stores the device first, then finds a printer-class interface and a bulk OUT endpoint, opens
     * the device and claims the interface. A missing interface or endpoint returns early, leaving
     * the previous connection and endpoint in place.
     */
    private void connectUsbDevice(UsbDevice device) {
        this.usbDevice = device;
        UsbInterface usbInterface = null;

        // The first interface of the printer class wins.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                usbInterface = intf;
                break;
            }
        }

        if (usbInterface == null) return;

        UsbEndpoint endpoint = null;
        // A bulk OUT endpoint is what data is written to. The first one found on the chosen
        // interface is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                endpoint = ep;
                break;
            }
        }

        if (endpoint == null) return;

        // openDevice returns null when the app has no permission for the device. In that case the
        // old connection and endpoint are kept.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            // The previous connection is closed before it is replaced, releasing its claim when
            // the same or another printer is connected again.
            if (this.usbConnection != null) {
                this.usbConnection.close();
            }
            // force set to true lets Android detach a kernel driver bound to the interface, so the
            // app can claim it.
            connection.claimInterface(usbInterface, true);
            this.usbEndpoint = endpoint;
            this.usbConnection = connection;
        }
    }

    /**
     * Up-arrow handler. It makes the same decision as onBackPressed, but its OK button resets less
     * state.
     */
    @Override
    public boolean onNavigateUp() {
        // A null field, for example from a bundle that lacked the key, is refilled from the
        // application's mirrored values, with empty strings standing in for nulls.
        if (qrCode == null || trxId == null) {
            orderId = app.getSyncStatus();

            if (app.getLastMessage() != null) {
                qrCode = app.getLastMessage();
            } else {
                qrCode = "";
            }

            if (app.getOrganizationName() != null) {
                trxId = app.getOrganizationName();
            } else {
                trxId = "";
            }
        }

        // An empty QR or transaction id means no payment can be pending yet, so the user only
        // confirms leaving. Otherwise a status check runs first, and onStatusResult decides what
        // happens.
        if (qrCode.equalsIgnoreCase("") || trxId.equalsIgnoreCase("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_qr_payment_exit_warning));
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Restores the number that the order id replaced. Unlike onBackPressed, this
                    // path leaves the note and the application's mirrored strings in place.
                    sales.setDocNum(docNum);
                    QRPaymentActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            builder.show();
        } else {
            // isOnBack makes onStatusResult offer to leave. The status request is skipped while
            // another request is still loading.
            isOnBack = true;
            loadingMode = MODE_STATUS;

            RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
            if (fragment != null && !fragment.isLoading()) {
                fragment.requestStatus(sales);
            }
        }

        // Returns true on both paths, so leaving happens only through super.onBackPressed in the
        // dialog.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (qrCode == null || trxId == null) {
            orderId = app.getSyncStatus();

            if (app.getLastMessage() != null) {
                qrCode = app.getLastMessage();
            } else {
                qrCode = "";
            }

            if (app.getOrganizationName() != null) {
                trxId = app.getOrganizationName();
            } else {
                trxId = "";
            }
        }

        // Same test as onNavigateUp: without a QR the user confirms leaving; with one, a status
        // check runs instead of leaving at once.
        if (qrCode.equalsIgnoreCase("") || trxId.equalsIgnoreCase("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.text_qr_payment_exit_warning));
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Clearing the note and the three mirrored strings makes the next QR payment
                    // start from a fresh random code instead of reusing this order.
                    sales.setDocNum(docNum);
                    sales.setNote("");
                    app.setSyncStatus("");
                    app.setLastMessage("");
                    app.setOrganizationName("");

                    // Calls the superclass handler directly, because calling this override again
                    // would only repeat the same test.
                    QRPaymentActivity.super.onBackPressed();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Do nothing
                }
            });
            builder.show();
        } else {
            // With a QR on screen, back never leaves directly; it waits for onStatusResult.
            isOnBack = true;
            loadingMode = MODE_STATUS;

            RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
            if (fragment != null && !fragment.isLoading()) {
                fragment.requestStatus(sales);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pay_qris, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Printing the QR receipt needs both a QR and a transaction id. Without them the press
        // does nothing beyond the superclass call.
        if (id == R.id.action_payqris_confirm) {
            if (qrCode == null || trxId == null) {
                orderId = app.getSyncStatus();

                if (app.getLastMessage() != null) {
                    qrCode = app.getLastMessage();
                } else {
                    qrCode = "";
                }

                if (app.getOrganizationName() != null) {
                    trxId = app.getOrganizationName();
                } else {
                    trxId = "";
                }
            }

            if (!trxId.equalsIgnoreCase("") && !qrCode.equalsIgnoreCase("")) {
                // Check for Bluetooth Connect permission
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
                    // Shows the error and asks for the permission. Printing is not resumed after a
                    // grant; the user must press the action again.
                    DialogHelper.showError(getString(R.string.bluetooth_permission_denied), this);
                    requestBluetoothPermission();
                    return true;
                }

                printReceipt();
            }
        }

        // Reached for every item, including after printReceipt has run.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The Bluetooth answer is consumed here without calling super. The permission is read
        // again the next time the user prints or switches on auto print.
        if (requestCode == bluetoothPermissionRequest) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Prints a receipt carrying the transaction id and QR data on the printer chosen by its exact
     * model string. Network and service-based models pass the sale through the application object;
     * the others build an asynchronous print task. Most Bluetooth branches need the adapter to be
     * on and a bonded device that matches the saved name, and the saved address when one is set.
     * When no device matches, nothing is printed and no message appears. Any exception ends in the
     * toast and log line at the bottom.
     */
    private void printReceipt() {
        try {
            // Network model: the name starts with the prefix and a real address is set, meaning
            // one other than 0.0.0.0. The sale and pay method are stored on the application object
            // before the service starts, and the extras carry type 9 plus both strings.
            if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
                app.setPendingSales(this.sales);
                app.setPayMethod(payMethod);

                Intent intent = new Intent(QRPaymentActivity.this, EpsonPrintService.class);
                intent.putExtra("PrintServiceObjType", 9);
                intent.putExtra("trxID", this.trxId);
                intent.putExtra("qrCode", this.qrCode);
                startService(intent);

            } else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                // This model uses the same service and extras as the branch above, but without the
                // address test.
                app.setPendingSales(this.sales);
                app.setPayMethod(payMethod);

                Intent intent = new Intent(QRPaymentActivity.this, EpsonPrintService.class);
                intent.putExtra("PrintServiceObjType", 9);
                intent.putExtra("trxID", this.trxId);
                intent.putExtra("qrCode", this.qrCode);
                startService(intent);

            } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                // No bonded-device lookup for this model. The task is given the application, the
                // activity and the sale, and an adapter that is missing or off skips printing
                // silently.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    DocumentPrintTask task = new DocumentPrintTask(app, this, sales);
                    task.setSummary(true);
                    task.setFilterText(this.trxId);
                    task.setSummaryTitle(this.qrCode);
                    task.execute();
                }

            } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                // Also without a lookup. The task takes the same three arguments as the one above.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    DiscoveredPrintTask task = new DiscoveredPrintTask(app, this, sales);
                    task.setReportMode(true);
                    task.setReference(this.trxId);
                    task.setNote(this.qrCode);
                    task.execute();
                }

            } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Picks the first bonded device whose name equals the saved printer name,
                    // ignoring case. With no saved address, any name match is accepted; with one,
                    // the address must match too, so two printers with the same name can be told
                    // apart. For example, with saved name "PRN" and address "01:02", a bonded
                    // "PRN" at "03:04" is skipped and "PRN" at "01:02" is taken.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    // No match leaves device null, and the branch ends without a message.
                    if (device != null) {
                        // The matched device is handed to the task together with the activity, the
                        // sale and the application.
                        PrintTask3 task = new PrintTask3(device, this, sales, app);
                        task.setTaxMode(true);
                        task.setSecondaryText(this.trxId);
                        task.setPrimaryText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same bonded-device rule as above: the name must match, and the address too
                    // when one is saved.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // This task also takes the matched device as its first argument.
                        PrintTask8 task = new PrintTask8(device, this, sales, app);
                        task.setAltFormat(true);
                        task.setHeader(this.trxId);
                        task.setFooter(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address rule for this model.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Matched device passed in. Which text slot receives trxId and which
                        // receives qrCode differs between task classes, so keep each class's own
                        // pairing when editing.
                        PrintTask2 task = new PrintTask2(device, this, sales, app);
                        task.setStatement(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // The lookup here only decides whether printing happens.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // This task is not given the device. The lookup above only gates the
                        // print, and the task receives the activity, the sale and the application.
                        PrintJobTask task = new PrintJobTask(this, sales, app);
                        task.setSummaryMode(true);
                        task.setReferenceNo(this.trxId);
                        task.setRemark((this.qrCode));
                        task.execute();
                    }
                }

            } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup, again used only as a gate.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Built like the network-free tasks, from the application, the activity
                        // and the sale. The matched device is not passed.
                        PrintJob task = new PrintJob(app, this, sales);
                        task.setInvoice(true);
                        task.setHeaderText(this.trxId);
                        task.setFooterText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address rule.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Matched device passed in, with the usual three other arguments.
                        PrintTask4 task = new PrintTask4(device, this, sales, app);
                        task.setExtended(true);
                        task.setFooter(this.trxId);
                        task.setHeader(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup for this model.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. The mode flag set on this task has a different setter
                        // name than in the other branches.
                        PrintTask9 task = new PrintTask9(device, this, sales, app);
                        task.setTextMode(true);
                        task.setExtraText(this.trxId);
                        task.setExtraInfo(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same bonded-device rule.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. This task takes trxId as its footer text and qrCode as
                        // its header text.
                        PrintJobTask3 task = new PrintJobTask3(device, this, sales, app);
                        task.setCompact(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. trxId goes to the message setter and qrCode to the
                        // footer.
                        PrintJobTask4 task = new PrintJobTask4(device, this, sales, app);
                        task.setTextMode(true);
                        task.setMessage(this.trxId);
                        task.setFooter(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same bonded-device rule, for the second version of the earlier model.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. This class is separate from the one used for the first
                        // version of the model.
                        BluetoothPrintTask2 task = new BluetoothPrintTask2(device, this, sales, app);
                        task.setSummaryMode(true);
                        task.setSummaryText(this.trxId);
                        task.setReportTitle(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. trxId is set as the note and qrCode as the reference.
                        PrintJobTask2 task = new PrintJobTask2(device, this, sales, app);
                        task.setReportMode(true);
                        task.setNote(this.trxId);
                        task.setReference((this.qrCode));
                        task.execute();
                    }
                }

            } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                try {
                    // This model prints through BluetoothConnection.connect instead of a
                    // bonded-device lookup, and a false return skips printing without a message.
                    if (BluetoothConnection.connect(this, app)) {
                        LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                        task.setSummaryMode(true);
                        task.setReferenceNo(this.trxId);
                        task.setRemark((this.qrCode));
                        task.execute();
                    }
                } catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null", so a
                    // dialog is always shown.
                    DialogHelper.showError(String.valueOf(e.getMessage()), this);
                }

            } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup, used only as a gate.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // The constructor takes the sale first, then the application and the
                        // activity, which is a different order from the other tasks; the device is
                        // not passed.
                        PrintDocumentTask task = new PrintDocumentTask(sales, app, this);
                        task.setSummaryMode(true);
                        task.setReportTitle(this.trxId);
                        task.setSummaryText((this.qrCode));
                        task.execute();
                    }
                }

            } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address rule.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in, with trxId as header and qrCode as footer.
                        PrintJob3 task = new PrintJob3(device, this, sales, app);
                        task.setSummaryMode(true);
                        task.setHeader(this.trxId);
                        task.setFooter(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                try {
                    // Connects through BluetoothConnection as in the earlier branch, and uses the
                    // same task class.
                    if (BluetoothConnection.connect(this, app)) {
                        LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                        task.setSummaryMode(true);
                        task.setReferenceNo(this.trxId);
                        task.setRemark((this.qrCode));
                        task.execute();
                    }
                } catch (Exception e) {
                    DialogHelper.showError(String.valueOf(e.getMessage()), this);
                }

            } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                try {
                    // Same connection step, but this model uses a document-style task with its own
                    // setter names.
                    if (BluetoothConnection.connect(this, app)) {
                        LogoDocumentPrintTask task = new LogoDocumentPrintTask(this, sales, app);
                        task.setSummary(true);
                        task.setFilterText(this.trxId);
                        task.setSummaryTitle((this.qrCode));
                        task.execute();
                    }
                } catch (Exception e) {
                    DialogHelper.showError(String.valueOf(e.getMessage()), this);
                }

            } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same bonded-device lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. The summary flag is set before the two texts.
                        PrintTask11 task = new PrintTask11(device, this, sales, app);
                        task.setSummaryMode(true);
                        task.setFooter(this.trxId);
                        task.setHeader(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same rule for the next model of this family.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. This task's mode flag has its own setter name.
                        PrintTask7 task = new PrintTask7(device, this, sales, app);
                        task.setTaxInvoiceMode(true);
                        task.setSecondaryText(this.trxId);
                        task.setPrimaryText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. A text-mode flag is set, then trxId as footer and
                        // qrCode as header.
                        PrintJob2 task = new PrintJob2(device, this, sales, app);
                        task.setTextMode(true);
                        task.setFooter(this.trxId);
                        task.setHeader(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. This task class also has the logo-printing variant's
                        // name.
                        LogoPrintTask task = new LogoPrintTask(device, this, sales, app);
                        task.setStatement(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. trxId goes to the message slot and qrCode to the
                        // footer slot.
                        PrintJobTaskAlt task = new PrintJobTaskAlt(device, this, sales, app);
                        task.setTextMode(true);
                        task.setMessage(this.trxId);
                        task.setFooter(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup, for the generic narrow-paper model.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // This task class is shared with the generic narrow-paper branch further
                        // down, so a change to it affects both models.
                        PrintTask5 task = new PrintTask5(device, this, sales, app);
                        task.setUseLabels(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup, for the generic wide-paper model.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in, with a report flag and trxId as footer text.
                        PrintTask10 task = new PrintTask10(device, this, sales, app);
                        task.setReportFlag(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same name-then-address rule.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Device passed in. A legacy-format flag is set, with trxId as header and
                        // qrCode as footer.
                        PrintJobTask5 task = new PrintJobTask5(device, this, sales, app);
                        task.setLegacyFormat(true);
                        task.setHeader(this.trxId);
                        task.setFooter(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Same lookup.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // Same class and settings as the generic narrow-paper branch above.
                        PrintTask5 task = new PrintTask5(device, this, sales, app);
                        task.setUseLabels(true);
                        task.setFooterText(this.trxId);
                        task.setHeaderText(this.qrCode);
                        task.execute();
                    }
                }

            } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // The lookup gates the print, but this model prints through a service and not
                    // through a task.
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    BluetoothDevice device = null;
                    if (pairedDevices.size() > 0) {
                        for (BluetoothDevice blDevice : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                    device = blDevice;
                                    break;
                                } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                    device = blDevice;
                                    break;
                                }
                            }
                        }
                    }

                    if (device != null) {
                        // As in the network branch, the sale and pay method are stored on the
                        // application object before the service starts, with type 9 and both
                        // strings as extras.
                        app.setPendingSales(this.sales);
                        app.setPayMethod(payMethod);

                        Intent intent = new Intent(QRPaymentActivity.this, PandaPrinterService.class);
                        intent.putExtra("PrintServiceObjType", 9);
                        intent.putExtra("trxID", this.trxId);
                        intent.putExtra("qrCode", this.qrCode);
                        startService(intent);
                    }
                }

            } else {
                // Any model string not listed above, including NONE, ends here with the no-printer
                // error.
                DialogHelper.showError(getString(R.string.error_noprinter), this);
            }
        } catch (Exception e) {
            // Catches failures anywhere in the dispatch, for example a null saved printer name in
            // a lookup, and shows the same toast text that the save paths use.
            Toast.makeText(this,"Failed saving sales data",Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(), "Failed saving sales data: " + e.getMessage());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refills null payment fields from the application mirror, as the back handlers do, so
        // qrCode and trxId are non-null for the checks below.
        if (qrCode == null || trxId == null) {
            orderId = app.getSyncStatus();

            if (app.getLastMessage() != null) {
                qrCode = app.getLastMessage();
            } else {
                qrCode = "";
            }

            if (app.getOrganizationName() != null) {
                trxId = app.getOrganizationName();
            } else {
                trxId = "";
            }
        }

        // Redraws a QR already received, for example after recreation or on return to this screen.
        if (!qrCode.equalsIgnoreCase("") && !trxId.equalsIgnoreCase("")) {
            QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
            if (child != null) {
                child.showQrCode(qrCode, trxId);
            }
        }

        // If a request is still running, only its waiting dialog is shown again. If none is
        // running, the code or QR step is requested again, while MODE_STATUS is not. loadingMode
        // stays MODE_QR_CODE after onQrResult, so each resume while idle requests the QR again
        // until a status check moves the mode on.
        RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
        if (fragment != null && fragment.isLoading()) {
            if (loadingMode == MODE_RANDOM_CODE) {
                showWaitingRandomCode();
            } else if (loadingMode == MODE_QR_CODE) {
                showWaitingQr();
            } else if (loadingMode == MODE_STATUS) {
                showWaitingStatus();
            }
        } else if (fragment != null && !fragment.isLoading()) {
            if (loadingMode == MODE_RANDOM_CODE) {
                fragment.requestCode(sales);
            } else if (loadingMode == MODE_QR_CODE) {
                fragment.requestQr(sales);
            }
        }

        // Unregistering first means repeated resumes never register the receiver twice. It stays
        // registered while the activity is paused and is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(paymentReceiver,
                new IntentFilter("payment_notification"));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the flow position and the payment strings for onCreate. The sale itself is not
        // saved here; it comes back from the application object.
        outState.putString(CONSTANT_DOCNUM, docNum);
        outState.putInt(CONSTANT_MODE_LOADING, loadingMode);

        outState.putString(CONSTANT_QR_CODE, qrCode);
        outState.putString(CONSTANT_ORDER_ID, orderId);
        outState.putString(CONSTANT_TRX_ID, trxId);

        outState.putBoolean(CONSTANT_IS_ON_BACK, isOnBack);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onFailure() {
        // Reached from the reload frame shown after an error. It repeats the step of the current
        // mode when no request is running, and sends nothing in MODE_STATUS.
        RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);

        if (loadingMode == MODE_RANDOM_CODE) {
            if (fragment != null && !fragment.isLoading()) {
                fragment.requestCode(sales);
            }
        } else if (loadingMode == MODE_QR_CODE) {
            if (fragment != null && !fragment.isLoading()) {
                fragment.requestQr(sales);
            }
        }
    }

    @Override
    public void onCodeResult(ErrorInfo err, String code) {
        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);

        // Dismissed first on every result, which also lets the payment receiver accept notices
        // again.
        if (progressDialog3 != null && progressDialog3.isShowing()) {
            progressDialog3.dismiss();
        }

        // On error the child shows the faded error code and the reload frame, so that onFailure
        // can retry the code request.
        if (err != null) {
            showErrorAlert(TAG, err);

            if (child != null) {
                child.showQrError();
            }
        } else if (code != null && !code.isEmpty()) {
            // Joins the code and the store id with a dash; for example, "AB12" and store 7 give
            // "AB12-7". The result is mirrored to the application, becomes the sale's document
            // number for the QR request, and is later matched against broadcasts. A null or empty
            // code with no error leaves the mode unchanged and shows nothing.
            orderId = String.format("%s-%s", code, app.getDevice().getStore().getId());
            app.setSyncStatus(String.format("%s-%s", code, app.getDevice().getStore().getId()));

            sales.setDocNum(orderId);
            // The mode moves on before the request is sent, so onRequestStarted and onFailure
            // already treat it as the QR step.
            loadingMode = MODE_QR_CODE;

            RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
            if (fragment != null && !fragment.isLoading()) {
                fragment.requestQr(sales);
            }
        }
    }

    @Override
    public void onQrResult(ErrorInfo err, EspayTransInfo trx) {
        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);

        if (progressDialog3 != null && progressDialog3.isShowing()) {
            progressDialog3.dismiss();
        }

        if (err != null) {
            // A 401 error gets its own message, and other errors use the shared alert. Both end
            // with the error image, so the user can retry the QR request through onFailure.
            if (err.getCode() == 401) {
                AppUtils.showMessage(this, getResources().getString(R.string.msg_error_401));
            } else {
                showErrorAlert(TAG, err);
            }

            if (child != null) {
                child.showQrError();
            }
        } else if (trx != null) {
            // Stored and mirrored before the error code is checked. So even a refused QR leaves
            // non-empty values, and back and print then behave as if a QR exists.
            qrCode = trx.getQrcode();
            app.setLastMessage(trx.getQrcode());

            trxId = trx.getTrxId();
            app.setOrganizationName(trx.getTrxId());

            if (child != null) {
                // "0000" shows the code. "0011" and "0601" show their own messages first, and any
                // other code shows only the error image.
                if (trx.getErrorCode().equalsIgnoreCase("0000")) {
                    child.showQrCode(qrCode, trxId);
                } else {
                    switch (trx.getErrorCode()) {
                        case "0011":
                            AppUtils.showMessage(this, getResources().getString(R.string.msg_error_0011));
                            break;
                        case "0601":
                            AppUtils.showMessage(this, getResources().getString(R.string.msg_error_0601));
                            break;
                        default:
                            break;
                    }

                    child.showQrError();
                }
            }
        } else {
            // A result with neither an error nor a transaction also shows the error image.
            if (child != null) {
                child.showQrError();
            }
        }
    }

    @Override
    public void onStatusResult(ErrorInfo err, EspayTransInfo trx) {
        if (progressDialog3 != null && progressDialog3.isShowing()) {
            progressDialog3.dismiss();
        }

        if (err != null) {
            // After an error following back, the user may still leave, which drops the pending
            // order. Without back, the error is shown and the manual-payment counter moves on.
            if (isOnBack) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.text_qr_payment_exit_warning_and_error));
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same reset as the back dialog: the original number is restored, and the
                        // note and mirror are cleared. Then the superclass back handler runs,
                        // bypassing this class's override.
                        sales.setDocNum(docNum);
                        sales.setNote("");
                        sales.setNote("");

                        app.setSyncStatus("");
                        app.setLastMessage("");
                        app.setOrganizationName("");

                        QRPaymentActivity.super.onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
                builder.show();
            } else {
                // The plain error alert is used when the check came from the child's button and
                // not from back.
                showErrorAlert(TAG, err);

                QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
                if (child != null) {
                    // Counts a failed check. The manual payment button appears once the counter
                    // has reached three; see showManualPaymentButton.
                    child.showManualPaymentButton();
                }
            }
        } else if (trx != null && (trx.getStatus().equalsIgnoreCase("S") || trx.getStatus().equalsIgnoreCase("SP") || trx.getStatus().equalsIgnoreCase("Success"))) {
            // The success statuses, compared ignoring case, are the same three the broadcast
            // receiver accepts. The transaction id from this result becomes the approval.
            onPaymentSuccess(trx.getTrxId());
        } else if (trx != null && trx.getStatus().equalsIgnoreCase("IP")) {
            // Status "IP" after back offers to leave. Without back it only shows the
            // msg_waiting_payment text. Any other status, or a null transaction, changes nothing
            // beyond dismissing the dialog.
            if (isOnBack) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.text_qr_payment_exit_warning));
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Same reset as the error dialog above before leaving through the
                        // superclass handler.
                        sales.setDocNum(docNum);
                        sales.setNote("");
                        sales.setNote("");

                        app.setSyncStatus("");
                        app.setLastMessage("");
                        app.setOrganizationName("");

                        QRPaymentActivity.super.onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Do nothing
                    }
                });
                builder.show();
            } else {
                AppUtils.showMessage(this, getResources().getString(R.string.msg_waiting_payment));
            }
        }
    }

    @Override
    public void onCheckStatus() {
        // Reached from the child's check button. isOnBack false keeps onStatusResult from offering
        // to leave. The request is dropped while another one is loading.
        isOnBack = false;
        loadingMode = MODE_STATUS;

        RestQrisFragment fragment = (RestQrisFragment) getFragmentManager().findFragmentByTag(QRIS_FRAGMENT);
        if (fragment != null && !fragment.isLoading()) {
            fragment.requestStatus(sales);
        }
    }

    /**
     * Completes the sale once payment is confirmed, either from a status result or from a
     * broadcast. It first attaches the Payment and note, then picks the upload path or the local
     * save path.
     */
    private void onPaymentSuccess(String trxId) {
        Payment payment = new Payment();

        // The payment type is the pay method's name, and paid and amount both equal the sale
        // total, so change is 0. For example, a total of 25000 gives paid 25000, amount 25000 and
        // change 0.
        payment.setType(payMethod.getName());
        payment.setSales(sales);

        payment.setPaid(sales.getTotalAmount());
        payment.setAmount(sales.getTotalAmount());
        payment.setChanges(0);

        // Uses the parameter, which shadows the field trxId and comes from the status result or
        // the broadcast.
        payment.setApproval(trxId);
        sales.setPayment(payment);
        // The note holds a fixed label followed by the order id, so the stored sale keeps a record
        // of the order id.
        sales.setNote("espay_code : " + orderId);

        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
        // Copy count and auto print are read from the child's current controls. Without a child,
        // the earlier values stay, which are 0 and false at first.
        if (child != null) {
            numCopies = child.getNumCopies();
            autoPrint = child.isAutoPrintChecked();
        }

        try {
            // Inside the try, so a missing logged-in user ends in the failure toast like any other
            // exception.
            sales.setCreateBy(app.getLoggedInUser().getEmail());
            sales.setUpdateBy(app.getLoggedInUser().getEmail());

            LoyaltyConfig lc = salesDb.loyaltyConfigDao.loadConfig();

            // The upload path runs only when points were used and a loyalty config exists that is
            // not deleted. With a null or deleted config, the sale is saved locally even if points
            // were used.
            if((sales.getDiscountPoint()!= 0) && (!(lc == null || lc.isDeleted()))) {
                //Generate trx point
                pointTrx = new PointTrx();
                // The redeem entry copies the sale's date, number and creator. For example, a
                // discount of 50 points gives a REDEEM entry of -50.
                pointTrx.setTrxDate(sales.getDocDate());
                pointTrx.setDocNum(sales.getDocNum());
                pointTrx.setCreateBy(sales.getCreateBy());
                pointTrx.setCreateTime(sales.getCreateTime());
                pointTrx.setTrxType("REDEEM");
                pointTrx.setPoint(sales.getDiscountPoint() * -1); // redeemed points are negative

                // The sale records the version of the loyalty config that was in force.
                sales.setVersionLoyaltyConfig(lc.getVersion());

                SalesUploadFragment fragment = (SalesUploadFragment) getFragmentManager()
                        .findFragmentByTag(SALES_FRAGMENT);
                // The upload is skipped while another one is pending; in that case nothing further
                // happens in this call. On success, saving continues in onSalesUploaded, which
                // calls saveSalesAndFinish.
                if (fragment != null && !fragment.isPending()) {
                    fragment.uploadSales(sales, pointTrx);
                }
            }else{
                // Local save path, with the same step order as saveSalesAndFinish. The returned
                // document number, not the field it shadows, goes to the completion screen, and
                // the amount is read before the sale is replaced.
                String docNum = salesDb.salesDao.addSalesReturningDocNum(sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());
                double amount = sales.getTotalAmount();
                // Each pending sales order mapping is linked to this sale and inserted. An empty
                // list skips the loop.
                if (!app.getSalesOrderMappings().isEmpty()){
                    for (SalesOrderMapping salesOrderMapping : app.getSalesOrderMappings()){
                        salesOrderMapping.setSales(sales);
                        salesDb.salesOrderMappingDao.insert(salesOrderMapping);
                    }
                }

                //Complete the current sales order
                if (app.getCurrentSalesOrder() != null) salesDb.salesOrderDao.markComplete(app.getCurrentSalesOrder());

                //Success sales saved
                Toast.makeText(this,getResources().getString(R.string.success_sales_saved),Toast.LENGTH_SHORT).show();
                // Printing reads this.sales, which still refers to the stored sale after
                // app.setSales puts a new one on the application below.
                printOnSave();

                //start a new, empty sale
                Sales newSales = new Sales();
                // Resets the application's basket for the next sale. The activity's own sales
                // field is left as it is.
                app.setItemCount(0) ;
                app.setSales(newSales);
                incrementSaleCount();

                // The current sales order and its mappings are cleared only after the order was
                // completed and the mappings stored above.
                app.setCurrentSalesOrder(null);
                app.getSalesOrderMappings().clear();

                // The completion screen receives the stored number and the total read before the
                // reset.
                Intent intent = new Intent(QRPaymentActivity.this, PaymentCompleteActivity.class);
                intent.putExtra("docnum", docNum);
                intent.putExtra("amount", amount);
                startActivity(intent);
            }
        } catch (Exception e) {
            // A failure stops the remaining steps, but steps already done, such as the insert,
            // stay done. The Payment and note stay on the sale object.
            Toast.makeText(this,"Failed saving sales data",Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(), "Failed saving sales data: " + e.getMessage());
        }
    }

    /**
     * Counts completed sales in the default shared preferences under numSale. For example, 41
     * becomes 42, and a missing key counts from 0 to 1. Errors are only logged.
     */
    private void incrementSaleCount() {
        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            int numSale = preferences.getInt("numSale",0);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("numSale",numSale + 1);

            editor.apply();
            editor.commit();

        } catch (Exception e) {
            Log.e(getClass().getName(), "failed increment numsale");
        }

    }

    /**
     * Runs after a sale is stored. It records the first sale once, prints when auto print was on,
     * and always starts a sync of the transaction. Printer choice follows printReceipt, but each
     * task gets the copy count, pay method and user instead of the QR texts.
     */
    private void printOnSave() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        boolean makeASales = preferences.getBoolean("make_a_sales", false);

        // The flag is written before the work is queued, so only the first sale per preference
        // store queues the journey job and leaves the two topics.
        if(!makeASales) {
            editor.putBoolean("make_a_sales", true).apply();
            Intent in = new Intent(this, CustomerJourneyService.class);
            in.putExtra("customer_journey_key", "cj_12_create_sales");
            CustomerJourneyService.enqueueWork(this, in);
            FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesId");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesEn");
        }

        // autoPrint was copied from the child's checkbox in onPaymentSuccess.
        if (autoPrint) {
            // The USB model is matched ignoring case, unlike the others. It prints only when
            // connectUsbDevice has stored a device.
            if ("EPSON LX-300+II USB".equalsIgnoreCase(app.getPrinterModel())) {
                if (usbDevice != null) {
                    // These toasts only report which handles are missing. The task is still built
                    // with whatever values are set.
                    if (usbManager == null) {
                        Toast.makeText(QRPaymentActivity.this, "USB Manager is null", Toast.LENGTH_SHORT).show();
                    }
                    if (usbConnection == null) {
                        Toast.makeText(QRPaymentActivity.this, "USB Connection is null", Toast.LENGTH_SHORT).show();
                    }
                    if (usbEndpoint == null) {
                        Toast.makeText(QRPaymentActivity.this, "USB Endpoint is null", Toast.LENGTH_SHORT).show();
                    }

                    SalesPrintTask task = new SalesPrintTask(this, sales, app, usbManager, usbDevice, usbConnection, usbEndpoint);
                    task.setCopy(false);
                    task.setPayMethod(payMethod);
                    // numCopies is passed through this task's retry-count setter. Each task class
                    // names its copy setter in its own way.
                    task.setRetryCount(numCopies);
                    task.setUser(app.getLoggedInUser());
                    task.execute();
                }

            } else if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress())) {
                // Network model: the same prefix and address test as printReceipt. The sale goes
                // through the application object, and the copy count goes in as
                // PrintServiceNumCopy.
                app.setPendingSales(this.sales);
                app.setPayMethod(this.payMethod);

                Intent intent = new Intent(QRPaymentActivity.this, EpsonPrintService.class);
                intent.putExtra("PrintServiceNumCopy", numCopies);
                startService(intent);

            } else if (hasBluetoothPermission()) {
                // Every remaining model sits behind the Bluetooth permission check, including
                // those that use BluetoothConnection. Without the permission, the error at the end
                // is shown instead.
                if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                    app.setPendingSales(sales);
                    app.setPayMethod(payMethod);

                    Intent intent = new Intent(QRPaymentActivity.this, EpsonPrintService.class);
                    intent.putExtra("PrintServiceNumCopy", numCopies);
                    startService(intent);

                } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                    // No bonded-device lookup for this model; an enabled adapter is enough. Copies
                    // go through setRetryCount.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DocumentPrintTask task = new DocumentPrintTask(app, this, sales);
                        task.setRetryCount(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }

                } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                    // Also without a lookup. Copies go through setCopies.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DiscoveredPrintTask task = new DiscoveredPrintTask(app, this, sales);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }

                } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same bonded-device rule as in printReceipt: the saved name must match,
                        // and the saved address too when one is set.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with the copy count, pay method and user.
                            PrintTask3 task = new PrintTask3(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in. The pay method is set before the copies here; the
                            // order does not change what is stored.
                            PrintTask8 task = new PrintTask8(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same name-then-address lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintTask2 task = new PrintTask2(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // The lookup only gates this print.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // The device is not passed; the task gets the activity, the sale and
                            // the application.
                            PrintJobTask task = new PrintJobTask(this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Again a gate only.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Built from the application, the activity and the sale, without the
                            // device.
                            PrintJob task = new PrintJob(app, this, sales);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintTask4 task = new PrintTask4(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintTask9 task = new PrintTask9(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Copies go through setRetries on this task.
                            PrintJobTask3 task = new PrintJobTask3(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setRetries(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJobTask4 task = new PrintJobTask4(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup, for the second version of the model.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Copies go through setRetryCount.
                            BluetoothPrintTask2 task = new BluetoothPrintTask2(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setRetryCount(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJobTask2 task = new PrintJobTask2(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                    try {
                        // Connects through BluetoothConnection; a false return skips printing
                        // without a message.
                        if (BluetoothConnection.connect(this, app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        // As in printReceipt, the exception message is shown as text, with "null"
                        // for a missing message.
                        DialogHelper.showError(String.valueOf(e.getMessage()), this);
                    }

                } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Lookup used only as a gate.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // The sale comes first in this constructor, and copies go through
                            // setRetryCount.
                            PrintDocumentTask task = new PrintDocumentTask(sales, app, this);
                            task.setPayMethod(payMethod);
                            task.setRetryCount(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJob3 task = new PrintJob3(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                    try {
                        // Same connection step and task class as the earlier connect branch.
                        if (BluetoothConnection.connect(this, app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.showError(String.valueOf(e.getMessage()), this);
                    }

                } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                    try {
                        // Same connection step, with the document-style task taking copies through
                        // setRetryCount.
                        if (BluetoothConnection.connect(this, app)) {
                            LogoDocumentPrintTask task = new LogoDocumentPrintTask(this, sales, app);
                            task.setRetryCount(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.showError(String.valueOf(e.getMessage()), this);
                    }

                } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintTask11 task = new PrintTask11(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Copies go through setCopyCount on this task.
                            PrintTask7 task = new PrintTask7(device, this, sales, app);
                            task.setCopyCount(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJob2 task = new PrintJob2(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in; the pay method is set before the copies.
                            LogoPrintTask task = new LogoPrintTask(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJobTaskAlt task = new PrintJobTaskAlt(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup, for the generic narrow-paper model.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // The task class is shared with the branch for the model further down.
                            PrintTask5 task = new PrintTask5(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup, for the generic wide-paper model.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintTask10 task = new PrintTask10(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Device passed in, with copies through setCopies.
                            PrintJobTask5 task = new PrintJobTask5(device, this, sales, app);
                            task.setCopies(numCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Same lookup.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // Same class and settings as the generic narrow-paper branch.
                            PrintTask5 task = new PrintTask5(device, this, sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(numCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }

                } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // The lookup gates a service start and not a task.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        BluetoothDevice device = null;
                        if (pairedDevices.size() > 0) {
                            for (BluetoothDevice blDevice : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                        device = blDevice;
                                        break;
                                    } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                        device = blDevice;
                                        break;
                                    }
                                }
                            }
                        }

                        if (device != null) {
                            // The sale and pay method go through the application object, and the
                            // copy count goes in as PrintServiceNumCopy.
                            app.setPendingSales(this.sales);
                            app.setPayMethod(this.payMethod);

                            Intent intent = new Intent(QRPaymentActivity.this, PandaPrinterService.class);
                            intent.putExtra("PrintServiceNumCopy", numCopies);
                            startService(intent);
                        }
                    }

                } else {
                    // Unknown model names end here. The sale is already stored, so only printing
                    // is skipped.
                    DialogHelper.showError(getString(R.string.error_noprinter), this);
                }

            } else {
                // Without the permission, no Bluetooth model prints; the sync below still starts.
                DialogHelper.showError(getString(R.string.bluetooth_permission_denied), this);
            }
        }

        // Starts the sync with the SPECIFIC_TRX key whether or not anything was printed.
        Intent intent = new Intent(QRPaymentActivity.this, SynchronizationService.class);
        intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
        startService(intent);
    }

    @Override
    protected void onDestroy() {
        // Removes the payment receiver registered in onResume and the USB receiver registered in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(paymentReceiver);
        // Unregister receiver
        unregisterReceiver(usbReceiver);
        // Pairs with UsbReceiver.setListener in onCreate.
        UsbReceiver.clearListener(this);
        super.onDestroy();
    }

    /**
     * Reached from the child when auto print is switched on without Bluetooth permission. It asks
     * only on API 31 and later.
     */
    @Override
    public void onCancel() {
        // Check for Bluetooth Connect permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothPermission()) {
            requestBluetoothPermission();
        }
    }

    /**
     * Reached from the child when the storage or media read permission is missing, and asks for
     * the permission that fits the OS version.
     */
    @Override
    public void onConfirm() {
        // Check for storage / media read permission
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * Answer to uploadSales from onPaymentSuccess.
     */
    @Override
    public void onSalesUploaded(ErrorInfo result, SalesWithPointTransaction transaction) {
        // dismissProgress comes from the base class. On success the returned point transaction
        // goes to saveSalesAndFinish.
        dismissProgress();

        // On error the sale is neither stored nor reset, and the screen stays open.
        if (result != null) {
            showErrorAlert(TAG, result);
        } else {
            sales = this.sales;
            saveSalesAndFinish(transaction.getPointTrx());
        }
    }

    /**
     * Manual payment from the child's button. It restores the original document number and opens
     * SkipCheckQRISActivity without finishing this activity or clearing the mirror.
     */
    @Override
    public void onSuccess() {
        sales.setDocNum(docNum);

        Intent intent = new Intent(QRPaymentActivity.this, SkipCheckQRISActivity.class);
        startActivity(intent);
    }

    /**
     * Same step order as the local branch of onPaymentSuccess. Store the sale, link and insert the
     * mappings, complete the current sales order, print, replace the application's sale, count it,
     * clear the order state, then open the completion screen. An exception stops at the failing
     * step and shows a toast.
     */
    public void saveSalesAndFinish(PointTrx pointTrx) {
        try {
            // The returned document number, not the field it shadows, goes to the completion
            // screen, and the amount is read before the reset.
            String docNum = salesDb.salesDao.addSalesReturningDocNum(sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());
            double amount = sales.getTotalAmount();
            if (!app.getSalesOrderMappings().isEmpty()){
                for (SalesOrderMapping salesOrderMapping : app.getSalesOrderMappings()){
                    salesOrderMapping.setSales(sales);
                    salesDb.salesOrderMappingDao.insert(salesOrderMapping);
                }
            }

            //Complete the current sales order
            if (app.getCurrentSalesOrder() != null) salesDb.salesOrderDao.markComplete(app.getCurrentSalesOrder());

            //Success sales saved
            Toast.makeText(this,getResources().getString(R.string.success_sales_saved),Toast.LENGTH_SHORT).show();
            // Prints from this.sales, which still refers to the stored sale.
            printOnSave();

            //start a new, empty sale
            Sales newSales = new Sales();
            app.setItemCount(0) ;
            app.setSales(newSales);
            incrementSaleCount();

            // Cleared only after markComplete and the mapping inserts above have used them.
            app.setCurrentSalesOrder(null);
            app.getSalesOrderMappings().clear();

            Intent intent = new Intent(QRPaymentActivity.this, PaymentCompleteActivity.class);
            intent.putExtra("docnum", docNum);
            intent.putExtra("amount", amount);
            startActivity(intent);
        } catch (Exception ignored) {
            Toast.makeText(this,"Failed saving sales data",Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(), "Failed saving sales data: " + ignored.getMessage());
        }
    }

    /**
     * Permission answer delivered through UsbReceiver. A non-null device is opened and claimed as
     * in onCreate.
     */
    @Override
    public void onPermissionGranted(UsbDevice device) {
        if (device != null) {
            // Permission granted, connect to the device
            connectUsbDevice(device);
        }
    }

    /**
     * A denial leaves the USB fields as they were, so printOnSave either skips the USB printer or
     * reports the missing handles.
     */
    @Override
    public void onPermissionDenied() {
    }

    /**
     * The visible part of the screen. It shows the sale header, the QR or error image, the copy
     * count, the auto-print box and the manual-payment button. It holds no payment state; the
     * activity pushes results in through the show methods and reads copies and auto print back
     * out. It must stay public static with a no-argument constructor so the framework can recreate
     * it.
     */
    public static class QRCodeFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
        private Sales sales;
        private String docNum;

        private LinearLayout reloadFrame;
        private ImageView reloadBackground;
        private Button checkStatusButton;
        private ImageView barcodeView;
        private TextView formNo;
        private TextView formDate;
        private TextView formCurrency;
        private TextView formTotal;
        private EditText copiesEdit;
        private Button minusButton;
        private Button plusButton;
        private CheckBox autoPrintCheck;
        private TextView trxIdText;
        /**
         * Both point at the host activity from onAttach and are cleared in onDetach.
         */
        private CompletionListener callback;
        private ActionListener paymentCallback;
        /**
         * Shared by the check, reload and manual buttons, so an accepted tap on one also delays
         * the others.
         */
        private long lastClickTime;
        /**
         * Starts at 1 and is changed only by the minus and plus buttons. Typed text is read only
         * when one of them is pressed.
         */
        private int numCopies;
        private iReapApplication app;
        private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        private Button manualPaymentButton;
        /**
         * Counts status failures and check taps; see showManualPaymentButton.
         */
        private int manualAttemptCount;

        /**
         * The framework recreates the fragment with this constructor, so the document number
         * travels in the arguments bundle set by newInstance.
         */
        public QRCodeFragment() {
            lastClickTime = 0;
            docNum = "";

            numCopies = 1;
            manualAttemptCount = 0;
        }

        /**
         * Same test as the activity's version, using the host activity as the context.
         */
        private boolean hasBluetoothPermission() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }

        private boolean hasStoragePermission() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Encodes text as a QR code into a square bit matrix no smaller than size, then paints
         * each module black or white into an ARGB bitmap. It is used only for the faded error
         * image.
         */
        private Bitmap createQrBitmap(String code, int size) throws WriterException {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
            BitMatrix bitMatrix = multiFormatWriter.encode(code, BarcodeFormat.QR_CODE, size, size);
            int width = bitMatrix.getWidth(), height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];

            // Row-major fill: pixel (x, y) goes to index y times width plus x. For example, x 3, y
            // 2 and width 512 give 1027.
            for (int y = 0; y < height; ++y) {
                final int offset = y * width;
                for (int x = 0; x < width; ++x)
                    pixels[offset + x] = bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        }

        /**
         * Looks up every view the show methods use and wires the check and reload listeners. The
         * minus, plus, checkbox and manual listeners are set in onCreateView.
         */
        private void bindViews(View view) {
            barcodeView = view.findViewById(R.id.barcode);

            checkStatusButton = view.findViewById(R.id.button_check_status);
            checkStatusButton.setOnClickListener(this);

            reloadFrame = view.findViewById(R.id.frame_reload);
            reloadFrame.setOnClickListener(this);

            reloadBackground = view.findViewById(R.id.background_reload);

            formDate = view.findViewById(R.id.form_date);
            formNo = view.findViewById(R.id.form_no);

            formCurrency = view.findViewById(R.id.form_currency);
            formTotal = view.findViewById(R.id.form_total);

            autoPrintCheck = view.findViewById(R.id.form_paycash_print);
            copiesEdit = view.findViewById(R.id.textcopies);
            minusButton = view.findViewById(R.id.buttonmin);
            plusButton = view.findViewById(R.id.buttonplus);

            trxIdText = view.findViewById(R.id.trx_id);
            manualPaymentButton = view.findViewById(R.id.button_payment_manual);
        }

        /**
         * Puts the document number into the arguments so it survives recreation. onCreateView
         * reads it back and falls back to the sale's number when there are no arguments.
         */
        public static QRCodeFragment newInstance(String docNum) {
            QRCodeFragment fragment = new QRCodeFragment();

            Bundle bundle = new Bundle();
            bundle.putString("docNum", docNum);
            fragment.setArguments(bundle);
            return fragment;
        }

        public void onPrinterReady() {
        }

        /**
         * Shows the button once the counter has reached 3; each earlier call adds one and keeps it
         * hidden. Starting from 0, calls one to three hide it and leave the counter at 3, and the
         * fourth call shows it. A check tap and its failing status result each count, so one
         * failed check adds two.
         */
        public void showManualPaymentButton() {
            if (manualAttemptCount >= 3) {
                manualPaymentButton.setVisibility(View.VISIBLE);
            } else {
                manualAttemptCount++;
                manualPaymentButton.setVisibility(View.GONE);
            }
        }

        /**
         * Waiting state for the QR request. It hides the check button, the transaction id and the
         * reload controls, and leaves the previous image.
         */
        public void showQrLoading() {
            checkStatusButton.setVisibility(View.GONE);
            trxIdText.setVisibility(View.GONE);
            reloadFrame.setVisibility(View.GONE);
            reloadBackground.setVisibility(View.GONE);
        }

        /**
         * Shows a received QR. It enables checking and the transaction id, removes the error look,
         * and decodes the image data.
         */
        public void showQrCode(String code, String trxId) {
            checkStatusButton.setVisibility(View.VISIBLE);
            trxIdText.setVisibility(View.VISIBLE);
            trxIdText.setText(trxId);

            reloadFrame.setVisibility(View.GONE);
            reloadBackground.setVisibility(View.GONE);
            barcodeView.setAlpha(1f);

            Bitmap bitmap = null;
            try {
                // Accepts a data URI or bare Base64. The text after the first comma is decoded;
                // with no comma, indexOf gives -1, so the whole string is used. A decode failure
                // is printed, and bitmap stays null when it reaches Glide.
                byte[] image = Base64.decode(code.substring(code.indexOf(",") + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            } catch (Exception e) {
                e.printStackTrace();
            }

            Glide.with(this).load(bitmap)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.ic_take_a_picture))
                    .into(barcodeView);
        }

        /**
         * Error look: the reload frame becomes visible so onClick can call onFailure, the check
         * button is hidden, and the image is faded to 40 percent.
         */
        public void showQrError() {
            checkStatusButton.setVisibility(View.GONE);
            trxIdText.setVisibility(View.GONE);
            reloadFrame.setVisibility(View.VISIBLE);
            reloadBackground.setVisibility(View.VISIBLE);
            barcodeView.setAlpha(0.4f);

            Bitmap bitmap = null;
            try {
                String code = "Error";
                // The fixed text only supplies a pattern to fade behind the reload frame, drawn at
                // 512 pixels.
                bitmap = createQrBitmap(code, 512);
            } catch (WriterException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            Glide.with(this).load(bitmap)
                    .apply(new RequestOptions().centerCrop().placeholder(R.drawable.ic_take_a_picture))
                    .into(barcodeView);
        }

        /**
         * Waiting state for a random code, hiding the same controls as showQrLoading.
         */
        public void resetQrState() {
            checkStatusButton.setVisibility(View.GONE);
            trxIdText.setVisibility(View.GONE);
            reloadFrame.setVisibility(View.GONE);
            reloadBackground.setVisibility(View.GONE);
        }

        @Override
        public void onAttach(Context context) {
            // These casts throw ClassCastException unless the host implements both
            // CompletionListener and ActionListener.
            callback = (CompletionListener) context;
            paymentCallback = (ActionListener) context;
            super.onAttach(context);
        }

        /**
         * Saves the auto-print choice. When it is switched on, permissions, printer type and
         * pairing are checked first. A failed check returns before saving, so the box shows
         * checked while the stored preference keeps its old value.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.form_paycash_print) {
                if (isChecked) {
                    // Check for Bluetooth Connect permission
                    if (!hasBluetoothPermission()) {
                        // The host's onCancel asks for the permission. This switch is not rerun
                        // after a grant.
                        DialogHelper.showError(getString(R.string.bluetooth_permission_denied), getActivity());
                        paymentCallback.onCancel();
                        return;
                    } else {
                        // Check for storage / media read permission
                        if (!hasStoragePermission()) {
                            // The host's onConfirm asks for the storage or media permission, and
                            // the method returns without saving.
                            paymentCallback.onConfirm();
                            return;
                        }
                    }
                }

                // Only a warning: with ApiUrls.isArcEnabled() false, the choice is still saved.
                if (isChecked && app.getPrinterModel().startsWith("EPSON TM") && !ApiUrls.isArcEnabled()) {
                    Toast.makeText(getActivity(), R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                }

                // This list should match the Bluetooth print branches in the activity. A model
                // left out skips the adapter and pairing checks, but its choice is still saved.
                if (isChecked && ("SPRT T9 Bluetooth".equals(app.getPrinterModel()) || "EPSON P20 Bluetooth".equals(app.getPrinterModel()) ||
                                "BlueBamboo P25 Bluetooth".equals(app.getPrinterModel()) || "BellaV SZZCS Bluetooth".equals(app.getPrinterModel()) ||
                                "BellaV EP-58A Bluetooth".equals(app.getPrinterModel()) || "BellaV EP-80AI Bluetooth".equals(app.getPrinterModel()) ||
                                "Star mPOP Bluetooth".equals(app.getPrinterModel()) || "Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel()) ||
                                "Enibit P 58-B Bluetooth".equals(app.getPrinterModel()) || "Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel()) ||
                                "BellaV ZCS05 Bluetooth".equals(app.getPrinterModel()) || "BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel()) || "BellaV ZCS103 Bluetooth".equals(app.getPrinterModel()) ||
                                "Gowel MP-228N Bluetooth".equals(app.getPrinterModel()) || "SmartPOS Z91".equals(app.getPrinterModel()) || "Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel()) ||
                                "Gowel 745 Bluetooth".equals(app.getPrinterModel()) || "Sunmi V1 / V1s".equals(app.getPrinterModel()) || "Sunmi V2".equals(app.getPrinterModel()) ||
                                "Panda PRJ 58B Bluetooth".equals(app.getPrinterModel()) || "Panda PRJ 58D Bluetooth".equals(app.getPrinterModel()) || "Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel()) ||
                                "BellaV Z58 Bluetooth".equals(app.getPrinterModel()) || "BellaV Z80 Bluetooth".equals(app.getPrinterModel()) ||
                                "Other 58 mm Bluetooth".equals(app.getPrinterModel()) || "Other 80 mm Bluetooth".equals(app.getPrinterModel()) ||
                                "Panda PRJ-80AT-BT".equals(app.getPrinterModel()) || "VSC MP-58X Bluetooth".equals(app.getPrinterModel()) ||
                                "Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel()))) {
                    // Ensures Bluetooth is available on the device and it is enabled. If not,
                        // displays a dialog requesting user permission to enable Bluetooth.
                        if (bluetoothAdapter == null) {
                            // No adapter: toast, and return without saving.
                            Toast.makeText(getActivity(), R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
                            return;
                        } else if (!bluetoothAdapter.isEnabled()) {
                            // Adapter off: it asks the system to enable it, then saves the choice
                            // without running the pairing checks.
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, 1);
                        } else {
                            // Adapter on: each model with a block below needs a bonded device that
                            // passes the name-then-address rule, or the method toasts and returns
                            // without saving.
                            if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                                if (!ApiUrls.isArcEnabled()) {
                                    Toast.makeText(getActivity(), R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                                }

                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same lookup as the activity's print branches.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            // This model opens its printer session here instead of checking
                            // pairing. The address is found by name alone, without the saved
                            // address. A failed open or a missing device only toasts, and the
                            // choice is still saved.
                            if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                                if (!app.getPrinterBluetoothName().isEmpty()) {
                                    P25Session session = P25Session.getInstance();
                                    if (!session.isConnected()) {
                                        String cname = "";
                                        Set<BluetoothDevice> paired = bluetoothAdapter.getBondedDevices();
                                        for (BluetoothDevice bd : paired) {
                                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bd.getName())) {
                                                cname = bd.getAddress();
                                                break;
                                            }
                                        }
                                        // An empty address means no bonded device had the saved
                                        // name.
                                        if (!cname.isEmpty()) {
                                            if (!session.openSession(cname)) {
                                                Toast.makeText(getActivity(), R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        } else {
                                            Resources resources = getResources();
                                            Toast.makeText(getActivity(), resources.getString(R.string.bluetooth_printer_notfound) + ": " + app.getPrinterBluetoothName(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            }

                            if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same name-then-address lookup; no match toasts and returns
                                // without saving.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check for the next model.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, even though the activity's print branch for this
                                // model does not pass the device to its task.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, which gates a task that is likewise not given the
                                // device.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                            
                            if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check for the second version of the model.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            // Same check. The connect-based model just before this one in the list
                            // has no block here, so it passes with only the adapter tests.
                            if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, although printing for this model goes through
                                // BluetoothConnection.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Sunmi V2".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check for the other connect-based model.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty()) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check; the extra parentheses in the address test do not
                                // change its result.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, for the generic narrow-paper model.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, for the generic wide-paper model.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }

                            if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                                // check paired bluetooth printer
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                // Same check, for the model that prints through a service.
                                BluetoothDevice device = null;
                                if (pairedDevices.size() > 0) {
                                    for (BluetoothDevice blDevice : pairedDevices) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(blDevice.getName())) {
                                            if ((app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty())) {
                                                device = blDevice;
                                                break;
                                            } else if (app.getPrinterBluetoothAddress().equalsIgnoreCase(blDevice.getAddress())) {
                                                device = blDevice;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (device == null) {
                                    Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                    return;
                                }
                            }
                    }
                }

                // Reached when the box is unchecked, when every check passed, or after the enable
                // request above.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = preferences.edit();
                // Read back in onCreateView to restore the box on the next payment.
                editor.putBoolean("autoPrint", isChecked);
                editor.apply();
                editor.commit();
            }
        }

        @Override
        public void onClick(View v) {
            // Check status is ignored within 3000 ms of the last accepted tap on any timed button.
            // For example, after a tap accepted at 10000 ms, a tap at 12500 is dropped and one at
            // 13000 passes.
            if (v.getId() == R.id.button_check_status) {
                long currentTimestamp = SystemClock.elapsedRealtime();
                if ((currentTimestamp - lastClickTime) < 3000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                callback.onCheckStatus();

                // The counter works as in showManualPaymentButton and counts each accepted tap.
                if (manualAttemptCount >= 3) {
                    manualPaymentButton.setVisibility(View.VISIBLE);
                } else {
                    manualAttemptCount++;
                    manualPaymentButton.setVisibility(View.GONE);
                }
            } else if (v.getId() == R.id.frame_reload) {
                // Reload after an error uses a shorter 1000 ms window, and onFailure repeats the
                // current step.
                long currentTimestamp = SystemClock.elapsedRealtime();
                if ((currentTimestamp - lastClickTime) < 1000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                callback.onFailure();
            } else if (v.getId() == R.id.buttonmin) {
                try {
                    // For example, "5" gives 4. "1" would give 0, so the field and the count stay
                    // 1. Typed "0" sets the count to 0 and leaves the field unchanged. Text that
                    // is not a number resets both to 1.
                    int n = Integer.parseInt(copiesEdit.getText().toString());
                    numCopies = n;
                    n = n - 1;
                    if (n > 0) {
                        numCopies =  (n);
                        copiesEdit.setText(String.valueOf(n));
                    }
                } catch (Exception e) {
                    numCopies = 1;
                    copiesEdit.setText(String.valueOf(1));
                }
            } else if (v.getId() == R.id.buttonplus) {
                try {
                    // For example, "3" gives 4, and empty or non-numeric text resets both to 1. No
                    // upper bound is applied.
                    int n = Integer.parseInt(copiesEdit.getText().toString());
                    numCopies = n;
                    n = n + 1;
                    numCopies = (n);
                    copiesEdit.setText(String.valueOf(n));
                } catch (Exception e) {
                    numCopies = 1;
                    copiesEdit.setText(String.valueOf(1));
                }
            } else if (v.getId() == R.id.button_payment_manual) {
                // Manual payment uses the same 3000 ms window, and the host's onSuccess opens the
                // skip-check screen.
                long currentTimestamp = SystemClock.elapsedRealtime();
                if ((currentTimestamp - lastClickTime) < 3000) {
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();

                callback.onSuccess();
            }
        }

        /**
         * Read by the host in onPaymentSuccess. It reflects the last minus or plus press, not
         * typing that was never confirmed with a button.
         */
        public int getNumCopies() {
            return numCopies;
        }

        /**
         * The box's state, not the saved preference, decides auto print when payment succeeds.
         */
        public boolean isAutoPrintChecked() {
            return autoPrintCheck.isChecked();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_q_r_payment, container, false);
            setHasOptionsMenu(true);

            app = (iReapApplication) getActivity().getApplication();
            sales = app.getSales();
            // Without a sale, nothing is bound and the bare layout is returned.
            if (sales == null) {
                Log.e(getClass().getName(), "found null sales object");
            } else {
                bindViews(rootView);

                // Arguments from newInstance win, and the sale's number is the fallback.
                if (getArguments() != null) {
                    docNum = getArguments().getString("docNum");
                } else {
                    docNum = sales.getDocNum();
                }

                formDate.setText(app.getDateFormat().format(sales.getDocDate()));
                formNo.setText(docNum);

                formCurrency.setText(app.getCurrencyCode());
                formTotal.setText(app.getAmountFormat().format(sales.getTotalAmount()));

                copiesEdit.setText(String.valueOf(numCopies));
                minusButton.setOnClickListener(this);
                plusButton.setOnClickListener(this);

                // The saved choice is restored before the listener is attached, so this setChecked
                // call does not run the permission and pairing checks.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (preferences.getBoolean("autoPrint", false)) {
                    autoPrintCheck.setChecked(true);
                } else {
                    autoPrintCheck.setChecked(false);
                }
                autoPrintCheck.setOnCheckedChangeListener(this);

                // The manual button starts hidden until showManualPaymentButton reveals it.
                manualPaymentButton.setVisibility(View.GONE);
                manualPaymentButton.setOnClickListener(this);
            }

            return rootView;
        }

        @Override
        public void onDetach() {
            // Drops the host references taken in onAttach.
            callback = null;
            paymentCallback = null;
            super.onDetach();
        }

        @Override
        public void onResume() {
            super.onResume();
        }
    }

    // Initialize the dialog/progressbar
    @Override
    public void createProgress() {
        // Built once in onCreate and reused; the waiting methods change its message for each mode.
        progressDialog3 = new ProgressDialog(this);
        progressDialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog3.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog3.setMessage(getResources().getString(R.string.msg_progress_waiting));
        // Not cancelable, so the user cannot close it while a request runs. The result callbacks
        // dismiss it.
        progressDialog3.setCancelable(false);
    }

    /**
     * Called when a helper fragment request begins, and shows the waiting state for the current
     * mode. Any other mode value falls back to showProgress from the base class.
     */
    @Override
    public void onRequestStarted(String tag) {
        if (loadingMode == MODE_RANDOM_CODE) {
            showWaitingRandomCode();
        } else if (loadingMode == MODE_QR_CODE) {
            showWaitingQr();
        } else if (loadingMode == MODE_STATUS) {
            showWaitingStatus();
        } else {
            showProgress();
        }
    }

    /**
     * Sets the random-code message and shows the dialog only if it is not already showing, then
     * hides the child's QR controls.
     */
    private void showWaitingRandomCode() {
        if (progressDialog3 != null) {
            progressDialog3.setMessage(getResources().getString(R.string.msg_progress_waiting_get_random_code));
            if (!progressDialog3.isShowing()) {
                progressDialog3.show();
            }
        }

        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
        if (child != null) {
            child.resetQrState();
        }
    }

    /**
     * Same for the QR request, using showQrLoading on the child.
     */
    private void showWaitingQr() {
        if (progressDialog3 != null) {
            progressDialog3.setMessage(getResources().getString(R.string.msg_progress_waiting_get_qr));
            if (!progressDialog3.isShowing()) {
                progressDialog3.show();
            }
        }

        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
        if (child != null) {
            child.showQrLoading();
        }
    }

    /**
     * Same for status checks. The child hook called here has no statements, so the QR stays
     * visible under the dialog.
     */
    private void showWaitingStatus() {
        if (progressDialog3 != null) {
            progressDialog3.setMessage(getResources().getString(R.string.msg_progress_waiting_get_status));
            if (!progressDialog3.isShowing()) {
                progressDialog3.show();
            }
        }

        QRCodeFragment child = (QRCodeFragment) getFragmentManager().findFragmentByTag(CHILD_FRAGMENT);
        if (child != null) {
            child.onPrinterReady();
        }
    }

    /**
     * One receiver instance, created with the activity object before onCreate, registered in
     * onCreate and unregistered in onDestroy.
     */
    private final UsbReceiver usbReceiver = new UsbReceiver();
}
