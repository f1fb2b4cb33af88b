/*
 * Lets the user pick a renewal of 1, 3, 6 or 12 months and previews the resulting expiry date. On
 * OK, the chosen month count goes to a PositionListener. Both the radio buttons and their
 * surrounding rows select a period. Every such path unchecks the other three radios, updates the
 * preview and stores the count in selectedMonths. Six months is preselected.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SubscriptionDialog extends Dialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private static final String TAG = "k3.x";
	private Button cancelButton;
	private Button okButton;
	private TextView activeInfoText;
	private RadioButton oneMonthRadio;
	private RadioButton threeMonthRadio;
	private RadioButton sixMonthRadio;
	private RadioButton twelveMonthRadio;

	private LinearLayout oneMonthLayout;
	private LinearLayout threeMonthLayout;
	private LinearLayout sixMonthLayout;
	private LinearLayout twelveMonthLayout;

	/**
	 * Used for both the current expiry in the intro text and the previewed new expiry.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private PositionListener listener;
	private Context context;
	/**
	 * Holds the expiry passed to the constructor; every preview counts from it or from the base
	 * day.
	 */
	private Date startDate;
	/**
	 * Zero only until the constructor sets the default; OK acts only on a nonzero value.
	 */
	private int selectedMonths = 0;
	private iReapApplication app;
	private Date baseDate;

	public SubscriptionDialog(Context context, iReapApplication app, Date expiryDate, PositionListener listener, Date baseDate) {
		super(context);

		this.app = app;
		this.listener = listener;
		this.startDate = expiryDate;
		this.context = context;
		this.baseDate = baseDate;
		setContentView(R.layout.dialog_subscribe);
		setTitle(R.string.text_choose_subscription_title);

		TextView msgbox = (TextView) findViewById(R.id.subscribe_textInfo);
		String text = context.getString(R.string.text_subscription_info1, dateFormat.format(expiryDate));
		// The formatted string is rendered as HTML.
		msgbox.setText(Html.fromHtml(text));
		
		activeInfoText = (TextView)findViewById(R.id.subscribe_textActiveInfo);
		
		cancelButton = (Button) findViewById(R.id.subscribe_button_cancel);
		cancelButton.setOnClickListener(this);
		okButton = (Button) findViewById(R.id.subscribe_button_ok);
		okButton.setOnClickListener(this);

		oneMonthRadio = (RadioButton) findViewById(R.id.subscribe_radio0);
		threeMonthRadio = (RadioButton) findViewById(R.id.subscribe_radio1);
		sixMonthRadio = (RadioButton) findViewById(R.id.subscribe_radio2);
		twelveMonthRadio = (RadioButton) findViewById(R.id.subscribe_radio3);
		
		oneMonthRadio.setOnCheckedChangeListener(this);
		threeMonthRadio.setOnCheckedChangeListener(this);
		sixMonthRadio.setOnCheckedChangeListener(this);
		twelveMonthRadio.setOnCheckedChangeListener(this);

		oneMonthLayout = (LinearLayout) findViewById(R.id.subscribe_layout0);
		threeMonthLayout = (LinearLayout) findViewById(R.id.subscribe_layout1);
		sixMonthLayout = (LinearLayout) findViewById(R.id.subscribe_layout2);
		twelveMonthLayout = (LinearLayout) findViewById(R.id.subscribe_layout3);
		
		oneMonthLayout.setOnClickListener(this);
		threeMonthLayout.setOnClickListener(this);
		sixMonthLayout.setOnClickListener(this);
		twelveMonthLayout.setOnClickListener(this);
		//renewal period set to 6 months
		showExpiry(6);
		selectedMonths = 6;
		sixMonthRadio.setChecked(true);
	}
	
	/**
	 * The base date is cut to the start of its day before comparing, and when it equals the expiry
	 * the expiry is used. A lapsed subscription therefore renews from the base day, while a live
	 * one extends. Calendar.add clamps to the month's last day, e.g. day 31 plus one month in a
	 * 30-day month gives day 30.
	 */
	private Date getExpiryDate(Date expiry, int months) {
		//months are added to the later of the base date and the current expiry
		
		Calendar c = Calendar.getInstance();
		Date fromDate = AppUtils.startOfDay(baseDate).getTime();
		if(fromDate.after(expiry)) {
			c.setTime(fromDate);
		} else {
			c.setTime(expiry);
		}
		
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	/**
	 * Builds the expiry preview for the given months from startDate and shows it in the
	 * active-info text.
	 */
	private void showExpiry(int months) {
		String info = context.getString(R.string.text_subscription_info2, dateFormat.format(getExpiryDate(startDate, months)));
		activeInfoText.setText(Html.fromHtml(info));
	
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		
		// Unchecking the other radios here fires this callback for any that were checked, with
		// isChecked false. The guards ignore those calls, so only the newly checked radio updates
		// the preview and count.
		switch (buttonView.getId()) {
		case R.id.subscribe_radio0:
			if (oneMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(true);
				
				showExpiry(1);
				selectedMonths = 1;
			}

			break;
		case R.id.subscribe_radio1:
			if (threeMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(true);
				oneMonthRadio.setChecked(false);
				
				showExpiry(3);
				selectedMonths = 3;
			}
			break;
		case R.id.subscribe_radio2:
			if (sixMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(true);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(false);
				
				showExpiry(6);
				selectedMonths = 6;

			}
			break;
		case R.id.subscribe_radio3:
			if (twelveMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(true);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(false);
				
				showExpiry(12);
				selectedMonths = 12;

			}
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subscribe_layout0:

			// Row taps act only when their radio is not already checked; checking it also fires
			// onCheckedChanged, so the preview and count are set twice to the same value.
			if (!oneMonthRadio.isChecked()) {

				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(true);
				
				showExpiry(1);
				selectedMonths = 1;
			}

			break;
		case R.id.subscribe_layout1:
			if (!threeMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(true);
				oneMonthRadio.setChecked(false);
				
				showExpiry(3);
				selectedMonths = 3;

			}
			break;
		case R.id.subscribe_layout2:

			if (!sixMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(false);
				sixMonthRadio.setChecked(true);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(false);
				
				showExpiry(6);
				selectedMonths = 6;

			}
			break;
		case R.id.subscribe_layout3:

			if (!twelveMonthRadio.isChecked()) {
				twelveMonthRadio.setChecked(true);
				sixMonthRadio.setChecked(false);
				threeMonthRadio.setChecked(false);
				oneMonthRadio.setChecked(false);
				
				showExpiry(12);
				selectedMonths = 12;

			}
			break;
		case R.id.subscribe_button_cancel:
			dismiss();
			break;
		case R.id.subscribe_button_ok:

			// Since the constructor sets six months, this check passes after construction; the
			// listener gets only the month count, not the computed date.
			if (selectedMonths != 0) {
				listener.onPosition(selectedMonths);
				dismiss();
			}

			break;
		default:
			// Any other click source is only logged.
			Log.e(TAG, "invalid button");
			break;
		}
	}
}
