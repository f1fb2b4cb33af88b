/*
 * Shows a dialog for a total discount on a sales order, where the user types either a percentage
 * or an amount and watches tax, total and service charge update as they type. The constructor
 * works on a Gson copy of the order, fills the views, and wires two text watchers. Each watcher
 * converts its own field's input into the other unit, writes that into the other field, updates
 * the copy's discount, percentage and basis, and refreshes the figures. Save parses the amount
 * field and passes it, with the copy's percentage and basis, to the listener; cancel only
 * dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.discount.DiscountTotalListener;
import app.ui.ApiUrls;
import app.ui.AppDatabase;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class DiscountTotalDialog extends Dialog implements View.OnClickListener {
	private Context context;
	private DiscountTotalListener callback;

	private EditText percentInput, amountInput;
	private TextView subtotalView, taxView, totalView, serviceChargeView, serviceChargeTaxView;
	private LinearLayout serviceChargeLayout, serviceChargeTaxLayout;

	private double netAmount = 0.0d;
	private SalesOrder order;

	private AppDatabase prefs;
	private iReapApplication app;

	public DiscountTotalDialog(Context context, iReapApplication app, SalesOrder order, DiscountTotalListener callback) {
		super(context);

		this.app = app;

		this.context = context;

		// Round-trips the order through JSON to get a separate copy, so the watchers' edits and
		// recalculations touch only the copy until Save hands figures to the listener.
		String json = this.app.getGson().toJson(order);
		this.order = this.app.getGson().fromJson(json, SalesOrder.class);

		// Adds the current total discount back onto the net amount to get the base that both
		// watchers convert against: a net of 90 with a discount of 10 gives 100, so the prefilled
		// percentage is 10.
		netAmount = this.order.getNetAmount() + this.order.getDiscTotal();

		this.prefs = AppDatabase.getInstance(context);

		this.callback = callback;

		this.setContentView(R.layout.discount_total_dialog);
		this.setTitle(context.getResources().getString(R.string.title_dialog_discount_total));

		this.subtotalView = (TextView) this.findViewById(R.id.form_discount_subtotal);

		this.percentInput = (EditText) this.findViewById(R.id.form_discount_percent);

		this.amountInput = (EditText) this.findViewById(R.id.form_discount);

		this.taxView = (TextView) this.findViewById(R.id.form_discount_tax);
		this.totalView = (TextView) this.findViewById(R.id.form_discount_total);

		serviceChargeLayout = (LinearLayout) this.findViewById(R.id.form_discount_text_service_charge);
		serviceChargeTaxLayout = (LinearLayout) findViewById(R.id.form_discount_text_service_charge_tax);

		serviceChargeView = (TextView) this.findViewById(R.id.form_discount_service_charge);
		serviceChargeTaxView = (TextView) findViewById(R.id.form_discount_service_charge_tax);

		this.amountInput.setHint(this.app.getCurrencyCode());

		this.subtotalView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.netAmount)));

		this.taxView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTax())));
		this.totalView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTotalAmount())));

		// Prefills both fields only when a discount already exists. This runs before the watchers
		// are attached at the end, so the prefill triggers neither of them.
		if (this.order.getDiscTotal() != 0.0d) {
			double percentage = (this.order.getDiscTotal() / this.netAmount) * 100.0d;

			// Shows at most two decimals, so 12.3456 becomes 12.35, using the locale's decimal
			// separator.
			NumberFormat percentFormat = NumberFormat.getInstance();
			percentFormat.setMaximumFractionDigits(2);
			percentFormat.setMinimumIntegerDigits(0);

			// Copies the application's amount pattern and rounding but drops grouping, so the
			// amount field holds digits with no thousands separators.
			DecimalFormat moneyFormat = new DecimalFormat(app.getAmountFormat().toPattern());
			moneyFormat.setGroupingUsed(false);
			moneyFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());

			this.percentInput.setText(percentFormat.format(percentage));
			this.amountInput.setText(moneyFormat.format(this.order.getDiscTotal()));
		}

		// Applies the current warehouse's service-charge and service-charge-tax percentages to the
		// copy and recalculates before those amounts are displayed.
		this.order.setServiceChargeFromStore(this.app.getCurrentWarehouse().getServiceChargePercentage());
		this.order.setServiceChargeTaxFromStore(this.app.getCurrentWarehouse().getServiceChargeTaxPercentage());
		this.order.recalculate();

		this.serviceChargeView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceCharge()));
		this.serviceChargeTaxView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceChargeTax()));

		// Each service-charge row is shown only when its warehouse percentage is nonzero; the
		// watchers still write to the views while they are hidden.
		if (this.app.getCurrentWarehouse().getServiceChargePercentage() != 0.0d) {
			this.serviceChargeLayout.setVisibility(View.VISIBLE);
		} else {
			this.serviceChargeLayout.setVisibility(View.GONE);
		}

		if (this.app.getCurrentWarehouse().getServiceChargeTaxPercentage() != 0.0d) {
			this.serviceChargeTaxLayout.setVisibility(View.VISIBLE);
		} else {
			this.serviceChargeTaxLayout.setVisibility(View.GONE);
		}

		((Button) this.findViewById(R.id.form_discount_button_save)).setOnClickListener(this);
		((Button) this.findViewById(R.id.form_discount_button_cancel)).setOnClickListener(this);

		// the percent and amount fields update each other, so each watcher detaches the other while writing
		AmountWatcher amountWatcher = new AmountWatcher(this.percentInput, this.totalView, this.taxView, this.order,
				this.netAmount, this.app, this.serviceChargeView, this.serviceChargeTaxView);
		// Each watcher receives the field it writes to, not the one it listens on: the amount
		// watcher gets the percent field, and this one gets the amount field.
		PercentWatcher percentWatcher = new PercentWatcher(this.amountInput, this.totalView, this.taxView, this.order,
				this.netAmount, this.app, this.serviceChargeView, this.serviceChargeTaxView);

		// The partners are linked before either listener is attached, so the first keystroke
		// already has a partner to detach and re-attach.
		percentWatcher.setAmountWatcher(amountWatcher);
		amountWatcher.setPercentWatcher(percentWatcher);

		this.percentInput.addTextChangedListener(percentWatcher);
		this.amountInput.addTextChangedListener(amountWatcher);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.form_discount_button_save:
				double totalDiscount = 0.0d;

				try {
					// An empty amount field leaves the discount at zero. A parse failure shows the
					// exception message, and the save then continues with zero.
					if (!String.valueOf(this.amountInput.getText()).isEmpty()) {
						try {
							String text = ApiUrls.normalizeNumber(this.amountInput.getText().toString());
							totalDiscount = this.app.parseMoney(text);
						} catch (Exception e) {
							Toast.makeText(this.context, String.valueOf(e.getMessage()), Toast.LENGTH_SHORT).show();
						}
					}
				} catch (Exception e) {
				}

				// Percentage and basis come from the copy as a watcher last set them; if neither
				// field was edited, they are whatever the copied order carried.
				this.callback.applyDiscount(this.order.getDiscTotalPercentage(), totalDiscount,
						this.order.getDiscountTotalBasis());
				this.dismiss();

				break;
			case R.id.form_discount_button_cancel:
				this.dismiss();

				break;
		}
	}

	/**
	 * Listens on the amount field, derives the matching percentage, writes it into the percent
	 * field and applies the amount to the shared order copy; only afterTextChanged does any work.
	 */
	public static class AmountWatcher implements TextWatcher {
		private EditText input;
		private PercentWatcher percentWatcher = null;
		private TextView totalView;

		private TextView taxView, serviceChargeView, serviceChargeTaxView;

		private double netAmount;
		private SalesOrder order;

		private NumberFormat format = null;
		private iReapApplication app;

		public AmountWatcher(EditText input, TextView totalView, TextView taxView, SalesOrder order,
							 double netAmount, iReapApplication app, TextView serviceChargeView, TextView serviceChargeTaxView) {
			this.input = input;
			this.totalView = totalView;
			this.order = order;

			this.app = app;

			this.taxView = taxView;
			this.netAmount = netAmount;

			this.format = NumberFormat.getInstance();
			this.format.setMaximumFractionDigits(2);
			this.format.setMinimumIntegerDigits(0);

			this.serviceChargeView = serviceChargeView;
			this.serviceChargeTaxView = serviceChargeTaxView;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			try {
				double discAmount = 0.0d;

				// Empty input counts as a zero discount, so clearing the field resets the
				// percentage and the totals.
				if (editable.toString().isEmpty()) {
					discAmount = 0.0d;
				} else {
					// Tries the application's money parser on normalized text first. If that
					// throws, Double.parseDouble is tried; if that also throws, the outer catch
					// only logs, and every view and the order stay unchanged.
					try {
						String text = ApiUrls.normalizeNumber(editable.toString());
						discAmount = this.app.parseMoney(text);
					} catch (Exception e) {
						discAmount = Double.parseDouble(editable.toString());
					}
				}

				// Percentage of the base: an amount of 30 on a base of 200 gives 15.
				double discPercent = (discAmount / this.netAmount) * 100.0d;

				// Detached so the setText below does not fire the percent watcher, which would
				// otherwise write an amount back into this field and start a loop.
				this.input.removeTextChangedListener(this.percentWatcher);
				this.input.setText(this.format.format(discPercent));

				this.order.setDiscTotal(discAmount);

				// Recalculates once after the new discount and again after the warehouse
				// service-charge percentages are reapplied, so the figures read below reflect
				// both.
				this.order.recalculate();

				this.order.setServiceChargeFromStore(this.app.getCurrentWarehouse().getServiceChargePercentage());
				this.order.setServiceChargeTaxFromStore(this.app.getCurrentWarehouse().getServiceChargeTaxPercentage());

				this.order.recalculate();

				// Stored after recalculation together with the AMOUNT basis; Save reads both
				// values from the order.
				this.order.setDiscTotalPercentage(discPercent);
				this.order.setDiscountTotalBasis("AMOUNT");

				this.serviceChargeView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceCharge()));
				this.serviceChargeTaxView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceChargeTax()));

				// Re-attached before tax and total are written, because those views are not
				// watched.
				this.input.addTextChangedListener(this.percentWatcher);

				this.taxView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTax())));
				this.totalView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTotalAmount())));
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.getMessage() + editable.toString());
			}
		}

		public void setPercentWatcher(PercentWatcher percentWatcher) {
			this.percentWatcher = percentWatcher;
		}
	}

	/**
	 * Mirrors AmountWatcher: listens on the percent field, derives the amount from the base,
	 * writes it into the amount field and records the PERCENTAGE basis.
	 */
	public static class PercentWatcher implements TextWatcher {
		private EditText input;
		private AmountWatcher amountWatcher = null;
		private TextView totalView;
		private TextView taxView;
		private TextView serviceChargeView, serviceChargeTaxView;

		private double netAmount;
		private SalesOrder order;

		/**
		 * percentFormat parses typed percentages. format, set in the constructor, renders amounts
		 * with the application's pattern and rounding but without grouping.
		 */
		private DecimalFormat format, percentFormat = new DecimalFormat("##.##");
		private iReapApplication app;

		public PercentWatcher(EditText input, TextView totalView, TextView taxView, SalesOrder order,
							  double netAmount, iReapApplication app, TextView serviceChargeView, TextView serviceChargeTaxView) {
			this.input = input;
			this.app = app;
			this.totalView = totalView;
			this.order = order;
			this.taxView = taxView;
			this.netAmount = netAmount;

			this.serviceChargeView = serviceChargeView;
			this.serviceChargeTaxView = serviceChargeTaxView;

			this.format = new DecimalFormat(app.getAmountFormat().toPattern());
			this.format.setGroupingUsed(false);
			this.format.setRoundingMode(app.getAmountFormat().getRoundingMode());
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable editable) {
			try {
				double discPercent = 0.0d;

				if (editable.toString().isEmpty()) {
					discPercent = 0.0d;
				} else {
					try {
						// DecimalFormat.parse returns a Long for whole numbers, so "10" fails the
						// Double cast and the fallback reads it as 10.0, while "12.5" parses as a
						// Double directly. Text that neither parser accepts reaches the outer
						// catch and is only logged.
						discPercent = (Double) percentFormat.parse(editable.toString());
					} catch (Exception e) {
						discPercent = Double.parseDouble(editable.toString());
					}
				}

				// Amount from the base: 15 percent of 200 gives 30.
				double discAmount = (this.netAmount * discPercent) / 100.0d;

				// Detached for the same reason as in the amount watcher: the setText below would
				// otherwise trigger it.
				this.input.removeTextChangedListener(this.amountWatcher);

				new StringBuilder().append("set discount: ").append(discAmount);

				this.input.setText(this.format.format(discAmount));

				this.order.setDiscTotal(discAmount);
				this.order.recalculate();

				this.order.setServiceChargeFromStore(app.getCurrentWarehouse().getServiceChargePercentage());
				this.order.setServiceChargeTaxFromStore(app.getCurrentWarehouse().getServiceChargeTaxPercentage());

				this.order.recalculate();

				this.order.setDiscTotalPercentage(discPercent);
				this.order.setDiscountTotalBasis("PERCENTAGE");

				this.serviceChargeView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceCharge()));
				this.serviceChargeTaxView.setText(this.app.getCurrencyCode() + " " + this.app.getAmountFormat().format(this.order.getServiceChargeTax()));

				this.input.addTextChangedListener(this.amountWatcher);

				this.taxView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTax())));
				this.totalView.setText(String.format("", this.app.getCurrencyCode(), this.app.getAmountFormat().format(this.order.getTotalAmount())));
			} catch (Exception e) {
				Log.e(this.getClass().getName(), e.getMessage() + editable.toString());
			}
		}

		public void setAmountWatcher(AmountWatcher amountWatcher) {
			this.amountWatcher = amountWatcher;
		}
	}
}
