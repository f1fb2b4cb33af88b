package com.rallalin.ireappro.sales;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.utils.SharePdfFragment;

import java.io.File;

import app.discount.SalesLineAdapter;
import app.print.PrinterChoice;
import app.ui.AppDatabase;
import app.ui.DialogHelper;
import events.TransferEvent;
import share.ShareOptionsSheet;

/**
 * Read-only view of the sale held in the application (app.getSales()), opened from the sales list
 * and the reports ("origin" extra): lines, totals and payment, with reprint and share as text, PDF
 * or A4 PDF (the share sheet; the PDF by the retained SharePdfFragment). Up and back return to the
 * screen that opened it.
 */
public class SalesViewActivity extends FragmentActivity implements PrintSalesDialog.PrintSalesListener,
        ShareOptionsSheet.ShareOptionsListener, SharePdfFragment.SharePdfListener {

    private iReapApplication app;
    private Sales sales;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_view);
        app = (iReapApplication) getApplication();
        sales = app.getSales();
        if (sales == null) {
            finish();
            return;
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.form_sales_add_date)).setText(app.getDateFormat().format(sales.getDocDate()));
        ((TextView) findViewById(R.id.form_sales_add_no)).setText(sales.getDocNum());
        ((TextView) findViewById(R.id.text_customer)).setText(sales.getPartner() == null ? "" : sales.getPartner().getName());
        ((TextView) findViewById(R.id.form_sales_add_total)).setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount()));
        Payment payment = sales.getPayment();
        if (payment != null) {
            ((TextView) findViewById(R.id.text_payment)).setText(payment.getType() + " "
                    + app.getAmountFormat().format(payment.getPaid()) + " / "
                    + getString(R.string.text_receipt_change) + " " + app.getAmountFormat().format(payment.getChanges()));
        }
        SalesLineAdapter adapter = new SalesLineAdapter(this, app, sales);
        ((ListView) findViewById(R.id.sales_lines_list)).setAdapter(adapter);
        if (getFragmentManager().findFragmentByTag("ShareToPDFA4") == null) {
            getFragmentManager().beginTransaction().add(new SharePdfFragment(), "ShareToPDFA4").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sales_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_print) {
            new PrintSalesDialog(this, this, getString(R.string.action_print)).show();
            return true;
        } else if (id == R.id.action_share) {
            new ShareOptionsSheet(this, true).show(getSupportFragmentManager(), "bottom sheet");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void shareAsText() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, sales.getDocNum());
        send.putExtra(Intent.EXTRA_TEXT, shareText());
        startActivity(Intent.createChooser(send, getString(R.string.action_share)));
    }

    @Override
    public void shareAsPdf() {
        sharePdf(PageSize.LETTER);
    }

    @Override
    public void shareAsPdfA4(TransferEvent event) {
        sharePdf(PageSize.A4);
    }

    private void sharePdf(Rectangle template) {
        SharePdfFragment pdf = (SharePdfFragment) getFragmentManager().findFragmentByTag("ShareToPDFA4");
        if (pdf != null && !pdf.isRunning()) {
            pdf.sharePdf(sales, this, app.getLoggedInUser(), PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", ""),
                    false, payMethod(), template);
        }
    }

    @Override
    public void onPdfStart() {
        progress = ProgressDialog.show(this, null, getString(R.string.msg_progress_waiting));
    }

    @Override
    public void onPdfReady(File file) {
        progress.dismiss();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_SUBJECT, sales.getDocNum());
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.action_share)));
    }

    @Override
    public void onPdfError(String error) {
        progress.dismiss();
        DialogHelper.show(error, this);
    }

    private PayMethod payMethod() {
        return AppDatabase.getInstance(this).stockListDao.findByName(sales.getPayment() == null ? "CASH" : sales.getPayment().getType());
    }

    String shareText() {
        StringBuilder sb = new StringBuilder();
        sb.append(sales.getDocNum()).append(" ").append(app.getDateFormat().format(sales.getDocDate())).append("\n");
        for (Sales.Line line : sales.getLines()) {
            sb.append(line.getArticle().getDescription()).append(" ")
                    .append(app.getQuantityFormat().format(line.getQuantity())).append(" x ")
                    .append(app.getAmountFormat().format(line.getPrice())).append(" = ")
                    .append(app.getAmountFormat().format(line.getAmount())).append("\n");
        }
        sb.append(app.getCurrencyCode()).append(" ").append(app.getAmountFormat().format(sales.getTotalAmount()));
        return sb.toString();
    }

    /**
     * Reprints as a copy on the configured printer through the printing services; the models they
     * don't print get the no-printer message.
     */
    @Override
    public void onConfirm(boolean showPrice) {
        Class<?> service = PrinterChoice.service(app);
        if (service == null) {
            DialogHelper.show(getString(R.string.error_noprinter), this);
            return;
        }
        app.setPendingSales(sales);
        app.setPayMethod(payMethod());
        Intent i = new Intent(this, service);
        i.putExtra("PrintServiceIsCopy", true);
        i.putExtra("ShowPrice", showPrice);
        i.putExtra("PrintServiceNumCopy", 1);
        startService(i);
    }

    @Override
    public void onCancel() {
    }
}
