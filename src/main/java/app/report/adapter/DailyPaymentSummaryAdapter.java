/*
 * Lists one row per DailyPaymentSummary with the date, transaction count, cash, card and total
 * amounts, followed by one sub-line per pay method, and opens a per-day detail screen when the
 * row's info area is tapped. getView fills the fixed fields from the summary plus the app object's
 * currency code and amount format, then rebuilds the pay-method sub-lines from scratch. The click
 * listener is created on each bind and captures that position's summary, so a recycled row always
 * opens the day it currently shows.
 */
package app.report.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DailyPaymentSummary;
import com.rallalin.ireappro.model.DailyPaymentSummaryPerPayMethod;
import com.rallalin.ireappro.report.ReportDailyPaymentResultPerDay;

import java.text.SimpleDateFormat;
import java.util.List;

public class DailyPaymentSummaryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private iReapApplication app;
	private final List<DailyPaymentSummary> summaries;
	/**
	 * Only the calendar day is shown; the time of day is dropped by this pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private Context context;
	
	public DailyPaymentSummaryAdapter(Context context, iReapApplication app, List<DailyPaymentSummary> summaries){
		this.summaries = summaries;
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null){
			view = inflater.inflate(R.layout.dailypaymentsummarypanel, null); //instantiate layout
		}else{
			view = convertView;
		}
		
		final DailyPaymentSummary summary = summaries.get(position);
		
		TextView cashCurrencyTextView = (TextView)view.findViewById(R.id.payment_cash_currency);
		TextView cardCurrencyTextView = (TextView)view.findViewById(R.id.payment_card_currency);
		TextView totalCurrencyTextView = (TextView)view.findViewById(R.id.payment_total_currency);
		TextView cashAmountTextView = (TextView)view.findViewById(R.id.payment_cash_amount);
		TextView cardAmountTextView = (TextView)view.findViewById(R.id.payment_card_amount);
		TextView totalAmountTextView = (TextView)view.findViewById(R.id.payment_total_amount);
		TextView dateTextView = (TextView)view.findViewById(R.id.form_dailypaymentpanel_date);
		TextView countTextView = (TextView)view.findViewById(R.id.form_dailypaymentpanel_trans);
		cashCurrencyTextView.setText(app.getCurrencyCode());
		cardCurrencyTextView.setText(app.getCurrencyCode());
		totalCurrencyTextView.setText(app.getCurrencyCode());
		dateTextView.setText(dateFormat.format(summary.getDate()));
		// The count is wrapped in brackets with a suffix, e.g. 12 becomes (12 trx).
		countTextView.setText("(" + summary.getCount() + " trx)");
		cashAmountTextView.setText(app.getAmountFormat().format(summary.getCashAmount()));
		cardAmountTextView.setText(app.getAmountFormat().format(summary.getCardAmount()));
		totalAmountTextView.setText(app.getAmountFormat().format(summary.getTotalAmount()));
		
		if (position % 2 != 0){
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		}else{
			view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		
		LinearLayout payMethodPanel = (LinearLayout)view.findViewById(R.id.panel);
		// Clearing first is required because a recycled row still holds the previous summary's
		// pay-method lines; without it, lines would pile up on every rebind.
		payMethodPanel.removeAllViews();
		
		for (int i = 0; i < summary.getPayMethods().size(); i++){
			// Inflated with no parent, so the layout params are set by hand to full width and
			// content height before the line is added.
			View payMethodLine = inflater.inflate(R.layout.dailypaymentsummaryperpaymethodpanel, null);
			payMethodLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// payMethodLine has no parent yet, so getRootView() returns payMethodLine itself and the lookups
			// search only this line.
			TextView currentPayMethodCurrencyTextView = (TextView)payMethodLine.getRootView().findViewById(R.id.payment_cash_currency);
			TextView currentPayMethodTextView = (TextView)payMethodLine.getRootView().findViewById(R.id.payment_cash_text);
			TextView currentPayMethodPaymentTextView = (TextView)payMethodLine.getRootView().findViewById(R.id.payment_cash_amount);
			currentPayMethodPaymentTextView.setText(app.getAmountFormat().format(summary.getPayMethods().get(i).getAmount()));
			currentPayMethodCurrencyTextView.setText(app.getCurrencyCode());
			currentPayMethodTextView.setText(summary.getPayMethods().get(i).getPayMethod());
			// Lines appear in the order getPayMethods() returns them, e.g. two pay methods give
			// two sub-lines beneath the fixed totals.
			payMethodPanel.addView(payMethodLine);
		}
		
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.form_dailypaymentpanel_infocontainer);
		// A new listener replaces the old one on each bind, so the captured summary always matches
		// this position.
		layout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ReportDailyPaymentResultPerDay.class);
				// The date and total travel to the detail screen as extras under the keys date and
				// total; the receiving screen has to read them under those same keys.
				intent.putExtra("date", summary.getDate());
				intent.putExtra("total", summary.getTotalAmount());
				context.startActivity(intent);
			}

		});
		
		return view;
	}

	@Override
	public int getCount() {
		return summaries.size();
	}

	@Override
	public Object getItem(int position) {
		return summaries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
}
