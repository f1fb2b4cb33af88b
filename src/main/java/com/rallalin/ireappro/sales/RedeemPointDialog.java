/*
 * Shows a dialog that turns a customer's points into a discount on the current transaction.
 * Arguments supply the available points, the conversion unit (redeemPoint points worth
 * redeemAmount), the name and the transaction total. Each edit of the redeem field recomputes the
 * displayed discount. Saving reads that displayed text back, validates it and hands points and
 * discount to the host activity through RedeemPointCallback before dismissing.
 */
package com.rallalin.ireappro.sales;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

public class RedeemPointDialog extends DialogFragment {

    /**
     * Implemented by the host activity: redeem gets the accepted points and discount, and
     * showMessage gets validation error text.
     */
    public interface RedeemPointCallback {
        void redeem(int redeemedPoint, double redeemedAmount);
        void showMessage(String message);
    }

    private iReapApplication app;

    private TextView nameView;
    private EditText availablePointView;
    private Button cancelButton, saveButton;
    private TextView infoView;
    private EditText redeemPointView, discountAmountView;

    /**
     * Filled from the arguments in onViewCreated; they stay 0 when no arguments were given.
     */
    private int availablePoint, redeemPoint;
    private double redeemAmount, totalAmount;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        app = (iReapApplication) getActivity().getApplication();

        nameView = view.findViewById(R.id.name);
        availablePointView = view.findViewById(R.id.available_point);
        redeemPointView = view.findViewById(R.id.redeem_point);
        discountAmountView = view.findViewById(R.id.discount_amount);
        cancelButton = view.findViewById(R.id.form_discount_button_cancel);
        saveButton = view.findViewById(R.id.form_discount_button_save);
        infoView = view.findViewById(R.id.info);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RedeemPointDialog.this.dismiss();
            }
        });

        redeemPointView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                double discount = 0;

                if (!editable.toString().isEmpty()) {
                    try {
                        // Integer division counts whole units only. With redeemPoint 100 and
                        // redeemAmount 5000, typing 250 gives ratio 2 and a discount of 10000. A
                        // redeemPoint of 0 throws ArithmeticException and non-int text throws
                        // NumberFormatException; both leave the discount at 0.
                        double ratio = Integer.parseInt(editable.toString()) / redeemPoint;
                        discount = ratio * redeemAmount;
                    } catch (NumberFormatException | ArithmeticException e) {
                        discount = 0;
                    }
                }

                // The save handler strips exactly this currency code and space prefix to read the
                // number back.
                discountAmountView.setText(app.getCurrencyCode()
                        + " " + app.getAmountFormat().format(discount));
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast is outside the try, so a host activity that doesn't implement the
                // callback fails here rather than in the catch.
                RedeemPointCallback callback = (RedeemPointCallback) getActivity();

                try {

                    // Empty or non-numeric text throws here, as does a zero redeemPoint in the
                    // modulo check. Both end in the catch, leaving the dialog open with no
                    // message.
                    int enteredRedeemPoint = Integer.parseInt(String.valueOf(redeemPointView.getText()));

                    // must be multiple
                    if (enteredRedeemPoint % redeemPoint != 0) {
                        callback.showMessage(getResources().getString(R.string.text_message_multiple));
                        return;
                    }

                    String amountText = String.valueOf(discountAmountView.getText())
                            .replace(app.getCurrencyCode() + " ", "");

                    // The discount comes from the displayed text rather than being recomputed, so
                    // it matches what the user sees.
                    double discount = app.parseMoney(amountText);

                    // Checks run in order: a multiple of redeemPoint, within the available points,
                    // then not above the transaction total. The first failure shows its message
                    // and keeps the dialog open.
                    if (availablePoint < enteredRedeemPoint) {
                        callback.showMessage(getResources().getString(R.string.text_message_more_than_point));
                        return;
                    }

                    if (totalAmount < discount) {
                        callback.showMessage(getResources().getString(R.string.text_message_more_than_trx));
                        return;
                    }

                    callback.redeem(enteredRedeemPoint, discount);
                    RedeemPointDialog.this.dismiss();

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

        if (getArguments() != null) {
            availablePoint = getArguments().getInt("availablePoint", 0);
            redeemPoint = getArguments().getInt("redeemPoint", 0);
            redeemAmount = getArguments().getDouble("redeemAmount", 0);
            nameView.setText(getArguments().getString("name"));
            totalAmount = getArguments().getDouble("totalAmount", 0);
            availablePointView.setText(String.valueOf(availablePoint));
            // For example, redeemPoint 100 and redeemAmount 5000 show "(100 point = CODE 5000)",
            // with the amount in the app's format.
            infoView.setText(String.format("(%s %s = %s %s)",
                                                            String.valueOf(redeemPoint), "point",
                                                            app.getCurrencyCode(),
                                                            app.getAmountFormat().format(redeemAmount)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * The ids looked up in onViewCreated must exist in this layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.redeem_point_dialog, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
