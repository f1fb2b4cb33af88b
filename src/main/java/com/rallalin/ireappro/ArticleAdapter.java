/*
 * Binds a growing in-memory list of Article objects to rows of a list view. Prices and quantities
 * are formatted with the application's currency code and number formats. Callers fill the list
 * with addArticles and empty it with clearArticles, and each call triggers a redraw. A tap on a
 * row's inner layout is passed to the ArticleClickListener given to the constructor.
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

import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtils;

public class ArticleAdapter extends BaseAdapter {
    /**
     * Backing list that only addArticles and clearArticles change. Each of them calls
     * notifyDataSetChanged, so the list view asks getCount and getView again.
     */
    private List<Article> articles = new ArrayList<>();
    private LayoutInflater inflater;
    private Context context;
    private iReapApplication app;
    private ArticleClickListener listener;

    /**
     * Appends and does not replace, so adding the same articles twice shows them twice. An empty
     * list still triggers a refresh.
     */
    public void addArticles(List<Article> items){
        this.articles.addAll(items);
        this.notifyDataSetChanged();
    }

    public void clearArticles(){
        this.articles.clear();
        this.notifyDataSetChanged();
    }

    public ArticleAdapter(Context context, iReapApplication application,  ArticleClickListener al){
        this.inflater = LayoutInflater.from(context);
        this.app = application;
        this.context = context;
        this.listener = al;

        // getView calls format on both the amount and the quantity format for every row, so both
        // must be loaded before the first row is drawn.
        if(app.getAmountFormat()==null || app.getQuantityFormat()==null){
            app.loadPreferences();
        }
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int i) {
        return articles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, so an id belongs to a different article after
        // clearArticles and a new addArticles.
        return i;
    }

    @Override
    public View getView(int i, View convertView, final ViewGroup viewGroup) {
        final Article article = (Article) getItem(i);

        // A recycled row still holds the previous article's text and visibility. Every view below
        // is therefore set on each bind, in both branches; otherwise an old trash icon or note
        // would stay visible.
        View viewRes = convertView;
        if(viewRes==null){
            viewRes = inflater.inflate(R.layout.itemlistpanel, null);
        }

        TextView itemcodeTv = (TextView) viewRes.findViewById(R.id.list_itemcode);
        TextView normalPriceTv = (TextView) viewRes.findViewById(R.id.list_price);
        TextView  descTv =(TextView) viewRes.findViewById(R.id.list_description);
        TextView who_price = (TextView) viewRes.findViewById(R.id.list_normalprice);
        TextView qty = (TextView) viewRes.findViewById(R.id.list_qty);
        ImageView imgTrash = (ImageView) viewRes.findViewById(R.id.imgtrash);
        ImageView imgCase = (ImageView) viewRes.findViewById(R.id.imgcase);
        ImageView imgsign = (ImageView) viewRes.findViewById(R.id.sign_pricelist);
        TextView note = (TextView) viewRes.findViewById(R.id.list_note);

        imgsign.setVisibility(View.GONE);
        LinearLayout who_price_layout = (LinearLayout) viewRes.findViewById(R.id.list_layout_normalprice);

        // This second price line always shows the normal price. The promo check below decides
        // whether its layout is visible at all.
        who_price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getNormalPrice()));
        itemcodeTv.setText(AppUtils.formatItemCode(article.getItemCode()));

        LinearLayout mvlayout = (LinearLayout) viewRes.findViewById(R.id.LinearLayout1);

        // Non-stock items show no quantity. Other items show it in parentheses, for example
        // "(3.00)" when the quantity format has two decimals.
        if(article.isNonStock()){
            qty.setText("");
        }
        else{
            qty.setText("(" + app.getQuantityFormat().format(article.getQuantity()) + ")");
        }

        // A promo price of 0 means no promotion: the headline shows the normal price and the
        // second line is hidden. Any other value becomes the headline, and the normal price
        // appears below it for comparison.
        if (article.getPromoPrice()==0) {
            normalPriceTv.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getNormalPrice()));
            who_price_layout.setVisibility(View.GONE);
        } else {
            normalPriceTv.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(article.getPromoPrice()));
            who_price_layout.setVisibility(View.VISIBLE);
        }

        descTv.setText(article.getDescription());
        if (article.isDeleted()) {
            imgTrash.setVisibility(View.VISIBLE);
        } else {
            imgTrash.setVisibility(View.GONE);
        }

        if (article.isSets()) {
            imgCase.setVisibility(View.VISIBLE);
        } else {
            imgCase.setVisibility(View.GONE);
        }

        // A note made only of whitespace counts as empty. A real note is trimmed and shown with
        // the " *) " prefix.
        if(article.getNote() != null && !article.getNote().trim().isEmpty()){
            note.setVisibility(View.VISIBLE);
            note.setText(" *) "+article.getNote().trim());
        }
        else{
            note.setVisibility(View.GONE);
        }

        //Shading article list
        if (i % 2 != 0) {
            // Odd positions get alt_row and even positions get broken_white. The colour is set in
            // both cases because recycled rows keep their old background.
            viewRes.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            viewRes.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        // Only the inner layout takes the click, not the whole row. A new listener is attached on
        // each bind, so it captures the article for this position.
        mvlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onArticleClick(article);
            }
        });

        return viewRes;
    }

    /**
     * Callback that receives the Article whose row layout was tapped.
     */
    public interface ArticleClickListener{
        void onArticleClick(Article item);
    }
}
