/*
 * Hosts a fragment where the user picks one article and enters price, quantity and note for a line
 * of the sale or return held by the application, then adds the line and goes back to the document
 * screen. The article can come from a typed code (checked on the done key and on focus loss), from
 * a barcode scan, or from ArticleListDialog. Each path looks the code up exactly, then trimmed,
 * rejects missing or deleted articles, and fills description, currency, normal price, price type
 * and a quantity of 1. Scan results reach the activity, which forwards them to the fragment by its
 * tag. saveLine looks the code up again before writing to the shared Sales object, so a code
 * edited after the lookup is still checked.
 */
package com.rallalin.ireappro.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;

import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;
import app.ui.DialogHelper;
import app.ui.LocationPickListener;
import app.discount.DiscountDialog;

/**
 * Holds the fragment and the options menu; the form logic lives in SalesLineAddFragment.
 */
public class SalesLineAddActivity extends Activity {



    /**
     * The scanner is started with the activity, so its result arrives here and is handed to the
     * fragment added under the tag "SALES_LINE", which does the lookup.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Fragment fragment = getFragmentManager().findFragmentByTag("SALES_LINE");
        fragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_line_add);
        // On recreation the framework restores the fragment with its tag, so adding it again would
        // put a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new SalesLineAddFragment(),"SALES_LINE")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        // Returning the default false lets the framework go on to the fragment's
        // onOptionsItemSelected, which handles the accept item.
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.sales_line_add, menu);
        return true;
    }

    /**
     * Passes itself as the callback target to ArticleListDialog and DiscountDialog.
     */
    public static class SalesLineAddFragment extends Fragment implements ArticleSelectionListener, LocationPickListener {
        /**
         * database and app are set in onCreateView, before any listener below can run.
         */
        AppDatabase database;
        EditText itemCodeEdit, descriptionEdit, priceEdit, quantityEdit, noteEdit;
        TextView currencyView;
        Spinner priceTypeSpinner;
        iReapApplication app;
        DecimalFormat priceFormat;

        public SalesLineAddFragment() {
        }

        /**
         * Called back by ArticleListDialog with the chosen article. It fills the form like the
         * other lookup paths, but moves focus to the note field because the code needs no more
         * typing.
         */
        @Override
        public void onArticleSelected(Article article) {
            itemCodeEdit.setError(null);
            itemCodeEdit.setText(article.getItemCode());
            descriptionEdit.setText(article.getDescription());
            currencyView.setText(app.getCurrencyCode());

            // The effective price belongs to spinner position 0 (normal); the spinner listener
            // swaps in the wholesale price for the other positions.
            priceEdit.setText(app.getAmountFormat().format(article.getEffectivePrice()));
            priceTypeSpinner.setSelection(0);
            // With no wholesale price the spinner is locked on normal, so a zero wholesale price
            // can't be chosen.
            if (article.getWholesalePrice() == 0)
                priceTypeSpinner.setEnabled(false);
            else
                priceTypeSpinner.setEnabled(true);

            quantityEdit.setText("1");
            noteEdit.requestFocus();

        }

        /**
         * Validates the form step by step, each step running only while errors is still false,
         * then writes to the application's current Sales and returns to the document screen. On
         * any failure a dialog is shown and the sale is left unchanged.
         */
        private void saveLine() {
            iReapApplication app = (iReapApplication) getActivity().getApplication();
            Sales sales = app.getSales();

            // validate itemcode
            AppDatabase appDatabase = AppDatabase.getInstance(getActivity());
            boolean errors = false;
            Article article = appDatabase.articleDao.findByItemCode(itemCodeEdit.getText().toString());
            // Tries the exact code first, then the trimmed code, so a code with stray spaces still
            // matches.
            if (article == null)
                article = appDatabase.articleDao.findByItemCode(itemCodeEdit.getText().toString().trim());
            if (article == null) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                alertDialogBuilder.setTitle(itemCodeEdit.getText().toString());
                alertDialogBuilder.setMessage(R.string.error_article_notfound)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the code makes the user enter it again before the next
                                // save.
                                itemCodeEdit.setText("");
                                itemCodeEdit.requestFocus();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                errors = true;

            }
            // article is non-null here because errors is still false.
            if (!errors) {
                if (article.isDeleted()) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                    alertDialogBuilder.setTitle(itemCodeEdit.getText().toString());
                    alertDialogBuilder.setMessage(R.string.error_article_deleted)
                            .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    itemCodeEdit.setText("");
                                    itemCodeEdit.requestFocus();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    errors = true;
                }
            }

