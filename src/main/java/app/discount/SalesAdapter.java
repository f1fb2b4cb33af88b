package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * List adapter that draws one row per Sales object. Each row shows the document number, quantity,
 * currency, total amount and creation time, plus a check icon when the sale has a sync time.
 * Formatting of quantity and amount comes from the application object, so rows follow its
 * settings. Background colors alternate by position.
 */
public class SalesAdapter extends BaseAdapter {

	private final List<Sales> sales;
	private LayoutInflater inflater;
	private iReapApplication app;
	private Context context;
	/**
	 * One formatter per adapter, used on the UI thread in getView; it gives values such as
	 * "2024-01-05 14:30:00" in the device's default time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public SalesAdapter(Context context, iReapApplication app,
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
			myView = this.inflater.inflate(R.layout.salespanel, null);
		}
			
		Sales sales = this.sales.get(position);
		// The variable names do not match what they hold; by the ids, these hold doc number,
		// quantity, currency, total and create time.
		TextView matCodeField = (TextView) myView
				.findViewById(R.id.form_salespanel_docnum);
		TextView descField = (TextView) myView
				.findViewById(R.id.form_salespanel_quantity);
		TextView qtyField = (TextView) myView
				.findViewById(R.id.form_salespanel_currency);
		TextView unitField = (TextView) myView
				.findViewById(R.id.form_salespanel_total);
		TextView totalField = (TextView) myView
				.findViewById(R.id.form_salespanel_createtime);
        ImageView checkField = (ImageView) myView
                .findViewById(R.id.img_check);

		
		matCodeField.setText(sales.getDocNum());

		// The quantity is shown in parentheses, such as "(3)", using the application's quantity
		// format.
		descField.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
		qtyField.setText(app.getCurrencyCode());
		unitField.setText(app.getAmountFormat().format(sales.getTotalAmount()));

		// A missing create time sets empty text, so a recycled row does not keep an older sale's
		// date.
		if (sales.getCreateTime() != null)
			totalField.setText(dateFormat.format(sales.getCreateTime()));
		else
			totalField.setText("");

        // The check icon appears only when a sync time exists; GONE removes its space when there
        // is none.
        if (sales.getSyncTime() != null) {
            checkField.setVisibility(View.VISIBLE);
        } else {
            checkField.setVisibility(View.GONE);
        }

		// Odd rows get alt_row and even rows broken_white, set every time because rows are
		// recycled.
		if (position % 2 != 0) {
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
