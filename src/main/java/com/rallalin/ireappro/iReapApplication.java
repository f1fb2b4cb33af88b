/*
 * Holds the app's process-wide state and builds it at startup. On creation it sets up date
 * formats, gives the SalesFilter singleton the device's Android ID, makes sure the empty report
 * CSV files exist, and starts RequestManager. It then builds a Gson instance with second-precision
 * date adapters, loads the user's preferences into fields and into SalesFilter, and starts an
 * asynchronous Firebase Remote Config fetch. Two lookups are cached lazily: the logged-in user is
 * keyed by an id kept in preferences, and the device is keyed by the SalesFilter reference. Most
 * other members are plain fields that let screens pass selections, dates and in-progress
 * transactions to each other.
 */
package com.rallalin.ireappro;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.Reseller;
import com.rallalin.ireappro.model.Role;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderMapping;
import com.rallalin.ireappro.model.SalesmanDevice;
import com.rallalin.ireappro.model.StockList;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.model.User;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import base.BaseApplication;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

/**
 * Only the preferences and the logged-in user id outlive the process; every other field is
 * in-memory and starts at its default each time the process is created.
 */
public class iReapApplication extends BaseApplication {
    private static final String TAG = "iReapApplication";
    public String deviceIdentifier;
    /**
     * Only stored and returned here; nothing in this class acquires or releases the lock.
     */
    public PowerManager.WakeLock wakeLock;

    private PayMethod payMethod;
    private PayMethod secondaryPayMethod;
    private Sales sales;
    private Sales pendingSales;
    /**
     * Built by loadPreferences with equal minimum and maximum fraction digits, and null until
     * then; parseMoney and parseQuantity read these two formats, so they must not run before
     * onCreate has loaded preferences.
     */
    private DecimalFormat amountFormat;
    private DecimalFormat quantityFormat;
    private String printerModel;
    private String printerAddress;
    private String printerBluetoothName;
    /**
     * Starts as an empty string, while the other printer strings stay null until loadPreferences
     * assigns them.
     */
    private String printerBluetoothAddress = "";
    private String storeName;
    private String organizationName;
    private Article selectedArticle;
    private Category selectedCategory;
    private List<Article> articles;
    private List<Partner> partners;
    private Partner partner;

    private User user;
    private User activeUser;
    /**
     * Cache for getLoggedInUser; the matching id is persisted under "loggedInUserId" so the user
     * can be reloaded after the process restarts.
     */
    private User loggedInUser;

    private StockList stockList;
    private StockList stockListSelected;
    private String currencyCode;
    /**
     * Holds a fraction, not a percentage: loadPreferences divides the stored percentage by 100.
     */
    private double taxRate;
    private int teamCount;

    private String analyticsTrackingId = "UA-00000000-0";
    private String sessionKey;
    private String syncStatus;
    private String lastMessage;
    private boolean debugEnabled = false;
    private boolean syncEnabled = false;
    private boolean offlineMode = false;
    private boolean trackStock = false;
    private boolean networkOnline = false;
    private boolean receiptSent = false;
    /**
     * These defaults match the fallbacks used in loadPreferences, so the values are the same
     * whether or not preferences have been loaded yet.
     */
    private String negativeStockPolicy = "Allow";
    private String negativeCashBankPolicy = "Block";
    private String printHeaderTitle = "";
    private String receiptFooter = "";
    private boolean printItemCode = true;
    private boolean printStoreTax = false;
    private boolean printStoreAddress = false;
    private boolean printNote = false;
    private boolean printLogo = false;
    private boolean printCustomerAddress = false;
    private boolean printSalesTeam = false;
    private String billTitle = "";
    private String storeTax = "";
    private String storeStreet = "";
    private String storeCity = "";
    private String storeState = "";
    private String storeCountry = "";
    private String storePhone = "";
    private boolean printedDate = false;
    private boolean printTaxPerItem = true;
    private boolean qtyPopUp = false;
    private boolean printUserLogin = false;
    private boolean multiTeamEnabled = false;
    private boolean backupEnabled = false;
    private boolean printAllowed = false;
    private boolean priceOverrideAllowed = false;

    private SimpleDateFormat dateFormat;
    private SimpleDateFormat dateTimeFormat;

    /**
     * Each date starts at the moment this application object was constructed, not at the moment a
     * screen first reads it.
     */
    private Date startDate = new Date();
    private Date endDate = new Date();
    private Date dueDate = new Date();
    private Date postDate = new Date();
    private Date transactionDate = new Date();
    private Date receivedDate = new Date();
    private Date issueDate = new Date();
    private Date orderDate = new Date();
    private Date shipDate = new Date();
    private Date stockOpnameHoldDate = new Date();

    private List<String> stringItems;

    private SalesmanDevice salesmanDevice;

    /**
     * Created once and never replaced; there is no setter, so callers change the list returned by
     * getSalesOrderMappings directly.
     */
    private List<SalesOrderMapping> salesOrderMappings = new ArrayList<>();

    private TransferOut transferOut;
    private TransferOut pendingTransferOut;
    private TransferRequest transferRequest;
    private TransferRequest pendingTransferRequest;
    private TransferIn transferIn;
    private Hold heldOrder;
    private InAppPurchase inAppPurchase;

    private SalesOrder pendingSalesOrder;
    private SalesOrder currentSalesOrder;
    private ExpenseTransaction pendingExpense;
    private ExpenseTransaction pendingExpenseSecond;
    private StockRequest stockRequest;

