/*
 * Builds a sales order on a landscape point-of-sale screen and saves it as a new ORDER record,
 * using the order object that the application holds. Lines come in from several paths: category
 * grid taps, the article search dialog, the barcode text field, keyboard-style scanners typing
 * into that field, and the camera scanner dialog. Each path looks up the article and picks a unit
 * price, either from the customer's price list or from the article's effective price. It then adds
 * a new line or increments the line with the same article and price, refreshes the list adapter,
 * and calls recalculateTotals. Dialog callbacks write their edits into selectedLine, and customer
 * selection can replace the salesOrder field with the application's current order. The hosting
 * activity must implement ActionListener and Refreshable, and onCreateView must find a current
 * order, or no views or listeners get bound.
 */
package app.dialog;

import app.discount.DiscountTotalListener;
import app.discount.SalesEditListener;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.CustomerSalesSummary;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.sales.BarcodeScanDialog;
import com.rallalin.ireappro.view.SlidingTabLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.ui.ActionListener;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.CategoryPagerAdapter;
import app.ui.DialogHelper;
import app.ui.SalesFilter;

import androidx.core.content.ContextCompat;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

/**
 * Dialogs and scanners report back through the implemented listener interfaces, so every edit to
 * the order arrives as a callback on this fragment. The edits land either on salesOrder itself or
 * on selectedLine.
 */
