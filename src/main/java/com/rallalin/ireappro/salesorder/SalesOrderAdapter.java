/*
 * Binds a list of SalesOrder records to list rows for a ListView. The owner feeds records in
 * through addOrders and clearOrders, and each call refreshes the list. getView fills each row with
 * the order's number, quantity, amount, date, salesman and customer, using the application's
 * formatters and currency code. Status icons follow the order's sync time, document type and
 * status. A tap on a row's card passes the order id to the OrderClickListener given at
 * construction.
 */
package com.rallalin.ireappro.salesorder;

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
import com.rallalin.ireappro.model.SalesOrder;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtils;

public class SalesOrderAdapter extends BaseAdapter {

	/**
	 * Backing list in display order; getCount, getItem and getView all index into it.
	 */
	private final List<SalesOrder> orders = new ArrayList<SalesOrder>();
	private final LayoutInflater inflater;
	private final OrderClickListener clickListener;
	private final iReapApplication app;
	private final Context context;

	public SalesOrderAdapter(Context context, iReapApplication app, OrderClickListener listener) {
		inflater = LayoutInflater.from(context);
		this.app = app;
		this.context = context;
		this.clickListener = listener;
	}

	public void addOrders(List<SalesOrder> list) {
		this.orders.addAll(list);
		notifyDataSetChanged();
	}

	public void clearOrders() {
		this.orders.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids shift whenever the list is cleared and
		// refilled.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final SalesOrder order = orders.get(position);
		View view = convertView;

		// Rows are recycled, so a passed-in view is reused as is; every widget below must be set
		// on each call, or it keeps the previous order's state.
		if (view == null) {
			view = inflater.inflate(R.layout.sales_order_list_adapter, null);
		}

		TextView docNum = view.findViewById(R.id.docnum);
		TextView quantity = view.findViewById(R.id.quantity);
		TextView currency = view.findViewById(R.id.currency);
		TextView totalAmount = view.findViewById(R.id.total_amount);
		TextView date = view.findViewById(R.id.doc_date);
		TextView salesman = view.findViewById(R.id.salesman);
		TextView customer = view.findViewById(R.id.partner);
		ImageView chkImg = view.findViewById(R.id.img_check);
		ImageView imgTrash = view.findViewById(R.id.img_trash);
		ImageView imgSalesman = view.findViewById(R.id.img_salesman);
		docNum.setText(AppUtils.abbreviateLong(order.getDocNum()));

		quantity.setText(
				(String.format("(%s)", app.getQuantityFormat().format(order.getTotalQuantity()))));
		currency.setText(app.getCurrencyCode());
		totalAmount.setText(app.getAmountFormat().format(order.getTotalAmount()));
		date.setText(app.getDateFormat().format(order.getDocDate()));
		salesman.setText(order.getSalesman().getFullName());

		if (order.getPartner() != null) {
			customer.setText(order.getPartner().getName());
		} else {
			customer.setText("-");
		}

		LinearLayout linearLayout = view.findViewById(R.id.card_layout);

		// The listener is replaced on every bind, so a recycled row reports the order it now
		// shows, which the final local captures.
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickListener.onOrderClick(order.getId());
			}
		});

		// A synced order always shows the check. An unsynced one shows it only for doc type
		// receive or receive_and_post that is not DELETED, so an unsynced receive with status
		// DELETED hides it.
		if (order.getSyncTime() != null) {
			chkImg.setVisibility(View.VISIBLE);
		} else {
			if (order.getDocType().equalsIgnoreCase("receive_and_post")
					|| order.getDocType().equalsIgnoreCase("receive")) {
				chkImg.setVisibility(View.VISIBLE);
				if (order.getStatus().equalsIgnoreCase("DELETED")) {
					chkImg.setVisibility(View.GONE);
				}
			} else {
				chkImg.setVisibility(View.GONE);
			}
		}

		// Reset to hidden first because a recycled row may still carry the trash icon from a
		// deleted order.
		imgTrash.setVisibility(View.GONE);

		if (order.getStatus().equalsIgnoreCase("DELETED")) {
			imgTrash.setVisibility(View.VISIBLE);
		}

		if (order.getDocType().equalsIgnoreCase("receive")) {
			imgSalesman.setVisibility(View.VISIBLE);
		} else {
			imgSalesman.setVisibility(View.GONE);
		}

		// Odd positions get alt_row and even ones broken_white; for example, position 3 is
		// alt_row.
		if (position % 2 != 0)// setting colors to the background every alternate row
			view.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
		else
			view.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
		return view;

	}

	/**
	 * Implemented by the hosting screen; it receives the value of SalesOrder.getId(), not the row
	 * position.
	 */
	interface OrderClickListener {
		void onOrderClick(int orderId);

	}
}
