/*
 * Shows the whole-sale discount dialog, working on a private copy of the sale. The discount can be
 * typed as an amount or as a percentage of the pre-discount subtotal, and each field rewrites the
 * other. Every edit stores the discount, its percentage and its basis on the copy, recalculates
 * the copy with the store's service-charge rates, and refreshes the service charge, tax and total
 * views. Two watchers, each the other's peer, carry the two directions and detach each other while
 * writing. Saving reports the copy's percentage and basis, with the amount parsed from the amount
 * field, through DiscountTotalListener and then closes the dialog.
 */
package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DiscountTotalDialog extends Dialog implements View.OnClickListener {

    private iReapApplication app;
    private DiscountTotalListener listener;
    private Context context;
    private TextView taxView;
    private TextView subtotalView;
    private EditText percentField;

    private Sales sales;
    private EditText discountField;
    private double subtotal = 0;
    private TextView totalView;
    private AppDatabase helper;

    private TextView serviceChargeView;
    private TextView serviceChargeTaxView;
    private LinearLayout serviceChargeRow;
    private LinearLayout serviceChargeTaxRow;

    public DiscountTotalDialog(Context context, iReapApplication app, Sales sales, DiscountTotalListener listener) {
        super(context);
        this.app = app;
        this.context = context;
        // The Gson round trip builds a separate Sales object, so the recalculations made while the
        // dialog is open do not change the caller's sale. Only the values passed to the listener
        // leave the dialog.
        String json = app.getGson().toJson(sales);
        this.sales = app.getGson().fromJson(json, Sales.class);
        // Adds the existing discount back to the net amount to get the amount before discount. For
        // example, net 90 with a discount of 10 gives a subtotal of 100, and every percentage here
        // is taken against that subtotal.
        this.subtotal = this.sales.getNetAmount() + this.sales.getDiscTotal();
        this.helper = AppDatabase.getInstance(context);
        this.listener = listener;

        setContentView(R.layout.discount_total_dialog);
        setTitle(context.getResources().getString(R.string.title_dialog_discount_total));

        subtotalView = (TextView) findViewById(R.id.form_discount_subtotal);
        percentField = (EditText) findViewById(R.id.form_discount_percent);
        discountField = (EditText) findViewById(R.id.form_discount);
        taxView = (TextView) findViewById(R.id.form_discount_tax);
        totalView = (TextView) findViewById(R.id.form_discount_total);

        serviceChargeRow = findViewById(R.id.form_discount_text_service_charge);
        serviceChargeTaxRow = findViewById(R.id.form_discount_text_service_charge_tax);

        serviceChargeView = (TextView) findViewById(R.id.form_discount_service_charge);
        serviceChargeTaxView = (TextView) findViewById(R.id.form_discount_service_charge_tax);

        discountField.setHint(app.getCurrencyCode());

        subtotalView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(subtotal)));

        // An existing discount pre-fills both fields before the watchers are attached, so this
        // triggers no recomputation. With net 90 and a discount of 10, the percent field shows
        // "10".
        if (this.sales.getDiscTotal() != 0) {
            double percentage = this.sales.getDiscTotal() / subtotal * 100;

            NumberFormat percentFormat = NumberFormat.getInstance();
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setMinimumIntegerDigits(0);
            // Uses the app's amount pattern and rounding mode with grouping turned off, so the
            // amount field holds no group separators.
            DecimalFormat amountFormat = new DecimalFormat(app.getAmountFormat().toPattern());
            amountFormat.setGroupingUsed(false);
            amountFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());

            percentField.setText(percentFormat.format(percentage));
            discountField.setText(amountFormat.format(this.sales.getDiscTotal()));
        }

        // The store's service-charge rates are set on the copy and the copy is recalculated before
        // the service charge, tax and total views are first filled.
        this.sales.setServiceChargeFromStore(this.app.getDeviceStore().getServiceChargePercentage());
        this.sales.setServiceChargeTaxFromStore(this.app.getDeviceStore().getServiceChargeTaxPercentage());
        this.sales.recalculate();

        this.serviceChargeView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(this.sales.getServiceCharge()));
        serviceChargeTaxView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(this.sales.getServiceChargeTax()));
        taxView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(this.sales.getTax())));
        totalView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(this.sales.getTotalAmount())));

        // Each service-charge row is shown only when its store rate is non-zero; its value is
        // computed and written either way.
        if (this.app.getDeviceStore().getServiceChargePercentage() != 0.0) {
            serviceChargeRow.setVisibility(View.VISIBLE);
        } else {
            serviceChargeRow.setVisibility(View.GONE);
        }

        if (this.app.getDeviceStore().getServiceChargeTaxPercentage() != 0.0) {
            serviceChargeTaxRow.setVisibility(View.VISIBLE);
        } else {
            serviceChargeTaxRow.setVisibility(View.GONE);
        }

        Button save = (Button) findViewById(R.id.form_discount_button_save);
        Button cancel = (Button) findViewById(R.id.form_discount_button_cancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        // Both watchers share the same Sales copy and subtotal, so whichever field was edited last
        // decides the discount, percentage and basis that the copy holds.
        AmountToPercentWatcher watcher = new AmountToPercentWatcher(percentField, totalView, taxView, this.sales, subtotal, app, serviceChargeView, serviceChargeTaxView);

        PercentToAmountWatcher forward = new PercentToAmountWatcher(discountField, totalView, taxView, this.sales, subtotal, app, serviceChargeView, serviceChargeTaxView);

        forward.setPeer(watcher);
        watcher.setPeer(forward);

        percentField.addTextChangedListener(forward);
        discountField.addTextChangedListener(watcher);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_discount_button_cancel:
                dismiss();
                break;
            case R.id.form_discount_button_save:
                double discAmount = 0d;
                try {
                    // An empty amount field applies 0. If parsing fails, the exception message is
                    // shown as a toast and discAmount stays 0, and that 0 is what gets reported.
                    if (!String.valueOf(discountField.getText()).isEmpty()) {
                        try {

                            String amountString = ApiUrls.normalizeNumber(discountField.getText().toString());
                            discAmount = app.parseMoney(amountString);

                        } catch (Exception e) {
                            Toast.makeText(context, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    discAmount = 0d;
                }

                // The percentage and basis come from the Sales copy: they were set by whichever
                // watcher ran last, or carried over from the original sale if nothing was typed.
                // The amount comes from the field text.
                listener.applyDiscount(this.sales.getDiscTotalPercentage(), discAmount, this.sales.getDiscountTotalBasis());

                dismiss();
                break;
        }
    }

    /**
     * Recomputes the percentage from a typed discount amount as amount / subtotal * 100, so 30
     * against a subtotal of 200 gives 15. It then stores the amount on the sale copy,
     * recalculates, refreshes the service charge, tax and total views, and marks the basis AMOUNT.
     */
    public static class AmountToPercentWatcher implements TextWatcher {

        private iReapApplication app;
        private EditText percentField;
        /**
         * Receives the dialog's total view, and the sale's total amount is written to it.
         */
        private TextView subtotalView;
        private TextView taxView;
        private Sales sales;
        private PercentToAmountWatcher peer = null;
        private double subtotal;
        private NumberFormat percentFormat = null;

        private TextView serviceChargeView;
        private TextView serviceChargeTaxView;

        public AmountToPercentWatcher(EditText percentField, TextView subtotalView, TextView taxView, Sales sales, double subtotal, iReapApplication app, TextView serviceChargeView, TextView serviceChargeTaxView) {
            this.percentField = percentField;
            this.subtotalView = subtotalView;
            this.sales = sales;
            this.app = app;
            this.taxView = taxView;
            this.subtotal = subtotal;
            percentFormat = NumberFormat.getInstance();
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setMinimumIntegerDigits(0);

            this.serviceChargeView = serviceChargeView;
            this.serviceChargeTaxView = serviceChargeTaxView;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            try {

                Double discAmount;
                // Only an exactly empty string is taken as 0 here.
                if (s.toString().isEmpty()) {
                    discAmount = 0d;
                } else {
                    try {
                        String amountString = ApiUrls.normalizeNumber(s.toString());
                        discAmount = app.parseMoney(amountString);
                    } catch (Exception e) {
                        // This fallback runs when normalizeNumber or parseMoney throws. If the raw
                        // text is not a plain decimal either, the NumberFormatException goes to
                        // the outer catch, which logs it and leaves every field and view as it
                        // was.
                        discAmount = Double.parseDouble(s.toString());
                    }
                }
                double percentage = discAmount / subtotal * 100;

                // The percent field is written with its watcher detached, so the peer does not
                // turn the rounded percentage back into an amount while the amount is being typed.
                percentField.removeTextChangedListener(peer);
                percentField.setText(percentFormat.format(percentage));
                sales.setDiscTotal(discAmount);
                sales.recalculate();

                // After the discount changes, the store's service-charge rates are applied again
                // and the sale is recalculated a second time, before its service charge, tax and
                // total are read.
                sales.setServiceChargeFromStore(app.getDeviceStore().getServiceChargePercentage());
                sales.setServiceChargeTaxFromStore(app.getDeviceStore().getServiceChargeTaxPercentage());
                sales.recalculate();

                // Percentage and basis are set after the recalculations, and these are the values
                // the dialog reports on save.
                sales.setDiscTotalPercentage(percentage);
                sales.setDiscountTotalBasis("AMOUNT");

                serviceChargeView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getServiceCharge()));
                serviceChargeTaxView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getServiceChargeTax()));

                percentField.addTextChangedListener(peer);
                taxView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(sales.getTax())));
                subtotalView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(sales.getTotalAmount())));


            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        public void setPeer(PercentToAmountWatcher peer) {
            this.peer = peer;
        }
    }

    /**
     * Turns a typed percentage into an amount: subtotal * percent / 100. The result is rounded
     * HALF_DOWN to the scale returned by getAmountDigit(). Example: 12.5 percent of 99 is 12.375,
     * which becomes 12.37 at scale 2.
     */
    public static class PercentToAmountWatcher implements TextWatcher {

        private iReapApplication app;
        private EditText amountField;
        private AmountToPercentWatcher peer = null;
        private DecimalFormat percentFormat = new DecimalFormat("##.##");
        private double subtotal;
        private TextView taxView;
        private TextView totalView;
        private Sales sales;
        private DecimalFormat amountFormat;
        private TextView serviceChargeView;
        private TextView serviceChargeTaxView;

        public PercentToAmountWatcher(EditText amountField, TextView totalView, TextView taxView, Sales sales,
                                      double subtotal, iReapApplication app, TextView serviceChargeView, TextView serviceChargeTaxView) {
            this.amountField = amountField;
            this.app = app;
            this.totalView = totalView;
            this.sales = sales;
            this.taxView = taxView;
            this.subtotal = subtotal;
            this.serviceChargeView = serviceChargeView;
            this.serviceChargeTaxView = serviceChargeTaxView;
            // Uses the same pattern and rounding as the app's amount format, but without group
            // separators.
            amountFormat = new DecimalFormat(app.getAmountFormat().toPattern());
            amountFormat.setGroupingUsed(false);
            amountFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            Double discPercentage = 0d;
            try {
                if (s.toString().isEmpty()) {
                    discPercentage = 0d;
                } else {
                    try {
                        // For whole numbers such as "10", parse returns a Long, so the cast throws
                        // and Double.parseDouble handles the text. Fractional input such as "12.5"
                        // parses to a Double directly.
                        discPercentage = (Double) percentFormat.parse(s.toString());
                    } catch (Exception e) {

                        discPercentage = Double.parseDouble(s.toString());

                    }
                }

                Double disc = subtotal * discPercentage / 100;

                // new BigDecimal(double) works from the double's exact binary value, so a product
                // lying a hair above or below a half is rounded by that value rather than by its
                // printed decimal. The scale comes from SalesFilter.
                BigDecimal value = new BigDecimal(disc).setScale(SalesFilter.getInstance().getAmountDigit(), RoundingMode.HALF_DOWN);

                // Detaching the peer keeps the rounded amount from being turned back into a
                // percentage over the one being typed.
                amountField.removeTextChangedListener(peer);
                amountField.setText(amountFormat.format(value.doubleValue()));
                // The rounded amount is stored, so the sale matches the amount field, while the
                // percentage is stored as typed.
                sales.setDiscTotal(value.doubleValue());
                sales.recalculate();

                sales.setServiceChargeFromStore(app.getDeviceStore().getServiceChargePercentage());
                sales.setServiceChargeTaxFromStore(app.getDeviceStore().getServiceChargeTaxPercentage());
                sales.recalculate();

                sales.setDiscTotalPercentage(discPercentage);
                // Marks the discount as percentage-based; on save this basis goes to the listener
                // together with the percentage.
                sales.setDiscountTotalBasis("PERCENTAGE");

                serviceChargeView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getServiceCharge()));
                serviceChargeTaxView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getServiceChargeTax()));

                amountField.addTextChangedListener(peer);
                taxView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(sales.getTax())));
                totalView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(sales.getTotalAmount())));

            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        public void setPeer(AmountToPercentWatcher peer) {
            this.peer = peer;
        }
    }
}
