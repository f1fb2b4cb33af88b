/*
 * Runs a screen that adds one line to a goods issue. The user names an article by typing its item
 * code, scanning a barcode or picking it from a list, and the screen then shows the article's
 * description, price and unit and presets the quantity to 1. The activity hosts a single fragment
 * under a fixed tag and passes scanner results on to it. Each input path looks the code up in
 * AppDatabase and rejects articles that are missing, deleted or non-stock. Saving adds a new line,
 * or adds the quantity to the line that already holds that article, then returns to
 * GoodIssueAddActivity.
 */
package com.rallalin.ireappro.issue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.rallalin.ireappro.model.GoodIssue;

import java.text.DecimalFormat;

import app.ui.AppDatabase;
import app.ui.AppUtils;
import app.ui.ArticleSelectionListener;
import app.ui.DialogHelper;

/**
 * Thin host activity: it holds the line fragment and relays activity results to it, and the
 * fragment does all the work.
 */
public class GoodIssueLineAddActivity extends Activity {

    /**
     * The fragment is added under this tag in onCreate and found by it in onActivityResult, so
     * both places must use the same value.
     */
    private static final String TAG_GI_LINE = "GI_LINE";

    /**
     * The scanner is started through an IntentIntegrator built on the activity, so its result
     * arrives here and not at the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);

        FragmentManager fm=getFragmentManager();
        // Finds the fragment by tag and passes the result on unchanged, so
        // IntentIntegrator.parseActivityResult can read it in the fragment.
        Fragment lineFragment = fm.findFragmentByTag(TAG_GI_LINE);
        lineFragment.onActivityResult(requestCode,resultCode,intent);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_good_issue_line_add);

        // The fragment is added only on first creation; on recreation the framework restores the
        // tagged fragment, and adding another here would stack a second copy in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new GoodIssueLineFragment(),TAG_GI_LINE)
                    .commit();
        }
    }

    /**
     * Only logs the item id and defers to the default handling; the accept item is handled in the
     * fragment, which turns on its options menu in onCreateView.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.v(getClass().getName(),"option menu id: " + id);

        return super.onOptionsItemSelected(item);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
       getMenuInflater().inflate(R.menu.good_issue_line_add, menu);
       return true;
    }
    /**
     * Holds the form and every lookup and save path. As a nested fragment it is public static with
     * an empty constructor, so the framework can recreate it after a configuration change.
     */
    public static class GoodIssueLineFragment extends Fragment implements ArticleSelectionListener {
        /**
         * The view fields are bound in onCreateView and stay null until that method has run.
         */
        EditText itemCodeEdit;
        EditText descriptionEdit;
        EditText priceEdit;
        EditText quantityEdit;
        EditText noteEdit;
        TextView uomText;

        /**
         * The database, application and amount format are cached in onCreateView for the listeners
         * and callbacks to use.
         */
        AppDatabase database;
        iReapApplication app;
        DecimalFormat priceFormat;
        public GoodIssueLineFragment() {
        }


        /**
         * Builds or merges a line from the current form. It looks the item code up again instead
         * of reusing earlier lookups, because the field may have been edited since then. The
         * checks run in a fixed order (not found, deleted, non-stock, zero quantity), and each
         * failed check leaves the issue unchanged.
         */
        private void saveLine(){
            double quantity;
            double price;
            Article m_article;

            // This local app hides the field of the same name; both come from
            // getActivity().getApplication().
            iReapApplication app = (iReapApplication) getActivity().getApplication();
            GoodIssue issue=app.getGoodIssue();
            AppDatabase localDB=AppDatabase.getInstance(getActivity());

            // The lookup key is the raw field text, with no trimming.
            m_article=localDB.articleDao.findByItemCode(itemCodeEdit.getText().toString());
            if (m_article==null){
                String messageText =getString(R.string.error_article_notfound);
                AlertDialog.Builder messageBox=new AlertDialog.Builder(getActivity());
                messageBox.setTitle(itemCodeEdit.getText().toString());
                messageBox.setMessage(messageText);
                messageBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing the dialog clears the code and unit so the user can enter
                        // another code, but description, price and quantity keep their old text.
                        itemCodeEdit.setText("");
                        uomText.setText("");
                        itemCodeEdit.requestFocus();
                    }
                });
                AlertDialog box=messageBox.create();
                box.show();