            if (!errors) {
                double quantity = 0;
                try {
                    quantity = app.parseQuantity(quantityEdit.getText().toString());
                } catch (Exception e) {
                    Log.e(getClass().getName(), e.getMessage());
                    DialogHelper.showError(getResources().getString(R.string.error_qtyformat), getActivity());
                    errors = true;
                }
                // A zero quantity gets its own error, separate from an unreadable quantity.
                if (!errors && quantity == 0) {
                    DialogHelper.showError(getResources().getString(R.string.error_zero_quantity), getActivity());
                    errors = true;
                }
                if (!errors) {
                    double price = 0;
                    try {
                        price = app.parseMoney(priceEdit.getText().toString());
                    } catch (Exception e) {
                        Log.e(getClass().getName(), e.getMessage());
                        DialogHelper.showError(getResources().getString(R.string.error_prcformat), getActivity());
                        errors = true;
                    }
                    if (!errors) {
                        // Position 0 means normal price and other positions mean wholesale,
                        // matching the spinner listener; the position is stored with the line.
                        int selectedPriceType = priceTypeSpinner.getSelectedItemPosition();
                        // Only a document of type "SALES" merges lines; any other type is handled
                        // as a return.
                        if ("SALES".equals(sales.getType())) {
                            // cari item yang sama
                            int idx = sales.getIndexWithArticlePrice(article, price);// ambil index
                            // When getIndexWithArticlePrice finds a line, the new quantity is
                            // added to it, for example 2 already on the line plus 3 entered gives
                            // one line of 5.
                            if (idx == -1) { // not found
                                sales.addLine(article, quantity, price, selectedPriceType, noteEdit.getText().toString());
                                sales.dump();

                            } else {
                                // update quantity for that line

                                Sales.Line line = sales.getLines().get(idx);
                                line.setQuantity(line.getQuantity() + quantity);
                                // The line's quantity is changed in place, so recalculate
                                // refreshes the sale's totals.
                                sales.recalculate();
                            }
                            Intent i = new Intent(getActivity(), SalesAddActivity.class);
                            // CLEAR_TOP brings back an existing SalesAddActivity in the back stack
                            // and closes the screens above it, including this one, instead of
                            // stacking a new copy.
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        } else {
                            // Return lines are stored with a negative quantity, so entering 3 adds
                            // a line of -3, and no merge is tried.
                            quantity = quantity * -1;
                            sales.addLine(article, quantity, price, selectedPriceType, noteEdit.getText().toString());
                            Intent i = new Intent(getActivity(), ReturnAddActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                        }
                    }
                }
            }
        }

        @Override
        public void onLocationPicked(double value, double longitude) {
            Log.v(getClass().getName(), "selected value: " + value);
            priceEdit.setText(app.getAmountFormat().format(value));
        }

