/*
 * List adapter that renders each line of one Sales as a detailed row. Each row shows article code,
 * description, quantity, price, price type, discount, tax, cost, note, teams, sales reference,
 * line discount total and optional set components. Four flags, set through setters and read on
 * every getView call, control the cost row, note row, discount total and component list. Parts of
 * the row are hidden with GONE when there is no value to show. The price turns red when the line's
 * net amount is below quantity times cost.
 */
package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.AppDatabase;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.Sales;

import java.util.List;

public class SalesLineAdapter extends BaseAdapter {
	
	/**
	 * Cost row is hidden unless setShowCost(true) is called; all four flags take effect on the
	 * next getView.
	 */
	private boolean showCost = false;
	private boolean showNote = false;
	/**
	 * The only flag that is on by default; even so, the discount total still needs a non-zero
	 * value and no active document discount.
	 */
	private boolean showDiscountTotal = true;
	private boolean bomEnabled = false;

	/**
	 * Lines are read through sales.getLines() on every call, so count and rows follow the current
	 * contents of that list.
	 */
	private final Sales sales;
	private LayoutInflater inflater;
	private iReapApplication app;
	private Context context;

	public SalesLineAdapter(Context context, iReapApplication app, Sales sales) {
		this.sales = sales;
		this.inflater = LayoutInflater.from(context);
		this.app = app; 
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		Sales.Line line = sales.getLines().get(position);
		View myView = view;
		if (myView == null) {
			myView = this.inflater.inflate(R.layout.saleslinepanel, null);
		}
			
		TextView matCodeField = (TextView) myView
				.findViewById(R.id.salesline_panel_barcode);
		TextView qtyField = (TextView) myView
				.findViewById(R.id.salesline_panel_qty);
		TextView currencyField = (TextView) myView
				.findViewById(R.id.salesline_panel_currency);
		TextView totalField = (TextView) myView
				.findViewById(R.id.salesline_panel_price);
		TextView descField = (TextView) myView
				.findViewById(R.id.salesline_panel_description);
		TextView discountField = (TextView) myView
				.findViewById(R.id.salesline_panel_discount);
		TextView taxField = (TextView) myView
				.findViewById(R.id.salesline_panel_tax);
		TextView costField = (TextView) myView
				.findViewById(R.id.salesline_panel_cost);
		TextView noteField = (TextView) myView
				.findViewById(R.id.salesline_panel_note);
		TextView pricetypeField  = (TextView) myView
				.findViewById(R.id.salesline_panel_pricetype);
		TextView salesRefField = (TextView) myView
				.findViewById(R.id.salesline_panel_ref);
		TextView discountTotalField = (TextView) myView
				.findViewById(R.id.salesline_panel_discount_total);
		LinearLayout discrow = (LinearLayout) myView.findViewById(R.id.salesline_layout_discount);
		LinearLayout tax = (LinearLayout) myView.findViewById(R.id.salesline_layout_tax);
		LinearLayout ref = (LinearLayout) myView.findViewById(R.id.salesline_layout_ref);
		LinearLayout discTotal = (LinearLayout) myView.findViewById(R.id.salesline_layout_discount_total);
		
		LinearLayout team1 = (LinearLayout) myView.findViewById(R.id.salesline_panel_layout_team1);
		LinearLayout team2 = (LinearLayout) myView.findViewById(R.id.salesline_panel_layout_team2);
		TextView team1Field = (TextView) myView.findViewById(R.id.salesline_team1);
		TextView team2Field = (TextView) myView.findViewById(R.id.salesline_team2);

		Article article = line.getArticle();
		matCodeField.setText(article.getItemCode());
		descField.setText(article.getDescription());
		// Price type 0 shows "R"; any other value shows "W".
		if (line.getPricetype() == 0 )
			pricetypeField.setText("R");
		else
			pricetypeField.setText("W");
		qtyField.setText(app.getQuantityFormat().format(line
				.getQuantity())+ " x");
		currencyField.setText(app.getCurrencyCode());
		totalField.setText(app.getAmountFormat().format(line.getPrice()));
		// The discount row shows only a non-zero discount, with a minus prefix, such as " - USD
		// 5.00".
		if (line.getDiscount() != 0) {
			discrow.setVisibility(View.VISIBLE);
			discountField.setText(" - " + app.getCurrencyCode() + " "
					+ app.getAmountFormat().format(line.getDiscount()));
		} else {
			discrow.setVisibility(View.GONE); 
			discountField.setText("");
		}
		// The tax row shows only when the tax is non-zero.
		if (line.getTax() != 0) {
			tax.setVisibility(View.VISIBLE);
			taxField.setText(app.getCurrencyCode() + " "
					+ app.getAmountFormat().format(line.getTax()));
		} else {
			tax.setVisibility(View.GONE); 
		}
		// The cost text is always filled; whether it is seen depends only on showCost, below.
		costField
				.setText(app.getQuantityFormat().format(line.getQuantity())
						+ " x " + app.getCurrencyCode() + " "
						+ app.getAmountFormat().format(line.getCost()));

		// A non-empty note gets a "*) " prefix; otherwise the text is cleared, which the note-row
		// check below relies on.
		if (line.getNote() != null && !line.getNote().isEmpty()) {
			noteField.setText("*) " + line.getNote());
		} else {
			noteField.setText("");
		}
		
		LinearLayout costRow = (LinearLayout) myView.findViewById(R.id.salesline_panel_layout_cost);
		if (showCost) {
			costRow.setVisibility(View.VISIBLE); 
		} else { 
			costRow.setVisibility(View.GONE);
		}
		
		// Each team row appears only when that team user is set, and it shows the user's email.
		if (line.getTeam1() != null) {
			team1.setVisibility(View.VISIBLE);
			team1Field.setText(line.getTeam1().getEmail());
		} else {
			team1.setVisibility(View.GONE);
			team1Field.setText("");
		}

		if (line.getTeam2() != null) {
			team2.setVisibility(View.VISIBLE);
			team2Field.setText(line.getTeam2().getEmail());
		} else {
			team2.setVisibility(View.GONE);
			team2Field.setText("");
		}

	
		LinearLayout noteRow = (LinearLayout) myView.findViewById(R.id.salesline_panel_layout_note);
		// The note row needs both showNote and the non-empty note text set above, so a missing
		// note stays hidden even when notes are enabled.
		if (showNote && ( ! ("".equals(noteField.getText().toString()))  ) ) {
			noteRow.setVisibility(View.VISIBLE); 
		} else { 
			noteRow.setVisibility(View.GONE);
		}

		
		// A line sold below cost turns the price red. With quantity 2 and cost 50, a net amount of
		// 90 is below 100, so it is red; a net amount of 100 gets the positive color.
		if (line.getNetAmount() < line.getQuantity() * line.getCost() ) {
			currencyField.setTextColor(this.context.getResources().getColor(
					R.color.red_actionbar));
			totalField.setTextColor(this.context.getResources().getColor(
					R.color.red_actionbar));
		} else {
			currencyField.setTextColor(this.context.getResources().getColor(
					R.color.positif_value));
			totalField.setTextColor(this.context.getResources().getColor(
					R.color.positif_value));
		}
		
		// The reference row shows only for a non-null, non-empty sales reference.
		if (line.getSalesRef() != null && ! line.getSalesRef().isEmpty()) {
			ref.setVisibility(View.VISIBLE);
			salesRefField.setText(line.getSalesRef());
		} else {
			ref.setVisibility(View.GONE);
		}
		
		
		// The line discount total is hidden when a document-level discount is active, when the
		// total is zero, or when showDiscountTotal is off.
		if (line.getDiscTotal() != 0 && (!sales.isDocDiscountActive())) {
			if (showDiscountTotal) {
				discTotal.setVisibility(View.VISIBLE);
				discountTotalField.setText(" - " + app.getCurrencyCode() + " "
						+ app.getAmountFormat().format(line.getDiscTotal()));
			} else {
				discTotal.setVisibility(View.GONE);
			}
		} else {
			discTotal.setVisibility(View.GONE);
		}
		
		if (position % 2 != 0) {
			myView
					.setBackgroundColor(this.context.getResources().getColor(
							R.color.alt_row));
		} else {
			myView
					.setBackgroundColor(this.context.getResources().getColor(
							R.color.broken_white));
		}
		
		TextView bomField = (TextView) myView.findViewById(R.id.sales_bom);
		LinearLayout bomrow = (LinearLayout) myView.findViewById(R.id.sales_bom_layout);
		String components = "";
		// For set articles, the component lines are queried on every getView call, and the
		// descriptions of lines not marked deleted are joined with " + ". With components A, B and
		// C where B is deleted, the row reads "A + C". If every line is deleted, the row is still
		// visible but empty.
		if (isBomEnabled()) {
			if (article.isSets()) {
				AppDatabase dataManager = AppDatabase.getInstance(context);
				List<ComponentLine> cls = dataManager.complineDao.findComponentLinesByParent(article);
				for (int i = 0; i < cls.size(); i ++) {
					if (! cls.get(i).isDeleted()) {
						if (components.isEmpty())
							components = cls.get(i).getComponent().getDescription();
						else
							components = components + " + " + cls.get(i).getComponent().getDescription();
					}
				}
				bomField.setText(components);
				bomrow.setVisibility(View.VISIBLE);
			}  else {
				bomrow.setVisibility(View.GONE);
			}
		} else {
			bomrow.setVisibility(View.GONE);
		}

		return myView;
	}

	@Override
	public int getCount() {
		// Reads the live line list, so added or removed lines change the count on the next layout.
		return sales.getLines().size();
	}

	@Override
	public Object getItem(int position) {
		return sales.getLines().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setShowCost(boolean showCost) {
		this.showCost = showCost;
	}

	public void setShowDiscountTotal(boolean showDiscountTotal) {
		this.showDiscountTotal = showDiscountTotal;
	}

	/**
	 * Read in getView to decide whether set components are looked up and shown.
	 */
	public boolean isBomEnabled() {
		return bomEnabled;
	}

	public void setBomEnabled(boolean bomEnabled) {
		this.bomEnabled = bomEnabled;
	}

	public void setShowNote(boolean showNote) {
		this.showNote = showNote;
	}
}