                return;
            }
            if (m_article.isDeleted()){
                String messageText =getString(R.string.error_article_deleted);
                AlertDialog.Builder messageBox=new AlertDialog.Builder(getActivity());
                messageBox.setTitle(itemCodeEdit.getText().toString());
                messageBox.setMessage(messageText);
                messageBox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemCodeEdit.setText("");
                        uomText.setText("");
                        itemCodeEdit.requestFocus();
                    }
                });
                AlertDialog box=messageBox.create();
                box.show();

                return;
            }
            // Non-stock articles are refused through AppUtils and not saved; the save logic sits
            // in the else branch.
            if (m_article.isNonStock()){
                String messageText = getString(R.string.error_nonstock_invtrx);
                AppUtils.showMessageWithButton(getActivity(),messageText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        itemCodeEdit.setText("");
                        uomText.setText("");
                        itemCodeEdit.requestFocus();
                    }
                });

            } else {

                // Example: "2.5" parses to 2.5, while "abc" or an empty field falls to 0 and is
                // then refused by the zero check.
                try {
                    quantity=Double.parseDouble(quantityEdit.getText().toString());
                } catch (NumberFormatException e) {
                    // An empty or non-numeric quantity is treated as zero.
                    quantity=0;
                }
                // The stored price is always the article's effective price; the price field is
                // only filled for display and is never read back.
                price=m_article.getEffectivePrice();
                // Only a quantity of exactly zero is refused here.
                if (quantity==0) {
                    String errorMessage=getResources().getString(R.string.error_zero_quantity);
                    DialogHelper.showMessage(errorMessage,getActivity());
                    return;
                }

                // The index is -1 when no line holds this article yet. Otherwise the quantity is
                // merged: with 2 already on the line, adding 3 gives 5, and the existing line
                // keeps its own price, cost and note.
                int lineIndex=issue.getIndexWithArticle(m_article);
                if (lineIndex==-1){
                    issue.addLine(m_article, quantity, price, m_article.getCost(), noteEdit.getText().toString());
                } else {
                    GoodIssue.Line line=issue.getLines().get(lineIndex);
                    line.setQuantity(line.getQuantity() + quantity);
                    // recalculate is called after the line's quantity is changed directly; the
                    // addLine branch does not call it here.
                    issue.recalculate();
                }
                // With FLAG_ACTIVITY_CLEAR_TOP, if GoodIssueAddActivity is already in the task,
                // the activities above it (this one among them) are finished and it comes back to
                // the front.
                Intent intent = new Intent(getActivity(), GoodIssueAddActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }

        }
        /**
         * Called by ArticleListDialog when the user picks an article. Unlike the typed and scanned
         * paths, it checks only the non-stock flag and not the deleted flag.
         */
        @Override
        public void onArticleSelected(Article article) {
            if (article.isNonStock()){
                AppUtils.showMessage(getActivity(),getString(R.string.error_nonstock_invtrx));
            } else {
                itemCodeEdit.setError(null);
                itemCodeEdit.setText(article.getItemCode());
                descriptionEdit.setText(article.getDescription());
                // Shows the price as the currency code, a space, then the amount in the
                // application's amount format.
                priceEdit.setText(app.getCurrencyCode() + " " + priceFormat.format(article.getEffectivePrice()));
                quantityEdit.setText("1");
                // The unit is shown in parentheses only when it is non-null and non-empty;
                // otherwise the label is cleared so an earlier article's unit does not stay on
                // screen.
                if ((article.getUom()!=null) && (!article.getUom().isEmpty())) {
                    uomText.setText("(" + article.getUom() + ")");
                } else {
                    uomText.setText("");
                }
                // After a pick, focus moves to quantity, which has been preset to 1.
                quantityEdit.requestFocus();
            }

        }
        /**
         * Left empty on purpose; only the article callback matters on this screen.
         */
        @Override
        public void onPartnerSelected(ArticlePartner partner) {

        }
        /**
         * Gets the result relayed by the host activity. parseActivityResult returns null for
         * request codes the scanner did not use, and getContents is null when the scan was
         * cancelled, so both cases leave the form as it is.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data){
            Article m_article;

            IntentResult result=IntentIntegrator.parseActivityResult(requestCode,resultCode,data);
            if (result != null) {
                String barcode = result.getContents();
                String format = result.getFormatName();
                if (barcode != null) {
                    // The scanned code goes into the field before the lookup and is cleared again
                    // if the lookup fails, so the error shows on an empty item code field.
                    itemCodeEdit.setText(barcode);

                    m_article = database.articleDao.findByItemCode(barcode);
                    if (m_article == null) {
                        Log.v(this.getClass().getName(), "Barcode " + barcode + " not found");
                        String messageText = getString(R.string.error_article_notfound);
                        itemCodeEdit.setError(messageText);
                        itemCodeEdit.setText("");
                        uomText.setText("");
                        itemCodeEdit.requestFocus();
                    } else {
                        if (m_article.isDeleted()) {
                            Log.v(this.getClass().getName(), "Barcode " + barcode + " deleted");
                            String messageText = getString(R.string.error_article_deleted);
                            itemCodeEdit.setError(messageText);
                            itemCodeEdit.setText("");
                            uomText.setText("");
                            itemCodeEdit.requestFocus();
                        } else {
                            // A non-stock article is refused with the same error marking as the
                            // other failures, and the method returns early.
                            if (m_article.isNonStock()){
                                Log.v(getClass().getName(), "Article is non stock product");
                                String messageText = getString(R.string.error_nonstock_invtrx);
                                itemCodeEdit.setError(messageText);
                                itemCodeEdit.setText("");
                                uomText.setText("");
                                itemCodeEdit.requestFocus();
                                return;
                            }
                            itemCodeEdit.setError(null);
                            descriptionEdit.setText(m_article.getDescription());
                            // Formats the price with app.getAmountFormat() called here, while the
                            // other paths use the cached priceFormat.
                            priceEdit.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(m_article.getEffectivePrice()));
                            quantityEdit.setText("1");
                            if ((m_article.getUom()!=null) && (!m_article.getUom().isEmpty())) {
                                uomText.setText("(" + m_article.getUom() + ")");
                            } else {
                                uomText.setText("");
                            }

                            // On a successful scan, focus stays on the item code field, unlike the
                            // list pick and focus-loss paths, which move it to quantity.
                            itemCodeEdit.requestFocus();
                        }
                    }
                }
            }

        }
        /**
         * Inflates the form, caches the database, application and amount format, and wires four
         * ways in: scan, choose from list, keyboard Done and leaving the code field. The last two
         * run the same lookup and validation.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_gi_line_add, container, false);

            // This lets the fragment's onOptionsItemSelected receive the accept item from the menu
            // the host activity inflates.
            setHasOptionsMenu(true);
            database=AppDatabase.getInstance(getActivity());
            app=(iReapApplication)getActivity().getApplication();
            priceFormat=app.getAmountFormat();

            itemCodeEdit=(EditText)rootView.findViewById(R.id.form_edit_giline_itemcode);
            descriptionEdit=(EditText)rootView.findViewById(R.id.form_edit_giline_description);
            priceEdit=(EditText)rootView.findViewById(R.id.form_edit_giline_price);
            quantityEdit = (EditText) rootView.findViewById(R.id.form_edit_giline_quantity);
            noteEdit=(EditText)rootView.findViewById(R.id.form_edit_giline_note);
            uomText=(TextView)rootView.findViewById(R.id.form_edit_giline_text_uom);

            Button scanner=(Button)rootView.findViewById(R.id.button_giline_scan);
            scanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The integrator is built with the activity and not the fragment, which is why
                    // the host must relay onActivityResult.
                    IntentIntegrator integrator=new IntentIntegrator(getActivity());
                    integrator.setOrientationLocked(false);
                    integrator.setCaptureActivity(CustomScannerActivity.class);
                    integrator.initiateScan();
                }
            });

            Button chooseButton=(Button)rootView.findViewById(R.id.button_giline_choose);
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes this fragment as the selection listener, so a pick arrives in
                    // onArticleSelected.
                    ArticleListDialog m_picker=new ArticleListDialog(getActivity(),app,false,true,GoodIssueLineFragment.this);
                    m_picker.show();
                }
            });

            Button acceptButton=(Button)rootView.findViewById(R.id.button_giline_save);
            acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    saveLine();
                }
            });
            // Runs the lookup when the keyboard's Done action fires. It always returns false, so
            // the editor also applies its default handling of the action.
            itemCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    Article m_article;
                    // Any other editor action is ignored and falls through to return false.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        String barcode = v.getText().toString();

                        m_article = database.articleDao.findByItemCode(barcode);
                        if (m_article == null) {
                            String message = getString(R.string.error_article_notfound);
                            itemCodeEdit.setError(message);
                            itemCodeEdit.setText("");
                            uomText.setText("");
                            itemCodeEdit.requestFocus();
                        } else {
                            if (m_article.isDeleted()) {
                                String message = getString(R.string.error_article_deleted);
                                itemCodeEdit.setError(message);
                                itemCodeEdit.setText("");
                                uomText.setText("");
                                itemCodeEdit.requestFocus();
                            } else {
                                if (m_article.isNonStock()){
                                    String messageText = getString(R.string.error_nonstock_invtrx);
                                    itemCodeEdit.setError(messageText);
                                    itemCodeEdit.setText("");
                                    uomText.setText("");
                                    itemCodeEdit.requestFocus();
                                    // Returns false, the same value as the normal path, after
                                    // marking the field with the non-stock error.
                                    return false;
                                }

                                itemCodeEdit.setError(null);
                                descriptionEdit.setText(m_article.getDescription());
                                priceEdit.setText(app.getCurrencyCode() + " " + priceFormat.format(m_article.getEffectivePrice()));
                                quantityEdit.setText("1");
                                if ((m_article.getUom()!=null) && (!m_article.getUom().isEmpty())) {
                                    uomText.setText("(" + m_article.getUom() + ")");
                                } else {
                                    uomText.setText("");
                                }
                                // Focus stays on the item code field after a successful Done
                                // lookup.
                                itemCodeEdit.requestFocus();

                            }
                        }
                    }
                    return false;
                }

            });

            // Checks the code again when the field loses focus, so typing a code and tapping
            // elsewhere fills the form as well. On failure it sets an error and clears the field;
            // on success it moves focus to quantity.
            itemCodeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    Article m_article;
                    String messageText;
                    // Only the moment focus is lost triggers the lookup; gaining focus does
                    // nothing.
                    if (!hasFocus) {
                        EditText m_textField=(EditText)view;
                        // The text is read from the view passed in, which is the item code field
                        // this listener is attached to.
                        final String barcode = m_textField.getText().toString();

                        m_article = database.articleDao.findByItemCode(barcode);
                        if (m_article == null) {
                            messageText = getString(R.string.error_article_notfound);
                            itemCodeEdit.setError(messageText);
                            itemCodeEdit.setText("");
                            uomText.setText("");
                        } else {
                            if (m_article.isDeleted()){
                                messageText=getString(R.string.error_article_deleted);
                                itemCodeEdit.setError(messageText);
                                itemCodeEdit.setText("");
                                uomText.setText("");
                            } else {
                                if (m_article.isNonStock()){
                                    messageText = getString(R.string.error_nonstock_invtrx);
                                    itemCodeEdit.setError(messageText);
                                    itemCodeEdit.setText("");
                                    uomText.setText("");
                                    return;
                                }
                                itemCodeEdit.setError(null);
                                descriptionEdit.setText(m_article.getDescription());
                                priceEdit.setText(app.getCurrencyCode() + " " + priceFormat.format(m_article.getEffectivePrice()));
                                quantityEdit.setText("1");
                                if ((m_article.getUom()!=null) && (!m_article.getUom().isEmpty())) {
                                    uomText.setText("(" + m_article.getUom() + ")");
                                } else {
                                    uomText.setText("");
                                }
                                quantityEdit.requestFocus();
                            }
                        }
                    }

                }
            });
            // Focus starts on the item code so the user can type or scan straight away.
            itemCodeEdit.requestFocus();
            return rootView;
        }
        /**
         * The accept menu item runs the same saveLine as the save button, then falls through to
         * the default handling.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id==R.id.action_gi_line_add_accept){
                saveLine();

            }


            return super.onOptionsItemSelected(item);
        }
    }
}
