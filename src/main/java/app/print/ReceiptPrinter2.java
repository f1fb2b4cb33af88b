/*
 * Turns one stored business document into printable text for a receipt printer, in two forms. The
 * methods ending in Text fill a PrintDocument, wrapping long text at 40 characters, and stamp a
 * "page / total" label on every page once all content is in; they return what build() produces.
 * The PlainText methods write the same kind of receipt into a StringBuffer laid out for 32
 * columns. Each constructor stores exactly one document plus the application object, which
 * supplies store details, formats and print settings. Sales receipts also need setPayMethod, and
 * setUser adds a cashier or salesman line.
 */
package app.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.epson.eposprint.EposException;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import com.rallalin.ireappro.model.User;

import document.PrintDocument;

import java.io.File;
import java.io.FileInputStream;
import java.util.Date;

/**
 * Each instance serves one document. Only the Text and PlainText methods that read the field its
 * constructor filled can run, because the other document fields stay null and are dereferenced
 * without checks. The methods never change the fields, so a method can be called again to rebuild
 * the same receipt. When the printed-date setting is on, each rebuild shows a fresh current time.
 */
public class ReceiptPrinter2 {
    /**
     * Document fields: each constructor sets exactly one of these, and no method reassigns them.
     */
    private GoodIssue goodIssue;
    private GoodReceipt goodReceipt;
    private TransferOut transferOut;
    private TransferIn transferIn;
    private StockRequest stockRequest;
    private SalesOrder salesOrder;
    /**
     * Sales transaction read by salesReceiptText and salesReceiptPlainText. The methods use its
     * lines, totals, points and Payment.
     */
    private Sales sales;
    /**
     * Optional user. When it is null, or the app's user-login print setting is off, the cashier or
     * salesman line is left out.
     */
    private User user;
    /**
     * Payment method for the sales receipts. Its getType() string picks which payment rows print.
     * It is dereferenced without a null check, so setPayMethod must be called before either sales
     * receipt method runs.
     */
    private PayMethod payMethod;
    private Context context;
    /**
     * When true, both sales receipts insert a copy banner between the header separator and the
     * item lines.
     */
    private boolean copy = false;
    /**
     * Application object that supplies the store name, address and tax id, and the quantity,
     * amount, date and date-time formats. It also supplies the currency code, the receipt footer
     * and every print on/off setting these methods consult.
     */
    private iReapApplication app;

    /**
     * Sales constructor: keeps the sale, the app and the Android context. A receipt built from it
     * still needs setPayMethod, and optionally setUser, before salesReceiptText or
     * salesReceiptPlainText is called.
     */
    public ReceiptPrinter2(Sales sales, iReapApplication app, Context context) {

        this.sales = sales;
        this.app = app;
        this.context = context;
    }

    /**
     * Builds the paged goods-issue slip: title, store name, date and number, and the partner
     * labelled with the supplier string (plus its address if enabled). Then come one block per
     * line and the total quantity. Any exception inside the try is logged, and the pages built so
     * far are still numbered and returned, so a failure yields a shortened slip instead of an
     * exception.
     */
    public String goodIssueText() {
        // Page setup (font, spacing, margins) is done before any content is added. The same values
        // are repeated in every paged method, so a layout change has to be made in each of them.
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);

        try {

            // Title line: the localized goods-issue name framed by asterisks, followed by a blank
            // line and the store name.
            pd.addLine(14, "* * * " + app.getResources().getString(R.string.text_printissue_name) + " * * *");
            pd.addBlankLine(14);
            pd.addLine(14, app.getStoreName());

            pd.addLine(14, "===================================");
            // The document date goes through the app's date format, so the printed form follows
            // that setting rather than a fixed pattern.
            pd.addLine(14, app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.goodIssue.getDocDate()));
            pd.addLine(14, "No : " + this.goodIssue.getDocNum());

