/*
 * Shows a dialog where a discount can be entered either as a percentage or as the final amount
 * left from a fixed base amount, and each field recomputes the other as it is typed. Two watcher
 * classes carry the two directions. Each holds the other as its peer and detaches it while
 * writing, so an edit does not bounce back into the field being typed. Saving parses the
 * final-amount field, passes it to the LocationPickListener as the first argument with 0 as the
 * second, then closes the dialog.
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
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import app.ui.LocationPickListener;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DiscountDialog extends Dialog implements android.view.View.OnClickListener {

    private iReapApplication app;
    private LocationPickListener listener;
    private Context context;
    private EditText percentField, finalField, normalField;
    /**
     * Formats the starting percentage with at most two decimals and no grouping, so 12.5 shows as
     * "12.5" and 10 as "10".
     */
    private DecimalFormat percentFormat = new DecimalFormat("##.##");
    private double baseAmount = 0;

    public DiscountDialog(Context context, iReapApplication app, double percent, double finalAmount, double baseAmount, LocationPickListener listener) {
        super(context);
        this.app = app;
        this.listener = listener;
        this.context = context;
        this.baseAmount = baseAmount;

        setContentView(R.layout.discount);
        setTitle(app.getResources().getString(R.string.app_name));

        percentField = (EditText) findViewById(R.id.form_discount_percent);
        finalField = (EditText) findViewById(R.id.form_discount_final);
        normalField = (EditText) findViewById(R.id.form_discount_normal);

        // All three fields are filled before any watcher is attached, so these initial values
        // trigger no recomputation.
        percentField.setText(percentFormat.format(percent));
        finalField.setText(app.getAmountFormat().format(finalAmount));
        normalField.setText(app.getAmountFormat().format(baseAmount));

        Button save = (Button) findViewById(R.id.form_discount_button_save);
        Button cancel = (Button) findViewById(R.id.form_discount_button_cancel);

        save.setOnClickListener(this);
        cancel.setOnClickListener(this);

        PercentToFinalWatcher forward = new PercentToFinalWatcher(finalField, this.baseAmount, app);
        FinalToPercentWatcher reverse = new FinalToPercentWatcher(percentField, this.baseAmount, app);

        // Peers are wired before the watchers are attached, so the very first edit can already
        // detach the opposite watcher.
        reverse.setPeer(forward);
        forward.setPeer(reverse);

        percentField.addTextChangedListener(forward);
        finalField.addTextChangedListener(reverse);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_discount_button_cancel:
                dismiss();
                break;
            case R.id.form_discount_button_save:
                try {

                    // The final amount, not the percentage, is what gets reported. If parsing or
                    // the listener call throws, the dialog stays open and an error toast is shown.
                    double discount = app.parseMoney(finalField.getText().toString());
                    listener.onLocationPicked(discount, 0d);
                    dismiss();

                } catch (Exception e) {
                    Toast.makeText(context, R.string.error_prcformat, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Recomputes the percentage from a typed final amount as (base - final) / base * 100. With
     * base 200 and final 150 this gives 25, which is written as "25".
     */
    public static class FinalToPercentWatcher implements TextWatcher {

        private iReapApplication app;
        private EditText percentField;
        private PercentToFinalWatcher peer = null;
        private double baseAmount;
        private NumberFormat percentFormat = null;

        public FinalToPercentWatcher(EditText percentField, double baseAmount, iReapApplication app) {
            this.percentField = percentField;
            this.app = app;
            this.baseAmount = baseAmount;
            // A default-locale format limited to two fraction digits, used for the percentage
            // written back into the percent field.
            percentFormat = NumberFormat.getInstance();
            percentFormat.setMaximumFractionDigits(2);
            percentFormat.setMinimumIntegerDigits(0);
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

                // Any parse failure lands in the catch below and is logged, and the percentage
                // field keeps its previous text.
                double discPercentage = app.parseMoney(s.toString());
                double baseAmount = this.baseAmount;

                // detach the peer so this update does not echo back into it
                percentField.removeTextChangedListener(peer);
                percentField.setText(percentFormat.format((baseAmount - discPercentage) / baseAmount * 100));

                percentField.addTextChangedListener(peer);


            } catch (Exception e) {
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        public void setPeer(PercentToFinalWatcher peer) {
            this.peer = peer;
        }
    }

    /**
     * Recomputes the final amount from a typed percentage as base - percent / 100 * base. With
     * base 200 and 25 percent this gives 150. An empty or blank field counts as 0 percent, so the
     * final amount equals the base.
     */
    public static class PercentToFinalWatcher implements TextWatcher {

        private iReapApplication app;
        private EditText finalField;
        private FinalToPercentWatcher peer = null;
        private DecimalFormat format = new DecimalFormat("##.##");
        private double baseAmount;

        public PercentToFinalWatcher(EditText finalField, double baseAmount, iReapApplication app) {
            this.finalField = finalField;
            this.baseAmount = baseAmount;
            this.app = app;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            double discPercentage = 0d;

            try {

                if (s.toString().trim().isEmpty())
                    discPercentage = 0d;
                else {
                    try {
                        // DecimalFormat.parse returns a Long for whole numbers such as "10", so
                        // this cast throws and the fallback parses the same text as 10.0.
                        // Fractional input such as "12.5" comes back as a Double and passes the
                        // cast.
                        discPercentage = (Double) format.parse(s.toString());
                    } catch (Exception e) {

                        // If this also fails, the NumberFormatException reaches the outer catch,
                        // which logs it and leaves the final field unchanged.
                        discPercentage = Double.parseDouble(s.toString());

                    }
                }

                double baseAmount = this.baseAmount;

                // Without detaching, writing the final field would fire the peer, which would
                // rewrite the percentage field from the rounded final amount while the percentage
                // is still being typed.
                finalField.removeTextChangedListener(peer);
                finalField.setText(app.getAmountFormat().format(baseAmount - (discPercentage / 100 * baseAmount)));

                finalField.addTextChangedListener(peer);


            } catch (NumberFormatException e) {
                Log.e(this.getClass().getName(), e.getMessage() + s.toString());
            }
        }

        public void setPeer(FinalToPercentWatcher peer) {
            this.peer = peer;
        }
    }
}
