/*
 * Grid adapter that shows a growing list of articles as panels with name, quantity and price, and
 * passes a tap on a panel's button to the SalesEditListener. Callers fill it with addArticles and
 * empty it with clearArticles, and each of those calls refreshes the grid.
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

import app.discount.SalesEditListener;

import java.util.ArrayList;
import java.util.List;

public class ArticleGridAdapter extends BaseAdapter {
    private Context context;
    private iReapApplication app;
    private SalesEditListener listener;
    /**
     * Owned by the adapter; addArticles appends without removing duplicates, so callers clear
     * first when they want to replace the content.
     */
    private List<Article> articles = new ArrayList<>();

    private LayoutInflater inflater;

    public ArticleGridAdapter(Context context, iReapApplication app, SalesEditListener listener) {
        this.app = app;
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.listener = listener;
    }

    public void addArticles(List<Article> _articles){
        articles.addAll(_articles);
        this.notifyDataSetChanged();
    }

    public void clearArticles(){
        articles.clear();
        this.notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public Object getItem(int position) {
        return articles.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not stay stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View view,
                        ViewGroup parent) {

        Article item = articles.get(position);
        // A fresh panel is inflated on every call and the recycled view is ignored, so no click
        // listener or text from another row carries over.
        view = inflater.inflate(R.layout.article_grid_panel, null);

        final Article article = item;
        TextView name = (TextView) view.findViewById(R.id.name);
        TextView price = (TextView) view.findViewById(R.id.price);
        ImageView pricelist = (ImageView) view.findViewById(R.id.sign_pricelist);
        TextView qty = (TextView) view.findViewById(R.id.qty);

        name.setText(item.getDescription());
        qty.setText("(" + app.getQuantityFormat().format(item.getQuantity()) + ")");

        // Shows the effective price as the currency code, a space, then the amount formatter's
        // output.
        price.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(item.getEffectivePrice()));

        Button itemButton = (Button) view.findViewById(R.id.itembutton);
        itemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // With a null listener the tap does nothing.
                if (listener != null) {
                    listener.onGridArticleSelected(article);
                }
            }
        });

        // The price-list marker is always hidden in this grid.
        pricelist.setVisibility(View.GONE);

        return view;
    }

}
