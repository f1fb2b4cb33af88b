/*
 * Lets the user add one article line to the stock request held by the application object, then
 * returns to StockRequestAddActivity. The activity only hosts LineAddFragment under the tag
 * "SR_LINE" and passes activity results on to it. The fragment fills its form from an article
 * found by typed code, barcode scan or the article list dialog. The typed-code and scan paths
 * reject unknown, deleted and non-stock articles, and each accepted article fills the description,
 * the price and a quantity of 1. Saving looks the code up again, then either adds a new line or
 * raises the quantity of the line already holding that article.
 */
package com.rallalin.ireappro.stockrequest;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.StockRequest;

import java.text.DecimalFormat;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.DialogHelper;

public class StockRequestLineAddActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The scanner is started with the activity, so its result arrives here and must be handed
        // to the fragment that owns the form; the lookup relies on the tag used in onCreate.
        Fragment fragment = getFragmentManager().findFragmentByTag("SR_LINE");
        fragment.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock_request_line_add);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would put a second form in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new LineAddFragment(), "SR_LINE")
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only logs the id; the accept item is handled by LineAddFragment.onOptionsItemSelected,
        // which gets menu events because it calls setHasOptionsMenu.
        Log.v(getClass().getName(),"option menu id: "+id);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.stock_request_line_add, menu);
        return true;
    }

    /**
     * Holds the form and the article checks; its views and helpers are set in onCreateView and
     * then used by every listener and by saveLine.
     */
    public static class LineAddFragment extends Fragment implements ArticleSelectionListener {

        EditText itemCodeInput;

        EditText descriptionInput;

        EditText priceInput;

        EditText quantityInput;

        EditText noteInput;

        /**
         * Application amount format, used to show the article's effective price after the currency
         * code.
         */
        DecimalFormat priceFormat;

        AppDatabase dataManager;

        iReapApplication app;

        public LineAddFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_sr_line_add, container, false);
            // Without this the action_sr_line_add_accept item would not reach this fragment's
            // onOptionsItemSelected.
            setHasOptionsMenu(true);

            dataManager = AppDatabase.getInstance(getActivity());

            app = (iReapApplication) getActivity().getApplication();
            priceFormat = app.getAmountFormat();

            itemCodeInput = (EditText) rootView.findViewById(R.id.form_edit_srline_itemcode);
            descriptionInput = (EditText) rootView.findViewById(R.id.form_edit_srline_description);
            priceInput = (EditText) rootView.findViewById(R.id.form_edit_srline_price);
            quantityInput = (EditText) rootView.findViewById(R.id.form_edit_srline_quantity);
            noteInput = (EditText) rootView.findViewById(R.id.form_edit_srline_note);

            Button scanButton = (Button) rootView.findViewById(R.id.button_srline_scan);
            scanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Built with the activity, so the scan result comes back through
                    // StockRequestLineAddActivity.onActivityResult, which forwards it to this
                    // fragment.
                    IntentIntegrator integrator = new IntentIntegrator(getActivity());


                    integrator.setOrientationLocked(false);

                    integrator.setCaptureActivity(CustomScannerActivity.class);
                    integrator.initiateScan();

                }
            });

            Button chooseButton = (Button) rootView.findViewById(R.id.button_srline_choose);
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog calls back onArticleSelected on this fragment when the user picks
                    // an article.
                    ArticleListDialog articleListDialog = new ArticleListDialog(getActivity(),
                            app, false, true, LineAddFragment.this);
                    articleListDialog.show();
                }
            });

            Button saveButton = (Button) rootView.findViewById(R.id.button_srline_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLine();
                }
            });

            itemCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    // Only the Done key triggers the lookup; any other editor action passes
                    // through untouched.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {

                        String code = textView.getText().toString();
                        Article article = dataManager.articleDao.findByItemCode(code);

                        // Each failure shows its message on the field and clears the text, so the
                        // rejected code is not kept in the form.
                        if (article == null) {
                            String message = getString(R.string.error_article_notfound);

                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                            itemCodeInput.requestFocus();
                        }
                        else if (article.isDeleted()) {
                            String message = getString(R.string.error_article_deleted);

                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                            itemCodeInput.requestFocus();
                        }
                        else if (article.isNonStock()) {
                            String message = getString(R.string.error_nonstock_invtrx);

                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                            itemCodeInput.requestFocus();
                        }
                        else {
                            itemCodeInput.setError(null);
                            descriptionInput.setText(article.getDescription());
                            priceInput.setText(app.getCurrencyCode()+" "+priceFormat.format(article.getEffectivePrice()));
                            quantityInput.setText("1");
                            // Focus stays on the item code here, while the focus-loss handler
                            // below moves it to the quantity field instead.
                            itemCodeInput.requestFocus();
                        }

                    }

                    // Returning false leaves the default handling of the action, such as hiding
                    // the keyboard, in place.
                    return false;
                }
            });

            itemCodeInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean b) {
                    // Runs only when the field loses focus, so leaving it validates whatever was
                    // typed, with the same three rejections as the Done handler.
                    if (!b) {
                        String code = ((EditText)view).getText().toString();
                        Article article = dataManager.articleDao.findByItemCode(code);

                        if (article == null) {
                            String message = getString(R.string.error_article_notfound);
                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                        }
                        else if (article.isDeleted()) {
                            String message = getString(R.string.error_article_deleted);

                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                        }
                        else if (article.isNonStock()) {
                            String message = getString(R.string.error_nonstock_invtrx);

                            itemCodeInput.setError(message);
                            itemCodeInput.setText("");
                        }
                        else {
                            itemCodeInput.setError(null);
                            descriptionInput.setText(article.getDescription());
                            priceInput.setText(app.getCurrencyCode()+" "+priceFormat.format(article.getEffectivePrice()));
                            quantityInput.setText("1");
                            quantityInput.requestFocus();
                        }
                    }
                }
            });

            itemCodeInput.requestFocus();

            return rootView;
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            // The menu accept item and the save button both lead to the same saveLine.
            if (id == R.id.action_sr_line_add_accept) {
                saveLine();
            }

            return super.onOptionsItemSelected(item);
        }

        /**
         * Validates the text now in itemCodeInput rather than relying on the filled fields, since
         * it may have changed after the last lookup; the shown description and price are not read
         * back. Each failure opens a dialog whose button clears the code, and a valid line is
         * written into the shared StockRequest before navigating back.
         */
        private void saveLine() {
            iReapApplication app = (iReapApplication) getActivity().getApplication();
            // The request is shared through the application object, so StockRequestAddActivity
            // sees changes made here without any data in the intent.
            StockRequest stockRequest = app.getStockRequest();

            AppDatabase dataManager = AppDatabase.getInstance(getActivity());
            Article article = dataManager.articleDao.findByItemCode(itemCodeInput.getText().toString());

            if (article == null) {
                String message = getString(R.string.error_article_notfound);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(itemCodeInput.getText().toString());
                dialogBuilder.setMessage(message);

                dialogBuilder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    }
                });

                dialogBuilder.create().show();

            }
            else if (article.isDeleted()) {
                String message = getString(R.string.error_article_deleted);

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(itemCodeInput.getText().toString());
                dialogBuilder.setMessage(message);

                dialogBuilder.setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    }
                });

                dialogBuilder.create().show();
            }
            else if (article.isNonStock()) {
                String message = getString(R.string.error_nonstock_invtrx);
                AppUtils.showMessageWithButton(getActivity(), message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    }
                });
            }
            else {
                // Parsed as a double, so fractional quantities such as 2.5 are accepted.
                // An empty or non-numeric entry counts as zero and is stopped by the check below.
                double qty;
                try {
                    qty = Double.parseDouble(quantityInput.getText().toString());
                } catch (NumberFormatException e) {
                    qty = 0;
                }
                double price = article.getEffectivePrice();

                // Returns without touching the request and leaves the form as typed, so the user
                // can correct the quantity.
                if (qty == 0) {
                    String message = getResources().getString(R.string.error_zero_quantity);
                    DialogHelper.showError(message, getActivity());

                    return;
                }

                // Lines are merged per article here: when getIndexWithArticle finds the article,
                // its quantity grows instead of a second line being added.
                int itemIndex = stockRequest.getIndexWithArticle(article);
                if (itemIndex == -1) {
                    stockRequest.addLine(article, qty, noteInput.getText().toString());
                }
                else {
                    StockRequest.Line line = stockRequest.getLines().get(itemIndex);
                    // Example: a line holding 3 plus an entered 2.5 becomes 5.5. The note typed
                    // now is not stored in this case, and recalculate is called after the direct
                    // setQuantity.
                    line.setQuantity(line.getQuantity() + qty);

                    stockRequest.recalculate();
                }

                Intent addIntent = new Intent(getActivity(), StockRequestAddActivity.class);
                // If StockRequestAddActivity is already in the task, CLEAR_TOP finishes the
                // activities above it, this one included, so the back stack does not grow.
                addIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(addIntent);
            }
        }

        @Override
        public void onArticleSelected(Article article) {
            // Only the non-stock case is checked here; saveLine repeats the full check, deleted
            // articles included, before anything is saved.
            if (article.isNonStock()) {
                String message = getString(R.string.error_nonstock_invtrx);
                AppUtils.showMessage(getActivity(), message);
            }
            else {
                itemCodeInput.setError(null);
                // The code is written into itemCodeInput because saveLine reads only that field to
                // find the article.
                itemCodeInput.setText(article.getItemCode());
                descriptionInput.setText(article.getDescription());
                priceInput.setText(app.getCurrencyCode()+" "+priceFormat.format(article.getEffectivePrice()));
                quantityInput.setText("1");
                quantityInput.requestFocus();
            }
        }

        @Override
        public void onPartnerSelected(ArticlePartner articlePartner) {

        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent intent) {

            // Returns null when the request code is not the scanner's, so unrelated results are
            // ignored.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String contents = result.getContents();
                String format = result.getFormatName();

                // Contents are null when the scan was cancelled, which leaves the form as it was.
                if (contents != null) {
                    // The scanned code is shown first and cleared again below if no usable article
                    // matches it.
                    itemCodeInput.setText(contents);

                    Article article = dataManager.articleDao.findByItemCode(contents);

                    if (article == null) {
                        Log.v(getClass().getName(), "Barcode "+contents+" not found");

                        String error = getString(R.string.error_article_notfound);
                        itemCodeInput.setError(error);
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    } else if (article.isDeleted()) {
                        Log.v(getClass().getName(), "Barcode "+contents+" deleted");
                        String error = getString(R.string.error_article_deleted);
                        itemCodeInput.setError(error);
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    }
                    else if (article.isNonStock()) {
                        Log.v(getClass().getName(), "Article is non stock product");
                        String error = getString(R.string.error_nonstock_invtrx);
                        itemCodeInput.setError(error);
                        itemCodeInput.setText("");
                        itemCodeInput.requestFocus();
                    }
                    else {
                        itemCodeInput.setError(null);
                        descriptionInput.setText(article.getDescription());
                        priceInput.setText(app.getCurrencyCode()+" "+app.getAmountFormat().format(article.getEffectivePrice()));
                        quantityInput.setText("1");
                        itemCodeInput.requestFocus();
                    }
                }
            }
        }
    }
}