        /**
         * Receives the results that SalesLineAddActivity forwards.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
            Log.v(getClass().getName(), "return from scanner");

            // parseActivityResult yields null for request codes that aren't the scanner's, so
            // other results are ignored; getContents is null when the scan was cancelled.
            IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null) {
                String scanContent = scanningResult.getContents();
                scanningResult.getFormatName();
                if (scanContent != null) {
                    itemCodeEdit.setText(scanContent);
                    // Exact code first, then trimmed, as in the other lookup paths.
                    Article article = database.articleDao.findByItemCode(scanContent);
                    if (article == null)
                        article =  database.articleDao.findByItemCode(scanContent.trim());


                    // Scan errors are shown on the code field rather than in a dialog, and the
                    // code is cleared for the next try.
                    if (article == null) {
                        Log.v(getClass().getName(), "Barcode " + scanContent + " not found");
                        String errmsg = getString(R.string.error_article_notfound);
                        itemCodeEdit.setError(errmsg);
                        itemCodeEdit.setText("");
                        itemCodeEdit.requestFocus();


                    } else {

                        if (article.isDeleted()) {
                            Log.v(getClass().getName(), "Barcode " + scanContent + " deleted");
                            String errmsg = getString(R.string.error_article_deleted);
                            itemCodeEdit.setError(errmsg);
                            itemCodeEdit.setText("");
                            itemCodeEdit.requestFocus();

                        } else {
                            itemCodeEdit.setError(null);
                            descriptionEdit.setText(article.getDescription());
                            currencyView.setText(app.getCurrencyCode());
                            priceEdit.setText(app.getAmountFormat().format(article.getEffectivePrice()));
                            priceTypeSpinner.setSelection(0);
                            if (article.getWholesalePrice() == 0.0)
                                priceTypeSpinner.setEnabled(false);
                            else
                                priceTypeSpinner.setEnabled(true);
                            quantityEdit.setText("1");
                            // Focus stays on the code field, ready for the next scan or typed
                            // code.
                            itemCodeEdit.requestFocus();
                        }
                    }
                }
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sales_line_add, container, false);
            // Needed so the fragment's onOptionsItemSelected receives the accept item from the
            // activity's menu.
            setHasOptionsMenu(true);

            // Get Database
            database = AppDatabase.getInstance(getActivity());
            app = (iReapApplication) getActivity().getApplication();
            priceFormat = app.getAmountFormat();

            itemCodeEdit = (EditText) rootView.findViewById(R.id.form_edit_salesline_itemcode);
            descriptionEdit = (EditText) rootView.findViewById(R.id.form_edit_salesline_description);
            priceEdit = (EditText) rootView.findViewById(R.id.form_edit_salesline_price);
            quantityEdit = (EditText) rootView.findViewById(R.id.form_edit_salesline_quantity);
            noteEdit = (EditText) rootView.findViewById(R.id.form_edit_salesline_note);
            currencyView = (TextView) rootView.findViewById(R.id.salesline_panel_currency);
            currencyView.setText(app.getCurrencyCode());
            priceTypeSpinner = (Spinner) rootView.findViewById(R.id.form_salesline_pricetype);

            // Runs when the price type changes, and can also run after setSelection(0) in the
            // lookup paths.
            priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // With a known article, it replaces the price with the normal effective price
                    // for position 0 or the wholesale effective price otherwise, dropping any
                    // price typed by hand.
                    if (!"".equals(itemCodeEdit.getText().toString())) {
                        Article article = database.articleDao.findByItemCode(itemCodeEdit.getText().toString());
                        if (article==null)
                            article  = database.articleDao.findByItemCode(itemCodeEdit.getText().toString().trim());
                        if (article != null) {
                            if (i == 0) {
                                priceEdit.setText(app.getAmountFormat().format(article.getEffectivePrice()));
                            } else {
                                priceEdit.setText(app.getAmountFormat().format(article.getEffectiveWholesalePrice()));
                            }
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // discount button
            Button buttonDiscount = (Button) rootView.findViewById(R.id.button_salesline_discount);
            buttonDiscount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // cek permission
                    if (database.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 612)) {
                        Article article = database.articleDao.findByItemCode(itemCodeEdit.getText().toString());
                        if (article==null)
                            article = database.articleDao.findByItemCode(itemCodeEdit.getText().toString().trim());

                        // An unknown or deleted code does nothing here.
                        if (article!=null) {
                            if (!article.isDeleted()) {
                                double price = 0.0;
                                try {
                                    price = app.parseMoney(priceEdit.getText().toString());
                                    int priceIdx = priceTypeSpinner.getSelectedItemPosition();

                                    // DiscountDialog gets a starting percent, the current price
                                    // and the base price. With a typed price the percent is
                                    // measured from the normal price: normal 10000 and typed 8000
                                    // give (10000-8000)/10000*100 = 20.
                                    if (priceIdx == 0) { // normal price
                                        if (price!=0.0) {
                                            double disc = 0.0;
                                            if (article.getNormalPrice()!=0.0)
                                                disc = (article.getNormalPrice()-price)/ article.getNormalPrice()*100.0;
                                            DiscountDialog discountDialog = new DiscountDialog(getActivity(), app, disc,price, article.getNormalPrice(), SalesLineAddFragment.this);
                                            discountDialog.show();
                                        }
                                        else {
                                            // A price of 0 falls back to the promo price, so
                                            // normal 10000 and promo 9000 give 10; without a promo
                                            // price the percent stays 0 and the effective price is
                                            // passed.
                                            double disc = 0.0;
                                            if (article.getPromoPrice()!=0.0)
                                                disc = (article.getNormalPrice()-article.getPromoPrice())/ article.getNormalPrice()*100.0;
                                            DiscountDialog discountDialog = new DiscountDialog(getActivity(), app, disc,article.getEffectivePrice(), article.getNormalPrice(), SalesLineAddFragment.this);
                                            discountDialog.show();
                                        }
                                    } else { // wholesale price
                                        // The same calculation is done against the wholesale
                                        // price, so wholesale 8000 and typed 7200 give 10.
                                        if (price!=0.0) {
                                            double disc = 0.0;
                                            if (article.getWholesalePrice()!=0.0)
                                                disc = (article.getWholesalePrice()-price)/ article.getWholesalePrice()*100.0;
                                            DiscountDialog discountDialog = new DiscountDialog(getActivity(), app, disc,price, article.getWholesalePrice(), SalesLineAddFragment.this);
                                            discountDialog.show();
                                        }
                                        else {
                                            double disc = 0.0;
                                            if (article.getWholesalePromoPrice()!=0.0)
                                                disc = (article.getWholesalePrice()-article.getWholesalePromoPrice())/ article.getWholesalePrice()*100.0;
                                            DiscountDialog discountDialog = new DiscountDialog(getActivity(), app, disc,article.getEffectiveWholesalePrice(), article.getWholesalePrice(), SalesLineAddFragment.this);
                                            discountDialog.show();
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e(getClass().getName(), e.getMessage());
                                    DialogHelper.showError(getResources().getString(R.string.error_prcformat), getActivity());
                                }


                            }
                        }

                    } else {
                        DialogHelper.showTitledError(getString(R.string.error_permission_title), getString(R.string.error_permission), getActivity());
                    }
                }
            });
            // scan
            Button buttonScan = (Button) rootView.findViewById(R.id.button_salesline_scan);
            buttonScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started with the activity, so the result goes to
                    // SalesLineAddActivity.onActivityResult, which forwards it back here.
                    IntentIntegrator integrator = new IntentIntegrator(getActivity());
                    integrator.setOrientationLocked(false);
                    integrator.setCaptureActivity(CustomScannerActivity.class);
                    integrator.initiateScan();
                }
            });
            // choose
            Button  buttonSearch = (Button) rootView.findViewById(R.id.button_salesline_choose);
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The fragment is the listener, so the chosen article arrives in
                    // onArticleSelected.
                    ArticleListDialog articleListDialog = new ArticleListDialog(getActivity(), app, false, false, SalesLineAddFragment.this);
                    articleListDialog.show();
                }
            });

            // OK button
            Button  buttonOK = (Button) rootView.findViewById(R.id.button_salesline_save);
            buttonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The OK button and the accept menu item both call saveLine.
                    saveLine();
                }
            });


            // The done key on the code field looks the code up at once, the same way a scan does.
            itemCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String scanContent = textView.getText().toString();
                        Article  article = database.articleDao.findByItemCode(scanContent);
                        if (article==null)
                            article = database.articleDao.findByItemCode(scanContent.trim());

                        if (article==null) {
                            String errmsg = getString(R.string.error_article_notfound);
                            itemCodeEdit.setError(errmsg);
                            itemCodeEdit.setText("");
                            itemCodeEdit.requestFocus();
                        } else {
                            if (article.isDeleted()) {
                                String errmsg = getString(R.string.error_article_deleted);
                                itemCodeEdit.setError(errmsg);
                                itemCodeEdit.setText("");
                                itemCodeEdit.requestFocus();
                            } else {
                                descriptionEdit.setText(article.getDescription());
                                currencyView.setText(app.getCurrencyCode());
                                priceEdit.setText(app.getAmountFormat().format(article.getEffectivePrice()));
                                priceTypeSpinner.setSelection(0);
                                if (article.getWholesalePrice() == 0.0)
                                    priceTypeSpinner.setEnabled(false);
                                else
                                    priceTypeSpinner.setEnabled(true);
                                quantityEdit.setText("1");

                                itemCodeEdit.setError(null);
                                itemCodeEdit.requestFocus();
                            }
                        }
                    }
                    // Returning false leaves the event unconsumed, so the default done handling
                    // still runs.
                    return false;
                }
            });


            // Losing focus also checks the code, which catches a code typed and left without
            // pressing done.
            itemCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    if (!b) {
                        String scanContent = ((EditText)view).getText().toString();
                        Article article = database.articleDao.findByItemCode(scanContent);
                        if (article==null)
                            article = database.articleDao.findByItemCode(scanContent.trim());
                        // Unlike the done key, an error here doesn't take focus back to the code
                        // field.
                        if (article==null) {
                            String errmsg = getString(R.string.error_article_notfound);
                            itemCodeEdit.setError(errmsg);
                            itemCodeEdit.setText("");

                        } else {
                            if (article.isDeleted()) {
                                String errmsg = getString(R.string.error_article_deleted);
                                itemCodeEdit.setError(errmsg);
                                itemCodeEdit.setText("");
                            } else {
                                itemCodeEdit.setError(null);
                                descriptionEdit.setText(article.getDescription());
                                currencyView.setText(app.getCurrencyCode());
                                priceEdit.setText(app.getAmountFormat().format(article.getEffectivePrice()));
                                priceTypeSpinner.setSelection(0);
                                if (article.getWholesalePrice() == 0.0)
                                    priceTypeSpinner.setEnabled(false);
                                else
                                    priceTypeSpinner.setEnabled(true);
                                quantityEdit.setText("1");
                                // On success focus moves on to the note field.
                                noteEdit.requestFocus();
                            }
                        }
                    }
                }
            });

            // Starts with the cursor in the code field, so typed or scanner-keyboard input goes
            // there first.
            itemCodeEdit.requestFocus();
            return rootView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            // The accept item in the action bar saves the line just like the OK button.
            if (id == R.id.action_sales_line_add_accept) {
                saveLine();
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPartnerSelected(ArticlePartner partner) {

        }
    }
}
