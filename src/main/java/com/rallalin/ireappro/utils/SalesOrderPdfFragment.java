/*
 * Builds a sales order as an A4 PDF in the app's cache directory, on a background AsyncTask owned
 * by a Fragment that keeps itself across activity re-creation. The host activity must implement
 * SalesOrderPdfListener. onAttach and onDetach keep the listener pointing at whichever activity is
 * attached, and the task reports through it when it starts, the finished File, or an error
 * message. startGeneration accepts one request at a time, guarded by the state field, which the
 * task's onPostExecute sets back to idle. Print options and number and date formats come from the
 * application object stored in onCreate.
 */
package com.rallalin.ireappro.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.User;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * A headless Fragment that generates the "Sales Order PDF"
 */
public class SalesOrderPdfFragment extends Fragment {

    // Fonts (style 1 = bold, 0 = normal)
    private static final Font fontTitle = new Font(Font.TIMES_ROMAN, 16, Font.BOLD);
    /**
     * Shared, immutable styles reused by every generated document. Sizes are in points: 14 for
     * names and table headers, 12 for body and labels, 10 for address lines.
     */
    private static final Font fontSmall = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font fontBody = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font fontHeader = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font fontStoreName = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font fontStoreAddress = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font fontPartnerName = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font fontPartnerAddress = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font fontLabel = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font fontFooter = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);

    /**
     * Reference to the task most recently started by startGeneration. A new task replaces it only
     * while state is idle.
     */
    private PdfGenerateTask pdfTask;
    /**
     * Receives the task's callbacks. It is set in onAttach and nulled in onDetach, so callbacks
     * that arrive between the two are dropped rather than sent to a destroyed activity.
     */
    private SalesOrderPdfListener listener;     // Callback
    /**
     * Application object read in onCreate. The background task reads settings, formatters,
     * warehouse and store data from it, so generation depends on onCreate having run.
     */
    private iReapApplication app;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment by
     * reflection.
     */
    public SalesOrderPdfFragment () {
        super();
    }

    // Constant
    public final int STATE_RUNNING = 0;
    public final int STATE_IDLE = 1;

    // State variable
    private boolean running = false;
    /**
     * Set to STATE_RUNNING by startGeneration after execute and back to STATE_IDLE in
     * onPostExecute. It is the only guard against starting a second task.
     */
    private int state = STATE_IDLE;

    // Callback Interface for the hosting Activity
    public interface SalesOrderPdfListener {
        /**
         * Called on the main thread from onPostExecute with the generated file in the cache
         * directory, named after the order's document number.
         */
        public void onPdfReady (File file);
        /**
         * Called from onPreExecute, on the thread that called startGeneration, before any
         * background work begins.
         */
        public void onPdfStarted ();
        /**
         * Called when doInBackground returned null. The message starts with either "Error Creating
         * Pdf" or "Error While Closing pdfWriter".
         */
        public void onPdfError (String message);
    }

    /**
     * Re-runs each time the retained fragment joins a new activity instance, for example after
     * rotation, so the callback follows the live activity. A host that does not implement
     * SalesOrderPdfListener fails here with a ClassCastException.
     */
    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        listener = (SalesOrderPdfListener) activity;
    }

    /**
     * setRetainInstance keeps this instance, and therefore the running AsyncTask and its state,
     * alive when the activity is destroyed and re-created. Because onCreate is not called again
     * for a retained fragment, app is read only once.
     */
    @Override
    public void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
    }

    /**
     * Clearing the listener keeps the retained fragment from holding the old activity.
     * onPreExecute and onPostExecute check for null and skip notification while detached.
     */
    @Override
    public void onDetach () {
        super.onDetach();
        listener = null;
    }

    /**
     * Returns true if a task was started and false if one is already running, in which case the
     * arguments are ignored. The task keeps the given context for resources, the cache directory
     * and an error toast. logo must be non-null; pass an empty string for no logo.
     */
    public boolean startGeneration (SalesOrder order, Context context, User salesman, String logo) {
        // If current task is on the IDLE State
        if (state == STATE_IDLE) {
            // Create task
            pdfTask = new PdfGenerateTask(context, salesman, logo);
            // Run
            pdfTask.execute(order);
            // Set after execute returns. AsyncTask runs onPreExecute synchronously inside execute,
            // so running is already true at this point, and both flags mark the task busy before
            // this method returns.
            state = STATE_RUNNING;
            return true;
        }
        // Else
        else {
            return false;
        }
    }

    /**
     * Takes one SalesOrder as input, declares ProgressMessage as its progress type, and returns
     * the written PDF File, or null on failure. The cause of a failure is carried in errorMessage
     * rather than in the result.
     */
    private class PdfGenerateTask extends AsyncTask<SalesOrder, ProgressMessage, File> {
        private final Context context;
        private final User salesman;
        private final String logoPath;
        /**
         * Written only in doInBackground's failure paths and read in onPostExecute to build the
         * onPdfError message. It stays null when the task succeeds.
         */
        private String errorMessage;

        // Constructor
        public PdfGenerateTask (Context context, User salesman, String logo) {
            this.context = context;
            this.salesman = salesman;
            this.logoPath = logo;
        }

        /**
         * Runs on the calling thread before doInBackground. It signals the listener and sets the
         * running flag that isRunning reports.
         */
        @Override
        protected void onPreExecute() {
            // Notify Listener
            if (listener != null) {
                listener.onPdfStarted();
            }
            // Mark someone is running
            running = true;
        }

        // Perform the PDF Creation
        @Override
        protected File doInBackground(SalesOrder... params) {
            // Grab the first parameter
            SalesOrder salesOrder = params[0];
            // Only params[0] is used. The document is laid out top to bottom: logo and document
            // number/date, store and partner blocks, print date and salesman, the item table,
            // totals, and an optional footer. Every step throws into the single catch below, which
            // turns any failure into a null result.
            File pdf;
            FileOutputStream pdfOut = null;

            try {
                // If getDocNum returns null, string concatenation yields the file name "null.pdf".
                // Orders that share a document number write to the same cache file, and
                // FileOutputStream truncates the earlier one.
                String documentNo = salesOrder.getDocNum();
                String fileName = documentNo + ".pdf";

                pdf = new File(context.getCacheDir() + File.separator  + fileName);

                Document iTextDocument = new Document();
                // Margins in points, in the order left, right, top, bottom: 24 on each side and 32
                // at top and bottom of the A4 page.
                iTextDocument.setMargins(24, 24, 32, 32);
                iTextDocument.setPageSize(PageSize.A4);

                // Create PDF
                pdfOut = new FileOutputStream(pdf);
                // The writer must be bound to the document before open(). The page event
                // registered next is called by iText as each page is completed.
                PdfWriter pdfWriter = PdfWriter.getInstance(iTextDocument, pdfOut);
                pdfWriter.setFullCompression();
                pdfWriter.setPageEvent(new PageFooterEvent(context));
                iTextDocument.open();
                // Metadata
                iTextDocument.addCreationDate();
                // getLoggedInUser() must be non-null. Otherwise the exception is caught below and
                // the task returns null.
                iTextDocument.addAuthor(app.getLoggedInUser().getFullName());
                iTextDocument.addCreator(app.getLoggedInUser().getFullName());
                // The header entry's name is a localized string resource and its value is the
                // store name held by the application object.
                iTextDocument.addHeader(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
                iTextDocument.addTitle(documentNo);
                // TABLE 1 : Document Header
                // - Logo
                PdfPTable pdfTable1 = new PdfPTable(2);
                pdfTable1.setWidthPercentage(100);
                // Equal weights, so the logo column and the document-info column each take half of
                // the page width.
                float headerTable1Width[] = { 2.5f, 2.5f };
                pdfTable1.setWidths(headerTable1Width);
                pdfTable1.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable1.getDefaultCell().setVerticalAlignment(1);
                pdfTable1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                PdfPCell docHeaderCell;
                // A null logoPath throws here and ends in the catch with a null result. Both an
                // empty path and a path to a missing file fall back to a blank cell, so the
                // two-column row stays complete.
                if (!(logoPath.isEmpty())) {
                    File temp = new File(logoPath);
                    if (temp.exists()) {
                        Image logo = Image.getInstance(logoPath);
                        logo.scalePercent(80);
                        // scaleToFit sets the final size after scalePercent. The image is shrunk
                        // or grown to fit within 105 by 55 points with its aspect ratio kept, so a
                        // 400 by 100 image ends up 105 by about 26 points.
                        logo.scaleToFit(105, 55);
                        docHeaderCell = new PdfPCell(logo);
                        docHeaderCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        docHeaderCell.setVerticalAlignment(Element.ALIGN_TOP);
                        docHeaderCell.setUseAscender(true);
                    }
                    else {
                        Phrase docHeaderLeft = new Phrase(" ", fontLabel);
                        docHeaderCell = new PdfPCell(docHeaderLeft);
                    }
                }
                else {
                    Phrase docHeaderLeft = new Phrase(" ", fontLabel);
                    docHeaderCell = new PdfPCell(docHeaderLeft);
                }
                // Applied after the branch so that the image cell and the blank fallback both lose
                // their border. An explicit PdfPCell does not take the table's default-cell
                // border.
                docHeaderCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1.addCell(docHeaderCell);
                // Inside TABLE 1 (Col 2) : Document Info
                // TABLE 1.1
                PdfPTable pdfTable1_1 = new PdfPTable(3);
                pdfTable1_1.setWidthPercentage(100);
                // Label, colon and value weights of 3, 0.5 and 2.5 out of 6 give about 50%, 8% and
                // 42% of the right-hand half of the header.
                float headerTable1_1Width[] = { 3, 0.5f, 2.5f };
                pdfTable1_1.setWidths(headerTable1_1Width);
                pdfTable1_1.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.getDefaultCell().setVerticalAlignment(1);
                pdfTable1_1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                // Row 1
                Phrase docInfoLabel1Value1 = new Phrase(context.getResources().getString(R.string.share_pdf_body_document_no), fontLabel);
                // Each info row is a label, colon, value triple. The label and value get 2-point
                // padding on all sides; the colon gets 2 points above and below and only 1 point
                // left and right so it sits tight between them.
                PdfPCell docInfoCell = new PdfPCell(docInfoLabel1Value1);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPadding(2);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);
                Phrase docInfoLabel1Value2 = new Phrase(":", fontLabel);
                docInfoCell = new PdfPCell(docInfoLabel1Value2);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPaddingBottom(2);
                docInfoCell.setPaddingTop(2);
                docInfoCell.setPaddingRight(1);
                docInfoCell.setPaddingLeft(1);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);
                // Reads getDocNum again rather than reusing documentNo. Both calls give the same
                // text that names the file.
                Phrase docInfoLabel1Value3 = new Phrase(salesOrder.getDocNum(), fontLabel);
                docInfoCell = new PdfPCell(docInfoLabel1Value3);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPadding(2);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);

                // Row 2
                Phrase docInfoLabel2Value1 = new Phrase(context.getResources().getString(R.string.share_pdf_body_document_date), fontLabel);
                docInfoCell = new PdfPCell(docInfoLabel2Value1);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPadding(2);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);
                Phrase docInfoLabel2Value2 = new Phrase(":", fontLabel);
                docInfoCell = new PdfPCell(docInfoLabel2Value2);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPaddingBottom(2);
                docInfoCell.setPaddingTop(2);
                docInfoCell.setPaddingRight(1);
                docInfoCell.setPaddingLeft(1);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);
                // The order's own document date, formatted with the app-wide date format. This is
                // separate from the print date further down, which uses the current time.
                Phrase docInfoLabel2Value3 = new Phrase(app.getDateFormat().format(salesOrder.getDocDate()), fontLabel);
                docInfoCell = new PdfPCell(docInfoLabel2Value3);
                docInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                docInfoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                docInfoCell.setPadding(2);
                docInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable1_1.addCell(docInfoCell);

                // TABLE1.1 -- END
                pdfTable1.addCell(pdfTable1_1);
                iTextDocument.add(pdfTable1);

                // Newline
                iTextDocument.add(new Paragraph(" "));
                iTextDocument.add(new Paragraph(" "));

                // TABLE 2 : Document Details
                // - Whs
                PdfPTable pdfTable2 = new PdfPTable(2);
                pdfTable2.setWidthPercentage(100);
                // Two equal columns: store details on the left, partner details on the right.
                float headerTable2Width[] = { 2, 2 };
                pdfTable2.setWidths(headerTable2Width);
                pdfTable2.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable2.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                pdfTable2.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                // - TABLE 2.1 -- Start
                PdfPTable pdfTable2_1 = new PdfPTable(1);
                pdfTable2_1.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable2_1.getDefaultCell().setVerticalAlignment(1);
                pdfTable2_1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                // Row 1
                Phrase whsInfoValue = new Phrase(app.getCurrentWarehouse().getName(), fontStoreName);
                PdfPCell whsInfoCell = new PdfPCell(whsInfoValue);
                whsInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                whsInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                whsInfoCell.setPaddingRight(4);
                whsInfoCell.setPaddingLeft(4);
                whsInfoCell.setPaddingBottom(2);
                whsInfoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable2_1.addCell(whsInfoCell);
                // Row 2-3
                if (app.getPrintStoreAddress()) {
                    // Row 2
                    String addressString = "";
                    // The null check plus the reversed equals skips missing and empty parts alike.
                    // Each later part is prefixed with ", " only if something came before it. For
                    // example, street "A", empty city, state "B" and country "C" give "A, B, C".
                    // If every part is missing, an empty address row is still added.
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                        addressString = addressString.concat(app.getStoreStreet());
                    }
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        if (!(addressString.isEmpty())) {
                            addressString = addressString.concat(", ");
                        }
                        addressString = addressString.concat(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        if (!(addressString.isEmpty())) {
                            addressString = addressString.concat(", ");
                        }
                        addressString = addressString.concat(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        if (!(addressString.isEmpty())) {
                            addressString = addressString.concat(", ");
                        }
                        addressString = addressString.concat(app.getStoreCountry());
                    }
                    Phrase whsInfoValue2 = new Phrase(addressString, fontStoreAddress);
                    whsInfoCell = new PdfPCell(whsInfoValue2);
                    whsInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    whsInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                    whsInfoCell.setPaddingRight(4);
                    whsInfoCell.setPaddingLeft(4);
                    whsInfoCell.setPaddingBottom(2);
                    whsInfoCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable2_1.addCell(whsInfoCell);
                    // Row 3
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        // Reuses the address variable for the phone line, formatted as "<localized
                        // label> : <phone>". The row is added only when a phone number is present.
                        addressString =
                                String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
                        Phrase whsInfoValue3 = new Phrase(addressString, fontStoreAddress);
                        whsInfoCell = new PdfPCell(whsInfoValue3);
                        whsInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        whsInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                        whsInfoCell.setPaddingRight(4);
                        whsInfoCell.setPaddingLeft(4);
                        whsInfoCell.setPaddingBottom(2);
                        whsInfoCell.setBorder(Rectangle.NO_BORDER);
                        pdfTable2_1.addCell(whsInfoCell);
                    }
                }
                // The store table is the first cell of pdfTable2's single row. The partner table
                // below supplies the second.
                pdfTable2.addCell(pdfTable2_1);
                // - TABLE 2.1 -- End

                // - Partner
                // - TABLE 2.2 -- Start
                PdfPTable pdfTable2_2 = new PdfPTable(1);
                pdfTable2_1.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable2_1.getDefaultCell().setVerticalAlignment(1);
                pdfTable2_1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                // With no partner, pdfTable2_2 stays empty but is still added, so the right column
                // is blank and the two-column row is still complete.
                if (salesOrder.getPartner() != null) {
                    // Row 1
                    Phrase partnerInfoValue = new Phrase(salesOrder.getPartner().getName(), fontPartnerName);
                    PdfPCell partnerInfoCell = new PdfPCell(partnerInfoValue);
                    partnerInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    partnerInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                    partnerInfoCell.setPaddingRight(4);
                    partnerInfoCell.setPaddingLeft(4);
                    partnerInfoCell.setPaddingBottom(2);
                    partnerInfoCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable2_2.addCell(partnerInfoCell);
                    // Row 2-3
                    if (app.getPrintCustomerAddress()) {
                        // Row 2
                        Partner partner = salesOrder.getPartner();
                        String addressString = "";
                        if (partner.getAddress() != null && !("".equals(partner.getAddress()))) {
                            addressString = addressString.concat(partner.getAddress());
                        }
                        if (partner.getCity() != null && !("".equals(partner.getCity()))) {
                            if (!(addressString.isEmpty())) {
                                addressString = addressString.concat(", ");
                            }
                            addressString = addressString.concat(partner.getCity());
                        }
                        if (partner.getState() != null && !("".equals(partner.getState()))) {
                            if (!(addressString.isEmpty())) {
                                addressString = addressString.concat(", ");
                            }
                            addressString = addressString.concat(partner.getState());
                        }
                        if (partner.getCountry() != null && !("".equals(partner.getCountry()))) {
                            if (!(addressString.isEmpty())) {
                                addressString = addressString.concat(", ");
                            }
                            addressString = addressString.concat(partner.getCountry());
                        }
                        Phrase partnerInfoValue2 = new Phrase(addressString, fontPartnerAddress);
                        partnerInfoCell = new PdfPCell(partnerInfoValue2);
                        partnerInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        partnerInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                        partnerInfoCell.setPaddingRight(4);
                        partnerInfoCell.setPaddingLeft(4);
                        partnerInfoCell.setPaddingBottom(2);
                        partnerInfoCell.setBorder(Rectangle.NO_BORDER);
                        pdfTable2_2.addCell(partnerInfoCell);
                        // Row 3
                        if (partner.getPhone() != null && !("".equals(partner.getPhone()))) {
                            addressString =
                                    String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), partner.getPhone());
                            Phrase partnerInfoValue3 = new Phrase(addressString, fontPartnerAddress);
                            partnerInfoCell = new PdfPCell(partnerInfoValue3);
                            partnerInfoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                            partnerInfoCell.setVerticalAlignment(Element.ALIGN_TOP);
                            partnerInfoCell.setPaddingRight(4);
                            partnerInfoCell.setPaddingLeft(4);
                            partnerInfoCell.setPaddingBottom(2);
                            partnerInfoCell.setBorder(Rectangle.NO_BORDER);
                            pdfTable2_2.addCell(partnerInfoCell);
                        }
                    }
                }
                // - TABLE 2.2 -- End
                pdfTable2.addCell(pdfTable2_2);

                // TABLE 2 -- END
                iTextDocument.add(pdfTable2);

                // Newline
                iTextDocument.add(new Paragraph(" "));

                // Print date
                PdfPTable pdfTable5;
                // pdfTable5 is rebuilt for each optional block: print date, salesman, and receipt
                // footer. Each block is added to the document on its own as soon as it is built.
                if (app.getPrintedDate()) {
                    pdfTable5 = new PdfPTable(1);
                    pdfTable5.setWidthPercentage(100);
                    pdfTable5.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    pdfTable5.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable5.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Resources come from the task's context, so a detached fragment does not
                    // matter here. The date is taken when the PDF is built, not from the order.
                    String printedOnValue =
                            String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_print_date), app.getDateTimeFormat().format(new Date()));
                    Phrase printedOnLabel = new Phrase(printedOnValue, fontFooter);
                    PdfPCell printedOnCell = new PdfPCell(printedOnLabel);
                    printedOnCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    printedOnCell.setVerticalAlignment(Element.ALIGN_TOP);
                    printedOnCell.setPadding(4);
                    printedOnCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable5.addCell(printedOnCell);
                    iTextDocument.add(pdfTable5);
                }

                // Salesman
                if (app.getPrintUserLogin()) {
                    // Requires both the login-printing setting and a non-null salesman. Either one
                    // missing leaves the line out without any error.
                    if (salesman != null) {
                        pdfTable5 = new PdfPTable(1);
                        pdfTable5.setWidthPercentage(100);
                        pdfTable5.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                        pdfTable5.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                        pdfTable5.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                        String salesmanValue =
                                String.format("%s : %s", context.getResources().getString(R.string.text_receipt_salesman), salesman.getFullName());
                        Phrase salesmanLabel = new Phrase(salesmanValue, fontFooter);
                        PdfPCell salesmanCell = new PdfPCell(salesmanLabel);
                        salesmanCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        salesmanCell.setVerticalAlignment(Element.ALIGN_TOP);
                        salesmanCell.setPadding(4);
                        salesmanCell.setBorder(Rectangle.NO_BORDER);
                        pdfTable5.addCell(salesmanCell);
                        iTextDocument.add(pdfTable5);
                    }
                }

                // Newline
                iTextDocument.add(new Paragraph(" "));

                // -------------- Article Table
                PdfPTable pdfTable3 = new PdfPTable(5);
                pdfTable3.setWidthPercentage(100);
                // Weights 4, 1, 2, 2, 2 out of 11 give the item column about 36% of the width, the
                // quantity column about 9%, and price, discount and subtotal about 18% each.
                float headerTable3Width[] = { 4, 1, 2, 2, 2 };
                pdfTable3.setWidths(headerTable3Width);
                // Marks the first row as a header, which iText repeats at the top of each page the
                // table continues onto.
                pdfTable3.setHeaderRows(1);
                pdfTable3.getDefaultCell().setVerticalAlignment(1);
                pdfTable3.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                // Row 1
                Phrase pdfHeaderTable3Cell1 = new Phrase(context.getResources().getString(R.string.share_pdf_body_item), fontHeader);
                PdfPCell articleTableHeaderCell = new PdfPCell(pdfHeaderTable3Cell1);
                articleTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                articleTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                articleTableHeaderCell.setPaddingLeft(4);
                articleTableHeaderCell.setPaddingRight(4);
                articleTableHeaderCell.setPaddingTop(8);
                articleTableHeaderCell.setPaddingBottom(8);
                pdfTable3.addCell(articleTableHeaderCell);
                Phrase pdfHeaderTable3Cell2 = new Phrase(context.getResources().getString(R.string.share_pdf_body_qty), fontHeader);
                articleTableHeaderCell = new PdfPCell(pdfHeaderTable3Cell2);
                articleTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                articleTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                articleTableHeaderCell.setPaddingLeft(4);
                articleTableHeaderCell.setPaddingRight(4);
                articleTableHeaderCell.setPaddingTop(8);
                articleTableHeaderCell.setPaddingBottom(8);
                pdfTable3.addCell(articleTableHeaderCell);
                Phrase pdfHeaderTable3Cell3 = new Phrase(context.getResources().getString(R.string.share_pdf_body_price), fontHeader);
                articleTableHeaderCell = new PdfPCell(pdfHeaderTable3Cell3);
                articleTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                articleTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                articleTableHeaderCell.setPaddingLeft(4);
                articleTableHeaderCell.setPaddingRight(4);
                articleTableHeaderCell.setPaddingTop(8);
                articleTableHeaderCell.setPaddingBottom(8);
                pdfTable3.addCell(articleTableHeaderCell);
                Phrase pdfHeaderTable3Cell4 = new Phrase(context.getResources().getString(R.string.share_pdf_body_disc), fontHeader);
                articleTableHeaderCell = new PdfPCell(pdfHeaderTable3Cell4);
                articleTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                articleTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                articleTableHeaderCell.setPaddingLeft(4);
                articleTableHeaderCell.setPaddingRight(4);
                articleTableHeaderCell.setPaddingTop(8);
                articleTableHeaderCell.setPaddingBottom(8);
                pdfTable3.addCell(articleTableHeaderCell);
                Phrase pdfHeaderTable3Cell5 = new Phrase(context.getResources().getString(R.string.share_pdf_body_sub_total), fontHeader);
                articleTableHeaderCell = new PdfPCell(pdfHeaderTable3Cell5);
                articleTableHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                articleTableHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                articleTableHeaderCell.setPaddingLeft(4);
                articleTableHeaderCell.setPaddingRight(4);
                articleTableHeaderCell.setPaddingTop(8);
                articleTableHeaderCell.setPaddingBottom(8);
                pdfTable3.addCell(articleTableHeaderCell);
                // setComplete(false) puts the table in large-table mode. Each document.add writes
                // only the rows filled so far, and flushContent then discards them from memory, so
                // long orders do not build the whole table at once.
                pdfTable3.setComplete(false);

                iTextDocument.add(pdfTable3);
                pdfTable3.flushContent();

                // Loop Each Items
                int i = 0;
                // zebra picks the background for the current row and is flipped at the end of each
                // iteration. i counts rows for the batching below.
                boolean zebra = false;
                // A running sum of each line's getNetAmountBeforeDiscountTotal. It is shown as the
                // subtotal in the totals table instead of an order-level field.
                double totalAmount = 0;
                Color zebraColor = new Color(238, 238, 238);
                Color customColor;
                // Rows follow the iteration order of getLines. An empty list leaves only the
                // header row in the table.
                for (SalesOrderLine line : salesOrder.getLines()) {
                    // The first line uses Color.WHITE, the second the 238,238,238 colour, and so on
                    // alternating. The colour is applied to every cell of the row, including the
                    // nested item cells.
                    if (zebra) {
                        customColor = zebraColor;
                    } else {
                        customColor = Color.WHITE;
                    }
                    // The following will be "|Line1 of Item Desc|\n|Line2 ...|"
                    // - Item Info
                    PdfPTable pdfTable3EachCell1Row1 = new PdfPTable(1);
                    pdfTable3EachCell1Row1.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    pdfTable3EachCell1Row1.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable3EachCell1Row1.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                    // Row 1
                    if (app.getPrintItemCode()) {
                        Phrase table3EachCell1Row1 =
                                new Phrase(line.getArticle().getItemCode(), new Font(Font.TIMES_ROMAN, 12, Font.BOLD));
                        PdfPCell table3EachCell1 = new PdfPCell(table3EachCell1Row1);
                        table3EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                        table3EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                        table3EachCell1.setPaddingLeft(4);
                        table3EachCell1.setPaddingRight(4);
                        table3EachCell1.setPaddingTop(8);
                        table3EachCell1.setBackgroundColor(customColor);
                        table3EachCell1.setBorder(Rectangle.NO_BORDER);
                        pdfTable3EachCell1Row1.addCell(table3EachCell1);
                    }
                    // Row 2
                    String itemDescription = line.getArticle().getDescription();
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            itemDescription =
                                    itemDescription.concat("\n").concat("Team 1 : ").concat(line.getTeam1().getFullName());
                        }
                        if (line.getTeam2() != null) {
                            itemDescription =
                                    itemDescription.concat("\n").concat("Team 2 : ").concat(line.getTeam2().getFullName());
                        }
                    }
                    if (app.getPrintNote()) {
                        if (line.getNote() != null && !(line.getNote().isEmpty())) {
                            itemDescription =
                                    itemDescription.concat("\n").concat("*) ").concat(line.getNote());
                        }
                    }
                    Phrase table3EachCell1Row2 = new Phrase(itemDescription, fontBody);
                    PdfPCell table3EachCell1 = new PdfPCell(table3EachCell1Row2);
                    table3EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table3EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table3EachCell1.setPaddingLeft(4);
                    table3EachCell1.setPaddingRight(4);
                    // setPaddingTop(8) goes on the first cell of the stacked item block. That is the
                    // item-code cell when it is shown, otherwise this description cell. setPaddingBottom(8)
                    // always sits on this last cell.
                    if (!(app.getPrintItemCode())) {
                        table3EachCell1.setPaddingTop(8);
                    }
                    table3EachCell1.setPaddingBottom(8);
                    table3EachCell1.setBackgroundColor(customColor);
                    table3EachCell1.setBorder(Rectangle.NO_BORDER);
                    pdfTable3EachCell1Row1.addCell(table3EachCell1);
                    // Adding the nested table fills the first of the five columns. The four cells
                    // that follow complete the row.
                    pdfTable3.addCell(pdfTable3EachCell1Row1);

                    // Remaining columns
                    Phrase itemQty = new Phrase(app.getQuantityFormat().format(line.getQuantity()), fontBody);
                    PdfPCell pdfTable3EachCell2 = new PdfPCell(itemQty);
                    pdfTable3EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    pdfTable3EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable3EachCell2.setPaddingLeft(4);
                    pdfTable3EachCell2.setPaddingRight(4);
                    pdfTable3EachCell2.setPaddingTop(8);
                    pdfTable3EachCell2.setPaddingBottom(8);
                    pdfTable3EachCell2.setBackgroundColor(customColor);
                    pdfTable3.addCell(pdfTable3EachCell2);
                    Phrase itemPrice = new Phrase(app.getAmountFormat().format(line.getPrice()), fontBody);
                    PdfPCell pdfTable3EachCell3 = new PdfPCell(itemPrice);
                    pdfTable3EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    pdfTable3EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable3EachCell3.setPaddingLeft(4);
                    pdfTable3EachCell3.setPaddingRight(4);
                    pdfTable3EachCell3.setPaddingTop(8);
                    pdfTable3EachCell3.setPaddingBottom(8);
                    pdfTable3EachCell3.setBackgroundColor(customColor);
                    pdfTable3.addCell(pdfTable3EachCell3);
                    Phrase itemDiscount = new Phrase(app.getAmountFormat().format(line.getDiscount()), fontBody);
                    PdfPCell pdfTable3EachCell4 = new PdfPCell(itemDiscount);
                    pdfTable3EachCell4.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    pdfTable3EachCell4.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable3EachCell4.setPaddingLeft(4);
                    pdfTable3EachCell4.setPaddingRight(4);
                    pdfTable3EachCell4.setPaddingTop(8);
                    pdfTable3EachCell4.setPaddingBottom(8);
                    pdfTable3EachCell4.setBackgroundColor(customColor);
                    pdfTable3.addCell(pdfTable3EachCell4);
                    // The line's last column shows getNetAmountBeforeDiscountTotal, the same value
                    // added to totalAmount just below. The subtotal row therefore equals the sum
                    // of this column.
                    Phrase itemTotal = new Phrase(app.getAmountFormat().format(line.getNetAmountBeforeDiscountTotal()), fontBody);
                    PdfPCell pdfTable3EachCell5 = new PdfPCell(itemTotal);
                    pdfTable3EachCell5.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    pdfTable3EachCell5.setVerticalAlignment(Element.ALIGN_TOP);
                    pdfTable3EachCell5.setPaddingLeft(4);
                    pdfTable3EachCell5.setPaddingRight(4);
                    pdfTable3EachCell5.setPaddingTop(8);
                    pdfTable3EachCell5.setPaddingBottom(8);
                    pdfTable3EachCell5.setBackgroundColor(customColor);
                    pdfTable3.addCell(pdfTable3EachCell5);

                    totalAmount = totalAmount + line.getNetAmountBeforeDiscountTotal();

                    // Line Pagination
                    if (i % 20 == 0) {
                        // Because i is tested before it is incremented, the first row (i is 0) is
                        // written on its own, and then every further 20 rows: with 45 lines,
                        // writes happen after indices 0, 20 and 40, and indices 41 to 44 are left
                        // for the final add.
                        pdfTable3.setComplete(false);
                        iTextDocument.add(pdfTable3);
                        // Flush Content
                        pdfTable3.flushContent();
                    }

                    // Toggle Zebra
                    i++;
                    // Alternating the flag gives white on even indices and light grey on odd ones.
                    zebra = !(zebra);
                }
                // Whatever rows are left after the last batch are added here, even when that is
                // none. This is the only add that passes true to setComplete.
                pdfTable3.setComplete(true);
                // Continuing the 45-line example, this add writes indices 41 to 44.
                // setComplete(true) closes the table so later content follows it normally.
                iTextDocument.add(pdfTable3);

                // Newline
                iTextDocument.add(new Paragraph(" "));

                // TABLE 4 : Total
                PdfPTable pdfTable4 = new PdfPTable(4);
                pdfTable4.setWidthPercentage(100);
                // Weights 5, 3, 1, 2 out of 11 give a blank spacer of about 45%, a label of about
                // 27%, a colon of about 9% and a value of about 18%. This pushes every totals row
                // to the right side of the page.
                float headerTable4Width[] = { 5, 3, 1, 2 };
                pdfTable4.setWidths(headerTable4Width);
                pdfTable4.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                pdfTable4.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                pdfTable4.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                // Row 1
                if (!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
                        ||
                        !(Math.abs(salesOrder.getTax()) < 0.0001)) {
                    // The empty first cell fills the spacer column. Each totals row starts this
                    // way.
                    Phrase noLabel1 = new Phrase("", fontBody);
                    PdfPCell table4NoCellCell = new PdfPCell(noLabel1);
                    table4NoCellCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4NoCellCell);
                    Phrase totalAmountLabel = new Phrase(context.getResources().getString(R.string.share_pdf_body_sub_total_footer), fontHeader);
                    PdfPCell table4EachCell1 = new PdfPCell(totalAmountLabel);
                    table4EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table4EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell1.setPadding(4);
                    table4EachCell1.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell1);
                    Phrase totalAmountColon = new Phrase(":", fontHeader);
                    PdfPCell table4EachCell2 = new PdfPCell(totalAmountColon);
                    table4EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table4EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell2.setPadding(1);
                    table4EachCell2.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell2);
                    // Shows the summed line amounts from the loop, not an amount stored on the
                    // order.
                    Phrase totalAmountValue = new Phrase(app.getAmountFormat().format(totalAmount), fontHeader);
                    PdfPCell table4EachCell3 = new PdfPCell(totalAmountValue);
                    table4EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table4EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell3.setPadding(4);
                    table4EachCell3.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell3);
                }
                // Row 2
                if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                    Phrase noLabel1 = new Phrase("", fontBody);
                    PdfPCell table4NoCellCell = new PdfPCell(noLabel1);
                    table4NoCellCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4NoCellCell);
                    Phrase totalDiscountLabel = new Phrase(context.getResources().getString(R.string.share_pdf_body_documet_discount), fontHeader);
                    PdfPCell table4EachCell1 = new PdfPCell(totalDiscountLabel);
                    table4EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table4EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell1.setPadding(4);
                    table4EachCell1.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell1);
                    Phrase totalDiscountColon = new Phrase(":", fontHeader);
                    PdfPCell table4EachCell2 = new PdfPCell(totalDiscountColon);
                    table4EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table4EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell2.setPadding(1);
                    table4EachCell2.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell2);
                    Phrase totalDiscountValue =
                            new Phrase(String.format("( - %s)", app.getAmountFormat().format(salesOrder.getDiscTotal())),
                                    fontHeader);
                    PdfPCell table4EachCell3 = new PdfPCell(totalDiscountValue);
                    table4EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table4EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell3.setPadding(4);
                    table4EachCell3.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell3);
                }
                // Row 3
                if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                    Phrase noLabel1 = new Phrase("", fontBody);
                    PdfPCell table4NoCellCell = new PdfPCell(noLabel1);
                    table4NoCellCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4NoCellCell);
                    Phrase totalServiceChargeLabel = new Phrase(salesOrder.getWhs().getServiceChargeText(), fontHeader);
                    PdfPCell table4EachCell1 = new PdfPCell(totalServiceChargeLabel);
                    table4EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table4EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell1.setPadding(4);
                    table4EachCell1.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell1);
                    Phrase totalServiceChargeColon = new Phrase(":", fontHeader);
                    PdfPCell table4EachCell2 = new PdfPCell(totalServiceChargeColon);
                    table4EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table4EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell2.setPadding(1);
                    table4EachCell2.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell2);
                    Phrase totalServiceChargeValue =
                            new Phrase(app.getAmountFormat().format(salesOrder.getServiceCharge()),
                                    fontHeader);
                    PdfPCell table4EachCell3 = new PdfPCell(totalServiceChargeValue);
                    table4EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table4EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell3.setPadding(4);
                    table4EachCell3.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell3);
                }
                // Row 4
                if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                    Phrase noLabel1 = new Phrase("", fontBody);
                    PdfPCell table4NoCellCell = new PdfPCell(noLabel1);
                    table4NoCellCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4NoCellCell);
                    Phrase totalTaxLabel = new Phrase(context.getResources().getString(R.string.share_pdf_body_tax), fontHeader);
                    PdfPCell table4EachCell1 = new PdfPCell(totalTaxLabel);
                    table4EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                    table4EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell1.setPadding(4);
                    table4EachCell1.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell1);
                    Phrase totalTaxColon = new Phrase(":", fontHeader);
                    PdfPCell table4EachCell2 = new PdfPCell(totalTaxColon);
                    table4EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table4EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell2.setPadding(1);
                    table4EachCell2.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell2);
                    Phrase totalTaxValue =
                            new Phrase(app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax()),
                                    fontHeader);
                    PdfPCell table4EachCell3 = new PdfPCell(totalTaxValue);
                    table4EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                    table4EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                    table4EachCell3.setPadding(4);
                    table4EachCell3.setBorder(Rectangle.NO_BORDER);
                    pdfTable4.addCell(table4EachCell3);
                }
                // Row 5
                Phrase noLabel = new Phrase("", fontBody);
                PdfPCell table4NoCell = new PdfPCell(noLabel);
                table4NoCell.setBorder(Rectangle.NO_BORDER);
                pdfTable4.addCell(table4NoCell);
                Phrase totalAmountLabel =
                        new Phrase(context.getResources().getString(R.string.share_pdf_body_total_amount), fontHeader);
                PdfPCell table4EachCell1 = new PdfPCell(totalAmountLabel);
                table4EachCell1.setHorizontalAlignment(Element.ALIGN_LEFT);
                table4EachCell1.setVerticalAlignment(Element.ALIGN_TOP);
                table4EachCell1.setPadding(4);
                table4EachCell1.setBorder(Rectangle.NO_BORDER);
                pdfTable4.addCell(table4EachCell1);
                Phrase totalAmountColon = new Phrase(":", fontHeader);
                PdfPCell table4EachCell2 = new PdfPCell(totalAmountColon);
                table4EachCell2.setHorizontalAlignment(Element.ALIGN_CENTER);
                table4EachCell2.setVerticalAlignment(Element.ALIGN_TOP);
                table4EachCell2.setPadding(1);
                table4EachCell2.setBorder(Rectangle.NO_BORDER);
                pdfTable4.addCell(table4EachCell2);
                Phrase totalAmountValue =
                        new Phrase(app.getAmountFormat().format(salesOrder.getTotalAmount()),
                                fontHeader);
                PdfPCell table4EachCell3 = new PdfPCell(totalAmountValue);
                table4EachCell3.setHorizontalAlignment(Element.ALIGN_RIGHT);
                table4EachCell3.setVerticalAlignment(Element.ALIGN_TOP);
                table4EachCell3.setPadding(4);
                table4EachCell3.setBorder(Rectangle.NO_BORDER);
                pdfTable4.addCell(table4EachCell3);

                iTextDocument.add(pdfTable4);

                // TABLE 5 : Custom Footer
                // - Notes
                if (app.getReceiptFooter() != null && !(app.getReceiptFooter().isEmpty())) {
                    pdfTable5 = new PdfPTable(1);
                    pdfTable5.setWidthPercentage(100);
                    pdfTable5.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    pdfTable5.getDefaultCell().setVerticalAlignment(1);
                    pdfTable5.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Row 1
                    Phrase receiptFooterLabel = new Phrase(app.getReceiptFooter(), fontFooter);
                    PdfPCell receiptFooterCell = new PdfPCell(receiptFooterLabel);
                    receiptFooterCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    receiptFooterCell.setVerticalAlignment(Element.ALIGN_TOP);
                    receiptFooterCell.setPadding(4);
                    receiptFooterCell.setBorder(Rectangle.NO_BORDER);
                    pdfTable5.addCell(receiptFooterCell);
                    iTextDocument.add(new Paragraph(" "));
                    iTextDocument.add(pdfTable5);
                }

                // Close Document
                iTextDocument.close();
                // The document has already been closed at this point. A failure while closing the
                // writer is logged and returns null with its own message; it does not pass through
                // the outer catch, so no toast is shown for it.
                try {
                    pdfWriter.close();
                } catch (Exception pdfClosingException) {
                    Log.e("ShareSalesOrderPDF",
                            "Error While Closing pdfWriter : " + pdfClosingException.toString());
                    errorMessage = "Error While Closing pdfWriter : " + pdfClosingException.toString();
                    return null;
                }

            } catch (Exception e) {
                // Any exception from the layout steps above ends here. pdfOut is null only if the
                // failure came before the stream was opened.
                e.printStackTrace();
                Log.e("ShareSalesOrderPDF", "Error Creating Pdf");
                if (pdfOut != null) {
                    try {
                        pdfOut.close();
                    } catch (Exception ignored) {
                    }
                }
                // Toasts must be shown from the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs later on the main thread through the posted Runnable, using the
                        // task's context. The listener still receives onPdfError separately from
                        // onPostExecute.
                        Toast.makeText(context, "Error Creating Pdf", Toast.LENGTH_SHORT).show();
                    }
                });
                // e.getMessage() may be null, which produces "Error Creating Pdf : null".
                errorMessage = "Error Creating Pdf : " + e.getMessage();
                return null;
            }
            // Reached only when both close steps succeeded. pdf then names the finished file in
            // the cache directory.
            return pdf;
        }

        /**
         * Runs on the main thread. If the fragment is detached at that moment, the result is not
         * delivered to any listener. state and running are reset in either case, so
         * startGeneration will accept the next request.
         */
        @Override
        protected void onPostExecute (File file) {
            // Notify listener
            if (listener != null) {
                if (file != null) {
                    listener.onPdfReady(file);
                } else {
                    listener.onPdfError(errorMessage);
                }
            }

            // set states
            state = STATE_IDLE;
            // mark
            running = false;
        }
    }

    /**
     * Mirrors the running flag set in onPreExecute and cleared in onPostExecute. Because the
     * fragment retains itself, a newly attached activity can call this to learn whether a
     * generation started before re-creation is still in progress.
     */
    public boolean isRunning () {
        return this.running;
    }
}
