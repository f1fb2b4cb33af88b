/*
 * Turns a growing list of article-partner entries into list rows showing each linked article's
 * code, description, stock quantity and price. The price comes from the entry's price-list detail
 * when present, marked with a sign icon; otherwise the article's promo price or normal price is
 * used. Callers append pages with addPartners and empty the list with clearPartners, and both
 * refresh the view. A tap on a row's main layout reports that entry to the PartnerClickListener.
 */
package com.rallalin.ireappro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;

import java.util.ArrayList;
import java.util.List;

public class ArticlePartnerAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private iReapApplication app;
	private Context context;
	private PartnerClickListener listener;
	private List<ArticlePartner> partners = new ArrayList<>();

	public ArticlePartnerAdapter(Context context, iReapApplication app, PartnerClickListener listener) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
		this.listener = listener;
		// getView formats every price and quantity with these, so preferences are loaded when
		// either format is still missing.
		if (app.getAmountFormat() == null || app.getQuantityFormat() == null) {
			app.loadPreferences();
			if (app.getAmountFormat() != null) {
				app.getQuantityFormat();
			}
		}
	}

	/**
	 * Appends rather than replaces, so successive pages pile up in query order.
	 */
	public void addPartners(List<ArticlePartner> partners) {
		this.partners.addAll(partners);
		notifyDataSetChanged();
	}

	public void clearPartners() {
		this.partners.clear();
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return partners.size();
	}
	@Override
	public Object getItem(int position) {
		return partners.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The ID is just the position, so it does not follow an entry across clears.
		return position;
	}
	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		final Article article = partners.get(position).getArticle();
		final ArticlePartner partner = partners.get(position);
		View v = view;
		// Rows are recycled, so every visibility and text below is set in both branches to drop
		// the previous row's state.
		if (v == null) {
			v = inflater.inflate(R.layout.itemlistpanel, null);
		}
		final TextView itemCode = (TextView) v.findViewById(R.id.list_itemcode);
		final TextView price = (TextView) v.findViewById(R.id.list_price);
		final TextView description = (TextView) v.findViewById(R.id.list_description);
		final TextView normalPrice = (TextView) v.findViewById(R.id.list_normalprice);
		final View normalPriceLayout = (LinearLayout) v.findViewById(R.id.list_layout_normalprice);
		final TextView qty = (TextView) v.findViewById(R.id.list_qty);
		final ImageView imgTrash = (ImageView) v.findViewById(R.id.imgtrash);
		final ImageView imgCase = (ImageView) v.findViewById(R.id.imgcase);
		final ImageView signedPricelist = (ImageView) v.findViewById(R.id.sign_pricelist);
		final TextView noteTextView = (TextView) v.findViewById(R.id.list_note);
		// Always filled, but its line is shown only in the promo case.
		normalPrice.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getNormalPrice()));
		itemCode.setText(article.getItemCode());
		final LinearLayout layout1 = (LinearLayout) v.findViewById(R.id.LinearLayout1);
		// Non-stock articles show no quantity; others show the formatted quantity in parentheses.
		if (article.isNonStock())
			qty.setText("");
		else
			qty.setText("(" + app.getQuantityFormat().format(article.getQuantity()) + ")");
		// A price-list detail overrides promo pricing entirely and hides the normal-price line.
		if (partner.getPriceListDetail() != null) {
			price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(partner.getPriceListDetail().getNormalPrice()));
			signedPricelist.setVisibility(View.VISIBLE);
			normalPriceLayout.setVisibility(LinearLayout.GONE);
		} else {
			signedPricelist.setVisibility(View.GONE);
			// A promo price of exactly 0 means none, so the normal price is shown alone; any other
			// value is shown with the normal-price line visible.
			if (article.getPromoPrice() == 0) {
				price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getNormalPrice()));
				normalPriceLayout.setVisibility(LinearLayout.GONE);
			} else {
				price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getPromoPrice()));
				normalPriceLayout.setVisibility(LinearLayout.VISIBLE);
			}
		}
		description.setText(article.getDescription());
		if (article.isDeleted()) {
			imgTrash.setVisibility(ImageView.VISIBLE);
		}else{
			imgTrash.setVisibility(ImageView.GONE);
		}
		if (article.isSets()) {
			imgCase.setVisibility(ImageView.VISIBLE);
		}else{
			imgCase.setVisibility(ImageView.GONE);
		}
		// Null, blank or whitespace-only notes hide the note line.
		if (article.getNote() != null && !article.getNote().trim().isEmpty()) {
			noteTextView.setVisibility(TextView.VISIBLE);
			noteTextView.setText(" *) " + article.getNote().trim());
		} else
			noteTextView.setVisibility(TextView.GONE);
		// Positions 1, 3, 5 get alt_row and positions 0, 2, 4 get broken_white.
		if (position % 2 != 0) {
			v.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		} else {
			v.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		}
		// The listener is bound again on each call, so a recycled row reports its current entry.
		layout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				listener.onPartnerClicked(partner);
			}
		});
		return v;
	}
	
	/**
	 * ArticleListDialog implements this to close itself and forward the entry.
	 */
	public interface PartnerClickListener {
		void onPartnerClicked(ArticlePartner articlePartner);
	}
}