    private List<ReportSalesByProductByTeamDTO> salesReportRows;
    private int itemCount = 0;
    /**
     * Defaults to true and is not read from preferences, so it resets to true whenever the process
     * starts.
     */
    private boolean autoPrintEnabled = true;
    private GoodReceipt goodReceipt;
    private GoodIssue goodIssue;

    private Device device;
    private Store defaultStore;
    private Store store;

    private Configuration configuration;
    private Company company;
    private Reseller reseller;

    /**
     * Assigned in onCreate and null before that; it serializes only fields marked with Gson's
     * Expose annotation.
     */
    private Gson gson;

    /**
     * Startup order matters here: SalesFilter is initialized before its reference is set and
     * before loadPreferences writes digits, team count and costing method into it. Gson is built
     * before anything can ask for it, and super.onCreate runs last, after all of this state is in
     * place. The remote config fetch is started but not awaited, so onCreate returns before it
     * completes.
     */
    @Override
    public void onCreate() {
        Log.v(getClass().getName(), "starting iReap ...");
        // These two shared formatters use fixed patterns: a date with four-digit year, month and
        // day, and the same date followed by 24-hour time to the second.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Must run before any SalesFilter.getInstance call below and in loadPreferences.
        SalesFilter.initialize();

        // Any failure reading the Android ID is swallowed, and the reference stays at whatever
        // initialize left. getDevice, getCurrentWarehouse, getDeviceStore and loadSalesmanDevice
        // all look rows up by this reference.
        try {
            SalesFilter.getInstance().setReference(Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
        } catch (Exception e) {

        }

        createReportFiles();

        RequestManager.initialize(this);

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Fields without the Expose annotation are skipped in both directions, so a new model
        // field only reaches JSON once it is annotated.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();

        // Accepts only JSON primitives in the form date, literal T, then time to the second, read
        // in the device's default time zone. Objects and arrays fail with JsonParseException. A
        // numeric timestamp is also a primitive, but its string form does not match the pattern,
        // so it fails through the ParseException branch. DateFormat.parse(String) stops after the
        // seconds, so trailing text such as a fraction or zone suffix is ignored rather than
        // rejected.
        JsonDeserializer<Date> dateJsonDeserializer = new JsonDeserializer<Date>() {

            @Override
            public Date deserialize(JsonElement json, Type typeOfT,
                                    JsonDeserializationContext context) {

                // A new formatter is made on each call, so concurrent Gson use never shares one
                // SimpleDateFormat instance.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if (json instanceof JsonPrimitive) {
                    try {
                        return format.parse(json.getAsString());
                    } catch (ParseException e) {
                        throw new JsonParseException(e);
                    }
                }

                throw new JsonParseException("The date should be a string value");
            }
        };

        JsonSerializer<Date> dateJsonSerializer = new JsonSerializer<Date>() {

            @Override
            public JsonElement serialize(Date src, Type typeOfSrc,
                                         JsonSerializationContext context) {

                // Formats in the default time zone to whole seconds; milliseconds are dropped, so
                // a Date that goes out and back in loses its sub-second part. The long from
                // getTime() is accepted because DateFormat.format(Object) treats a Number as epoch
                // milliseconds.
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                if (src == null) {
                    return null;
                }

                return new JsonPrimitive(format.format(src.getTime()));
            }

        };

        // Serializer and deserializer use the same pattern, so dates written by this Gson can be
        // read back by it.
        gsonBuilder.registerTypeAdapter(Date.class, dateJsonDeserializer);
        gsonBuilder.registerTypeAdapter(Date.class, dateJsonSerializer);

        gson = gsonBuilder.create();

        // Runs after SalesFilter.initialize because it pushes settings into that singleton, and
        // after Gson because nothing in it depends on Gson.
        loadPreferences();

        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // The 120-second minimum applies to fetches made without an explicit interval; the fetch
        // below passes 60 seconds for its own call.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(120).build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // Until a fetched config is activated, reads return these XML defaults or the last
        // activated values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Completes on a later callback; a failed fetch is ignored and the previously active or
        // default values stay in use.
        remoteConfig.fetch(60).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Once the config is successfully fetched it must be activated before newly fetched
                            // values are returned.
                            remoteConfig.activate();
                        }
                    }
                });

        super.onCreate();

    }

    /**
     * Makes sure each of the eleven report files exists in the app's internal files directory.
     * Existing files are left untouched, not truncated. A file that cannot be created is logged
     * and the loop moves on to the next name.
     */
    private void createReportFiles() {
        String[] files = {
                "salesreport.csv",
                "salesreportperday.csv",
                "paymentreport.csv",
                "paymentreportperday.csv",
                "inventoryreport.csv",
                "profitreport.csv",
                "profitreportperday.csv",
                "purchasereport.csv",
                "purchasereportperday.csv",
                "customersales.csv",
                "customersalesdetail.csv"
        };

        for (String fileName : files) {
            String filePath = this.getFilesDir() + File.separator + fileName;
            File file = new File(filePath);
            // Requests read permission for all users, not only the owner, because ownerOnly is
            // false; the call's boolean result is not checked.
            file.setReadable(true, false);
            if (!file.exists())
                try {
                    file.createNewFile();
                } catch (Exception ex) {
                    Log.e(this.getClass().getName(), "cannot create file: " + filePath, ex);
                }
        }

    }

    /**
     * Copies the default SharedPreferences into fields and into SalesFilter, falling back to a
     * default for each key that is missing. Numeric settings are stored as strings and parsed
     * here; a wrong type or an unparseable value is logged and leaves the default in place.
     * Calling it again rebuilds both DecimalFormats and overwrites every field it sets.
     */
    public void loadPreferences() {
        SharedPreferences prefs;

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String storeName = "Store";

        if (prefs.contains("storeName"))
            storeName = prefs.getString("storeName", "Store");

        Log.v(getClass().getName(), "Store: " + storeName);
        setStoreName(storeName);

        // The digit count sets both minimum and maximum fraction digits. For example, "2" makes
        // the amount format print 1234.5 as "1,234.50" in an English locale. A negative value is
        // clamped to 0 by NumberFormat.
        long amountDigit = 0;
        long quantityDigit = 0;
        try {
            // Unlike the quantity read below, this one checks that the key exists first; both end
            // with 0 when the key is missing, because getString's default is "0".
            if (prefs.contains("amountDecimalPoint"))
                amountDigit = Long.parseLong(prefs.getString("amountDecimalPoint", "0"));
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException ex) {
            Log.e(this.getClass().getName(), "parse error");
        }
        DecimalFormat amountFormatInstance = new DecimalFormat();
        amountFormatInstance.setMaximumFractionDigits((int) amountDigit);
        amountFormatInstance.setMinimumFractionDigits((int) amountDigit);
        setAmountFormat(amountFormatInstance);
        // SalesFilter receives the same digit count, so code that formats through it matches this
        // format.
        SalesFilter.getInstance().setAmountDigit((int) amountDigit);

        try {
            quantityDigit = Long.parseLong(prefs.getString("quantityDecimalPoint", "0"));
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException ex) {
            Log.e(this.getClass().getName(), "parse error");
        }
        DecimalFormat quantityFormatInstance = new DecimalFormat();
        quantityFormatInstance.setMaximumFractionDigits((int) quantityDigit);
        quantityFormatInstance.setMinimumFractionDigits((int) quantityDigit);
        setQuantityFormat(quantityFormatInstance);
        SalesFilter.getInstance().setQuantityDigit((int)quantityDigit);

        // A missing key yields "IDR" through getString's default; a non-string value is logged and
        // also leaves "IDR".
        String currencyCode = "IDR";
        try {
            currencyCode = prefs.getString("currency", "IDR");
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        }

        setCurrencyCode(currencyCode);

        // Parsed as a float percentage and stored as a fraction: "11" becomes 11 / 100f, and after
        // widening to double that is about 0.10999999940395355, not exactly 0.11.
        float taxRate = 0;
        try {
            taxRate = Float.parseFloat(prefs.getString("taxRate", "0"));
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "parse error");
        }

        setTaxRate(taxRate / 100f);

        // The value read from the "costingMethod" key goes only to SalesFilter; this class keeps
        // no field for it.
        String salesType = "Standard";
        try {
            salesType = prefs.getString("costingMethod", "Standard");
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        }

        SalesFilter.getInstance().setCostingMethod(salesType);

        String negativeStockPolicy = "Allow";
        try {
            negativeStockPolicy = prefs.getString("negativeStock", "Allow");
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        }

        setNegativeStockPolicy(negativeStockPolicy);

        // Stored in two places, SalesFilter and this class, from the same parsed value; an
        // unparseable string leaves both at 0.
        int teamCount = 0;
        try {
            teamCount = Integer.parseInt(prefs.getString("numOfTeam", "0"));
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        } catch (NumberFormatException e) {
            Log.e(this.getClass().getName(), "parse error");
        }
        SalesFilter.getInstance().setTeamCount(teamCount);
        setTeamCount(teamCount);

        String printerAddress = "0.0.0.0";

        if (prefs.contains("printerAddress")) {
            printerAddress = prefs.getString("printerAddress", "0.0.0.0");
        }

        setPrinterAddress(printerAddress);

        // Falls back to "NONE" when the key is absent. The null check is needed because a switch
        // on a null String throws NullPointerException. Any name outside the thirteen cases passes
        // through unchanged.
        String printerModel = "NONE";
        if (prefs.contains("printerModel")) {
            printerModel = prefs.getString("printerModel", "NONE");
            SharedPreferences.Editor editor = prefs.edit();
            // legacy model names are migrated to their "EPSON" prefixed form
            if (printerModel != null) {
                // After a rewrite the stored value has the prefix and no longer matches any case,
                // so each stored name is migrated once; apply() writes it to disk asynchronously
                // while the in-memory value changes at once.
                switch (printerModel){
                    case "TM-T20":
                        editor.putString("printerModel", "EPSON TM-T20");
                        editor.apply();
                        printerModel = "EPSON TM-T20";
                        break;

                    case "TM-T70":
                        editor.putString("printerModel", "EPSON TM-T70");
                        editor.apply();
                        printerModel = "EPSON TM-T70";
                        break;

                    case "TM-T82":
                        editor.putString("printerModel", "EPSON TM-T82");
                        editor.apply();
                        printerModel = "EPSON TM-T82";
                        break;

                    case "TM-T82III":
                        editor.putString("printerModel", "EPSON TM-T82III");
                        editor.apply();
                        printerModel = "EPSON TM-T82III";
                        break;

                    case "TM-T82X":
                        editor.putString("printerModel", "EPSON TM-T82X");
                        editor.apply();
                        printerModel = "EPSON TM-T82X";
                        break;

                    case "TM-T88V":
                        editor.putString("printerModel", "EPSON TM-T88V");
                        editor.apply();
                        printerModel = "EPSON TM-T88V";
                        break;

                    case "TM-U220":
                        editor.putString("printerModel", "EPSON TM-U220");
                        editor.apply();
                        printerModel = "EPSON TM-U220";
                        break;

                    case "TM-U220 Type D":
                        editor.putString("printerModel", "EPSON TM-U220 Type D");
                        editor.apply();
                        printerModel = "EPSON TM-U220 Type D";
                        break;

                    case "TM-T20II":
                        editor.putString("printerModel", "EPSON TM-T20II");
                        editor.apply();
                        printerModel = "EPSON TM-T20II";
                        break;

                    case "TM-T70II":
                        editor.putString("printerModel", "EPSON TM-T70II");
                        editor.apply();
                        printerModel = "EPSON TM-T70II";
                        break;

                    case "TM-T81II":
                        editor.putString("printerModel", "EPSON TM-T81II");
                        editor.apply();
                        printerModel = "EPSON TM-T81II";
                        break;

                    case "TM-T82II":
                        editor.putString("printerModel", "EPSON TM-T82II");
                        editor.apply();
                        printerModel = "EPSON TM-T82II";
                        break;

                    case "TM-T90II":
                        editor.putString("printerModel", "EPSON TM-T90II");
                        editor.apply();
                        printerModel = "EPSON TM-T90II";
                        break;
                }
            }
        }

        setPrinterModel(printerModel);

        String printerBluetoothName = "T9 BT Printer";
        if (prefs.contains("printerBTName")) {
            printerBluetoothName = prefs.getString("printerBTName", "T9 BT Printer");
        }

        setPrinterBluetoothName(printerBluetoothName);

        String printerBluetoothAddress = "";
        if (prefs.contains("printerBTAddress")) {
            printerBluetoothAddress = prefs.getString("printerBTAddress", "");
        }

        setPrinterBluetoothAddress(printerBluetoothAddress);

        String printHeaderTitle = "";
        if (prefs.contains("receiptTitle")) {
            printHeaderTitle = prefs.getString("receiptTitle", "");
        }

        setPrintHeaderTitle(printHeaderTitle);

        // The string resource is used only when the key is absent; a stored empty string gives an
        // empty footer, not the resource text.
        String receiptFooter = getString(R.string.text_receipt_powered);
        if (prefs.contains("receiptFooter")) {
            receiptFooter = prefs.getString("receiptFooter", "");
        }

        setReceiptFooter(receiptFooter);
        // Boolean keys are read with getBoolean and have no ClassCastException handler, so each of
        // these keys must hold a boolean.
        boolean printItemCode = true;
        if (prefs.contains("printItemCode")) {
            printItemCode = prefs.getBoolean("printItemCode", true);
        }

        setPrintItemCode(printItemCode);


        boolean printStoreTax = false;
        if (prefs.contains("printStoreTax")) {
            printStoreTax = prefs.getBoolean("printStoreTax", false);
        }

        setPrintStoreTax(printStoreTax);

        boolean printStoreAddress = false;
        if (prefs.contains("printStoreAddress")) {
            printStoreAddress = prefs.getBoolean("printStoreAddress", false);
        }

        setPrintStoreAddress(printStoreAddress);

        boolean printNote = false;
        if (prefs.contains("printNote")) {
            printNote = prefs.getBoolean("printNote", false);
        }

        setPrintNote(printNote);

        boolean printLogo = false;
        if (prefs.contains("printLogo")) {
            printLogo = prefs.getBoolean("printLogo", false);
        }

        setPrintLogo(printLogo);

        boolean printCustomerAddress = false;
        if (prefs.contains("printCustomerAddress")) {
            printCustomerAddress = prefs.getBoolean("printCustomerAddress", false);
        }

        setPrintCustomerAddress(printCustomerAddress);

        // The store address and tax fields all default to empty strings when their keys are
        // absent.
        String storeTax = "";
        if (prefs.contains("storeTax")) {
            storeTax = prefs.getString("storeTax", "");
        }
        setStoreTax(storeTax);

        String storeStreet = "";
        if (prefs.contains("storeStreet")) {
            storeStreet = prefs.getString("storeStreet", "");
        }
        setStoreStreet(storeStreet);

        String storeCity = "";
        if (prefs.contains("storeCity")) {
            storeCity = prefs.getString("storeCity", "");
        }
        setStoreCity(storeCity);

        String storeState = "";
        if (prefs.contains("storeState")) {
            storeState = prefs.getString("storeState", "");
        }
        setStoreState(storeState);

        String storeCountry = "";
        if (prefs.contains("storeCountry")) {
            storeCountry = prefs.getString("storeCountry", "");
        }
        setStoreCountry(storeCountry);

        String storePhone = "";
        if (prefs.contains("storePhone")) {
            storePhone = prefs.getString("storePhone", "");
        }
        setStorePhone(storePhone);

        String billTitle = "";
        if (prefs.contains("billTitle")) {
            billTitle = prefs.getString("billTitle", "");
        }

        setBillTitle(billTitle);

        boolean printSalesTeam = false;
        if (prefs.contains("printSalesTeam")) {
            printSalesTeam = prefs.getBoolean("printSalesTeam", false);
        }

        setPrintSalesTeam(printSalesTeam);

        boolean printedDate = false;
        if (prefs.contains("printedDate")) {
            printedDate = prefs.getBoolean("printedDate", false);
        }

        setPrintedDate(printedDate);

        boolean printTaxPerItem = true;
        if (prefs.contains("printTaxPerItem")) {
            printTaxPerItem = prefs.getBoolean("printTaxPerItem", true);
        }

        setPrintTaxPerItem(printTaxPerItem);

        boolean qtyPopUp = false;
        if (prefs.contains("qtyPopUp")) {
            qtyPopUp = prefs.getBoolean("qtyPopUp", false);
        }

        setQtyPopUp(qtyPopUp);

        // Read from the key "negativeCashBankStock" with a default of "Block", the opposite of the
        // stock policy's "Allow".
        String negativeCashBankPolicy = "Block";
        try {
            negativeCashBankPolicy = prefs.getString("negativeCashBankStock", "Block");
        } catch (ClassCastException e) {
            Log.e(this.getClass().getName(), "casting error");
        }

        setNegativeCashBankPolicy(negativeCashBankPolicy);

        boolean printUserLogin = false;
        if (prefs.contains("printUserLogin")) {
            printUserLogin = prefs.getBoolean("printUserLogin", false);
        }

        setPrintUserLogin(printUserLogin);

    }

    /**
     * First tries the locale-aware amount format, which accepts grouping separators: "1,234.50"
     * gives 1234.5 in an English locale. DecimalFormat.parse reads only the leading number, so
     * "12abc" gives 12, and fraction digits beyond the configured count are kept: "1.239" gives
     * 1.239. Double.parseDouble is tried only when there is no leading number, such as with "" or
     * "abc". If that also fails, a plain Exception with the text is thrown.
     */
    public double parseMoney(String value) throws Exception {
        double money = 0;
        try {
            money = getAmountFormat().parse(value).doubleValue();
        } catch (ParseException ex) {
            Log.e(getClass().getName(), "double parse error: " + value);

            try {
                money = Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                Log.e(getClass().getName(), "local double parse error: " + value);
                throw new Exception("Failed parsing text to money, text: " + value);
            }
        }
        return money;
    }

    /**
     * Same two-step parse as parseMoney, using the quantity format's digit setting, and it fails
     * with a quantity-specific message.
     */
    public double parseQuantity(String value) throws Exception {
        double money = 0;
        try {
            money = getQuantityFormat().parse(value).doubleValue();
        } catch (ParseException ex) {
            Log.e(getClass().getName(), "double parse error: " + value);

            try {
                money = Double.parseDouble(value);
            } catch (NumberFormatException nfe) {
                Log.e(getClass().getName(), "local double parse error: " + value);
                throw new Exception("Failed parsing text to quantity, text: " + value);
            }
        }
        return money;
    }

    /**
     * The stored id defaults to 0 when no user was ever saved or after a logout. A null lookup
     * result is not cached, so each call repeats the query until a user is found.
     */
    public User getLoggedInUser() {
        if (loggedInUser == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            long userId = prefs.getLong("loggedInUserId", 0);
            loggedInUser = AppDatabase.getInstance(getApplicationContext()).userDao.getUserById(userId, true);
        }
        return loggedInUser;
    }

    /**
     * Keeps the cache and the stored id in step; passing null stores 0. commit() writes
     * synchronously and blocks the caller until the preference is on disk.
     */
    public void setLoggedInUser(User loggedInUser) {
        this.loggedInUser = loggedInUser;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        if (loggedInUser != null) {
            editor.putLong("loggedInUserId", loggedInUser.getId());
        }
        else {
            editor.putLong("loggedInUserId", 0);
        }
        editor.commit();
    }

    /**
     * Chains getLoggedInUser and getDevice, so both a logged-in user and a device row for this
     * reference must exist, or the call throws NullPointerException.
     */
    public Role getCurrentRole() {
        return getLoggedInUser().getRole(getDevice().getStore());
    }

    /**
     * Loaded once by the SalesFilter reference and kept until setDevice changes it, or until
     * getCurrentWarehouse or getDeviceStore refresh it; a null result is not cached.
     */
    public Device getDevice() {
        if (device == null) {
            device = AppDatabase.getInstance(getApplicationContext()).deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
        }
        return device;
    }

    // Uses the salesman device's warehouse when there is one, else the store of this device.
    public Store getCurrentWarehouse() {
        // Both lookups hit the database on every call. The device branch also refreshes the cached
        // device, and it fetches the Store again by id, so the caller gets the store's own row
        // rather than the copy held inside the device.
        AppDatabase database = AppDatabase.getInstance(getApplicationContext());
        SalesmanDevice currentSalesmanDevice = database.salesmanDeviceDao.findByMobileId(SalesFilter.getInstance().getReference());
        if (currentSalesmanDevice == null) {
            Device currentDevice = device = database.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
            return database.storeDao.findById(currentDevice.getStore().getId());
        }
        return currentSalesmanDevice.getWhs();
    }

    /**
     * Returns the lookup result, which may be null, and keeps it in the salesmanDevice field; the
     * field holds whatever the most recent call found.
     */
    public SalesmanDevice loadSalesmanDevice() {
        return salesmanDevice = AppDatabase.getInstance(getApplicationContext()).salesmanDeviceDao.findByMobileId(SalesFilter.getInstance().getReference());
    }

    /**
     * Same lookup as the device branch of getCurrentWarehouse; it ignores any salesman device and
     * refreshes the cached device field.
     */
    public Store getDeviceStore() {
        AppDatabase database = AppDatabase.getInstance(getApplicationContext());
        Device currentDevice = device = database.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
        return database.storeDao.findById(currentDevice.getStore().getId());
    }

    /**
     * Decodes the image with 4444 color, then re-encodes it as JPEG at quality 100 and returns the
     * bytes; JPEG keeps no alpha channel. A missing file leaves the stream null, decoding yields
     * no bitmap, and the result is an empty array rather than null.
     */
    public byte[] readImageBytes(String filePath) {

        Bitmap bitmap;
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.ARGB_4444;
        o.inPurgeable = true;
        o.inInputShareable = true;

        File file = new File(filePath);
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        bitmap = BitmapFactory.decodeStream(fis, null, o);
        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if(bitmap!=null)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        return stream.toByteArray();
    }

    /**
     * Returns null when the path does not exist or cannot be decoded; otherwise it returns the
     * bitmap decoded at full size with default options.
     */
    public Bitmap loadBitmap(String filePath) {

        Bitmap bitmap;

        File file = new File(filePath);
        if(!file.exists())
            return null;

        bitmap = BitmapFactory.decodeFile(filePath);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        if(bitmap!=null)
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        return bitmap;
    }

    /**
     * Returns the last path segment only when the file exists, and an empty string otherwise, so
     * an empty result also means the file is missing.
     */
    public  String getFileName(String filePath){
        String fileName ="";
        File file = new File(filePath);
        if(file.exists())
            fileName = file.getName();
        return fileName;
    }

    /**
     * The same instance is shared by every caller and by parseMoney, so changing its settings
     * affects everything that formats or parses amounts.
     */
    public DecimalFormat getAmountFormat() {
        return amountFormat;
    }

    public void setAmountFormat(DecimalFormat amountFormat) {
        this.amountFormat = amountFormat;
    }

    public DecimalFormat getQuantityFormat() {
        return quantityFormat;
    }

    public void setQuantityFormat(DecimalFormat quantityFormat) {
        this.quantityFormat = quantityFormat;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    /**
     * Expects a fraction, such as 0.11 for 11 percent, to match what loadPreferences stores.
     */
    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public void setTeamCount(int teamCount) {
        this.teamCount = teamCount;
    }

    public PowerManager.WakeLock getWakeLock() {
        return wakeLock;
    }

    public void setWakeLock(PowerManager.WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    /**
     * After loadPreferences this is "NONE" or the stored name, with a recognised bare model name
     * given its prefix.
     */
    public String getPrinterModel() {
        return printerModel;
    }

    public void setPrinterModel(String printerModel) {
        this.printerModel = printerModel;
    }

    public String getPrinterBluetoothName() {
        return printerBluetoothName;
    }

    public void setPrinterBluetoothName(String printerBluetoothName) {
        this.printerBluetoothName = printerBluetoothName;
    }

    public String getPrinterBluetoothAddress() {
        return printerBluetoothAddress;
    }

    public void setPrinterBluetoothAddress(String printerBluetoothAddress) {
        this.printerBluetoothAddress = printerBluetoothAddress;
    }

    public String getPrinterAddress() {
        return printerAddress;
    }

    public void setPrinterAddress(String printerAddress) {
        this.printerAddress = printerAddress;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public boolean getDebugEnabled() {
        return debugEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean getSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
    }

    public boolean getOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public boolean getTrackStock() {
        return trackStock;
    }

    public void setTrackStock(boolean trackStock) {
        this.trackStock = trackStock;
    }

    public boolean getNetworkOnline() {
        return networkOnline;
    }

    public void setNetworkOnline(boolean networkOnline) {
        this.networkOnline = networkOnline;
    }

    public boolean getReceiptSent() {
        return receiptSent;
    }

    public void setReceiptSent(boolean receiptSent) {
        this.receiptSent = receiptSent;
    }

    public boolean getMultiTeamEnabled() {
        return multiTeamEnabled;
    }

    public void setMultiTeamEnabled(boolean multiTeamEnabled) {
        this.multiTeamEnabled = multiTeamEnabled;
    }

    public boolean getBackupEnabled() {
        return backupEnabled;
    }

    public void setBackupEnabled(boolean backupEnabled) {
        this.backupEnabled = backupEnabled;
    }

    public boolean getPrintAllowed() {
        return printAllowed;
    }

    public void setPrintAllowed(boolean printAllowed) {
        this.printAllowed = printAllowed;
    }

    public boolean getPriceOverrideAllowed() {
        return priceOverrideAllowed;
    }

    public void setPriceOverrideAllowed(boolean priceOverrideAllowed) {
        this.priceOverrideAllowed = priceOverrideAllowed;
    }

    public boolean getAutoPrintEnabled() {
        return autoPrintEnabled;
    }

    public void setAutoPrintEnabled(boolean autoPrintEnabled) {
        this.autoPrintEnabled = autoPrintEnabled;
    }

    public int getItemCount() {
        return itemCount;
    }

    public void setItemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Holds the string read from the "negativeStock" key, or "Allow" when that key is absent.
     */
    public String getNegativeStockPolicy() {
        return negativeStockPolicy;
    }

    public void setNegativeStockPolicy(String negativeStockPolicy) {
        this.negativeStockPolicy = negativeStockPolicy;
    }

    public String getNegativeCashBankPolicy() {
        return negativeCashBankPolicy;
    }

    public void setNegativeCashBankPolicy(String negativeCashBankPolicy) {
        this.negativeCashBankPolicy = negativeCashBankPolicy;
    }

    /**
     * Shared instance with the pattern set in onCreate; it is null before onCreate runs.
     */
    public SimpleDateFormat getDateFormat() {
        return dateFormat;
    }

    public SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     * Returns the Gson built in onCreate, with date adapters registered and only annotated fields
     * included.
     */
    public Gson getGson() {
        return gson;
    }

    public String getStoreName() {
        return this.storeName;
    }

    public void setStoreName(String storeName) {
        this.storeName = storeName;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getSyncStatus() {
        return this.syncStatus;
    }

    public void setSyncStatus(String syncStatus) {
        this.syncStatus = syncStatus;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public void setDeviceIdentifier(String deviceIdentifier) {
        this.deviceIdentifier = deviceIdentifier;
    }

    public String getPrintHeaderTitle() {
        return this.printHeaderTitle;
    }

    public void setPrintHeaderTitle(String printHeaderTitle) {
        this.printHeaderTitle = printHeaderTitle;
    }

    /**
     * Holds the stored footer, or the powered-by string resource when no footer key exists.
     */
    public String getReceiptFooter() {
        return this.receiptFooter;
    }

    public void setReceiptFooter(String receiptFooter) {
        this.receiptFooter = receiptFooter;
    }

    public boolean getPrintItemCode() {
        return printItemCode;
    }

    public void setPrintItemCode(boolean printItemCode) {
        this.printItemCode = printItemCode;
    }

    public boolean getPrintStoreTax() {
        return printStoreTax;
    }

    public void setPrintStoreTax(boolean printStoreTax) {
        this.printStoreTax = printStoreTax;
    }

    public boolean getPrintStoreAddress() {
        return printStoreAddress;
    }

    public void setPrintStoreAddress(boolean printStoreAddress) {
        this.printStoreAddress = printStoreAddress;
    }

    public boolean getPrintNote() {
        return printNote;
    }

    public void setPrintNote(boolean printNote) {
        this.printNote = printNote;
    }

    public boolean getPrintLogo() {
        return printLogo;
    }

    public void setPrintLogo(boolean printLogo) {
        this.printLogo = printLogo;
    }

    public boolean getPrintCustomerAddress() {
        return printCustomerAddress;
    }

    public void setPrintCustomerAddress(boolean printCustomerAddress) {
        this.printCustomerAddress = printCustomerAddress;
    }

    public boolean getPrintSalesTeam() {
        return printSalesTeam;
    }

    public void setPrintSalesTeam(boolean printSalesTeam) {
        this.printSalesTeam = printSalesTeam;
    }

    public String getBillTitle() {
        return this.billTitle;
    }

    public void setBillTitle(String billTitle) {
        this.billTitle = billTitle;
    }

    public String getStoreTax() {
        return this.storeTax;
    }

    public void setStoreTax(String storeTax) {
        this.storeTax = storeTax;
    }

    public String getStoreStreet() {
        return this.storeStreet;
    }

    public void setStoreStreet(String storeStreet) {
        this.storeStreet = storeStreet;
    }

    public String getStoreCity() {
        return storeCity;
    }

    public void setStoreCity(String storeCity) {
        this.storeCity = storeCity;
    }

    public String getStoreState() {
        return this.storeState;
    }

    public void setStoreState(String storeState) {
        this.storeState = storeState;
    }

    public String getStoreCountry() {
        return storeCountry;
    }

    public void setStoreCountry(String storeCountry) {
        this.storeCountry = storeCountry;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public void setStorePhone(String storePhone) {
        this.storePhone = storePhone;
    }

    public boolean getPrintedDate() {
        return printedDate;
    }

    public void setPrintedDate(boolean printedDate) {
        this.printedDate = printedDate;
    }

    public boolean getPrintTaxPerItem() {
        return printTaxPerItem;
    }

    public void setPrintTaxPerItem(boolean printTaxPerItem) {
        this.printTaxPerItem = printTaxPerItem;
    }

    public boolean getQtyPopUp() {
        return qtyPopUp;
    }

    public void setQtyPopUp(boolean qtyPopUp) {
        this.qtyPopUp = qtyPopUp;
    }

    public boolean getPrintUserLogin() {
        return printUserLogin;
    }

    public void setPrintUserLogin(boolean printUserLogin) {
        this.printUserLogin = printUserLogin;
    }

    /**
     * The Date object itself is stored, not a copy, so later changes to it through any reference
     * show up for every caller.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    public Date getPostDate() {
        return postDate;
    }

    public void setPostDate(Date postDate) {
        this.postDate = postDate;
    }

    public Date getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(Date transactionDate) {
        this.transactionDate = transactionDate;
    }

    public Date getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(Date receivedDate) {
        this.receivedDate = receivedDate;
    }

    public Date getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(Date orderDate) {
        this.orderDate = orderDate;
    }

    public Date getShipDate() {
        return shipDate;
    }

    public void setShipDate(Date shipDate) {
        this.shipDate = shipDate;
    }

    public Date getStockOpnameHoldDate() {
        return stockOpnameHoldDate;
    }

    public void setStockOpnameHoldDate(Date stockOpnameHoldDate) {
        this.stockOpnameHoldDate = stockOpnameHoldDate;
    }

    public Article getSelectedArticle() {
        return selectedArticle;
    }

    public void setSelectedArticle(Article selectedArticle) {
        this.selectedArticle = selectedArticle;
    }

    public Category getSelectedCategory() {
        return selectedCategory;
    }

    public void setSelectedCategory(Category selectedCategory) {
        this.selectedCategory = selectedCategory;
    }

    public List<Article> getArticles(){
        return this.articles;
    }

    public  void setArticles(List<Article> articles){
        this.articles=articles;
    }

    public List<Partner> getPartners(){
        return this.partners;
    }

    public void setPartners(List<Partner> partners){
        this.partners = partners;
    }

    public List<String> getStringItems() {
        return stringItems;
    }

    public void setStringItems(List<String> stringItems) {
        this.stringItems = stringItems;
    }

    public Partner getPartner() {
        return this.partner;
    }

    public void setPartner(Partner partner) {
        this.partner = partner;
    }

    public PayMethod getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    public PayMethod getSecondaryPayMethod() {
        return secondaryPayMethod;
    }

    public void setSecondaryPayMethod(PayMethod secondaryPayMethod) {
        this.secondaryPayMethod = secondaryPayMethod;
    }

    public Sales getSales() {
        return sales;
    }

    public void setSales(Sales sales) {
        this.sales = sales;
    }

    public Sales getPendingSales() {
        return pendingSales;
    }

    public void setPendingSales(Sales pendingSales) {
        this.pendingSales = pendingSales;
    }

    public SalesOrder getPendingSalesOrder() {
        return pendingSalesOrder;
    }

    public void setPendingSalesOrder(SalesOrder pendingSalesOrder) {
        this.pendingSalesOrder = pendingSalesOrder;
    }

    public SalesOrder getCurrentSalesOrder() {
        return currentSalesOrder;
    }

    public void setCurrentSalesOrder(SalesOrder currentSalesOrder) {
        this.currentSalesOrder = currentSalesOrder;
    }

    /**
     * Returns the live list, so adding to or clearing the result changes this object's state
     * directly.
     */
    public List<SalesOrderMapping> getSalesOrderMappings() {
        return this.salesOrderMappings;
    }

    public ExpenseTransaction getPendingExpense() {
        return pendingExpense;
    }

    public void setPendingExpense(ExpenseTransaction pendingExpense) {
        this.pendingExpense = pendingExpense;
    }

    public ExpenseTransaction getPendingExpenseSecond() {
        return pendingExpenseSecond;
    }

    public void setPendingExpenseSecond(ExpenseTransaction pendingExpenseSecond) {
        this.pendingExpenseSecond = pendingExpenseSecond;
    }

    public Hold getHeldOrder() {
        return heldOrder;
    }

    public void setHeldOrder(Hold heldOrder) {
        this.heldOrder = heldOrder;
    }

    public InAppPurchase getInAppPurchase() {
        return inAppPurchase;
    }

    public void setInAppPurchase(InAppPurchase inAppPurchase) {
        this.inAppPurchase = inAppPurchase;
    }

    public StockList getStockList() {
        return stockList;
    }

    public void setStockList(StockList stockList) {
        this.stockList = stockList;
    }

    public StockList getStockListSelected() {
        return stockListSelected;
    }

    public void setStockListSelected(StockList stockListSelected) {
        this.stockListSelected = stockListSelected;
    }

    public StockRequest getStockRequest() {
        return stockRequest;
    }

    public void setStockRequest(StockRequest stockRequest) {
        this.stockRequest = stockRequest;
    }

    public TransferOut getTransferOut() {
        return transferOut;
    }

    public void setTransferOut(TransferOut transferOut) {
        this.transferOut = transferOut;
    }

    public TransferOut getPendingTransferOut() {
        return pendingTransferOut;
    }

    public void setPendingTransferOut(TransferOut pendingTransferOut) {
        this.pendingTransferOut = pendingTransferOut;
    }

    public TransferRequest getTransferRequest() {
        return transferRequest;
    }

    public void setTransferRequest(TransferRequest transferRequest) {
        this.transferRequest = transferRequest;
    }

    public TransferRequest getPendingTransferRequest() {
        return pendingTransferRequest;
    }

    public void setPendingTransferRequest(TransferRequest pendingTransferRequest) {
        this.pendingTransferRequest = pendingTransferRequest;
    }

    public TransferIn getTransferIn() {
        return transferIn;
    }

    public void setTransferIn(TransferIn transferIn) {
        this.transferIn = transferIn;
    }

    public GoodReceipt getGoodReceipt() {
        return goodReceipt;
    }

    public void setGoodReceipt(GoodReceipt goodReceipt) {
        this.goodReceipt = goodReceipt;
    }

    public GoodIssue getGoodIssue() {
        return goodIssue;
    }

    public void setGoodIssue(GoodIssue goodIssue) {
        this.goodIssue = goodIssue;
    }

    public List<ReportSalesByProductByTeamDTO> getSalesReportRows() {
        return salesReportRows;
    }

    public void setSalesReportRows(List<ReportSalesByProductByTeamDTO> salesReportRows) {
        this.salesReportRows = salesReportRows;
    }

    /**
     * Reads the field that setUser writes; it is separate from both the active user and the
     * logged-in user.
     */
    public User getSelectedUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getActiveUser() {
        return activeUser;
    }

    public void setActiveUser(User activeUser) {
        this.activeUser = activeUser;
    }

    /**
     * Replaces the cache read by getDevice; passing null makes the next getDevice call query the
     * database again.
     */
    public void setDevice(Device device) {
        this.device = device;
    }

    /**
     * In-memory only, set by callers; unlike getDeviceStore, it never queries the database.
     */
    public Store getStore() {
        return store;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public Store getDefaultStore() {
        return defaultStore;
    }

    public void setDefaultStore(Store store) {
        this.defaultStore = store;
    }

    /**
     * Like the configuration and reseller fields below, this holds whatever was last set and stays
     * null until a caller sets it.
     */
    public Company getCompany() {
        return company;
    }

    public void setCompany(Company company) {
        this.company = company;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public Reseller getReseller() {
        return reseller;
    }

    public void setReseller(Reseller reseller) {
        this.reseller = reseller;
    }

}
