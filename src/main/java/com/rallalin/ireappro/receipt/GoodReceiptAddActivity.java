/*
 * Builds a goods receipt on screen. The receipt and any chosen stock list live on the shared
 * iReapApplication object, and the nested fragment adds, edits and removes lines, shows totals and
 * the supplier, and saves the result. Lines come from the article list dialog, from typed or
 * scanned barcodes, from a published stock list that replaces every line and locks editing, or
 * from a CSV or text file read by a headless ReceiptImportFragment whose callbacks land on the
 * activity. Under the "Standard" costing method an article is added directly with quantity 1; any
 * other method opens PurchaseQtyDialog, and the line is added in onSave with the chosen cost.
 * Saving writes the receipt through grDao, puts a fresh empty receipt on the application, starts
 * SynchronizationService and returns to GoodReceiptActivity.
 */
package com.rallalin.ireappro.receipt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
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

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.StockList;
import com.rallalin.ireappro.model.SupplierGoodsReceiptSummary;
import com.rallalin.ireappro.partner.SupplierActivity;
import com.rallalin.ireappro.sync.SynchronizationService;
import com.rallalin.ireappro.utils.CustomerJourneyService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.InfoListDialog;
import app.ui.PurchaseQtyDialog;
import app.ui.QuantityDialog;
import app.ui.SaleListener;
import app.ui.SalesFilter;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import app.ui.lists.GoodReceiptLineAdapter;
import app.ui.lists.StockListDialog;
import app.ui.lists.StockListListener;

import androidx.core.content.ContextCompat;

/**
 * The activity owns the file import flow: its menu picks a file, onActivityResult hands it to the
 * ReceiptImportFragment tagged "GRLOADER", and the ImportListener callbacks below drive the
 * progress dialog and refresh or reset the fragment when the import ends.
 */
public class GoodReceiptAddActivity extends Activity implements ReceiptImportFragment.ImportListener {

    private iReapApplication app;

    /**
     * Tag given to the receipt fragment in onCreate; onActivityResult looks the fragment up by
     * this tag to forward scanner results.
     */
    private String fragmentTag = "ChildFragment";

    /**
     * Built anew by showProgressDialog each time it is called. It is dismissed when the import
     * finishes or is cancelled, and in onDestroy so the window is not left attached.
     */
    private ProgressDialog progressDialog;

    /**
     * Request code passed to every requestPermissions call made from showPermissionDialog.
     */
    private final int permissionRequestCode = 6000;

