/*
 * Builds the screen where the application's current sales order is assembled: its lines, totals,
 * customer, barcode entry and whole-order discount. Articles arrive by typed codes, bursts of
 * hardware-scanner keys, the camera scan dialog or the article list dialog. Each path picks a unit
 * price, with the customer's price-list price replacing the effective price. It then either adds a
 * line or raises the quantity of the line with the same article and price, refreshes the list
 * adapter, and calls refreshTotals. Line edits return through the discount dialog callbacks, which
 * write to selectedLine, and the confirm button validates the order and stores it through the
 * sales order DAO.
 */
package app.dialog;

import app.discount.DiscountTotalListener;
import app.discount.SalesEditListener;
import androidx.core.content.ContextCompat;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import app.ui.ActionListener;
import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.DialogHelper;
import app.ui.SalesFilter;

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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.zxing.client.android.BeepManager;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.CustomerSalesSummary;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.sales.BarcodeScanDialog;
import com.rallalin.ireappro.sales.SalesActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment that works on the sales order held by the application object and also serves as the
 * callback target for the line discount dialog, the total discount dialog, the article list dialog
 * and the camera scan dialog.
 */
public class SalesAddFragment extends Fragment implements SalesEditListener, ArticleSelectionListener, DiscountTotalListener, BarcodeScanDialog.ScanResultListener {

    /**
     * Request code passed with the camera permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 111;
    /**
     * Set in onCreateView; supplies the current order, the formats, the logged-in user, the
     * warehouse and the display flags that the other methods read.
     */
    private iReapApplication application = null;
    /**
     * Host activity cast in onAttach and cleared in onDetach.
     */
    private ActionListener activityHost;
    /**
     * Host activity told to refresh after a successful save; it is null while the fragment is
     * detached, which saveSalesOrder checks.
     */
    private Refreshable salesHost;
    private Context context;
    /**
     * Order being edited. It is re-read from the application whenever the customer is set, and
     * every handler is wired only when it was non-null in onCreateView.
     */
    public SalesOrder salesOrder;
    private TextView dateText, docNoText, currencyText, totalText, totalQtyText;
    /**
     * Formats the document date as year-month-day for the header.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private ListView linesList;
    private SalesOrderLineAdapter linesAdapter;
    /**
     * Line last opened in the discount dialog; onSalesUpdated, onDiscountChanged and
     * onTotalsChanged all write their results into it and do nothing while it is null.
     */
    private SalesOrderLine selectedLine;
    public AppDatabase services;
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private List<PayMethod> payMethods = new ArrayList<PayMethod>();
    private TextView emptyView;
    private LinearLayout customerButton, barcodeLayout, discountLayout, serviceChargeLayout, serviceChargeTaxLayout;
    private EditText barcodeField;
    private ImageView barcodeImage, clearImage, tickImage, discountCancelButton, discountButton;
    private TextView customerNameText, customerAmountText;
    private TextView discountTotalText, discountCurrencyText, serviceChargeText, serviceChargeTaxText;
    private BeepManager beepManager;
    /**
     * Time of the last accepted row click, used to ignore a second click within one second.
     */
    private long lastClickTime;
    private final int scanTimeoutMs = 6000;
    /**
     * Elapsed-realtime stamp of the last save attempt; saveSalesOrder ignores taps within two
     * seconds of it.
     */
    private long lastSaveTime = 0;
    /**
     * Wall-clock time of the previous key-down in the barcode field, used to tell scanner bursts
     * from human typing.
     */
    private long lastKeyTime = 0;
    /**
     * Collects the characters of a suspected scanner burst until it is flushed into the barcode
     * field.
     */
    private StringBuilder scanBuffer = new StringBuilder();
    /**
     * True while the buffer holds characters that arrived in quick succession, meaning a delayed
     * flush should be scheduled.
     */
    private boolean scanPending = false;
    /**
     * Main-thread handler that runs the delayed buffer flush.
     */
    private Handler handler = new Handler();
    /**
     * Flush task currently scheduled, kept so the next key or Enter can cancel it.
     */
    private Runnable pendingClearTask;

    /**
     * Public no-argument constructor, which the framework needs in order to re-create the
     * fragment.
     */
    public SalesAddFragment() {

    }

