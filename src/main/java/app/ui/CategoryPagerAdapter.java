/*
 * Builds one ViewPager page per category. instantiateItem looks up that category's articles by
 * name in the database, shows their descriptions in a grid that fits as many columns as the width
 * allows, and passes a tapped article to the listener. The pager owns each grid through the
 * addView in instantiateItem and the removeView in destroyItem. Because getItemPosition always
 * returns POSITION_NONE, every page is rebuilt after a refresh, and the database is queried again.
 */
package app.ui;

import android.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.viewpager.widget.PagerAdapter;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per category, each a grid of the category's articles (not deleted); tapping an article
 * hands it to the listener. Pages are rebuilt on notifyDataSetChanged.
 */
public class CategoryPagerAdapter extends PagerAdapter {
    private final List<Category> categories;
    private final ArticleSelectionListener listener;

    public CategoryPagerAdapter(FragmentManager fragmentManager, List<Category> categories, ArticleSelectionListener listener, boolean showPrices) {
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position).getName();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The query runs on the calling thread each time a page is created. Grid position i shows
        // articles.get(i), so the click handler, which captures this same list, hands back the
        // article that was tapped.
        final List<Article> articles = AppDatabase.getInstance(container.getContext()).articleDao
                .findByCategoryName(categories.get(position).getName(), false, false);
        List<String> names = new ArrayList<>();
        for (Article article : articles) {
            names.add(article.getDescription());
        }
        GridView grid = new GridView(container.getContext());
        grid.setNumColumns(GridView.AUTO_FIT);
        // The width is in pixels, not density-independent units.
        grid.setColumnWidth(240);
        grid.setAdapter(new ArrayAdapter<>(container.getContext(), android.R.layout.simple_list_item_1, names));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onArticleSelected(articles.get(position));
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the grid view itself as the page key, so an identity comparison
        // is enough.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // No page keeps its position, so after notifyDataSetChanged the pager destroys each page
        // and calls instantiateItem again.
        return POSITION_NONE;
    }
}
