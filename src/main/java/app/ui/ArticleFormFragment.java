/*
 * Runs a form for creating or editing one article record and turns its inputs into an Article.
 * onCreateView binds the widgets, loads categories from AppDatabase into the spinner, and sets the
 * cost field by costing method and permission. It also wires the tutorial hooks that call the
 * host's Callback. onResume then picks the article: the application's selected article in update
 * mode, or a fresh Article in new mode. fillFormFromArticle copies the model into the widgets, and
 * getValidatedArticle runs validateForm and then fillArticleFromForm before returning that same
 * instance. The categories list and the spinner adapter are always rebuilt together, because
 * spinner positions are used directly as indices into the list.
 */
package app.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.rallalin.ireappro.CustomScannerActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import app.callback.Callback;
import app.ui.category.AddCategoryDialog;
import app.ui.category.CategoryAddedListener;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Serves as the click listener only for the scan button, which is wired only in new mode. It is
 * passed to AddCategoryDialog as the CategoryAddedListener, so a saved category comes back through
 * onCategoryAdded.
 */
public class ArticleFormFragment
        extends Fragment
        implements View.OnClickListener, CategoryAddedListener {
    /**
     * Holds the host activity, cast in onAttach and set to null in onDetach. It is used only for
     * notifyUpdate calls in tutorial mode.
     */
    private Callback listener;
    /**
     * Holds the instance the form edits. onResume replaces it on every resume, and
     * getValidatedArticle returns this object itself rather than a new one.
     */
    private Article article;
    private iReapApplication app;
    /**
     * Set in onCreateView. Later onCategoryAdded, the non-stock listener and the permission check
     * all read it, so none of them may run before the view is created.
     */
    AppDatabase dataStore;

    /**
     * Values stored under the "mode" argument key by newInstance and read back in onCreateView.
     */
    private static final int MODE_NEW = 0;
    private static final int MODE_UPDATE = 1;

    /**
     * Starts as MODE_NEW, but onCreateView always overwrites it from the fragment arguments.
     */
    int mode = MODE_NEW;

    EditText barcodeInput, descriptionInput, minStockInput;
    TextView currencyLabel, promoCurrencyLabel, costCurrencyLabel, wholesaleCurrencyLabel, wholesalePromoCurrencyLabel;
    EditText priceInput;
    EditText promoInput;
    TextView qtyInput;
    /**
     * Twenty-nine frames bound by bindViews and switched together by showNavFrames and
     * hideNavFrames. They stay null until bindViews runs.
     */
    private FrameLayout navFrame1, navFrame2, navFrame3, navFrame4, navFrame5,navFrame6,navFrame7,navFrame8,navFrame9,navFrame10
            ,navFrame11,navFrame12,navFrame13,navFrame14,navFrame15,navFrame16,navFrame17,navFrame18,navFrame19,navFrame20
            ,navFrame21,navFrame22,navFrame23,navFrame24,navFrame25,navFrame26, navFrame27,navFrame28,navFrame29;

    EditText wholesaleInput;
    EditText wholesalePromoInput;
    EditText costInput;
    EditText noteInput;
    Spinner categorySpinner;
    private List<Category> categories;
    /**
     * Configured in fillFormFromArticle with grouping off and the app amount format's fraction
     * digits. The non-stock listener also formats with it, so before any fill it still has
     * DecimalFormat's default locale pattern.
     */
    private DecimalFormat priceFormat = new DecimalFormat();
    CheckBox nonStockCheck, unsellableCheck;
    LinearLayout costLabelLayout, costFieldLayout;
    CheckBox openSellingPriceCheck;

    /**
     * Holds the id of a just-added category until onResume selects it. The value -1 means nothing
     * is pending.
     */
    private int pendingCategoryId = -1;


    /**
     * The spinner labels, in the order of the category list.
     */
    private static List<String> categoryNames(List<Category> categories) {
        // Index i of the result is the name of category i, which keeps spinner position i in step
        // with categories.get(i).
        List<String> names = new java.util.ArrayList<String>();
        for (Category category : categories) {
            names.add(category.getName());
        }
        return names;
    }

    /**
     * Each layout is null-checked, since findViewById returns null when the inflated layout lacks
     * that id.
     */
    private void hideCostLayouts() {
        if (costFieldLayout != null)
            costFieldLayout.setVisibility(View.GONE);
        if (costLabelLayout != null)
            costLabelLayout.setVisibility(View.GONE);
    }

    /**
     * Must run before showNavFrames or hideNavFrames, because those dereference every frame
     * without a null check. onCreateView calls this just before hideNavFrames for that reason.
     */
    private void bindViews(View container) {
        navFrame1 = (FrameLayout) container.findViewById(R.id.nav_1);
        navFrame2 = (FrameLayout) container.findViewById(R.id.nav_2);
        navFrame3 = (FrameLayout) container.findViewById(R.id.nav_3);
        navFrame4 = (FrameLayout) container.findViewById(R.id.nav_4);
        navFrame5 = (FrameLayout) container.findViewById(R.id.nav_5);
        navFrame6 = (FrameLayout) container.findViewById(R.id.nav_6);
        navFrame7 = (FrameLayout) container.findViewById(R.id.nav_7);
        navFrame8 = (FrameLayout) container.findViewById(R.id.nav_8);
        navFrame9 = (FrameLayout) container.findViewById(R.id.nav_9);
        navFrame10 = (FrameLayout) container.findViewById(R.id.nav_10);
        navFrame11 = (FrameLayout) container.findViewById(R.id.nav_11);
        navFrame12 = (FrameLayout) container.findViewById(R.id.nav_12);
        navFrame13 = (FrameLayout) container.findViewById(R.id.nav_13);
        navFrame14 = (FrameLayout) container.findViewById(R.id.nav_14);
        navFrame15 = (FrameLayout) container.findViewById(R.id.nav_15);
        navFrame16 = (FrameLayout) container.findViewById(R.id.nav_16);
        navFrame17 = (FrameLayout) container.findViewById(R.id.nav_17);
        navFrame18 = (FrameLayout) container.findViewById(R.id.nav_18);
        navFrame19 = (FrameLayout) container.findViewById(R.id.nav_19);
        navFrame20 = (FrameLayout) container.findViewById(R.id.nav_20);
        navFrame21 = (FrameLayout) container.findViewById(R.id.nav_21);
        navFrame22 = (FrameLayout) container.findViewById(R.id.nav_22);
        navFrame23 = (FrameLayout) container.findViewById(R.id.nav_23);
        navFrame24 = (FrameLayout) container.findViewById(R.id.nav_24);
        navFrame25 = (FrameLayout) container.findViewById(R.id.nav_25);
        navFrame26 = (FrameLayout) container.findViewById(R.id.nav_26);

        navFrame27 = (FrameLayout) container.findViewById(R.id.nav_27);
        navFrame28 = (FrameLayout) container.findViewById(R.id.nav_28);
        navFrame29 = (FrameLayout) container.findViewById(R.id.nav_29);
    }


    /**
     * Stores the mode in the fragment arguments so it survives recreation. onCreateView calls
     * getInt on getArguments() without a check, so the fragment needs arguments set like this.
     */
    public static ArticleFormFragment newInstance(int mode) {
        ArticleFormFragment fragment = new ArticleFormFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from startNewArticle, and only in tutorial mode.
     */
    private void showNavFrames() {
        navFrame1.setVisibility(View.VISIBLE);
        navFrame2.setVisibility(View.VISIBLE);
        navFrame3.setVisibility(View.VISIBLE);
        navFrame4.setVisibility(View.VISIBLE);
        navFrame5.setVisibility(View.VISIBLE);

        navFrame6.setVisibility(View.VISIBLE);
        navFrame7.setVisibility(View.VISIBLE);
        navFrame8.setVisibility(View.VISIBLE);
        navFrame9.setVisibility(View.VISIBLE);
        navFrame10.setVisibility(View.VISIBLE);

        navFrame11.setVisibility(View.VISIBLE);
        navFrame12.setVisibility(View.VISIBLE);
        navFrame13.setVisibility(View.VISIBLE);
        navFrame14.setVisibility(View.VISIBLE);
        navFrame15.setVisibility(View.VISIBLE);

        navFrame16.setVisibility(View.VISIBLE);
        navFrame17.setVisibility(View.VISIBLE);
        navFrame18.setVisibility(View.VISIBLE);
        navFrame19.setVisibility(View.VISIBLE);
        navFrame20.setVisibility(View.VISIBLE);

        navFrame21.setVisibility(View.VISIBLE);
        navFrame22.setVisibility(View.VISIBLE);
        navFrame23.setVisibility(View.VISIBLE);
        navFrame24.setVisibility(View.VISIBLE);
        navFrame25.setVisibility(View.VISIBLE);

        navFrame26.setVisibility(View.VISIBLE);
        navFrame27.setVisibility(View.VISIBLE);
        navFrame28.setVisibility(View.VISIBLE);
        navFrame29.setVisibility(View.VISIBLE);


    }

    /**
     * All frames are hidden at once. In tutorial mode a delayed pass then brings most of them
     * back.
     */
    private void hideNavFrames() {

        navFrame1.setVisibility(View.GONE);
        navFrame2.setVisibility(View.GONE);
        navFrame3.setVisibility(View.GONE);
        navFrame4.setVisibility(View.GONE);
        navFrame5.setVisibility(View.GONE);

        navFrame6.setVisibility(View.GONE);
        navFrame7.setVisibility(View.GONE);
        navFrame8.setVisibility(View.GONE);
        navFrame9.setVisibility(View.GONE);
        navFrame10.setVisibility(View.GONE);

        navFrame11.setVisibility(View.GONE);
        navFrame12.setVisibility(View.GONE);
        navFrame13.setVisibility(View.GONE);
        navFrame14.setVisibility(View.GONE);
        navFrame15.setVisibility(View.GONE);

        navFrame16.setVisibility(View.GONE);
        navFrame17.setVisibility(View.GONE);
        navFrame18.setVisibility(View.GONE);
        navFrame19.setVisibility(View.GONE);
        navFrame20.setVisibility(View.GONE);

        navFrame21.setVisibility(View.GONE);
        navFrame22.setVisibility(View.GONE);
        navFrame23.setVisibility(View.GONE);
        navFrame24.setVisibility(View.GONE);
        navFrame25.setVisibility(View.GONE);

        navFrame26.setVisibility(View.GONE);
        navFrame27.setVisibility(View.GONE);
        navFrame28.setVisibility(View.GONE);
        navFrame29.setVisibility(View.GONE);

        if(app.isTutorialMode()) {
            // after a delay, reveal only the frames the tutorial keeps visible
            Handler handler = new Handler();
            // Runs 1000 ms later on the Handler's thread, the main thread when called from
            // onCreateView. Frames 3 to 8 stay hidden and all the others become visible.
            handler.postDelayed(new Runnable() {
                public void run() {
                    navFrame1.setVisibility(View.VISIBLE);
                    navFrame2.setVisibility(View.VISIBLE);
                    navFrame3.setVisibility(View.GONE);
                    navFrame4.setVisibility(View.GONE);
                    navFrame5.setVisibility(View.GONE);

                    navFrame6.setVisibility(View.GONE);
                    navFrame7.setVisibility(View.GONE);
                    navFrame8.setVisibility(View.GONE);
                    navFrame9.setVisibility(View.VISIBLE);
                    navFrame10.setVisibility(View.VISIBLE);

                    navFrame11.setVisibility(View.VISIBLE);
                    navFrame12.setVisibility(View.VISIBLE);
                    navFrame13.setVisibility(View.VISIBLE);
                    navFrame14.setVisibility(View.VISIBLE);
                    navFrame15.setVisibility(View.VISIBLE);

                    navFrame16.setVisibility(View.VISIBLE);
                    navFrame17.setVisibility(View.VISIBLE);
                    navFrame18.setVisibility(View.VISIBLE);
                    navFrame19.setVisibility(View.VISIBLE);
                    navFrame20.setVisibility(View.VISIBLE);

                    navFrame21.setVisibility(View.VISIBLE);
                    navFrame22.setVisibility(View.VISIBLE);
                    navFrame23.setVisibility(View.VISIBLE);
                    navFrame24.setVisibility(View.VISIBLE);
                    navFrame25.setVisibility(View.VISIBLE);

                    navFrame26.setVisibility(View.VISIBLE);
                    navFrame27.setVisibility(View.VISIBLE);
                    navFrame28.setVisibility(View.VISIBLE);
                    navFrame29.setVisibility(View.VISIBLE);


                }
            }, 1000);
        }


    }

    private void showCostLayouts() {
        if (costFieldLayout != null)
            costFieldLayout.setVisibility(View.VISIBLE);
        if (costLabelLayout != null)
            costLabelLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Returns null when validateForm fails, after it has shown a toast. Otherwise it returns the
     * field article after copying the form into it. A field that fails to parse during the copy is
     * only logged, so that property keeps its previous value.
     */
    public Article getValidatedArticle() {
        if (validateForm() == false)
            return null;

        fillArticleFromForm();

        return article;
    }

    /**
     * Each numeric field is normalized with ApiUrls.normalizeNumber and parsed in its own try. One
     * unparsable field therefore leaves only its own property unchanged and does not stop the
     * fields after it. The currency always comes from the application, not from the form.
     */
    public void fillArticleFromForm() {
        article.setItemCode(barcodeInput.getText().toString());
        article.setDescription(descriptionInput.getText().toString());
        article.setCurrency(app.getCurrencyCode());
        try {
            String priceStr = ApiUrls.normalizeNumber(priceInput.getText().toString());
            double price = app.parseMoney(priceStr);
            article.setNormalPrice(price);
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed converting price: " + priceInput.getText().toString());
        }
        try {
            String promoStr = ApiUrls.normalizeNumber(promoInput.getText().toString());
            double promoPrice = app.parseMoney(promoStr);
            article.setPromoPrice(promoPrice);
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed converting promo: " + promoInput.getText().toString());
        }
        try {
            String wholesaleStr = ApiUrls.normalizeNumber(wholesaleInput.getText().toString());
            double wholesalePrice = app.parseMoney(wholesaleStr);
            article.setWholesalePrice(wholesalePrice);
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed converting wholesaleprice: " + wholesaleInput.getText().toString());
        }
        try {
            String wholesaleStr = ApiUrls.normalizeNumber(wholesalePromoInput.getText().toString());
            double wholesalePromoPrice = app.parseMoney(wholesaleStr);
            article.setWholesalePromoPrice(wholesalePromoPrice);
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed converting wholesalepromoprice: " + wholesalePromoInput.getText().toString());
        }
        // Uses the spinner position directly as a list index, so it relies on validateForm having
        // already rejected an empty categories list.
        int position = categorySpinner.getSelectedItemPosition();
        article.setCategory(categories.get(position));
        article.setNote(noteInput.getText().toString());
        // Tax is parsed with Double.parseDouble and is not normalized like the money fields. If that
        // fails, the locale format used to display it is tried. On failure a toast is shown and the
        // old tax is kept.
        String taxtStr = taxInput.getText().toString();
        try {
            double taxValue;
            try {
                // For example, "7.5" parses here to 7.5. Text like "7,5" under a comma-decimal
                // default locale throws and falls through to the DecimalFormat parse, which gives
                // 7.5.
                taxValue = Double.parseDouble(taxtStr);
            } catch (NumberFormatException nfe) {
                taxValue = new DecimalFormat().parse(taxtStr).doubleValue();
            }
            article.setTax(taxValue);
        } catch (Exception e) {
           Toast.makeText(getActivity(), "Error parsing tax value", Toast.LENGTH_LONG).show();
        }
        try {
            String costStr = ApiUrls.normalizeNumber(costInput.getText().toString());
            double cost = app.parseMoney(costStr);
            article.setCost(cost);
        } catch (Exception e) {
            // A cost parse failure is logged at verbose level, unlike the other fields, which log
            // as errors.
            Log.v(getClass().getName(), "failed converting cost: " + costInput.getText().toString());
        }
        article.setUom(uomInput.getText().toString());

        if(nonStockCheck.isChecked())
            article.setNonStock(true);
        else
            article.setNonStock(false);

        if(unsellableCheck.isChecked())
            article.setUnsellable(true);
        else
            article.setUnsellable(false);

        article.setOpenSellingPrice(openSellingPriceCheck.isChecked());

        // Minimum stock goes through app.parseQuantity rather than parseMoney, matching the
        // quantity format that fillFormFromArticle uses to display it.
        try {
            String minStockStr = ApiUrls.normalizeNumber(String.valueOf(minStockInput.getText()));
            double minStock = app.parseQuantity(minStockStr);
            article.setMinStock(minStock);
        } catch (Exception e) {
            Log.e(getClass().getName(), "failed converting min stock: " + minStockInput.getText());
        }

    }

    /**
     * Bound in onCreateView with the other inputs. uomInput is read as plain text with no parsing.
     */
    EditText taxInput;
    TextView uomInput;

    /**
     * Does nothing when article is null. priceFormat is set up here before any money field is
     * written. For example, with two fraction digits and a dot decimal mark, 1500 shows as
     * "1500.00" and not "1,500.00", because grouping is turned off.
     */
    public void fillFormFromArticle() {
        if (article == null)
            return;

        barcodeInput.setText(article.getItemCode());
        descriptionInput.setText(article.getDescription());
        priceFormat.setGroupingUsed(false);
        priceFormat.setMaximumFractionDigits(app.getAmountFormat().getMaximumFractionDigits());
        priceFormat.setMinimumFractionDigits(app.getAmountFormat().getMinimumFractionDigits());

        priceInput.setText(priceFormat.format(article.getNormalPrice()));
        promoInput.setText(priceFormat.format(article.getPromoPrice()));
        wholesaleInput.setText(priceFormat.format(article.getWholesalePrice()));
        wholesalePromoInput.setText(priceFormat.format(article.getWholesalePromoPrice()));
        noteInput.setText(article.getNote());
        //set category
        int position = 0;
        // Looks up the article's category by id and falls back to position 0 when no id matches.
        // article.getCategory() must not be null here.
        for (int i = 0; i < categories.size(); i++) {
            Category category = categories.get(i);
            if (category.getId() == article.getCategory().getId()) {
                position = i;
                break;
            }
        }

        categorySpinner.setSelection(position);

        // For sets the cost box shows getPackageCost, and for other articles getCost.
        if(article.isSets())
            costInput.setText(priceFormat.format(article.getPackageCost()));
        else
            costInput.setText(priceFormat.format(article.getCost()));

        // A default-pattern DecimalFormat prints no trailing decimal mark and at most three
        // fraction digits. For example, 10.0 shows as "10" and 7.5 as "7.5".
        DecimalFormat taxformat = new DecimalFormat();
        taxformat.setDecimalSeparatorAlwaysShown(false);
        taxInput.setText(taxformat.format(article.getTax()));

        uomInput.setText(article.getUom());

        if(article.isNonStock())
            nonStockCheck.setChecked(true);
        else
            nonStockCheck.setChecked(false);

        if(article.isUnsellable())
            unsellableCheck.setChecked(true);
        else
            unsellableCheck.setChecked(false);

        openSellingPriceCheck.setChecked(article.isOpenSellingPrice());

        // Quantity is display-only: fillArticleFromForm never reads qtyInput back.
        qtyInput.setText(app.getQuantityFormat().format(article.getQuantity()));

        minStockInput.setText(app.getQuantityFormat().format(article.getMinStock()));
    }

    /**
     * Replaces the edited instance before clearing, so text typed for an earlier article cannot
     * reach the new one through fillArticleFromForm.
     */
    public void startNewArticle() {
        article = new Article();
        clearForm();
        if(app.isTutorialMode()){
            showNavFrames();
        }
    }

    /**
     * Resets text and checkboxes, and sets tax, quantity and minimum stock to "0". The category
     * spinner keeps its current selection.
     */
    public void clearForm() {
        barcodeInput.setText("");
        descriptionInput.setText("");
        noteInput.setText("");
        priceInput.setText("");
        promoInput.setText("");
        wholesaleInput.setText("");
        wholesalePromoInput.setText("");
        costInput.setText("");
        uomInput.setText("");

        // Tax goes back to "0", so the first parse in fillArticleFromForm succeeds when the user
        // leaves it alone.
        taxInput.setText("0");
        barcodeInput.requestFocus();
        nonStockCheck.setChecked(false);
        unsellableCheck.setChecked(false);
        openSellingPriceCheck.setChecked(false);
        qtyInput.setText("0");
        minStockInput.setText("0");
    }

    /**
     * Checks description, then price, then categories, and the first empty one shows its toast and
     * returns false. Only emptiness is tested, so a non-numeric price passes here and is caught
     * only as a logged parse failure later.
     */
    public boolean validateForm() {
        if (descriptionInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_empty_description), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (priceInput.getText().toString().isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_empty_price), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (categories.isEmpty()) {
            Toast.makeText(getActivity(), getResources().getString(R.string.error_empty_category), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onCategoryAdded(Category category) {
        categories = dataStore.categoryDao.findAll();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryNames(categories));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        // Applied and cleared by the next onResume.
        pendingCategoryId = category.getId();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor prefsEdit = prefs.edit();
        // The preference flag makes the analytics event fire only on the first category added
        // while the app's default preferences keep that flag.
        boolean created = prefs.getBoolean("make_a_category", false);
        if(created == false) {
            prefsEdit.putBoolean("make_a_category", true).apply();
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            try {
                // Event logging is wrapped so an analytics exception cannot interrupt the category
                // flow.
                mFirebaseAnalytics.logEvent("cj_7step_create_category", null);
            } catch (Exception e){e.printStackTrace();}
        }
        onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // parseActivityResult returns null for request codes that are not the scanner's, so other
        // activity results leave the form untouched.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (scanResult != null) {
            //we have a result
            String scanContent = scanResult.getContents();
            String scanFormat = scanResult.getFormatName();

            // The scanned text replaces the barcode, and focus moves on to the description.
            barcodeInput.setText(scanContent);
            descriptionInput.requestFocus();
        }
    }

    @Override
    public void onAttach(Context activity) {
        // The host activity must implement Callback, or this cast throws ClassCastException when
        // the fragment attaches.
        listener = (Callback) activity;
        super.onAttach(activity);
    }

    @Override
    public void onClick(View view) {
        // The mode check repeats the guard in onCreateView, which only attaches this listener when
        // not in update mode.
        if (view.getId() == R.id.button_article_scan && mode == MODE_NEW)
            new IntentIntegrator(getActivity()).setOrientationLocked(false).setCaptureActivity(CustomScannerActivity.class).initiateScan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (iReapApplication) getActivity().getApplication();
        View view = inflater.inflate(R.layout.fragment_article, container, false);

        Bundle args = getArguments();
        // Throws if the fragment was created without arguments, which is why newInstance should be
        // used.
        mode = args.getInt("mode");

        barcodeInput = (EditText) view.findViewById(R.id.form_article_barcode);
        descriptionInput = (EditText) view.findViewById(R.id.form_article_description);
        currencyLabel = (TextView) view.findViewById(R.id.form_article_label_currency);
        priceInput = (EditText) view.findViewById(R.id.form_article_price);
        promoInput = (EditText) view.findViewById(R.id.form_article_promo);
        wholesaleInput = (EditText) view.findViewById(R.id.form_article_wholesale_price);
        wholesalePromoInput = (EditText) view.findViewById(R.id.form_article_wholesalepromo_price);
        costInput = (EditText) view.findViewById(R.id.form_article_cost);
        noteInput = (EditText) view.findViewById(R.id.form_article_note);
        taxInput = (EditText) view.findViewById(R.id.form_article_tax);

        promoCurrencyLabel = (TextView) view.findViewById(R.id.form_article_label_promo_currency);
        costCurrencyLabel = (TextView) view.findViewById(R.id.form_article_label_cost_currency);
        wholesaleCurrencyLabel = (TextView) view.findViewById(R.id.form_article_label_wholesale_currency);
        wholesalePromoCurrencyLabel = (TextView) view.findViewById(R.id.form_article_label_wholesalepromo_currency);
        uomInput = (TextView) view.findViewById(R.id.form_article_uom);

        nonStockCheck = (CheckBox) view.findViewById(R.id.form_nonstock);
        unsellableCheck = (CheckBox) view.findViewById(R.id.form_unsellable);
        openSellingPriceCheck = (CheckBox) view.findViewById(R.id.form_opensellingprice);

        costFieldLayout = (LinearLayout) view.findViewById(R.id.cost_field_layout);
        costLabelLayout = (LinearLayout) view.findViewById(R.id.cost_label_layout);

        minStockInput = (EditText) view.findViewById(R.id.form_article_min_stock);
        // The view is cast to EditText but kept in a TextView field. Tapping it opens the quantity
        // help dialog, and onResume makes it non-focusable so it cannot be typed into.
        qtyInput = (EditText) view.findViewById(R.id.form_article_qty);
        qtyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog printJob = new MessageDialog(getActivity(), R.string.dialog_title_qtyhelp, R.string.dialog_text_qtyhelp);
                printJob.show();
            }
        });

        TextView costHelp = (TextView) view.findViewById(R.id.form_article_label_cost_help);
        costHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = getActivity().getResources().getString(R.string.whatsnew_text);

                WhatsNewDialog dialog = new WhatsNewDialog(getActivity(),message);
                dialog.show();
            }
        });

        TextView promoHelp = (TextView) view.findViewById(R.id.form_article_label_promo_help);
        promoHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog printJob = new MessageDialog(getActivity(), R.string.dialog_title_promohelp, R.string.dialog_text_promohelp);
                printJob.show();
            }
        });

        TextView qtyHelp = (TextView) view.findViewById(R.id.form_article_label_qty_help);
        qtyHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog printJob = new MessageDialog(getActivity(), R.string.dialog_title_qtyhelp, R.string.dialog_text_qtyhelp);
                printJob.show();
            }
        });

        // Every money label shows the application's currency code, the same code
        // fillArticleFromForm writes into the article.
        currencyLabel.setText(app.getCurrencyCode());
        promoCurrencyLabel.setText(app.getCurrencyCode());
        costCurrencyLabel.setText(app.getCurrencyCode());
        wholesaleCurrencyLabel.setText(app.getCurrencyCode());
        wholesalePromoCurrencyLabel.setText(app.getCurrencyCode());

        categorySpinner = (Spinner) view.findViewById(R.id.form_article_category);
        dataStore = AppDatabase.getInstance(getActivity());
        // The list and the adapter built from it below share order, which the index-based lookups
        // elsewhere depend on.
        categories = dataStore.categoryDao.findAll();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categoryNames(categories));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);
        Button scanButton = (Button) view.findViewById(R.id.button_article_scan);
        
        // In update mode the scan button is disabled and onResume also disables the barcode input,
        // so an existing article's item code cannot change from this form.
        if (mode == MODE_UPDATE) {
            //disable scan button
            scanButton.setEnabled(false);
        } else {
            //set on click listener
            scanButton.setOnClickListener(this);
        }

        // Cost is editable only for the "Standard" costing method. Otherwise the field stays
        // enabled so it can take clicks, but it is not focusable, it uses the ireapedt1dis
        // background, and a tap shows the cost help dialog instead.
        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
            costInput.setEnabled(true);
            costInput.setBackgroundResource(R.drawable.ireapedt1);
            costInput.setFocusableInTouchMode(true);
            costInput.setClickable(false);
        } else {
            costInput.setEnabled(true);
            costInput.setBackgroundResource(R.drawable.ireapedt1dis);
            costInput.setFocusableInTouchMode(false);
            costInput.setFocusable(false);
            costInput.setClickable(true);
            costInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MessageDialog printJob = new MessageDialog(getActivity(), R.string.dialog_title_costhelp, R.string.dialog_text_costhelp);
                    printJob.show();
                }
            });
        }
        DecimalFormat taxformat = new DecimalFormat();
        taxformat.setDecimalSeparatorAlwaysShown(false);
        // The tax box starts at "0", the same as clearForm.
        taxInput.setText(taxformat.format(0));

        // Acts only when the costing method is not "Standard". Checking the box unlocks cost for
        // non-set articles and removes the help click. Unchecking resets the cost text and
        // disables the field. The listener reads article, which is assigned in onResume, and it
        // also fires when fillFormFromArticle or clearForm change the checked state.
        nonStockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                    if (isChecked) {
                        if (!article.isSets()) {
                            costInput.setEnabled(true);
                            costInput.setBackgroundResource(R.drawable.ireapedt1);
                            costInput.setFocusableInTouchMode(true);
                            costInput.setClickable(false);
                            costInput.setOnClickListener(null);
                        }
                    } else {

                        if (mode == MODE_UPDATE) {
                            if (!article.isSets()) {
                                // In update mode the stored cost is looked up by item code, and it
                                // falls back to 0 when no stored article matches.
                                Article storedArticle = dataStore.articleDao.findByItemCode(article.getItemCode());
                                if (storedArticle != null)
                                    costInput.setText(priceFormat.format(storedArticle.getCost()));
                                else
                                    costInput.setText(priceFormat.format(0));
                            }
                        } else {
                            costInput.setText(priceFormat.format(0));
                        }
                        costInput.setEnabled(false);
                        costInput.setBackgroundResource(R.drawable.ireapedt1dis);
                    }
                }
            }
        });
        // Cost rows are shown only if the security DAO grants action 801 to the logged-in user in
        // the device's store.
        if (dataStore.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801))
            showCostLayouts();
        else
            hideCostLayouts();

        Button addCategoryBtn = (Button) view.findViewById(R.id.button_category_add);
        addCategoryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog cannot be cancelled by back or an outside touch, and it reports a
                // saved category back through this fragment's onCategoryAdded.
                AddCategoryDialog dialog = new AddCategoryDialog(getActivity(), app, ArticleFormFragment.this);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });

        // In tutorial mode the barcode does not take focus at startup, so a later focus or click
        // can drive the tutorial steps.
        if (!app.isTutorialMode())
            barcodeInput.requestFocus();

        bindViews(view);

        hideNavFrames();

      // The next three hooks call notifyUpdate only in tutorial mode: a click on the barcode, each
      // barcode text change, and the description gaining focus. They rely on listener staying
      // non-null while the fragment is attached.
      barcodeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(app.isTutorialMode()) {
                    listener.notifyUpdate();
                }
            }
        });

        barcodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(app.isTutorialMode()) {
                    listener.notifyUpdate();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        descriptionInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(app.isTutorialMode()) {
                        listener.notifyUpdate();
                    }
                }
            }
        });


        return view;
    }

    @Override
    public void onDetach() {
        // Clears the host reference, so the tutorial hooks must not fire after detach.
        listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        // In update mode the article comes from the application's selected article each time, and
        // it must not be null because its id is logged right away. In new mode every resume,
        // including the one onCategoryAdded triggers, swaps in a fresh Article.
        if (mode == MODE_UPDATE) {
            article = ((iReapApplication) getActivity().getApplication()).getSelectedArticle();
            Log.v(getClass().getName(), "updating article id: " + article.getId());
            fillFormFromArticle();
            //disable the barcode input
            barcodeInput.setEnabled(false);
        } else {
            article = new Article();
        }

        // The quantity field is enabled and clickable for its help dialog but never focusable.
        // This is reapplied on every resume.
        qtyInput.setEnabled(true);
        qtyInput.setFocusable(false);
        qtyInput.setFocusableInTouchMode(false);
        qtyInput.setClickable(true);
        qtyInput.setBackgroundResource(R.drawable.ireapedt1dis);

        // Selects the category saved by onCategoryAdded by matching ids, falling back to position
        // 0, and then clears the pending id so later resumes keep the user's choice.
        if (pendingCategoryId != -1) {
            int position = 0;
            for (int i = 0; i < categories.size(); i++) {
                Category category = categories.get(i);
                if (category.getId() == pendingCategoryId) {
                    position = i;
                    break;
                }
            }
            categorySpinner.setSelection(position);
            pendingCategoryId = -1;
        }
        super.onResume();
    }
}