    /**
     * Inflates the layout, binds the views and loads the current order from the application. Only
     * when the order exists does it fill the header, wire every listener and compute the totals.
     * With no order it logs an error and returns the bare layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle info) {
        View view = inflater.inflate(R.layout.fragment_sales_order_add_portrait, container, false);

        // Lets this fragment take part in the options menu so that onOptionsItemSelected receives
        // the add, clear and toggle actions.
        setHasOptionsMenu(true);

        dateText = view.findViewById(R.id.form_sales_add_date);
        docNoText = view.findViewById(R.id.form_sales_add_no);
        currencyText = view.findViewById(R.id.form_sales_add_currency);
        totalText = view.findViewById(R.id.form_sales_add_total);
        totalQtyText = view.findViewById(R.id.form_sales_add_total_qty);
        customerButton = view.findViewById(R.id.button_sales_customer);
        customerNameText = view.findViewById(R.id.text_customer);
        customerAmountText = view.findViewById(R.id.text_customer_amount);
        barcodeField = view.findViewById(R.id.field_barcode);
        barcodeLayout = view.findViewById(R.id.barcode_layout);
        barcodeImage = view.findViewById(R.id.image_barcode);
        clearImage = view.findViewById(R.id.image_clear);
        tickImage = view.findViewById(R.id.image_tick);
        discountLayout = view.findViewById(R.id.layout_discount_total);
        discountTotalText = view.findViewById(R.id.txt_discount_total);
        discountCancelButton = view.findViewById(R.id.discount_total_cancel);
        discountButton = view.findViewById(R.id.btnDisc);
        discountCurrencyText = view.findViewById(R.id.form_sales_discount_total_currency);
        serviceChargeLayout = view.findViewById(R.id.form_sales_add_layout_service_charge);
        serviceChargeTaxLayout = view.findViewById(R.id.form_sales_add_layout_service_charge_tax);
        serviceChargeText = view.findViewById(R.id.form_sales_add_totalservicecharge);
        serviceChargeTaxText = view.findViewById(R.id.form_sales_add_totalservicecharge_tax);

        // The application object must be this app's application class, or the cast fails here.
        application = (iReapApplication) getActivity().getApplication();
        services = AppDatabase.getInstance(getActivity());
        beepManager = new BeepManager(getActivity());

        //get sales order from application
        salesOrder = application.getCurrentSalesOrder();

        // With no order nothing below runs, so the lines list and the buttons stay unwired;
        // onResume guards on the same null check.
        if (salesOrder == null) {
            Log.e(getClass().getName(), "Undefined sales object stored in application");

        } else {
            dateText.setText(dateFormat.format(salesOrder.getDocDate()));
            docNoText.setText(salesOrder.getDocNum());
            currencyText.setText(application.getCurrencyCode());
            // The discount currency is shown with a leading minus so that the discount reads as a
            // deduction.
            discountCurrencyText.setText(" - " + application.getCurrencyCode());
            totalText.setText(application.getAmountFormat().format(salesOrder.getTotalAmount()));
            totalQtyText.setText("(" + application.getQuantityFormat().format(salesOrder.getTotalQuantity()) + ")");

            linesList = (ListView) view.findViewById(R.id.sales_lines_list);
            // Rows don't take focus and at most one is checked, so a tap goes straight to the item
            // click listener.
            linesList.setItemsCanFocus(false);
            linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            linesList.setEmptyView(emptyView);
            linesList.setLongClickable(true);
            // A tap opens the discount dialog for the tapped line. Example: taps at 5000 ms and
            // 5600 ms are 600 ms apart, not over 1000, so the second one is logged and ignored.
            linesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                    Long now = System.currentTimeMillis();
                    if (now - lastClickTime > 1000) {
                        lastClickTime = now;

                        if (salesOrder != null) {
                            // Skips positions past the end of the order's lines, which can happen
                            // when the list view and the order briefly disagree.
                            if (position >= salesOrder.getLines().size())
                                return;

                            // The dialog's callbacks change this stored line, not the row view.
                            selectedLine = salesOrder.getLines().get(position);

                            new StringBuilder().append("Note: ").append(selectedLine.getNote());
                            // The two branches differ only in the boolean passed to the dialog,
                            // which is true when the user holds action permission 612 for the
                            // device's store.
                            if (services.securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 612)) {
                                DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, true, SalesAddFragment.this);
                                dlg.show();
                            } else {
                                DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, false, SalesAddFragment.this);
                                dlg.show();
                            }
                        }
                    } else {
                        Log.i(getClass().getName(), "Too fast!");
                    }
                }
            });

            // A long press asks for confirmation and then removes the line at the pressed position
            // from the order.
            linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                    // The line is read only to fill the dialog's title and message; the removal
                    // itself uses the captured position.
                    final SalesOrderLine line = salesOrder.getLines().get(position);
                    Log.v(getClass().getName(), "deleting sales line: " + line.getLineNo());

                    AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                    helpBuilder.setTitle("Sales Line No " + line.getLineNo());
                    helpBuilder.setMessage("Remove " + line.getArticle().getDescription() + "?");
                    helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // After the line is removed, the adapter is created or notified, and
                            // then refreshTotals recomputes the discount, the service charge and
                            // the totals.
                            salesOrder.removeLine(position);
                            Toast.makeText(getActivity(), "Item removed successfully", Toast.LENGTH_SHORT).show();
                            // The adapter can be null because onResume drops it whenever the order
                            // has no lines, so this path builds it with the same flags as the
                            // other paths.
                            if (linesAdapter == null) {
                                linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
                                linesAdapter.setShowDiscTotal(false);
                                // The application's sync flag decides whether notes show on rows,
                                // and its network flag decides whether BOM details show; the
                                // options menu toggles both.
                                if (application.getSyncEnabled()) {
                                    linesAdapter.setShowNote(true);
                                } else {
                                    linesAdapter.setShowNote(false);
                                }
                                if (application.getNetworkOnline()) {
                                    linesAdapter.setBomEnabled(true);
                                } else {
                                    linesAdapter.setBomEnabled(false);
                                }
                                linesList.setAdapter(linesAdapter);
                            } else {
                                linesAdapter.notifyDataSetChanged();
                            }
                            refreshTotals();
                        }
                    });
                    helpBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //do nothing
                        }
                    });

                    //show the dialog
                    AlertDialog helpDialog = helpBuilder.create();
                    helpDialog.show();

                    // Returning true consumes the long press, so the item click handler does not
                    // also open the discount dialog.
                    return true;
                }
            });

            LinearLayout lineButton = (LinearLayout) view.findViewById(R.id.button_sales_add_line);
            lineButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View target) {
                    // Opens the article list with an empty filter and the order's customer; the
                    // chosen article comes back through onArticleSelected or onPartnerSelected.
                    ArticleListDialog dlg = new ArticleListDialog(getActivity(), application, false, false, "", SalesAddFragment.this, salesOrder.getPartner(), true);
                    dlg.show();
                }
            });

            Button confirmButton = (Button) view.findViewById(R.id.button_confirm);
            // Checks run in order: at least one line, a total no larger than 99999999999.99, then
            // a customer; only then is the order saved. Example: a total of 100000000000 shows the
            // limit message and nothing is saved.
            confirmButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View target) {
                    if (salesOrder.getLines() == null || salesOrder.getLines().isEmpty()) {
                        String text = getResources().getText(R.string.error_nosalesline).toString();
                        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();

                    } else if (salesOrder.getTotalAmount() > 99999999999.99d) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_limit_amount, application.getAmountFormat().format(salesOrder.getTotalAmount()), application.getAmountFormat().format(99999999999.99d), application.getCurrencyCode()), Toast.LENGTH_LONG).show();
                        return;

                    } else if (salesOrder.getPartner() == null) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.msg_customer_not_null), Toast.LENGTH_LONG).show();
                        return;

                    } else {
                        saveSalesOrder();
                    }
                }
            });

            // A user without action permission 801 has the application's debug flag switched off
            // whenever this screen is built.
            if (!services.securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 801)) {
                if (application.getDebugEnabled()) {
                    application.setDebugEnabled(false); //default to false if user is not entitled
                }
            }

            customerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent intent = new Intent(getActivity(), CustomerActivity.class);
                    intent.putExtra("lookup", true);
                    // Request code 1 is what onActivityResult matches to read the chosen
                    // customer's id; the lookup extra asks the customer screen to return a choice.
                    startActivityForResult(intent, 1);
                }
            });

            // The keyboard's Done action runs a search, which opens the article list when no exact
            // code matches; it returns false so the editor's default handling still runs.
            barcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        searchArticleFromInput();
                    }
                    return false;
                }
            });

            // Keys arriving less than 50 ms apart are treated as input from a hardware barcode scanner
            barcodeField.setOnKeyListener(new View.OnKeyListener() {

                // Moves a buffered scan into the field and adds the article. Bursts shorter than
                // four characters stay in the buffer and are discarded when the next slow key
                // resets it.
                private void flushScanBuffer() {
                    if (scanBuffer.length() >= 4) {
                        barcodeField.setText(scanBuffer.toString());
                        barcodeField.setSelection(barcodeField.length());
                        addArticleFromInput();
                        scanBuffer.setLength(0);
                        scanPending = false;
                    }
                }

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only key-down events count, so each physical key is timed and buffered once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;

                    long currentTime = System.currentTimeMillis();
                    // The timestamp is updated on every key-down, including keys that are not
                    // letters or digits, so any key resets the gap measurement.
                    long diff = currentTime - lastKeyTime;
                    lastKeyTime = currentTime;

                    // Non-printing keys give character 0, which is neither letter nor digit, so
                    // they skip the buffering below.
                    char keyChar = (char) event.getUnicodeChar();

                    if (Character.isLetterOrDigit(keyChar)) {
                        // Example: keys arriving at 0, 20 and 40 ms give gaps of more than 50,
                        // then 20, then 20, so the buffer starts with the first key and appends
                        // the next two, and pending becomes true on the second.
                        if (diff < 50) {
                            scanBuffer.append(keyChar);
                            scanPending = true;
                        } else {
                            // manual input fallback or new scan start
                            scanBuffer.setLength(0);
                            scanBuffer.append(keyChar);
                            scanPending = false;
                        }

                        // Reset delay-based flush timer
                        handler.removeCallbacks(pendingClearTask);
                        // The flush runs 300 ms after the last fast key. Example: a scanner sends
                        // 1234 with 10 ms gaps and then stops, so 300 ms after the 4 the buffer
                        // holds four characters and is flushed.
                        if (scanPending) {
                            pendingClearTask = () -> flushScanBuffer();
                            handler.postDelayed(pendingClearTask, 300);
                        }
                    }

                    // Enter adds whatever the field holds and cancels any pending flush, so a
                    // scanner that ends its burst with Enter does not add the same code twice.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        addArticleFromInput();
                        handler.removeCallbacks(pendingClearTask);
                        scanBuffer.setLength(0);
                        scanPending = false;
                        // Consuming Enter keeps the field from handling it as a newline or an
                        // editor action.
                        return true;
                    }

                    return false;
                }
            });

            // The camera dialog opens directly when permission is already held; otherwise the
            // permission request is made and onRequestPermissionsResult opens the dialog once it
            // is granted.
            barcodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (hasCameraPermission()) {
                        BarcodeScanDialog dlg = new BarcodeScanDialog(getActivity(), SalesAddFragment.this);
                        dlg.show();
                    } else {
                        requestCameraPermission();
                    }
                }
            });

            // Clears the field and returns focus to it only when there is text to clear.
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (!barcodeField.getText().toString().isEmpty()) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                }
            });

            tickImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // The tick button behaves like the keyboard Done action: an exact match is
                    // added, and anything else opens the filtered article list.
                    searchArticleFromInput();
                }
            });

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The same ShowBarcode preference is flipped by the toggle-barcode menu action, so the
            // entry row's visibility survives across screens.
            boolean showBarcode = prefs.getBoolean("ShowBarcode", false);
            if (showBarcode) {
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeField.requestFocus();

            } else {
                barcodeLayout.setVisibility(View.GONE);
            }

            // The whole-order discount dialog needs the same permission 612 used for line editing;
            // its result arrives through applyDiscount.
            discountButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    if (services.securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 612)) {
                        DiscountTotalDialog dlg = new DiscountTotalDialog(getActivity(), application, salesOrder, SalesAddFragment.this);
                        dlg.show();
                    } else {
                        DialogHelper.showMessage(getString(R.string.text_discounttotal_transaction), getString(R.string.error_permission), getActivity());
                    }
                }
            });

            // Cancelling zeroes both the amount and the percentage. The text is zeroed before
            // refreshTotals because, under the AMOUNT basis, refreshTotals reads the discount back
            // from that text.
            discountCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    salesOrder.setDiscTotal(0);
                    salesOrder.setDiscTotalPercentage(0);
                    discountTotalText.setText(application.getAmountFormat().format(0));
                    refreshTotals();
                }
            });
            // The stored discount is written to the text before the first refreshTotals, which
            // parses that text when the basis is AMOUNT.
            discountTotalText.setText(application.getAmountFormat().format(salesOrder.getDiscTotal()));
            refreshTotals();
        }

        return view;
    }

    /**
     * Adds the article whose item code is in the barcode field, or shows an alert when the code is
     * unknown or the article is deleted. A found article is priced, merged into an existing line
     * or added as a new one, shown in the list and totalled, and the field is cleared half a
     * second later.
     */
    private void addArticleFromInput() {
        Article a = services.articleDao.findByItemCode(barcodeField.getText().toString());
        if (a == null) {
            // Retries with surrounding blanks removed. Example: a field holding " 123 " matches an
            // article coded 123 on this second lookup.
            a = services.articleDao.findByItemCode(barcodeField.getText().toString().trim());
        }

        if (a == null) {
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
            helpBuilder.setTitle(barcodeField.getText().toString());
            helpBuilder.setMessage(R.string.error_article_notfound);
            helpBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    barcodeField.setText("");
                    barcodeField.requestFocus();
                }
            });

            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();

        } else {
            if (a.isDeleted()) {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                helpBuilder.setTitle(barcodeField.getText().toString());
                helpBuilder.setMessage(R.string.error_article_deleted);
                helpBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                });

                AlertDialog helpDialog = helpBuilder.create();
                helpDialog.show();

            } else {
                // The article's effective price is used unless the customer has a price list with
                // an entry for this article. Example: effective 10, list price 9 gives a line
                // priced at 9.
                double price = a.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = services.priceListDetailDao.findByHeaderAndArticle(salesOrder.getPartner().getPriceList(), a);

                    if (priceListDetail != null) {
                        price = priceListDetail.getNormalPrice();
                    }
                }

                // A line is reused only when both the article and the unit price match, so the
                // same article at two prices keeps two lines; -1 means no match.
                int index = salesOrder.getIndexWithArticlePrice(a, price);
                if (index == -1) {
                    // Only new lines get the price list attached and the single-unit quantity
                    // discount; an existing line goes through increaseLineQuantity instead.
                    addNewLine(a, price, salesOrder.getPartner(), priceListDetail);

                } else {
                    increaseLineQuantity(index);
                }

                // The adapter is built on first use with the note and BOM flags, because onResume
                // leaves it null while the order is empty.
                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();

                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if (application.getSyncEnabled()) {
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }

                    if (application.getNetworkOnline()) {
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }

                // A new line is scrolled to as the last row; a merged line is scrolled to at its
                // own index.
                if (index == -1) {
                    linesList.setSelection(linesAdapter.getCount() - 1);

                } else {
                    linesList.setSelection(index);
                }

                refreshTotals();

                // The field is cleared after 500 ms instead of at once, leaving the code visible
                // briefly after it is added.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                }, 500);
            }
        }
    }

    /**
     * Same flow as addArticleFromInput, except that an unknown code opens the article list
     * pre-filtered with the typed text instead of an error alert.
     */
    private void searchArticleFromInput() {
        Article a = services.articleDao.findByItemCode(barcodeField.getText().toString());
        if (a == null) {
            a = services.articleDao.findByItemCode(barcodeField.getText().toString().trim());
        }

        if (a == null) {
            // The typed text becomes the list's search filter, so a partial code or name can still
            // be picked by hand.
            ArticleListDialog dlg = new ArticleListDialog(getActivity(), application, false, false, barcodeField.getText().toString(), this, salesOrder.getPartner(), true);
            dlg.show();

        } else {
            if (a.isDeleted()) {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                helpBuilder.setTitle(barcodeField.getText().toString());
                helpBuilder.setMessage(R.string.error_article_deleted);
                helpBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                });

                // Remember, create doesn't show the dialog
                AlertDialog helpDialog = helpBuilder.create();
                helpDialog.show();

            } else {
                double price = a.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = services.priceListDetailDao.findByHeaderAndArticle(salesOrder.getPartner().getPriceList(), a);

                    if (priceListDetail != null) {
                        price = priceListDetail.getNormalPrice();
                    }
                }

                int index = salesOrder.getIndexWithArticlePrice(a, price);
                if (index == -1) {
                    addNewLine(a, price, salesOrder.getPartner(), priceListDetail);

                } else {
                    increaseLineQuantity(index);
                }

                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();

                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if (application.getSyncEnabled()) {
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }

                    if (application.getNetworkOnline()) {
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }

                if (index == -1) {
                    linesList.setSelection(linesAdapter.getCount() - 1);

                } else {
                    linesList.setSelection(index);
                }

                refreshTotals();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                }, 500);
            }
        }
    }

    /**
     * Stamps the order with the logged-in user, the salesman, the mobile reference, status NEW,
     * type ORDER, server id 0, document type post and the current warehouse. It then inserts it
     * with the device's mobile id and identifier and tells the host to refresh. Any exception is
     * caught, logged and reported by a toast, and the host is not refreshed.
     */
    private void saveSalesOrder() {
        // Uses elapsedRealtime, which wall-clock changes don't affect. Example: a save at 10000 ms
        // and a tap at 11500 ms differ by 1500, so the second tap returns at once.
        if (SystemClock.elapsedRealtime() - lastSaveTime < 2000) {
            return; // Ignore rapid multiple clicks
        }
        // The stamp is taken before the save, so even a failed save blocks another attempt for two
        // seconds.
        lastSaveTime = SystemClock.elapsedRealtime();

        final AppDatabase db = AppDatabase.getInstance(getActivity());
        try {
            salesOrder.setCreateBy(application.getLoggedInUser().getEmail());
            salesOrder.setUpdateBy(application.getLoggedInUser().getEmail());
            salesOrder.setSalesman(application.getLoggedInUser());
            salesOrder.setMobileid(SalesFilter.getInstance().getReference());
            salesOrder.setStatus("NEW");
            salesOrder.setType("ORDER");
            salesOrder.setIdFromServer(0);
            salesOrder.setDocType("post");
            salesOrder.setWhs(application.getCurrentWarehouse());

            // Insertion is keyed with the device's mobile id and identifier, both passed to the
            // DAO along with the order.
            db.salesOrderDao.insertUnique(salesOrder, application.getDevice().getMobileId(), application.getDeviceIdentifier());

            Toast.makeText(getActivity(), getResources().getString(R.string.success_sales_order_saved), Toast.LENGTH_SHORT).show();
            if (salesHost != null) {
                salesHost.refresh();
            }

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed saving sales data", Toast.LENGTH_SHORT).show();
            Log.e(getClass().getName(), "Failed saving sales data: " + e.getMessage());
        }
    }

    /**
     * When the system reports no need for a rationale, as on a first request, an explanatory
     * dialog is shown and its button makes the request; otherwise the request is made directly.
     */
    private void requestCameraPermission() {
        final String[] permissions = new String[]{Manifest.permission.CAMERA};
        if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CAMERA)) {
            AppUtils.showTitledMessageWithButton(getActivity(), getResources().getString(R.string.text_request_access_camera_title), getResources().getString(R.string.text_request_access_camera), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CAMERA_PERMISSION);
                }
            });

        } else {
            ActivityCompat.requestPermissions(getActivity(), permissions, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Adds one unit to the line at the given index and re-evaluates the quantity discount tiers
     * for its article at the application's start date. Lines whose discount type is M keep their
     * discount. Otherwise the first tier in the stored order whose minimum is met sets type Q, the
     * tier version and a discount of quantity times the per-unit amount. If no tier matches, the
     * discount stays as it was.
     */
    void increaseLineQuantity(int index) {
        SalesOrderLine line = salesOrder.getLines().get(index);
        line.setQuantity(line.getQuantity() + 1);

        DiscountByQty discountData = services.discountByQtyDao.findByArticle(line.getArticle(), application.getStartDate());
        if (discountData != null) {
            // Assumes the line's discount type is non-null; M marks lines that the tiers must not
            // change.
            if (!line.getDiscountLineType().equals("M")) {
                double qty = line.getQuantity();
                for (DiscountByQtyLine discLine : discountData.getLines()) {
                    // The first qualifying tier in list order wins, so the tier order from the DAO
                    // decides which one applies. Example: tiers [min 5, min 2] with quantity 5
                    // pick the first tier, and with quantity 3 pick the second.
                    if (discLine.getMinQty() <= qty) {
                        line.setDiscountLineType("Q");
                        line.setDiscountVersion(discountData.getVersion());
                        double discountAmount = 0;
                        if (discLine.getDiscountPercentage() != 0) {
                            // A percentage takes precedence over a fixed amount and applies to the
                            // article's normal price from the discount record. Example: 10 percent
                            // of a normal price of 20 is 2 per unit, so 5 units get a discount of
                            // 10.
                            discountAmount = (discLine.getDiscountPercentage() * discountData.getArticle().getNormalPrice() / 100);
                        } else if (discLine.getDiscountAmount() != 0) {
                            discountAmount = discLine.getDiscountAmount();
                        }

                        line.setDiscount(line.getQuantity() * discountAmount);
                        break;
                    }
                }
            }
        }
        // Totals on the order are recalculated at once so that callers reading them see the new
        // quantity.
        salesOrder.recalculate();
    }

    /**
     * Adds a one-unit line. The price list is attached only when both a customer and a price-list
     * entry were supplied, and the discount comes from the first tier whose minimum quantity is at
     * most 1.
     */
    void addNewLine(Article a, double price, Partner partner, PriceListDetail priceListDetail) {
        PriceList priceList = null;
        if (partner != null && priceListDetail != null) {
            priceList = partner.getPriceList();
        }

        DiscountByQty discountByQty = services.discountByQtyDao.findByArticle(a, application.getStartDate());
        if (discountByQty != null) {
            for (DiscountByQtyLine discountLine : discountByQty.getLines()) {
                // Only tiers reachable with a single unit apply. Example: a tier with minimum 1 at
                // 2 off gives the new line a discount of 2, while a tier with minimum 3 is
                // skipped.
                if (discountLine.getMinQty() <= 1) {
                    long discountVersion = discountByQty.getVersion();
                    double discountAmount = 0;
                    if (discountLine.getDiscountPercentage() != 0) {
                        discountAmount = (discountLine.getDiscountPercentage() * discountByQty.getArticle().getNormalPrice() / 100);
                    } else if (discountLine.getDiscountAmount() != 0) {
                        discountAmount = discountLine.getDiscountAmount();
                    }

                    // Returning here keeps the fallback below from adding a second line.
                    salesOrder.addLine(a, 1, price, "", 0, priceList, discountAmount, discountVersion);
                    return;
                }
            }
            //No discount tier applies to a single unit
            salesOrder.addLine(a, 1, price, "", 0, priceList, 0, 0);

        } else {
            salesOrder.addLine(a, 1, price, "", 0, priceList, 0, 0);
        }
    }

    /**
     * Parses the scanner intent's result; a null result or null contents, as when the scan is
     * cancelled, leaves the order unchanged. A value is put in the barcode field and added as if
     * typed.
     */
    public void onBarcodeScanResult(int requestCode, int resultCode, Intent data) {
        Log.v(getClass().getName(), "return from scanner");
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            String scannedValue = result.getContents();
            result.getFormatName();

            if (scannedValue != null) {
                barcodeField.setText(scannedValue);
                addArticleFromInput();
            }
        }
    }

    /**
     * After confirmation, empties the lines, zeroes both discount fields, drops the customer and
     * recalculates. Calling onResume then drops the adapter because the order is empty, and
     * refreshes the totals. The dialog is built with the context stored in onAttach.
     */
    public void clearSalesLines() {
        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(context);
        helpBuilder.setTitle(R.string.app_name);
        helpBuilder.setMessage(R.string.msg_void);
        helpBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The lines are cleared in place on the order's own list, so the adapter and the
                // order keep the same list object.
                salesOrder.getLines().clear();

                salesOrder.setDiscTotal(0);
                salesOrder.setDiscTotalPercentage(0);

                salesOrder.recalculate();

                salesOrder.setPartner(null);
                showCustomerInfo(null);
                discountTotalText.setText(application.getAmountFormat().format(0));
                onResume();
            }
        });
        helpBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });

        //show the dialog
        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
    }

    /**
     * Decides whether switching to customer p needs a warning: it does when any line already
     * carries a price list or p's price list has an entry for one of the line articles. An empty
     * order or a warning-free change sets the customer silently. A warned change to a different
     * customer asks first, then sets the customer and reprices every line.
     */
    void changeCustomer(final Partner p) {
        boolean needsWarning = false;
        // Assumes p is non-null and the lines list exists; the loop stops at the first line that
        // triggers the warning.
        for (SalesOrderLine line : salesOrder.getLines()) {
            PriceListDetail pld = null;
            if (p.getPriceList() != null) {
                pld = services.priceListDetailDao.findByHeaderAndArticle(p.getPriceList(), line.getArticle());
            }

            if (line.getPriceList() != null || pld != null) {
                needsWarning = true;
                break;
            }
        }

        if (salesOrder.getLines() == null || salesOrder.getLines().isEmpty()) {
            // The order is re-read from the application before the customer is set, so the
            // customer goes onto the order the application currently holds.
            salesOrder = application.getCurrentSalesOrder();
            if (salesOrder != null) {
                salesOrder.setPartner(p);
                showCustomerInfo(p);
            }

        } else if (needsWarning && (salesOrder.getPartner() == null || (salesOrder.getPartner() != null && salesOrder.getPartner().getId() != p.getId()))) {
            AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
            helpBuilder.setTitle(getResources().getString(R.string.dialog_onchange_customer_price_list_title));
            if (salesOrder.getPartner() != null) {
                helpBuilder.setMessage(getResources().getString(R.string.dialog_onchange_customer_price_list_msg2, salesOrder.getPartner().getName(), p.getName()));
            } else {
                helpBuilder.setMessage(getResources().getString(R.string.dialog_onchange_customer_price_list_msg1, p.getName()));
            }
            helpBuilder.setPositiveButton(getResources().getString(R.string.dialog_onchange_customer_price_list_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    salesOrder = application.getCurrentSalesOrder();
                    if (salesOrder != null) {
                        salesOrder.setPartner(p);
                        showCustomerInfo(p);
                    }

                    // Repricing runs only on confirmation; Cancel leaves both the customer and the
                    // prices unchanged.
                    repriceLines(p);
                }
            });
            helpBuilder.setNegativeButton(getResources().getString(R.string.dialog_onchange_customer_price_list_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    //do nothing
                }
            });

            //show the dialog
            AlertDialog helpDialog = helpBuilder.create();
            helpDialog.show();

        } else {
            salesOrder = application.getCurrentSalesOrder();
            if (salesOrder != null) {
                salesOrder.setPartner(p);
                showCustomerInfo(p);
            }
        }
    }

    /**
     * Reprices each line for customer p. It first works out the per-unit tier discount as
     * increaseLineQuantity does, then takes one of four cases depending on whether the line had a
     * price list and whether p's list has an entry for the article. A line with neither keeps its
     * price and discount.
     */
    void repriceLines(Partner p) {
        for (SalesOrderLine line : salesOrder.getLines()) {
            PriceListDetail pld = null;
            if (p.getPriceList() != null) {
                pld = services.priceListDetailDao.findByHeaderAndArticle(p.getPriceList(), line.getArticle());
            }

            DiscountByQty discountData = services.discountByQtyDao.findByArticle(line.getArticle(), application.getStartDate());
            double discountAmount = 0;
            if (discountData != null) {
                // For M lines the tier amount stays 0, so the branches below set their discount
                // from that zero per-unit amount and any price gap alone.
                if (!line.getDiscountLineType().equals("M")) {
                    double qty = line.getQuantity();
                    for (DiscountByQtyLine discLine : discountData.getLines()) {
                        if (discLine.getMinQty() <= qty) {
                            line.setDiscountLineType("Q");
                            line.setDiscountVersion(discountData.getVersion());
                            if (discLine.getDiscountPercentage() != 0) {
                                discountAmount = (discLine.getDiscountPercentage() * discountData.getArticle().getNormalPrice() / 100);
                            } else if (discLine.getDiscountAmount() != 0) {
                                discountAmount = discLine.getDiscountAmount();
                            }
                            break;
                        }
                    }
                }
            }

            if (line.getPriceList() != null) {
                // The line moves to the new list's price, and the discount is only the tier
                // amount. Example: list price 9, tier 1, quantity 3 gives price 9 and discount 3.
                if (pld != null) {
                    line.setPricetype(Article.RETAIL_PRICE);
                    line.setPriceList(p.getPriceList());
                    line.setPrice(pld.getNormalPrice());
                    line.setDiscount(line.getQuantity() * discountAmount);

                } else {
                    // The line leaves its price list and goes back to the article's normal price.
                    // The gap to the effective price is folded into the discount. Example: normal
                    // 12, effective 10, tier 1, quantity 3 gives a discount of 3 times (2 plus 1),
                    // which is 9.
                    line.setPriceList(null);
                    line.setPricetype(Article.RETAIL_PRICE);
                    line.setPrice(line.getArticle().getNormalPrice());
                    line.setDiscount(line.getQuantity() * ((line.getArticle().getNormalPrice() - line.getArticle().getEffectivePrice()) + discountAmount));
                }

            } else {
                // A line with no price list adopts p's entry when one exists and is otherwise left
                // alone.
                if (pld != null) {
                    line.setPriceList(p.getPriceList());
                    line.setPrice(pld.getNormalPrice());
                    line.setDiscount(line.getQuantity() * discountAmount);
                }
            }
        }
        linesAdapter.notifyDataSetChanged();
        refreshTotals();
    }

    /**
     * Recomputes everything shown below the lines. It recalculates the order, then sets the
     * whole-order discount by basis: AMOUNT parses the displayed discount text, and PERCENTAGE
     * applies the stored percentage. It writes that back, loads the warehouse's service charge and
     * service charge tax percentages, recalculates again, and updates the texts and the visibility
     * of each row.
     */
    void refreshTotals() {
        salesOrder.recalculate();
        double discountTotal = 0;
        // Assumes the basis is non-null. Any basis other than AMOUNT or PERCENTAGE leaves the
        // discount at 0, which is then written to the order.
        if (salesOrder.getDiscountTotalBasis().equals("AMOUNT")) {
            try {
                // If the displayed text can't be parsed, the exception is printed and the discount
                // stays 0.
                discountTotal = application.parseMoney(String.valueOf(discountTotalText.getText()));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        } else if (salesOrder.getDiscountTotalBasis().equals("PERCENTAGE")) {
            // The current discount is added back to the net amount to get the base. Example: net
            // 90 with a current discount of 10 and 10 percent gives a base of 100 and a new
            // discount of 10, so repeated refreshes give the same value.
            double baseAmount = salesOrder.getNetAmount() + salesOrder.getDiscTotal();
            discountTotal = baseAmount * salesOrder.getDiscTotalPercentage() / 100;
        }
        try {
            salesOrder.setDiscTotal(discountTotal);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        discountTotalText.setText(application.getAmountFormat().format(discountTotal));
        if (salesOrder.getDiscTotal() == 0) {
            discountLayout.setVisibility(View.GONE);
        } else {
            discountLayout.setVisibility(View.VISIBLE);
        }

        // Recalculated after the discount is stored and again after the warehouse percentages are
        // loaded, so the service charge and the totals reflect both.
        salesOrder.recalculate();
        salesOrder.setServiceChargeFromStore(application.getCurrentWarehouse().getServiceChargePercentage());
        salesOrder.setServiceChargeTaxFromStore(application.getCurrentWarehouse().getServiceChargeTaxPercentage());
        salesOrder.recalculate();
        serviceChargeText.setText(application.getCurrencyCode() + " " + application.getAmountFormat().format(salesOrder.getServiceCharge()));
        serviceChargeTaxText.setText(application.getCurrencyCode() + " " + application.getAmountFormat().format(salesOrder.getServiceChargeTax()));

        totalText.setText(application.getAmountFormat().format(salesOrder.getTotalAmount()));
        totalQtyText.setText("(" + application.getQuantityFormat().format(salesOrder.getTotalQuantity()) + ")");
        if (salesOrder.getDiscTotal() != 0) {
            discountLayout.setVisibility(View.VISIBLE);
        } else {
            discountLayout.setVisibility(View.GONE);
        }

        // Each service charge row is shown only when the warehouse's percentage is non-zero.
        if (application.getCurrentWarehouse().getServiceChargePercentage() != 0) {
            serviceChargeLayout.setVisibility(View.VISIBLE);
        } else {
            serviceChargeLayout.setVisibility(View.GONE);
        }

        if (application.getCurrentWarehouse().getServiceChargeTaxPercentage() != 0) {
            serviceChargeTaxLayout.setVisibility(View.VISIBLE);
        } else {
            serviceChargeTaxLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the customer's name and sets a summary of the customer's sales over the last 30 days
     * from the partner DAO. A missing summary is shown as zero amount and zero transactions, and a
     * null customer clears the fields.
     */
    void showCustomerInfo(Partner p) {
        if (p == null) {
            customerNameText.setText("");
            customerAmountText.setVisibility(View.GONE);
            customerAmountText.setText("");

        } else {
            customerNameText.setText(p.getName());
            // The window runs from 30 days before now to now, using Joda time for the start and
            // java.util.Date for the end.
            CustomerSalesSummary summary = services.partnerDao.getCustomerSalesSummary(DateTime.now().minusDays(30).toDate(), new Date(), p.getId());
            customerAmountText.setVisibility(View.VISIBLE);
            if (summary != null) {
                customerAmountText.setText(getResources().getString(R.string.text_trx_customer_last_days, application.getCurrencyCode(),
                        application.getAmountFormat().format(summary.getAmount()), String.valueOf(summary.getNumOfTrans())));

            } else {
                customerAmountText.setText(getResources().getString(R.string.text_trx_customer_last_days, application.getCurrencyCode(),
                        application.getAmountFormat().format(0), String.valueOf(0)));
            }
        }
        customerAmountText.setVisibility(View.GONE);
    }

    /**
     * Called when the article list returns a plain article. The price is always the effective
     * price and no customer or price-list entry is passed, so the line gets no price list. New
     * lines can open the discount dialog at once when the quantity pop-up setting is on.
     */
    @Override
    public void onArticleSelected(Article a) {
        // Matching on the effective price means a line priced from a price list is not merged with
        // this one.
        int index = salesOrder.getIndexWithArticlePrice(a, a.getEffectivePrice());
        if (index == -1) {
            addNewLine(a, a.getEffectivePrice(), null, null);
            if (application.getQtyPopUp()) {
                //open sales adjustment dialog
                selectedLine = salesOrder.getLines().get(salesOrder.getLines().size() - 1);
                //check if user has the role to edit line discount
                if (services.securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 612)) {
                    DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, true, SalesAddFragment.this);
                    dlg.show();
                } else {
                    DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, false, SalesAddFragment.this);
                    dlg.show();
                }
            }

        } else {
            increaseLineQuantity(index);
        }

        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();

        } else {
            linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
            linesAdapter.setShowDiscTotal(false);
            if (application.getSyncEnabled()) {
                linesAdapter.setShowNote(true);
            } else {
                linesAdapter.setShowNote(false);
            }

            if (application.getNetworkOnline()) {
                linesAdapter.setBomEnabled(true);
            } else {
                linesAdapter.setBomEnabled(false);
            }
            linesList.setAdapter(linesAdapter);
        }

        if (index == -1) {
            linesList.setSelection(linesAdapter.getCount() - 1);

        } else {
            linesList.setSelection(index);
        }

        refreshTotals();

        // The barcode field is cleared and focused only while its row is visible, ready for the
        // next scan.
        if (barcodeLayout.getVisibility() == View.VISIBLE) {
            barcodeField.setText("");
            barcodeField.requestFocus();
        }
    }

    /**
     * Called by the camera scan dialog with the decoded text. It follows the addArticleFromInput
     * flow, but an unknown code gives a toast, the field is not touched, and a successful add
     * plays a beep and vibration.
     */
    @Override
    public void onCodeScanned(String code) {
        Article a = services.articleDao.findByItemCode(code);
        if (a == null) {
            a = services.articleDao.findByItemCode(code.trim());
        }

        if (a == null) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_product_notfound_with_itemcode, code), Toast.LENGTH_SHORT).show();

        } else {
            if (a.isDeleted()) {
                AlertDialog.Builder helpBuilder = new AlertDialog.Builder(getActivity());
                helpBuilder.setTitle(code);
                helpBuilder.setMessage(R.string.error_article_deleted);
                helpBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                });

                // Remember, create doesn't show the dialog
                AlertDialog helpDialog = helpBuilder.create();
                helpDialog.show();

            } else {
                // The price is picked as for typed codes: the customer's price-list price if an
                // entry exists, else the effective price.
                double price = a.getEffectivePrice();
                PriceListDetail priceListDetail = null;
                if (salesOrder.getPartner() != null && salesOrder.getPartner().getPriceList() != null) {
                    priceListDetail = services.priceListDetailDao.findByHeaderAndArticle(salesOrder.getPartner().getPriceList(), a);
                    if (priceListDetail != null) {
                        price = priceListDetail.getNormalPrice();
                    }
                }

                int index = salesOrder.getIndexWithArticlePrice(a, price);
                if (index == -1) {
                    addNewLine(a, price, salesOrder.getPartner(), priceListDetail);

                } else {
                    increaseLineQuantity(index);
                }

                if (linesAdapter != null) {
                    linesAdapter.notifyDataSetChanged();

                } else {
                    linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
                    linesAdapter.setShowDiscTotal(false);
                    if (application.getSyncEnabled()) {
                        linesAdapter.setShowNote(true);
                    } else {
                        linesAdapter.setShowNote(false);
                    }

                    if (application.getNetworkOnline()) {
                        linesAdapter.setBomEnabled(true);
                    } else {
                        linesAdapter.setBomEnabled(false);
                    }
                    linesList.setAdapter(linesAdapter);
                }

                if (index == -1) {
                    linesList.setSelection(linesAdapter.getCount() - 1);

                } else {
                    linesList.setSelection(index);
                }

                refreshTotals();

                Toast.makeText(getActivity(), getResources().getString(R.string.error_product_found_with_itemcode, code), Toast.LENGTH_SHORT).show();
                // A failure to beep or vibrate is printed and does not undo the added line.
                try {
                    beepManager.playBeepSoundAndVibrate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Called when the article list returns an article paired with an optional price-list entry.
     * The entry's normal price, when present, replaces the effective price and is attached to the
     * new line along with the order's customer.
     */
    @Override
    public void onPartnerSelected(ArticlePartner ar) {
        double price = ar.getArticle().getEffectivePrice();
        if (ar.getPriceListDetail() != null) {
            price = ar.getPriceListDetail().getNormalPrice();
        }

        int index = salesOrder.getIndexWithArticlePrice(ar.getArticle(), price);
        if (index == -1) {
            addNewLine(ar.getArticle(), price, salesOrder.getPartner(), ar.getPriceListDetail());
            // With the quantity pop-up setting on, the newly added last line becomes selectedLine
            // and the discount dialog opens for it.
            if (application.getQtyPopUp()) {
                //open sales adjustment dialog
                selectedLine = salesOrder.getLines().get(salesOrder.getLines().size() - 1);

                if (services.securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 612)) {
                    DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, true, SalesAddFragment.this);
                    dlg.show();
                } else {
                    DiscountDialog dlg = new DiscountDialog(getActivity(), application, selectedLine, false, SalesAddFragment.this);
                    dlg.show();
                }
            }

        } else {
            increaseLineQuantity(index);
        }

        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();

        } else {
            linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
            linesAdapter.setShowDiscTotal(false);
            if (application.getSyncEnabled()) {
                linesAdapter.setShowNote(true);
            } else {
                linesAdapter.setShowNote(false);
            }

            if (application.getNetworkOnline()) {
                linesAdapter.setBomEnabled(true);
            } else {
                linesAdapter.setBomEnabled(false);
            }
            linesList.setAdapter(linesAdapter);
        }

        if (index == -1) {
            linesList.setSelection(linesAdapter.getCount() - 1);

        } else {
            linesList.setSelection(index);
        }

        refreshTotals();

        if (barcodeLayout.getVisibility() == View.VISIBLE) {
            barcodeField.setText("");
            barcodeField.requestFocus();
        }
    }

    /**
     * The host activity must implement both ActionListener and Refreshable, or these casts throw
     * when the fragment is attached. The context kept here is what clearSalesLines builds its
     * dialog with.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.context = activity;
        this.activityHost = (ActionListener) activity;
        this.salesHost = (Refreshable) activity;
    }

    /**
     * Dropping the host references stops a later save from calling refresh on an activity this
     * fragment no longer belongs to.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        this.activityHost = null;
        this.salesHost = null;
    }

    /**
     * Rebuilds the adapter on every resume so that rows reflect the current note and BOM flags. An
     * empty order gets no adapter at all, then totals and customer info are refreshed. With no
     * order only an error is logged, which also keeps the unwired list from being touched.
     */
    @Override
    public void onResume() {
        if (salesOrder != null) {
            // A null adapter here is what makes the add and remove paths create a fresh one on
            // their next change.
            if (salesOrder.getLines().isEmpty()) {
                linesAdapter = null;
                linesList.setAdapter(null);

            } else {
                linesAdapter = new SalesOrderLineAdapter(getActivity(), application, salesOrder);
                linesAdapter.setShowDiscTotal(false);
                if (application.getSyncEnabled()) {
                    linesAdapter.setShowNote(true);
                } else {
                    linesAdapter.setShowNote(false);
                }

                if (application.getNetworkOnline()) {
                    linesAdapter.setBomEnabled(true);
                } else {
                    linesAdapter.setBomEnabled(false);
                }

                linesList.setAdapter(linesAdapter);
            }
            refreshTotals();
            showCustomerInfo(salesOrder.getPartner());

        } else {
            Log.e(getClass().getName(), "null sales object on sales add line activity");
        }
        super.onResume();
    }

    /**
     * With no order, the user is sent back to the sales screen with the activities above it
     * cleared. Request 1 returns a customer id, which is applied directly to an empty order or
     * passed through changeCustomer. Request 3 returns a picked file, accepted only with a CSV or
     * text extension or type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        new StringBuilder().append("from fragment requestCode: ").append(requestCode);
        new StringBuilder().append("from fragment resultCode: ").append(resultCode);

        if (salesOrder == null) {
            Toast.makeText(getActivity(), R.string.please_recreate_sales, Toast.LENGTH_LONG).show();
            Intent intent = new Intent(getActivity(), SalesActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            return;
        }

        // Only a RESULT_OK carrying an id extra that resolves to a stored partner changes the
        // customer; anything else leaves it as it was.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("id")) {
                int id = bundle.getInt("id");
                Partner p = services.partnerDao.findPartnerById(id);
                if (p != null) {
                    // An empty order takes the customer at once; otherwise changeCustomer decides
                    // whether repricing needs confirmation.
                    if (salesOrder.getLines().isEmpty()) {
                        salesOrder = application.getCurrentSalesOrder();
                        if (salesOrder != null) {
                            salesOrder.setPartner(p);
                            showCustomerInfo(p);
                        }

                    } else {
                        changeCustomer(p);
                    }
                }
            }

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("point")) {
            }
        }

        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = data.getData();

                String ext = AppUtils.getFileExtension(getActivity(), uri);
                // Accepts either file extensions or MIME type strings, because the helper may
                // return either form; a null value counts as not CSV.
                if (ext == null || !(ext.equals(".csv") || ext.equals(".CSV") || ext.equals(".txt") || ext.equals("text/csv") || ext.equals("text/comma-separated-values") || ext.equals("text/plain"))) {
                    Toast.makeText(getActivity(), R.string.error_filenotcsv, Toast.LENGTH_SHORT).show();

                } else {
                    // When no file path can be resolved from the URI, the raw data string from the
                    // intent is used instead.
                    String filePath = AppUtils.getFilePath(getActivity(), uri);
                    if (filePath == null) {
                        filePath = data.getDataString();
                    }
                }

            } catch (Exception e) {
                Toast.makeText(getActivity(), "Error : " + e, Toast.LENGTH_LONG).show();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the menu actions: add line, clear lines, and toggles for notes, BOM details and the
     * barcode row. The note toggle flips the application's sync flag and the BOM toggle flips its
     * network flag, and each updates an existing adapter right away.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_sales_addline:
                // Without an order there is nothing to add to, so the user is sent back to the
                // sales screen to create one.
                if (salesOrder != null) {
                    ArticleListDialog dlg = new ArticleListDialog(getActivity(), application, false, false, "", this, salesOrder.getPartner(), true);
                    dlg.show();

                } else {
                    Toast.makeText(getActivity(), R.string.please_recreate_sales, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(getActivity(), SalesActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;

            case R.id.action_sales_clearline:
                clearSalesLines();

                break;

            case R.id.action_togglenote:
                if (application.getSyncEnabled()) {
                    application.setSyncEnabled(false);
                    if (linesAdapter != null) {
                        linesAdapter.setShowNote(false);
                        linesAdapter.notifyDataSetChanged();
                    }
                } else {
                    application.setSyncEnabled(true);
                    if (linesAdapter != null) {
                        linesAdapter.setShowNote(true);
                        linesAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case R.id.action_togglebom:
                if (application.getNetworkOnline()) {
                    application.setNetworkOnline(false);
                    if (linesAdapter != null) {
                        linesAdapter.setBomEnabled(false);
                        linesAdapter.notifyDataSetChanged();
                    }
                } else {
                    application.setNetworkOnline(true);
                    if (linesAdapter != null) {
                        linesAdapter.setBomEnabled(true);
                        linesAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case R.id.action_togglebarcode:
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sp.edit();
                // The barcode preference is written with commit, which stores it before returning,
                // and the row's visibility changes to match.
                boolean showBarcode = sp.getBoolean("ShowBarcode", false);
                if (showBarcode) {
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

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Applies the line dialog's result when a price type is chosen. The line's price is reset to
     * the article's normal or wholesale price, and the difference from the dialog's price becomes
     * the discount. Example: normal price 50, dialog price 45 and quantity 2 give price 50 and
     * discount 10. The displayed whole-order discount is then written back before the totals are
     * refreshed.
     */
    @Override
    public void onSalesUpdated(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) {
            return;
        }

        selectedLine.setQuantity(qty);
        if (priceType == Article.RETAIL_PRICE) {
            selectedLine.setPrice(selectedLine.getArticle().getNormalPrice());
            price = selectedLine.getArticle().getNormalPrice() - price;

        } else {
            selectedLine.setPrice(selectedLine.getArticle().getWholesalePrice());
            price = selectedLine.getArticle().getWholesalePrice() - price;
        }

        selectedLine.setDiscount(price * qty);
        selectedLine.setNote(note);
        selectedLine.setPricetype(priceType);
        selectedLine.setTeam1(team1);
        selectedLine.setTeam2(team2);
        selectedLine.setDiscountLineType(discountType);
        selectedLine.setDiscountVersion(discountVersion);

        new StringBuilder().append("Note: ").append(selectedLine.getNote());
        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();
        }

        try {
            // Re-reads the shown whole-order discount so that the order keeps the value on screen
            // before refreshTotals recomputes from it; a parse failure is printed and leaves the
            // order's value unchanged.
            salesOrder.setDiscTotal(application.parseMoney(String.valueOf(discountTotalText.getText())));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshTotals();
    }

    /**
     * Keeps the line's current price and turns the dialog's price into a per-unit discount, always
     * with the retail price type. Example: line price 20, dialog price 18 and quantity 3 give a
     * discount of 6.
     */
    @Override
    public void onDiscountChanged(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) {
            return;
        }

        selectedLine.setQuantity(qty);
        selectedLine.setDiscount((selectedLine.getPrice() - price) * qty);
        selectedLine.setNote(note);
        selectedLine.setPricetype(Article.RETAIL_PRICE);
        selectedLine.setTeam1(team1);
        selectedLine.setTeam2(team2);
        selectedLine.setDiscountLineType(discountType);
        selectedLine.setDiscountVersion(discountVersion);

        new StringBuilder().append("Note: ").append(selectedLine.getNote());
        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();
        }

        try {
            salesOrder.setDiscTotal(application.parseMoney(String.valueOf(discountTotalText.getText())));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshTotals();
    }

    /**
     * Sets the line's price to the revised price and charges the gap to the dialog's price as a
     * discount. Example: revised 30, price 27 and quantity 4 give price 30 and discount 12.
     */
    @Override
    public void onTotalsChanged(double price, double revisedPrice, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) {
            return;
        }

        selectedLine.setQuantity(qty);
        selectedLine.setPrice(revisedPrice);
        selectedLine.setDiscount((revisedPrice - price) * qty);
        selectedLine.setNote(note);
        selectedLine.setPricetype(priceType);
        selectedLine.setTeam1(team1);
        selectedLine.setTeam2(team2);
        selectedLine.setDiscountLineType(discountType);
        selectedLine.setDiscountVersion(discountVersion);

        new StringBuilder().append("Note: ").append(selectedLine.getNote());
        if (linesAdapter != null) {
            linesAdapter.notifyDataSetChanged();
        }

        try {
            salesOrder.setDiscTotal(application.parseMoney(String.valueOf(discountTotalText.getText())));

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        refreshTotals();
    }

    /**
     * Receives the whole-order discount from the total discount dialog: the first value is stored
     * as the percentage, the second as the amount, and the basis says which one refreshTotals
     * uses. The amount is put in the text before refreshTotals, because the AMOUNT basis reads it
     * back from there.
     */
    @Override
    public void applyDiscount(double discountTotal, double amountTotal, String discountTotalBasis) {
        salesOrder.setDiscTotal(amountTotal);
        discountTotalText.setText(application.getAmountFormat().format(amountTotal));

        salesOrder.setDiscTotalPercentage(discountTotal);
        salesOrder.setDiscountTotalBasis(discountTotalBasis);
        refreshTotals();
    }

    /**
     * For the camera request, the permission is checked again instead of reading the result array,
     * and the scan dialog opens only when it is held; other request codes go to the default
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (ContextCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            BarcodeScanDialog dlg = new BarcodeScanDialog(getActivity(), SalesAddFragment.this);
            dlg.show();

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Selecting an article from a grid does nothing on this screen.
     */
    @Override
    public void onGridArticleSelected(Article a) {

    }

    /**
     * True only when the camera permission is currently granted to the app.
     */
    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }
}