    /**
     * Returns false if any required permission is missing. On API 33 (TIRAMISU) and above only
     * READ_MEDIA_IMAGES is checked; below that both WRITE_EXTERNAL_STORAGE and
     * READ_EXTERNAL_STORAGE must be granted.
     */
    private boolean checkStoragePermission() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_IMAGES)) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }

        } else {
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
            if ((ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) != PackageManager.PERMISSION_GRANTED) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Explains why storage access is needed before asking for it. The dialog only triggers the
     * system request; it does not open the file picker.
     */
    private void showPermissionDialog() {
        //if permission is not granted then show dialog
        AlertDialog.Builder permissionDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.text_request_access_storage)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        // On API 33 and above the request names READ_MEDIA_IMAGES together with
                        // READ_EXTERNAL_STORAGE; older versions ask for the write and read storage
                        // pair.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            ActivityCompat.requestPermissions(GoodReceiptAddActivity.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                        } else {
                            ActivityCompat.requestPermissions(GoodReceiptAddActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
                        }
                    }
                });
        // Dismissing the dialog with back or a touch outside still fires a permission request,
        // using the older write and read storage pair whatever the API level.
        permissionDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ActivityCompat.requestPermissions(GoodReceiptAddActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, permissionRequestCode);
            }
        });
        AlertDialog finalDialog = permissionDialog.create();
        finalDialog.show();
    }

    /**
     * Screen for editing the receipt held by the application. It mutates that shared object in
     * place and rebuilds or notifies its list adapter after each change. It is the listener for
     * the article, quantity, purchase and stock-list dialogs it opens, so each of their callbacks
     * ends by updating the totals and the list.
     */
    public static class GoodReceiptFragment extends Fragment
            implements SaleListener, ArticleSelectionListener, PurchaseQtyDialog.QuantityListener, StockListListener {

        /**
         * Database singleton. The fragment uses its partner, article, stock-list and security DAOs
         * directly on the calling thread.
         */
        private AppDatabase repository;

        private iReapApplication app = null;

        private TextView dateText;
        private TextView numberText;
        private TextView totalQuantityText;
        private TextView currencyText;
        private TextView totalPurchaseText;
        private TextView supplierText;
        private LinearLayout supplierButton;

        private ListView linesList;
        private TextView emptyText;

        /**
         * Reference to the application's current receipt, captured in onCreateView and re-read
         * after a supplier lookup. Line edits go straight into this object, so the application
         * sees them without any copy-back.
         */
        private GoodReceipt receipt;

        /**
         * Stays null while the receipt has no lines. Otherwise it is rebuilt with a boolean chosen
         * from action permission 801 and the costing method, and that same boolean decides whether
         * the purchase total row is visible.
         */
        private GoodReceiptLineAdapter adapter;

        /**
         * Shows only the date part of the receipt's document date.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * elapsedRealtime of the last save that passed validation. saveReceipt ignores any call
         * made within 2000 ms of it, so a double tap cannot write the receipt twice.
         */
        private long lastSaveTime = 0;
        /**
         * Wall-clock time of the last accepted line tap, used to drop a second tap that comes
         * within 1000 ms.
         */
        private long lastClickTime;

        private LinearLayout barcodeLayout;
        private ImageView barcodeImage;

        private EditText barcodeField;
        private ImageView clearImage;
        private ImageView tickImage;

        /**
         * Non-null while the receipt was filled from a stock list. Every editing entry point
         * checks it and shows a cannot-edit message instead of changing lines, and saveReceipt
         * cross-checks the receipt against it.
         */
        private StockList stockList = null;

        private LinearLayout totalPurchaseLayout;

        private TextView supplierAmountText;

        /**
         * Time of the previous key-down in the barcode field. The gap to the next key tells
         * hardware-scanner input from human typing.
         */
        private long lastKeyTime = 0;
        /**
         * Keys arriving less than 50 ms apart count as one scanner burst; slower keys start a new
         * buffer.
         */
        private static final long BARCODE_THRESHOLD_MS = 50; // Adjust if needed
        /**
         * Characters collected from the current fast burst of keys.
         */
        private StringBuilder barcodeBuffer = new StringBuilder();
        /**
         * True once at least two characters have come within the threshold. Only then is the
         * delayed lookup posted.
         */
        private boolean barcodeTyping = false;
        /**
         * Handler on the thread that builds the fragment, used to delay the barcode lookup until a
         * burst of keys has stopped.
         */
        private Handler handler = new Handler();
        /**
         * The pending delayed lookup. Each fast key removes and reposts it, so it runs only after
         * 300 ms with no further fast key.
         */
        private Runnable pendingBarcodeRunnable;

        /**
         * Binds the views and attaches every listener. Totals and the list adapter are filled
         * later in onResume, which runs after this method and reads the receipt again.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_gr_add, container, false);

            // activate options
            setHasOptionsMenu(true);

            dateText = rootView.findViewById(R.id.form_gr_add_date);
            numberText = rootView.findViewById(R.id.form_gr_add_no);
            totalQuantityText = rootView.findViewById(R.id.form_gr_add_total);
            currencyText = rootView.findViewById(R.id.form_gr_add_currency);
            totalPurchaseText = rootView.findViewById(R.id.form_gr_add_total_purchase);

            barcodeField = rootView.findViewById(R.id.field_barcode);
            barcodeLayout = rootView.findViewById(R.id.barcode_layout);
            barcodeImage = rootView.findViewById(R.id.image_barcode);
            clearImage = rootView.findViewById(R.id.image_clear);
            tickImage = rootView.findViewById(R.id.image_tick);

            totalPurchaseLayout = rootView.findViewById(R.id.layout_total_purchase);
            supplierAmountText = rootView.findViewById(R.id.text_supplier_amount);

            app = (iReapApplication) getActivity().getApplication();
            repository = AppDatabase.getInstance(getActivity());

            // The receipt must already be on the application before this screen opens.
            receipt = app.getGoodReceipt();

            // Without a receipt the view is returned with no listeners attached, so buttons and
            // the list do nothing.
            if (receipt == null) {
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return rootView;
            }

            // Restores the stock-list lock from the application, so a recreated fragment still
            // blocks edits on a receipt loaded from a list.
            stockList = app.getStockListSelected();

            dateText.setText(dateFormat.format(receipt.getDocDate()));

            // default doc no
            numberText.setText(receipt.getDocNum());

            // Formatted with the amount format here; onResume overwrites it with the quantity
            // format.
            totalQuantityText.setText(app.getAmountFormat().format(receipt.getTotalQuantity()));

            currencyText.setText(app.getCurrencyCode());

            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

            linesList = rootView.findViewById(R.id.gr_lines_list);

            // Rows are not focusable, so taps reach the item listeners; the single choice mode
            // lets setSelection mark the line that was just added.
            linesList.setItemsCanFocus(false);
            linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            linesList.setEmptyView(emptyText);
            linesList.setLongClickable(true);

            // A tap opens QuantityDialog for that line. The dialog answers through onSale or
            // onDiscountedSale with the same position as the index.
            linesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> l, View view, int position, long id) {

                    // Debounce example: taps at 10000 and 10600 ms are 600 ms apart, so the second
                    // one returns; a tap at 11100 ms is 1100 ms after the first and is accepted.
                    Long now = System.currentTimeMillis();

                    // limit double click
                    if (now - lastClickTime > 1000) {
                        lastClickTime = now;
                    } else {
                        Log.i(getClass().getName(), "Too fast!");
                        return;
                    }

                    if (receipt == null) return;

                    // check index
                    if (position >= receipt.getLines().size()) return;

                    // Lines that came from a stock list cannot be edited one by one.
                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return;
                    }

                    GoodReceipt.Line line = receipt.getLines().get(position);

                    QuantityDialog qtyDialog = null;

                    // Under "Standard" costing the dialog is opened with cost editing off and a
                    // cost of 0, so only quantity and note can change; other methods pass the
                    // line's current cost and allow editing it.
                    if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        // standard sales, without cost
                        qtyDialog = new QuantityDialog(getActivity(), app, position, line.getArticle().getDescription(),
                                line.getQuantity(), false, 0, line.getNote(), GoodReceiptFragment.this);
                    } else {
                        // other sales type, with cost
                        qtyDialog = new QuantityDialog(getActivity(), app, position, line.getArticle().getDescription(),
                                line.getQuantity(), true, line.getCost(), line.getNote(), GoodReceiptFragment.this);
                    }

                    // show dialog for price and quantity
                    qtyDialog.show();

                }
            });

            //remove line
            linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                // A long press asks for confirmation, then removes the line at that position. It
                // returns true so the long press is not also treated as a tap.
                @Override
                public boolean onItemLongClick(AdapterView<?> l, View view, int position, long id) {



                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return true;
                    }
                    // The line is read before the dialog opens, so its number and description are
                    // fixed in the title and message.
                    final GoodReceipt.Line grline = receipt.getLines().get(position);

                    Log.v(getClass().getName(), "deleting gr line: " + grline.getLineNo());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("GR Line No " + grline.getLineNo());
                    builder.setMessage("Remove " + grline.getArticle().getDescription() + "?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // remove and update sales view
                            receipt.removeLine(position);


                                Toast.makeText(getActivity(),"Item removed successfully", Toast.LENGTH_SHORT).show();

                            // Calling onResume directly re-runs its rebuild: with lines left the
                            // adapter is recreated, with none it is set to null, and the totals
                            // are reformatted either way.
                            onResume();
                        }

                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Do nothing

                        }
                    });

                    builder.create().show();
                    return true;
                }
            });

			/* manual list section */
            LinearLayout addLineButton = rootView.findViewById(R.id.button_gr_add_line);
            // Opens the article picker; the chosen article comes back through onArticleSelected.
            addLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.v(getClass().getName(), "add gr line");

                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return;
                    }

                    ArticleListDialog articleDialog = new ArticleListDialog(getActivity(), app, false, true, GoodReceiptFragment.this);

                    articleDialog.show();


                }
            });

            //Save button
            Button confirmButton = rootView.findViewById(R.id.form_gr_add_button_confirm);

            // Saving needs at least one line; validateHasLines shows the error dialog itself when
            // there are none.
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    //Goods receipt must have at least 1 line for saving
                    if (validateHasLines()) {
                        saveReceipt();
                    }
                }
            });

            // For Supplier
            supplierText = rootView.findViewById(R.id.text_supplier);
            supplierButton = rootView.findViewById(R.id.button_gr_supplier);

            // Opens the supplier list in lookup mode with request code 1. The chosen partner's
            // "id" extra is read in this fragment's onActivityResult.
            supplierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent openActivityForGRSupplier = new Intent(getActivity(), SupplierActivity.class);
                    openActivityForGRSupplier.putExtra("lookup", true);
                    startActivityForResult(openActivityForGRSupplier, 1);
                }
            });

            // barcode field listeners
            barcodeField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // The Done action runs addArticleFromBarcode, which falls back to a search
                    // dialog for unknown codes. Returning false leaves the IME's own Done handling
                    // in place.
                    if (i == EditorInfo.IME_ACTION_DONE) {

                        if (stockList != null) {
                            AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                            return false;
                        }

                        addArticleFromBarcode();
                    }
                    return false;
                }
            });

            // Tells a hardware scanner from typing by timing. Example: a scanner sends "12345" 10
            // ms apart. The '1' follows a long gap, so it starts a new buffer and nothing is
            // posted. Each later digit is under 50 ms, so it is appended and the 300 ms lookup is
            // reposted. 300 ms after the '5' the buffer holds five characters, at least 4, so it
            // is written to the field and looked up.
            barcodeField.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    // Key-up and repeat events are ignored, so each key is timed once.
                    if (event.getAction() != KeyEvent.ACTION_DOWN) {
                        return false;
                    }

                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return false;
                    }

                    // lastKeyTime is updated before the letter-or-digit check, so Enter and other
                    // keys also reset the timing gap.
                    long currentTime = System.currentTimeMillis();
                    long timeDiff = currentTime - lastKeyTime;
                    lastKeyTime = currentTime;

                    // Only letters and digits feed the buffer; other characters, such as a 0 from
                    // a key with no Unicode mapping, are skipped.
                    char pressedChar = (char) event.getUnicodeChar();

                    if (Character.isLetterOrDigit(pressedChar)) {
                        // A slow key starts a new buffer and turns barcodeTyping off, so no lookup
                        // is posted until a second fast key arrives.
                        if (timeDiff < BARCODE_THRESHOLD_MS) {
                            barcodeBuffer.append(pressedChar);
                            barcodeTyping = true;
                        } else {
                            // Start a new buffer
                            barcodeBuffer.setLength(0);
                            barcodeBuffer.append(pressedChar);
                            barcodeTyping = false;
                        }

                        // Reset debounce timer
                        handler.removeCallbacks(pendingBarcodeRunnable);
                        if (barcodeTyping) {
                            // The lookup fires only for bursts of at least four characters. A
                            // shorter burst is left in the buffer until a slow key clears it.
                            pendingBarcodeRunnable = () -> {
                                if (barcodeBuffer.length() >= 4) {
                                    barcodeField.setText(barcodeBuffer.toString());
                                    barcodeField.setSelection(barcodeField.length());
                                    addArticleFromInput();
                                    barcodeBuffer.setLength(0);
                                    barcodeTyping = false;
                                }
                            };
                            // 300 ms is the quiet time after the last fast key; removeCallbacks
                            // above cancels the previous post, so only the final post runs.
                            handler.postDelayed(pendingBarcodeRunnable, 300); // Debounce delay
                        }
                    }

                    // Check if Enter key pressed
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {

                        // Enter looks up the field's current text at once and drops any pending
                        // timed lookup, so the same code is not added twice. Returning true stops
                        // Enter from reaching the EditText.
                        if (stockList != null) {
                            AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                            return false;
                        }
                        // Perform barcode add immediately
                        addArticleFromInput();

                        // Clear any pending barcode logic
                        handler.removeCallbacks(pendingBarcodeRunnable);
                        barcodeBuffer.setLength(0);
                        barcodeTyping = false;

                        return true; // Consume Enter
                    }

                    return false;
                }
            });

            // IntentIntegrator is built on the activity, so the scan result reaches the activity's
            // onActivityResult, which forwards it to handleScanResult.
            barcodeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return;
                    }

                    IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
                    scanIntegrator.setOrientationLocked(false);
                    scanIntegrator.setCaptureActivity(CustomScannerActivity.class);
                    scanIntegrator.initiateScan();


                }
            });

            // The clear icon empties the field and puts the focus back only when there is text to
            // clear.
            clearImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!barcodeField.getText().toString().isEmpty())  {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }

                }
            });

            // The tick uses the same lookup as the IME Done action, including the search-dialog
            // fallback.
            tickImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        return;
                    }

                    addArticleFromBarcode();
                }
            });

            // The barcode row's visibility is stored in the "ShowBarcode" preference, which
            // defaults to hidden and is flipped by the toggle menu item.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sharedPref.getBoolean("ShowBarcode", false)) {
                barcodeLayout.setVisibility(View.VISIBLE);
                barcodeField.requestFocus();

            } else {
                barcodeLayout.setVisibility(View.GONE);
            }

            return rootView;
        }

        /**
         * Handle result from scanner intent
         *
         * @param requestCode
         * @param resultCode
         * @param intent
         */
        public void handleScanResult(int requestCode, int resultCode, Intent intent) {

            Log.v(getClass().getName(), "return from scanner");

            // parseActivityResult gives null when the result is not from a scan; getContents is
            // null when the scan was cancelled. In both cases nothing is added.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
                String scanFormat = scanningResult.getFormatName();

                if (scanContent != null) {
                    barcodeField.setText(scanContent);
                    addArticleFromInput();
                }

            } else {
                return;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Handles only the supplier lookup started with request code 1, and only when it
            // returns RESULT_OK with an "id" extra.
            if ((requestCode == 1) && (resultCode == Activity.RESULT_OK)) {

                Bundle bundle = intent.getExtras();
                if (bundle != null && bundle.containsKey("id")) {
                    int id = bundle.getInt("id");

                    Partner partner = repository.partnerDao.findPartnerById(id);

                    if (partner != null) {
                        // The receipt is read from the application again before the partner is set
                        // on it, and the supplier row is then refreshed with that partner's 30-day
                        // summary.
                        receipt = app.getGoodReceipt();

                        if (receipt != null) {
                            receipt.setPartner(partner);
                            showSupplier(partner);
                        }
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, intent);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            // Each case breaks and then returns super's result, so the menu item is still passed
            // on after being handled.
            switch (item.getItemId()) {


                // Same article picker as the add-line button, blocked while a stock list is
                // loaded.
                case R.id.action_gr_addline:

                    if (stockList != null) {
                        AppUtils.showMessage(getActivity(), getResources().getString(R.string.text_stocklist_cannot_edit));
                        break;
                    }

                    // open article list dialog
                    ArticleListDialog articleDialog = new ArticleListDialog(
                            getActivity(), app, false, true, this);
                    articleDialog.show();

                    break;

                // Clearing the lines also drops the stock-list lock.
                case R.id.action_gr_clearline:

                    resetReceipt();
                    break;

                case R.id.action_gr_save:

                    if (validateHasLines()) {
                        saveReceipt();
                    }

                    break;

                // Lists the published stock lists; choosing one calls onStockListSelected, which
                // replaces every current line.
                case R.id.action_loadfromlist: {

                    // load price or stock list
                    List<StockList> stockLists = repository.stockListDao.findPublished();

                    // open dialog
                    StockListDialog dlg = new StockListDialog(getActivity(), app, stockLists, this);

                    dlg.show();
                }
                break;

                // commit writes the preference synchronously, so the new visibility is stored
                // before the layout changes.
                case R.id.action_togglebarcode:

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();

                    if (sharedPref.getBoolean("ShowBarcode", false)) {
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

                // The application's offline-mode flag is flipped here and also drives whether the
                // adapter shows line notes; onResume and every adapter rebuild read it the same
                // way.
                case R.id.action_togglenote:

                    if (app.getOfflineMode()) {
                        app.setOfflineMode(false);

                        if (adapter != null) {
                            adapter.setShowNote(false);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        app.setOfflineMode(true);

                        if (adapter != null) {
                            adapter.setShowNote(true);
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
            }


            return super.onOptionsItemSelected(item);
        }

        /**
         * Rebuilds the list and totals from the application's receipt, which is how changes made
         * elsewhere, such as a file import or a line removal, reach the screen.
         */
        @Override
        public void onResume() {

            // restore state
            app = (iReapApplication) getActivity().getApplication();
            GoodReceipt receiptData = app.getGoodReceipt();
            // With no receipt, the views keep whatever they showed before.
            if (receiptData == null) {
                super.onResume();
                return;
            }

            // An empty receipt gets no adapter, and the add paths then create one when the first
            // line is added.
            if (receiptData.getLines().isEmpty()) {
                adapter = null;
                linesList.setAdapter(null);

            } else {

                // For a stock-list receipt only action permission 801 decides the adapter flag and
                // the total row. Otherwise permission 801 decides it under "Standard" costing, and
                // any other costing method always passes true.
                if (stockList != null) {
                    if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                        totalPurchaseLayout.setVisibility(View.VISIBLE);
                    } else {
                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, false);

                        totalPurchaseLayout.setVisibility(View.GONE);
                    }

                } else {

                    if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                            totalPurchaseLayout.setVisibility(View.VISIBLE);
                        } else {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, false);

                            totalPurchaseLayout.setVisibility(View.GONE);
                        }

                    } else {
                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                        totalPurchaseLayout.setVisibility(View.VISIBLE);
                    }
                }

                // The note column follows the offline-mode flag that the note toggle changes.
                if (app.getOfflineMode()) {
                    adapter.setShowNote(true);
                } else {
                    adapter.setShowNote(false);
                }
                linesList.setAdapter(adapter);
            }

            // Totals come from the receipt's own figures, so they match the last recalculate call.
            totalQuantityText.setText(app.getQuantityFormat().format(receiptData.getTotalQuantity()));
            totalPurchaseText.setText(app.getAmountFormat().format(receiptData.getTotalCost()));

            // The supplier row also reloads that partner's 30-day summary from the database.
            showSupplier(receiptData.getPartner());

            super.onResume();
        }

        /**
         * Answer from ArticleListDialog. Non-stock articles are refused with a message. Under
         * "Standard" costing the article is added or its quantity raised by one, and any other
         * method asks for quantity and cost in PurchaseQtyDialog.
         */
        @Override
        public void onArticleSelected(Article article) {

            // add article as a line to sales

            if (article.isNonStock()) {
                // ignore non stock article
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // The dialog title is the text of the barcode field, which is empty when the
                // article was picked from the list.
                builder.setTitle(barcodeField.getText().toString());
                builder.setMessage(R.string.error_nonstock_invtrx);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (barcodeLayout.getVisibility() == View.VISIBLE) {
                            barcodeField.setText("");
                            barcodeField.requestFocus();
                        }
                    }

                });

                builder.create().show();

            } else {

                if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                    // standard sales, without cost
                    int i = receipt.getIndexWithArticle(article);

                    if (i == -1) {
                        // article not found in cart, create new line, with quantity = 1
                        receipt.addLine(article, 1, article.getEffectivePrice(), article.getCost(), "");
                    } else {
                        // article found in cart
                        // increase qty by one
                        GoodReceipt.Line line = receipt.getLines().get(i);
                        // Raising the quantity in place leaves the totals stale until recalculate
                        // runs; addLine is not followed by a recalculate call here.
                        line.setQuantity(line.getQuantity() + 1);

                        // recalculate
                        receipt.recalculate();
                    }

                    // update adapter
                    if (adapter != null) {
                        // The existing adapter already wraps the same receipt object, so a notify
                        // is enough; a new adapter is built only when there was none.
                        adapter.notifyDataSetChanged();

                    } else {

                        if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                            totalPurchaseLayout.setVisibility(View.VISIBLE);
                        } else {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                            totalPurchaseLayout.setVisibility(View.GONE);
                        }
                        if (app.getOfflineMode()) {
                            adapter.setShowNote(true);
                        } else {
                            adapter.setShowNote(false);
                        }
                        linesList.setAdapter(adapter);
                    }

                    // update view
                    totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
                    totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

                    // select the new or changed line
                    if (i == -1) {
                        // A new line is appended at the end, so the last row is selected. An
                        // incremented line keeps its index i.
                        linesList.setSelection(adapter.getCount() - 1);
                    } else {
                        linesList.setSelection(i);
                    }

                    // The field is cleared and focused only when the barcode row is visible, ready
                    // for the next scan.
                    if (barcodeLayout.getVisibility() == View.VISIBLE) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }
                } else {
                    // other sales type, with cost
                    double cost = repository.articleDao.getLastReceiptCost(article.getId());

                    // The dialog is prefilled with quantity 1 and the last receipt cost stored for
                    // this article, and it answers through onSave.
                    PurchaseQtyDialog pqd = new PurchaseQtyDialog(this.getActivity(), app, article, 1, this, cost);
                    pqd.show();
                }
            }
        }

        /**
         * Loading a stock list first resets the receipt, which clears the old lines and lock, then
         * records the new list on both the fragment and the application so the lock survives
         * recreation.
         */
        @Override
        public void onStockListSelected(StockList stockList) {

            resetReceipt();

            // set stocklist
            this.stockList = stockList;
            app.setStockListSelected(stockList);

            // Each list line becomes a receipt line with the list's quantity and cost and the
            // article's current effective price. Lines are appended without merging, so the
            // receipt has as many lines as the list, which saveReceipt checks.
            for (StockList.Line stockListLine : stockList.getLines()) {
                // add each line to receipt
                receipt.addLine(stockListLine.getArticle(),
                        stockListLine.getQuantity(),
                        stockListLine.getArticle().getEffectivePrice(), stockListLine.getCost(), "");
            }

            // recalculate
            receipt.recalculate();

            // update adapter
            if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                // Here only action permission 801 decides the adapter flag, whatever the costing
                // method.
                adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                totalPurchaseLayout.setVisibility(View.VISIBLE);
            } else {
                adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                totalPurchaseLayout.setVisibility(View.GONE);
            }

            if (app.getOfflineMode()) {
                adapter.setShowNote(true);
            } else {
                adapter.setShowNote(false);
            }
            linesList.setAdapter(adapter);


            // update view
            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

            if (barcodeLayout.getVisibility() == View.VISIBLE) {
                barcodeField.setText("");
                barcodeField.requestFocus();
            }
        }

        /**
         * Callback for QuantityDialog
         */
        @Override
        public void onSale(int index, double quantity, String note) {

            // Quantity dialog result for an existing line. Index checks guard against a line list
            // that changed while the dialog was open; quantity and note are replaced, not added,
            // and recalculate refreshes the totals.
            if (receipt == null)
                return;

            // check index
            if (index >= receipt.getLines().size())
                return;

            GoodReceipt.Line line = receipt.getLines().get(index);

            // set new quantity
            line.setQuantity(quantity);
            line.setNote(note);

            // recalculate
            receipt.recalculate();

            // refresh view
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

        }

        @Override
        public void onDiscountedSale(int index, double quantity,
                                     double price, String note) {

            // Same as onSale, but the price from the dialog is stored as the line's cost, which
            // changes the purchase total after recalculate.
            if (receipt == null)
                return;

            // check index
            if (index >= receipt.getLines().size())
                return;

            GoodReceipt.Line line = receipt.getLines().get(index);

            // set new quantity
            line.setQuantity(quantity);
            line.setNote(note);

            // set new cost
            line.setCost(price);

            // recalculate
            receipt.recalculate();

            // refresh view
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

        }

        /**
         * PurchaseQtyDialog result. Lines merge only when both article and cost match. Example: a
         * line holds article A at cost 5 with quantity 2; saving A at cost 5 with quantity 3
         * leaves one line of 5, while saving A at cost 6 appends a second line.
         */
        @Override
        public void onSave(Article article, double quantity, double cost, String note) {
            // create line

            // check current goods receipt lines if this is the same article
            int i = receipt.getIndexWithArticleAndCost(article, cost);

            // A new line takes the article's effective price and the cost and note from the
            // dialog.
            if (i == -1) {
                // this is new article, add line

                receipt.addLine(article, quantity, article.getEffectivePrice(), cost, note);

            } else {
                // this is similar article, increase quantity

                GoodReceipt.Line line = receipt.getLines().get(i);
                line.setQuantity(line.getQuantity() + quantity);

                // recalculate
                receipt.recalculate();
            }


            // update adapter
            if (adapter != null) {
                adapter.notifyDataSetChanged();

            } else {

                // The adapter flag follows the same costing and permission 801 rule as onResume
                // for a receipt not loaded from a stock list.
                if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                    if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                        totalPurchaseLayout.setVisibility(View.VISIBLE);
                    } else {
                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                        totalPurchaseLayout.setVisibility(View.GONE);
                    }
                } else {
                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                    totalPurchaseLayout.setVisibility(View.VISIBLE);
                }

                if (app.getOfflineMode()) {
                    adapter.setShowNote(true);
                } else {
                    adapter.setShowNote(false);
                }
                linesList.setAdapter(adapter);
            }


            // update view
            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));


            // select the new or changed line
            if (i == -1) {
                // The last row is the new line; otherwise the merged line at index i is selected.
                linesList.setSelection(adapter.getCount() - 1);
            } else {
                linesList.setSelection(i);
            }


            if (barcodeLayout.getVisibility() == View.VISIBLE) {
                barcodeField.setText("");
                barcodeField.requestFocus();
            }

        }

        /**
         * Supplier selection is handled through SupplierActivity and onActivityResult, so this
         * callback does nothing.
         */
        @Override
        public void onPartnerSelected(ArticlePartner partner) {
        }


        /**
         * Empties the application's receipt in place and drops the stock-list lock on both
         * fragment and application. The list then gets a new adapter even when the receipt is
         * empty, unlike onResume, which leaves none.
         */
        public void resetReceipt() {
            app = (iReapApplication) getActivity().getApplication();

            GoodReceipt receiptData = app.getGoodReceipt();

            stockList = null;

            app.setStockListSelected(null);

            // Lines are cleared only when there are some; recalculate then brings the totals to
            // the empty state before the view is refreshed.
            if (receiptData != null && receiptData.getLines() != null && !receiptData.getLines().isEmpty()) {
                receiptData.getLines().clear();
                receiptData.recalculate();

                refreshReceiptView();

            }

            // The adapter rule here does not check the stock list, since stockList was just set to
            // null above.
            if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                    totalPurchaseLayout.setVisibility(View.VISIBLE);
                } else {
                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, false);

                    totalPurchaseLayout.setVisibility(View.GONE);
                }

            } else {
                adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                totalPurchaseLayout.setVisibility(View.VISIBLE);

            }

            if (app.getOfflineMode()) {
                adapter.setShowNote(true);
            } else {
                adapter.setShowNote(false);
            }

            linesList.setAdapter(adapter);
        }

        /**
         * Rebuilds the list, totals and supplier from the application's receipt using the same
         * rules as onResume. The activity calls it after a successful file import.
         */
        public void refreshReceiptView() {
            app = (iReapApplication) getActivity().getApplication();

            // restore state
            GoodReceipt receiptData = app.getGoodReceipt();

            if (receiptData != null) {


                // An empty receipt shows no adapter, so the list shows nothing.
                if (receiptData.getLines().isEmpty()) {
                    adapter = null;
                    linesList.setAdapter(null);

                } else {
                    //update adapter
                    if (stockList != null) {

                        // A receipt loaded from a stock list uses only action permission 801 to
                        // set the adapter flag.
                        if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                            totalPurchaseLayout.setVisibility(View.VISIBLE);
                        } else {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, false);

                            totalPurchaseLayout.setVisibility(View.GONE);
                        }

                    } else {
                        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                                adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                                totalPurchaseLayout.setVisibility(View.VISIBLE);
                            } else {
                                adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, false);

                                totalPurchaseLayout.setVisibility(View.GONE);
                            }

                        } else {
                            adapter = new GoodReceiptLineAdapter(getActivity(), app, receiptData, true);

                            totalPurchaseLayout.setVisibility(View.VISIBLE);

                        }
                    }

                    if (app.getOfflineMode()) {
                        adapter.setShowNote(true);
                    } else {
                        adapter.setShowNote(false);
                    }

                    linesList.setAdapter(adapter);
                }

                totalQuantityText.setText(app.getQuantityFormat().format(receiptData.getTotalQuantity()));

                totalPurchaseText.setText(app.getAmountFormat().format(receiptData.getTotalCost()));

                // The supplier row is refreshed, so a partner set during import is shown.
                showSupplier(receiptData.getPartner());
            } else {
                Log.e(getClass().getName(), "null gr object on gr add line activity");
            }
        }

        /**
         * Returns true when there is at least one line. Otherwise it shows an error dialog titled
         * with the document number and returns false.
         */
        public boolean validateHasLines() {

            if (receipt.getLines().isEmpty()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("GR NO: " + receipt.getDocNum());
                builder.setMessage(getResources().getString(R.string.error_nogrline));
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.create().show();

                return false;

            } else {
                return true;
            }
        }

        /**
         * Save receipt to local database and start synchronization
         */
        public void saveReceipt() {
            //Prevent saving too quickly
            if (SystemClock.elapsedRealtime() - lastSaveTime < 2000) {
                // A save within 2000 ms of the last one that passed validation is ignored with no
                // message.
                return;
            }

            // A receipt loaded from a stock list is checked against the list, with a 0.0001
            // tolerance for doubles. Example: list lines of quantity 2 at cost 3 and quantity 1 at
            // cost 5 give lines = 3 and total = 2*3 + 1*5 = 11. The list's own totals must be 3
            // and 11, the receipt must have two lines with a total quantity of 3, and two must
            // equal the list's total line count.
            if (stockList != null) {

                double lines = 0;
                double total = 0;

                for (StockList.Line stockListLine : stockList.getLines()) {
                    lines+=stockListLine.getQuantity();
                    total += (stockListLine.getCost()*stockListLine.getQuantity());

                }

                // The summed quantity must match the list's stored total quantity; a mismatch
                // means the list itself is inconsistent.
                if (Math.abs(stockList.getTotalQuantity() - lines) < 0.0001){
                    // ok
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_save_gr_because_stocklist_broken), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The summed cost times quantity must match the list's stored total cost.
                if (Math.abs(stockList.getTotalCost() - total) < 0.0001){
                    // ok
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_save_gr_because_stocklist_broken), Toast.LENGTH_SHORT).show();
                    return;
                }


                // The receipt must still have one line per list line and the same total quantity
                // as the list.
                if (Math.abs(receipt.getLines().size() - stockList.getLines().size()) < 0.0001 && Math.abs(receipt.getTotalQuantity() - lines) < 0.0001) {
                    // ok, do nothing
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_save_gr_because_stocklist), Toast.LENGTH_SHORT).show();
                    return;
                }


                // The receipt's line count must also equal the list's recorded total line count,
                // which has its own error message.
                if (Math.abs(receipt.getLines().size() - stockList.getTotalLines()) < 0.0001) {
                    // ok, do nothing
                } else {
                    Toast.makeText(getActivity(), getResources().getString(R.string.error_save_gr_because_diff_line), Toast.LENGTH_SHORT).show();
                    return;
                }

                // The note records which stock list the receipt came from.
                receipt.setNote("Stocklist : " + stockList.getDescription());

            }

            // The timestamp is taken only after validation, so a rejected attempt does not block a
            // retry.
            lastSaveTime = SystemClock.elapsedRealtime();

            // assign the user
            receipt.setCreateBy(app.getLoggedInUser().getEmail());

            // save to db
            AppDatabase db = AppDatabase.getInstance(getActivity());
            try {
                // The receipt is saved with the stock list, which may be null, and the device's
                // mobile id and identifier. Any exception lands in the catch below and leaves the
                // receipt in place.
                db.grDao.saveReceipt(receipt, stockList, app.getDevice().getMobileId(), app.getDeviceIdentifier());

                Toast.makeText(getActivity(), getResources().getString(R.string.success_gr_saved), Toast.LENGTH_SHORT).show();

                // update application status

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = sharedPref.edit();

                // The "make_a_gr" flag makes the customer-journey event run only for the first
                // receipt saved on this device.
                if (!sharedPref.getBoolean("make_a_gr", false)) {

                    editor.putBoolean("make_a_gr", true).apply();

                    Intent intent = new Intent(getActivity(), CustomerJourneyService.class);
                    intent.putExtra("customer_journey_key", "cj_18_step_create_gr");
                    CustomerJourneyService.enqueueWork(getActivity(), intent);
                }

                // The application gets a fresh empty receipt; this fragment keeps its reference to
                // the saved one until the screen is rebuilt.
                GoodReceipt newReceipt = new GoodReceipt();
                app.setGoodReceipt(newReceipt);

                // clear selected stock list
                if (stockList != null) {
                    // The stock-list lock is cleared on the application only, and the purchase
                    // total row is shown again.
                    app.setStockListSelected(null);
                    totalPurchaseLayout.setVisibility(View.VISIBLE);
                }


                // The sync service is asked, through the "SPECIFIC_TRX" extra, to send the new
                // transaction.
                Intent intent = new Intent(getActivity(), SynchronizationService.class);
                intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");

                // Start the synchronization service
                getActivity().startService(intent);

                // back to gr list
                Intent grlistIntent = new Intent(getActivity(), GoodReceiptActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings back an existing receipt list activity and
                // removes this add screen above it from the task.
                grlistIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(grlistIntent);

            } catch (Exception e) {
                // On failure nothing is reset, so the user can try saving again.
                Toast.makeText(getActivity(), "Failed saving goods receipt data", Toast.LENGTH_SHORT).show();

                Log.e(getClass().getName(), "Failed saving goods receipt data: " + e.getMessage());
            }
        }

        /**
         * With a supplier, shows its name and a summary of its receipts from the start of the day
         * 30 days ago until now. Without one, the name is cleared and the summary row hidden.
         */
        void showSupplier(Partner supp) {

            if (supp != null) {
                supplierText.setText(supp.getName());

                // The summary query runs on the calling thread each time the supplier row is
                // refreshed.
                SupplierGoodsReceiptSummary summary = repository.partnerDao.getSupplierGoodsReceiptSummary(DateTime.now().minusDays(30).withTimeAtStartOfDay().toDate(), new Date(), supp.getId());

                supplierAmountText.setVisibility(View.VISIBLE);

                if (summary != null) {
                    String templateString = getResources().getString(R.string.text_trx_supplier_last_days, app.getQuantityFormat().format(summary.getQuantity()), String.valueOf(summary.getNumOfTrans()));

                    supplierAmountText.setText(templateString);

                } else {
                    // A null summary is shown as a quantity of 0 and zero transactions.
                    String templateString = getResources().getString(R.string.text_trx_supplier_last_days, app.getQuantityFormat().format(0L), String.valueOf(0));

                    supplierAmountText.setText(templateString);

                }

            } else {
                supplierText.setText("");
                supplierAmountText.setVisibility(View.GONE);
                supplierAmountText.setText("");
            }
        }

        /**
         * Looks up the field's text as an item code, then again trimmed. Unknown, deleted and
         * non-stock articles each get an error dialog that clears the field; no search dialog is
         * opened, unlike addArticleFromBarcode.
         */
        private void addArticleFromInput() {
            // find if article with code exists
            Article article = repository.articleDao.findByItemCode(barcodeField.getText().toString());

            // The second lookup uses the trimmed code, so a code with stray spaces still matches.
            if (article == null) {
                article = repository.articleDao.findByItemCode(barcodeField.getText().toString().trim());
            }

            if (article == null) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(barcodeField.getText().toString());
                builder.setMessage(R.string.error_article_notfound);
                builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        barcodeField.setText("");
                        barcodeField.requestFocus();
                    }

                });

                builder.create().show();

            } else {

                // A deleted article is reported instead of added.
                if (article.isDeleted()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(barcodeField.getText().toString());
                    builder.setMessage(R.string.error_article_deleted);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            barcodeField.setText("");
                            barcodeField.requestFocus();
                        }

                    });

                    builder.create().show();

                } else {

                    // Non-stock articles cannot go on a goods receipt.
                    if (article.isNonStock()) {
                        Log.v(getClass().getName(), "Article is non stock product");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(barcodeField.getText().toString());
                        builder.setMessage(R.string.error_nonstock_invtrx);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                barcodeField.setText("");
                                barcodeField.requestFocus();
                            }

                        });

                        builder.create().show();
                    } else {
                        // proceed
                        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            // standard sales, without cost
                            int i = receipt.getIndexWithArticle(article);

                            // -1 means no line has this article, so a new line with quantity 1 is
                            // added; otherwise that line goes up by one.
                            if (i == -1) {
                                // article not found in cart, create new line, with quantity = 1
                                receipt.addLine(article, 1, article.getEffectivePrice(), article.getCost(), "");
                            } else {
                                // article found in cart
                                // increase qty by one
                                GoodReceipt.Line line = receipt.getLines().get(i);
                                line.setQuantity(line.getQuantity() + 1);

                                // recalculate
                                receipt.recalculate();
                            }


                            // update adapter
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                            } else {
                                if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                                    totalPurchaseLayout.setVisibility(View.VISIBLE);
                                } else {
                                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                                    totalPurchaseLayout.setVisibility(View.GONE);
                                }
                                if (app.getOfflineMode()) {
                                    adapter.setShowNote(true);
                                } else {
                                    adapter.setShowNote(false);
                                }

                                linesList.setAdapter(adapter);
                            }

                            // update view
                            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
                            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));

                            // select the new or changed line
                            if (i == -1) {
                                linesList.setSelection(adapter.getCount() - 1);
                            } else {
                                linesList.setSelection(i);
                            }

                            // set field

                            new Handler().postDelayed(new Runnable() {
                                // The field is cleared and focused 500 ms later rather than at
                                // once, so the next scan starts on an empty field.
                                @Override
                                public void run() {

                                    barcodeField.setText("");
                                    barcodeField.requestFocus();

                                }
                            }, 500);
                        } else {

                            // other sales type, with cost
                            double cost = repository.articleDao.getLastReceiptCost(article.getId());

                            // For other costing methods the quantity and cost are confirmed in a
                            // dialog, which adds the line through onSave.
                            PurchaseQtyDialog pqd = new PurchaseQtyDialog(this.getActivity(), app, article, 1, this, cost);
                            pqd.show();

                        }
                    }
                }
            }
        }

        /**
         * Same checks and adding as addArticleFromInput, but a code that matches no article,
         * either as typed or trimmed, opens the article list dialog filtered by the typed text
         * instead of an error. The typed and trimmed lookup branches carry the same body.
         */
        private void addArticleFromBarcode() {
            Article article = repository.articleDao.findByItemCode(barcodeField.getText().toString());

            if (article == null) {
                article = repository.articleDao.findByItemCode(barcodeField.getText().toString().trim());

                // The dialog gets the raw text as its search filter and answers through
                // onArticleSelected.
                if (article == null) {
                    // open article list dialog with the typed text
                    ArticleListDialog articleDlg = new ArticleListDialog(
                            getActivity(), app, false, false, barcodeField.getText().toString(), this);
                    articleDlg.show();

                } else {
                    // This branch runs for a code that matched only after trimming.
                    if (article.isDeleted()) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(barcodeField.getText().toString());
                        builder.setMessage(R.string.error_article_deleted);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                barcodeField.setText("");
                                barcodeField.requestFocus();
                            }

                        });

                        builder.create().show();

                    } else {

                        if (article.isNonStock()) {
                            Log.v(getClass().getName(), "Article is non stock product");

                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(barcodeField.getText().toString());
                            builder.setMessage(R.string.error_nonstock_invtrx);
                            builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    barcodeField.setText("");
                                    barcodeField.requestFocus();

                                }

                            });

                            builder.create().show();
                        } else {
                            // proceed
                            if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                                // standard sales, without cost
                                int i = receipt.getIndexWithArticle(article);

                                // -1 adds a new line of quantity 1; any other index raises that
                                // line by one before recalculate.
                                if (i == -1) {
                                    // article not found in cart, create new line, with quantity = 1
                                    receipt.addLine(article, 1, article.getEffectivePrice(), article.getCost(), "");
                                } else {
                                    // article found in cart
                                    // increase qty by one
                                    GoodReceipt.Line line = receipt.getLines().get(i);
                                    line.setQuantity(line.getQuantity() + 1);

                                    // recalculate
                                    receipt.recalculate();
                                }


                                // update adapter
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();

                                } else {
                                    if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                                        totalPurchaseLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                                        totalPurchaseLayout.setVisibility(View.GONE);
                                    }
                                    if (app.getOfflineMode()) {
                                        adapter.setShowNote(true);
                                    } else {
                                        adapter.setShowNote(false);
                                    }

                                    linesList.setAdapter(adapter);
                                }


                                // update view
                                totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));

                                totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));


                                // select the new or changed line
                                if (i == -1) {
                                    linesList.setSelection(adapter.getCount() - 1);
                                } else {
                                    linesList.setSelection(i);
                                }


                                // set field

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        barcodeField.setText("");
                                        barcodeField.requestFocus();

                                    }
                                }, 500);
                            } else {

                                // other sales type, with cost
                                double cost = repository.articleDao.getLastReceiptCost(article.getId());

                                PurchaseQtyDialog pqd = new PurchaseQtyDialog(this.getActivity(), app, article, 1, this, cost);
                                pqd.show();

                            }
                        }
                    }
                }

            } else {
                // This branch runs for a code that matched exactly as typed.
                if (article.isDeleted()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(barcodeField.getText().toString());
                    builder.setMessage(R.string.error_article_deleted);
                    builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            barcodeField.setText("");
                            barcodeField.requestFocus();
                        }

                    });

                    builder.create().show();

                } else {

                    if (article.isNonStock()) {
                        Log.v(getClass().getName(), "Article is non stock product");

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(barcodeField.getText().toString());
                        builder.setMessage(R.string.error_nonstock_invtrx);
                        builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                barcodeField.setText("");
                                barcodeField.requestFocus();

                            }

                        });

                        builder.create().show();
                    } else {
                        // proceed
                        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            // standard sales, without cost
                            int i = receipt.getIndexWithArticle(article);

                            // Same add-or-increment rule as the trimmed branch above.
                            if (i == -1) {
                                // article not found in cart, create new line, with quantity = 1
                                receipt.addLine(article, 1, article.getEffectivePrice(), article.getCost(), "");
                            } else {
                                // article found in cart
                                // increase qty by one
                                GoodReceipt.Line line = receipt.getLines().get(i);
                                line.setQuantity(line.getQuantity() + 1);

                                // recalculate
                                receipt.recalculate();
                            }


                            // update adapter
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();

                            } else {
                                if (repository.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {
                                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, true);

                                    totalPurchaseLayout.setVisibility(View.VISIBLE);
                                } else {
                                    adapter = new GoodReceiptLineAdapter(getActivity(), app, receipt, false);

                                    totalPurchaseLayout.setVisibility(View.GONE);
                                }

                                if (app.getOfflineMode()) {
                                    adapter.setShowNote(true);
                                } else {
                                    adapter.setShowNote(false);
                                }

                                linesList.setAdapter(adapter);
                            }


                            // update view
                            totalQuantityText.setText(app.getQuantityFormat().format(receipt.getTotalQuantity()));
                            totalPurchaseText.setText(app.getAmountFormat().format(receipt.getTotalCost()));


                            // select the new or changed line
                            if (i == -1) {
                                linesList.setSelection(adapter.getCount() - 1);
                            } else {
                                linesList.setSelection(i);
                            }


                            // set field

                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    barcodeField.setText("");
                                    barcodeField.requestFocus();

                                }
                            }, 500);
                        } else {

                            // other sales type, with cost
                            double cost = repository.articleDao.getLastReceiptCost(article.getId());

                            PurchaseQtyDialog pqd = new PurchaseQtyDialog(this.getActivity(), app, article, 1, this, cost);
                            pqd.show();

                        }
                    }
                }
            }
        }
    }


    /**
     * Public no-argument constructor, which the Android framework uses to create the activity.
     */
    public GoodReceiptAddActivity() {

    }

    /**
     * The menu declares the items handled here and in the fragment's onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.gr_add, menu);
        return true;
    }

    /**
     * Handles only the load-from-file item. Returning super's result lets the fragment's handler
     * receive the items this switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_loadfromfile:

                // Without storage access it only shows the explanation dialog; the picker opens on
                // a later tap once access is granted.
                if (checkStoragePermission()) {

                    Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
                    fileIntent.setType("*/*");

                    Intent finalIntent = null;

                    Intent sIntent = new Intent("com.sec.android.app.myfiles.PICK_DATA");
                    sIntent.putExtra("CONTENT_TYPE", "*/*");
                    sIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (getPackageManager().resolveActivity(sIntent, 0) != null) {
                        finalIntent = Intent.createChooser(sIntent, "Open file");
                        fileIntent.setType("file/*");
                        finalIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{fileIntent});

                    } else {
                        finalIntent = Intent.createChooser(fileIntent, "Open file");
                    }

                    // Request code 3 marks the file pick in onActivityResult.
                    startActivityForResult(finalIntent, 3);

                } else {
                    showPermissionDialog();
                }

                break;


        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * The receipt fragment is added only on a fresh start, because after recreation the framework
     * restores it. The import fragment is looked up by tag and added only when it is missing, so
     * one instance serves the activity across recreations.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gr_add);

        // variable get from iReapApplication
        app = (iReapApplication) this.getApplication();

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new GoodReceiptFragment(),
                            fragmentTag)
                    .commit();

        }

        // "GRLOADER" is the tag the import fragment is found by here, in showProgressDialog and in
        // onActivityResult.
        ReceiptImportFragment gr = (ReceiptImportFragment) getFragmentManager().findFragmentByTag("GRLOADER");
        if (gr == null) {
            gr = new ReceiptImportFragment();

            getFragmentManager().beginTransaction()
                    .add(gr, "GRLOADER")
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        // A progress dialog still showing when the activity dies is dismissed.
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Builds a new progress dialog, sets the starting message and shows it.
     */
    @Override
    public void onImportStarted(String message) {

        showProgressDialog();
        progressDialog.setMessage(message);

        progressDialog.show();

    }

    /**
     * Turns progress into a percent. Example: progress 25 of max 200 gives 0.125 * 100 = 12.5,
     * cast to 12. With a max of 0 the double division gives Infinity or NaN, which the int cast
     * turns into Integer.MAX_VALUE or 0.
     */
    @Override
    public void onProgress(ProgressMessage progress) {
        double current = progress.getProgress();
        double max = progress.getMax();

        final int percent = (int) ((current / max) * 100);

        if (progressDialog != null) {

            // The dialog is shown again if it was hidden, for example by the back key, since it is
            // cancelable.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }

            progressDialog.setProgress(percent);
            progressDialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());

        } else {
            // Progress can arrive before onImportStarted has built a dialog, so one is built here.
            showProgressDialog();

            progressDialog.setProgress(percent);
            progressDialog.setMessage("Processing (" + progress.getProgress() + "/" + progress.getMax() + "):\n" + progress.getMessage());

            progressDialog.show();

        }
    }

    @Override
    public void onImportCancelled() {
        // Only closes the dialog; the receipt is left as the import left it.
        if (progressDialog != null) progressDialog.dismiss();

    }

    /**
     * The dialog is closed, then the receipt fragment found in the container is reset on failure
     * or refreshed on success. Exceptions from the cast or the fragment call are logged and not
     * rethrown.
     */
    @Override
    public void onImportFinished(boolean success, List<String> errorMessage) {

        if (progressDialog != null) {

            progressDialog.dismiss();
        }

            // On failure any lines the import added are cleared and the error messages are listed
            // in a dialog.
            if (success == false) {

                try {
                    GoodReceiptAddActivity.GoodReceiptFragment grFragment = (GoodReceiptAddActivity.GoodReceiptFragment) getFragmentManager().findFragmentById(R.id.container);
                    if (grFragment != null) {
                        grFragment.resetReceipt();
                    }
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "error clearline");
                }

                Log.e(getClass().getName(), "some error occurs when parsing csv files");

                InfoListDialog infoDialog = new InfoListDialog(this, getResources().getString(R.string.error_import_title), errorMessage);
                infoDialog.show();
            } else {
                // On success the fragment rebuilds its view from the receipt the import filled.
                try {
                    GoodReceiptAddActivity.GoodReceiptFragment grFragment = (GoodReceiptAddActivity.GoodReceiptFragment) getFragmentManager().findFragmentById(R.id.container);

                    if (grFragment != null) {
                        grFragment.refreshReceiptView();

                    }
                } catch (Exception ex) {
                    Log.e(getClass().getName(), "error refreshing content after load from csv");
                }
            }
    }

    /**
     * Each call replaces the field with a new horizontal dialog scaled 0 to 100. Its cancel button
     * asks the import fragment to stop, and the result then arrives through onImportCancelled or
     * onImportFinished.
     */
    public void showProgressDialog() {

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.title_dialog_import);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setCancelable(true);


        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ReceiptImportFragment gr = (ReceiptImportFragment) getFragmentManager().findFragmentByTag("GRLOADER");
                if (gr != null) {
                    gr.cancelImport();
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // super runs first so fragments can receive their own results.
        super.onActivityResult(requestCode, resultCode, intent);

        // Every request except 1 is forwarded to the fragment's scan handler, including the file
        // pick with code 3; parseActivityResult there returns null for non-scan results, so they
        // fall through harmlessly.
        if (requestCode != 1) {
            GoodReceiptFragment fragment = (GoodReceiptFragment) getFragmentManager().findFragmentByTag(fragmentTag);

            if (fragment != null) {
                fragment.handleScanResult(requestCode, resultCode, intent);
            }
        }


        // Only a successful file pick goes on to import.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            String fileName = null;
            Uri uri = null;
            try {

                uri = intent.getData();
                fileName = AppUtils.getFileExtension(this, uri);

                // getFileExtension's value is compared with both extension forms and MIME forms,
                // so ".csv", ".txt", "text/csv" and "text/plain" all pass; anything else, or null,
                // is refused with a toast.
                if (fileName != null &&
                        (fileName.equals(".csv") || fileName.equals(".CSV") || fileName.equals(".txt") ||
                                fileName.equals("text/csv") || fileName.equals("text/comma-separated-values") || fileName.equals("text/plain"))) {

                    // A real file path is preferred; when none can be resolved, the URI string is
                    // passed instead.
                    fileName = AppUtils.getFilePath(this, uri);
                    if (fileName == null) {
                        fileName = intent.getDataString();
                    }

                } else {
                    Toast.makeText(this, R.string.error_filenotcsv, Toast.LENGTH_SHORT).show();
                    return;
                }

            } catch (Exception ex) {
                // Any exception while reading the URI is shown in full in a long toast and stops
                // the import.
                Toast.makeText(this, "Error : " + ex, Toast.LENGTH_LONG).show();
                return;
            }

            try {

                // The URI and the resolved name go to the import fragment, which reports back
                // through the ImportListener methods; exceptions from starting the import are
                // swallowed here.
                ReceiptImportFragment gr = (ReceiptImportFragment) getFragmentManager().findFragmentByTag("GRLOADER");
                if (gr != null) {
                    gr.startImport(uri, fileName);
                }

            } catch (Exception ex) {
            }
        }
    }


    @Override
    public void onBackPressed() {

        // A missing receipt, null lines or no lines lets back leave at once, after clearing the
        // selected stock list.
        if (app.getGoodReceipt() == null || app.getGoodReceipt().getLines() == null || app.getGoodReceipt().getLines().size() <= 0) {
            app.setStockListSelected(null);
            /* perform the back without showing alert dialog */
            super.onBackPressed();

        } else {

            /* show an alert dialog before going back */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // With lines present the user must confirm, since leaving abandons the unsaved lines.
            builder.setMessage(getString(R.string.text_sales_exit_warning));
            builder.setTitle(R.string.app_name);

            builder.setPositiveButton(R.string.ok,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The stock-list lock is cleared before leaving, so the next receipt
                            // does not start locked; the receipt itself stays on the application.
                            app.setStockListSelected(null);
                            GoodReceiptAddActivity.super.onBackPressed();
                        }

                    });

            builder.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            return;
                        }
                    });
            builder.show();
        }
    }


    /**
     * Only defers to the framework; the fragment's onResume does the refreshing.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }


}
