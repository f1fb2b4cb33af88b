/*
 * Takes a card payment for the sale held by the application object, saves it, may print a receipt
 * and then leaves the screen. The nested fragment validates the form, attaches a Payment and saves
 * the sale. When points are redeemed, it hands the sale and a point transaction to the activity,
 * which posts them through a headless upload fragment and calls the fragment back to save locally
 * once the post succeeds. After saving, the fragment starts the printer task chosen by model
 * string and a sync service, then calls onPaymentComplete, which may print over USB, resets the
 * shared sale state and navigates. The activity also tracks a USB printer and requests missing
 * permissions.
 */
package com.rallalin.ireappro.sales;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrderMapping;
import com.rallalin.ireappro.model.SalesWithPointTransaction;
import com.rallalin.ireappro.onboarding.step_three.StepThreeSalesListActivity;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.BluetoothConnection;
import com.rallalin.ireappro.utils.CustomerJourneyService;
import com.rallalin.ireappro.utils.UsbReceiver;

import java.text.DecimalFormat;
import java.util.HashMap;

import app.callback.PaymentCallback;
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
import app.print.SalesPrintTask;
import app.rest.BaseActivity;
import app.rest.SalesUploadFragment;
import app.rest.TaggedFragment;
import app.ui.ActionListener;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import p25.P25Session;

/**
 * Host of the payment form. It receives the fragment's completion and point-post requests through
 * PaymentCallback, permission requests through ActionListener's onCancel and onConfirm, and upload
 * results through SalesCallback. TaggedListener and UsbPermissionListener cover the tagged
 * fragment's messages and USB permission results. Because PayCardFragment casts its host to
 * PaymentCallback and ActionListener in onAttach, any other activity hosting that fragment must
 * implement both.
 */
