/*
 * Backs a list view with one row per CustomerSalesSummary: name, number of transactions, amount
 * beside the currency code, and quantity. The list passed to the constructor is held by reference,
 * and its amounts are added into totalAmount once at that point. Each getView call either inflates
 * a row or takes the recycled one, then overwrites all text and the background so no value leaks
 * from a previous position.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.CustomerSalesSummary;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class CustomerSalesAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private iReapApplication app;
	private final List<CustomerSalesSummary> summaries;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private double totalAmount = 0;
	private DecimalFormat decimalFormat = new DecimalFormat("##.##");
	private Context context;
	
	/**
	 * The total is taken once over the list as given; entries added afterwards are not included.
	 */
	public CustomerSalesAdapter(Context context, iReapApplication app, List<CustomerSalesSummary> summaries){
		this.summaries = summaries;
		inflater = LayoutInflater.from(context);
		this.app = app;
		for (CustomerSalesSummary summary : summaries){
			totalAmount += summary.getAmount();
		}
		this.context = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null){
			view = inflater.inflate(R.layout.customersalespanel, null); //instantiate layout
		}else{
			view = convertView;
		}
		
		CustomerSalesSummary summary = summaries.get(position);
		
		TextView nameTextView = (TextView)view.findViewById(R.id.customersales_name);
		TextView transTextView = (TextView)view.findViewById(R.id.customersales_transaction);
		TextView amountTextView = (TextView)view.findViewById(R.id.customersales_amount);
		TextView currencyTextView = (TextView)view.findViewById(R.id.customersales_currency);
		TextView quantityTextView = (TextView)view.findViewById(R.id.customersales_quantity);
		
		nameTextView.setText(summary.getName());
		transTextView.setText(String.valueOf(summary.getNumOfTrans()));
		// The app object supplies the amount and quantity formats and the currency code, so all
		// rows show numbers the same way.
		amountTextView.setText(app.getAmountFormat().format(summary.getAmount()));
		currencyTextView.setText(app.getCurrencyCode());
		quantityTextView.setText(app.getQuantityFormat().format(summary.getQuantity()));
		
		// Rows alternate colour by parity, e.g. position 3 is shaded and position 4 is plain;
		// setting the colour in both branches clears whatever a recycled view had.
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
		// Ids equal positions, so they change whenever the list order changes.
		return position;
	}
	
}
