/*
 * List adapter that draws one profit row per Sales object. Each row shows net amount, total cost,
 * profit (net minus cost) and the margin as a percentage. Profit is green-valued when zero or
 * positive and red when negative. Row backgrounds alternate by position like the other sales
 * lists.
 */
package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.DecimalFormat;
import java.util.List;

public class SalesProfitAdapter extends BaseAdapter {

	private final List<Sales> sales;
	private LayoutInflater inflater;
	/**
	 * Shows up to two decimals and drops trailing zeros: 33.333 shows as "33.33", and 25.0 shows
	 * as "25".
	 */
	private DecimalFormat percentFormat  = new DecimalFormat("##.##");
	private iReapApplication app;
	private Context context;
	public SalesProfitAdapter(Context context, iReapApplication app,
			List<Sales> sales) {
		this.sales = sales;
		this.inflater = LayoutInflater.from(context);
		this.app = app; 
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		View myView = view;
		if (myView == null) {
			myView = this.inflater.inflate(R.layout.salespanelwithprofit, null);
		}
			
		Sales sales = this.sales.get(position);
		// By their ids, these hold doc number, profit, net amount, cost and percentage, whatever
		// their names say.
		TextView matCodeField = (TextView) myView
				.findViewById(R.id.form_profitpanel_docnum);
		TextView descField = (TextView) myView
				.findViewById(R.id.form_profitpanel_profit);
		TextView qtyField = (TextView) myView
				.findViewById(R.id.form_profitpanel_amount);
		TextView unitField = (TextView) myView
				.findViewById(R.id.form_profitpanel_cost);
		TextView totalField = (TextView) myView
				.findViewById(R.id.form_profitpanel_percentage);

		// Margin is relative to the net amount. Net 200 with cost 150 gives (50 / 200) × 100 = 25.
		// A net amount of 0 shows a margin of 0.
		double percentage = sales.getNetAmount() == 0 ? 0
				: ((sales.getNetAmount() - sales.getTotalCost()) / sales.getNetAmount()) * 100;
		String sPercentage = percentFormat.format(percentage);
		matCodeField.setText(sales.getDocNum());

		//net amount
		qtyField.setText(app.getCurrencyCode() + " "
				+ app.getAmountFormat().format(sales.getNetAmount()));
		//cost
		unitField.setText(app.getCurrencyCode() + " "
				+ app.getAmountFormat().format(sales.getTotalCost()));
		//profit
		descField.setText(app.getCurrencyCode() + " "
				+ app.getAmountFormat().format(sales.getNetAmount() - sales.getTotalCost()));
		//profit percentage
		totalField.setText(sPercentage  + " %"
				);
		// A profit of exactly zero counts as positive. Net 100 with cost 150 gives a profit of -50
		// and a red value.
		if ((sales.getNetAmount() - sales.getTotalCost()) >= 0 )
			descField.setTextColor(this.context.getResources().getColor(
				R.color.positif_value));
		else
			descField.setTextColor(this.context.getResources().getColor(
					R.color.red_actionbar));
		int akl =  position%2; 
		new StringBuilder().append("akl: ").append(akl);
		new StringBuilder().append("pos: ").append(position);
		// Odd positions get alt_row and even ones broken_white, reset each time because views are
		// reused.
		if (akl != 0) {
			myView
					.setBackgroundColor(this.context.getResources().getColor(
							R.color.alt_row));
		} else {
			myView
					.setBackgroundColor(this.context.getResources().getColor(
							R.color.broken_white));
		}
		return myView;
	}
	@Override
	public int getCount() {
		return sales.size();
	}

	@Override
	public Object getItem(int position) {
		return sales.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, not a sales key.
		return position;
	}
}
