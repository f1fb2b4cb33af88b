/*
 * Fills the stock-list detail layout from the application's current stock list: description,
 * creation date, a total, and one text row per line. The total is the line count and the formatted
 * total quantity; for example, 3 lines show as "3 / " followed by the quantity in the
 * application's quantity format. When the application holds no stock list, the layout is returned
 * with its default content.
 */
package stocklistui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.StockList;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the header and the lines of the stock list held by the application object.
 */
public class StockListDetailsFragment extends Fragment {

	/**
	 * Year-month-day only, with no time of day.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_stock_list_details, container, false);
		iReapApplication app = (iReapApplication) getActivity().getApplication();
		StockList stockList = app.getStockList();
		if (stockList == null) {
			return contentView;
		}
		((TextView) contentView.findViewById(R.id.stocklist_desc)).setText(stockList.getDescription());
		// Without a creation time the date field keeps the layout's own text.
		if (stockList.getCreateTime() != null) {
			((TextView) contentView.findViewById(R.id.stocklist_date)).setText(dateFormat.format(stockList.getCreateTime()));
		}
		((TextView) contentView.findViewById(R.id.stocklist_total)).setText(
				stockList.getTotalLines() + " / " + app.getQuantityFormat().format(stockList.getTotalQuantity()));
		// Rows are plain strings for ArrayAdapter: item code, description and formatted quantity,
		// separated by two spaces.
		List<String> lines = new ArrayList<String>();
		for (StockList.Line line : stockList.getLines()) {
			lines.add(line.getArticle().getItemCode() + "  " + line.getArticle().getDescription()
					+ "  " + app.getQuantityFormat().format(line.getQuantity()));
		}
		((ListView) contentView.findViewById(R.id.stocklist_lines)).setAdapter(
				new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, lines));
		return contentView;
	}
}
