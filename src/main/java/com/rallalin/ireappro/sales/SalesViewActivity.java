/*
 * Shows one stored sale, taken from the application object, as header fields, a payment line and a
 * list of sale lines, and offers print and share from the menu. Share choices come back through
 * the ShareOptionsSheet callbacks: text is built here by shareText, while both PDF page sizes go
 * through one PDF fragment looked up by the tag "ShareToPDFA4", which answers through onPdfStart,
 * onPdfReady or onPdfError. Printing opens PrintSalesDialog, whose onConfirm either hands the sale
 * to a printing service through application setters or starts a model-specific print task. The
 * sales field is set once in onCreate and read by every later callback, and the activity finishes
 * at once when the application holds no sale.
 */
package com.rallalin.ireappro.sales;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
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
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothConnection;
import com.rallalin.ireappro.utils.SharePdfFragment;

import java.io.File;

import app.discount.SalesLineAdapter;
import app.print.BluetoothPrintTask2;
import app.print.DiscoveredPrintTask;
import app.print.DocumentPrintTask;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoPrintTask;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask2;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintTask2;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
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

    /**
     * Application object that supplies the sale, the date, amount and quantity formats, the
     * currency code, the printer settings and the logged-in user.
     */
    private iReapApplication app;
    /**
     * Keeps the object returned by app.getSales() at create; all share and print callbacks read
     * this field, not the application.
     */
    private Sales sales;
    /**
     * Assigned only in onPdfStart and dismissed in onPdfReady and onPdfError, so those two depend
     * on onPdfStart having run first.
     */
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_view);
        app = (iReapApplication) getApplication();
        sales = app.getSales();
        // With no sale nothing can be shown, so the screen closes before any view is filled and
        // nothing below dereferences a null sale.
        if (sales == null) {
            finish();
            return;
        }
        // getActionBar() can be null depending on the theme; the up arrow it enables arrives as
        // android.R.id.home in onOptionsItemSelected.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        ((TextView) findViewById(R.id.form_sales_add_date)).setText(app.getDateFormat().format(sales.getDocDate()));
        ((TextView) findViewById(R.id.form_sales_add_no)).setText(sales.getDocNum());
        ((TextView) findViewById(R.id.text_customer)).setText(sales.getPartner() == null ? "" : sales.getPartner().getName());
        ((TextView) findViewById(R.id.form_sales_add_total)).setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount()));
        // The payment line is filled only when a payment exists; otherwise that view keeps its
        // layout text. For type "CASH", paid 100 and change 15 it reads "CASH 100 / ", then the
        // change label, then " 15", with the digits as the amount format renders them.
        Payment payment = sales.getPayment();
        if (payment != null) {
            ((TextView) findViewById(R.id.text_payment)).setText(payment.getType() + " "
                    + app.getAmountFormat().format(payment.getPaid()) + " / "
                    + getString(R.string.text_receipt_change) + " " + app.getAmountFormat().format(payment.getChanges()));
        }
        // The adapter is built from the same sale object, so the list and the header always show
        // one sale.
        SalesLineAdapter adapter = new SalesLineAdapter(this, app, sales);
        ((ListView) findViewById(R.id.sales_lines_list)).setAdapter(adapter);
        // The tag check lets a recreated activity reuse the PDF fragment already registered
        // instead of adding a second one under the same tag. The fragment lives in the platform
        // fragment manager, not the support one used for the share sheet.
        if (getFragmentManager().findFragmentByTag("ShareToPDFA4") == null) {
            getFragmentManager().beginTransaction().add(new SharePdfFragment(), "ShareToPDFA4").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the print and share items show.
        getMenuInflater().inflate(R.menu.sales_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up simply finishes, so whichever screen opened this one shows again rather than a fixed
        // parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_print) {
            // The dialog reports back to this activity through onConfirm(showPrice) or onCancel.
            new PrintSalesDialog(this, this, getString(R.string.action_print)).show();
            return true;
        } else if (id == R.id.action_share) {
            // The share sheet is shown in the support fragment manager, while sharePdf looks up
            // the PDF fragment in the platform manager; each lookup must use the manager its
            // fragment was added to.
            new ShareOptionsSheet(this, true).show(getSupportFragmentManager(), "bottom sheet");
            return true;
        }
        // Any other item goes to the framework's default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void shareAsText() {
        // The document number becomes the subject and shareText() the body; the chooser asks for
        // the target app each time.
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, sales.getDocNum());
        send.putExtra(Intent.EXTRA_TEXT, shareText());
        startActivity(Intent.createChooser(send, getString(R.string.action_share)));
    }

    @Override
    public void shareAsPdf() {
        // Differs from shareAsPdfA4 only in the page size handed to the fragment: Letter here.
        sharePdf(PageSize.LETTER);
    }

    @Override
    public void shareAsPdfA4(TransferEvent event) {
        // The event argument is not read; only the page size differs, A4 here.
        sharePdf(PageSize.A4);
    }

    private void sharePdf(Rectangle template) {
        SharePdfFragment pdf = (SharePdfFragment) getFragmentManager().findFragmentByTag("ShareToPDFA4");
        // A request is dropped silently when the fragment is missing or a PDF is already in
        // progress, so repeated taps cannot start a second generation.
        if (pdf != null && !pdf.isRunning()) {
            // The logo path comes from the default preferences key "pathLogo", with an empty
            // string when it was never set; the pay method is looked up fresh for each request.
            pdf.sharePdf(sales, this, app.getLoggedInUser(), PreferenceManager.getDefaultSharedPreferences(this).getString("pathLogo", ""),
                    false, payMethod(), template);
        }
    }

    @Override
    public void onPdfStart() {
        // The dialog returned by show() is kept so that onPdfReady or onPdfError can close it.
        progress = ProgressDialog.show(this, null, getString(R.string.msg_progress_waiting));
    }

    @Override
    public void onPdfReady(File file) {
        // Closed before the chooser opens, so the progress dialog does not stay over the share
        // targets.
        progress.dismiss();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("application/pdf");
        send.putExtra(Intent.EXTRA_SUBJECT, sales.getDocNum());
        // The authority must equal the provider declared for package name plus ".provider", or
        // getUriForFile throws IllegalArgumentException.
        send.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".provider", file));
        // Without this flag the receiving app could not open the content URI.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.action_share)));
    }

    @Override
    public void onPdfError(String error) {
        progress.dismiss();
        // The error text from the PDF fragment is shown as is.
        DialogHelper.show(error, this);
    }

    private PayMethod payMethod() {
        // With no payment the lookup uses the name "CASH"; otherwise it uses the payment's type
        // string as stored on the sale.
        return AppDatabase.getInstance(this).payMethodDao.findByName(sales.getPayment() == null ? "CASH" : sales.getPayment().getType());
    }

    /**
     * Builds a header line of document number and date, one line per sale line and a final
     * currency and total line with no trailing newline. A line with description "Tea", quantity 2,
     * price 1.5 and amount 3 gives "Tea 2 x 1.5 = 3", with the digits as the app's formats render
     * them.
     */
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
     * Reprints as a copy on the configured printer: through the printing service that prints the
     * model, or on the model's own task as the payment screens choose it, with the paired printer;
     * other models get the no-printer message.
     */
    @Override
    public void onConfirm(boolean showPrice) {
        Class<?> service = PrinterChoice.service(app);
        if (service != null) {
            // The service intent carries only the copy, price and copy-count extras, so the sale
            // and its pay method are set on the application before the service starts.
            app.setPendingSales(sales);
            app.setPayMethod(payMethod());
            Intent i = new Intent(this, service);
            i.putExtra("PrintServiceIsCopy", true);
            i.putExtra("ShowPrice", showPrice);
            // Exactly one copy is requested from the service.
            i.putExtra("PrintServiceNumCopy", 1);
            startService(i);
            return;
        }
        String model = app.getPrinterModel();
        // The paired device is passed to the task constructors that take one; the others receive
        // only the activity, the sale and the app.
        BluetoothDevice device = PrinterChoice.pairedPrinter(app);
        PayMethod payMethod = payMethod();
        User user = app.getLoggedInUser();
        // The three built-in models need BluetoothConnection to connect before printing; when it
        // fails the method returns here without showing the no-printer message.
        if (("SmartPOS Z91".equals(model) || "Sunmi V1 / V1s".equals(model) || "Sunmi V2".equals(model))
                && !BluetoothConnection.connect(this, app)) {
            return;
        }
        // Each case builds the model's own task class, sets that class's copy or layout flag, the
        // pay method and the user, then executes it and returns. Returning inside every case means
        // the message after the switch appears only for a model name no case lists.
        switch (model) {
            case "SPRT T9 Bluetooth": {
                DocumentPrintTask task = new DocumentPrintTask(app, this, sales);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BlueBamboo P25 Bluetooth": {
                DiscoveredPrintTask task = new DiscoveredPrintTask(app, this, sales);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV SZZCS Bluetooth": {
                PrintTask3 task = new PrintTask3(device, this, sales, app);
                task.setCopyFlag(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV EP-58A Bluetooth": {
                PrintTask8 task = new PrintTask8(device, this, sales, app);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV EP-80AI Bluetooth": {
                PrintTask2 task = new PrintTask2(device, this, sales, app);
                task.setDuplicate(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Bixolon SPP-R200II Bluetooth": {
                PrintJobTask task = new PrintJobTask(this, sales, app);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Star mPOP Bluetooth": {
                PrintJob task = new PrintJob(app, this, sales);
                task.setCompact(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Enibit JZ-SPT12BT Bluetooth": {
                PrintTask4 task = new PrintTask4(device, this, sales, app);
                task.setReprint(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Enibit P 58-B Bluetooth": {
                PrintTask9 task = new PrintTask9(device, this, sales, app);
                task.setReprint(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV ZCS05 Bluetooth": {
                PrintJobTask3 task = new PrintJobTask3(device, this, sales, app);
                task.setReprint(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV ZCS103 Bluetooth": {
                PrintJobTask4 task = new PrintJobTask4(device, this, sales, app);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV ZCS05_v2 Bluetooth": {
                BluetoothPrintTask2 task = new BluetoothPrintTask2(device, this, sales, app);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Gowel MP-228N Bluetooth": {
                PrintJobTask2 task = new PrintJobTask2(device, this, sales, app);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            // Two model names share the logo print task, each printed as a copy.
            case "SmartPOS Z91": case "Sunmi V1 / V1s": {
                LogoPrintJobTask task = new LogoPrintJobTask(this, sales, app);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Sunmi V2": {
                LogoDocumentPrintTask task = new LogoDocumentPrintTask(this, sales, app);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Bixolon SPP-R310 Bluetooth": {
                // This task takes its arguments in the order sale, app, activity, unlike the other
                // tasks here.
                PrintDocumentTask task = new PrintDocumentTask(sales, app, this);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Gowel 745 Bluetooth": {
                PrintJob3 task = new PrintJob3(device, this, sales, app);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Panda PRJ 58B Bluetooth": {
                PrintTask11 task = new PrintTask11(device, this, sales, app);
                task.setCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Panda PRJ 58D Bluetooth": {
                PrintTask7 task = new PrintTask7(device, this, sales, app);
                task.setDuplicate(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Panda PRJ-R80B Bluetooth": {
                PrintJob2 task = new PrintJob2(device, this, sales, app);
                task.setShowCopy(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV Z58 Bluetooth": {
                LogoPrintTask task = new LogoPrintTask(device, this, sales, app);
                task.setDuplicate(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "BellaV Z80 Bluetooth": {
                PrintJobTaskAlt task = new PrintJobTaskAlt(device, this, sales, app);
                task.setDetailed(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            // Two model names share this 58 mm task, with the compact flag set.
            case "Other 58 mm Bluetooth": case "VSC MP-58X Bluetooth": {
                PrintTask5 task = new PrintTask5(device, this, sales, app);
                task.setCompact(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Other 80 mm Bluetooth": {
                PrintTask10 task = new PrintTask10(device, this, sales, app);
                task.setCopyFlag(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
            case "Panda PRJ-80AT-BT": {
                PrintJobTask5 task = new PrintJobTask5(device, this, sales, app);
                task.setDuplicate(true); task.setPayMethod(payMethod); task.setUser(user); task.execute();
                return;
            }
        }
        // Reached only when the configured model matches none of the cases above.
        DialogHelper.show(getString(R.string.error_noprinter), this);
    }

    /**
     * Cancelling the print dialog leaves the screen unchanged.
     */
    @Override
    public void onCancel() {
    }
}
