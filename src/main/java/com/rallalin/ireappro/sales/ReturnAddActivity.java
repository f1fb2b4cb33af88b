/*
 * Reuses the whole cart screen of SalesAddActivity and changes four hooks: bindExtraButtons,
 * onActivityResult, pay and payCash. A document-number search goes through the RestSalesFragment
 * kept under the tag "SalesPayment", its answer arrives in onPaymentResult, and
 * SalesReferenceActivity is started with request code 2. The lines picked there come back in
 * onActivityResult and are merged into app.getSales(). For cash, payCash only stores the method
 * and opens a confirmation, and onConfirmed then saves through the inherited saveCash.
 */
package com.rallalin.ireappro.sales;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesPaymentDTO;

import java.util.List;

import app.discount.PayMethodDialog;
import app.rest.RestSalesFragment;
import app.ui.DialogHelper;

/**
 * The cart of a return (app.getSales() of type RETURN, set up by SalesActivity). Lines come from
 * SalesLineAddActivity (stored negative) or from an earlier sale looked up by its document number
 * (SalesReferenceActivity); cash returns are confirmed with ReturnPaymentDialog, other pay methods
 * go to the payment screens with type RETURN.
 */
public class ReturnAddActivity extends SalesAddActivity implements SalesReferenceDialog.SearchListener,
        RestSalesFragment.SalesListener, ReturnPaymentDialog.ReturnPaymentCallback {

    /**
     * The method picked in payCash, kept until onConfirmed, because the confirmation callback does
     * not carry a pay method.
     */
    private PayMethod cashMethod;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_return_add);
        // The fragment is added only when the fragment manager does not already hold one under
        // this tag, so a recreated activity does not stack a second one; onSearch looks it up by
        // the same tag.
        if (getFragmentManager().findFragmentByTag("SalesPayment") == null) {
            getFragmentManager().beginTransaction()
                    .add(RestSalesFragment.newInstance("SalesPayment"), "SalesPayment").commit();
        }
    }

    @Override
    protected void bindExtraButtons() {
        // Runs from SalesAddActivity.onCreate in place of the sales version, so hold, recall and
        // point are hidden instead of bound.
        findViewById(R.id.button_hold).setVisibility(View.GONE);
        findViewById(R.id.button_recall).setVisibility(View.GONE);
        findViewById(R.id.button_point).setVisibility(View.GONE);
        View reference = findViewById(R.id.button_reference);
        reference.setVisibility(View.VISIBLE);
        reference.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new SalesReferenceDialog(ReturnAddActivity.this, ReturnAddActivity.this).show();
            }
        });
    }

    @Override
    public void onSearch(String query) {
        // A blank or whitespace-only query stops here and sends no request.
        if (query.trim().isEmpty()) {
            Toast.makeText(this, R.string.salesref_dialog_title, Toast.LENGTH_SHORT).show();
            return;
        }
        RestSalesFragment f = (RestSalesFragment) getFragmentManager().findFragmentByTag("SalesPayment");
        if (f != null) {
            // The request is asynchronous; its answer comes back in onPaymentResult.
            f.requestByDocNum(query.trim());
        }
    }

    @Override
    public void onRequestStarted(String tag) {
    }

    @Override
    public void onPaymentResult(ErrorInfo errorInfo, SalesPaymentDTO salesPayment) {
        // An error, a missing answer or an answer without a sale all end here; the server's
        // message is shown when there is one, otherwise the not-found text.
        if (errorInfo != null || salesPayment == null || salesPayment.getSales() == null) {
            DialogHelper.showAlert(getString(R.string.salesref_dialog_title),
                    errorInfo == null ? getString(R.string.error_article_notfound) : String.valueOf(errorInfo.getExceptionMessage()), this);
            return;
        }
        Intent intent = new Intent(this, SalesReferenceActivity.class);
        // The found sale, its payment and the current cart travel to SalesReferenceActivity as
        // Gson JSON strings.
        intent.putExtra("sales", app.getGson().toJson(salesPayment.getSales()));
        intent.putExtra("payment", app.getGson().toJson(salesPayment.getPayment()));
        intent.putExtra("current_sales", app.getGson().toJson(sales));
        // Request code 2 is matched in onActivityResult; code 1 is the customer lookup handled by
        // the superclass.
        startActivityForResult(intent, 2);
    }

    /**
     * Lines picked in SalesReferenceActivity replace the current lines of that reference; each
     * returned quantity is stored negative with the reference document and line number.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass call handles the customer lookup (request 1) before request 2 is checked
        // here.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK && data != null) {
            Sales current = app.getSales();
            List<Sales.Line> lines = app.getGson().fromJson(data.getStringExtra("returLine"),
                    new TypeToken<List<Sales.Line>>() {}.getType());
            // qty runs parallel to lines: qty[i] is the amount picked for lines.get(i).
            double[] qty = data.getDoubleArrayExtra("qty");
            Partner partner = app.getGson().fromJson(data.getStringExtra("partner"), Partner.class);
            for (int i = 0; i < lines.size(); i++) {
                Sales.Line source = lines.get(i);
                // The walk goes backward so that removing index j does not shift the entries still
                // to be checked.
                for (int j = current.getLines().size() - 1; j >= 0; j--) {
                    Sales.Line l = current.getLines().get(j);
                    // A cart line matches when both its reference document and its reference line
                    // number are the same, so picking a reference line again replaces it instead
                    // of adding a second one.
                    if (source.getSalesRef().equals(l.getSalesRef()) && source.getLineRef() == l.getLineRef()) {
                        current.getLines().remove(j);
                    }
                }
                // A quantity of 0 only removes the earlier line; a pick of 3 adds a line of -3
                // with the same reference.
                if (qty[i] > 0) {
                    Sales.Line line = new Sales.Line(source, qty[i] * -1, source.getArticle());
                    line.setSalesRef(source.getSalesRef());
                    line.setLineRef(source.getLineRef());
                    current.addLine(line);
                }
            }
            // Line numbers are rebuilt after removals and additions so they run without gaps.
            current.reIndexLineNo();
            // The partner of the referenced sale is taken only when the cart has no customer yet.
            if (current.getPartner() == null) {
                current.setPartner(partner);
            }
        }
    }

    @Override
    protected void pay() {
        if (sales.getLines().isEmpty()) {
            Toast.makeText(this, R.string.error_nosalesline, Toast.LENGTH_SHORT).show();
            return;
        }
        // Same as the sales version except that true is passed where SalesAddActivity passes
        // false.
        new PayMethodDialog(this, app, this, payMethods(), true).show();
    }

    @Override
    protected void payCash(PayMethod payMethod) {
        cashMethod = payMethod;
        // Replaces the amount-entry dialog of the sales flow with a yes/no confirmation that shows
        // the total.
        new ReturnPaymentDialog(this, this, sales.getTotalAmount(),
                getString(R.string.returnpayment_confirmation) + " " + app.getCurrencyCode() + " "
                        + app.getAmountFormat().format(sales.getTotalAmount())).show();
    }

    @Override
    public void onConfirmed(boolean autoPrint) {
        // The total is passed as the amount paid, so saveCash records a change of 0.
        saveCash(cashMethod, sales.getTotalAmount());
    }
}
