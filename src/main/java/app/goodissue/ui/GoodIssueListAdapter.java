/*
 * Shows a list of good issues as rows giving document number, total quantity, total amount, total
 * cost, creation time and a check mark for issues with a sync time. The caller passes the list and
 * the showCost flag; the adapter reads the list on each call and keeps no copy. Rows are recycled
 * by the list view, so each call to getView sets every field and every visibility again. Rows
 * alternate between two background colours by position.
 */
package app.goodissue.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;

import java.text.SimpleDateFormat;
import java.util.List;

public class GoodIssueListAdapter extends BaseAdapter {

	private final List<GoodIssue> goodIssues;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * Formats the create time with the device's default locale and time zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private iReapApplication application;

	/**
	 * Set only from the constructor argument, so it is fixed for the life of the adapter.
	 */
	private boolean showCost = true;

	public GoodIssueListAdapter(Context context, iReapApplication application,
			List<GoodIssue> goodIssues, boolean showCost) {
		this.goodIssues = goodIssues;
		inflater = LayoutInflater.from(context);

		this.application = application;
		this.context = context;

		this.showCost = showCost;
	}

	@Override
	public View getView(int position, View view, ViewGroup vg) {
		// A recycled row is reused as it is; only a missing one is inflated from the
		// goodissuepanel layout.
		if (view == null) {
			view = inflater.inflate(R.layout.goodissuepanel, null);
		}

		// Position indexes straight into the list, so it must stay below getCount().
		GoodIssue goodIssue = goodIssues.get(position);
		TextView docNumTextView = (TextView) view
				.findViewById(R.id.form_gipanel_docnum);
		TextView totalQuantity = (TextView) view
				.findViewById(R.id.form_gipanel_quantity);

		TextView currencyTextView = (TextView) view
				.findViewById(R.id.form_gipanel_currency);
		TextView totalAmount = (TextView) view
				.findViewById(R.id.form_gipanel_total);

		TextView costCurrency = (TextView) view
				.findViewById(R.id.form_gipanel_cost_currency);
		TextView totalCost = (TextView) view
				.findViewById(R.id.form_gipanel_cost);
		TextView createTime = (TextView) view
				.findViewById(R.id.form_gipanel_createtime);
		ImageView img_check = (ImageView) view.findViewById(R.id.img_check);

		TextView total_cost = (TextView) view.findViewById(R.id.form_gipanel_text_total_cost);
		TextView separator_cost = (TextView) view.findViewById(R.id.separator_cost);
		LinearLayout linear_cost = (LinearLayout) view.findViewById(R.id.linear_cost);

		docNumTextView.setText(goodIssue.getDocNum());
		// The total quantity is shown in parentheses, so a total of 12 is shown as "(12)" when the
		// quantity format writes it as 12.
		totalQuantity.setText("("+ application.getQuantityFormat().format(
				goodIssue.getTotalQuantity())+")");
		currencyTextView.setText(application.getCurrencyCode());
		totalAmount.setText(application.getAmountFormat().format(
				goodIssue.getTotalAmount()));
		costCurrency.setText(application.getCurrencyCode());
		totalCost.setText(application.getAmountFormat().format(
				goodIssue.getTotalCost()));

		// The create time is written only when present. A null create time clears the text.
		if (goodIssue.getCreateTime() != null) {
			createTime.setText(dateFormat.format(goodIssue.getCreateTime()));
		} else {
			createTime.setText("");
		}

		// The check mark marks issues that have a sync time and is hidden for those that do not.
		if (goodIssue.getSyncTime() != null) {
			img_check.setVisibility(View.VISIBLE);
		}else{
			img_check.setVisibility(View.GONE);
		}

		// When cost is hidden, the cost label, its separator and the cost amount row are all
		// hidden together, so no empty gap is left in the row.
		if(showCost){
			total_cost.setVisibility(View.VISIBLE);
			separator_cost.setVisibility(View.VISIBLE);
			linear_cost.setVisibility(View.VISIBLE);
		}else{
			total_cost.setVisibility(View.GONE);
			separator_cost.setVisibility(View.GONE);
			linear_cost.setVisibility(View.GONE);
		}

		// Odd positions get the alt_row colour and even positions get broken_white; both colours
		// are set because a recycled row keeps the colour of its earlier position.
		if (position%2 != 0)
			view.setBackgroundColor(context.getResources().getColor(
					R.color.alt_row));
		else
			view.setBackgroundColor(context.getResources().getColor(
					R.color.broken_white));

		return view;
	}

	@Override
	public int getCount() {
		return goodIssues.size();
	}

	@Override
	public Object getItem(int position) {
		return goodIssues.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position in the list.
		return position;
	}
}
