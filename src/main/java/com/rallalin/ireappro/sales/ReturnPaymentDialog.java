/*
 * Confirms a return payment with a message and an auto-print checkbox. The checkbox is loaded from
 * the default SharedPreferences key "autoPrint" (default true) and saved on every toggle, so the
 * choice carries over to later dialogs. OK passes the current choice to
 * ReturnPaymentCallback.onConfirmed and closes; cancel only closes.
 */
package com.rallalin.ireappro.sales;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;

public class ReturnPaymentDialog extends Dialog implements
		android.widget.CompoundButton.OnCheckedChangeListener, android.view.View.OnClickListener {

	private Context context;
	private ReturnPaymentCallback callback;
	private CheckBox showPriceCheckBox;
	private FrameLayout cancelLayout, okLayout;
	/**
	 * Mirrors the checkbox and is overwritten from preferences in onCreate before the user can
	 * act.
	 */
	private boolean autoPrint = true;
	private TextView bodyView;
	private String message;
	private double amount;

	public ReturnPaymentDialog(Context context, ReturnPaymentCallback callback, double amount, String message) {
		super(context);
		this.context = context;
		this.callback = callback;
		this.amount = amount;
		this.message = message;
	}

	private void bindViews() {
		showPriceCheckBox = findViewById(R.id.show_price);
		cancelLayout = findViewById(R.id.batal);
		okLayout = findViewById(R.id.ok);

		bodyView = findViewById(R.id.body_message);

	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (buttonView.getId() == R.id.show_price) {
			autoPrint = isChecked;
			// Written on each toggle, not only on OK, so cancelling still keeps the new choice.
			SharedPreferences.Editor sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context).edit();
			sharedPreferences.putBoolean("autoPrint", isChecked);
			sharedPreferences.apply();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.ok) {
			callback.onConfirmed(autoPrint);
			dismiss();
		} else
		if (view.getId() == R.id.batal) {
			dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.returnpayment_confirmation);
		setContentView(R.layout.return_pay_cash_dialog);
		// Must follow setContentView, because the view lookups search the content just set.
		bindViews();
		showPriceCheckBox.setOnCheckedChangeListener(this);
		okLayout.setOnClickListener(this);
		cancelLayout.setOnClickListener(this);
		autoPrint = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autoPrint", true);
		// The listener is attached first, so if this changes the box state, the same value is
		// written back to preferences.
		showPriceCheckBox.setChecked(autoPrint);
		bodyView.setText(message);

	}

	public interface ReturnPaymentCallback {
		void onConfirmed(boolean autoPrint);
	}

}
