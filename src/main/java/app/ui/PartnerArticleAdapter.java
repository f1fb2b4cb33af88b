/*
 * Grid adapter for article partners that draws each partner's article into the same panel layout
 * as the article grid. The price comes from the partner's price-list detail when there is one, and
 * otherwise from the article's promo or normal price. Tapping a panel reports the article, not the
 * partner, to the SalesEditListener.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;

import app.discount.SalesEditListener;

import java.util.ArrayList;
import java.util.List;

public class PartnerArticleAdapter extends BaseAdapter {
    private Context context;
    private iReapApplication app;
    private SalesEditListener listener;
    /**
     * Filled through addPartners and emptied through clearPartners, each of which refreshes the
     * grid; duplicates are kept.
     */
    private List<ArticlePartner> partners = new ArrayList<>();

    private LayoutInflater inflater;

    public PartnerArticleAdapter(Context context, iReapApplication app, SalesEditListener listener) {
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    public void addPartners(List<ArticlePartner> _partners){
        partners.addAll(_partners);
        this.notifyDataSetChanged();
    }

    public void clearPartners(){
        partners.clear();
        this.notifyDataSetChanged();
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
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view,
                        ViewGroup parent) {

        // Both values come from the same list entry, and the article must be non-null because its
        // fields are read below.
        final Article item = partners.get(position).getArticle();
        final ArticlePartner partner = partners.get(position);
        // A new panel is made on each call, so the captured article never belongs to a recycled
        // row.
        view = inflater.inflate(R.layout.article_grid_panel, null);

        final Article article = item;
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView price = (TextView) view.findViewById(R.id.price);
        ImageView pricelist = (ImageView) view.findViewById(R.id.sign_pricelist);
        TextView qty = (TextView) view.findViewById(R.id.qty);

        qty.setText("(" + app.getQuantityFormat().format(item.getQuantity()) + ")");

        name.setText(item.getDescription());
        Button itemButton = (Button) view.findViewById(R.id.itembutton);
        itemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGridArticleSelected(article);
                }
            }
        });

        // When a price-list detail exists, its normal price is shown and the marker is made
        // visible.
        if (partner.getPriceListDetail() != null) {
            price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(partner.getPriceListDetail().getNormalPrice()));
            pricelist.setVisibility(View.VISIBLE);

        } else {
            pricelist.setVisibility(View.GONE);
            // A promo price of exactly 0 means no promo: normal 10 with promo 0 shows 10, while
            // promo 8 shows 8.
            if (item.getPromoPrice() == 0) {
                price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getNormalPrice()));
            } else {
                price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getPromoPrice()));
            }
        }


        return view;
    }

}
