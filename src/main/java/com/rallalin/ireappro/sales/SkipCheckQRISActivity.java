/*
 * Confirms a sale paid with the application's secondary pay method: the cashier must tick a check
 * box and type a confirmation text that equals a string resource, and then the sale is stored,
 * printed and synced. The nested ConfirmPaymentFragment checks the form and builds the Payment. A
 * sale that redeems loyalty points is passed to the activity, which posts it through the headless
 * SalesUploadFragment and stores it on the device only after onSalesPosted reports success. Any
 * other sale is stored, printed and synced by the fragment, which then calls onPrintFinished. Both
 * paths pick a print route by comparing the configured printer model string with a fixed list and
 * matching a paired Bluetooth device by name and optional address. The activity also opens a USB
 * printer, either at start or once UsbReceiver reports a granted device, and prints to it in
 * onPrintFinished before clearing the shared sale state.
 */
package com.rallalin.ireappro.sales;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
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
import android.os.SystemClock;
import android.preference.PreferenceManager;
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

import java.util.Set;

import app.rest.BaseActivity;
import app.rest.TaggedFragment;
import app.rest.SalesUploadFragment;

import app.ui.ActionListener;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

import app.print.DocumentPrintTask;
import app.print.DiscoveredPrintTask;
import app.print.PrintTask2;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask2;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoPrintTask;
import app.print.BluetoothPrintTask2;
import app.print.SalesPrintTask;
import app.print.PrintDocumentTask;

import androidx.core.content.ContextCompat;
import p25.P25Session;
import listener.PaymentListener;

/**
 * Implements the callbacks for the payment form, the request fragments, the USB receiver and the
 * form's permission hooks, so each of those reaches this activity by casting it or through a
 * listener set here. State shared with the fragment lives on the application object: the current
 * sale, pay method, current sales order and order mappings. The print flag and copy count used by
 * this class's own print path come only from intent extras read in onCreate.
 */
public class SkipCheckQRISActivity extends BaseActivity implements TaggedFragment.TaggedListener, PaymentListener, UsbReceiver.UsbPermissionListener, SalesUploadFragment.SalesCallback, ActionListener {

    /**
     * Application object that holds the current sale, printer settings, logged-in user and
     * sales-order state, set once in onCreate and read by every save and print step.
     */
    private iReapApplication app;
    /**
     * Sale being confirmed. onCreate takes it from the application object, and onUploadSales
     * replaces it with the object the fragment passes in, which onPaymentSaved then stores and
     * prints.
     */
    private Sales sales;
    /**
     * Secondary pay method read in onCreate and handed to every print task in the activity's
     * printAndSync. Inside onPrintFinished a parameter with the same name hides this field.
     */
    private PayMethod payMethod;
    /**
     * Copy count for the activity's print path, read from the numberOfPrints extra. It stays 0
     * when the caller sends no such extra, and that 0 is what every print task then receives.
     */
    private int numCopies;
    private String lastDocNum = "";

    private String lastMessage;
    private ProgressDialog progressDialog;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, which is why each Bluetooth
     * branch below tests for null before calling isEnabled or getBondedDevices.
     */
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Database access object from AppDatabase.getInstance, used by onPaymentSaved for the sale,
     * order-mapping and sales-order DAOs.
     */
    private AppDatabase repository;
    /**
     * Controls whether the activity's printAndSync prints at all. It is false unless the
     * isPrintChecked extra sets it; the fragment's own print path ignores it and reads its check
     * box instead.
     */
    private boolean printChecked;
    /**
     * Request code for the BLUETOOTH_CONNECT request; onRequestPermissionsResult compares against
     * it to keep that result away from the superclass.
     */
    private static int bluetoothRequestCode = 1;
    /**
     * Request code for the storage or media-image request, whose result goes on to the superclass
     * handler.
     */
    private static int storageRequestCode = 2;

    private String organizationName;

    private UsbManager usbManager;
    /**
     * openUsbPrinter sets this as soon as it is given a device, before it finds a printer
     * interface or endpoint, so it can be non-null while usbConnection and usbEndpoint are still
     * null or belong to an earlier device.
     */
    private UsbDevice usbDevice;
    /**
     * Open connection with the printer interface claimed. openUsbPrinter closes the earlier
     * connection only after a new one has opened, so this field is never left holding a closed
     * connection.
     */
    private UsbDeviceConnection usbConnection;
    /**
     * Bulk OUT endpoint of the claimed printer interface, stored together with usbConnection and
     * passed with it to SalesPrintTask.
     */
    private UsbEndpoint usbEndpoint;
    private String syncStatus;
    private PointTrx pointTrx;

    /**
     * One receiver instance per activity, registered in onCreate and unregistered in onDestroy;
     * its callbacks reach this activity through the static listener set in onCreate.
     */
    private final UsbReceiver usbReceiver = new UsbReceiver();

