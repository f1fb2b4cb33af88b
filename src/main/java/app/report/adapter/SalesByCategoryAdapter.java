/*
 * Shows one row per SalesCategorySummary with a colour box, name, amount with currency, quantity,
 * and that row's share of the whole list as a percentage. The constructor sums amount and quantity
 * over the list once, and getView divides each row's value by the matching total chosen by mode.
 * Rows alternate background colour by position, and every field is rewritten on each call so
 * recycled views carry nothing over.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesCategorySummary;

import java.text.DecimalFormat;
import java.util.List;

public class SalesByCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private iReapApplication app;
	/**
	 * A value of 1 makes percentages from quantity; any other value makes them from amount.
	 */
	private int mode;
	private final List<SalesCategorySummary> summaries;
	private double totalAmount = 0, totalQuantity = 0;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private Context context;
	
	public SalesByCategoryAdapter(Context context, iReapApplication app, List<SalesCategorySummary> summaries, int mode){
		this.summaries = summaries;
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.mode = mode;
		// Both totals are fixed at construction, so items added to the list later do not change
		// any share.
		for (SalesCategorySummary summary : summaries){
			totalAmount += summary.getAmount();
			totalQuantity += summary.getQuantity();
		}
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null){
			view = inflater.inflate(R.layout.salesbycategorypanel, null); //instantiate layout
		}else{
			view = convertView;
		}
		
		SalesCategorySummary summary = summaries.get(position);
		
		TextView nameTextView = (TextView)view.findViewById(R.id.salesbycategory_panel_name);
		TextView currencyTextView = (TextView)view.findViewById(R.id.salesbycategory_panel_currency);
		TextView amountTextView = (TextView)view.findViewById(R.id.salesbycategory_panel_amount);
		LinearLayout boxLayout = (LinearLayout)view.findViewById(R.id.salesbycategory_panel_box);
		TextView percentTextView = (TextView)view.findViewById(R.id.salesbycategory_panel_percent);
		TextView quantityTextView = (TextView)view.findViewById(R.id.salesbycategory_panel_quantity);
		
		boxLayout.setBackgroundColor(summary.getColor());
		nameTextView.setText(summary.getName());
		currencyTextView.setText(app.getCurrencyCode());
		amountTextView.setText(app.getAmountFormat().format(summary.getAmount()));
		quantityTextView.setText(app.getQuantityFormat().format(summary.getQuantity()));
		double percent = 0;
		// A zero total skips the division and leaves percent at 0, so an all-zero list shows 0 %
		// rather than a non-number.
		if (mode == 1){
			if (totalQuantity != 0){
				percent = (summary.getQuantity()/totalQuantity)*100;
			}
		}else{
			if (totalAmount != 0){
				// Example: amounts 30 and 70 give a total of 100, so the first row shows 30 % and
				// the second 70 %.
				percent = (summary.getAmount()/totalAmount)*100;
			}
		}
		// The ##.## pattern keeps at most two decimals and drops trailing zeros, e.g. 33.3333
		// becomes 33.33 and 25.0 becomes 25.
		percentTextView.setText("(" + decimalFormat.format(percent) + " %)");
		
		// Odd positions are shaded and even ones plain; both branches set a colour so a recycled
		// row loses its old one.
		if (position % 2 != 0){
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		}else{
			view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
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
