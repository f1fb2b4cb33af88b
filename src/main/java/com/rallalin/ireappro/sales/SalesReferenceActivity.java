/*
 * Lets the user choose how much of each line of an earlier sale to return, and sends the choice
 * back to the caller. onCreate rebuilds the earlier sale, its payment and the return being edited
 * from Gson JSON extras. It stamps each earlier line with its document number and line number as
 * references, and pre-fills a quantity for each line from the matching lines of the current
 * return. The lines and the quantities array go to SalesLinesAdapter for display. On confirm each
 * quantity is checked against what is left to return; if all fit, the lines, quantities, partner
 * and payment are returned with RESULT_OK.
 */
package com.rallalin.ireappro.sales;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppUtils;
import app.discount.SalesLinesAdapter;

public class SalesReferenceActivity extends Activity implements View.OnClickListener {
    private Sales originalSales, currentSales;
    private iReapApplication app;
    private TextView docNoView;
    private Button confirmButton;
    private SalesLinesAdapter adapter;
    private RecyclerView      recyclerView;
    private LinearLayoutManager  layoutManager;
    /**
     * returnLines and quantities share indices with the earlier sale's lines; the same array is
     * given to the adapter and read back on confirm.
     */
    private List<Sales.Line> returnLines = new ArrayList<>();
    private double[] quantities;
    private Payment payment;
    /**
     * Sets each line's salesRef to the document number and its lineRef to its own line number,
     * then returns the lines; these are the keys that match return lines back to this sale.
     */
    List<Sales.Line> getLinesWithRefs(Sales sales) {
        for (Sales.Line line : sales.getLines()) {
            line.setSalesRef(sales.getDocNum());
            line.setLineRef(line.getLineNo());
        }
        return sales.getLines();
    }

    void bindViews() {
        docNoView = (TextView) findViewById(R.id.form_sales_add_no);
        confirmButton = (Button) findViewById(R.id.button_confirm);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.button_confirm) {
            boolean errors = false;
            StringBuilder errmsg = new StringBuilder();
            errmsg.append(getString(R.string.text_remaining)).append("\n");
            for (int i=0; i<quantities.length;i++) {
                Sales.Line l = returnLines.get(i);
                // Remaining is the sold quantity plus returQty, summed with BigDecimal so that 0.1
                // and 0.2 give exactly 0.3 and don't fail the check by a rounding hair. With 5
                // sold and returQty -2, remain is 3, so asking for 4 adds the description and 3 to
                // the message.
                double remain = BigDecimal.valueOf(l.getQuantity()).add(BigDecimal.valueOf(l.getReturQty())).doubleValue();
                if (quantities[i]>remain) {
                    errors = true;
                    errmsg.append(l.getArticle().getDescription()).append(" : ").append(app.getQuantityFormat().format(remain)).append("\n");
                }
            }
            if (errors) {
                AppUtils.showMessage(this, errmsg.toString());
            } else {
                Intent data = new Intent();
                // The lines go back as JSON and the quantities as a double array, at the same
                // indices.
                data.putExtra("returLine", app.getGson().toJson(returnLines));
                data.putExtra("qty", quantities);
                data.putExtra("partner", app.getGson().toJson(originalSales.getPartner()));
                data.putExtra("payment", app.getGson().toJson(payment));
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_reference);
        bindViews();
        app = (iReapApplication) getApplicationContext();
        confirmButton.setOnClickListener(this);
        Bundle b = getIntent().getExtras();
        // Without extras, or without "sales", nothing is loaded and the list stays empty.
        if (b!=null) {
            if (b.containsKey("sales")) {
                String s = b.getString("sales");
                originalSales = app.getGson().fromJson(s, Sales.class);
                s = b.getString("payment");
                payment = app.getGson().fromJson(s, Payment.class);

                s = b.getString("current_sales");
                currentSales = app.getGson().fromJson(s, Sales.class);
                 // Cleared before filling so the lines line up with the quantities array built
                 // below.
                 returnLines.clear();
                returnLines.addAll(getLinesWithRefs(originalSales));
                docNoView.setText(originalSales.getDocNum());
                // cari quantities sebelumnya
                quantities = new double[originalSales.getLines().size()];
                for (int i=0; i< originalSales.getLines().size(); i++) {
                    Sales.Line line = originalSales.getLines().get(i);
                        for (int j=0; j<currentSales.getLines().size(); j++) {
                            Sales.Line currentLine = currentSales.getLines().get(j);
                            // A line of the current return matches when the article id, the line
                            // number against lineRef and the document number against salesRef all
                            // agree. Its quantity is negated, so -3 pre-fills 3; unmatched lines
                            // keep the array's default of 0.
                            if (line.getArticle().getId()==currentLine.getArticle().getId() &&
                                    line.getLineNo()==currentLine.getLineRef() &&
                                    originalSales.getDocNum()
                                            .equals(currentLine.getSalesRef())) {
                                quantities[i] = currentLine.getQuantity()*-1.0 ;
                                break;
                            }
                        }
                }

                // Use a linear layout manager
                layoutManager = new LinearLayoutManager(SalesReferenceActivity.this);
                recyclerView.setLayoutManager(layoutManager);
                // Create the adapter
                adapter = new SalesLinesAdapter(SalesReferenceActivity.this, app, originalSales, returnLines,quantities);
                recyclerView.setAdapter(adapter);
                // Tells the RecyclerView that changes to its items don't change its own size.
                recyclerView.setHasFixedSize(true);
                recyclerView.setItemViewCacheSize(5);
            }
        }
    }
}
