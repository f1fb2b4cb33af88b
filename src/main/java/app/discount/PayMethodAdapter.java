/*
 * List adapter that turns a list of PayMethod objects into rows. Each row shows the method's name
 * and description on an alternating background. Position is the only link between a row and its
 * item: getView, getItem and getItemId all index the same list directly. PayMethodDialog reads the
 * name back from a row's code field to find the method a tapped row stands for.
 */
package app.discount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;

import java.util.List;

public class PayMethodAdapter extends BaseAdapter {
	private List<PayMethod> payMethods;
	private LayoutInflater inflater;
	private iReapApplication app;
	private Context context;

	public PayMethodAdapter(Context context, iReapApplication app, List<PayMethod> payMethods) {
		this.payMethods = payMethods;
		this.inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// The caller must pass a position below getCount(), or get() throws.
		PayMethod paymethod = payMethods.get(position);
		View myView = view;
		// Reuses a recycled row when one is given; each field and the background are reset below,
		// so no old data stays.
		if (myView == null) {
			myView = this.inflater.inflate(R.layout.itempaymethodpanel, null);
		}
		
		TextView codeField = (TextView) myView
				.findViewById(R.id.list_itemcode);
		TextView descField = (TextView) myView
				.findViewById(R.id.list_description);
		
		// PayMethodDialog reads this name back to look up the tapped method, so this field must
		// hold the name.
		codeField.setText(paymethod.getName());
		descField.setText(paymethod.getDescription());
	
		// Odd positions get alt_row and even ones broken_white; for example, rows 0, 1, 2 are
		// white, alt, white.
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
		return payMethods.size();
	}

	@Override
	public Object getItem(int position) {
		return payMethods.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, not a database key.
		return position;
	}
}
