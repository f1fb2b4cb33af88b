/*
 * Shows the lines of one good issue as list rows, giving item code, quantity, description, a cost
 * line and an optional note for each line. The adapter reads the lines from the good issue on
 * every call and keeps no copy, so changes to that list show up once the list view redraws.
 * Whether the cost panel is visible is decided once, in the constructor, from the logged-in user's
 * permission on the device's store.
 */
package app.goodissue.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.GoodIssue;

import app.ui.AppDatabase;

public class GoodIssueLinesAdapter extends BaseAdapter {

	private final GoodIssue goodIssue;
	private LayoutInflater inflater;
	private Context context;
	private iReapApplication application;
	/**
	 * Fixed when the adapter is built; a permission change takes effect only in a new adapter.
	 */
	private boolean showCost = true;

	public GoodIssueLinesAdapter(Context context, iReapApplication application, GoodIssue goodIssue) {
		this.goodIssue = goodIssue;
		inflater = LayoutInflater.from(context);

		this.application = application;
		this.context = context;
		// 801: access code for showing the cost panel
		if(AppDatabase.getInstance(context).securityDao.hasActionPermission(application.getLoggedInUser(), application.getDevice().getStore(), 801))
			showCost = true;
		else
			showCost = false;

	}

	@Override
	public View getView(int position, View view, ViewGroup vg) {
		// Position indexes straight into the good issue's line list, so it must stay below
		// getCount().
		GoodIssue.Line lineItem = goodIssue.getLines().get(position);
		// A recycled row comes in with the values of an earlier line, so every view below is set
		// on each call, including both branches of each visibility choice.
		if (view == null)
			view = inflater.inflate(R.layout.gilinepanel, null);

		TextView itemCode = (TextView) view
				.findViewById(R.id.form_giline_itemcode);

		TextView quantity = (TextView) view
				.findViewById(R.id.form_giline_qty);
		TextView description = (TextView) view
				.findViewById(R.id.form_giline_description);
		TextView cost = (TextView) view
				.findViewById(R.id.form_giline_cost);
		LinearLayout panelCost = (LinearLayout) view
				.findViewById(R.id.form_giline_panel_cost);

		if(showCost)
			panelCost.setVisibility(view.VISIBLE);
		else
			panelCost.setVisibility(view.GONE);

		Article article = lineItem.getArticle();

		itemCode.setText(article.getItemCode());
		quantity.setText(application.getQuantityFormat().format(lineItem.getQuantity()));
		description.setText(article.getDescription());
		// For quantity 3 and cost 2.5 this gives the formatted 3, then " x ", the currency code, a
		// space and the formatted 2.5; it is skipped if the layout has no cost view.
		if (cost != null)
			cost.setText(application.getQuantityFormat().format(lineItem.getQuantity()) + " x "
				+ application.getCurrencyCode() + " "
				+ application.getAmountFormat().format(
						lineItem.getCost()));
		LinearLayout viewNote = (LinearLayout) view
				.findViewById(R.id.form_giline_note_layout);
		TextView note = (TextView) view.findViewById(R.id.form_giline_note);
		// The text is cleared when there is no note so a recycled row does not keep an older
		// line's note.
		if (lineItem.getNote() != null && !lineItem.getNote().isEmpty()) {
			note.setText("*) "
					+ lineItem.getNote());
		} else {
			note.setText("");
		}
		// The note block shows only when stock tracking is on and the note text set just above is
		// not empty.
		if (application.getTrackStock() && !"".equals(note.getText().toString())) {
			viewNote.setVisibility(View.VISIBLE);
		} else {
			viewNote.setVisibility(View.GONE);
		}

		// Odd positions, such as 1 and 3, get the alt_row colour; even positions get broken_white.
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
		return goodIssue.getLines().size();
	}

	@Override
	public Object getItem(int position) {
		return goodIssue.getLines().get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position.
		return position;
	}
}
