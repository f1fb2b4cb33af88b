/*
 * Lists inventory transactions with date, type label, document number and quantity. The type label
 * normally shows the transaction type. It changes to "FORMULA" when the info type says so, or when
 * a sales or return document has a line at the same line number with a different article. That
 * second check loads the Sales record from AppDatabase on each getView call for such rows.
 */
package app.report.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import app.ui.AppDatabase;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.Sales;

import java.util.List;

public class TransactionAdapter extends BaseAdapter {

    private final List<InvTrans> transactions;
    private iReapApplication app;
    private LayoutInflater inflater;
    private Context context;

    public TransactionAdapter(Context context, iReapApplication app, List<InvTrans> transactions){
        this.transactions = transactions;
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        InvTrans trans = transactions.get(i);

        if(convertView == null) {
            convertView = inflater.inflate(R.layout.transactionpanel, null);
        }
        TextView date = (TextView) convertView.findViewById(R.id.transaction_date);
        TextView type = (TextView) convertView.findViewById(R.id.transaction_type);
        TextView code = (TextView) convertView.findViewById(R.id.transaction_docnum);
        TextView quantity = (TextView) convertView.findViewById(R.id.transaction_quantity);

        date.setText(app.getDateFormat().format(trans.getDocDate()));
        type.setText(trans.getTransType());
        // The info-type check runs first and guards against null, so only transactions without a
        // FORMULA info type can reach the database lookup.
        if(trans.getInfoType()!=null && trans.getInfoType().equals("FORMULA")){
            type.setText(trans.getInfoType());
        } else if(trans.getTransType().equals("SALES") || trans.getTransType().equals("RETURN")){
            //check if the line is Formula or not
            Sales sl = AppDatabase.getInstance(context).salesDao.findSalesByDocNum(trans.getDocNum());
            if(sl!=null){
                // A line with the same line number but a different article id marks this
                // transaction as a formula, and the loop stops at the first such line. If no Sales
                // record is found, or no line matches, the transaction type set above stays.
                for(Sales.Line line : sl.getLines()){
                    if(line.getLineNo()==trans.getLineNo() && trans.getArticle().getId()!=line.getArticle().getId()){
                        type.setText("FORMULA");
                        break;
                    }
                }
            }
        }
        code.setText(trans.getDocNum());
        quantity.setText(app.getQuantityFormat().format(trans.getQuantity()));

        // Odd indices get alt_row and even indices get broken_white.
        int alt = i%2;
        if(alt!=0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return convertView;
    }

    @Override
    public int getCount() {
        return this.transactions.size();
    }

    @Override
    public Object getItem(int i) {
        return this.transactions.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }
}