public class PayCardActivity extends BaseActivity implements OnClickListener, PaymentCallback,
        ActionListener, SalesUploadFragment.SalesCallback, TaggedFragment.TaggedListener,
        UsbReceiver.UsbPermissionListener {

    /**
     * Set in onCreate. It holds the current sale, printer settings and the sales-order state that
     * onPaymentComplete resets.
     */
    private iReapApplication app;
    /**
     * Request codes passed to requestPermissions. Only bluetoothPermissionRequest (1) is matched
     * in onRequestPermissionsResult; a storage result (2) falls through to the superclass.
     */
    private static int bluetoothPermissionRequest = 1, storagePermissionRequest = 2;
    private UsbManager usbManager;
    /**
     * Set by setupUsbPrinter as soon as a device is handed to it, even if no printer interface or
     * bulk endpoint is found. onPaymentComplete uses only this field to decide whether to try USB
     * printing.
     */
    private UsbDevice usbDevice;
    /**
     * usbConnection and usbEndpoint are assigned together, and only when openDevice returns a
     * connection. A device without a usable interface leaves the previous pair untouched.
     */
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbEndpoint;
    /**
     * Tag under which PayCardFragment is added. The accept button, onStart and onSalesPosted all
     * look the fragment up by this tag, so it must stay the same across recreation.
     */
    private String fragmentTag = "ChildFragment";
    /**
     * Registered in onCreate and unregistered in onDestroy. Its listener is set statically in
     * onCreate.
     */
    private final UsbReceiver usbReceiver = new UsbReceiver();

    /**
     * Adds the items of the pay_card menu resource to the options menu. Returning true makes the
     * menu shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pay_card, menu);
        return true;
    }

    /**
     * Consumes the settings item without acting on it, so it stops at the activity. Every other
     * item, including the fragment's confirm item, is left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Below that the method
     * reports true without asking the system.
     */
    private boolean hasBluetoothPermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * API 33 (TIRAMISU) replaced broad storage reads with per-media permissions, so images are
     * checked there. Older versions check READ_EXTERNAL_STORAGE.
     */
    private boolean hasStoragePermission() {
        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                hasPermission = false;
            }
        }
        return hasPermission;
    }

    /**
     * Walks the attached USB devices and hands the first one whose vendor and product IDs match to
     * setupUsbPrinter. With no match, or an empty list, the USB fields keep whatever they held
     * before.
     */
    private void findPrinterUsbDevice() {
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        for (UsbDevice device: deviceList.values()) {
            // Vendor ID and Product ID of the supported USB printer
            if (device.getVendorId() == 0x04B8 && device.getProductId() == 0x0005) {
                setupUsbPrinter(device);
                break;
            }
        }
    }

    /**
     * The answer arrives in onRequestPermissionsResult with code 1. It is only called from
     * onCancel, and only on API 31 and above.
     */
    private void requestBluetoothPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                bluetoothPermissionRequest);
    }

    /**
     * Asks for the same permission that hasStoragePermission checks for this API level, so a grant
     * makes the next check pass.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    storagePermissionRequest);
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    storagePermissionRequest);
        }
    }

    /**
     * Readies a USB printer for bulk writes. It takes the first interface of the printer class
     * and, in it, the first bulk endpoint pointing out to the device. Only then does it drop any
     * earlier connection and open a new one. If openDevice returns null, the old connection is
     * already closed and usbConnection stays null, while usbDevice still names the new device.
     */
    private void setupUsbPrinter(UsbDevice device) {
        usbDevice = device;

        UsbInterface usbInterface = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                usbInterface = iface;
                break;
            }
        }

        // A device with no printer-class interface stops here. usbDevice has already been
        // overwritten, but the old connection and endpoint remain.
        if (usbInterface == null) return;

        // Find the BULK OUT endpoint
        UsbEndpoint epOut = null;
        // Receipt data flows host to printer, so only a bulk OUT endpoint is usable. IN and
        // interrupt endpoints are skipped.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                epOut = ep;
                break;
            }
        }

        if (epOut == null) return;

        // Closes the earlier connection before opening a new one, so at most one connection is
        // held by this activity at a time.
        if (usbConnection != null) {
            usbConnection.close();
            usbConnection = null;
        }
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            // The force flag asks the system to detach any kernel driver bound to the interface so
            // this app can claim it.
            connection.claimInterface(usbInterface, true);
            usbConnection = connection;
            usbEndpoint = epOut;
        }
    }

    /**
     * When the activity was opened with a "navigation" extra, back presses are swallowed. The only
     * way out is the payment completing through onPaymentComplete.
     */
    @Override
    public void onBackPressed() {
        Bundle bu = getIntent().getExtras();
        if (bu != null && bu.containsKey("navigation")) {
            return;
        }

        super.onBackPressed();
    }

    /**
     * Same rule as onBackPressed for the action bar's up arrow. Returning false leaves the
     * activity in place.
     */
    @Override
    public boolean onNavigateUp() {
        Bundle bu = getIntent().getExtras();
        if (bu != null && bu.containsKey("navigation")) {
            return false;
        }
        return super.onNavigateUp();
    }

    /**
     * The onboarding theme must be set before super.onCreate inflates the layout, otherwise it has
     * no effect on the views already built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("navigation")) {
            setTheme(R.style.FullscreenThemeOnBoarding);
        }
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        Bundle bu = getIntent().getExtras();
        // A sale launched with type "RETURN" gets the return title. The action bar may be absent
        // under the fullscreen onboarding theme, hence the null check.
        if ( bu!=null && (
                bu.containsKey("type") &&
                bu.getString("type", "").equals("RETURN")
            )
        ) {
            if (getActionBar() != null) {
                getActionBar().setTitle(getResources().getString(R.string.title_activity_pay_card_return));
            }
        }
        // Adds the form only on a fresh start. After a configuration change, the fragment manager
        // restores the existing fragment under the same tag, and adding again would stack a second
        // form.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PayCardFragment(), fragmentTag)
                    .commit();
        }

        // In onboarding mode, a custom app bar is shown whose accept button runs the same
        // confirmPayment as the form's own button, through onAcceptClicked.
        b = getIntent().getExtras();
        if (b != null && b.containsKey("navigation")) {
            findViewById(R.id.layout_app_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.action_accept).setOnClickListener(
                    new View.OnClickListener() {
                        public void onClick(View v) {
                            PayCardFragment payCard = (PayCardFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                            if (payCard !=null) {
                                payCard.onAcceptClicked();
                            }
                        }
                    }
            );
        }

        // The headless upload fragment is looked up by tag on every create, not only on a fresh
        // start. A post already running survives rotation and still reports back to onSalesPosted.
        SalesUploadFragment salesFragment = (SalesUploadFragment) getFragmentManager()
                .findFragmentByTag("SalesPost");
        if (salesFragment == null) {
            salesFragment = SalesUploadFragment.newInstance("SalesPost");
            getFragmentManager().beginTransaction()
                    .add(salesFragment, "SalesPost").commit();
        }
        // The second headless fragment follows the same find-or-add pattern under its own tag. Its
        // messages arrive through onTaskMessage.
        TaggedFragment taggedFragment = (TaggedFragment) getFragmentManager()
                .findFragmentByTag("PointPost");
        if (taggedFragment == null) {
            taggedFragment = TaggedFragment.newInstance("PointPost");
            getFragmentManager().beginTransaction()
                    .add(taggedFragment, "PointPost").commit();
        }

        // Picks up a matching USB printer that is already plugged in when the screen opens.
        // Devices attached later arrive through the receiver and onPermissionGranted.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findPrinterUsbDevice();
        // Routes the receiver's permission results to onPermissionGranted and onPermissionDenied
        // of this activity. It is cleared again in onDestroy.
        UsbReceiver.setListener(this);

        // Listens for attach, detach and the app's own "USB_PERMISSION" action. The receiver then
        // drives the permission callbacks.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("USB_PERMISSION");
        // API 33 added the overload that takes an export flag. The receiver is marked exported
        // there, and the older overload is used below that level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(usbReceiver, filter);
        }
    }

    /**
     * In onboarding mode, waits 1000 ms and then reveals the app bar cover and the fragment's
     * navigation views. This runs on every onStart, so it repeats when the user comes back from
     * another screen. The fragment may not exist yet, hence the lookup with a null check.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("navigation")) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.layout_app_bar_cover).setVisibility(View.VISIBLE);
                    findViewById(R.id.layout_app_bar_cover).setVisibility(View.VISIBLE);
                    PayCardFragment payCard = (PayCardFragment) getFragmentManager().findFragmentByTag(fragmentTag);
                    if (payCard != null) {
                        payCard.showNavigation();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Unregisters the receiver registered in onCreate and detaches this activity as the static
     * listener, so later USB events do not reach a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver);
        UsbReceiver.clearListener(this);
    }

    /**
     * Layout inflated by the base activity. It must contain the container, app bar and accept
     * button ids used in onCreate and onStart.
     */
    @Override protected int getLayoutResId() { return R.layout.activity_pay_card; }

    @Override
    public void onClick(View v) {
    }

    /**
     * Entry point for a device whose permission was granted after creation. It runs the same
     * interface and endpoint search as a device found at start-up.
     */
    @Override
    public void onPermissionGranted(UsbDevice device) {
        if (device != null) {
            setupUsbPrinter(device);
        }
    }

    @Override
    public void onPermissionDenied() {

    }

    /**
     * Only hides the progress indicator. The message text is not shown.
     */
    @Override
    public void onTaskMessage(String message) {
        dismissProgress();
    }

    /**
     * Final step of the point-redeeming path. An error shows an alert and no local save happens,
     * so the sale stays open on the form. On success, the fragment performs the local save with
     * the returned point transaction. If no fragment is found under the tag, nothing is saved.
     */
    @Override
    public void onSalesPosted(ErrorInfo info, SalesWithPointTransaction transaction) {
        dismissProgress();
        if (info != null) {
            showErrorAlert("PayCardActivity", info);
        } else {
            PayCardFragment payCard = (PayCardFragment) getFragmentManager().findFragmentByTag(fragmentTag);
            if (payCard != null) {
                payCard.saveSalesWithPoints(transaction.getPointTrx());
            }
        }
    }

    /**
     * Called by the fragment when points are redeemed. The post is skipped while another one is
     * running, and nothing is saved or reported in that case. A second tap therefore cannot send
     * the same sale twice while the first is in flight.
     */
    @Override
    public void postSalesWithPoints(Sales sales, PointTrx trx) {
        SalesUploadFragment salesFragment = (SalesUploadFragment) getFragmentManager()
                .findFragmentByTag("SalesPost");
        if (salesFragment != null && !salesFragment.isPosting()) {
            salesFragment.postSales(sales, trx);
        }
    }

    /**
     * Runs after the fragment has saved the sale. USB printing happens only for one model string,
     * compared ignoring case, and only when a USB device has been seen. The toasts report which
     * USB piece is missing.
     */
    @Override
    public void onPaymentComplete(boolean sendToPrint, Sales sales, PayMethod payMethod, int copies) {
        if (sendToPrint && "EPSON LX-300+II USB".equalsIgnoreCase(app.getPrinterModel()) && usbDevice != null) {
            if (usbManager == null) {
                Toast.makeText(this, "USB Manager is null", Toast.LENGTH_SHORT).show();
            }
            if (usbConnection == null) {
                Toast.makeText(this, "USB Connection is null", Toast.LENGTH_SHORT).show();
            }
            if (usbEndpoint == null) {
                Toast.makeText(this, "USB Endpoint is null", Toast.LENGTH_SHORT).show();
            }
            // The task takes the sale object before the shared state is reset below, so it keeps
            // printing the finished sale. The copy count goes in through setRetryCount.
            SalesPrintTask task = new SalesPrintTask(this, sales, app, usbManager,
                    usbDevice, usbConnection, usbEndpoint);
            task.setCopy(false);
            task.setPayMethod(payMethod);
            task.setRetryCount(copies);
            task.setUser(app.getLoggedInUser());
            task.execute();
        }

        // Clears the shared sale state so the next screen starts a new, empty sale. The
        // order-mapping list is cleared only after the fragment has inserted its entries.
        Sales saleObject = new Sales();
        app.setItemCount(0);
        app.setSales(saleObject);
        app.setCurrentSalesOrder(null);
        app.getSalesOrderMappings().clear();
        // Onboarding runs return to the step-three sales list with extras marking a completed
        // payment. All other launches, including those without extras, go to SalesActivity.
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above the target if it is already in the
        // task.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("navigation")) {
                Intent i = new Intent(this, StepThreeSalesListActivity.class);
                i.putExtra("Origin", "Sales");
                i.putExtra("navigation", "Sales");
                i.putExtra("navigation_payment", "Sales");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            } else {
                Intent i = new Intent(this, SalesActivity.class);
                i.putExtra("Origin", "Sales");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        } else {
            Intent i = new Intent(this, SalesActivity.class);
            i.putExtra("Origin", "Sales");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

    }

    /**
     * Repurposed as the fragment's request for Bluetooth permission. The fragment calls it when
     * printing is checked or confirmed without BLUETOOTH_CONNECT, and it asks the system only on
     * API 31 and above.
     */
    @Override
    public void onCancel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!hasBluetoothPermission()) {
                requestBluetoothPermission();
            }
        }
    }

    /**
     * Repurposed as the fragment's request for storage permission, made when the print box is
     * checked without it.
     */
    @Override
    public void onConfirm() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * The Bluetooth result is consumed here and not passed on. Any other code, including the
     * storage request, goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == bluetoothPermissionRequest) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Card payment form. It reads the current sale and secondary pay method from the application
     * object when its view is created. Every confirm path goes through confirmPayment. The print
     * check box is stored as the "autoPrint" preference, so the choice carries over to the next
     * payment.
     */
    public static class PayCardFragment extends Fragment
            implements OnCheckedChangeListener, OnClickListener {

        private TextView dateView;
        private TextView numberView;
        private TextView currencyView;
        private TextView totalView;
        /**
         * Card number, name and approval text are copied into the Payment. Only the number must be
         * non-empty, and it is masked before storage.
         */
        private EditText cardNoInput;
        private EditText cardNameInput;
        private EditText amountPaidInput;
        private EditText approvalInput;
        /**
         * Its state decides whether onSaleSaved prints and is passed to onPaymentComplete as
         * sendToPrint.
         */
        private CheckBox printCheckBox;
        private Button minusButton, plusButton;
        /**
         * copies starts at 1 and changes only through the minus and plus buttons, which parse
         * copiesInput. Text typed into the field without pressing a button is not read at confirm
         * time.
         */
        private EditText copiesInput;
        private Button confirmButton;
        private iReapApplication app;
        private Sales sales;
        private PaymentCallback activityListener;
        /**
         * Read once when the fragment is built. It is null on hardware without Bluetooth, which
         * every print branch and onCheckedChanged test before use.
         */
        private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /**
         * Points at the host's onCancel and onConfirm, used to request Bluetooth and storage
         * permission respectively. Nulled in onDetach.
         */
        private ActionListener permissionListener;
        private int copies = 1;
        /**
         * navLayout and messageLayout are made visible by showNavigation during onboarding.
         */
        FrameLayout navLayout;
        FrameLayout messageLayout;
        /**
         * Its name becomes the Payment type, and it is passed to every print task and to
         * onPaymentComplete.
         */
        private PayMethod payMethod;
        /**
         * Time of the last accepted confirm attempt on the elapsedRealtime clock, which keeps
         * counting during sleep and ignores wall-clock changes.
         */
        private long mLastClickTime = 0;

        /**
         * Same rule as the activity's check, but against the attached activity. It must only run
         * while the fragment is attached.
         */
        private boolean hasBluetoothPermission() {
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            return hasPermission;
        }

        /**
         * Mirrors the activity's storage check per API level, against the attached activity.
         */
        private boolean hasStoragePermission() {
            boolean hasPermission = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    hasPermission = false;
                }
            }
            return hasPermission;
        }

        /**
         * The framework recreates fragments through a public no-argument constructor, for example
         * after rotation. All state is rebuilt in onCreateView instead.
         */
        public PayCardFragment() {
        }

        /**
         * Validates the form, builds the Payment and saves the sale, either directly or through
         * the host's point post. The checks run in order: double-tap guard, card number, amount
         * parse, upper limit, underpayment, printer model, printer address and Bluetooth
         * permission. The first failing check returns with a message.
         */
        private void confirmPayment() {
            // mis-clicking prevention, using threshold of 2000 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime < 2000){
                return;
            }
            mLastClickTime = SystemClock.elapsedRealtime();

            // Only a blank or whitespace-only card number is refused. Its content is not checked
            // further.
            if (cardNoInput.getText().toString().trim().isEmpty()) {
                Toast.makeText(getActivity(), getResources()
                        .getString(R.string.error_empty_cardno),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            double paidAmount = 0;
            // An unparsable amount is only logged and returns without a toast, so the user sees no
            // reaction.
            try {
                paidAmount = app.parseMoney(amountPaidInput.getText().toString());
            } catch (Exception e) {
                Log.e(getClass().getName(), "error converting amount paid, string "
                        + amountPaidInput.getText().toString());
                return;
            }
            // 9.999999999999E10 is 99,999,999,999.99. An entry of 100,000,000,000 is refused with
            // a message showing both values and the currency code.
            if (paidAmount > 9.999999999999E10) {
                Toast.makeText(getActivity(), getResources().getString(
                        R.string.msg_limit_amountpaid,
                        app.getAmountFormat().format(paidAmount),
                        app.getAmountFormat().format(9.999999999999E10),
                        app.getCurrencyCode()
                ), Toast.LENGTH_LONG).show();
                return;
            }
            Log.d(getClass().getName(), "amount paid: " + paidAmount);
            Log.d(getClass().getName(), "sales amount: " + sales.getTotalAmount());
            // Underpayment is refused unless it is within 0.0001 of the total, which absorbs
            // floating-point error. With a total of 150000.00, paying 149999.99995 passes
            // (difference 0.00005), while paying 149999.99 is refused. Overpayment passes, and no
            // change is computed below.
            if (paidAmount < sales.getTotalAmount()
                    && !(Math.abs(sales.getTotalAmount() - paidAmount) < 0.0001)) {
                String msgPaidLessThanTrxamount = getResources()
                        .getText(R.string.error_amountpaid).toString();
                Toast.makeText(getActivity(), msgPaidLessThanTrxamount,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Printing is requested but no printer is configured.
            if (printCheckBox.isChecked()
                    && "NONE".equals(app.getPrinterModel())) {
                DialogHelper.show(getString(R.string.error_noprinter), getActivity());
                return;
            }
            if (printCheckBox.isChecked()
                    && app.getPrinterModel().startsWith("EPSON TM")
                    && "0.0.0.0".equals(app.getPrinterAddress())) {
                DialogHelper.show(getString(R.string.error_printer_ip), getActivity());
                return;
            }
            // Models listed in the PrinterWithBluetooth array, compared ignoring case, need
            // BLUETOOTH_CONNECT. Without it, a dialog explains and the host is asked to request it
            // through onCancel. The user must confirm again after granting.
            if (printCheckBox.isChecked()) {
                String[] printerWithBluetoothArr = getResources()
                        .getStringArray(R.array.PrinterWithBluetooth);
                boolean isPrinterWithBluetooth = false;
                for (String s : printerWithBluetoothArr) {
                    if (app.getPrinterModel().equalsIgnoreCase(s)) {
                        isPrinterWithBluetooth = true;
                        break;
                    }
                }
                if (isPrinterWithBluetooth) {
                    if (!hasBluetoothPermission()) {
                        DialogHelper.show(getString(R.string.bluetooth_permission_denied), getActivity());
                        permissionListener.onCancel();
                        return;
                    }
                }
            }
            // paid holds what was entered and amount holds the sale total. changes is always 0
            // here, even when the customer overpaid.
            Payment payment = new Payment();
            payment.setType(payMethod.getName());
            payment.setSales(sales);
            payment.setPaid(paidAmount);
            payment.setAmount(sales.getTotalAmount());
            payment.setChanges(0);
            payment.setCardno(maskCardNo(cardNoInput.getText().toString()));
            payment.setCardname(cardNameInput.getText().toString());
            payment.setApproval(approvalInput.getText().toString());

            // The payment is attached before either save path, so both the point post and the
            // local save carry it.
            sales.setPayment(payment);

            AppDatabase db = AppDatabase.getInstance(getActivity());

            try {
                // A null logged-in user throws here and is caught below, ending the attempt with
                // the failure toast.
                sales.setCreateBy(app.getLoggedInUser().getEmail());
                sales.setUpdateBy(app.getLoggedInUser().getEmail());
                // Point path: taken when the sale redeems points and an undeleted loyalty config
                // exists. Nothing is saved locally here; the host posts sale and transaction, and
                // saveSalesWithPoints does the save on success. Example: discountPoint 50 gives a
                // REDEEM transaction of -50 points. The sale records the config version it was
                // priced with.
                LoyaltyConfig config = db.loyaltyConfigDao.loadConfig();
                if (sales.getDiscountPoint() !=0 && config != null && !config.isDeleted()) {
                    PointTrx trx = new PointTrx();
                    trx.setTrxDate(sales.getDocDate());
                    trx.setDocNum(sales.getDocNum());
                    trx.setCreateBy(sales.getCreateBy());
                    trx.setCreateTime(sales.getCreateTime());
                    trx.setTrxType("REDEEM");
                    trx.setPoint(sales.getDiscountPoint()*-1);
                    sales.setVersionLoyaltyConfig(config.getVersion());
                    activityListener.postSalesWithPoints(sales, trx);
                } else {
                    // Direct path: the sale is stored with the device's mobile id and identifier.
                    // Any pending sales-order mappings are linked to it, and the order being
                    // filled is marked complete.
                    db.salesDao.addSales(sales, app.getDevice().getMobileId(),
                            app.getDeviceIdentifier());
                    if (!app.getSalesOrderMappings().isEmpty()) {
                        for (SalesOrderMapping m : app.getSalesOrderMappings()) {
                            m.setSales(sales);
                            db.salesOrderMappingDao.insert(m);
                        }
                    }
                    if (app.getCurrentSalesOrder() != null) {
                        db.salesOrderDao.markComplete(app.getCurrentSalesOrder());
                    }

                    // onSaleSaved, the counter and onPaymentComplete must run in this order.
                    // onPaymentComplete replaces the shared sale and clears the mappings, so it
                    // has to come after the inserts and after printing has taken the sale.
                    Toast.makeText(getActivity(), getResources().getString(R.string.success_sales_saved),
                            Toast.LENGTH_SHORT).show();
                    onSaleSaved();
                    incrementSaleCount();

                    if (activityListener != null) {
                        activityListener.onPaymentComplete(printCheckBox.isChecked(), sales, payMethod, copies);
                    }

                }
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Failed saving sales data",
                        Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), "Failed saving sales data: "+e.getMessage());
            }

        }

        /**
         * Keeps a running count of saved sales in the "numSale" preference, starting from 0. A
         * failure is only logged and does not affect the saved sale.
         */
        private void incrementSaleCount() {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                int numsale = prefs.getInt("numSale", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("numSale", numsale + 1);
                editor.apply();
                editor.commit();
            } catch (Exception e) {
                Log.e(getClass().getName(), "failed increment numsale");
            }
        }

        /**
         * Runs after every successful local save. It records the first sale once, dispatches
         * receipt printing by exact, case-sensitive model string, and always starts the sync
         * service, whether printing happened or not.
         */
        private void onSaleSaved() {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = prefs.edit();
            // "make_a_sales" is false until the first sale. It is then set, the journey event is
            // queued, and the device leaves the two pre-sale FirebaseMessaging topics. Later sales
            // skip this block.
            boolean doFirstSales = prefs.getBoolean("make_a_sales", false);

            if (!doFirstSales) {

                editor.putBoolean("make_a_sales", true).apply();

                Intent i = new Intent(getActivity(), CustomerJourneyService.class);
                i.putExtra("customer_journey_key", "cj_12_create_sales");
                CustomerJourneyService.enqueueWork(getActivity(), i);


                FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("beforeSalesId");
                FirebaseMessaging.getInstance()
                    .unsubscribeFromTopic("beforeSalesEn");
            }

            // The box is read again here, after saving, so printing follows its state at confirm
            // time.
            if (printCheckBox.isChecked()) {

                // Network models are printed by a service that reads the pending sale and pay
                // method from the application object, so both are set before it starts. The copy
                // count travels as an intent extra.
                if (!"NONE".equals(app.getPrinterModel())
                        && app.getPrinterModel().startsWith("EPSON TM")
                        && !"0.0.0.0".equals(app.getPrinterAddress())) {
                    app.setPendingSales(sales);
                    app.setPayMethod(payMethod);
                    Intent i = new Intent(getActivity(), EpsonPrintService.class);
                    i.putExtra("PrintServiceNumCopy", copies);
                    getActivity().startService(i);
                } else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                    app.setPendingSales(sales);
                    app.setPayMethod(payMethod);
                    Intent i = new Intent(getActivity(), EpsonPrintService.class);
                    i.putExtra("PrintServiceNumCopy", copies);
                    getActivity().startService(i);
                } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DocumentPrintTask printTask = new DocumentPrintTask(app, getActivity(), sales);
                        printTask.setRetryCount(copies);
                        printTask.setPayMethod(payMethod);
                        printTask.setUser(app.getLoggedInUser());
                        printTask.execute();
                    }
                } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DiscoveredPrintTask task = new DiscoveredPrintTask(app, getActivity(), sales);
                        task.setPayMethod(payMethod);
                        task.setCopies(copies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // This model's task receives the matched device.
                            PrintTask3 task = new PrintTask3(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same lookup as above. The task receives the device, and copies go
                            // through setCopies.
                            PrintTask8 task = new PrintTask8(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same lookup and setters as the previous branch, with a different
                            // task class.
                            PrintTask2 task = new PrintTask2(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The matched device only gates the print. The task is not given it
                            // and receives the application object instead.
                            PrintJobTask task = new PrintJobTask(getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The lookup again only gates this task, which is built from the
                            // application object and the sale.
                            PrintJob task = new PrintJob(app, getActivity(), sales);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The device is passed to the task.
                            PrintTask4 task = new PrintTask4(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same pattern: the matched device is handed to the task with copies
                            // through setCopies.
                            PrintTask9 task = new PrintTask9(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // This task takes the copy count through setRetries rather than
                            // setCopies.
                            PrintJobTask3 task = new PrintJobTask3(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setRetries(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same lookup. The copy count goes through setCopies.
                            PrintJobTask4 task = new PrintJobTask4(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The copy count is passed through setRetryCount for this task.
                            BluetoothPrintTask2 task = new BluetoothPrintTask2(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setRetryCount(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The matched device goes to the task, with copies through setCopies.
                            PrintJobTask2 task = new PrintJobTask2(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                    try {
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.show(e.getMessage()+"", getActivity());
                    }
                } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The device only gates the print; the task is built from sale,
                            // application and activity, with copies through setRetryCount.
                            PrintDocumentTask task = new PrintDocumentTask(sales, app, getActivity());
                            task.setPayMethod(payMethod);
                            task.setRetryCount(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The matched device is given to the task.
                            PrintJob3 task = new PrintJob3(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                    // Same connect-then-print pattern and exception dialog as the earlier
                    // connect-based branch, with the same task class.
                    try {
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.show(e.getMessage()+"", getActivity());
                    }
                } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                    // Connect-based like the branch above, but with a different task class that
                    // takes copies through setRetryCount.
                    try {
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            LogoDocumentPrintTask task = new LogoDocumentPrintTask(getActivity(), sales, app);
                            task.setRetryCount(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.show(e.getMessage()+"", getActivity());
                    }
                } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The matched device goes to the task with copies through setCopies.
                            PrintTask11 task = new PrintTask11(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // This task names its copy setter setCopyCount.
                            PrintTask7 task = new PrintTask7(printer, getActivity(), sales, app);
                            task.setCopyCount(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same lookup; the device is passed in.
                            PrintJob2 task = new PrintJob2(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The task receives the device, the pay method and the copy count.
                            LogoPrintTask task = new LogoPrintTask(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same pattern with a different task class.
                            PrintJobTaskAlt task = new PrintJobTaskAlt(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // This task class is shared with a later model branch, which uses the
                            // identical lookup.
                            PrintTask5 task = new PrintTask5(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Same lookup, with a different task class.
                            PrintTask10 task = new PrintTask10(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // The device is passed to the task with copies through setCopies.
                            PrintJobTask5 task = new PrintJobTask5(printer, getActivity(), sales, app);
                            task.setCopies(copies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Uses the same task class as the earlier 58 mm branch.
                            PrintTask5 task = new PrintTask5(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(copies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                if (app.getPrinterBluetoothAddress() == null
                                        || app.getPrinterBluetoothAddress().isEmpty()
                                        || app.getPrinterBluetoothAddress()
                                        .equalsIgnoreCase(bt.getAddress())) {
                                    printer = bt;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // This model prints through a service rather than a task. The device
                            // only gates it, and the sale and pay method are handed over through
                            // the application object. The extras mark the print as not a copy, ask
                            // for prices, and give the copy count.
                            app.setPendingSales(sales);
                            app.setPayMethod(payMethod);
                            Intent i = new Intent(getActivity(), PandaPrinterService.class);
                            i.putExtra("PrintServiceIsCopy", false);
                            i.putExtra("ShowPrice", true);
                            i.putExtra("PrintServiceNumCopy", copies);
                            getActivity().startService(i);
                        }

                    }
                } else {
                    // A checked print box with an unrecognised model only shows the no-printer
                    // dialog. The sale is already saved and the sync below still starts.
                    DialogHelper.show(getString(R.string.error_noprinter), getActivity());
                }
            }

            // Starts a sync limited to the specific transaction after every saved sale.
            Intent sync = new Intent(getActivity(), SynchronizationService.class);
            sync.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            getActivity().startService(sync);

        }

        /**
         * Second half of the point path, called by the host after the server accepted the sale. It
         * repeats the local save steps of confirmPayment; addSales itself records the redeemed
         * points, already marked synced, so trx is not read.
         */
        public void saveSalesWithPoints(PointTrx trx) {

            AppDatabase db = AppDatabase.getInstance(getActivity());
            // Any exception ends the save with a toast and a log entry, and onPaymentComplete is
            // then not reached.
            try {
                db.salesDao.addSales(sales, app.getDevice().getMobileId(),
                        app.getDeviceIdentifier());
                // On this path the server has already accepted the sale, so it is marked synced
                // right after the local insert.
                db.salesDao.markSynced(sales);
                // Same mapping and order-completion steps as the direct path in confirmPayment, so
                // both paths leave the database in the same shape.
                if (!app.getSalesOrderMappings().isEmpty()) {
                    for (SalesOrderMapping m : app.getSalesOrderMappings()) {
                        m.setSales(sales);
                        db.salesOrderMappingDao.insert(m);
                    }
                }
                if (app.getCurrentSalesOrder() != null) {
                    db.salesOrderDao.markComplete(app.getCurrentSalesOrder());
                }

                Toast.makeText(getActivity(), getResources().getString(R.string.success_sales_saved),
                        Toast.LENGTH_SHORT).show();
                // Same order as the direct path: print and sync, count, then hand off to the host,
                // which resets the shared sale state.
                onSaleSaved();
                incrementSaleCount();

                if (activityListener != null) {
                    activityListener.onPaymentComplete(printCheckBox.isChecked(), sales, payMethod, copies);
                }

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Failed saving sales data", Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), "Failed saving sales data: " + e.getMessage());
            }

        }

        /**
         * Binds every form field. onCreateView returns before calling this when the sale is null,
         * so all these fields then stay null.
         */
        void bindViews(View v) {
            dateView = (TextView) v.findViewById(R.id.form_paycard_date);
            numberView = (TextView) v.findViewById(R.id.form_paycard_no);
            currencyView = (TextView) v.findViewById(R.id.form_paycard_currency);
            totalView = (TextView) v.findViewById(R.id.form_paycard_total);
            cardNoInput = (EditText) v.findViewById(R.id.form_paycard_cardno);
            cardNameInput = (EditText) v.findViewById(R.id.form_paycard_cardname);
            amountPaidInput = (EditText) v.findViewById(R.id.form_paycard_amountpaid);
            approvalInput = (EditText) v.findViewById(R.id.form_paycard_approval);
            printCheckBox = (CheckBox) v.findViewById(R.id.form_paycard_print);
            copiesInput = (EditText) v.findViewById(R.id.textcopies);
            minusButton = (Button) v.findViewById(R.id.buttonmin);
            plusButton = (Button) v.findViewById(R.id.buttonplus);
            confirmButton = (Button) v.findViewById(R.id.button_paycard_confirm);
            navLayout = (FrameLayout) v.findViewById(R.id.nav_1);
            messageLayout = (FrameLayout) v.findViewById(R.id.step_three_main_message);
        }

        // Replaces part of the card number with "X" before it is stored
        public String maskCardNo(String str) {
            // Numbers of 16 or more characters keep the first six and the last characters after
            // index 11. Example: "4111111111111111" becomes "411111XXXXXX1111". Lengths 5 to 15
            // keep the first half and mask the rest: "123456789" (mid 4) becomes "1234XXXXX". Four
            // characters or fewer are kept as is, and null or empty gives "". The untrimmed text
            // is masked, so spaces count as characters.
            String result;
            if (str == null || str.isEmpty()) {
                result = "";
            } else {
                if (str.length() >= 16) {
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < str.length(); i++) {
                        if (i>5 && i<12) buf.append("X");
                        else buf.append(str.charAt(i));
                    }
                    result = buf.toString();
                } else if (str.length() > 4) {
                    int mid = str.length() / 2;
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < str.length(); i++) {
                        if (i>=mid) buf.append("X");
                        else buf.append(str.charAt(i));
                    }
                    result = buf.toString();
                } else result = str;
            }
            return result;
        }

        /**
         * Called by the host 1000 ms after onStart in onboarding mode.
         */
        public void showNavigation() {
            navLayout.setVisibility(View.VISIBLE);
            messageLayout.setVisibility(View.VISIBLE);
        }

        /**
         * Builds the form from the shared sale. A null sale returns the bare layout with no
         * bindings or listeners, so confirm does nothing.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_pay_card, container, false);
            setHasOptionsMenu(true);

            app = (iReapApplication) getActivity().getApplication();
            sales = app.getSales();
            payMethod = app.getSecondaryPayMethod();
            if (sales == null) {
                Log.e(getClass().getName(), "found null sales object");
                return v;
            }

            // A copy of the amount format without grouping prefills the amount field, so a total
            // of 1500000 is written as 1500000 rather than with separators. The rounding mode is
            // copied so the prefilled value rounds like the displayed total.
            DecimalFormat df = new DecimalFormat(app.getAmountFormat().toPattern());
            df.setGroupingUsed(false);
            df.setRoundingMode(app.getAmountFormat().getRoundingMode());

            bindViews(v);

            amountPaidInput.setText(df.format(sales.getTotalAmount()));
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The box is set from the stored preference before its listener is attached, so
            // restoring the state does not trigger permission prompts or another preference write.
            if (prefs.getBoolean("autoPrint", false))
                printCheckBox.setChecked(true);
            else
                printCheckBox.setChecked(false);

            printCheckBox.setOnCheckedChangeListener(this);
            minusButton.setOnClickListener(this);
            plusButton.setOnClickListener(this);
            dateView.setText(app.getDateFormat().format(sales.getDocDate()));
            numberView.setText(sales.getDocNum());
            currencyView.setText(app.getCurrencyCode());
            totalView.setText(app.getAmountFormat().format(sales.getTotalAmount()));

            // Return sales keep the amount fixed at the prefilled total, since the field cannot be
            // focused or clicked.
            if (sales.getType().equals("RETURN")) {
                amountPaidInput.setFocusable(false);
                amountPaidInput.setFocusableInTouchMode(false);
                amountPaidInput.setClickable(false);
            }

            // The confirm button, the fragment's menu item and the host's accept button all lead
            // to confirmPayment and share its double-tap guard.
            confirmButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPayment();

                }
            });

            return v;
        }

        /**
         * Casting here makes a host that lacks either interface fail as soon as the fragment
         * attaches, not later on confirm.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
            activityListener = (PaymentCallback) activity;
            permissionListener = (ActionListener) activity;
        }

        /**
         * Dropping the references avoids calling into a detached activity. The completion calls
         * check activityListener for null.
         */
        @Override
        public void onDetach() {
            super.onDetach();
            activityListener = null;
            permissionListener = null;
        }

        /**
         * Handles the confirm item. The result of the superclass is returned even after
         * confirming.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.action_paycard_confirm) {
                confirmPayment();
            }

            return super.onOptionsItemSelected(item);
        }

        public void onAcceptClicked() {
            confirmPayment();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        /**
         * Checks a printer's readiness when printing is switched on and stores the choice as
         * "autoPrint". A missing permission or a bonded printer that cannot be found returns
         * before the preference write, so the box shows checked but the stored value is unchanged.
         * Unchecking always stores false.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            int viewId = buttonView.getId();
            if (viewId == R.id.form_paycard_print) {
                // Bluetooth permission is checked first, then storage. Each missing one is
                // requested through the host, and the method returns, so a second check of the box
                // is needed after granting.
                if (checked) {
                    if (!hasBluetoothPermission()) {
                        permissionListener.onCancel();
                        return;
                    }
                    if (!hasStoragePermission()) {
                        permissionListener.onConfirm();
                        return;
                    }
                }
                // For network-prefix models, a false ApiUrls support flag only shows a warning.
                // The preference is still saved.
                if (checked && app.getPrinterModel().startsWith("EPSON TM")
                		&& !ApiUrls.isEpsonSupported()) {
                	Toast.makeText(getActivity(), 
                			R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                }
                // Models handled over Bluetooth when checking the box. This list is separate from
                // the PrinterWithBluetooth array used in confirmPayment and from the dispatch in
                // onSaleSaved, so a new model needs an entry in each place.
                if (checked && (
                        "SPRT T9 Bluetooth".equals(app.getPrinterModel())
                        || "EPSON P20 Bluetooth".equals(app.getPrinterModel())
                        || "BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())
                        || "BellaV SZZCS Bluetooth".equals(app.getPrinterModel())
                        || "BellaV EP-58A Bluetooth".equals(app.getPrinterModel())
                        || "BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())
                        || "Star mPOP Bluetooth".equals(app.getPrinterModel())
                        || "Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())
                        || "Enibit P 58-B Bluetooth".equals(app.getPrinterModel())
                        || "Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())
                        || "BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())
                        || "BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())
                        || "BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())
                        || "Gowel MP-228N Bluetooth".equals(app.getPrinterModel())
                        || "SmartPOS Z91".equals(app.getPrinterModel())
                        || "Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())
                        || "Gowel 745 Bluetooth".equals(app.getPrinterModel())
                        || "Sunmi V1 / V1s".equals(app.getPrinterModel())
                        || "Sunmi V2".equals(app.getPrinterModel())
                ||	"Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())
                        || "Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())
                        || "Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())
                        || "BellaV Z58 Bluetooth".equals(app.getPrinterModel())
                        || "BellaV Z80 Bluetooth".equals(app.getPrinterModel())
                        || "Other 58 mm Bluetooth".equals(app.getPrinterModel())
                        || "Other 80 mm Bluetooth".equals(app.getPrinterModel())
                        || "Panda PRJ-80AT-BT".equals(app.getPrinterModel())
                        || "VSC MP-58X Bluetooth".equals(app.getPrinterModel())
                        || "Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())
                )) {
                    // Without a Bluetooth adapter, printing cannot be enabled for these models and
                    // the preference is not saved.
                    if (bluetoothAdapter == null) {
                        Toast.makeText(getActivity(), R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!bluetoothAdapter.isEnabled()) {
                        // A disabled adapter triggers the system prompt to turn it on with request
                        // code 1. The method then falls through and saves the preference without
                        // checking for a bonded printer.
                        Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBluetooth, 1);
                    } else {
                        // The support flag warning is shown before the bonded-device lookup. A
                        // missing device stops the method, while a false flag does not.
                        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                            if (!ApiUrls.isEpsonSupported())
                                Toast.makeText(getActivity(), R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // If no session is open, it is opened to the first bonded device whose
                        // name matches, ignoring the configured address. Failure to open or to
                        // find the device only shows a toast, and the preference is still saved.
                        if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                            if (!app.getPrinterBluetoothName().isEmpty()) {
                                P25Session session = P25Session.getInstance();

                                if (!session.isConnected()) {
                                    String address = "";
                                    for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                        if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                            address = bt.getAddress();
                                            break;
                                        }
                                    }

                                    if (!address.isEmpty()) {
                                        if (!session.openSession(address))
                                            Toast.makeText(getActivity(),
                                                    R.string.connect_bluetooth_printer_failed,
                                                    Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(),
                                                getResources().getString(R.string.bluetooth_printer_notfound) +
                                                        ": " +app.getPrinterBluetoothName(),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                        // From here on, each listed model repeats the bonded lookup used in
                        // onSaleSaved. A missing device shows the not-found toast and returns
                        // unsaved. A listed model with no block below, such as the first string in
                        // the list, passes with only the adapter check.
                        if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // The two models printed through BluetoothConnection.connect in
                        // onSaleSaved still need a bonded name match here.
                        if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Sunmi V2".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // This model's printing goes through a service in onSaleSaved, but
                        // checking the box still requires the bonded device to be found.
                        if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                            BluetoothDevice printer = null;
                            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null
                                            || app.getPrinterBluetoothAddress().isEmpty()
                                            || app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress())) {
                                        printer = bt;
                                        break;
                                    }
                                }
                            }
                            if (printer == null) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                }

                // Reached when unchecking, or when every check above passed or only warned.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                editor.putBoolean("autoPrint", checked);
                editor.apply();
                editor.commit();

            }

        }

        /**
         * Adjusts the copy count from the text field. Minus decrements only while the result stays
         * at least 1, so "3" gives 2 and "1" stays 1. Plus has no upper bound, so "3" gives 4.
         * Unparsable text such as "abc" resets both the field and copies to 1.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.buttonmin: {
                    try {
                        copies = Integer.parseInt(copiesInput.getText().toString());
                        if ((copies-1)>0) {
                            copies = copies-1;
                            copiesInput.setText(String.valueOf(copies));
                        }
                    } catch (Exception e) {
                        copies = 1;
                        copiesInput.setText(String.valueOf(copies));
                    }
                    break;
                }
                case R.id.buttonplus: {
                    try {
                        copies = Integer.parseInt(copiesInput.getText().toString());
                        copies = copies+1;
                        copiesInput.setText(String.valueOf(copies));
                    } catch (Exception e) {
                        copies = 1;
                        copiesInput.setText(String.valueOf(copies));
                    }
                    break;
                }
                default: break;
            }
        }

    }

}
