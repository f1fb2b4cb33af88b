/*
 * Displays the lines of one sale in a RecyclerView, each with its article, price, discount, tax
 * and a stepper for a per-line return quantity. The caller's quantities array is stored as is and
 * is written both by the plus and minus buttons and by a text watcher on the quantity field, so it
 * holds the entered return quantity at each row index. Because getItemViewType gives each position
 * its own view type, a holder stays tied to one index, and the per-bind listeners rely on that.
 */
package app.discount;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Sales;

import app.ui.ApiUrls;

import java.util.List;

public class SalesLinesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    private final Sales sales;
    private final List<Sales.Line> lines;
    /**
     * Indexed like the sale's lines and shared with the caller, who sees every write; it must be
     * at least as long as the line list or binding a row throws.
     */
    private double[] quantities;

    /**
     * Caches the row's views; returnQtyWatcher keeps the watcher added at the last bind so the
     * next bind can remove it before adding a new one.
     */
    public class LineViewHolder extends RecyclerView.ViewHolder {
        TextView barcodeText, quantityText, currencyText, priceText, descriptionText, discountText, taxText, priceTypeText, discountTotalText, remainingText;
        LinearLayout discountLayout, taxLayout, discountTotalLayout;
        EditText returnQtyEdit;
        Button minusButton, plusButton;
        TextWatcher returnQtyWatcher;

        public LineViewHolder(View itemView) {
            super(itemView);
            barcodeText = itemView.findViewById(R.id.salesline_panel_barcode);
            quantityText = itemView.findViewById(R.id.salesline_panel_qty);
            currencyText = itemView.findViewById(R.id.salesline_panel_currency);
            priceText = itemView.findViewById(R.id.salesline_panel_price);
            descriptionText = itemView.findViewById(R.id.salesline_panel_description);
            discountText = itemView.findViewById(R.id.salesline_panel_discount);
            taxText = itemView.findViewById(R.id.salesline_panel_tax);
            priceTypeText = itemView.findViewById(R.id.salesline_panel_pricetype);
            discountTotalText = itemView.findViewById(R.id.salesline_panel_discount_total);
            remainingText = itemView.findViewById(R.id.remaining);
            discountLayout = itemView.findViewById(R.id.salesline_layout_discount);
            taxLayout = itemView.findViewById(R.id.salesline_layout_tax);
            discountTotalLayout = itemView.findViewById(R.id.salesline_layout_discount_total);
            returnQtyEdit = itemView.findViewById(R.id.returqty);
            minusButton = itemView.findViewById(R.id.buttonmin);
            plusButton = itemView.findViewById(R.id.buttonplus);
        }

    }
    /**
     * The lines list is stored, but binding and counting read rows from sales.getLines().
     */
    public SalesLinesAdapter(Context context, iReapApplication application, Sales sales, List<Sales.Line> lines, double[] quantities) {
        this.sales = sales;
        this.inflater = LayoutInflater.from(context);
        this.app = application;
        this.context = context;
        this.lines = lines;

        double[] arr = new double[quantities.length];
        this.quantities = quantities;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, int position) {
        final LineViewHolder holder = (LineViewHolder)holder1;
        Sales.Line line = sales.getLines().get(position);

        double quantity= line.getQuantity();
        double retQty = line.getReturQty();
        // Upper bound for the plus button: the line quantity plus its stored return quantity, e.g.
        // quantity 5 and returQty 0 allow up to 5.
        final double remaining = quantity+retQty;

        holder.barcodeText.setText(line.getArticle().getItemCode());
        holder.descriptionText.setText(line.getArticle().getDescription());
        holder.remainingText.setText(context.getResources().getString(R.string.saleref_adapter_remaining, app.getQuantityFormat().format(remaining)));

        // Price type 0 shows "R" and any other value shows "W".
        if (line.getPricetype() == 0) {
            holder.priceTypeText.setText("R");
        } else {
            holder.priceTypeText.setText("W");
        }

        holder.quantityText.setText(app.getQuantityFormat().format(line.getQuantity())+" x");
        holder.currencyText.setText(app.getCurrencyCode());
        holder.priceText.setText(app.getAmountFormat().format(line.getPrice()));

        // Discount, tax and total-discount rows are hidden when their amount is exactly zero;
        // since holders are rebound, each branch sets visibility both ways.
        if (line.getDiscount() != 0) {
            holder.discountLayout.setVisibility(View.VISIBLE);
            holder.discountText.setText(" - "+app.getCurrencyCode()+" "+app.getAmountFormat().format(line.getDiscount()));
        } else {
            holder.discountLayout.setVisibility(View.GONE);
            holder.discountText.setText("");
        }
        if (line.getTax() != 0) {
            holder.taxLayout.setVisibility(View.VISIBLE);
            holder.taxText.setText(app.getCurrencyCode()+" "+app.getAmountFormat().format(line.getTax()));
        } else {
            holder.taxLayout.setVisibility(View.GONE);
        }
        if (line.getDiscTotal() != 0) {
            holder.discountTotalLayout.setVisibility(View.VISIBLE);
            holder.discountTotalText.setText(" - "+app.getCurrencyCode()+" "+app.getAmountFormat().format(line.getDiscTotal()));
        } else {
            holder.discountTotalLayout.setVisibility(View.GONE);
        }

        // Odd positions get the alternate row colour, giving a striped list.
        if (position % 2 != 0) {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }


        // Shows the stored value for this row; the previous bind's watcher is still attached at
        // this point and writes the parsed text back to the same index.
        holder.returnQtyEdit.setText(app.getQuantityFormat().format(this.quantities[position]));

        // Parses the field (a parse failure leaves 0) and lowers it by one, refusing to go below
        // zero: 3 becomes 2, while 0.5 would give -0.5 and is ignored. The array is set directly,
        // and setText then fires the watcher with the same value.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                double quantity = 0;
                try {
                    if (!holder.returnQtyEdit.toString().isEmpty()) {
                        String value = ApiUrls.normalizeNumber(holder.returnQtyEdit.getText().toString());
                        quantity = app.parseQuantity(value);
                    }

                } catch (Exception ex) {}

                double res = quantity-1;
                if (!(res < 0)) {
                    quantities[position] = res;
                    holder.returnQtyEdit.setText(app.getQuantityFormat().format(res));
                }
            }
        });


        // Raises the field by one only while the current value is below remaining: with remaining
        // 3, 2 becomes 3 but 3 stays, and 2.5 passes the check and becomes 3.5.
        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                double quantity = 0;
                try {
                    if (!holder.returnQtyEdit.toString().isEmpty()) {
                        String value = ApiUrls.normalizeNumber(holder.returnQtyEdit.getText().toString());
                        quantity = app.parseQuantity(value);
                    }

                } catch (Exception ex) {

                }

                if (quantity < remaining) {
                    double res = quantity+1;
                    quantities[position] = res;
                    holder.returnQtyEdit.setText(app.getQuantityFormat().format(res));
                }

            }
        });


        // The watcher from the previous bind is replaced on every bind. Because each position has
        // its own view type, a holder's watcher always writes to the same index.
        holder.returnQtyEdit.removeTextChangedListener(holder.returnQtyWatcher);
        holder.returnQtyWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Empty text counts as 0; text that fails to parse is logged and returns early, so
                // the last valid value stays in the array.
                double quantity = 0;
                try {
                    if (s.toString().isEmpty()) {
                        quantity = 0;
                    } else {

                        String value = ApiUrls.normalizeNumber(holder.returnQtyEdit.getText().toString());
                        quantity = app.parseQuantity(value);
                    }

                } catch (Exception ex) {
                    Log.e(getClass().getName(), ex.getMessage()+"");
                    return;
                }

                quantities[position] = quantity;



            }
        };
        holder.returnQtyEdit.addTextChangedListener(holder.returnQtyWatcher);

    }



    /**
     * Every view type inflates the same row layout.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sales_reference_item, parent, false);
        return new LineViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return sales.getLines().size();
    }

    /**
     * Returning the position makes each row its own view type, so the recycled pool never hands a
     * holder bound at one index to a different index.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