            // The partner is optional. When it is null, the whole partner block, address included,
            // is skipped.
            if (this.goodIssue.getPartner() != null) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_supplier) + ": " + this.goodIssue.getPartner().getName());
                // Partner address lines are gated by getPrintCustomerAddress(). Each part prints
                // only when it is non-null and non-empty, so missing parts leave no blank line.
                if (app.getPrintCustomerAddress()) {
                    if (this.goodIssue.getPartner().getAddress() != null && !this.goodIssue.getPartner().getAddress().isEmpty()) {
                        pd.addLine(14, this.goodIssue.getPartner().getAddress());
                    }
                    if (this.goodIssue.getPartner().getCity() != null && !this.goodIssue.getPartner().getCity().isEmpty()) {
                        pd.addLine(14, this.goodIssue.getPartner().getCity());
                    }
                    if (this.goodIssue.getPartner().getState() != null && !this.goodIssue.getPartner().getState().isEmpty()) {
                        pd.addLine(14, this.goodIssue.getPartner().getState());
                    }
                    if (this.goodIssue.getPartner().getCountry() != null && !this.goodIssue.getPartner().getCountry().isEmpty()) {
                        pd.addLine(14, this.goodIssue.getPartner().getCountry());
                    }
                    if (this.goodIssue.getPartner().getPostal() != null && !this.goodIssue.getPartner().getPostal().isEmpty()) {
                        pd.addLine(14, this.goodIssue.getPartner().getPostal());
                    }
                }
            }

            pd.addLine(14, "===================================");

            // Each line prints as a row with item code and quantity, then the description wrapped
            // into 40-character lines, then an optional note.
            for (GoodIssue.Line arg : this.goodIssue.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                // The quantity text puts the unit in parentheses before the formatted number. Unit
                // box with a quantity formatted as 3 gives " (box) 3"; an empty unit gives just
                // "3". getUom() must be non-null for isEmpty() to run.
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                // addRow places the item code and the quantity text as the two parts of one row.
                pd.addRow(14, itemCode, qty);

                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                // Cuts the description into 40-character pieces, one line each: a 95-character
                // name prints as 40, 40 and 15 characters. An empty description adds no line.
                while (itemName.length() > 0) {
                    if (itemName.length() > 40) {
                        txtDescription = itemName.substring(0, 40);
                        itemName = itemName.substring(40);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    pd.addLine(14, txtDescription);
                }

                // Notes print only when non-null and non-empty, so a note of only spaces still
                // passes this test. The "note : " label gets its own line, and the text is wrapped
                // at 40 characters below it.
                if ((arg.getNote() != null) && (!arg.getNote().isEmpty())) {
                    pd.addLine(14, "note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 40) {
                            txtNote = note.substring(0, 40);
                            note = note.substring(40);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        pd.addLine(14, txtNote);
                    }
                }
            }
            pd.addLine(14, "===================================");
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalquantity) + ": ",
                    app.getQuantityFormat().format(this.goodIssue.getTotalQuantity()));

            pd.addBlankLine(14);
        } catch (Exception e) {
            // Any exception is logged under the class name and swallowed; numbering and build then
            // run on whatever was added.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        // Page labels come last because the total count is known only after all content is added.
        // Each page is selected in turn and gets "n / total", so the first of three pages reads "1
        // / 3".
        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        // Returns the finished document as produced by PrintDocument.build().
        return pd.build();
    }

    /**
     * Builds the paged goods-receipt slip. It uses the same layout as the goods-issue slip, but
     * reads goodReceipt and ends with a one-space line instead of a blank line.
     */
    public String goodReceiptText() {
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);

        try {

            // The title uses the goods-receipt name; the partner below is still labelled with the
            // supplier string.
            pd.addLine(14, "* * * " + app.getResources().getString(R.string.text_printgoodreceipt_name) + " * * *");
            pd.addBlankLine(14);
            pd.addLine(14, app.getStoreName());

            pd.addLine(14, "===================================");
            pd.addLine(14, app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.goodReceipt.getDocDate()));
            pd.addLine(14, "No : " + this.goodReceipt.getDocNum());

            if (this.goodReceipt.getPartner() != null) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_supplier) + ": " + this.goodReceipt.getPartner().getName());
                if (app.getPrintCustomerAddress()) {
                    if (goodReceipt.getPartner().getAddress() != null && !goodReceipt.getPartner().getAddress().isEmpty()) {
                        pd.addLine(14, this.goodReceipt.getPartner().getAddress());
                    }
                    if (goodReceipt.getPartner().getCity() != null && !goodReceipt.getPartner().getCity().isEmpty()) {
                        pd.addLine(14, this.goodReceipt.getPartner().getCity());
                    }
                    if (goodReceipt.getPartner().getState() != null && !goodReceipt.getPartner().getState().isEmpty()) {
                        pd.addLine(14, this.goodReceipt.getPartner().getState());
                    }
                    if (goodReceipt.getPartner().getCountry() != null && !goodReceipt.getPartner().getCountry().isEmpty()) {
                        pd.addLine(14, this.goodReceipt.getPartner().getCountry());
                    }
                    if (goodReceipt.getPartner().getPostal() != null && !goodReceipt.getPartner().getPostal().isEmpty()) {
                        pd.addLine(14, this.goodReceipt.getPartner().getPostal());
                    }
                }
            }

            pd.addLine(14, "===================================");

            // Line blocks match the issue slip: code/quantity row, 40-character description lines,
            // then an optional note under its own label line.
            for (GoodReceipt.Line arg : this.goodReceipt.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                pd.addRow(14, itemCode, qty);

                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 40) {
                        txtDescription = itemName.substring(0, 40);
                        itemName = itemName.substring(40);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    pd.addLine(14, txtDescription);
                }

                if ((arg.getNote() != null) && (!arg.getNote().isEmpty())) {
                    pd.addLine(14, "note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 40) {
                            txtNote = note.substring(0, 40);
                            note = note.substring(40);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        pd.addLine(14, txtNote);
                    }
                }
            }
            pd.addLine(14, "===================================");
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalquantity) + ": ",
                    app.getQuantityFormat().format(this.goodReceipt.getTotalQuantity()));
            // Ends with a one-space line rather than addBlankLine, unlike the sibling slips.
            pd.addLine(14, " ");

        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the paged stock-request slip: title, store, date and number, then the line blocks and
     * total quantity. Unlike the issue and receipt slips, it prints no partner.
     */
    public String stockRequestText() {
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);

        try {

            pd.addLine(14, "* * * " + app.getResources().getString(R.string.text_printstockrequest_name) + " * * *");
            pd.addBlankLine(14);
            pd.addLine(14, app.getStoreName());

            pd.addLine(14, "===================================");
            pd.addLine(14, app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.stockRequest.getDocDate()));
            pd.addLine(14, "No : " + this.stockRequest.getDocNum());

            pd.addLine(14, "===================================");

            // Stock-request lines print the code/quantity row, the wrapped description and the
            // optional note, the same as the issue slip.
            for (StockRequest.Line arg : this.stockRequest.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                pd.addRow(14, itemCode, qty);

                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 40) {
                        txtDescription = itemName.substring(0, 40);
                        itemName = itemName.substring(40);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    pd.addLine(14, txtDescription);
                }

                if ((arg.getNote() != null) && (!arg.getNote().isEmpty())) {
                    pd.addLine(14, "note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 40) {
                            txtNote = note.substring(0, 40);
                            note = note.substring(40);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        pd.addLine(14, txtNote);
                    }
                }
            }
            pd.addLine(14, "===================================");
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalquantity) + ": ",
                    app.getQuantityFormat().format(this.stockRequest.getTotalQuantity()));

            pd.addBlankLine(14);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the paged sales-order receipt. It prints an optional logo and the store header with
     * address, then the order date, optional print time, order number, salesman and customer. Then
     * come the priced lines with discounts, taxes, team members and notes, and finally the totals
     * and footer. It reads salesOrder only and never touches payMethod, so no payment rows print.
     */
    public String salesOrderText(String imgPath) {

        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);
        try {
            // imgPath is read with isEmpty(), so it must be non-null. An empty path, or a path to
            // a file that does not exist, prints no logo.
            if (!imgPath.isEmpty()) {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                // The logo is decoded as ARGB_4444, which uses less memory per pixel than
                // ARGB_8888.
                bfo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bfo.inPurgeable = true;
                bfo.inInputShareable = true;
                File file = new File(imgPath);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(
                            fis,
                            null,
                            bfo
                    );
                    // The stream is closed as soon as decoding finishes, before the bitmap is
                    // handed to the document.
                    fis.close();
                    if (bitmap != null) {
                        // The logo is added before any text, so it sits above the order header.
                        pd.addImage(bitmap);

                        // The bitmap is recycled right after addImage, so addImage must be done
                        // with it by the time it returns. Moving the image use later would require
                        // moving this recycle too.
                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }

        // A logo failure ends in the empty catch above, and this separate try builds the text
        // anyway.
        try {
            // Header: the order title string, a one-space line, then the store name.
            pd.addLine(14, app.getResources().getString(R.string.text_receipt_order));
            pd.addLine(14, " ");
            pd.addLine(14, app.getStoreName());
            // Store address lines print only when the store-address setting is on. Each part
            // prints only if non-null and not equal to "", so an unset city leaves no gap.
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    pd.addLine(14, app.getStoreStreet());
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    pd.addLine(14, app.getStoreCity());
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    pd.addLine(14, app.getStoreState());
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    pd.addLine(14, app.getStoreCountry());
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    pd.addLine(14, app.getStorePhone());
                }
            }

            pd.addLine(14, "===================================");
            pd.addLine(14, app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.salesOrder.getDocDate()));
            // The transaction line shows the time the receipt is built (new Date()), not a stored
            // timestamp, so a reprint shows the reprint time.
            if (app.getPrintedDate()) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
            }

            pd.addLine(14, app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.salesOrder.getDocNum());
            // The salesman line needs both the user-login setting and a user set through setUser.
            if (app.getPrintUserLogin() && (this.getUser() != null)) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_salesman) + ": " + this.getUser().getFullName());
            }
            // The customer block mirrors the partner block of the inventory slips, using the
            // customer label and the same address rules.
            if (this.salesOrder.getPartner() != null) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_customer) + ": " + this.salesOrder.getPartner().getName());
                if (app.getPrintCustomerAddress()) {
                    if (salesOrder.getPartner().getAddress() != null && !salesOrder.getPartner().getAddress().isEmpty()) {
                        pd.addLine(14, this.salesOrder.getPartner().getAddress());
                    }
                    if (salesOrder.getPartner().getCity() != null && !salesOrder.getPartner().getCity().isEmpty()) {
                        pd.addLine(14, this.salesOrder.getPartner().getCity());
                    }
                    if (salesOrder.getPartner().getState() != null && !salesOrder.getPartner().getState().isEmpty()) {
                        pd.addLine(14, this.salesOrder.getPartner().getState());
                    }
                    if (salesOrder.getPartner().getCountry() != null && !salesOrder.getPartner().getCountry().isEmpty()) {
                        pd.addLine(14, this.salesOrder.getPartner().getCountry());
                    }
                    if (salesOrder.getPartner().getPostal() != null && !salesOrder.getPartner().getPostal().isEmpty()) {
                        pd.addLine(14, this.salesOrder.getPartner().getPostal());
                    }
                }
            }

            pd.addLine(14, "===================================");

            // Each order line prints the optional item code and the description as a single
            // unwrapped line. Then comes a quantity x price row with the gross amount opposite,
            // followed by optional discount, tax, team and note lines.
            for (SalesOrderLine arg : this.salesOrder.getLines()) {
                if (app.getPrintItemCode()) {
                    pd.addLine(14, arg.getArticle().getItemCode());
                }
                pd.addLine(14, arg.getArticle().getDescription());
                // Example: quantity 2, unit pcs, price 5,000 and gross 10,000 give the row "  2
                // pcs x 5,000" paired with "10,000". Each number uses the app's quantity or amount
                // format.
                pd.addRow(14, "  " + app.getQuantityFormat().format(arg.getQuantity()) + " " +
                        arg.getArticle().getUom() + " x " + app.getAmountFormat().format(arg.getPrice()),
                        app.getAmountFormat().format(arg.getGrossAmount()) + "");
                // The line discount shows in parentheses whenever it is not exactly zero. Unlike
                // the totals below, no 0.0001 tolerance applies.
                if (arg.getDiscount() != 0) {
                    pd.addLine(14, app.getResources().getString(R.string.text_receipt_discount) + " (" +
                            app.getAmountFormat().format(arg.getDiscount()) + ")");
                }
                // Line tax needs both getPrintTaxPerItem() and a tax that is not exactly zero.
                if (app.getPrintTaxPerItem() && (arg.getTax() != 0)) {
                    pd.addLine(14, app.getResources().getString(R.string.text_receipt_tax) + ": " +
                            app.getAmountFormat().format(arg.getTax()));
                }

                // Team members print only with the sales-team setting. Each of the two slots falls
                // back to the member's email when the full name is blank after trimming.
                if (app.getPrintSalesTeam()) {
                    if (arg.getTeam1() != null) {
                        if (!arg.getTeam1().getFullName().trim().isEmpty()) {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getFullName()));
                        } else {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getEmail()));
                        }
                    }

                    if (arg.getTeam2() != null) {
                        if (!arg.getTeam2().getFullName().trim().isEmpty()) {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getFullName()));
                        } else {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getEmail()));
                        }
                    }
                }
                // Notes need the note setting plus a non-empty note. The note is prefixed with "*)
                // ", split at each \n, and each piece is wrapped at 40 characters.
                if (app.getPrintNote() && (arg.getNote() != null) && (!arg.getNote().isEmpty())) {
                    // Only the first line of the note gets the prefix: "a\nb" prints "*) a" and
                    // then "b".
                    String[] arrNote = ("*) " + arg.getNote()).split("\n");
                    String note;
                    String txtNote;

                    for (String text : arrNote) {
                        note = text;
                        // Empty pieces add nothing, so blank lines inside a note are dropped.
                        while (!note.isEmpty()) {
                            if (note.length() > 40) {
                                txtNote = note.substring(0, 40);
                                note = note.substring(40);
                            } else {
                                txtNote = note;
                                note = "";
                            }
                            pd.addLine(14, txtNote);
                        }
                    }
                }
            }

            pd.addLine(14, "===================================");
            // Gross amount prints unless gross equals net within 0.0001 and both tax and service
            // charge are within 0.0001 of zero. Gross 100, net 100, no tax or charge: skipped,
            // leaving only the total. Gross 100 and net 90: printed.
            if (!((Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
                    && (Math.abs(salesOrder.getTax()) < 0.0001)
                    && (Math.abs(salesOrder.getServiceCharge()) < 0.0001))) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_grossamount) + ": ",
                        app.getAmountFormat().format(this.salesOrder.getGrossAmount()));
            }
            // The order-wide discount prints in parentheses when its magnitude is at least 0.0001.
            if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_discount) + ": ",
                        "(" + app.getAmountFormat().format(this.salesOrder.getDiscountAllItem()) + ")");
            }
            // The total discount gets its own row under the same tolerance.
            if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_discount_total) + ": ",
                        "(" + app.getAmountFormat().format(this.salesOrder.getDiscTotal()) + ")");
            }
            if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                // The service-charge label comes from the order's getWhs() object, so the order
                // must carry one whenever a charge is present.
                pd.addRow(14, this.salesOrder.getWhs().getServiceChargeText() + ": ",
                        app.getAmountFormat().format(this.salesOrder.getServiceCharge()));
            }
            // The tax row shows tax plus service-charge tax as one figure: tax 10 with charge tax
            // 0.5 prints 10.5. It is skipped only when the sum is within 0.0001 of zero, so values
            // that cancel are hidden as well.
            if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_tax) + ": ",
                        app.getAmountFormat().format(this.salesOrder.getTax() + this.salesOrder.getServiceChargeTax()));
            }
            // The total prints on every order, prefixed by the app's currency code and a space.
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalamount) + ": ",
                    app.getCurrencyCode() + " " +
                            app.getAmountFormat().format(this.salesOrder.getTotalAmount()));

            String txtTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            // The label already ends in ": " and another space is added, so two spaces separate it
            // from the quantity.
            pd.addLine(14, txtTotalQty + " " + app.getQuantityFormat().format(this.salesOrder.getTotalQuantity()));

            // footer
            pd.addLine(14, this.repeat(" ", 40));

            // Footer text is split at each \n or \r\n, and each piece becomes its own line after a
            // one-space line.
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                pd.addLine(14, " ");
                String[] rcptFooter = app.getReceiptFooter().split("\\r?\\n");
                for (String text : rcptFooter) {
                    pd.addLine(14, text);
                }
            }
        } catch (EposException e) {
            // Only EposException is caught here, so a runtime error such as a null field leaves
            // the method with no receipt. The inventory slips, by contrast, catch every Exception.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        // Page numbering matches the other paged methods and runs after the catch, so a partial
        // receipt is still labelled.
        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the paged transfer-in slip: title, store, date, number and source store, then line
     * blocks without notes, and the total quantity.
     */
    public String transferInText() {
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);

        try {

            pd.addLine(14, "* * * " + app.getResources().getString(R.string.transfer_in_print_name) + " * * *");
            pd.addBlankLine(14);
            pd.addLine(14, app.getStoreName());

            pd.addLine(14, "===================================");
            pd.addLine(14, app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.transferIn.getDocDate()));
            pd.addLine(14, "No : " + this.transferIn.getDocNum());
            // getSourceStore() is read without a null check, so a transfer-in must have a source
            // store. Otherwise the exception is logged and the slip stops after the number line.
            pd.addLine(14, app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + this.transferIn.getSourceStore().getName());

            pd.addLine(14, "===================================");

            // Same code/quantity row and 40-character description wrap as the other inventory
            // slips; transfer lines print no note.
            for (TransferInLine arg : this.transferIn.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                pd.addRow(14, itemCode, qty);

                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 40) {
                        txtDescription = itemName.substring(0, 40);
                        itemName = itemName.substring(40);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    pd.addLine(14, txtDescription);
                }
            }
            pd.addLine(14, "===================================");
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalquantity) + ": ",
                    app.getQuantityFormat().format(this.transferIn.getTotalQuantity()));
            pd.addBlankLine(14);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the paged transfer-out slip. It matches the transfer-in slip except for the title and
     * the destination-store line.
     */
    public String transferOutText() {
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);

        try {

            pd.addLine(14, "* * * " + app.getResources().getString(R.string.transfer_out_print_name) + " * * *");
            pd.addBlankLine(14);
            pd.addLine(14, app.getStoreName());

            pd.addLine(14, "===================================");
            pd.addLine(14, app.getResources().getString(R.string.text_printissue_date) + " : " + app.getDateFormat().format(this.transferOut.getDocDate()));
            pd.addLine(14, "No : " + this.transferOut.getDocNum());
            // As with the source store, getDestinationStore() must be non-null, or the slip ends
            // here with a logged error.
            pd.addLine(14, app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());

            pd.addLine(14, "===================================");

            for (TransferOutLine arg : this.transferOut.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                pd.addRow(14, itemCode, qty);

                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 40) {
                        txtDescription = itemName.substring(0, 40);
                        itemName = itemName.substring(40);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    pd.addLine(14, txtDescription);
                }
            }
            pd.addLine(14, "===================================");
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalquantity) + ": ",
                    app.getQuantityFormat().format(this.transferOut.getTotalQuantity()));
            pd.addBlankLine(14);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the paged sales receipt. It follows the sales-order layout and adds the header title,
     * store tax id, hold number, cashier and copy banner. It also adds the point discount, the
     * payment rows chosen by payMethod, and earned or redeemed points.
     */
    public String salesReceiptText(String imgPath) {
        PrintDocument pd = new PrintDocument(298, 842);
        pd.setFont("Type1", "Times-Roman");

        pd.setLineSpacing(10);
        pd.setTopMargin(20);
        pd.setLeftMargin(10);
        pd.setBottomMargin(30);
        try {
            if (!imgPath.isEmpty()) {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                bfo.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bfo.inPurgeable = true;
                bfo.inInputShareable = true;
                File file = new File(imgPath);
                if (file.exists()) {
                    FileInputStream fis = new FileInputStream(file);
                    Bitmap bitmap = BitmapFactory.decodeStream(
                            fis,
                            null,
                            bfo
                    );
                    fis.close();
                    if (bitmap != null) {
                        pd.addImage(bitmap);

                        if (!bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }
        try {
            // The header title prints unless it equals the empty string.
            if (!"".equals(app.getPrintHeaderTitle())) {
                pd.addLine(14, app.getPrintHeaderTitle());
            }
            pd.addLine(14, app.getStoreName());
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    pd.addLine(14, app.getStoreStreet());
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    pd.addLine(14, app.getStoreCity());
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    pd.addLine(14, app.getStoreState());
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    pd.addLine(14, app.getStoreCountry());
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    pd.addLine(14, app.getStorePhone());
                }
            }

            pd.addLine(14, "===================================");
            // The tax id line follows the store-tax setting and prints app.getStoreTax() as
            // returned.
            if (app.getPrintStoreTax()) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
            }
            pd.addLine(14, app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.sales.getDocDate()));
            if (app.getPrintedDate()) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
            }
            pd.addLine(14, app.getResources().getString(R.string.text_receipt_salesno) + ": " + this.sales.getDocNum());
            // The hold number prints only when it is non-null and non-empty.
            if (this.sales.getHoldNo() != null && !this.sales.getHoldNo().isEmpty()) {
                pd.addLine(14, app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
            }
            // The cashier line needs the user-login setting and a non-null user.
            if (app.getPrintUserLogin() && (this.getUser() != null)) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_cashier) + ": " + this.getUser().getFullName());
            }
            if (this.sales.getPartner() != null) {
                pd.addLine(14, app.getResources().getString(R.string.text_receipt_customer) + ": " + this.sales.getPartner().getName());
                if (app.getPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        pd.addLine(14, this.sales.getPartner().getAddress());
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        pd.addLine(14, this.sales.getPartner().getCity());
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        pd.addLine(14, this.sales.getPartner().getState());
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        pd.addLine(14, this.sales.getPartner().getCountry());
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        pd.addLine(14, this.sales.getPartner().getPostal());
                    }
                }
            }
            pd.addLine(14, "===================================");
            // The copy banner is followed by its own separator, so it is framed off from the item
            // lines.
            if (copy) {
                pd.addLine(14, "* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                pd.addLine(14, "===================================");
            }

            // Sales lines use the same per-line layout as order lines: code, description, quantity
            // x price row, discount, tax, team and notes.
            for (Sales.Line arg : this.sales.getLines()) {
                if (app.getPrintItemCode()) {
                    pd.addLine(14, arg.getArticle().getItemCode());
                }
                pd.addLine(14, arg.getArticle().getDescription());
                pd.addRow(14, "  " + app.getQuantityFormat().format(arg.getQuantity()) + " " +
                        arg.getArticle().getUom() + " x " + app.getAmountFormat().format(arg.getPrice()),
                        app.getAmountFormat().format(arg.getGrossAmount()) + "");
                if (arg.getDiscount() != 0) {
                    pd.addLine(14, app.getResources().getString(R.string.text_receipt_discount) + " (" +
                            app.getAmountFormat().format(arg.getDiscount()) + ")");
                }
                // Per-item tax needs the tax-per-item setting as well as a tax that is not exactly
                // zero.
                if (app.getPrintTaxPerItem() && (arg.getTax() != 0)) {
                    pd.addLine(14, app.getResources().getString(R.string.text_receipt_tax) + ": " +
                            app.getAmountFormat().format(arg.getTax()));
                }
                if (app.getPrintSalesTeam()) {
                    if (arg.getTeam1() != null) {
                        if (!arg.getTeam1().getFullName().trim().isEmpty()) {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getFullName()));
                        } else {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getEmail()));
                        }
                    }

                    if (arg.getTeam2() != null) {
                        if (!arg.getTeam2().getFullName().trim().isEmpty()) {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getFullName()));
                        } else {
                            pd.addLine(14, app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getEmail()));
                        }
                    }
                }
                if (app.getPrintNote() && (arg.getNote() != null) && (!arg.getNote().isEmpty())) {

                    String[] arrNote = ("*) " + arg.getNote()).split("\n");
                    String note;
                    String txtNote;

                    for (String text : arrNote) {
                        note = text;
                        while (!note.isEmpty()) {
                            if (note.length() > 40) {
                                txtNote = note.substring(0, 40);
                                note = note.substring(40);
                            } else {
                                txtNote = note;
                                note = "";
                            }
                            pd.addLine(14, txtNote);
                        }
                    }
                }
            }

            pd.addLine(14, "===================================");
            // Same gross-amount rule as the sales order, applied to the sale's totals.
            if (!((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
                    && (Math.abs(sales.getTax()) < 0.0001)
                    && (Math.abs(sales.getServiceCharge()) < 0.0001))) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_grossamount) + ": ",
                        app.getAmountFormat().format(this.sales.getGrossAmount()));
            }
            if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_discount) + ": ",
                        "(" + app.getAmountFormat().format(this.sales.getDiscountAllItem()) + ")");
            }
            if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_discount_total) + ": ",
                        "(" + app.getAmountFormat().format(this.sales.getDiscTotal()) + ")");
            }
            // The discount paid with points is a total row that appears only on sales receipts.
            if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_discount_poin) + ": ",
                        "(" + app.getAmountFormat().format(this.sales.getDiscountAmountPoint()) + ")");
            }
            if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                // Unlike the order, the service-charge label here comes from app.getDeviceStore().
                pd.addRow(14, app.getDeviceStore().getServiceChargeText() + ": ",
                        app.getAmountFormat().format(this.sales.getServiceCharge()));
            }
            if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_tax) + ": ",
                        app.getAmountFormat().format(this.sales.getTax() + this.sales.getServiceChargeTax()));
            }
            pd.addRow(14, app.getResources().getString(R.string.text_receipt_totalamount) + ": ",
                    app.getCurrencyCode() + " " +
                            app.getAmountFormat().format(this.sales.getTotalAmount()));

            String txtTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            pd.addLine(14, txtTotalQty + " " + app.getQuantityFormat().format(this.sales.getTotalQuantity()));

            // The payment comes from the sale, while the branch is chosen by the separately set
            // payMethod. A type matching none of the five strings prints no payment row.
            Payment payment = this.sales.getPayment();
            // Type "T" prints the paid amount and, when it is not within 0.0001 of zero, the
            // change.
            if ("T".equals(this.payMethod.getType())) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ",
                        app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                if (!(Math.abs(payment.getChanges()) < 0.0001)) {
                    pd.addRow(14, app.getResources().getString(R.string.text_receipt_change) + ": ",
                            app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getChanges()));
                }
            } else if ("C".equals(this.payMethod.getType())) {
                // Type "C" prints the paid amount, the card holder and a masked card number.
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ",
                        app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_cardholder) + ": ",
                        payment.getCardname());
                String txtCardNo = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                // Keeps at most the first four characters of the card number: "123456789" becomes
                // "1234-xxxx-xxxx-xxxx" and "12" becomes "12-xxxx-xxxx-xxxx". getCardno() must be
                // non-null.
                int lenCardNo = (payment.getCardno().length() < 4) ? payment.getCardno().length() : 4;
                pd.addRow(14, txtCardNo,
                        payment.getCardno().substring(0, lenCardNo) + "-xxxx-xxxx-xxxx");
            } else if ("E".equals(this.payMethod.getType())) {
                // Type "E" prints only the paid amount, as does type "Q" below.
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ",
                        app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
            } else if ("CR".equals(this.payMethod.getType())) {
                // Type "CR" puts the due date, in the app's date format, before the paid amount.
                pd.addRow(14, app.getResources().getString(R.string.form_text_paycr_duedate) + ": ",
                        app.getDateFormat().format(payment.getDueDate()));
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ",
                        app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
            } else if ("Q".equals(this.payMethod.getType())) {
                pd.addRow(14, app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ",
                        app.getCurrencyCode() + " " + app.getAmountFormat().format(payment.getPaid()));
            }

            // Earned points print, after a 40-space spacer line, only when non-zero. The value
            // goes through String.valueOf, not the quantity format.
            if (sales.getEarningPoint() != 0) {
                pd.addLine(14, this.repeat(" ", 40));
                String txEarnPoin = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                pd.addLine(14, txEarnPoin + " " + String.valueOf(sales.getEarningPoint()));
            }
            // Redeemed points follow the same rule, with their own spacer line.
            if (sales.getDiscountPoint() != 0) {
                pd.addLine(14, this.repeat(" ", 40));
                String txDscntPoin = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                pd.addLine(14, txDscntPoin + " " + String.valueOf(sales.getDiscountPoint()));
            }

            // footer
            pd.addLine(14, this.repeat(" ", 40));

            // Footer handling matches the sales order: split at \n or \r\n, one line per piece.
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                pd.addLine(14, " ");
                String[] rcptFooter = app.getReceiptFooter().split("\\r?\\n");
                for (String text : rcptFooter) {
                    pd.addLine(14, text);
                }
            }
        } catch (EposException e) {
            // As in the order receipt, only EposException is caught; page numbering and build
            // still run after it.
            Log.e(this.getClass().getName(), String.valueOf(e.getMessage()));
        }

        int numPage = pd.getPageCount();
        for (int page = 0; page < numPage; page++) {
            pd.selectPage(page);
            pd.drawText(10, 10, 8, Integer.toString(page + 1) + " / " + Integer.toString(numPage));
        }

        return pd.build();
    }

    /**
     * Builds the sales receipt as plain text for a 32-column layout, with the same sections as
     * salesReceiptText. Item amounts are right-aligned where there is room. Rows too long for 32
     * columns are split so the amount moves to its own right-aligned line. Labelled totals are
     * joined to their values with one space.
     */
    public String salesReceiptPlainText() {
        // The StringBuffer collects the text. The try guards only the building, so whatever was
        // appended before an EposException is still returned.
        StringBuffer txt = new StringBuffer();

        try {
            // A leading newline starts the receipt with an empty line.
            txt.append("\n");
            if (!"".equals(app.getPrintHeaderTitle())) {
                txt.append(app.getPrintHeaderTitle());
                txt.append("\n");
            }
            txt.append(app.getStoreName());
            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (app.getPrintStoreTax()) {
                txt.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.sales.getDocDate()));
            txt.append("\n");
            if (app.getPrintedDate()) {
                txt.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_receipt_salesno) + ": " + this.sales.getDocNum());
            txt.append("\n");
            if (this.sales.getHoldNo() != null && !this.sales.getHoldNo().isEmpty()) {
                txt.append(app.getResources().getString(R.string.text_printorder_name) + ": " + this.sales.getHoldNo());
                txt.append("\n");
            }
            if (app.getPrintUserLogin() && (this.getUser() != null)) {
                txt.append(app.getResources().getString(R.string.text_receipt_cashier) + ": " + this.getUser().getFullName());
                txt.append("\n");
            }
            if (this.sales.getPartner() != null) {
                txt.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + this.sales.getPartner().getName());
                txt.append("\n");
                if (app.getPrintCustomerAddress()) {
                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        txt.append(this.sales.getPartner().getAddress());
                        txt.append("\n");
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        txt.append(this.sales.getPartner().getCity());
                        txt.append("\n");
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        txt.append(this.sales.getPartner().getState());
                        txt.append("\n");
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        txt.append(this.sales.getPartner().getCountry());
                        txt.append("\n");
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        txt.append(this.sales.getPartner().getPostal());
                        txt.append("\n");
                    }
                }
            }
            txt.append("=============================");
            txt.append("\n");
            // Copy banner and its separator, each ending in a newline.
            if (copy) {
                txt.append("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *");
                txt.append("\n");
                txt.append("=============================");
                txt.append("\n");
            }

            for (Sales.Line arg : this.sales.getLines()) {
                if (app.getPrintItemCode()) {
                    txt.append(arg.getArticle().getItemCode());
                    txt.append("\n");
                }
                // Descriptions wrap at 32 characters to match the column width: a 70-character
                // name prints as 32, 32 and 6.
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }
                // Builds the quantity x price text and the gross amount, then pads between them so
                // the line totals 32 characters.
                String qtyPrice = "  " + app.getQuantityFormat().format(arg.getQuantity()) +
                        " " + arg.getArticle().getUom() + " x " + app.getAmountFormat().format(arg.getPrice());
                String gamount = app.getAmountFormat().format(arg.getGrossAmount());
                // Example: "  2 pcs x 5,000" is 15 characters and "10,000" is 6, so len is 32 - 15
                // - 6 = 11 spaces.
                int len = 32 - qtyPrice.length() - gamount.length();
                String space = this.repeat(" ", len);

                // len > 0 ensures at least one space between the two parts. When len is zero or
                // negative, repeat returns "" and the else branch puts the gross amount on its own
                // line.
                if (((qtyPrice + space + gamount).length() <= 32) && (len > 0)) {
                    txt.append(qtyPrice);
                    txt.append(space);
                    txt.append(gamount);
                    txt.append("\n");
                } else {
                    txt.append(qtyPrice);
                    txt.append("\n");
                    // Right-aligns the amount: "10,000" gets 26 spaces before it. An amount longer
                    // than 32 characters gets no padding, because repeat returns "" for negative
                    // counts.
                    txt.append(this.repeat(" ", 32 - gamount.length()));
                    txt.append(gamount);
                    txt.append("\n");
                }
                if (arg.getDiscount() != 0) {
                    txt.append(app.getResources().getString(R.string.text_receipt_discount) + " (" +
                            app.getAmountFormat().format(arg.getDiscount()) + ")");
                    txt.append("\n");
                }
                // In plain text the line tax prints whenever it is non-zero, with no
                // getPrintTaxPerItem() check.
                if (arg.getTax() != 0) {
                    txt.append(app.getResources().getString(R.string.text_receipt_tax) + ": " +
                            app.getAmountFormat().format(arg.getTax()));
                    txt.append("\n");
                }
                if (app.getPrintSalesTeam()) {
                    if (arg.getTeam1() != null) {
                        if (!arg.getTeam1().getFullName().trim().isEmpty()) {
                            txt.append(app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getFullName()));
                            txt.append("\n");
                        } else {
                            txt.append(app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getEmail()));
                            txt.append("\n");
                        }
                    }

                    if (arg.getTeam2() != null) {
                        if (!arg.getTeam2().getFullName().trim().isEmpty()) {
                            txt.append(app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getFullName()));
                            txt.append("\n");
                        } else {
                            txt.append(app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getEmail()));
                            txt.append("\n");
                        }
                    }
                }
                // Note pieces here wrap at 40 characters, not at the 32 used for descriptions.
                if (app.getPrintNote() && (arg.getNote() != null) && (!arg.getNote().isEmpty())) {

                    String[] arrNote = ("*) " + arg.getNote()).split("\n");
                    String note;
                    String txtNote;

                    for (String text : arrNote) {
                        note = text;
                        while (!note.isEmpty()) {
                            if (note.length() > 40) {
                                txtNote = note.substring(0, 40);
                                note = note.substring(40);
                            } else {
                                txtNote = note;
                                note = "";
                            }
                            txt.append(txtNote);
                            txt.append("\n");
                        }
                    }
                }
            }

            txt.append("=============================");
            txt.append("\n");
            // The totals use the same 0.0001 rules as the paged receipt. Each label is followed by
            // exactly one space and the value, with no right alignment.
            if (!((Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001)
                    && (Math.abs(sales.getTax()) < 0.0001)
                    && (Math.abs(sales.getServiceCharge()) < 0.0001))) {
                String lbl = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + app.getAmountFormat().format(this.sales.getGrossAmount()));
                txt.append("\n");
            }
            if (!(Math.abs(sales.getDiscountAllItem()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + "(" + app.getAmountFormat().format(this.sales.getDiscountAllItem()) + ")");
                txt.append("\n");
            }
            if (!(Math.abs(sales.getDiscTotal()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + "(" + app.getAmountFormat().format(this.sales.getDiscTotal()) + ")");
                txt.append("\n");
            }
            if (!(Math.abs(sales.getDiscountAmountPoint()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_discount_poin) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + "(" + app.getAmountFormat().format(this.sales.getDiscountAmountPoint()) + ")");
                txt.append("\n");
            }
            if (!(Math.abs(sales.getServiceCharge()) < 0.0001)) {
                String lbl = app.getDeviceStore().getServiceChargeText() + ": ";
                txt.append(lbl + this.repeat(" ", 1) + app.getAmountFormat().format(this.sales.getServiceCharge()));
                txt.append("\n");
            }
            if (!(Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                txt.append(lbl + this.repeat(" ", 1) +
                        app.getAmountFormat().format(this.sales.getTax() + this.sales.getServiceChargeTax()));
                txt.append("\n");
            }
            // The total amount prints on every receipt, currency code first.
            String lbl = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            txt.append(lbl + this.repeat(" ", 1) + app.getCurrencyCode() + " " +
                    app.getAmountFormat().format(this.sales.getTotalAmount()));
            txt.append("\n");

            String lblQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            txt.append(lblQty + this.repeat(" ", 1) + app.getQuantityFormat().format(this.sales.getTotalQuantity()));
            txt.append("\n");

            // Same branch order and type strings as the paged receipt; every payment row ends with
            // a newline.
            Payment pay = this.sales.getPayment();
            if ("T".equals(this.payMethod.getType())) {
                String paid = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ";
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(pay.getPaid());
                // Types "T" and "C" put a single space between label and amount, and keep one line
                // when the result is at most 32 characters.
                String space = this.repeat(" ", 1);
                if ((paid + space + amount).length() <= 32) {
                    txt.append(paid);
                    txt.append(space);
                    txt.append(amount);
                    txt.append("\n");
                } else {
                    // Otherwise the label takes a line and the amount is right-aligned on the
                    // next: an amount text of 10 characters gets 22 spaces before it.
                    txt.append(paid);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - amount.length()));
                    txt.append(amount);
                    txt.append("\n");
                }

                if (!(Math.abs(pay.getChanges()) < 0.0001)) {
                    // Change is printed as label, one space and the currency-prefixed amount, with
                    // no 32-column check.
                    String change = app.getResources().getString(R.string.text_receipt_change) + ": ";
                    String changeAmount = app.getCurrencyCode() + " " +
                            app.getAmountFormat().format(pay.getChanges());
                    txt.append(change + this.repeat(" ", 1) + changeAmount);
                    txt.append("\n");
                }
            } else if ("C".equals(this.payMethod.getType())) {
                String paid = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ";
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(pay.getPaid());
                String space = this.repeat(" ", 1);
                if ((paid + space + amount).length() <= 32) {
                    txt.append(paid);
                    txt.append(space);
                    txt.append(amount);
                    txt.append("\n");
                } else {
                    txt.append(paid);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - amount.length()));
                    txt.append(amount);
                    txt.append("\n");
                }

                String cardHolder = app.getResources().getString(R.string.text_receipt_cardholder) + ": ";
                String payCardName = pay.getCardname();
                txt.append(cardHolder + this.repeat(" ", 1) +
                        payCardName
                );
                txt.append("\n");

                String txtCardNo = app.getResources().getString(R.string.text_receipt_cardno) + ": ";
                // Card number masking matches the paged receipt: at most the first four
                // characters, then the fixed mask.
                int lenCardNo = (pay.getCardno().length() < 4) ? pay.getCardno().length() : 4;
                String payCardNo = pay.getCardno().substring(0, lenCardNo) + "-xxxx-xxxx-xxxx";
                txt.append(txtCardNo + this.repeat(" ", 1) +
                        payCardNo
                );
                txt.append("\n");
            } else if ("E".equals(this.payMethod.getType())) {
                String paid = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ";
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(pay.getPaid());
                // Types "E", "CR" and "Q" pad the gap so label and amount fill exactly 32 columns
                // when they fit: a 20-character label and a 10-character amount get 2 spaces. If
                // together they are exactly 32, they print touching. If they exceed 32, repeat
                // returns "", the length test fails and the two-line form is used.
                String space = this.repeat(" ", (32 - paid.length() - amount.length()));
                if ((paid + space + amount).length() <= 32) {
                    txt.append(paid);
                    txt.append(space);
                    txt.append(amount);
                    txt.append("\n");
                } else {
                    txt.append(paid);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - amount.length()));
                    txt.append(amount);
                    txt.append("\n");
                }
            } else if ("CR".equals(this.payMethod.getType())) {
                String dueDate = app.getResources().getString(R.string.form_text_paycr_duedate) + ": ";
                String dateDueDate = app.getDateFormat().format(pay.getDueDate());
                // The due-date row pads to 32 columns with no two-line fallback. If label and date
                // exceed 32, no spaces are added and the row is longer than 32.
                txt.append(dueDate + this.repeat(" ", (32 - dueDate.length() - dateDueDate.length())) +
                        dateDueDate);
                txt.append("\n");

                String paid = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ";
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(pay.getPaid());
                String space = this.repeat(" ", (32 - paid.length() - amount.length()));
                if ((paid + space + amount).length() <= 32) {
                    txt.append(paid);
                    txt.append(space);
                    txt.append(amount);
                    txt.append("\n");
                } else {
                    txt.append(paid);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - amount.length()));
                    txt.append(amount);
                    txt.append("\n");
                }
            } else if ("Q".equals(this.payMethod.getType())) {
                String paid = app.getResources().getString(R.string.text_receipt_payment, this.payMethod.getName()) + " : ";
                String amount = app.getCurrencyCode() + " " + app.getAmountFormat().format(pay.getPaid());
                String space = this.repeat(" ", (32 - paid.length() - amount.length()));
                if ((paid + space + amount).length() <= 32) {
                    txt.append(paid);
                    txt.append(space);
                    txt.append(amount);
                    txt.append("\n");
                } else {
                    txt.append(paid);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - amount.length()));
                    txt.append(amount);
                    txt.append("\n");
                }
            }

            // Point lines are preceded by an empty line and appear only for non-zero values.
            if (sales.getEarningPoint() != 0) {
                txt.append("\n");
                String lblEarn = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
                String earn = String.valueOf(sales.getEarningPoint());
                txt.append(lblEarn + this.repeat(" ", 1) +
                        earn
                );
                txt.append("\n");
            }

            if (sales.getDiscountPoint() != 0) {
                txt.append("\n");
                String lblRedeem = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
                String redeem = String.valueOf(sales.getDiscountPoint());
                txt.append(lblRedeem + this.repeat(" ", 1) +
                        redeem
                );
                txt.append("\n");
            }

            // After an empty line, the footer is appended as stored, keeping its own line breaks,
            // whereas the paged forms split it into lines.
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }

            txt.append("\n");
        } catch (EposException e) {
            // The EposException's stack trace goes to the standard error stream, and the partial
            // text is returned.
            e.printStackTrace();
        }
        return txt.toString();
    }

    /**
     * Builds the goods-issue slip as 32-column plain text. It prints the optional header title,
     * slip name, store with optional address and tax id, date and number. Each line gets a padded
     * code/quantity row, the description wrapped at 32 and any note. It ends with the
     * right-aligned total quantity and the footer.
     */
    public String goodIssuePlainText() {
        StringBuffer txt = new StringBuffer();
        try {
            txt.append("\n");
            if (!"".equals(app.getPrintHeaderTitle())) {
                txt.append(app.getPrintHeaderTitle());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_printissue_name));
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (app.getPrintStoreTax()) {
                txt.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                txt.append("\n");
            }
            // The date label reuses the issue-date string, as do all the inventory slips.
            txt.append(app.getResources().getString(R.string.text_printissue_date) + ": " + app.getDateFormat().format(this.goodIssue.getDocDate()));
            txt.append("\n");
            txt.append("No : " + this.goodIssue.getDocNum());
            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");

            // Per line: padded code/quantity row, description wrapped at 32, optional note.
            for (GoodIssue.Line arg : this.goodIssue.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                // Pads so code and quantity span 32 columns: code "A-100" (5) and " (box) 3" (8)
                // get 19 spaces. If the pair is longer than 32, repeat yields "" and the two are
                // joined directly.
                String space = this.repeat(" ", (32 - itemCode.length() - qty.length()));
                txt.append(itemCode + space + qty);

                txt.append("\n");
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }

                // Stricter than the paged slip: a note made only of whitespace is skipped here.
                if ((arg.getNote() != null) && (!arg.getNote().isEmpty()) && (!arg.getNote().trim().isEmpty()) && (!arg.getNote().trim().equals(""))) {
                    // The label has no newline, so the first note chunk continues on the same
                    // line: "note : " followed by up to 32 characters.
                    txt.append("note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 32) {
                            txtNote = note.substring(0, 32);
                            note = note.substring(32);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        txt.append(txtNote);
                        txt.append("\n");
                    }
                }
            }

            txt.append("=============================");
            txt.append("\n");
            String lblTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = app.getQuantityFormat().format(this.goodIssue.getTotalQuantity());
            // Total quantity is right-aligned to 32 columns: a 16-character label and "12" get 14
            // spaces.
            txt.append(lblTotalQty + this.repeat(" ", (32 - lblTotalQty.length() - totalQty.length())) + totalQty);
            txt.append("\n");
            // An empty line separates the total from the optional footer.
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }

            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }

        return txt.toString();
    }

    /**
     * Goods-receipt counterpart of goodIssuePlainText. It uses the receipt title and goodReceipt's
     * data, with the same layout and padding rules.
     */
    public String goodReceiptPlainText() {
        StringBuffer txt = new StringBuffer();
        try {

            txt.append("\n");
            if (!"".equals(app.getPrintHeaderTitle())) {
                txt.append(app.getPrintHeaderTitle());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_printgoodreceipt_name));
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (app.getPrintStoreTax()) {
                txt.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_printissue_date) + ": " + app.getDateFormat().format(this.goodReceipt.getDocDate()));
            txt.append("\n");
            txt.append("No : " + this.goodReceipt.getDocNum());
            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");

            for (GoodReceipt.Line arg : this.goodReceipt.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                String space = this.repeat(" ", (32 - itemCode.length() - qty.length()));
                txt.append(itemCode + space + qty);

                txt.append("\n");
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }

                if ((arg.getNote() != null) && (!arg.getNote().isEmpty()) && (!arg.getNote().trim().isEmpty()) && (!arg.getNote().trim().equals(""))) {
                    txt.append("note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 32) {
                            txtNote = note.substring(0, 32);
                            note = note.substring(32);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        txt.append(txtNote);
                        txt.append("\n");
                    }
                }
            }

            txt.append("=============================");
            txt.append("\n");
            String lblTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = app.getQuantityFormat().format(this.goodReceipt.getTotalQuantity());
            txt.append(lblTotalQty + this.repeat(" ", (32 - lblTotalQty.length() - totalQty.length())) + totalQty);

            txt.append("\n");
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }

            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }

        return txt.toString();
    }

    /**
     * Stock-request plain text is shorter than the other slips: it has no leading newline, header
     * title, store address, tax id or footer. It ends with three newlines after the total.
     */
    public String stockRequestPlainText() {
        StringBuffer txt = new StringBuffer();
        try {
            txt.append(app.getResources().getString(R.string.text_printstockrequest_name));
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");
            txt.append(app.getResources().getString(R.string.text_printissue_date) + ": " + app.getDateFormat().format(this.stockRequest.getDocDate()));
            txt.append("\n");
            txt.append("No : " + this.stockRequest.getDocNum());
            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");

            for (StockRequest.Line arg : this.stockRequest.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                String space = this.repeat(" ", (32 - itemCode.length() - qty.length()));
                txt.append(itemCode + space + qty);

                txt.append("\n");
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }

                // Same whitespace-only note rule as the goods slips.
                if ((arg.getNote() != null) && (!arg.getNote().isEmpty()) && (!arg.getNote().trim().isEmpty()) && (!arg.getNote().trim().equals(""))) {
                    txt.append("note : ");
                    String note = arg.getNote();
                    String txtNote;

                    while (note.length() > 0) {
                        if (note.length() > 32) {
                            txtNote = note.substring(0, 32);
                            note = note.substring(32);
                        } else {
                            txtNote = note;
                            note = "";
                        }
                        txt.append(txtNote);
                        txt.append("\n");
                    }
                }
            }

            txt.append("=============================");
            txt.append("\n");
            String lblTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = app.getQuantityFormat().format(this.stockRequest.getTotalQuantity());
            txt.append(lblTotalQty + this.repeat(" ", (32 - lblTotalQty.length() - totalQty.length())) + totalQty);

            txt.append("\n");
            txt.append("\n");
            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }

        return txt.toString();
    }

    /**
     * Builds the sales-order receipt as plain text: order title and blank line, store header,
     * date, optional print time, order number, salesman and customer. Then come the priced lines,
     * the totals and the footer. It prints no payment rows or points.
     */
    public String salesOrderPlainText() {
        StringBuffer txt = new StringBuffer();
        try {
            txt.append("\n");
            txt.append(app.getResources().getString(R.string.text_receipt_order));
            txt.append("\n");
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            txt.append(app.getResources().getString(R.string.text_receipt_date) + ": " + app.getDateFormat().format(this.salesOrder.getDocDate()));
            txt.append("\n");
            // The print time comes from new Date() when the printed-date setting is on.
            if (app.getPrintedDate()) {
                txt.append(app.getResources().getString(R.string.text_receipt_transaction) + ": " + app.getDateTimeFormat().format(new Date()));
                txt.append("\n");
            }

            txt.append(app.getResources().getString(R.string.text_receipt_sales_order_no) + ": " + this.salesOrder.getDocNum());
            txt.append("\n");

            if (app.getPrintUserLogin() && (this.getUser() != null)) {
                txt.append(app.getResources().getString(R.string.text_receipt_salesman) + ": " + this.getUser().getFullName());
                txt.append("\n");
            }

            // Customer block with its optional address, one part per line.
            if (this.salesOrder.getPartner() != null) {
                txt.append(app.getResources().getString(R.string.text_receipt_customer) + ": " + this.salesOrder.getPartner().getName());

                txt.append("\n");
                if (app.getPrintCustomerAddress()) {
                    if (salesOrder.getPartner().getAddress() != null && !salesOrder.getPartner().getAddress().isEmpty()) {
                        txt.append(this.salesOrder.getPartner().getAddress());
                        txt.append("\n");
                    }
                    if (salesOrder.getPartner().getCity() != null && !salesOrder.getPartner().getCity().isEmpty()) {
                        txt.append(this.salesOrder.getPartner().getCity());
                        txt.append("\n");
                    }
                    if (salesOrder.getPartner().getState() != null && !salesOrder.getPartner().getState().isEmpty()) {
                        txt.append(this.salesOrder.getPartner().getState());
                        txt.append("\n");
                    }
                    if (salesOrder.getPartner().getCountry() != null && !salesOrder.getPartner().getCountry().isEmpty()) {
                        txt.append(this.salesOrder.getPartner().getCountry());
                        txt.append("\n");
                    }
                    if (salesOrder.getPartner().getPostal() != null && !salesOrder.getPartner().getPostal().isEmpty()) {
                        txt.append(this.salesOrder.getPartner().getPostal());
                        txt.append("\n");
                    }
                }

            }
            txt.append("=============================");
            txt.append("\n");

            // Order line layout: optional item code, description wrapped at 32, quantity x price
            // row, discount, tax, team and notes.
            for (SalesOrderLine arg : this.salesOrder.getLines()) {
                if (app.getPrintItemCode()) {
                    txt.append(arg.getArticle().getItemCode());
                    txt.append("\n");
                }
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }
                // Same 32-column fitting as the sales receipt: one line when at least one space
                // fits, otherwise the gross amount moves to its own right-aligned line.
                String qtyPrice = "  " + app.getQuantityFormat().format(arg.getQuantity()) + " " +
                        arg.getArticle().getUom() + " x " + app.getAmountFormat().format(arg.getPrice());
                String gamount = app.getAmountFormat().format(arg.getGrossAmount());
                int len = 32 - qtyPrice.length() - gamount.length();
                String space = this.repeat(" ", len);

                if (((qtyPrice + space + gamount).length() <= 32) && (len > 0)) {
                    txt.append(qtyPrice);
                    txt.append(space);
                    txt.append(gamount);
                    txt.append("\n");
                } else {
                    txt.append(qtyPrice);
                    txt.append("\n");
                    txt.append(this.repeat(" ", 32 - gamount.length()));
                    txt.append(gamount);
                    txt.append("\n");
                }
                if (arg.getDiscount() != 0) {
                    txt.append(app.getResources().getString(R.string.text_receipt_discount) + " (" +
                            app.getAmountFormat().format(arg.getDiscount()) + ")");
                    txt.append("\n");
                }
                // Here the line tax prints whenever it is not exactly zero, while the paged order
                // also checks the tax-per-item setting.
                if (arg.getTax() != 0) {
                    txt.append(app.getResources().getString(R.string.text_receipt_tax) + ": " +
                            app.getAmountFormat().format(arg.getTax()));
                    txt.append("\n");
                }
                if (app.getPrintSalesTeam()) {
                    if (arg.getTeam1() != null) {
                        if (!arg.getTeam1().getFullName().trim().isEmpty()) {
                            txt.append(app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getFullName()));
                            txt.append("\n");
                        } else {
                            txt.append(app.getResources().getString(R.string.text_print_team1, arg.getTeam1().getEmail()));
                            txt.append("\n");
                        }
                    }

                    if (arg.getTeam2() != null) {
                        if (!arg.getTeam2().getFullName().trim().isEmpty()) {
                            txt.append(app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getFullName()));
                            txt.append("\n");
                        } else {
                            txt.append(app.getResources().getString(R.string.text_print_team2, arg.getTeam2().getEmail()));
                            txt.append("\n");
                        }
                    }
                }
                if (app.getPrintNote() && (arg.getNote() != null) && (!arg.getNote().isEmpty())) {

                    String[] arrNote = ("*) " + arg.getNote()).split("\n");
                    String note;
                    String txtNote;

                    for (String text : arrNote) {
                        note = text;
                        while (!note.isEmpty()) {
                            if (note.length() > 40) {
                                txtNote = note.substring(0, 40);
                                note = note.substring(40);
                            } else {
                                txtNote = note;
                                note = "";
                            }
                            txt.append(txtNote);
                            txt.append("\n");
                        }
                    }
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (!((Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
                    && (Math.abs(salesOrder.getTax()) < 0.0001)
                    && (Math.abs(salesOrder.getServiceCharge()) < 0.0001))) {
                String lbl = app.getResources().getString(R.string.text_receipt_grossamount) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + app.getAmountFormat().format(this.salesOrder.getGrossAmount()));
                txt.append("\n");
            }
            if (!(Math.abs(salesOrder.getDiscountAllItem()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_discount) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + "(" + app.getAmountFormat().format(this.salesOrder.getDiscountAllItem()) + ")");
                txt.append("\n");
            }
            if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_discount_total) + ": ";
                txt.append(lbl + this.repeat(" ", 1) + "(" + app.getAmountFormat().format(this.salesOrder.getDiscTotal()) + ")");
                txt.append("\n");
            }
            if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                // The label comes from the order's getWhs(), as in the paged order.
                String lbl = salesOrder.getWhs().getServiceChargeText() + ": ";
                txt.append(lbl + this.repeat(" ", 1) + app.getAmountFormat().format(this.salesOrder.getServiceCharge()));
                txt.append("\n");
            }
            if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                String lbl = app.getResources().getString(R.string.text_receipt_tax) + ": ";
                txt.append(lbl + this.repeat(" ", 1) +
                        app.getAmountFormat().format(this.salesOrder.getTax() + this.salesOrder.getServiceChargeTax()));
                txt.append("\n");
            }
            String lbl = app.getResources().getString(R.string.text_receipt_totalamount) + ": ";
            txt.append(lbl + this.repeat(" ", 1) + app.getCurrencyCode() + " " +
                    app.getAmountFormat().format(this.salesOrder.getTotalAmount()));
            txt.append("\n");

            String lblQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            txt.append(lblQty + this.repeat(" ", 1) + app.getQuantityFormat().format(this.salesOrder.getTotalQuantity()));
            txt.append("\n");

            // An empty line comes before the footer, which is appended as stored.
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }
            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }

        return txt.toString();
    }

    /**
     * Builds the transfer-in slip as plain text. It prints the header title, slip name, store
     * details and tax id, then date, number and source store. Then come code/quantity rows and
     * 32-character description lines without notes, the right-aligned total and the footer.
     */
    public String transferInPlainText() {
        StringBuffer txt = new StringBuffer();
        try {
            txt.append("\n");
            if (!"".equals(app.getPrintHeaderTitle())) {
                txt.append(app.getPrintHeaderTitle());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.transfer_in_print_name));
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (app.getPrintStoreTax()) {
                txt.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_printissue_date) + ": " + app.getDateFormat().format(this.transferIn.getDocDate()));
            txt.append("\n");
            txt.append("No : " + this.transferIn.getDocNum());
            txt.append("\n");
            // The source store is read without a null check, and only EposException is caught, so
            // a transfer-in must carry a source store.
            txt.append(app.getResources().getString(R.string.transfer_in_print_store_source) + " : " + this.transferIn.getSourceStore().getName());
            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");

            for (TransferInLine arg : this.transferIn.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                String space = this.repeat(" ", (32 - itemCode.length() - qty.length()));
                txt.append(itemCode + space + qty);

                txt.append("\n");
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }
            }
            txt.append("=============================");
            txt.append("\n");
            // Total quantity is right-aligned to 32 columns, as on the other plain slips.
            String lblTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = app.getQuantityFormat().format(this.transferIn.getTotalQuantity());
            txt.append(lblTotalQty + this.repeat(" ", (32 - lblTotalQty.length() - totalQty.length())) + totalQty);

            txt.append("\n");
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }
            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }
        return txt.toString();
    }

    /**
     * Transfer-out counterpart: same layout, with the destination store in place of the source
     * store.
     */
    public String transferOutPlainText() {
        StringBuffer txt = new StringBuffer();
        try {
            txt.append("\n");
            if (!"".equals(app.getPrintHeaderTitle())) {
                txt.append(app.getPrintHeaderTitle());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.transfer_out_print_name));
            txt.append("\n");
            txt.append(app.getStoreName());

            txt.append("\n");
            if (app.getPrintStoreAddress()) {
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    txt.append(app.getStoreStreet());
                    txt.append("\n");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    txt.append(app.getStoreCity());
                    txt.append("\n");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    txt.append(app.getStoreState());
                    txt.append("\n");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    txt.append(app.getStoreCountry());
                    txt.append("\n");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    txt.append(app.getStorePhone());
                    txt.append("\n");
                }
            }

            txt.append("=============================");
            txt.append("\n");
            if (app.getPrintStoreTax()) {
                txt.append(app.getResources().getString(R.string.text_receipt_tax_id) + ": " + app.getStoreTax());
                txt.append("\n");
            }
            txt.append(app.getResources().getString(R.string.text_printissue_date) + ": " + app.getDateFormat().format(this.transferOut.getDocDate()));
            txt.append("\n");
            txt.append("No : " + this.transferOut.getDocNum());
            txt.append("\n");
            // The transfer must have a destination store, because it is read without a null check
            // and only EposException is caught.
            txt.append(app.getResources().getString(R.string.transfer_out_print_store_dest) + " : " + this.transferOut.getDestinationStore().getName());
            txt.append("\n");
            txt.append("=============================");
            txt.append("\n");

            for (TransferOutLine arg : this.transferOut.getLines()) {
                String itemCode = arg.getArticle().getItemCode();
                String qty = ((arg.getArticle().getUom().isEmpty()) ? "" : " (" + arg.getArticle().getUom() + ") ") +
                        app.getQuantityFormat().format(arg.getQuantity());
                String space = this.repeat(" ", (32 - itemCode.length() - qty.length()));
                txt.append(itemCode + space + qty);

                txt.append("\n");
                String itemName = arg.getArticle().getDescription();
                String txtDescription;
                while (itemName.length() > 0) {
                    if (itemName.length() > 32) {
                        txtDescription = itemName.substring(0, 32);
                        itemName = itemName.substring(32);
                    } else {
                        txtDescription = itemName;
                        itemName = "";
                    }
                    txt.append(txtDescription);
                    txt.append("\n");
                }
            }
            txt.append("=============================");
            txt.append("\n");
            String lblTotalQty = app.getResources().getString(R.string.text_receipt_totalquantity) + ": ";
            String totalQty = app.getQuantityFormat().format(this.transferOut.getTotalQuantity());
            txt.append(lblTotalQty + this.repeat(" ", (32 - lblTotalQty.length() - totalQty.length())) + totalQty);

            txt.append("\n");
            txt.append("\n");
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                txt.append(app.getReceiptFooter());
            }
            txt.append("\n");
        } catch (EposException e) {
            e.printStackTrace();
        }
        return txt.toString();
    }

    /**
     * Concatenates times copies of s: repeat(" ", 3) gives three spaces. A times of zero or less
     * returns "", so an overfull row simply gets no padding.
     */
    public String repeat(String s, int times) {
        StringBuffer sb = new StringBuffer();
        for (int i = 1; i <= times; i++) {
            sb.append(s);
        }
        return sb.toString();
    }

    /**
     * Goods-issue constructor, for goodIssueText and goodIssuePlainText; no context is kept.
     */
    public ReceiptPrinter2(GoodIssue goodIssue, iReapApplication app) {
        this.goodIssue = goodIssue;
        this.app = app;
    }

    /**
     * Goods-receipt constructor, for goodReceiptText and goodReceiptPlainText.
     */
    public ReceiptPrinter2(GoodReceipt goodReceipt, iReapApplication app) {
        this.goodReceipt = goodReceipt;
        this.app = app;
    }

    /**
     * Transfer-out constructor, for transferOutText and transferOutPlainText.
     */
    public ReceiptPrinter2(TransferOut transferOut, iReapApplication app) {
        this.transferOut = transferOut;
        this.app = app;
    }

    /**
     * Transfer-in constructor, for transferInText and transferInPlainText.
     */
    public ReceiptPrinter2(TransferIn transferIn, iReapApplication app) {
        this.transferIn = transferIn;
        this.app = app;
    }

    /**
     * Stock-request constructor, for stockRequestText and stockRequestPlainText.
     */
    public ReceiptPrinter2(StockRequest stockRequest, iReapApplication app) {
        this.stockRequest = stockRequest;
        this.app = app;
    }

    /**
     * Sales-order constructor, for salesOrderText and salesOrderPlainText. setUser adds the
     * salesman line; setPayMethod is not needed.
     */
    public ReceiptPrinter2(SalesOrder salesOrder, iReapApplication app, Context context) {
        this.salesOrder = salesOrder;
        this.app = app;
        this.context = context;
    }

    /**
     * Returns the user from setUser, or null if none was set; the header code checks for null
     * before using it.
     */
    public User getUser() {
        return user;
    }

    /**
     * Sets the user whose full name prints as cashier or salesman when the user-login setting is
     * on.
     */
    public void setUser(User user) {
        this.user = user;
    }

    /**
     * Sets the payment method whose getType() picks the payment rows of both sales receipts; it
     * must be set before they run.
     */
    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }
}
