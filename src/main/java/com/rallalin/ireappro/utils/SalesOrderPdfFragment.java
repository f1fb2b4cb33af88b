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

import j2.i0_2;
import j2.j0_2;
import j2.k0_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import p2.m2_2;
import p2.q2_2;
import p2.t3_2;

/**
 * A headless Fragment that generates the "Sales Order PDF"
 */
public class SalesOrderPdfFragment extends Fragment {

    // Fonts (style 1 = bold, 0 = normal)
    private static final j2.p_2 fontTitle = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 16, 1);
    private static final j2.p_2 fontSmall = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final j2.p_2 fontBody = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 12, 0);
    private static final j2.p_2 fontHeader = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final j2.p_2 fontStoreName = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final j2.p_2 fontStoreAddress = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final j2.p_2 fontPartnerName = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final j2.p_2 fontPartnerAddress = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final j2.p_2 fontLabel = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 12, 0);
    private static final j2.p_2 fontFooter = new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 12, 0);

    private PdfGenerateTask pdfTask;
    private SalesOrderPdfListener listener;     // Callback
    private iReapApplication app;

    /**
     * The framework needs a public no-argument constructor to recreate fragments.
     */
    public SalesOrderPdfFragment () {
        super();
    }

    // Constant
    public final int STATE_RUNNING = 0;
    public final int STATE_IDLE = 1;

    // State variable
    private boolean running = false;
    private int state = STATE_IDLE;

    // Callback Interface for the hosting Activity
    public interface SalesOrderPdfListener {
        public void onPdfReady (File file);
        public void onPdfStarted ();
        public void onPdfError (String message);
    }

    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);
        // The host activity must implement SalesOrderPdfListener, or this cast throws
        // ClassCastException.
        listener = (SalesOrderPdfListener) activity;
    }

    @Override
    public void onCreate (Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The instance survives activity recreation, so pdfTask and state carry across a rotation.
        // onAttach then hands callbacks to the new activity.
        setRetainInstance(true);
        // onCreate runs after onAttach, so getActivity() is set here.
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach () {
        super.onDetach();
        // Callbacks that arrive while no activity is attached are dropped. onPreExecute and
        // onPostExecute both check for null, so a result finished during that gap is never
        // delivered.
        listener = null;
    }

    /**
     * Only one generation can run at a time. A call made while state is STATE_RUNNING returns
     * false and starts nothing. state is set only after execute(), and AsyncTask runs onPreExecute
     * on the calling thread inside execute(), so this must be called from the main thread. state
     * goes back to STATE_IDLE only in onPostExecute.
     */
    public boolean startGeneration (SalesOrder order, Context context, User salesman, String logo) {
        // If current task is on the IDLE State
        if (state == STATE_IDLE) {
            // Create task
            pdfTask = new PdfGenerateTask(context, salesman, logo);
            // Run
            pdfTask.execute(order);
            state = STATE_RUNNING;
            return true;
        }
        // Else
        else {
            return false;
        }
    }

    /**
     * doInBackground runs on a worker thread, while onPreExecute and onPostExecute run on the main
     * thread. Any failure ends with a null result and errorMessage set, which onPostExecute passes
     * to onPdfError.
     */
    private class PdfGenerateTask extends AsyncTask<SalesOrder, ProgressMessage, File> {
        private final Context context;
        private final User salesman;
        private final String logoPath;
        private String errorMessage;

        // Constructor
        public PdfGenerateTask (Context context, User salesman, String logo) {
            this.context = context;
            this.salesman = salesman;
            this.logoPath = logo;
        }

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
            File pdf;

            try {
                String documentNo = salesOrder.getDocNum();
                String fileName = documentNo + ".pdf";

                // The file name comes only from the document number. Generating the same order
                // again overwrites the earlier file in the cache directory.
                pdf = new File(context.getCacheDir() + File.separator  + fileName);

                j2.k_2 iTextDocument = new j2.k_2();
                iTextDocument.e(24, 24, 32, 32);
                iTextDocument.b(i0_2.k);

                // Create PDF
                t3_2 pdfWriter = t3_2.h0(iTextDocument, new FileOutputStream(pdf));
                pdfWriter.M0();
                pdfWriter.N0(new PdfPageEventHandler(context));
                iTextDocument.a();
                // Metadata
                iTextDocument.h();
                // getCurrentUser() must be non-null. Otherwise the exception is caught below and
                // the task returns null.
                iTextDocument.g(app.getLoggedInUser().getFullName());
                iTextDocument.i(app.getLoggedInUser().getFullName());
                iTextDocument.k(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
                iTextDocument.o(documentNo);
                // TABLE 1 : Document Header
                // - Logo
                q2_2 pdfTable1 = new q2_2(2);
                pdfTable1.B0(100);
                float headerTable1Width[] = { 2.5f, 2.5f };
                pdfTable1.C0(headerTable1Width);
                pdfTable1.D().T(0);
                pdfTable1.D().R0(1);
                pdfTable1.D().F0(0);
                m2_2 docHeaderCell;
                // logoPath must not be null, because isEmpty() is called on it. A path that is set
                // but points to no file falls back to the blank cell, like an empty path.
                if (!(logoPath.isEmpty())) {
                    File temp = new File(logoPath);
                    if (temp.exists()) {
                        j2.t_2 logo = j2.t_2.v0(logoPath);
                        logo.t1(80);
                        logo.c1(105, 55);
                        docHeaderCell = new m2_2(logo);
                        docHeaderCell.F0(0);
                        docHeaderCell.R0(4);
                        docHeaderCell.Q0(true);
                    }
                    else {
                        // A blank " " cell still fills the first column of the two-column table,
                        // so the document info table added next always lands in the second column.
                        k0_2 docHeaderLeft = new k0_2(" ", fontLabel);
                        docHeaderCell = new m2_2(docHeaderLeft);
                    }
                }
                else {
                    k0_2 docHeaderLeft = new k0_2(" ", fontLabel);
                    docHeaderCell = new m2_2(docHeaderLeft);
                }
                docHeaderCell.T(0);
                pdfTable1.h(docHeaderCell);
                // Inside TABLE 1 (Col 2) : Document Info
                // TABLE 1.1
                q2_2 pdfTable1_1 = new q2_2(3);
                pdfTable1_1.B0(100);
                float headerTable1_1Width[] = { 3, 0.5f, 2.5f };
                pdfTable1_1.C0(headerTable1_1Width);
                pdfTable1_1.D().T(0);
                pdfTable1_1.D().R0(1);
                pdfTable1_1.D().F0(0);
                // Row 1
                k0_2 docInfoLabel1Value1 = new k0_2(context.getResources().getString(R.string.share_pdf_body_document_no), fontLabel);
                m2_2 docInfoCell = new m2_2(docInfoLabel1Value1);
                docInfoCell.F0(0);
                docInfoCell.R0(5);
                docInfoCell.H0(2);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);
                k0_2 docInfoLabel1Value2 = new k0_2(":", fontLabel);
                docInfoCell = new m2_2(docInfoLabel1Value2);
                docInfoCell.F0(1);
                docInfoCell.R0(5);
                docInfoCell.I0(2);
                docInfoCell.L0(2);
                docInfoCell.K0(1);
                docInfoCell.J0(1);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);
                k0_2 docInfoLabel1Value3 = new k0_2(salesOrder.getDocNum(), fontLabel);
                docInfoCell = new m2_2(docInfoLabel1Value3);
                docInfoCell.F0(0);
                docInfoCell.R0(5);
                docInfoCell.H0(2);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);

                // Row 2
                k0_2 docInfoLabel2Value1 = new k0_2(context.getResources().getString(R.string.share_pdf_body_document_date), fontLabel);
                docInfoCell = new m2_2(docInfoLabel2Value1);
                docInfoCell.F0(0);
                docInfoCell.R0(5);
                docInfoCell.H0(2);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);
                k0_2 docInfoLabel2Value2 = new k0_2(":", fontLabel);
                docInfoCell = new m2_2(docInfoLabel2Value2);
                docInfoCell.F0(1);
                docInfoCell.R0(5);
                docInfoCell.I0(2);
                docInfoCell.L0(2);
                docInfoCell.K0(1);
                docInfoCell.J0(1);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);
                k0_2 docInfoLabel2Value3 = new k0_2(app.getDateFormat().format(salesOrder.getDocDate()), fontLabel);
                docInfoCell = new m2_2(docInfoLabel2Value3);
                docInfoCell.F0(0);
                docInfoCell.R0(5);
                docInfoCell.H0(2);
                docInfoCell.T(0);
                pdfTable1_1.h(docInfoCell);

                // TABLE1.1 -- END
                pdfTable1.i(pdfTable1_1);
                iTextDocument.f(pdfTable1);

                // Newline
                iTextDocument.f(new j0_2(" "));
                // Two blank paragraphs separate the document header from the store and partner
                // block.
                iTextDocument.f(new j0_2(" "));

                // TABLE 2 : Document Details
                // - Whs
                q2_2 pdfTable2 = new q2_2(2);
                pdfTable2.B0(100);
                float headerTable2Width[] = { 2, 2 };
                pdfTable2.C0(headerTable2Width);
                pdfTable2.D().T(0);
                pdfTable2.D().R0(4);
                pdfTable2.D().F0(0);
                // - TABLE 2.1 -- Start
                q2_2 pdfTable2_1 = new q2_2(1);
                pdfTable2_1.D().T(0);
                pdfTable2_1.D().R0(1);
                pdfTable2_1.D().F0(0);
                // Row 1
                k0_2 whsInfoValue = new k0_2(app.getCurrentWarehouse().getStore().getName(), fontStoreName);
                m2_2 whsInfoCell = new m2_2(whsInfoValue);
                whsInfoCell.F0(0);
                whsInfoCell.R0(4);
                whsInfoCell.K0(4);
                whsInfoCell.J0(4);
                whsInfoCell.I0(2);
                whsInfoCell.T(0);
                pdfTable2_1.h(whsInfoCell);
                // Row 2-3
                if (app.getPrintStoreAddress()) {
                    // Row 2
                    String addressString = "";
                    // Each part is added only when non-null and non-empty. ", " goes only between
                    // parts that are present. For example, an empty address, a city "A" and a
                    // country "B" give "A, B". If every part is empty, an empty cell is still
                    // added.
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
                    k0_2 whsInfoValue2 = new k0_2(addressString, fontStoreAddress);
                    whsInfoCell = new m2_2(whsInfoValue2);
                    whsInfoCell.F0(0);
                    whsInfoCell.R0(4);
                    whsInfoCell.K0(4);
                    whsInfoCell.J0(4);
                    whsInfoCell.I0(2);
                    whsInfoCell.T(0);
                    pdfTable2_1.h(whsInfoCell);
                    // Row 3
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        addressString =
                                String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
                        k0_2 whsInfoValue3 = new k0_2(addressString, fontStoreAddress);
                        whsInfoCell = new m2_2(whsInfoValue3);
                        whsInfoCell.F0(0);
                        whsInfoCell.R0(4);
                        whsInfoCell.K0(4);
                        whsInfoCell.J0(4);
                        whsInfoCell.I0(2);
                        whsInfoCell.T(0);
                        pdfTable2_1.h(whsInfoCell);
                    }
                }
                // Column 1 of table 2 is the store block. Column 2, added below, is the partner
                // block.
                pdfTable2.i(pdfTable2_1);
                // - TABLE 2.1 -- End

                // - Partner
                // - TABLE 2.2 -- Start
                q2_2 pdfTable2_2 = new q2_2(1);
                pdfTable2_1.D().T(0);
                pdfTable2_1.D().R0(1);
                pdfTable2_1.D().F0(0);
                // With no partner, this nested table gets no cells but is still added to column 2
                // of table 2.
                if (salesOrder.getPartner() != null) {
                    // Row 1
                    k0_2 partnerInfoValue = new k0_2(salesOrder.getPartner().getName(), fontPartnerName);
                    m2_2 partnerInfoCell = new m2_2(partnerInfoValue);
                    partnerInfoCell.F0(0);
                    partnerInfoCell.R0(4);
                    partnerInfoCell.K0(4);
                    partnerInfoCell.J0(4);
                    partnerInfoCell.I0(2);
                    partnerInfoCell.T(0);
                    pdfTable2_2.h(partnerInfoCell);
                    // Row 2-3
                    if (app.getPrintCustomerAddress()) {
                        // Row 2
                        Partner partner = salesOrder.getPartner();
                        String addressString = "";
                        // Built with the same rules as the store address above: only non-empty
                        // parts, joined by ", ".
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
                        k0_2 partnerInfoValue2 = new k0_2(addressString, fontPartnerAddress);
                        partnerInfoCell = new m2_2(partnerInfoValue2);
                        partnerInfoCell.F0(0);
                        partnerInfoCell.R0(4);
                        partnerInfoCell.K0(4);
                        partnerInfoCell.J0(4);
                        partnerInfoCell.I0(2);
                        partnerInfoCell.T(0);
                        pdfTable2_2.h(partnerInfoCell);
                        // Row 3
                        if (partner.getPhone() != null && !("".equals(partner.getPhone()))) {
                            addressString =
                                    String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), partner.getPhone());
                            k0_2 partnerInfoValue3 = new k0_2(addressString, fontPartnerAddress);
                            partnerInfoCell = new m2_2(partnerInfoValue3);
                            partnerInfoCell.F0(0);
                            partnerInfoCell.R0(4);
                            partnerInfoCell.K0(4);
                            partnerInfoCell.J0(4);
                            partnerInfoCell.I0(2);
                            partnerInfoCell.T(0);
                            pdfTable2_2.h(partnerInfoCell);
                        }
                    }
                }
                // - TABLE 2.2 -- End
                pdfTable2.i(pdfTable2_2);

                // TABLE 2 -- END
                iTextDocument.f(pdfTable2);

                // Newline
                iTextDocument.f(new j0_2(" "));

                // Print date
                q2_2 pdfTable5;
                if (app.getPrintedDate()) {
                    pdfTable5 = new q2_2(1);
                    pdfTable5.B0(100);
                    pdfTable5.D().T(0);
                    pdfTable5.D().R0(4);
                    pdfTable5.D().F0(1);
                    // Fragment.getResources() needs the fragment attached to an activity.
                    // Detached, it throws, and the task ends with the error path. The date is
                    // taken when the PDF is built, not from the order.
                    String printedOnValue =
                            String.format("%s : %s", getResources().getString(R.string.share_pdf_body_print_date), app.getDateTimeFormat().format(new Date()));
                    k0_2 printedOnLabel = new k0_2(printedOnValue, fontFooter);
                    m2_2 printedOnCell = new m2_2(printedOnLabel);
                    printedOnCell.F0(0);
                    printedOnCell.R0(4);
                    printedOnCell.H0(4);
                    printedOnCell.T(0);
                    pdfTable5.h(printedOnCell);
                    iTextDocument.f(pdfTable5);
                }

                // Salesman
                if (app.getPrintUserLogin()) {
                    // With the salesman option on but no salesman passed in, the row is left out
                    // without any message.
                    if (salesman != null) {
                        pdfTable5 = new q2_2(1);
                        pdfTable5.B0(100);
                        pdfTable5.D().T(0);
                        pdfTable5.D().R0(4);
                        pdfTable5.D().F0(0);
                        String salesmanValue =
                                String.format("%s : %s", getResources().getString(R.string.text_receipt_salesman), salesman.getFullName());
                        k0_2 salesmanLabel = new k0_2(salesmanValue, fontFooter);
                        m2_2 salesmanCell = new m2_2(salesmanLabel);
                        salesmanCell.F0(0);
                        salesmanCell.R0(4);
                        salesmanCell.H0(4);
                        salesmanCell.T(0);
                        pdfTable5.h(salesmanCell);
                        iTextDocument.f(pdfTable5);
                    }
                }

                // Newline
                iTextDocument.f(new j0_2(" "));

                // -------------- Article Table
                q2_2 pdfTable3 = new q2_2(5);
                pdfTable3.B0(100);
                float headerTable3Width[] = { 4, 1, 2, 2, 2 };
                pdfTable3.C0(headerTable3Width);
                pdfTable3.q0(1);
                pdfTable3.D().R0(1);
                pdfTable3.D().F0(1);
                // Row 1
                k0_2 pdfHeaderTable3Cell1 = new k0_2(context.getResources().getString(R.string.share_pdf_body_item), fontHeader);
                m2_2 articleTableHeaderCell = new m2_2(pdfHeaderTable3Cell1);
                articleTableHeaderCell.F0(1);
                articleTableHeaderCell.R0(5);
                articleTableHeaderCell.J0(4);
                articleTableHeaderCell.K0(4);
                articleTableHeaderCell.L0(8);
                articleTableHeaderCell.I0(8);
                pdfTable3.h(articleTableHeaderCell);
                k0_2 pdfHeaderTable3Cell2 = new k0_2(context.getResources().getString(R.string.share_pdf_body_qty), fontHeader);
                articleTableHeaderCell = new m2_2(pdfHeaderTable3Cell2);
                articleTableHeaderCell.F0(1);
                articleTableHeaderCell.R0(5);
                articleTableHeaderCell.J0(4);
                articleTableHeaderCell.K0(4);
                articleTableHeaderCell.L0(8);
                articleTableHeaderCell.I0(8);
                pdfTable3.h(articleTableHeaderCell);
                k0_2 pdfHeaderTable3Cell3 = new k0_2(context.getResources().getString(R.string.share_pdf_body_price), fontHeader);
                articleTableHeaderCell = new m2_2(pdfHeaderTable3Cell3);
                articleTableHeaderCell.F0(1);
                articleTableHeaderCell.R0(5);
                articleTableHeaderCell.J0(4);
                articleTableHeaderCell.K0(4);
                articleTableHeaderCell.L0(8);
                articleTableHeaderCell.I0(8);
                pdfTable3.h(articleTableHeaderCell);
                k0_2 pdfHeaderTable3Cell4 = new k0_2(context.getResources().getString(R.string.share_pdf_body_disc), fontHeader);
                articleTableHeaderCell = new m2_2(pdfHeaderTable3Cell4);
                articleTableHeaderCell.F0(1);
                articleTableHeaderCell.R0(5);
                articleTableHeaderCell.J0(4);
                articleTableHeaderCell.K0(4);
                articleTableHeaderCell.L0(8);
                articleTableHeaderCell.I0(8);
                pdfTable3.h(articleTableHeaderCell);
                k0_2 pdfHeaderTable3Cell5 = new k0_2(context.getResources().getString(R.string.share_pdf_body_sub_total), fontHeader);
                articleTableHeaderCell = new m2_2(pdfHeaderTable3Cell5);
                articleTableHeaderCell.F0(1);
                articleTableHeaderCell.R0(5);
                articleTableHeaderCell.J0(4);
                articleTableHeaderCell.K0(4);
                articleTableHeaderCell.L0(8);
                articleTableHeaderCell.I0(8);
                pdfTable3.h(articleTableHeaderCell);
                // The header row is sent to the document on its own before any item rows are
                // added.
                pdfTable3.o0(false);

                iTextDocument.f(pdfTable3);
                pdfTable3.e();

                // Loop Each Items
                int i = 0;
                boolean zebra = false;
                double totalAmount = 0;
                j2.e_2 zebraColor = new j2.e_2(238, 238, 238);
                j2.e_2 customColor;
                for (SalesOrderLine line : salesOrder.getLines()) {
                    // The first line uses j2.e_2.b, the second the 238,238,238 colour, and so on
                    // alternating. The colour is applied to every cell of the row, including the
                    // nested item cells.
                    if (zebra) {
                        customColor = zebraColor;
                    } else {
                        customColor = j2.e_2.b;
                    }
                    // The following will be "|Line1 of Item Desc|\n|Line2 ...|"
                    // - Item Info
                    q2_2 pdfTable3EachCell1Row1 = new q2_2(1);
                    pdfTable3EachCell1Row1.D().T(0);
                    pdfTable3EachCell1Row1.D().R0(4);
                    pdfTable3EachCell1Row1.D().F0(0);
                    // Row 1
                    if (app.getPrintItemCode()) {
                        k0_2 table3EachCell1Row1 =
                                new k0_2(line.getArticle().getItemCode(), new j2.p_2(j2.p_2.b_2.TIMES_ROMAN, 12, 1));
                        m2_2 table3EachCell1 = new m2_2(table3EachCell1Row1);
                        table3EachCell1.F0(0);
                        table3EachCell1.R0(4);
                        table3EachCell1.J0(4);
                        table3EachCell1.K0(4);
                        table3EachCell1.L0(8);
                        table3EachCell1.S(customColor);
                        table3EachCell1.T(0);
                        pdfTable3EachCell1Row1.h(table3EachCell1);
                    }
                    // Row 2
                    String itemDescription = line.getArticle().getDescription();
                    if (app.getPrintSalesTeam()) {
                        if (line.getTeam1() != null) {
                            // The team labels are fixed English text, not string resources. Each
                            // team name goes on its own line under the description, for example
                            // "Shirt\nTeam 1 : A\nTeam 2 : B".
                            itemDescription =
                                    itemDescription.concat("\n").concat("Team 1 : ").concat(line.getTeam1().getFullName());
                        }
                        if (line.getTeam2() != null) {
                            itemDescription =
                                    itemDescription.concat("\n").concat("Team 2 : ").concat(line.getTeam2().getFullName());
                        }
                    }
                    if (app.getPrintNote()) {
                        // A null or empty note adds nothing. Otherwise it goes on a new line with
                        // a "*) " prefix.
                        if (line.getNote() != null && !(line.getNote().isEmpty())) {
                            itemDescription =
                                    itemDescription.concat("\n").concat("*) ").concat(line.getNote());
                        }
                    }
                    k0_2 table3EachCell1Row2 = new k0_2(itemDescription, fontBody);
                    m2_2 table3EachCell1 = new m2_2(table3EachCell1Row2);
                    table3EachCell1.F0(0);
                    table3EachCell1.R0(4);
                    table3EachCell1.J0(4);
                    table3EachCell1.K0(4);
                    // L0(8) goes on the first cell of the stacked item block. That is the
                    // item-code cell when it is shown, otherwise this description cell. I0(8)
                    // always sits on this last cell.
                    if (!(app.getPrintItemCode())) {
                        table3EachCell1.L0(8);
                    }
                    table3EachCell1.I0(8);
                    table3EachCell1.S(customColor);
                    table3EachCell1.T(0);
                    pdfTable3EachCell1Row1.h(table3EachCell1);
                    pdfTable3.i(pdfTable3EachCell1Row1);

                    // Remaining columns
                    k0_2 itemQty = new k0_2(app.getQuantityFormat().format(line.getQuantity()), fontBody);
                    m2_2 pdfTable3EachCell2 = new m2_2(itemQty);
                    pdfTable3EachCell2.F0(1);
                    pdfTable3EachCell2.R0(4);
                    pdfTable3EachCell2.J0(4);
                    pdfTable3EachCell2.K0(4);
                    pdfTable3EachCell2.L0(8);
                    pdfTable3EachCell2.I0(8);
                    pdfTable3EachCell2.S(customColor);
                    pdfTable3.h(pdfTable3EachCell2);
                    k0_2 itemPrice = new k0_2(app.getAmountFormat().format(line.getPrice()), fontBody);
                    m2_2 pdfTable3EachCell3 = new m2_2(itemPrice);
                    pdfTable3EachCell3.F0(2);
                    pdfTable3EachCell3.R0(4);
                    pdfTable3EachCell3.J0(4);
                    pdfTable3EachCell3.K0(4);
                    pdfTable3EachCell3.L0(8);
                    pdfTable3EachCell3.I0(8);
                    pdfTable3EachCell3.S(customColor);
                    pdfTable3.h(pdfTable3EachCell3);
                    k0_2 itemDiscount = new k0_2(app.getAmountFormat().format(line.getDiscount()), fontBody);
                    m2_2 pdfTable3EachCell4 = new m2_2(itemDiscount);
                    pdfTable3EachCell4.F0(2);
                    pdfTable3EachCell4.R0(4);
                    pdfTable3EachCell4.J0(4);
                    pdfTable3EachCell4.K0(4);
                    pdfTable3EachCell4.L0(8);
                    pdfTable3EachCell4.I0(8);
                    pdfTable3EachCell4.S(customColor);
                    pdfTable3.h(pdfTable3EachCell4);
                    k0_2 itemTotal = new k0_2(app.getAmountFormat().format(line.getNetAmountBeforeDiscountTotal()), fontBody);
                    m2_2 pdfTable3EachCell5 = new m2_2(itemTotal);
                    pdfTable3EachCell5.F0(2);
                    pdfTable3EachCell5.R0(4);
                    pdfTable3EachCell5.J0(4);
                    pdfTable3EachCell5.K0(4);
                    pdfTable3EachCell5.L0(8);
                    pdfTable3EachCell5.I0(8);
                    pdfTable3EachCell5.S(customColor);
                    pdfTable3.h(pdfTable3EachCell5);

                    // This running sum feeds only the subtotal row. The grand total row prints
                    // salesOrder.getTotalAmount(), so the two are not tied together.
                    totalAmount = totalAmount + line.getNetAmountBeforeDiscountTotal();

                    // Line Pagination
                    if (i % 20 == 0) {
                        pdfTable3.o0(false);
                        iTextDocument.f(pdfTable3);
                        // Flush Content
                        pdfTable3.e();
                    }

                    // Toggle Zebra
                    i++;
                    zebra = !(zebra);
                }
                // Whatever rows are left after the last batch are added here, even when that is
                // none. This is the only add that passes true to o0.
                pdfTable3.o0(true);
                iTextDocument.f(pdfTable3);

                // Newline
                iTextDocument.f(new j0_2(" "));

                // TABLE 4 : Total
                q2_2 pdfTable4 = new q2_2(4);
                pdfTable4.B0(100);
                float headerTable4Width[] = { 5, 3, 1, 2 };
                pdfTable4.C0(headerTable4Width);
                pdfTable4.D().T(0);
                pdfTable4.D().R0(4);
                pdfTable4.D().F0(0);
                // Row 1
                if (!(Math.abs(salesOrder.getGrossAmount() - salesOrder.getNetAmount()) < 0.0001)
                        ||
                        !(Math.abs(salesOrder.getTax()) < 0.0001)) {
                    // An empty first cell in each total row keeps the label, colon and value in
                    // columns 2 to 4.
                    k0_2 noLabel1 = new k0_2("", fontBody);
                    m2_2 table4NoCellCell = new m2_2(noLabel1);
                    table4NoCellCell.T(0);
                    pdfTable4.h(table4NoCellCell);
                    k0_2 totalAmountLabel = new k0_2(context.getResources().getString(R.string.share_pdf_body_sub_total_footer), fontHeader);
                    m2_2 table4EachCell1 = new m2_2(totalAmountLabel);
                    table4EachCell1.F0(0);
                    table4EachCell1.R0(4);
                    table4EachCell1.H0(4);
                    table4EachCell1.T(0);
                    pdfTable4.h(table4EachCell1);
                    k0_2 totalAmountColon = new k0_2(":", fontHeader);
                    m2_2 table4EachCell2 = new m2_2(totalAmountColon);
                    table4EachCell2.F0(1);
                    table4EachCell2.R0(4);
                    table4EachCell2.H0(1);
                    table4EachCell2.T(0);
                    pdfTable4.h(table4EachCell2);
                    k0_2 totalAmountValue = new k0_2(app.getAmountFormat().format(totalAmount), fontHeader);
                    m2_2 table4EachCell3 = new m2_2(totalAmountValue);
                    table4EachCell3.F0(2);
                    table4EachCell3.R0(4);
                    table4EachCell3.H0(4);
                    table4EachCell3.T(0);
                    pdfTable4.h(table4EachCell3);
                }
                // Row 2
                if (!(Math.abs(salesOrder.getDiscTotal()) < 0.0001)) {
                    k0_2 noLabel1 = new k0_2("", fontBody);
                    m2_2 table4NoCellCell = new m2_2(noLabel1);
                    table4NoCellCell.T(0);
                    pdfTable4.h(table4NoCellCell);
                    k0_2 totalDiscountLabel = new k0_2(context.getResources().getString(R.string.share_pdf_body_documet_discount), fontHeader);
                    m2_2 table4EachCell1 = new m2_2(totalDiscountLabel);
                    table4EachCell1.F0(0);
                    table4EachCell1.R0(4);
                    table4EachCell1.H0(4);
                    table4EachCell1.T(0);
                    pdfTable4.h(table4EachCell1);
                    k0_2 totalDiscountColon = new k0_2(":", fontHeader);
                    m2_2 table4EachCell2 = new m2_2(totalDiscountColon);
                    table4EachCell2.F0(1);
                    table4EachCell2.R0(4);
                    table4EachCell2.H0(1);
                    table4EachCell2.T(0);
                    pdfTable4.h(table4EachCell2);
                    k0_2 totalDiscountValue =
                            new k0_2(String.format("( - %s)", app.getAmountFormat().format(salesOrder.getDiscTotal())),
                                    fontHeader);
                    m2_2 table4EachCell3 = new m2_2(totalDiscountValue);
                    table4EachCell3.F0(2);
                    table4EachCell3.R0(4);
                    table4EachCell3.H0(4);
                    table4EachCell3.T(0);
                    pdfTable4.h(table4EachCell3);
                }
                // Row 3
                if (!(Math.abs(salesOrder.getServiceCharge()) < 0.0001)) {
                    k0_2 noLabel1 = new k0_2("", fontBody);
                    m2_2 table4NoCellCell = new m2_2(noLabel1);
                    table4NoCellCell.T(0);
                    pdfTable4.h(table4NoCellCell);
                    // The label comes from the order's warehouse text, not from a string resource,
                    // so getWhs() must be non-null when a service charge exists.
                    k0_2 totalServiceChargeLabel = new k0_2(salesOrder.getWhs().getServiceChargeText(), fontHeader);
                    m2_2 table4EachCell1 = new m2_2(totalServiceChargeLabel);
                    table4EachCell1.F0(0);
                    table4EachCell1.R0(4);
                    table4EachCell1.H0(4);
                    table4EachCell1.T(0);
                    pdfTable4.h(table4EachCell1);
                    k0_2 totalServiceChargeColon = new k0_2(":", fontHeader);
                    m2_2 table4EachCell2 = new m2_2(totalServiceChargeColon);
                    table4EachCell2.F0(1);
                    table4EachCell2.R0(4);
                    table4EachCell2.H0(1);
                    table4EachCell2.T(0);
                    pdfTable4.h(table4EachCell2);
                    k0_2 totalServiceChargeValue =
                            new k0_2(app.getAmountFormat().format(salesOrder.getServiceCharge()),
                                    fontHeader);
                    m2_2 table4EachCell3 = new m2_2(totalServiceChargeValue);
                    table4EachCell3.F0(2);
                    table4EachCell3.R0(4);
                    table4EachCell3.H0(4);
                    table4EachCell3.T(0);
                    pdfTable4.h(table4EachCell3);
                }
                // Row 4
                if (!(Math.abs(salesOrder.getTax() + salesOrder.getServiceChargeTax()) < 0.0001)) {
                    k0_2 noLabel1 = new k0_2("", fontBody);
                    m2_2 table4NoCellCell = new m2_2(noLabel1);
                    table4NoCellCell.T(0);
                    pdfTable4.h(table4NoCellCell);
                    k0_2 totalTaxLabel = new k0_2(context.getResources().getString(R.string.share_pdf_body_tax), fontHeader);
                    m2_2 table4EachCell1 = new m2_2(totalTaxLabel);
                    table4EachCell1.F0(0);
                    table4EachCell1.R0(4);
                    table4EachCell1.H0(4);
                    table4EachCell1.T(0);
                    pdfTable4.h(table4EachCell1);
                    k0_2 totalTaxColon = new k0_2(":", fontHeader);
                    m2_2 table4EachCell2 = new m2_2(totalTaxColon);
                    table4EachCell2.F0(1);
                    table4EachCell2.R0(4);
                    table4EachCell2.H0(1);
                    table4EachCell2.T(0);
                    pdfTable4.h(table4EachCell2);
                    k0_2 totalTaxValue =
                            new k0_2(app.getAmountFormat().format(salesOrder.getTax() + salesOrder.getServiceChargeTax()),
                                    fontHeader);
                    m2_2 table4EachCell3 = new m2_2(totalTaxValue);
                    table4EachCell3.F0(2);
                    table4EachCell3.R0(4);
                    table4EachCell3.H0(4);
                    table4EachCell3.T(0);
                    pdfTable4.h(table4EachCell3);
                }
                // Row 5
                k0_2 noLabel = new k0_2("", fontBody);
                m2_2 table4NoCell = new m2_2(noLabel);
                table4NoCell.T(0);
                pdfTable4.h(table4NoCell);
                k0_2 totalAmountLabel =
                        new k0_2(context.getResources().getString(R.string.share_pdf_body_total_amount), fontHeader);
                m2_2 table4EachCell1 = new m2_2(totalAmountLabel);
                table4EachCell1.F0(0);
                table4EachCell1.R0(4);
                table4EachCell1.H0(4);
                table4EachCell1.T(0);
                pdfTable4.h(table4EachCell1);
                k0_2 totalAmountColon = new k0_2(":", fontHeader);
                m2_2 table4EachCell2 = new m2_2(totalAmountColon);
                table4EachCell2.F0(1);
                table4EachCell2.R0(4);
                table4EachCell2.H0(1);
                table4EachCell2.T(0);
                pdfTable4.h(table4EachCell2);
                k0_2 totalAmountValue =
                        new k0_2(app.getAmountFormat().format(salesOrder.getTotalAmount()),
                                fontHeader);
                m2_2 table4EachCell3 = new m2_2(totalAmountValue);
                table4EachCell3.F0(2);
                table4EachCell3.R0(4);
                table4EachCell3.H0(4);
                // T(0) is set on every cell of the totals table, on top of the table default set
                // above.
                table4EachCell3.T(0);
                pdfTable4.h(table4EachCell3);

                iTextDocument.f(pdfTable4);

                // TABLE 5 : Custom Footer
                // - Notes
                if (app.getReceiptFooter() != null && !(app.getReceiptFooter().isEmpty())) {
                    pdfTable5 = new q2_2(1);
                    pdfTable5.B0(100);
                    pdfTable5.D().T(0);
                    pdfTable5.D().R0(1);
                    pdfTable5.D().F0(1);
                    // Row 1
                    k0_2 receiptFooterLabel = new k0_2(app.getReceiptFooter(), fontFooter);
                    m2_2 receiptFooterCell = new m2_2(receiptFooterLabel);
                    receiptFooterCell.F0(1);
                    receiptFooterCell.R0(4);
                    receiptFooterCell.H0(4);
                    receiptFooterCell.T(0);
                    pdfTable5.h(receiptFooterCell);
                    iTextDocument.f(new j0_2(" "));
                    iTextDocument.f(pdfTable5);
                }

                // Close Document
                iTextDocument.close();
                // A failure while closing the writer gets its own error message and returns null.
                // Unlike the outer catch, it posts no Toast.
                try {
                    pdfWriter.close();
                } catch (Exception pdfClosingException) {
                    Log.e("ShareSalesOrderPDF",
                            "Error While Closing pdfWriter : " + pdfClosingException.toString());
                    errorMessage = "Error While Closing pdfWriter : " + pdfClosingException.toString();
                    return null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ShareSalesOrderPDF", "Error Creating Pdf");
                // Toasts must be shown from the main thread
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "Error Creating Pdf", Toast.LENGTH_SHORT).show();
                    }
                });
                // getMessage() may be null, and the text then ends in "null".
                errorMessage = "Error Creating Pdf : " + e.getMessage();
                return null;
            }
            return pdf;
        }

        @Override
        protected void onPostExecute (File file) {
            // Notify listener
            if (listener != null) {
                // A null file always means failure, and errorMessage then holds the reason set in
                // doInBackground.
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
     * This reflects the running flag, not state. running turns true only in onPreExecute, while
     * state is set in startGeneration right after execute().
     */
    public boolean isRunning () {
        return this.running;
    }
}