public class SalesOrderAddFragment extends Fragment implements
    SalesEditListener, ArticleSelectionListener, DiscountTotalListener, BarcodeScanDialog.ScanResultListener {
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    private List<PayMethod> payMethods = new ArrayList<PayMethod>();


    private TextView customerText;

    //UI elements
    public LinearLayout orderLayout;
    private ListView linesList;
    private TextView totalText;
    private TextView totalCostText;
    private LinearLayout totalCostLayout;
    private TextView totalQtyText;
    private TextView currencyText;
    private TextView docDateText;
    private TextView docNumText;
    private TextView emptyView;
    /**
     * Stays null while the order has no lines. onResume rebuilds it whenever lines exist, and each
     * add path creates it on first use, so every caller must handle the null case.
     */
    public SalesOrderLineAdapter linesAdapter;
    /**
     * The line a DiscountDialog is editing. onDiscountChanged, onSalesUpdated and onTotalsChanged
     * write into it, so it must be set before one of those dialogs opens.
     */
    private SalesOrderLine selectedLine;
    private FrameLayout navLayout1, navLayout2, navLayout3, navLayout4, navLayout5, navLayout6, navLayout7, navLayout8, navLayout9, navLayout10, navLayout11;
    private LinearLayout customerButton;

    public TextView orderTitleText;

    private CategoryPagerAdapter pagerAdapter;
    private ViewPager pager;
    private SlidingTabLayout slidingTab;
    private Refreshable refreshable;
    private ActionListener activityListener;
    private LinearLayout discountTotalLayout, serviceChargeLayout, serviceChargeTaxLayout;
    private ImageView discountTotalCancel, discountButton, barcodeImage, clearImage, tickImage;
    private TextView discountTotalText, serviceChargeText, serviceChargeTaxText, discountTotalCurrency, customerAmountText, discountPointCurrency, discountPointText;
    private FrameLayout barcodeLayout;
    private EditText barcodeField;

    private LinearLayout discountPointLayout;

    /**
     * Time of the last accepted tap on a list row. A second tap within 1000 ms of it is ignored,
     * so two dialogs are not opened for one double tap.
     */
    private long lastItemClickTime;
    private BeepManager beepManager;
    /**
     * Request code for the camera permission prompt. onRequestPermissionsResult matches it to
     * decide whether to open the scanner dialog.
     */
    private static int cameraRequestCode = 111;
    private Context context;

    private LinearLayout checkPointButton;

    /**
     * Shared database handle, set in onCreateView. Every article, price list, discount, hold,
     * partner and security lookup below goes through it.
     */
    public AppDatabase dataManager;

    // data model
    public SalesOrder salesOrder;
    private iReapApplication app;
    private List<Category> categories;

    /**
     * Compared against SystemClock.elapsedRealtime in saveSalesOrder to enforce a 2000 ms gap
     * between saves. Zero lets the first save through.
     */
    private long lastSaveTime = 0; // Waktu terakhir tercatat
    /**
     * Wall-clock time of the previous key-down in the barcode field. The gap to the next key
     * decides whether the input is treated as a scanner or as manual typing.
     */
    private long lastKeyTime = 0;
    /**
     * Collects characters that arrive less than 50 ms apart. flushScanBuffer copies it into the
     * barcode field once it holds at least four characters.
     */
    private StringBuilder scanBuffer = new StringBuilder();
    /**
     * True while fast consecutive keys are being collected. Only in that state is a delayed flush
     * scheduled.
     */
    private boolean scanning = false;
    private Handler handler = new Handler(); // Untuk timeout barcode
    /**
     * The pending flush task. It is removed on each new character and on Enter, so only the task
     * scheduled after the last fast key actually runs.
     */
    private Runnable pendingKeyRunnable;


    public SalesOrderAddFragment() {
    }

    /**
     * Adds the article whose item code is in the barcode field. A code that matches nothing, or a
     * deleted article, only shows an alert that clears the field. Otherwise it follows the shared
     * add path: choose the price, add or increment a line, refresh the list and recalculate
     * totals. The field is cleared half a second later, ready for the next scan.
     */
    private void addArticleFromBarcode() {
        // Tries the text exactly as entered first, then trimmed, so codes with leading or trailing
        // spaces still match.
        Article article = dataManager.articleDao.findByItemCode(barcodeField.getText().toString());
        if (article == null)
            article = dataManager.articleDao.findByItemCode(barcodeField.getText().toString().trim());

        if (article == null) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            alert.setTitle(barcodeField.getText().toString());
            alert.setMessage(R.string.error_article_notfound);
            alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    barcodeField.setText("");
                    barcodeField.requestFocus();
                }
            });
            alert.create().show();
        } else {
            if (article.isDeleted()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(barcodeField.getText().toString());
                alert.setMessage(R.string.error_article_deleted);
                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                });
                alert.create().show();
            } else {
                // Starts from the article's effective price. If the order's customer has a price
                // list and that list has an entry for this article, the entry's normal price
                // replaces it. For example, an effective price of 12,000 becomes 10,000 when the
                // list entry holds 10,000.
                double articlePrice = article.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null
                        && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                            salesOrder.getPartner().getPriceList(), article);
                    if (priceListDetail != null)
                        articlePrice = priceListDetail.getNormalPrice();
                }

                // A line is reused only when both article and price match. The same article
                // scanned at a different price, for example after a customer change, gets its own
                // line.
                int lineIndex = salesOrder.getIndexWithArticlePrice(article, articlePrice);
                if (lineIndex == -1) {
                    addNewLine(article, articlePrice, salesOrder.getPartner(), priceListDetail);
                } else {
                    incrementLineQuantity(lineIndex);

                }

                // The adapter exists only once the order has lines. When it is missing it is built
                // here, with notes shown only when sync is enabled and BOM display only while the
                // network flag is on.
                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();
                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                        salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if(app.getSyncEnabled()){
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }
                    if(app.getNetworkOnline()){
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }
                // A new line is appended at the end, so the list jumps to the last row. An
                // incremented line is selected at its existing index.
                if (lineIndex == -1)
                    linesList.setSelection(linesAdapter.getCount() - 1);
                else
                    linesList.setSelection(lineIndex);

                // Passing false skips the category pager refresh. Only the totals and the discount
                // and service charge rows are redrawn.
                recalculateTotals(false);

                // Clearing the field is deferred by 500 ms rather than done at once, and focus
                // returns to it so the next scan goes into the field.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {

                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                }, 500);
            }
        }
    }

    /**
     * Runs when the user confirms typed text with the IME Done action or the tick icon. Unlike
     * addArticleFromBarcode, an unknown code opens the article search dialog with the typed text
     * as its filter instead of an error alert.
     */
    private void addArticleFromInput() {
        Article article = dataManager.articleDao.findByItemCode(barcodeField.getText().toString());
        if (article == null)
            article = dataManager.articleDao.findByItemCode(barcodeField.getText().toString().trim());

        // The search dialog reports its choice back through this fragment's
        // ArticleSelectionListener methods, which then add the line.
        if (article == null) {
            new ArticleListDialog(getActivity(), app, false, false, barcodeField.getText()
                    .toString(), this, salesOrder.getPartner()).show();
        } else {
            if (article.isDeleted()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(barcodeField.getText().toString());
                alert.setMessage(R.string.error_article_deleted);
                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                });
                alert.create().show();
            } else {
                double articlePrice = article.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null
                        && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                            salesOrder.getPartner().getPriceList(), article);

                    if (priceListDetail != null)
                        articlePrice = priceListDetail.getNormalPrice();
                }

                int lineIndex = salesOrder.getIndexWithArticlePrice(article, articlePrice);
                if (lineIndex == -1) {
                    addNewLine(article, articlePrice, salesOrder.getPartner(), priceListDetail);
                } else {
                    incrementLineQuantity(lineIndex);

                }

                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();
                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                            salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if(app.getSyncEnabled()){
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }
                    if(app.getNetworkOnline()){
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }
                if (lineIndex == -1)
                    linesList.setSelection(linesAdapter.getCount() - 1);
                else
                    linesList.setSelection(lineIndex);

                recalculateTotals(false);

                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {

                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                }, 500);
            }
        }
    }

    /**
     * Returns true only when both the write and the read external storage permissions are granted.
     * Either one missing sends the caller to requestStoragePermission.
     */
    private boolean hasStoragePermission() {
        String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
        String readPermission = "android.permission.READ_EXTERNAL_STORAGE";
        int writeResult = ContextCompat.checkSelfPermission(getActivity(), writePermission);
        int readResult = ContextCompat.checkSelfPermission(getActivity(), readPermission);

        return (writeResult == PackageManager.PERMISSION_GRANTED && readResult == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Stamps the current order with the user, salesman, reference, status, type and warehouse,
     * then inserts it. The insert is keyed with the device's mobile id and identifier. After
     * success the host is asked to refresh; any exception is reported with a toast and a log
     * entry.
     */
    private void saveSalesOrder() {

        final long COOLDOWN_MS = 2000;
        long currentTime = SystemClock.elapsedRealtime();
        // A second tap within 2000 ms of the previous save attempt returns silently. lastSaveTime
        // is updated before the try, so a failed save also blocks a retry for two seconds.
        if (currentTime - lastSaveTime < COOLDOWN_MS) {

            return;
        }
        lastSaveTime = currentTime;
        AppDatabase db = AppDatabase.getInstance(getActivity());
        try {
            // The logged-in user is read for each field, so a null user would throw here. That
            // exception lands in the catch below and shows the failure toast.
            salesOrder.setCreateBy(app.getLoggedInUser()
                    .getEmail());
            salesOrder.setUpdateBy(app.getLoggedInUser()
                    .getEmail());
            salesOrder.setSalesman(app.getLoggedInUser());
            salesOrder.setMobileid(SalesFilter.getInstance().getReference());
            salesOrder.setStatus("NEW");
            salesOrder.setType("ORDER");
            // A new order starts with server id 0, status NEW, type ORDER and doc type post.
            salesOrder.setIdFromServer(0);
            salesOrder.setDocType("post");
            salesOrder.setWhs(app.getCurrentWarehouse());

            // Writes the order using this device's mobile id and device identifier alongside it.
            db.salesOrderDao.insertUnique(salesOrder, app.getDevice().getMobileId(),
                    app.getDeviceIdentifier());


            Toast.makeText(
                    getActivity(),
                    getResources().getString(
                            R.string.success_sales_order_saved),
                    Toast.LENGTH_SHORT).show();

            // refreshable is cleared in onDetach, so this check keeps a save that finishes after
            // detach from calling into a gone activity.
            if (refreshable != null) {
                refreshable.refresh();
            }
        } catch (Exception e) {
            // The failure toast carries fixed text. The exception message goes only to the log.
            Toast.makeText(getActivity(), "Failed saving sales data",
                    Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(),
                    "Failed saving sales data: " + e.getMessage());
        }
    }

    /**
     * When shouldShowRequestPermissionRationale returns false, an explanatory dialog is shown
     * first and the request is made from its button. When it returns true, the system prompt is
     * requested straight away. Either way the result returns under cameraRequestCode.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[] { Manifest.permission.CAMERA };
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                Manifest.permission.CAMERA)) {
            AppUtils.showTitledMessageWithButton(
                    getActivity(),
                    getResources().getString(
                            R.string.text_request_access_camera_title),
                    getResources().getString(
                            R.string.text_request_access_camera),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(getActivity(),
                                    permissions,
                                    cameraRequestCode);
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(getActivity(),
                    permissions,
                    cameraRequestCode);
        }
    }

    private boolean hasCameraPermission() {
        int res = ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CAMERA);
        return res == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Always shows an explanation dialog first. Both the OK button and dismissing the dialog by
     * cancel go on to request the two storage permissions.
     */
    private void requestStoragePermission() {
        final String[] permissions = new String[] {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE };

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_request_access_storage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(getActivity(), permissions,
                                storageRequestCode);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the dialog still triggers the permission request, so backing
                        // out of the explanation does not skip the system prompt.
                        ActivityCompat.requestPermissions(getActivity(), permissions,
                                storageRequestCode);
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }
    /**
     * Request code for the storage prompt. onRequestPermissionsResult does not match it, so those
     * results fall through to the superclass handler.
     */
    private final int storageRequestCode = 6000;

    /**
     * Looks up the eleven navigation frames from the inflated layout so the fields reference them.
     * Must run after inflation, as onCreateView does.
     */
    private void bindNavViews(View v) {
        navLayout1 = v.findViewById(R.id.nav_1);
        navLayout2 = v.findViewById(R.id.nav_2);
        navLayout3 = v.findViewById(R.id.nav_3);
        navLayout4 = v.findViewById(R.id.nav_4);
        navLayout5 = v.findViewById(R.id.nav_5);
        navLayout6 = v.findViewById(R.id.nav_6);
        navLayout7 = v.findViewById(R.id.nav_7);
        navLayout8 = v.findViewById(R.id.nav_8);
        navLayout9 = v.findViewById(R.id.nav_9);
        navLayout10 = v.findViewById(R.id.nav_10);
        navLayout11 = v.findViewById(R.id.nav_11);
    }

    /**
     * Adds one unit to the line at lineIndex and re-applies the quantity discount for the new
     * quantity. Lines whose discount type is "M" keep their discount untouched. If no tier matches
     * the new quantity, the previous discount also stays as it was. The order is recalculated at
     * the end.
     */
    void incrementLineQuantity(int lineIndex) {
        SalesOrderLine salesOrderLine = salesOrder.getLines().get(lineIndex);
        salesOrderLine.setQuantity(salesOrderLine.getQuantity() + 1);
        DiscountByQty discountByQty = dataManager.discountByQtyDao.findByArticle(
                salesOrderLine.getArticle(), app.getTransactionDate());
        if (discountByQty != null) {
            // getDiscountLineType must be non-null here, since equals is called on it directly.
            if (!salesOrderLine.getDiscountLineType().equals("M")) {
                double calculate = salesOrderLine.getQuantity();
                // The first tier in list order whose minimum quantity is at most the line quantity
                // wins, and the loop stops there. The result therefore depends on the order in
                // which the tiers are stored.
                for (DiscountByQtyLine discountByQtyLine : discountByQty.getLines()) {
                    if (discountByQtyLine.getMinQty() <= calculate) {
                        salesOrderLine.setDiscountLineType("Q");
                        salesOrderLine.setDiscountVersion(discountByQty.getVersion());
                        double discount = 0;
                        // A percentage tier is priced from the discount record's own article
                        // normal price, not from the line price. A tier of 10 percent on a normal
                        // price of 50,000 gives 5,000 per unit. If the percentage is zero, a fixed
                        // amount is used instead.
                        if (discountByQtyLine.getDiscountPercentage() != 0) {
                            discount =
                                    discountByQty.getArticle().getNormalPrice()
                                            * discountByQtyLine.getDiscountPercentage()
                                            / 100;
                        } else if (discountByQtyLine.getDiscountAmount() != 0) {
                            discount = discountByQtyLine.getDiscountAmount();
                        }

                        // The per-unit discount is multiplied by the new quantity. With 5,000 per
                        // unit at quantity 3, the line discount becomes 15,000.
                        salesOrderLine.setDiscount(salesOrderLine.getQuantity()
                                * discount);
                        break;
                    }
                }
            }
        }
        salesOrder.recalculate();
    }

    /**
     * Adds a line of quantity one. The price list is recorded only when both a partner and a
     * matching price list entry are given, so callers that pass null for either get a plain line.
     * The quantity discount is worked out for a single unit.
     */
    void addNewLine(Article article, double normalPrice,
                    Partner partner, PriceListDetail priceListDetail) {
        PriceList priceList = partner != null && priceListDetail != null ? partner.getPriceList() : null;
        DiscountByQty discountByQty = dataManager.discountByQtyDao.findByArticle(
                article, app.getTransactionDate());
        long version = 0;
        double discount = 0;
        if (discountByQty != null) {
            // Quantity is fixed at one here, so only tiers with a minimum quantity of one or less
            // can apply. Tiers needing more take effect later through incrementLineQuantity.
            double calculate = 1;
            for (DiscountByQtyLine discountByQtyLine : discountByQty.getLines()) {
                if (discountByQtyLine.getMinQty() <= calculate) {
                    // The version of the discount record is stored on the line only when a tier
                    // actually matched. Otherwise it stays 0.
                    version = discountByQty.getVersion();
                    if (discountByQtyLine.getDiscountPercentage() != 0) {
                        discount =
                                discountByQty.getArticle().getNormalPrice()
                                        * discountByQtyLine.getDiscountPercentage()
                                        / 100;
                    } else if (discountByQtyLine.getDiscountAmount() != 0) {
                        discount = discountByQtyLine.getDiscountAmount();
                    }
                    break;
                }
            }

        }
        // The discount is passed unscaled because the quantity is one. The note is empty and the
        // numeric argument after it is zero.
        salesOrder.addLine(article, 1, normalPrice, "", 0, priceList, discount, version);
    }

    /**
     * Handles the camera scanner's activity result through the ZXing IntentIntegrator parser. A
     * result with content puts the code into the barcode field and runs the normal barcode add
     * path. A cancelled scan, with null contents, does nothing.
     */
    public void handleScanResult(int requestCode, int resultCode,
            Intent intent) {
        Log.v(getClass().getName(), "return from scanner");
        IntentResult scanningResult = IntentIntegrator
                .parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {
            String format = scanningResult.getFormatName();
            String code = scanningResult.getContents();
            if (code != null) {
                barcodeField.setText(code);

                addArticleFromBarcode();
            }
        }
    }

    /**
     * Asks for confirmation, then clears the customer, all lines and the total discount. If a held
     * order is loaded, its hold record is deleted and the order banner hidden. Cancel leaves
     * everything as it was.
     */
    public void voidOrder() {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.app_name);
        alert.setMessage(R.string.msg_void);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                salesOrder.setPartner(null);
                showCustomerInfo(null);

                // Line clearing and the adapter notify run only when lines exist. With no lines,
                // linesAdapter may be null, so this guard also avoids calling it.
                if (salesOrder.getLines() != null
                        && !salesOrder.getLines().isEmpty()) {
                    salesOrder.getLines().clear();
                    discountTotalText.setText(app.getAmountFormat().format(0));
                    salesOrder.setDiscTotalPercentage(0);
                    recalculateTotals(true);
                    linesAdapter.notifyDataSetChanged();
                }

                // The visible order banner means a held order is loaded. Its hold is looked up by
                // the order's document date together with the banner title text, so both must
                // still match what was stored.
                if (orderLayout.getVisibility() == View.VISIBLE) {
                    Hold hold = dataManager.holdDao.findHold(salesOrder.getDocDate(), orderTitleText.getText()
                            .toString());
                    if (hold != null) {
                        dataManager.holdDao.delete(hold);
                    }
                    orderLayout.setVisibility(View.GONE);
                    orderTitleText.setText("");
                }
                // The pager is refreshed and the check-point button hidden in every case, even
                // when only the customer was cleared.
                pagerAdapter.notifyDataSetChanged();
                checkPointButton.setVisibility(View.GONE);
            }
        });

        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        alert.create().show();
    }

    /**
     * Sets a new customer on the order. If any existing line is priced from a price list, or the
     * new customer's list covers any line's article, the user is asked before prices are changed.
     * partner must be non-null, since its price list is read at once. Each branch first replaces
     * the salesOrder field with the application's current order before setting the customer.
     */
    void changeCustomer(final Partner partner) {
        boolean priceListAvailable = false;

        // Stops at the first line that either already carries a price list or has an entry in the
        // new customer's list. One such line is enough to ask for confirmation.
        for (SalesOrderLine salesOrderLine : salesOrder.getLines()) {
            PriceListDetail priceListDetail = null;
            if (partner.getPriceList() != null) {
                priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                        partner.getPriceList(), salesOrderLine.getArticle());
            }
            if (salesOrderLine.getPriceList() != null || priceListDetail != null) {
                priceListAvailable = true;
                break;
            }
        }

        // With no lines there is nothing to reprice, so the customer is set directly and the pager
        // reattached.
        if (salesOrder.getLines() == null || salesOrder.getLines().isEmpty()) {
            salesOrder = app.getCurrentSalesOrder();
            if (salesOrder != null) {
                salesOrder.setPartner(partner);
                showCustomerInfo(partner);
                this.pager.setAdapter(pagerAdapter);
                pagerAdapter.notifyDataSetChanged();
            }
        } else if (priceListAvailable) {
            // Confirmation is asked only when the order has no customer yet or the customer's id
            // differs. Choosing the same customer again skips the dialog and the repricing.
            if (salesOrder.getPartner() == null || (salesOrder.getPartner() != null && salesOrder.getPartner().getId() != partner.getId())) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getString(R.string.dialog_onchange_customer_price_list_title));
                if (salesOrder.getPartner() != null) {
                    // The message names both the old and the new customer when there was one
                    // before, and only the new one otherwise.
                    builder.setMessage(getResources().getString(R.string.dialog_onchange_customer_price_list_msg2, salesOrder.getPartner().getName(), partner.getName()));
                } else {
                    builder.setMessage(getResources().getString(R.string.dialog_onchange_customer_price_list_msg1, partner.getName()));
                }
                builder.setPositiveButton(getResources().getString(R.string.dialog_onchange_customer_price_list_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // On confirmation the customer is set first, then every line is repriced
                        // against the new customer's list. Cancel leaves the old customer and
                        // prices as they were.
                        salesOrder = app.getCurrentSalesOrder();
                        if (salesOrder != null) {
                            salesOrder.setPartner(partner);
                            showCustomerInfo(partner);
                        }
                        applyPriceListToLines(partner);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.dialog_onchange_customer_price_list_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.create().show();
            } else {
                salesOrder = app.getCurrentSalesOrder();
                if (salesOrder != null) {
                    salesOrder.setPartner(partner);
                    showCustomerInfo(partner);
                    this.pager.setAdapter(pagerAdapter);
                    pagerAdapter.notifyDataSetChanged();
                }
            }
        } else {
            // None of the lines involves a price list, so prices stay as they are and only the
            // customer changes.
            salesOrder = app.getCurrentSalesOrder();
            if (salesOrder != null) {
                salesOrder.setPartner(partner);
                showCustomerInfo(partner);
                this.pager.setAdapter(pagerAdapter);
                pagerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reprices every line for the given customer's price list and re-applies quantity discounts.
     * Lines already on a price list either move to the new list's price or fall back to the
     * article price. Lines not on a list move onto the new list only when it has an entry for
     * them. After the loop the pager is reattached, the list redrawn and the totals recalculated
     * with a pager refresh.
     */
    void applyPriceListToLines(Partner partner) {
        for (SalesOrderLine salesOrderLine : salesOrder.getLines()) {
            PriceListDetail priceListDetail = null;
            if (partner.getPriceList() != null) {
                priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                        partner.getPriceList(), salesOrderLine.getArticle());
            }
            DiscountByQty discountByQty = dataManager.discountByQtyDao.findByArticle(
                    salesOrderLine.getArticle(), app.getTransactionDate());
            // The per-unit discount starts at zero for each line. Lines of type "M" and lines with
            // no matching tier therefore contribute no quantity discount below.
            double discount = 0;
            if (discountByQty != null) {
                if (!salesOrderLine.getDiscountLineType().equals("M")) {
                    double calculate = salesOrderLine.getQuantity();
                    for (DiscountByQtyLine discountByQtyLine : discountByQty.getLines()) {
                        if (discountByQtyLine.getMinQty() <= calculate) {
                            salesOrderLine.setDiscountLineType("Q");
                            salesOrderLine.setDiscountVersion(discountByQty.getVersion());
                            if (discountByQtyLine.getDiscountPercentage() != 0) {
                                discount =
                                        discountByQty.getArticle().getNormalPrice()
                                                * discountByQtyLine.getDiscountPercentage()
                                                / 100;
                            } else if (discountByQtyLine.getDiscountAmount() != 0) {
                                discount = discountByQtyLine.getDiscountAmount();
                            }
                            break;
                        }
                    }
                }
            }

            // A line already on a price list that the new list covers takes the new list's normal
            // price. Its discount becomes quantity times the per-unit tier discount.
            if (salesOrderLine.getPriceList() != null) {
                if (priceListDetail != null) {
                    salesOrderLine.setPricetype(Article.RETAIL_PRICE);
                    salesOrderLine.setPriceList(partner.getPriceList());
                    salesOrderLine.setPrice(priceListDetail.getNormalPrice());
                    salesOrderLine.setDiscount(salesOrderLine.getQuantity() * discount);
                } else {
                    // Not covered by the new list, so the line drops its price list and returns to
                    // the article's normal price. The difference between normal and effective
                    // price is kept as discount. With a normal price of 10,000, an effective price
                    // of 8,000, quantity 2 and no tier, the discount is 2 × 2,000 = 4,000.
                    salesOrderLine.setPriceList(null);
                    salesOrderLine.setPricetype(Article.RETAIL_PRICE);
                    salesOrderLine.setPrice(salesOrderLine.getArticle().getNormalPrice());
                    salesOrderLine.setDiscount(salesOrderLine.getQuantity() * (salesOrderLine.getArticle().getNormalPrice() - salesOrderLine.getArticle().getEffectivePrice() + discount));
                }
            } else {
                // A line not on any price list changes only when the new list has an entry for its
                // article. Otherwise its price and discount stay untouched.
                if (priceListDetail != null) {
                    salesOrderLine.setPriceList(partner.getPriceList());
                    salesOrderLine.setPrice(priceListDetail.getNormalPrice());
                    salesOrderLine.setDiscount(salesOrderLine.getQuantity() * discount);
                }
            }
        }
        pager.setAdapter(pagerAdapter);
        linesAdapter.notifyDataSetChanged();
        recalculateTotals(true);
    }

    /**
     * Re-derives the total discount from its basis, then applies the warehouse service charge and
     * service charge tax percentages. It writes all totals to the screen and shows or hides the
     * discount and service charge rows. The order is recalculated after each change before its
     * totals are read. With notify set, the category pager is refreshed too.
     */
    void recalculateTotals(boolean notify) {
        salesOrder.recalculate();

        double discAmount = 0;
        // Under AMOUNT, the displayed discount text is the source of the amount. A text that fails
        // to parse leaves the discount at zero.
        if (salesOrder.getDiscountTotalBasis().equals("AMOUNT")) {
            try {
                discAmount = app.parseMoney(String.valueOf(discountTotalText.getText()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (salesOrder.getDiscountTotalBasis().equals("PERCENTAGE")) {
            // Under PERCENTAGE, the base is the net amount plus the total discount currently
            // applied. For example, a net amount of 90,000 with 10,000 already deducted at 10
            // percent gives (90,000 + 10,000) × 10 / 100 = 10,000. Any other basis value leaves
            // the discount at zero.
            discAmount = (salesOrder.getNetAmount() + salesOrder.getDiscTotal()) * salesOrder.getDiscTotalPercentage() / 100;
        }
        try {
            salesOrder.setDiscTotal(discAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The computed amount is written back into the text, so a later AMOUNT pass reads the same
        // value again.
        discountTotalText.setText(app.getAmountFormat().format(discAmount));

        if (salesOrder.getDiscTotal() == 0) {
            discountTotalLayout.setVisibility(View.GONE);
        } else {
            discountTotalLayout.setVisibility(View.VISIBLE);
        }

        salesOrder.recalculate();

        // Service charge and its tax come from the current warehouse each time, so a warehouse
        // change shows up on the next recalculation.
        salesOrder.setServiceChargeFromStore(app.getCurrentWarehouse().getServiceChargePercentage());
        salesOrder.setServiceChargeTaxFromStore(app.getCurrentWarehouse().getServiceChargeTaxPercentage());

        salesOrder.recalculate();

        // Service charge amounts are shown with the currency code in front. The main total is
        // shown without it.
        serviceChargeText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getServiceCharge()));
        serviceChargeTaxText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(salesOrder.getServiceChargeTax()));

        totalText.setText(app.getAmountFormat().format(salesOrder.getTotalAmount()));
        totalQtyText.setText("("
                + app.getQuantityFormat().format(
                salesOrder.getTotalQuantity()) + ")");

        if (salesOrder.getDiscTotal() != 0) {
            discountTotalLayout.setVisibility(View.VISIBLE);
        } else {
            discountTotalLayout.setVisibility(View.GONE);
        }

        // The service charge rows depend on the warehouse percentage being non-zero, not on the
        // computed amount.
        if(app.getCurrentWarehouse().getServiceChargePercentage() != 0) {
            serviceChargeLayout.setVisibility(View.VISIBLE);
        } else  {
            serviceChargeLayout.setVisibility(View.GONE);
        }

        if(app.getCurrentWarehouse().getServiceChargeTaxPercentage() != 0) {
            serviceChargeTaxLayout.setVisibility(View.VISIBLE);
        } else  {
            serviceChargeTaxLayout.setVisibility(View.GONE);
        }


        // Only callers that changed lines or prices in bulk pass true, which redraws the category
        // pages.
        if (notify) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the customer's name and a summary of their sales over the last 30 days up to now. When
     * the summary query returns nothing, it shows a zero amount and zero transactions. A null
     * partner clears and hides both texts.
     */
    void showCustomerInfo(Partner partner) {
        if (partner != null) {
            customerText.setText(partner.getName());

            // The window is measured from the current moment, so it covers exactly 30 days back
            // from now rather than from the start of a day.
            CustomerSalesSummary customerSummary = dataManager.partnerDao.getCustomerSalesSummary(DateTime.now()
                    .minusDays(30)
                    .toDate(), new Date(), partner.getId());
            customerAmountText.setVisibility(View.VISIBLE);
            if (customerSummary != null) {
                customerAmountText.setText(getResources().getString(R.string.text_trx_customer_last_days, app.getCurrencyCode(), app.getAmountFormat().format(customerSummary.getAmount()), String.valueOf(customerSummary.getNumOfTrans())));
            } else {
                customerAmountText.setText(getResources().getString(R.string.text_trx_customer_last_days, app.getCurrencyCode(), app.getAmountFormat().format(0), String.valueOf(0)));
            }
        } else {
            customerText.setText("");
            customerAmountText.setVisibility(View.GONE);
            customerAmountText.setText("");
        }
    }

    /**
     * Called when an article is picked from the search dialog. The effective price is always used
     * and no partner or price list entry is passed, so these lines never carry the customer's
     * price list. A new line may open the quantity dialog right away.
     */
    @Override
    public void onArticleSelected(Article article) {
        double articlePrice = article.getEffectivePrice();
        int lineIndex = salesOrder.getIndexWithArticlePrice(article, articlePrice);
        if (lineIndex == -1) {
            addNewLine(article, articlePrice, null, null);
            // When the app's quantity popup setting is on, the new last line becomes selectedLine
            // and a DiscountDialog opens for it. Its boolean flag is the result of the user's
            // check for action 612 on this store.
            if (app.getQtyPopUp()) {
                selectedLine = salesOrder.getLines().get(salesOrder.getLines().size() - 1);
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, true, this);
                    dialog.show();
                } else {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, false, this);
                    dialog.show();
                }
            }
        } else {
            incrementLineQuantity(lineIndex);
        }


        if (linesAdapter == null) {
            linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                    salesOrder);
            linesAdapter.setShowDiscTotal(false);
            linesList.setAdapter(linesAdapter);
        } else {
            linesAdapter.notifyDataSetChanged();
        }


        recalculateTotals(false);

        // A new line is appended, so the list scrolls to the end. Otherwise it scrolls to the
        // incremented line.
        if (lineIndex == -1)
            this.linesList.smoothScrollToPosition(linesAdapter.getCount());
        else
            this.linesList.smoothScrollToPosition(lineIndex);
    }

    /**
     * Receives a code from the camera scanner dialog and runs the same lookup, price and add path
     * as the barcode field. Results are reported with toasts, and a beep and vibration follow a
     * successful add.
     */
    @Override
    public void onCodeScanned(String code) {

        Article article = dataManager.articleDao.findByItemCode(code);
        if (article == null) {
            article = dataManager.articleDao.findByItemCode(code.trim());
        }
        // An unknown code only shows a toast. The barcode field is not touched on this path.
        if (article == null) {
            Toast.makeText(
                    getActivity(),
                    getResources().getString(
                            R.string.error_product_notfound_with_itemcode,
                            code),
                    Toast.LENGTH_SHORT).show();
        } else {
            if(article.isDeleted()){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(code);
                alert.setMessage(R.string.error_article_deleted);
                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alert.create().show();
            }else {
                double articlePrice = article.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null
                        && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                            salesOrder.getPartner().getPriceList(), article);

                    if (priceListDetail != null)
                        articlePrice = priceListDetail.getNormalPrice();
                }

                int lineIndex = salesOrder.getIndexWithArticlePrice(article, articlePrice);

                if (lineIndex == -1) {
                    addNewLine(article, articlePrice, salesOrder.getPartner(), priceListDetail);
                } else {
                    incrementLineQuantity(lineIndex);
                }

                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();
                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                            salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if(app.getSyncEnabled()){
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }
                    if(app.getNetworkOnline()){
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }
                if (lineIndex == -1)
                    linesList.setSelection(linesAdapter.getCount() - 1);
                else
                    linesList.setSelection(lineIndex);

                recalculateTotals(false);

                // The found-article message is shown only after the line is added and totals are
                // recalculated.
                Toast.makeText(
                        getActivity(),
                        getResources().getString(
                                R.string.error_product_found_with_itemcode,
                                code),
                        Toast.LENGTH_SHORT).show();

                // A failure to beep or vibrate is logged and ignored, so the line addition still
                // stands.
                try {
                    beepManager.playBeepSoundAndVibrate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies the quantity dialog's result to selectedLine. The line price is reset from the
     * article according to pricetype: normal price for retail, wholesale price otherwise. The
     * discount argument acts as the net unit price.
     */
    @Override
    public void onDiscountChanged(double discount, double quantity,
                                  int pricetype, String note, User team1, User team2, String discountLineType, long discountVersion) {
        if (selectedLine != null) {
            selectedLine.setQuantity(quantity);
            double price = pricetype == Article.RETAIL_PRICE ? selectedLine.getArticle().getNormalPrice() : selectedLine.getArticle().getWholesalePrice();
            selectedLine.setPrice(price);
            // The stored discount is the gap between list price and net unit price, times
            // quantity. A price of 10,000 with a net of 9,000 at quantity 2 gives 2,000.
            selectedLine.setDiscount((price - discount) * quantity);
            selectedLine.setNote(note);
            selectedLine.setPricetype(pricetype);
            selectedLine.setTeam1(team1);
            selectedLine.setTeam2(team2);
            selectedLine.setDiscountLineType(discountLineType);
            selectedLine.setDiscountVersion(discountVersion);

            recalculateTotals(false);
            linesAdapter.notifyDataSetChanged();

        }

    }

    /**
     * Called when an article is tapped in a category grid. It applies the customer's price list
     * like the barcode path, and opens the quantity dialog for new lines like onArticleSelected.
     */
    @Override
    public void onGridArticleSelected(Article article) {
        double articlePrice = article.getEffectivePrice();
        PriceListDetail priceListDetail = null;
        if (salesOrder.getPartner() != null
                && salesOrder.getPartner().getPriceList() != null) {
            priceListDetail = dataManager.priceListDetailDao.findByHeaderAndArticle(
                    salesOrder.getPartner().getPriceList(), article);

            if (priceListDetail != null)
                articlePrice = priceListDetail.getNormalPrice();
        }

        int lineIndex = salesOrder.getIndexWithArticlePrice(article, articlePrice);
        if (lineIndex == -1) {
            addNewLine(article, articlePrice, salesOrder.getPartner(), priceListDetail);
            if (app.getQtyPopUp()) {
                selectedLine = salesOrder.getLines().get(salesOrder.getLines().size() - 1);
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, true, this);
                    dialog.show();
                } else {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, false, this);
                    dialog.show();
                }
            }
        } else {
            incrementLineQuantity(lineIndex);
        }

        if (linesAdapter == null) {
            linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                    salesOrder);
            linesAdapter.setShowDiscTotal(false);
            if(app.getNetworkOnline()){
                linesAdapter.setBomEnabled(true);
            } else {
                linesAdapter.setBomEnabled(false);
            }
            linesList.setAdapter(linesAdapter);

        } else {
            linesAdapter.notifyDataSetChanged();
        }

        recalculateTotals(false);

        if (lineIndex == -1)
            this.linesList.smoothScrollToPosition(linesAdapter.getCount());
        else
            this.linesList.smoothScrollToPosition(lineIndex);

    }

    /**
     * Updates selectedLine without changing its price. The line keeps its current price and is
     * forced to retail type. The total discount is then re-read from the displayed text before
     * totals are recalculated.
     */
    @Override
    public void onSalesUpdated(double discount, double quantity, int pricetype,
                               String note, User team1, User team2, String discountLineType, long discountVersion) {

        if (selectedLine != null) {
            selectedLine.setQuantity(quantity);

            // The discount argument is treated as the net unit price against the line's existing
            // price. A price of 10,000 with a net of 9,500 at quantity 4 gives a discount of
            // 2,000.
            selectedLine.setDiscount((selectedLine.getPrice() - discount) * quantity);
            selectedLine.setNote(note);
            selectedLine.setPricetype(Article.RETAIL_PRICE);
            selectedLine.setTeam1(team1);
            selectedLine.setTeam2(team2);
            new StringBuilder().append("Note: ").append(selectedLine.getNote());

            if (linesAdapter != null) {
                linesAdapter.notifyDataSetChanged();
            }

            try {
                // Copies the displayed total discount into the order before recalculating. A parse
                // failure is logged and leaves the previous value.
                salesOrder.setDiscTotal(app.parseMoney(String.valueOf(discountTotalText.getText())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            selectedLine.setDiscountLineType(discountLineType);
            selectedLine.setDiscountVersion(discountVersion);

            recalculateTotals(false);
        }
    }

    /**
     * Stores the total discount chosen in DiscountTotalDialog together with its basis.
     * recalculateTotals then re-derives the amount from that basis, so a PERCENTAGE basis
     * recomputes the amount from the percentage.
     */
    @Override
    public void applyDiscount(double percentage, double amount, String basis) {
        salesOrder.setDiscTotal(amount);
        discountTotalText.setText(app.getAmountFormat().format(amount));

        salesOrder.setDiscTotalPercentage(percentage);
        salesOrder.setDiscountTotalBasis(basis);

        recalculateTotals(false);
    }

    /**
     * Applies a dialog result that sets an explicit selling price. The line discount is that price
     * minus the net unit price, times quantity.
     */
    @Override
    public void onTotalsChanged(double discount, double sellPrice,
                                double quantity, int pricetype, String note, User team1, User team2, String discountLineType, long discountVersion) {
        if (selectedLine != null) {
            selectedLine.setQuantity(quantity);
            selectedLine.setPrice(sellPrice);
            selectedLine.setDiscount((sellPrice - discount) * quantity);
            selectedLine.setNote(note);
            selectedLine.setPricetype(pricetype);
            selectedLine.setTeam1(team1);
            selectedLine.setTeam2(team2);
            selectedLine.setDiscountLineType(discountLineType);
            selectedLine.setDiscountVersion(discountVersion);

            recalculateTotals(false);
            linesAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when an article is chosen together with its price list entry. The entry's normal
     * price, when present, overrides the effective price, and that entry is passed on to
     * addNewLine.
     */
    @Override
    public void onPartnerSelected(ArticlePartner selectedArticlePartner) {

        double sellingPrice = selectedArticlePartner.getArticle().getEffectivePrice();
        if (selectedArticlePartner.getPriceListDetail() != null)
            sellingPrice = selectedArticlePartner.getPriceListDetail().getNormalPrice();

        int lineIndex = salesOrder.getIndexWithArticlePrice(selectedArticlePartner.getArticle(),
                sellingPrice);
        if (lineIndex == -1) {
            addNewLine(selectedArticlePartner.getArticle(), sellingPrice,
                    salesOrder.getPartner(), selectedArticlePartner.getPriceListDetail());
            if (app.getQtyPopUp()) {
                selectedLine = salesOrder.getLines().get(salesOrder.getLines().size() - 1);
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, true, this);
                    dialog.show();
                } else {
                    DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                            selectedLine, false, this);
                    dialog.show();
                }
            }
        } else {
            incrementLineQuantity(lineIndex);
        }

        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();
        } else {
            linesAdapter = new SalesOrderLineAdapter(getActivity(), app, salesOrder);
            linesAdapter.setShowDiscTotal(false);
            if(app.getSyncEnabled()){
                linesAdapter.setShowNote(true);
            } else {
                linesAdapter.setShowNote(false);
            }
            if(app.getNetworkOnline()){
                linesAdapter.setBomEnabled(true);
            } else {
                linesAdapter.setBomEnabled(false);
            }
            linesList.setAdapter(linesAdapter);
        }
        if (lineIndex == -1)
            linesList.setSelection(linesAdapter.getCount() - 1);
        else
            linesList.setSelection(lineIndex);

        recalculateTotals(false);

        // Clears the barcode field and returns focus to it only while the barcode bar is shown.
        if(barcodeLayout.getVisibility() == View.VISIBLE){
            barcodeField.setText("");
            barcodeField.requestFocus();
        }
    }

    /**
     * Handles the customer lookup started with request code 1. It reads the chosen partner id from
     * the "id" extra and loads that partner. Any other request code, or a cancelled result, goes
     * straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1
                && (resultCode == Activity.RESULT_OK)) {
            Bundle b = data.getExtras();
            // Without an "id" extra, or when no partner has that id, nothing changes.
            if (b != null && b.containsKey("id")) {
                int partnerId = b.getInt("id");
                Partner partner = dataManager.partnerDao.findPartnerById(partnerId);
                if (partner != null) {
                    // An empty order takes the customer directly. Otherwise changeCustomer decides
                    // whether repricing needs confirmation.
                    if (salesOrder.getLines().isEmpty()) {
                        salesOrder = app.getCurrentSalesOrder();
                        if (salesOrder != null) {
                            salesOrder.setPartner(partner);
                            showCustomerInfo(partner);
                            this.pager.setAdapter(pagerAdapter);
                            pagerAdapter.notifyDataSetChanged();
                        }
                    } else {
                        changeCustomer(partner);
                    }
                    // The check-point button is shown once a customer is found, even if the price
                    // list confirmation is later cancelled.
                    checkPointButton.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both casts throw ClassCastException if the host activity does not implement ActionListener
     * and Refreshable. onDetach clears them again.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityListener = (ActionListener) activity;
        refreshable = (Refreshable) activity;
        context = activity;
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sales_order_add_landscape, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Inflates the landscape layout, binds every view, writes the order's header and totals, and
     * wires all click, key and editor listeners. It also applies the saved barcode bar preference.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sales_order_landscape, container,
                false);
        setHasOptionsMenu(true);

        this.app = (iReapApplication) getActivity().getApplication();
        dataManager = AppDatabase.getInstance(getActivity());
        this.categories = dataManager.categoryDao.findAll();


        // Without a current order it returns the bare view at once. None of the fields or
        // listeners below are then set, and onResume skips its work because salesOrder is null.
        this.salesOrder = app.getCurrentSalesOrder();
        if (this.salesOrder != null) {
        } else {
            Log.e(getClass().getName(), "Undefined sales object stored in application");

            return v;
        }

        this.pager = v.findViewById(R.id.pager);
        // Passes this fragment as the selection listener, so grid taps come back through
        // onGridArticleSelected.
        this.pagerAdapter = new CategoryPagerAdapter(getChildFragmentManager(), categories, this, true);
        this.pager.setAdapter(pagerAdapter);
        this.slidingTab = v.findViewById(R.id.slidingtab);
        this.slidingTab.setDistributeEvenly(true);
        this.slidingTab.setViewPager(pager);
        beepManager = new BeepManager(getActivity());

        //UI elements

        this.docDateText = v.findViewById(R.id.form_sales_add_date);
        this.docNumText = v.findViewById(R.id.form_sales_add_no);
        this.currencyText = v.findViewById(R.id.form_sales_add_currency);
        this.totalText = v.findViewById(R.id.form_sales_add_total);
        this.totalQtyText = v.findViewById(R.id.form_sales_add_totqty);
        this.emptyView = v.findViewById(R.id.empty);
        this.totalCostText = v.findViewById(R.id.form_sales_add_landscape_totalcost);
        this.totalCostLayout = v.findViewById(R.id.form_sales_add_landscape_layout_cost);

        this.customerButton = v.findViewById(R.id.button_sales_customer);
        this.customerText = v.findViewById(R.id.text_customer);

        this.orderLayout = v.findViewById(R.id.orderLayout);
        this.orderTitleText = v.findViewById(R.id.orderTitle);
        this.orderLayout.setVisibility(View.GONE);

        this.discountTotalLayout = v.findViewById(R.id.layout_discount_total);
        orderLayout.setVisibility(View.GONE);
        this.discountTotalText = v.findViewById(R.id.txt_discount_total);
        this.discountTotalCancel = v.findViewById(R.id.discount_total_cancel);
        this.discountButton = v.findViewById(R.id.btnDisc);
        this.discountTotalCurrency = v
                .findViewById(R.id.form_sales_discount_total_currency);
        this.serviceChargeLayout = v.findViewById(R.id.form_sales_add_layout_service_charge);
        this.serviceChargeTaxLayout = v.findViewById(R.id.form_sales_add_layout_service_charge_tax);
        this.serviceChargeText = v.findViewById(R.id.form_sales_add_totalservicecharge);
        this.serviceChargeTaxText = v.findViewById(R.id.form_sales_add_totalservicecharge_tax);

        this.barcodeField = v.findViewById(R.id.field_barcode);
        this.barcodeLayout = v.findViewById(R.id.barcode_layout);
        this.barcodeImage = v.findViewById(R.id.image_barcode);
        this.clearImage = v.findViewById(R.id.image_clear);
        this.tickImage = v.findViewById(R.id.image_tick);

        this.customerAmountText = v.findViewById(R.id.text_customer_amount);

        this.discountPointLayout = v.findViewById(R.id.layout_discount_point);
        this.discountPointCurrency = v.findViewById(R.id.form_sales_discount_point_currency);
        this.discountPointText = v.findViewById(R.id.txt_discount_point);
        this.checkPointButton = v.findViewById(R.id.button_check_point);
        bindNavViews(v);


        // The header is filled from the order once here. Later changes update only the total texts
        // through recalculateTotals.
        this.docDateText.setText(app.getDateFormat().format(
                salesOrder.getDocDate()));
        this.docNumText.setText(salesOrder.getDocNum());
        this.currencyText.setText(app.getCurrencyCode());
        this.discountTotalCurrency.setText(" - " + app.getCurrencyCode());
        this.totalText.setText(app.getAmountFormat().format(
                salesOrder.getTotalAmount()));
        this.totalCostText.setText(app.getAmountFormat().format(0));
        this.totalQtyText.setText(app.getQuantityFormat().format(
                salesOrder.getTotalQuantity()));
        this.linesList = v.findViewById(R.id.sales_lines_list);
        // Single choice mode with non-focusable items lets a row highlight as selected while taps
        // reach the item click listener.
        this.linesList.setItemsCanFocus(false);
        this.linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.linesList.setEmptyView(this.emptyView);
        this.linesList.setLongClickable(true);

        this.linesList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v,
                                            final int position, long id) {
                        Long clickTime = System.currentTimeMillis();

                        if (clickTime - lastItemClickTime > 1000) {
                            lastItemClickTime = clickTime;
                            // The row position is used as an index into the order's lines, so the
                            // adapter rows must stay in the same order as salesOrder.getLines.
                            selectedLine = salesOrder.getLines().get(position);
                            // The same 612 action check as the add paths decides the dialog's
                            // boolean flag.
                            if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                                DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                                        selectedLine, true, SalesOrderAddFragment.this);
                                dialog.show();
                            } else {
                                DiscountDialog dialog = new DiscountDialog(getActivity(), app,
                                        selectedLine, false, SalesOrderAddFragment.this);
                                dialog.show();
                            }
                        } else {
                            Log.i("SalesTabletFragment", "Too fast!");
                        }
                    }
                });

        this.linesList
                .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                    // A long press asks before removing the line. The position is captured when
                    // the dialog opens, so the line removed is whichever one sits at that index
                    // when OK is pressed.
                    public boolean onItemLongClick(AdapterView<?> parent, View v,
                                                   final int position, long id) {
                        SalesOrderLine salesOrderLine = salesOrder.getLines().get(
                                position);
                        Log.v(getClass().getName(), "deleting sales line: "
                                + salesOrderLine.getLineNo());

                        AlertDialog.Builder alert = new AlertDialog.Builder(
                                getActivity());
                        alert.setTitle("Sales Line No "
                                + salesOrderLine.getLineNo());
                        alert.setMessage("Remove "
                                + salesOrderLine.getArticle().getDescription()
                                + "?");
                        alert.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        salesOrder.removeLine(position);
                                        linesAdapter.notifyDataSetChanged();


                                        recalculateTotals(false);
                                    }
                                });

                        alert.setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                });

                        alert.create().show();

                        return true;
                    }
                });

        final Button confirmButton = v.findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Checks run in order: the order must have lines, the total must not exceed
                // 9.999999999999E10, and a customer must be set. Only when all pass is the order
                // saved.
                if (salesOrder.getLines() == null || salesOrder.getLines().isEmpty()) {
                    String msg = getResources().getText(
                            R.string.error_nosalesline).toString();

                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The limit message shows the current total, the cap and the currency code, as
                    // a long toast.
                    if (salesOrder.getTotalAmount() > 9.999999999999E10) {
                        Toast.makeText(
                                getActivity(),
                                getResources()
                                        .getString(
                                                R.string.msg_limit_amount,
                                                app.getAmountFormat()
                                                        .format(salesOrder
                                                                .getTotalAmount()),
                                                app.getAmountFormat()
                                                        .format(9.999999999999E10),
                                                app.getCurrencyCode()),
                                Toast.LENGTH_LONG).show();
                    } else if (salesOrder.getPartner() == null) {
                        Toast.makeText(
                                getActivity(),
                                getResources().getString(
                                        R.string.msg_customer_not_null),
                                Toast.LENGTH_LONG).show();
                    } else {

                        saveSalesOrder();

                    }

                }

            }

        });

        final Button voidButton = v
                .findViewById(R.id.button_sales_add_void);
        voidButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Voiding is offered only when there is something to clear, meaning at least one
                // line or a customer.
                if (salesOrder.getLines() != null && !salesOrder.getLines().isEmpty()
                        || salesOrder.getPartner() != null) {
                    voidOrder();
                }
            }
        });

        final Button searchButton = v
                .findViewById(R.id.button_sales_add_search);
        searchButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the article search with no search text, filtered for the order's current
                // customer.
                new ArticleListDialog(getActivity(), app, false, false,
                        SalesOrderAddFragment.this, salesOrder.getPartner()).show();
            }
        });

        this.customerButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the customer list in lookup mode. The choice returns to onActivityResult
                // under request code 1.
                Intent intent = new Intent(getActivity(),
                        CustomerActivity.class);
                intent.putExtra("lookup", true);
                startActivityForResult(intent, 1);
            }
        });

        // The total cost row is shown only when debugging is enabled in the application.
        if (app.getDebugEnabled()) {
            totalCostLayout.setVisibility(View.VISIBLE);
        } else {
            totalCostLayout.setVisibility(View.GONE);
        }

        this.discountButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Only users allowed action 612 on this store may set a total discount. Others get
                // a permission message instead of the dialog.
                if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                    DiscountTotalDialog dialog = new DiscountTotalDialog(getActivity(), app,
                            salesOrder, SalesOrderAddFragment.this);
                    dialog.show();
                } else {
                    DialogHelper.showMessage(getString(R.string.text_discounttotal_transaction),
                            getString(R.string.error_permission), getActivity());

                }

            }

        });

        this.discountTotalCancel.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Resets both the amount and the percentage of the total discount, then clears the
                // text. The text is cleared so that an AMOUNT basis re-reads zero in
                // recalculateTotals.
                salesOrder.setDiscTotal(0);
                salesOrder.setDiscTotalPercentage(0);
                salesOrder.recalculate();
                totalText.setText(app.getAmountFormat().format(salesOrder.getTotalAmount()));
                totalCostText.setText(app.getAmountFormat().format(0));

                discountTotalLayout.setVisibility(View.GONE);
                discountTotalText.setText(app.getAmountFormat().format(0));
                recalculateTotals(false);
            }

        });


        // Restores the discount row from the order, which may already carry a total discount when
        // the view is recreated.
        if (salesOrder.getDiscTotal() != 0) {
            discountTotalLayout.setVisibility(View.VISIBLE);
        } else {
            discountTotalLayout.setVisibility(View.GONE);
        }
        discountTotalText.setText(app.getAmountFormat().format(salesOrder.getDiscTotal()));


        // Returning false lets the IME handle the Done action as well, after the typed code has
        // been processed.
        this.barcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE)  {
                    addArticleFromInput();
                }
                return false;
            }
        });

        this.barcodeField.setOnKeyListener(new View.OnKeyListener() {
            // Codes shorter than four characters are left in the buffer and not submitted.
            // Otherwise the field text is replaced with the buffer, the cursor moved to the end
            // and the barcode add path run.
            private void flushScanBuffer() {
                if (scanBuffer.length() >= 4) { // Pastikan panjang minimal valid
                    barcodeField.setText(scanBuffer.toString());
                    barcodeField.setSelection(barcodeField.length());
                    addArticleFromBarcode();
                    scanBuffer.setLength(0);
                    scanning = false;
                }
            }
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down events are considered, so each physical key counts once.
                if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                long currentTime = System.currentTimeMillis();
                long duration = currentTime - lastKeyTime;
                lastKeyTime = currentTime;

                // Keys without a printable character yield zero here and are not letters or
                // digits. Only letters and digits reach the buffer.
                char keyChar = (char) event.getUnicodeChar();

                // Jika karakter valid (alphanumeric)
                if (Character.isLetterOrDigit(keyChar)) {
                    // A key under 50 ms after the previous one is appended. A slower key starts
                    // the buffer over with just itself. Keys typed as "ABCD" 20 ms apart therefore
                    // collect "ABCD", and the flush runs 300 ms after "D".
                    if (duration < 50) { // Input cepat = scanner
                        scanBuffer.append(keyChar);
                        scanning = true;
                    } else { // Input lambat = keyboard manual
                        scanBuffer.setLength(0); // Reset buffer
                        scanBuffer.append(keyChar);
                        scanning = false;
                    }

                    // Batalkan timeout sebelumnya
                    handler.removeCallbacks(pendingKeyRunnable);

                    if (scanning) {
                        pendingKeyRunnable = () -> {
                            flushScanBuffer();
                        };
                        handler.postDelayed(pendingKeyRunnable, 300);
                    }
                }

                // Deteksi Enter
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter submits whatever the field holds through the barcode path. It then
                    // cancels any pending flush and empties the buffer, so the same code is not
                    // added twice.
                    addArticleFromBarcode();
                    handler.removeCallbacks(pendingKeyRunnable);
                    scanBuffer.setLength(0);
                    scanning = false;
                    return true;
                }

                // Returning false lets the field insert the character itself. The field text and
                // the scan buffer therefore build up side by side.
                return false;
            }
        });


        this.barcodeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With camera permission the scanner dialog opens at once. Otherwise the
                // permission is requested, and the dialog opens from onRequestPermissionsResult
                // once granted.
                if(hasCameraPermission()) {
                    BarcodeScanDialog scanDialog = new BarcodeScanDialog(getActivity(), SalesOrderAddFragment.this);
                    scanDialog.show();
                } else {
                    requestCameraPermission();
                }


            }
        });
        this.clearImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a non-empty field is cleared and refocused.
                if(!barcodeField.getText().toString().isEmpty()){
                    barcodeField.setText("");
                    barcodeField.requestFocus();
                }

            }
        });
        this.tickImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                addArticleFromInput();
            }
        });

        // The barcode bar's visibility comes from the same "ShowBarcode" preference that the
        // toggle menu item writes.
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(sharedPrefs.getBoolean("ShowBarcode", false)){
            barcodeLayout.setVisibility(View.VISIBLE);
            barcodeField.requestFocus();
        } else {
            barcodeLayout.setVisibility(View.GONE);
        }

        this.checkPointButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }

        });
        return v;
    }

    /**
     * Drops the activity callbacks taken in onAttach. saveSalesOrder checks refreshable for null
     * after this.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.activityListener = null;
        this.refreshable = null;
    }

    /**
     * Handles the menu actions: load from file, show or hide the barcode bar, and turn the BOM
     * display on or off. Every case falls through to the superclass result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.action_loadfromfile:
                // A loaded held order blocks loading from a file. Only an informational dialog is
                // shown.
                if(orderLayout.getVisibility() == View.VISIBLE){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.text_cannotload_fromlist);
                    builder.setNeutralButton(R.string.ok, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    if (hasStoragePermission()) {
                        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                        intent.setType("*/*");
                        Intent chooser;
                        Intent samsungIntent = new Intent(
                                "com.sec.android.app.myfiles.PICK_DATA");
                        samsungIntent.putExtra("CONTENT_TYPE", "*/*");
                        samsungIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        if (getActivity()
                                .getPackageManager()
                                .resolveActivity(samsungIntent, 0) != null) {
                            chooser = Intent.createChooser(samsungIntent,
                                    "Open file");
                            intent.setType("file/*");
                            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                                    new Intent[]{intent});
                        } else {
                            chooser = Intent.createChooser(intent, "Open file");
                        }
                        // The chosen file returns under request code 3.
                        startActivityForResult(chooser, 3);
                    } else {
                        requestStoragePermission();
                    }
                }
                break;
            // Flips the "ShowBarcode" preference and commits it synchronously, then shows or hides
            // the bar to match. Focus moves to the field when the bar is shown.
            case R.id.action_togglebarcode:
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (sharedPrefs.getBoolean("ShowBarcode", false)) {
                    editor.putBoolean("ShowBarcode", false);
                    editor.commit();
                    barcodeLayout.setVisibility(View.GONE);
                } else {
                    editor.putBoolean("ShowBarcode", true);
                    editor.commit();
                    barcodeLayout.setVisibility(View.VISIBLE);
                    barcodeField.requestFocus();
                }

                break;
            case R.id.action_togglebom:

                // The BOM toggle flips the application-wide network flag. That flag is also what
                // new adapters read for their BOM setting.
                if(app.getNetworkOnline()){
                    app.setNetworkOnline(false);
                    if(linesAdapter != null){
                        linesAdapter.setBomEnabled(false);
                        linesAdapter.notifyDataSetChanged();
                    }
                } else {
                    app.setNetworkOnline(true);
                    if(linesAdapter != null){
                        linesAdapter.setBomEnabled(true);
                        linesAdapter.notifyDataSetChanged();
                    }
                }
                break;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Only the camera request code is handled. It checks the actual permission state rather than
     * grantResults, and opens the scanner when it is granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == cameraRequestCode) {
            if ((PackageManager.PERMISSION_GRANTED != ContextCompat
                    .checkSelfPermission(getActivity(), Manifest.permission.CAMERA))) {
                // Permission not granted. We can't do anything.
                return;
            }

            BarcodeScanDialog scanDialog = new BarcodeScanDialog(
                    getActivity(), this);
            scanDialog.show();

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    /**
     * Rebuilds the list adapter from the current order each time the fragment resumes. With no
     * lines the adapter is set to null, so the add paths create it again on the first line. Totals
     * are then recalculated with a pager refresh and the customer summary reloaded.
     */
    @Override
    public void onResume() {
        if (salesOrder != null) {
            if (salesOrder.getLines().isEmpty()) {
                linesAdapter = null;
                linesList.setAdapter(null);
            } else {
                linesAdapter = new SalesOrderLineAdapter(getActivity(), app,
                        salesOrder);

                linesAdapter.setShowDiscTotal(false);
                // Adapters built here set only the discount-total and BOM flags. The BOM flag
                // follows the application network flag at the time of resuming.
                if(app.getNetworkOnline()){
                    linesAdapter.setBomEnabled(true);
                } else {
                    linesAdapter.setBomEnabled(false);
                }
                linesList.setAdapter(linesAdapter);
            }

            // Passing true refreshes the category pager along with the totals and service charge
            // rows.
            recalculateTotals(true);
            showCustomerInfo(salesOrder.getPartner());
        } else {
            Log.e(getClass().getName(),
                    "null sales object on sales add line activity");
        }
        super.onResume();
    }

}