    /**
     * Layout whose container view receives ConfirmPaymentFragment in onCreate.
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_skip_check_qrisactivity;
    }

    /**
     * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Below that level this
     * returns true without asking the platform, so older devices never see the request and always
     * pass the print gate in printAndSync.
     */
    private boolean hasBluetoothConnectPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Picks the permission to test by API level: from API 33 (TIRAMISU) it checks
     * READ_MEDIA_IMAGES, and before that READ_EXTERNAL_STORAGE. requestStoragePermission uses the
     * same split, so granting the requested permission makes this check pass.
     */
    private boolean hasStoragePermission() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * Runs once from onCreate against the devices attached at that moment, and opens only the
     * first one whose two ids match. A printer plugged in later is opened only through
     * onPermissionGranted.
     */
    private void connectKnownUsbPrinter() {
        // look for the known USB printer by vendor and product id
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            // Both ids must match; a device with vendor id 1208 and product id 6 is skipped. The
            // loop stops at the first match even if several matching devices are attached.
            if (device.getVendorId() == 1208 && device.getProductId() == 5) {
                openUsbPrinter(device);
                break;
            }
        }
    }

    /**
     * Keeps a running count of saved sales in default shared preferences under numSale. Both the
     * activity and the fragment call it after a successful save. Any exception is logged and
     * swallowed, so the count can never stop navigation or printing.
     */
    private void incrementSalesCount() {
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // increment number of sales
            int savedVal = prefs.getInt("numSale", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // Example: a stored value of 4 becomes 5, and with no key yet the default 0 gives 1.
            editor.putInt("numSale", savedVal + 1);
            editor.apply();
            editor.commit();

        } catch (Exception e) {
            Log.e(getClass().getName(), "failed increment numsale");
        }
    }

    /**
     * Print-and-sync for the loyalty path, reached from onPaymentSaved after the server post
     * succeeded and the sale was stored. It prints only when printChecked is true and the connect
     * permission holds, and it uses numCopies from the intent. The sync service at the end is
     * started whether or not anything printed, and also when no printer matched.
     */
    private void printAndSync() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editorFCM = prefs.edit();

        // CUSTOMER JOURNEY Before Sales
        if (!prefs.getBoolean("make_a_sales", false)) {
            // The flag is written before the journey work is queued, so the block runs once per
            // preferences store. The fragment uses the same key, so only the first sale saved by
            // either path triggers it.
            editorFCM.putBoolean("make_a_sales", true).apply();
            Intent cjServiceIntent = new Intent(this, CustomerJourneyService.class);
            cjServiceIntent.putExtra("customer_journey_key", "cj_12_create_sales");
            // The journey key travels as an intent extra. enqueueWork runs it in the background,
            // so printing below does not wait for it.
            CustomerJourneyService.enqueueWork(this, cjServiceIntent);

            // Both topic unsubscribes are sent once, together with the journey event. The calls
            // are asynchronous, and nothing here waits for or checks their result.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesId");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesEn");
        }

        // On API 31 and later, a missing connect permission skips every branch below without a
        // message, and the sync at the end still runs. Below API 31 only printChecked decides.
        if (printChecked && this.hasBluetoothConnectPermission()) {

            if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("EPSON TM")
                    && !"0.0.0.0".equals(app.getPrinterAddress())) {
                // The sale and pay method reach the service through the application object, not
                // the intent; only the copy count is an extra. These two setters therefore have to
                // run before startService.
                app.setPendingSales(sales);
                app.setPayMethod(payMethod);
                Intent intent = new Intent(this, EpsonPrintService.class);
                intent.putExtra("PrintServiceNumCopy", numCopies);
                startService(intent);
            } else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                app.setPendingSales(sales);
                app.setPayMethod(payMethod);
                Intent intent = new Intent(this, EpsonPrintService.class);
                intent.putExtra("PrintServiceNumCopy", numCopies);
                startService(intent);
            } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                // If Bluetooth is missing or switched off, this branch and each similar one below
                // do nothing and show no message. The tick handler in the fragment is where the
                // user is asked to switch Bluetooth on.
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // DocumentPrintTask takes the application object first and the context second,
                    // and it gets no device. Its copy setter is named setRetryCount; the setter
                    // names vary between task classes, but in this method each one is given
                    // numCopies.
                    DocumentPrintTask printTask = new DocumentPrintTask(app, this, sales);
                    printTask.setRetryCount(numCopies);
                    printTask.setPayMethod(payMethod);
                    printTask.setUser(app.getLoggedInUser());
                    printTask.execute();
                }
            } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // DiscoveredPrintTask, like DocumentPrintTask, gets no paired device from this
                    // method, only the application object, context and sale.
                    DiscoveredPrintTask task = new DiscoveredPrintTask(app, this, sales);
                    task.setPayMethod(payMethod);
                    task.setCopies(numCopies);
                    task.setUser(app.getLoggedInUser());
                    task.execute();
                }
            } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    // Bonded-device search repeated in most branches: it takes the first paired
                    // device whose name equals the stored printer name, ignoring case. A stored
                    // address narrows the match only when it is non-null and non-empty. Example:
                    // stored name "printer-a" with an empty address picks the first device named
                    // "PRINTER-A"; with an address stored, a device of that name at another
                    // address is skipped.
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            // When two paired devices share the stored name, an empty stored
                            // address makes the loop take whichever one the bonded set returns
                            // first.
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    // No match means nothing prints and no message is shown here, and the sync
                    // below still runs.
                    if (printer != null) {
                        // PrintTask3 takes the matched device first, then the context, the sale
                        // and the application object. Most device-based tasks below take their
                        // arguments in this order.
                        PrintTask3 task = new PrintTask3(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            }else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask8 gets the pay method before the copy count, but the setters
                        // run before execute, so their order does not matter.
                        PrintTask8 task = new PrintTask8(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask2 receives the matched device in the same argument order as
                        // PrintTask3.
                        PrintTask2 task = new PrintTask2(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJobTask is built from the context, the sale and the application
                        // object only. The matched device is not passed on, so the search here
                        // only decides whether the task runs at all.
                        PrintJobTask task = new PrintJobTask(this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJob takes the application object first and also gets no device, so
                        // the search again only acts as a gate.
                        PrintJob task = new PrintJob(app, this, sales);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask4 receives the matched device and numCopies through setCopies.
                        PrintTask4 task = new PrintTask4(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask9 receives the matched device in the device-first order.
                        PrintTask9 task = new PrintTask9(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        PrintJobTask3 task = new PrintJobTask3(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        // PrintJobTask3 names its copy setter setRetries; it is given the same
                        // numCopies as the other tasks.
                        task.setRetries(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJobTask4 receives the matched device and numCopies through
                        // setCopies.
                        PrintJobTask4 task = new PrintJobTask4(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        BluetoothPrintTask2 task = new BluetoothPrintTask2(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        // BluetoothPrintTask2 uses setRetryCount for the copy count, like
                        // DocumentPrintTask.
                        task.setRetryCount(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJobTask2 receives the matched device in the device-first order.
                        PrintJobTask2 task = new PrintJobTask2(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                // This branch checks neither the adapter nor paired devices.
                // BluetoothConnection.connect decides whether the task runs, and any exception
                // from the connect or the task setup becomes a dialog showing its message, or the
                // text "null" when the message is absent.
                try {
                    if (BluetoothConnection.connect(this, app)) {
                        // LogoPrintJobTask gets no device; it is built from the context, the sale
                        // and the application object after the connect call returned true.
                        LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                } catch (Exception e) {
                    DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
                }
            } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintDocumentTask takes its arguments in yet another order: the sale,
                        // the application object, then the context. The matched device is not
                        // passed.
                        PrintDocumentTask task = new PrintDocumentTask(sales, app, this);
                        task.setPayMethod(payMethod);
                        task.setRetryCount(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJob3 receives the matched device in the device-first order.
                        PrintJob3 task = new PrintJob3(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                // Same connect-then-print route and the same LogoPrintJobTask as the earlier
                // BluetoothConnection branch, with the same dialog on exception.
                try {
                    if (BluetoothConnection.connect(this, app)) {
                        LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                } catch (Exception e) {
                    DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
                }
            } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                try {
                    if (BluetoothConnection.connect(this, app)) {
                        // LogoDocumentPrintTask follows the connect route but takes its copy count
                        // through setRetryCount.
                        LogoDocumentPrintTask task = new LogoDocumentPrintTask(this, sales, app);
                        task.setRetryCount(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                } catch (Exception e) {
                    DialogHelper.showMessage(String.valueOf(e.getMessage()), this);
                }
            } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask11 receives the matched device in the device-first order.
                        PrintTask11 task = new PrintTask11(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        PrintTask7 task = new PrintTask7(printer, this, sales, app);
                        // PrintTask7 takes the copy count through setCopyCount, a fourth setter
                        // name for the same value.
                        task.setCopyCount(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJob2 receives the matched device in the device-first order.
                        PrintJob2 task = new PrintJob2(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // LogoPrintTask is the device-based task; it differs from
                        // LogoPrintJobTask, which the connect branches build without a device.
                        LogoPrintTask task = new LogoPrintTask(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJobTaskAlt receives the matched device in the device-first order.
                        PrintJobTaskAlt task = new PrintJobTaskAlt(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask5 serves this generic 58 mm model and one named model further
                        // down.
                        PrintTask5 task = new PrintTask5(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintTask10 serves the generic 80 mm model.
                        PrintTask10 task = new PrintTask10(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // PrintJobTask5 receives the matched device in the device-first order.
                        PrintJobTask5 task = new PrintJobTask5(printer, this, sales, app);
                        task.setCopies(numCopies);
                        task.setPayMethod(payMethod);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    if (printer != null) {
                        // This model reuses PrintTask5, the task of the generic 58 mm branch, with
                        // the same setters.
                        PrintTask5 task = new PrintTask5(printer, this, sales, app);
                        task.setPayMethod(payMethod);
                        task.setCopies(numCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                }
            } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                    BluetoothDevice printer = null;
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                            if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                printer = device;
                                break;
                            }
                        }
                    }
                    // Here a matched device only allows the service start; the device is not
                    // passed on. As in the network branch, the sale and pay method go through the
                    // application object and only the copy count is an intent extra.
                    if (printer != null) {
                        app.setPendingSales(sales);
                        app.setPayMethod(payMethod);
                        Intent intent = new Intent(this, PandaPrinterService.class);
                        intent.putExtra("PrintServiceNumCopy", numCopies);
                        startService(intent);
                    }
                }
            } else {
                DialogHelper.showMessage(getString(R.string.error_noprinter), this);
            }
        }

        // try sync
        Intent syncIntent = new Intent(this, SynchronizationService.class);
        // SPECIFIC_TRX is the only extra sent to the sync service, and the service starts even
        // when printing was skipped, failed or found no printer.
        syncIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
        this.startService(syncIntent);
    }

    /**
     * Loyalty-path entry: the fragment calls this instead of storing the sale itself. The sale and
     * point record are kept on the activity, and the upload goes through the headless SalesPost
     * fragment added in onCreate. If that fragment is missing or already has a request pending,
     * the call is dropped without a message, so a second confirm during an upload does nothing.
     */
    @Override
    public void onUploadSales(Sales sale, PointTrx pointTrx) {
        this.pointTrx = pointTrx;
        this.sales = sale;
        SalesUploadFragment salesPost = (SalesUploadFragment) getFragmentManager().findFragmentByTag("SalesPost");
        if (salesPost != null && !salesPost.isPending()) {
            salesPost.uploadSales(sale, pointTrx);
        }
    }

    /**
     * Runs once onSalesPosted reports success, so in the loyalty path the sale reaches the local
     * database only after the server accepted it. It stores the sale and its order mappings,
     * completes the current order, prints and syncs, gives the application a fresh sale and opens
     * PaymentCompleteActivity.
     */
    public void onPaymentSaved(PointTrx pointTrx) {
        try {

            // The DAO returns the document number to display, so the value comes from the insert
            // rather than from the sale object. The device's mobile id and identifier are stored
            // with the sale.
            String showDocNum = repository.salesDao.addSalesReturningDocNum(this.sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());
            // The total is read from the confirmed sale and later sent to PaymentCompleteActivity
            // as the amount extra.
            double totalAmount = sales.getTotalAmount();
            if (!app.getSalesOrderMappings().isEmpty()) {
                // Each pending mapping is linked to this sale before it is inserted, so the sale
                // must already be stored by the step above. An empty list skips the loop.
                for (SalesOrderMapping subRec : app.getSalesOrderMappings()) {
                    subRec.setSales(sales);
                    repository.salesOrderMappingDao.insert(subRec);
                }
            }
            // Unlike onPrintFinished, this path does not clear the current order or the mapping
            // list on the application object; it only marks the order complete.
            if (app.getCurrentSalesOrder() != null) {
                repository.salesOrderDao.markComplete(app.getCurrentSalesOrder());
            }

            Toast.makeText(this, getResources().getString(R.string.success_sales_saved), Toast.LENGTH_SHORT).show();

            // printAndSync reads this.sales, which still refers to the confirmed sale after the
            // application object receives a fresh Sales below.
            printAndSync();

            iReapApplication ac = app;
            // The application's sale is replaced after printing so the next screen starts empty;
            // the activity's own field keeps the stored sale.
            Sales newSales = new Sales();
            ac.setSales(newSales);
            incrementSalesCount();


            // This intent sets no FLAG_ACTIVITY_CLEAR_TOP, unlike the navigation at the end of
            // onPrintFinished.
            Intent intent = new Intent(this, PaymentCompleteActivity.class);
            intent.putExtra("docnum", showDocNum);
            intent.putExtra("amount", totalAmount);


            startActivity(intent);
        } catch (Exception ex) {
            // Any failure in the steps above, including one thrown by printAndSync, shows this
            // toast and a log line, and the user stays on this screen with no navigation.
            Toast.makeText(this, "Failed saving sales data", Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(), "Failed saving sales data: " + ex.getMessage());
        }
    }

    /**
     * Reads shared state from the application object, adds the visible form and two headless
     * request fragments, builds the progress dialog and sets up USB printing. The print flag and
     * copy count come from intent extras; without them, printing in the activity's path stays off
     * and the count is 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        repository = AppDatabase.getInstance(this);

        sales = app.getSales();


        // The fragment reads the same secondary pay method, so the form, the Payment and the print
        // tasks all describe one method.
        payMethod = app.getSecondaryPayMethod();
        printChecked = false;

        numCopies = 0;
        this.syncStatus = app.getSyncStatus();
        this.lastMessage = app.getLastMessage();
        organizationName = app.getOrganizationName();

        // Only on a fresh start: after recreation the FragmentManager restores the fragment tagged
        // ChildFragment itself, and adding it again would stack a second form.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, new ConfirmPaymentFragment(), "ChildFragment").commit();
        }


        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The containsKey guards keep the defaults false and 0 when the caller omits either
            // extra; an absent bundle leaves both defaults too.
            if (extras.containsKey("isPrintChecked")) {
                printChecked = extras.getBoolean("isPrintChecked", false);
            }
            if (extras.containsKey("numberOfPrints")) {
                numCopies = extras.getInt("numberOfPrints", 0);
            }
        }

        // Headless fragments found by tag survive recreation with their request state, so an
        // existing one is reused rather than replaced. onUploadSales looks up SalesPost by this
        // same tag.
        SalesUploadFragment salesPost = (SalesUploadFragment) getFragmentManager().findFragmentByTag("SalesPost");
        if (salesPost == null) {
            salesPost = SalesUploadFragment.newInstance("SalesPost");
            getFragmentManager().beginTransaction().add(salesPost, "SalesPost").commit();
        }

        // Same find-or-add pattern for the PointPost request fragment.
        TaggedFragment pointPost = (TaggedFragment) getFragmentManager().findFragmentByTag("PointPost");
        if (pointPost == null) {
            pointPost = TaggedFragment.newInstance("PointPost");
            getFragmentManager().beginTransaction().add(pointPost, "PointPost").commit();
        }

        // The dialog is built once here; onRequestStarted shows it and onSalesPosted dismisses it.
        this.createProgress();

        // usbManager has to be set before connectKnownUsbPrinter, which reads it straight away,
        // and before any onPermissionGranted call that reaches openUsbPrinter.
        usbManager = (UsbManager) getSystemService(USB_SERVICE);
        connectKnownUsbPrinter();

        // The listener is set on the UsbReceiver class, not on the receiver instance; onDestroy
        // removes it again with clearListener(this).
        UsbReceiver.setListener(this);

        // Listens for the system attach and detach broadcasts plus the custom "USB_PERMISSION"
        // action; onPermissionGranted and onPermissionDenied below are this activity's
        // UsbPermissionListener callbacks.
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction("USB_PERMISSION");

        // Android 13+ membutuhkan flag tambahan
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the receiver is registered with RECEIVER_EXPORTED, which lets
            // broadcasts from outside the app reach it as well as the system ones.
            registerReceiver(this.usbReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(this.usbReceiver, filter);
        }
    }

    /**
     * The fragment reacts to action_payelectronic_confirm in its own onOptionsItemSelected;
     * returning true makes the inflated menu show.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pay_electronic, menu);
        return true;
    }

    /**
     * Passes every item to the superclass; no item is handled in the activity itself.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called only from onBluetoothPermissionNeeded, which first makes sure the device runs API 31
     * or later, where BLUETOOTH_CONNECT exists.
     */
    private void requestBluetoothPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothRequestCode);
    }

    /**
     * Requests the same permission that hasStoragePermission checks for the running API level,
     * under storageRequestCode.
     */
    private void requestStoragePermission() {


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storageRequestCode);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
        }
    }

    /**
     * Called by the fragment when the print box is ticked without connect permission. The API test
     * repeats the one in hasBluetoothConnectPermission. Nothing re-runs the fragment's remaining
     * checks after the user answers, so the box must be toggled again.
     */
    @Override
    public void onBluetoothPermissionNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !hasBluetoothConnectPermission()) {
            requestBluetoothPermission();
        }
    }

    /**
     * Called by the fragment once the connect permission passed but storage or media-image read
     * access is missing. It only starts the request; the answer goes through
     * onRequestPermissionsResult to the superclass.
     */
    @Override
    public void onConfirm() {
        if (!hasStoragePermission()) {
            requestStoragePermission();
        }
    }

    /**
     * Connect-permission results stop here and are not passed to the superclass. The check box
     * stays as the user left it, and printAndSync tests the permission again before printing.
     * Storage and any other request codes go on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == bluetoothRequestCode) {
            ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
            return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Called by the fragment after a local save; the print flag is true on that call because
     * confirmPayment refuses an unticked box. It prints to the USB printer when that model is
     * configured and a device was offered, then clears the shared sale state and returns to a
     * sales list.
     */
    @Override
    public void onPrintFinished(boolean isPrint, Sales sale, PayMethod payMethod, int numCopy) {
        // Only the USB model string qualifies, compared ignoring case. usbDevice is non-null once
        // openUsbPrinter was reached, either from connectKnownUsbPrinter at start or from
        // onPermissionGranted.
        if (isPrint && "EPSON LX-300+II USB".equalsIgnoreCase(app.getPrinterModel()) && usbDevice != null) {
            // These toasts only report missing handles; the task is still created and run with
            // whichever handles are null.
            if (usbManager == null)
                Toast.makeText(this, "USB Manager is null", Toast.LENGTH_SHORT).show();
            if (usbConnection == null)
                Toast.makeText(this, "USB Connection is null", Toast.LENGTH_SHORT).show();
            if (usbEndpoint == null)
                Toast.makeText(this, "USB Endpoint is null", Toast.LENGTH_SHORT).show();

            // SalesPrintTask receives the handles opened by openUsbPrinter. The activity keeps
            // owning the connection and does not close it here, so repeated sales reuse it.
            SalesPrintTask epsonPrintTask = new SalesPrintTask(this, sale, app, usbManager, usbDevice, usbConnection, usbEndpoint);
            epsonPrintTask.setCopy(false);
            epsonPrintTask.setPayMethod(payMethod);
            // numCopy comes from the fragment's printCopies and is passed through setRetryCount,
            // the same value the fragment's Bluetooth tasks receive.
            epsonPrintTask.setRetryCount(numCopy);
            epsonPrintTask.setUser(app.getLoggedInUser());
            epsonPrintTask.execute();
        }

        // reset the current sale and go back to the sales list
        Sales newSales = new Sales();
        // The item count, sale, current order and order mappings on the application object are all
        // reset before navigation, so the next sale starts empty; clear() empties the list that
        // getSalesOrderMappings returns.
        app.setItemCount(0);
        app.setSales(newSales);
        app.setCurrentSalesOrder(null);
        app.getSalesOrderMappings().clear();
        // The launching intent decides the target: a "navigation" extra of any value opens
        // StepThreeSalesListActivity with three marker extras, and otherwise SalesActivity opens.
        // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing instance of the target
        // in the task.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            if (extra.containsKey("navigation")) {
                Intent intent = new Intent(this, StepThreeSalesListActivity.class);
                intent.putExtra("Origin", "Sales");
                intent.putExtra("navigation", "Sales");
                intent.putExtra("navigation_payment", "Sales");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, SalesActivity.class);
                intent.putExtra("Origin", "Sales");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else {
            // A launch with no extras at all behaves like extras without "navigation" and returns
            // to SalesActivity.
            Intent intent = new Intent(this, SalesActivity.class);
            intent.putExtra("Origin", "Sales");
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * Result of the upload started in onUploadSales. The dialog is dismissed first whatever the
     * outcome. On error the alert is tagged "QRPaymentAct" and nothing is stored locally, so the
     * user stays on this screen and the sale exists on neither side yet.
     */
    @Override
    public void onSalesPosted(ErrorInfo error, SalesWithPointTransaction result) {
        dismissProgress();
        if (error != null) {
            showErrorAlert("QRPaymentAct", error);
        } else {
            this.sales = this.sales;
            // The point record passed on comes from the server's result, not the one the fragment
            // built; onPaymentSaved then stores this.sales, the object given to onUploadSales.
            onPaymentSaved(result.getPointTrx());
        }
    }

    /**
     * Spinner dialog with no title bar that cannot be cancelled, so back presses cannot close it
     * while a request runs; onSalesPosted is what dismisses it.
     */
    @Override
    public void createProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        progressDialog.setMessage(this.getResources().getString(R.string.msg_progress_waiting));
        progressDialog.setCancelable(false);
    }

    /**
     * Called with the request fragment's tag when a request begins. The tag is not checked, so
     * every request shows the same dialog.
     */
    @Override
    public void onRequestStarted(String tag) {
        showProgress();
    }

    /**
     * Visible form for the confirmation. It reads the current sale and the secondary pay method
     * from the application object, checks the entry, then either hands a loyalty sale to the host
     * or stores, prints and syncs the sale itself. The host must implement PaymentListener and
     * ActionListener, because onAttach casts to both.
     */
    public static class ConfirmPaymentFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        private iReapApplication app;
        private TextView dateText;
        private TextView numberText;
        private TextView currencyText;
        private TextView totalText;

        /**
         * Shows the pay method's description; the Payment stores the method's name instead.
         */
        private EditText paymentTypeText;
        /**
         * Filled with the formatted total in onCreateView and parsed back with parseMoney in
         * confirmPayment.
         */
        private EditText amountPaidInput;
        /**
         * Must hold exactly the text of the skip_check_confirm_value resource for the sale to be
         * saved.
         */
        private EditText approvalInput;
        /**
         * Serves both as the print switch and as a required confirmation: confirmPayment refuses
         * to save while it is unticked, and the fragment's printAndSync prints only while it is
         * ticked.
         */
        private CheckBox printCheckBox;
        private Button confirmButton;

        private Sales sales;
        private PayMethod payMethod;
        /**
         * The host as PaymentListener, set in onAttach and cleared in onDetach.
         */
        private PaymentListener callback;
        /**
         * The host as ActionListener, used by onCheckedChanged to ask for permissions; it is set
         * and cleared together with callback.
         */
        private ActionListener hostCallback;

        /**
         * Null on hardware without Bluetooth; onCheckedChanged reports that with a toast when a
         * Bluetooth model is ticked.
         */
        private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        /**
         * Copy count passed to every task and service in the fragment's print path and to
         * onPrintFinished.
         */
        private int printCopies = 1;

        /**
         * Time of the last accepted confirm from elapsedRealtime, so changes to the wall clock
         * cannot shorten or stretch the two-second window. The button and the menu item share it.
         */
        private long lastClickTime = 0L;

        /**
         * Same API-level rule as the activity's method, tested against the host activity.
         */
        private boolean hasBluetoothConnectPermission() {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }

        /**
         * Same API-level split as the activity's method, tested against the host activity.
         */
        private boolean hasStoragePermission() {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
            } else {
                return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
        }

        /**
         * Looks up every form view. It must run before any of these fields is used, and
         * onCreateView skips it when there is no sale.
         */
        void bindViews(View view) {
            dateText = (TextView) view.findViewById(R.id.form_date);
            numberText = (TextView) view.findViewById(R.id.form_no);
            currencyText = (TextView) view.findViewById(R.id.form_currency);
            totalText = (TextView) view.findViewById(R.id.form_total);
            paymentTypeText = (EditText) view.findViewById(R.id.form_paymethod_type);
            amountPaidInput = (EditText) view.findViewById(R.id.form_paycash_amountpaid);
            approvalInput = (EditText) view.findViewById(R.id.form_paycard_approval);
            printCheckBox = (CheckBox) view.findViewById(R.id.form_paycard_print);
            confirmButton = (Button) view.findViewById(R.id.button_paycard_confirm);
        }

        /**
         * The casts throw ClassCastException if the host lacks either interface, so this fragment
         * can only sit in an activity that implements both.
         */
        @Override
        public void onAttach(Context activity) {
            this.callback = (PaymentListener) (activity);
            this.hostCallback = (ActionListener) (activity);
            super.onAttach(activity);
        }

        @Override
        public void onResume() {
            super.onResume();    // Always call the superclass method first
        }

        /**
         * Reads the sale fresh from the application object every time the view is built, fills the
         * read-only fields and wires the confirm button. With no sale it returns the bare layout:
         * no views are bound and the button gets no listener.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View rootView = inflater.inflate(R.layout.fragment_skip_check_qris, container, false);
            // Needed for the host's action_payelectronic_confirm item to reach this fragment's
            // onOptionsItemSelected.
            setHasOptionsMenu(true);
            app = (iReapApplication) getActivity().getApplication();
            sales = app.getSales();
            payMethod = app.getSecondaryPayMethod();
            if (sales == null) {
                Log.e(getClass().getName(), "found null sales object");
                return rootView;
            }

            bindViews(rootView);

            // The paid field starts at the exact total, so a normal confirm passes the amount
            // check unless the user lowers the value.
            amountPaidInput.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            // Ticking the box runs onCheckedChanged, which checks permissions and the printer
            // before storing the autoPrint preference.
            printCheckBox.setOnCheckedChangeListener(this);

            dateText.setText(app.getDateFormat().format(sales.getDocDate()));
            numberText.setText(sales.getDocNum());
            currencyText.setText(app.getCurrencyCode());
            totalText.setText(app.getAmountFormat().format(sales.getTotalAmount()));
            // payMethod is assumed non-null here; only a null sale is guarded above.
            paymentTypeText.setText(payMethod.getDescription());

            // Button taps go to confirmPayment, the same method the menu item calls, so both share
            // the tap guard and the checks.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmPayment();
                }
            });

            return rootView;
        }

        /**
         * Checks the form, builds the payment and then branches. A sale with redeemed points and a
         * live loyalty config goes to the host for upload; any other sale is stored locally,
         * printed, synced and closed through onPrintFinished. Each failed check shows a message,
         * except a parse failure, and returns with nothing stored.
         */
        private void confirmPayment() {

            // ignore repeated taps within two seconds
            if (SystemClock.elapsedRealtime() - lastClickTime < 2000) {
                return;
            }


            // The time is recorded before the checks, so even a rejected tap blocks the next one
            // for two seconds.
            lastClickTime = SystemClock.elapsedRealtime();
            double amountPaid = 0.0;
            try {
                // A value that parseMoney rejects ends the method with only a log line; the user
                // sees no message.
                amountPaid = app.parseMoney(amountPaidInput.getText().toString());
            } catch (Exception ex) {
                Log.e(getClass().getName(), "error converting amount paid, string " + amountPaidInput.getText().toString());
                return;
            }

            String message;

            // A short payment is refused only when it falls below the total by 0.0001 or more.
            // Example: with a total of 10.00, a paid value of 9.99995 differs by 0.00005 and
            // passes, while 9.99 fails. Any amount above the total also passes.
            if (amountPaid < sales.getTotalAmount() && !(Math.abs(sales.getTotalAmount() - amountPaid) < 0.0001)) {
                message = this.getResources().getText(R.string.error_amountpaid).toString();
                Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                return;
            }
            // The box is required even when the user wants no receipt, so every sale stored by
            // this fragment is also printed when a configured printer matches.
            if (!printCheckBox.isChecked()) {
                printCheckBox.setError(getResources().getString(R.string.skip_check_make_sure_valid));
                Toast.makeText(getActivity(), getResources().getString(R.string.skip_check_make_sure_valid), Toast.LENGTH_SHORT).show();
                return;
            }
            // Exact, case-sensitive comparison with the string resource, so extra spaces or a
            // different case fail.
            if (!approvalInput.getText().toString().equals(getResources().getString(R.string.skip_check_confirm_value))) {
                approvalInput.setError(getResources().getString(R.string.skip_check_confirm_valid));
                Toast.makeText(getActivity(), getResources().getString(R.string.skip_check_confirm_valid), Toast.LENGTH_SHORT).show();
                return;
            }

            // The Payment records the total as both paid and amount with zero change, so an
            // overpayment typed in the paid field is not stored.
            Payment payment = new Payment();
            payment.setType(payMethod.getName());
            payment.setSales(this.sales);
            payment.setPaid(this.sales.getTotalAmount());
            payment.setAmount(this.sales.getTotalAmount());
            payment.setChanges(0.0);

            // The approval field receives the organization name; the typed confirmation text is
            // only compared and never stored.
            payment.setApproval(app.getOrganizationName());

            payment.setStatus("P");

            this.sales.setPayment(payment);
            // The note is replaced, not appended to: any note the sale already had becomes the
            // label plus the application's sync status.
            this.sales.setNote("espay_code : " + app.getSyncStatus());

            AppDatabase repository = AppDatabase.getInstance(getActivity());

            try {
                // app.getLoggedInUser() must be non-null here. Any exception from this point on lands in
                // the catch below, which reports "Failed saving sales data".
                this.sales.setCreateBy(app.getLoggedInUser().getEmail());
                this.sales.setUpdateBy(app.getLoggedInUser().getEmail());

                // Points are redeemed only when the sale has a non-zero discountPoint and a
                // loyalty config exists that is not marked deleted. Otherwise the sale takes the
                // plain branch even if it carries points.
                LoyaltyConfig loyaltyConfig = repository.loyaltyConfigDao.loadConfig();
                if (sales.getDiscountPoint() != 0 && loyaltyConfig != null && !loyaltyConfig.isDeleted()) {
                    PointTrx pointTrx = new PointTrx();
                    pointTrx.setTrxDate(this.sales.getDocDate());
                    pointTrx.setDocNum(this.sales.getDocNum());
                    pointTrx.setCreateBy(this.sales.getCreateBy());
                    pointTrx.setCreateTime(this.sales.getCreateTime());
                    pointTrx.setTrxType("REDEEM");
                    // The redeem record stores the points as a negative amount: a discountPoint of
                    // 50 becomes -50.
                    pointTrx.setPoint(this.sales.getDiscountPoint() * -1);
                    // The config version is written on the sale before the upload, so the sale
                    // sent to the server carries it.
                    this.sales.setVersionLoyaltyConfig(loyaltyConfig.getVersion());
                    // This branch stores nothing locally, and no print runs from here; the host's
                    // onPaymentSaved stores and prints after the server answers.
                    callback.onUploadSales(this.sales, pointTrx);
                } else {
                    // A plain sale is written to the local database first; the server is reached
                    // later through the sync service started in printAndSync.
                    repository.salesDao.addSales(this.sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());

                    // Same mapping and order steps as the host's onPaymentSaved, run here because
                    // this branch stores the sale without the host.
                    if (!app.getSalesOrderMappings().isEmpty()) {
                        for (SalesOrderMapping subRec : app.getSalesOrderMappings()) {
                            subRec.setSales(sales);
                            repository.salesOrderMappingDao.insert(subRec);
                        }
                    }

                    if (app.getCurrentSalesOrder() != null) {
                        repository.salesOrderDao.markComplete(app.getCurrentSalesOrder());
                    }
                    Toast.makeText(getActivity(), getResources().getString(R.string.success_sales_saved), Toast.LENGTH_SHORT).show();

                    // Printing and sync start only after the sale and its mappings are stored and
                    // the current order completed, because the sync request targets this transaction.
                    printAndSync();
                    // Counted only after print and sync were started; an exception earlier in this
                    // block skips the count.
                    incrementSalesCount();

                    if (callback != null) {

                        // onPrintFinished clears the app's current order and its mappings, so it
                        // must stay after the writes above. printCopies is always 1 here.
                        callback.onPrintFinished(printCheckBox.isChecked(), sales, payMethod, printCopies);

                    }
                }
            } catch (Exception ex) {
                Toast.makeText(getActivity(), "Failed saving sales data", Toast.LENGTH_SHORT).show();
                message = ex.getMessage();
                Log.e(getClass().getName(), "Failed saving sales data: " + message);
            }
        }

        /**
         * Same counter and numSale key as the activity's method, read through the host activity's
         * default preferences.
         */
        private void incrementSalesCount() {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

                // increment number of sales
                int savedVal = prefs.getInt("numSale", 0);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("numSale", savedVal + 1);
                editor.apply();
                editor.commit();

            } catch (Exception e) {
                Log.e(getClass().getName(), "failed increment numsale");
            }
        }

        /**
         * Fragment copy of the activity's print-and-sync. It uses the checkbox and printCopies,
         * checks the connect permission like the activity, and adds two extras for the v2 service.
         */
        private void printAndSync() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editorFCM = prefs.edit();

            // CUSTOMER JOURNEY Before Sales
            if (!prefs.getBoolean("make_a_sales", false)) {
                // Shares the make_a_sales flag with the activity, so the journey work is queued
                // once, whichever path stores the first sale.
                editorFCM.putBoolean("make_a_sales", true).apply();
                Intent cjServiceIntent = new Intent(getActivity(), CustomerJourneyService.class);
                cjServiceIntent.putExtra("customer_journey_key", "cj_12_create_sales");
                CustomerJourneyService.enqueueWork(getActivity(), cjServiceIntent);

                FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesId");
                FirebaseMessaging.getInstance().unsubscribeFromTopic("beforeSalesEn");
            }

            // The connect permission is checked here as well, because the box can stay ticked
            // after the request in onCheckedChanged is denied.
            if (printCheckBox.isChecked() && hasBluetoothConnectPermission()) {

                if (!"NONE".equals(app.getPrinterModel()) && app.getPrinterModel().startsWith("EPSON TM")
                        && !"0.0.0.0".equals(app.getPrinterAddress())) {
                    // The sale and pay method go through the application object before the service
                    // starts; only the copy count is an intent extra.
                    app.setPendingSales(sales);
                    app.setPayMethod(payMethod);
                    Intent intent = new Intent(getActivity(), EpsonPrintService.class);
                    intent.putExtra("PrintServiceNumCopy", printCopies);
                    getActivity().startService(intent);
                } else if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                    app.setPendingSales(sales);
                    app.setPayMethod(payMethod);
                    Intent intent = new Intent(getActivity(), EpsonPrintService.class);
                    intent.putExtra("PrintServiceNumCopy", printCopies);
                    getActivity().startService(intent);
                } else if ("SPRT T9 Bluetooth".equals(app.getPrinterModel())) {
                    // Missing or disabled Bluetooth skips printing without a message here;
                    // onCheckedChanged already asked to switch it on when the box was ticked.
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DocumentPrintTask printTask = new DocumentPrintTask(app, getActivity(), sales);
                        printTask.setRetryCount(printCopies);
                        printTask.setPayMethod(payMethod);
                        printTask.setUser(app.getLoggedInUser());
                        printTask.execute();
                    }
                } else if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        DiscoveredPrintTask task = new DiscoveredPrintTask(app, getActivity(), sales);
                        task.setPayMethod(payMethod);
                        task.setCopies(printCopies);
                        task.setUser(app.getLoggedInUser());
                        task.execute();
                    }
                } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        // Picks the first bonded device whose name matches the stored name,
                        // ignoring case; a non-empty stored address must match as well. If a name
                        // matches but the stored address differs, the device is skipped and
                        // nothing prints.
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        // No match means no print and no message; the tick handler warned only if
                        // the printer was already missing when the box was ticked.
                        if (printer != null) {
                            PrintTask3 task = new PrintTask3(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask8 task = new PrintTask8(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask2 task = new PrintTask2(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // As in the activity, PrintJobTask gets no device; the search only
                            // decides whether it runs.
                            PrintJobTask task = new PrintJobTask(getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // PrintJob also gets no device, and its constructor takes the
                            // application object first.
                            PrintJob task = new PrintJob(app, getActivity(), sales);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask4 task = new PrintTask4(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask9 task = new PrintTask9(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJobTask3 task = new PrintJobTask3(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            // PrintJobTask3 takes the copy count through setRetries.
                            task.setRetries(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJobTask4 task = new PrintJobTask4(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // BluetoothPrintTask2 takes the copy count through setRetryCount.
                            BluetoothPrintTask2 task = new BluetoothPrintTask2(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setRetryCount(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJobTask2 task = new PrintJobTask2(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {
                    // Connect route: BluetoothConnection.connect decides whether LogoPrintJobTask
                    // runs, and an exception becomes a dialog on the host activity.
                    try {
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.showMessage(String.valueOf(e.getMessage()), getActivity());
                    }
                } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // PrintDocumentTask takes the sale, the application object and then
                            // the context; the matched device is not passed.
                            PrintDocumentTask task = new PrintDocumentTask(sales, app, getActivity());
                            task.setPayMethod(payMethod);
                            task.setRetryCount(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJob3 task = new PrintJob3(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                    try {
                        // Same connect route and task class as the earlier BluetoothConnection
                        // branch.
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            LogoPrintJobTask task = new LogoPrintJobTask(getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.showMessage(String.valueOf(e.getMessage()), getActivity());
                    }
                } else if ("Sunmi V2".equals(app.getPrinterModel())) {
                    try {
                        if (BluetoothConnection.connect(getActivity(), app)) {
                            // LogoDocumentPrintTask follows the connect route and takes the copy
                            // count through setRetryCount.
                            LogoDocumentPrintTask task = new LogoDocumentPrintTask(getActivity(), sales, app);
                            task.setRetryCount(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    } catch (Exception e) {
                        DialogHelper.showMessage(String.valueOf(e.getMessage()), getActivity());
                    }
                } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask11 task = new PrintTask11(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask7 task = new PrintTask7(printer, getActivity(), sales, app);
                            // PrintTask7 takes the copy count through setCopyCount.
                            task.setCopyCount(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJob2 task = new PrintJob2(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            LogoPrintTask task = new LogoPrintTask(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // PrintJobTaskAlt receives the matched device in the device-first
                            // order.
                            PrintJobTaskAlt task = new PrintJobTaskAlt(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask5 task = new PrintTask5(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintTask10 task = new PrintTask10(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            PrintJobTask5 task = new PrintJobTask5(printer, getActivity(), sales, app);
                            task.setCopies(printCopies);
                            task.setPayMethod(payMethod);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Reuses PrintTask5 from the generic 58 mm branch.
                            PrintTask5 task = new PrintTask5(printer, getActivity(), sales, app);
                            task.setPayMethod(payMethod);
                            task.setCopies(printCopies);
                            task.setUser(app.getLoggedInUser());
                            task.execute();
                        }
                    }
                } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                    if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                        BluetoothDevice printer = null;
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for (BluetoothDevice device : pairedDevices) {
                            if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                    printer = device;
                                    break;
                                }
                            }
                        }
                        if (printer != null) {
                            // Only the service start depends on a matched device; the sale and pay
                            // method travel through the application object.
                            app.setPendingSales(sales);
                            app.setPayMethod(payMethod);
                            Intent intent = new Intent(getActivity(), PandaPrinterService.class);
                            intent.putExtra("PrintServiceIsCopy", false);
                            intent.putExtra("ShowPrice", true);
                            intent.putExtra("PrintServiceNumCopy", printCopies);
                            getActivity().startService(intent);
                        }
                    }
                } else {
                    DialogHelper.showMessage(getString(R.string.error_noprinter), getActivity());
                }
            }

            // try sync
            Intent syncIntent = new Intent(getActivity(), SynchronizationService.class);
            // Started on every call, whether or not a printer was matched, with SPECIFIC_TRX as
            // the only extra.
            syncIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            getActivity().startService(syncIntent);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
        }

        /**
         * Runs every time the print box changes. When the box is ticked it checks permissions,
         * warns when network printing is unsupported, makes sure Bluetooth is on and the
         * configured printer is paired, and stops early on any missing requirement. The autoPrint
         * preference at the end is written only when no early return was taken. Unticking skips
         * every check and stores false.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            int id = buttonView.getId();
            if (id == R.id.form_paycard_print) {
                if (isChecked) {
                    // Permission requests go through the host. The return leaves the box ticked
                    // and autoPrint unsaved, and nothing re-runs these checks after the user
                    // answers.
                    if (!hasBluetoothConnectPermission()) {
                        hostCallback.onBluetoothPermissionNeeded();
                        return;
                    }

                    // Storage access is checked only once the connect permission passes, so a user
                    // who lacks both is asked for one at a time, one tick per request.
                    if (!hasStoragePermission()) {
                        hostCallback.onConfirm();
                        return;
                    }
                }

                // Only a warning: when ApiUrls.isArcSupported() is false the toast shows, and the
                // flow still goes on to store the preference.
                if (isChecked && app.getPrinterModel().startsWith("EPSON TM")) {
                    if (!ApiUrls.isArcSupported()) {
                        Toast.makeText(getActivity(), R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                    }
                }

                // The 29 model strings must match exactly. A model handled in printAndSync but
                // missing here skips the Bluetooth checks when ticked.
                if (isChecked && ("SPRT T9 Bluetooth".equals(app.getPrinterModel()) ||
                        "EPSON P20 Bluetooth".equals(app.getPrinterModel()) ||
                        "BlueBamboo P25 Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV SZZCS Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV EP-58A Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV EP-80AI Bluetooth".equals(app.getPrinterModel()) ||
                        "Star mPOP Bluetooth".equals(app.getPrinterModel()) ||
                        "Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel()) ||
                        "Enibit P 58-B Bluetooth".equals(app.getPrinterModel()) ||
                        "Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV ZCS103 Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV ZCS05 Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel()) ||
                        "Gowel MP-228N Bluetooth".equals(app.getPrinterModel()) ||
                        "SmartPOS Z91".equals(app.getPrinterModel()) ||
                        "Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel()) ||
                        "Gowel 745 Bluetooth".equals(app.getPrinterModel()) ||
                        "Sunmi V1 / V1s".equals(app.getPrinterModel()) ||
                        "Sunmi V2".equals(app.getPrinterModel()) ||
                        "Panda PRJ 58B Bluetooth".equals(app.getPrinterModel()) ||
                        "Panda PRJ 58D Bluetooth".equals(app.getPrinterModel()) ||
                        "Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV Z58 Bluetooth".equals(app.getPrinterModel()) ||
                        "BellaV Z80 Bluetooth".equals(app.getPrinterModel()) ||
                        "Other 58 mm Bluetooth".equals(app.getPrinterModel()) ||
                        "Other 80 mm Bluetooth".equals(app.getPrinterModel()) ||
                        "Panda PRJ-80AT-BT".equals(app.getPrinterModel()) ||
                        "VSC MP-58X Bluetooth".equals(app.getPrinterModel()) ||
                        "Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel()))) {
                    // No adapter at all returns before the preference is written, so autoPrint
                    // keeps its previous value.
                    if (bluetoothAdapter == null) {
                        Toast.makeText(getActivity(), R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (!bluetoothAdapter.isEnabled()) {
                        // With Bluetooth off this starts the system enable request under request
                        // code 1 and does not return, so autoPrint is still stored. The pairing
                        // checks below are skipped until the box is ticked again.
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    } else {

                        // This model gets both the network-printing warning and a pairing check;
                        // printAndSync later starts the shared print service for it.
                        if ("EPSON P20 Bluetooth".equals(app.getPrinterModel())) {
                            if (!ApiUrls.isArcSupported()) {
                                Toast.makeText(getActivity(), R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                            }
                            // Same bonded-device rule as printAndSync: the name is matched
                            // ignoring case, and the address only when one is stored. A miss here
                            // shows bluetooth_printer_notfound and returns before autoPrint is
                            // stored.
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Opens the P25Session singleton ahead of printing when a printer name is
                        // stored and the session is not already connected. Unlike the other
                        // checks, this one ignores the stored address, and neither a failed open
                        // nor a missing device returns early, so autoPrint is still stored.
                        if ("BlueBamboo P25 Bluetooth".equals(app.getPrinterModel()) && !app.getPrinterBluetoothName().isEmpty()) {
                            P25Session session = P25Session.getInstance();
                            if (!session.isConnected()) {
                                String address = "";
                                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice device : pairedDevices) {
                                    if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                        address = device.getAddress();
                                        break;
                                    }
                                }

                                // An empty address means that no bonded device had the stored
                                // name.
                                if (!address.isEmpty()) {
                                    if (!session.openSession(address)) {
                                        Toast.makeText(getActivity(), R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.bluetooth_printer_notfound) + ": " + app.getPrinterBluetoothName(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }

                        // Each model block from here to the end repeats the same pairing check,
                        // differing only in the model string tested. The device found is not kept:
                        // only found or not found matters here, and printAndSync searches again
                        // when the sale is confirmed.
                        if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Models checked here are printed later by PrintTask8 with the device that
                        // printAndSync finds.
                        if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask2 prints this model later; a printer unpaired between ticking
                        // and confirming is then skipped without a message.
                        if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTask prints this model without a device, so this tick-time
                        // search and the one in printAndSync both act only as gates.
                        if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJob prints this model, and likewise gets no device.
                        if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask4 prints this model with the device that printAndSync finds.
                        if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask9 prints this model with the device that printAndSync finds.
                        if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTask3 prints this model, with the copy count passed through
                        // setRetries.
                        if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTask4 prints this model with the device that printAndSync finds.
                        if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // BluetoothPrintTask2 prints this model with the device that printAndSync
                        // finds.
                        if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTask2 prints this model with the device that printAndSync finds.
                        if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintDocumentTask prints this model and gets no device.
                        if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJob3 prints this model with the device that printAndSync finds.
                        if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }


                        // Here the box requires a paired device with the stored name, while
                        // printAndSync reaches this model through BluetoothConnection.connect
                        // without a bonded-device search.
                        if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // Same rule as the block above; printAndSync uses LogoDocumentPrintTask
                        // for this model after the connect call.
                        if ("Sunmi V2".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask11 prints this model with the device that printAndSync finds.
                        if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask7 prints this model, with the copy count passed through
                        // setCopyCount.
                        if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJob2 prints this model with the device that printAndSync finds.
                        if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // LogoPrintTask prints this model with the device that printAndSync finds.
                        if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTaskAlt prints this model with the device that printAndSync
                        // finds.
                        if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask5 prints this generic width, and also the named 58 mm model
                        // checked further down.
                        if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintTask10 prints this generic width with the device that printAndSync
                        // finds.
                        if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // PrintJobTask5 prints this model with the device that printAndSync finds.
                        if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // This model shares PrintTask5 with the generic 58 mm entry.
                        if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }

                        // For this model a match lets printAndSync start its print service; the
                        // device itself is never passed on.
                        if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {
                            boolean printerFound = false;
                            BluetoothDevice printer = null;
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            for (BluetoothDevice device : pairedDevices) {
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(device.getName())) {
                                    if (app.getPrinterBluetoothAddress() == null || app.getPrinterBluetoothAddress().isEmpty() || app.getPrinterBluetoothAddress().equalsIgnoreCase(device.getAddress())) {
                                        printer = device;
                                        printerFound = true;
                                        break;
                                    }
                                }
                            }
                            if (!printerFound) {
                                Toast.makeText(getActivity(), R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                    }
                }

                // Reached when no early return fired: after a tick whose checks all passed, after
                // a tick with Bluetooth switched off, or after unticking. The box state is stored
                // as autoPrint in default preferences.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("autoPrint", isChecked);
                editor.apply();
                editor.commit();
            }
        }

        /**
         * Both host references are dropped on detach, so the fragment keeps no reference to a
         * finished activity.
         */
        @Override
        public void onDetach() {
            this.callback = null;
            this.hostCallback = null;
            super.onDetach();
        }

        /**
         * The confirm menu item runs the same confirmPayment as the button and shares its
         * two-second tap guard; the item then still goes on to the superclass.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.action_payelectronic_confirm) {
                this.confirmPayment();
            }

            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * UsbReceiver callback for an allowed device. A null device is ignored; otherwise the device
     * replaces any printer opened before.
     */
    @Override
    public void onPermissionGranted(UsbDevice device) {
        if (device != null) openUsbPrinter(device);
    }

    /**
     * A denial leaves the current USB device, connection and endpoint as they were.
     */
    @Override
    public void onPermissionDenied() {

    }

    /**
     * Finds the first printer-class interface and its first bulk OUT endpoint, opens the device,
     * claims the interface, and stores the connection and endpoint for onPrintFinished. Any
     * missing piece returns early and leaves the earlier connection and endpoint in place,
     * although usbDevice already points at the new device.
     */
    private void openUsbPrinter(UsbDevice device) {
        usbDevice = device;
        UsbInterface printerInterface = null;

        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // Every interface is scanned in order, so a composite device whose printer sits on
            // interface 1 is still found; the first printer-class interface wins.
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                printerInterface = iface;
                break;
            }
        }

        if (printerInterface == null) return;

        UsbEndpoint selectedEndpoint = null;
        for (int i = 0; i < printerInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = printerInterface.getEndpoint(i);

            // Print data flows from host to device, so only a bulk endpoint in the OUT direction
            // is taken; interrupt and IN endpoints are skipped.
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                selectedEndpoint = endpoint;
                break;
            }
        }

        if (selectedEndpoint == null) return;

        // openDevice returns null when the device cannot be opened, and then the earlier
        // connection and endpoint are kept.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection != null) {
            // The earlier connection is closed only after the new one has opened, so a failed open
            // never costs the activity the connection it already had.
            if (this.usbConnection != null) {
                this.usbConnection.close();
            }
            // With force set to true the platform detaches any kernel driver bound to the
            // interface before claiming it.
            connection.claimInterface(printerInterface, true);

            // The endpoint and connection are stored together, so onPrintFinished sees a pair from
            // the same device.
            this.usbEndpoint = selectedEndpoint;
            this.usbConnection = connection;
        }
    }

    /**
     * Undoes the registration made in onCreate. The receiver is registered on every create, so
     * every destroy has to unregister it, or the platform reports a leaked receiver. The static
     * listener is then cleared for this instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(usbReceiver); // lepas receiver
        UsbReceiver.clearListener(this);
    }

}
