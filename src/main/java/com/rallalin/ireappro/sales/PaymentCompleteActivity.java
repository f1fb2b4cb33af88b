/*
 * Shows the document number and formatted amount of a completed payment, taken from the starting
 * intent's extras, and sends the user back to SalesActivity. The back key and the check-status
 * button do the same thing: start SalesActivity with the Origin extra set to Sales and
 * FLAG_ACTIVITY_CLEAR_TOP. They share lastClickTime, so presses within three seconds of the last
 * accepted press on either one are ignored.
 */
package com.rallalin.ireappro.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

public class PaymentCompleteActivity extends Activity implements View.OnClickListener {

	private iReapApplication app;
	private TextView docNumView;
	private TextView amountView;
	/**
	 * Time of the last accepted press, from SystemClock.elapsedRealtime; zero lets the first press
	 * through.
	 */
	private long lastClickTime = 0;

	private void initViews() {
		docNumView = (TextView) this.findViewById(R.id.docnum);
		amountView = (TextView) this.findViewById(R.id.amount);
		this.findViewById(R.id.button_check_status).setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		// For example, a press at 10000 ms is accepted, one at 12500 ms is ignored (2500 < 3000),
		// and one at 13000 ms is accepted. Ignored presses do not move lastClickTime.
		if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
			return;
		}
		lastClickTime = SystemClock.elapsedRealtime();
		// super.onBackPressed is not called, so this activity is not finished by the default back
		// handling. With CLEAR_TOP, if SalesActivity is already in the task, the activities above
		// it, this one included, are closed.
		Intent intent = new Intent(this, SalesActivity.class);
		intent.putExtra("Origin", "Sales");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);

	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.button_check_status: {
				if (SystemClock.elapsedRealtime() - lastClickTime < 3000) {
					return;
				}
				lastClickTime = SystemClock.elapsedRealtime();
				Intent intent = new Intent(this, SalesActivity.class);
				intent.putExtra("Origin", "Sales");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			break;
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_complete);
        app = (iReapApplication)getApplication();

        // Initialize views
        this.initViews();
        
        Bundle bundle = this.getIntent().getExtras();
		// With no extras at all, both views keep their layout text.
		if (bundle != null) {
			if (bundle.containsKey("docnum")) {
				docNumView.setText(bundle.getString("docnum"));
			}
			else {
				docNumView.setText("");
			}
			
			if (bundle.containsKey("amount")) {
				// The amount is prefixed with the app's currency code and formatted with the app's
				// amount format. The 0.00 default applies only when the key holds a value that is
				// not a double.
				amountView.setText(String.format("%s %s", app.getCurrencyCode(), app.getAmountFormat().format(bundle.getDouble("amount", 0.00))));
			}
			else {
				amountView.setText("");
			}
		}
    }

}
