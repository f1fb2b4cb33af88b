/*
 * Builds a PDF for one TransferOut on a background AsyncTask and reports the result to the host
 * activity. sharePdf starts a PdfGenerateTask only while state is readyState and switches state to
 * busyState. The task calls onPdfStarted, renders into the app cache directory, and then calls
 * onSuccess with the file or onError with the stored message. The fragment instance is retained,
 * and its listener is whichever activity is currently attached: onAttach sets it and onDetach
 * clears it, so callbacks that fire while no activity is attached are dropped. onPostExecute sets
 * state back to readyState and clears the generating flag.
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
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import java.awt.Color;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;

import java.io.File;
import java.io.FileOutputStream;

import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Holds the running task and the busy flag, which survive activity recreation because onCreate
 * retains the instance.
 */
public class BluetoothPrintJob extends Fragment {

    /**
     * These are the only two values state takes; they are instance constants rather than static
     * ones.
     */
    public final int busyState = 0, readyState = 1;
    /**
     * All fonts are shared by every task run and are never changed after creation.
     */
    private static final Font titleFont = new Font(Font.TIMES_ROMAN, 16, Font.BOLD);
    private static final Font smallFont = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font itemRowFont = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font headerFont = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font storeNameFont = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font addressFont = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font destStoreNameFont = new Font(Font.TIMES_ROMAN, 14, Font.NORMAL);
    private static final Font destAddressFont = new Font(Font.TIMES_ROMAN, 10, Font.NORMAL);
    private static final Font bodyFont = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
    private static final Font remarkFont = new Font(Font.TIMES_ROMAN, 12, Font.NORMAL);
    private iReapApplication app;
    /**
     * Set to true in onPreExecute and false in onPostExecute, so it covers only the task's own
     * lifetime, unlike state, which sharePdf sets.
     */
    private boolean generating = false;
    private PdfShareListener listener;
    /**
     * Gates sharePdf so that only one generation runs at a time; it goes back to readyState only
     * in onPostExecute.
     */
    private int state = readyState;
    private PdfGenerateTask pdfTask;

    /**
     * Returns false and does nothing while a previous task is unfinished. AsyncTask.execute must
     * be called on the main thread and runs onPreExecute synchronously, so onPdfStarted fires
     * before state becomes busyState. logoFilename must not be null, because the task calls
     * isEmpty on it.
     */
    public boolean sharePdf(TransferOut invoice, Context context, String logoFilename) {
        if (state == readyState) {
            pdfTask = new PdfGenerateTask(context, logoFilename);
            pdfTask.execute(invoice);
            state = busyState;
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // PdfShareListener.
        this.listener = (PdfShareListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps pdfTask and state across configuration changes, and
        // onAttach then binds the listener to the new activity.
        this.setRetainInstance(true);
        // The application object is read from doInBackground on the worker thread, for the user,
        // store settings and formats.
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, a finishing task reports to nobody, but onPostExecute still resets state, so
        // sharePdf works again.
        this.listener = null;
    }

    public boolean isGenerating() {
        return generating;
    }

    /**
     * Every callback is made from onPreExecute or onPostExecute, so all of them run on the main
     * thread.
     */
    public interface PdfShareListener {

        void onPdfStarted();

        void onSuccess(File pdfFile);

        void onError(String errorMessage);
    }

    private class PdfGenerateTask extends AsyncTask<TransferOut, ProgressMessage, File> {

        private final Context context;
        private final String imagePath;
        /**
         * Written on the worker thread just before doInBackground returns null, and read by
         * onPostExecute to pass to onError.
         */
        private String errorMessage;


        public PdfGenerateTask(Context context, String imagePath) {
            this.context = context;
            this.imagePath = imagePath;
        }

        @Override
        protected void onPreExecute() {
            // Skipped when no activity is attached, but generating is still set.
            if (listener != null)
                listener.onPdfStarted();
            generating = true;
        }

        @Override
        protected File doInBackground(TransferOut... salesObjs) {
            // Only the first argument is rendered; sharePdf always passes exactly one.
            TransferOut salesObj = salesObjs[0];
            File pdfFile = null;
            FileOutputStream pdfOut = null;
            try {
                // The file is named after the document number, so generating the same document
                // again truncates and overwrites the earlier cached PDF.
                String fileName = salesObj.getDocNum();
                pdfFile = new File(context.getCacheDir() + File.separator + fileName + ".pdf");
                Document document = new Document();
                // The arguments are left, right, top and bottom margins in points.
                document.setMargins(24, 24, 32, 32);
                document.setPageSize(PageSize.A4);
                pdfOut = new FileOutputStream(pdfFile);
                PdfWriter pdfWriter = PdfWriter.getInstance(document, pdfOut);
                pdfWriter.setFullCompression();
                pdfWriter.setPageEvent(new PageFooterEvent(context));
                document.open();
                document.addCreationDate();
                // getLoggedInUser must be non-null here; a null user ends in the catch block and
                // onError.
                document.addAuthor(app.getLoggedInUser().getFullName());
                document.addCreator(app.getLoggedInUser().getFullName());
                document.addHeader(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
                document.addTitle(fileName);

                // The column count comes from the array length. Each weight added here needs one
                // more cell added to headerTable.
                float headerTables[] = {2.8f, 2.2f};
                // The header table has one row: the logo cell on the left and the nested bodyTable
                // on the right. The weights 2.8:2.2 give 56% and 44% of the page width.
                PdfPTable headerTable = new PdfPTable(headerTables.length);
                headerTable.setWidthPercentage(100);
                headerTable.setWidths(headerTables);
                headerTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                headerTable.getDefaultCell().setVerticalAlignment(1);
                headerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                PdfPCell logoCell;
                // An empty path and a missing file both get a blank cell. This keeps two cells in
                // the row, so the nested bodyTable still lands in the second column.
                if (!imagePath.isEmpty()) {
                    if (new File(imagePath).exists()) {
                        Image companyImage = Image.getInstance(imagePath);
                        companyImage.scalePercent(80);
                        // scaleToFit fits the image inside a 105 by 55 point box and keeps its
                        // aspect ratio.
                        companyImage.scaleToFit(105, 55);
                        logoCell = new PdfPCell(companyImage);
                        logoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        logoCell.setVerticalAlignment(Element.ALIGN_TOP);
                        logoCell.setUseAscender(true);
                    } else {
                        logoCell = new PdfPCell(new Phrase(" ", bodyFont));
                    }
                } else {
                    logoCell = new PdfPCell(new Phrase(" ", bodyFont));
                }
                logoCell.setBorder(Rectangle.NO_BORDER);
                headerTable.addCell(logoCell);

                // This table is label, colon, value, with weights 3.0:0.5:2.5 out of 6, which is
                // about 50%, 8% and 42%. The six cells added below fill exactly two rows: document
                // number and document date.
                float bodyTables[] = {3.0f, 0.5f, 2.5f};
                PdfPTable bodyTable = new PdfPTable(bodyTables.length);
                bodyTable.setWidthPercentage(100);
                bodyTable.setWidths(bodyTables);
                bodyTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                bodyTable.getDefaultCell().setVerticalAlignment(1);
                bodyTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                PdfPCell orderNoCellNum = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_document_no), bodyFont));
                orderNoCellNum.setHorizontalAlignment(Element.ALIGN_LEFT);
                orderNoCellNum.setVerticalAlignment(Element.ALIGN_MIDDLE);
                orderNoCellNum.setPadding(2);
                orderNoCellNum.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(orderNoCellNum);

                PdfPCell colon1CellNum = new PdfPCell(new Phrase(":", bodyFont));
                colon1CellNum.setHorizontalAlignment(Element.ALIGN_CENTER);
                colon1CellNum.setVerticalAlignment(Element.ALIGN_MIDDLE);
                colon1CellNum.setPaddingBottom(2);
                colon1CellNum.setPaddingTop(2);
                colon1CellNum.setPaddingRight(1);
                colon1CellNum.setPaddingLeft(1);
                colon1CellNum.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(colon1CellNum);

                PdfPCell orderNoCell = new PdfPCell(new Phrase(salesObj.getDocNum(), bodyFont));
                orderNoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                orderNoCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                orderNoCell.setPadding(2);
                orderNoCell.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(orderNoCell);

                PdfPCell orderDateCellNum = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_document_date), bodyFont));
                orderDateCellNum.setHorizontalAlignment(Element.ALIGN_LEFT);
                orderDateCellNum.setVerticalAlignment(Element.ALIGN_MIDDLE);
                orderDateCellNum.setPadding(2);
                orderDateCellNum.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(orderDateCellNum);

                PdfPCell colon2CellNum = new PdfPCell(new Phrase(":", bodyFont));
                colon2CellNum.setHorizontalAlignment(Element.ALIGN_CENTER);
                colon2CellNum.setVerticalAlignment(Element.ALIGN_MIDDLE);
                colon2CellNum.setPaddingBottom(2);
                colon2CellNum.setPaddingTop(2);
                colon2CellNum.setPaddingRight(1);
                colon2CellNum.setPaddingLeft(1);
                colon2CellNum.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(colon2CellNum);

                // getDocDate is formatted with the application's date format, so the printed text
                // follows that setting rather than a fixed pattern.
                PdfPCell orderDateCell = new PdfPCell(new Phrase(app.getDateFormat().format(salesObj.getDocDate()), bodyFont));
                orderDateCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                orderDateCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                orderDateCell.setPadding(2);
                orderDateCell.setBorder(Rectangle.NO_BORDER);
                bodyTable.addCell(orderDateCell);

                // Adding the nested table as a cell completes the header table's single row.
                headerTable.addCell(bodyTable);

                document.add(headerTable);
                // Blank paragraphs are the only vertical spacing between blocks.
                document.add(new Paragraph(" "));
                document.add(new Paragraph(" "));

                // Two equal columns: the sending store goes on the left and the destination store
                // on the right.
                float[] addressTds = new float[]{2f, 2f};
                PdfPTable addressTbl = new PdfPTable(addressTds.length);
                addressTbl.setWidthPercentage(100);
                addressTbl.setWidths(addressTds);
                addressTbl.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                addressTbl.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                addressTbl.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

                float[] addressStoreTds = new float[]{1f};
                PdfPTable addressStoreTbl = new PdfPTable(addressStoreTds.length);
                addressStoreTbl.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                addressStoreTbl.getDefaultCell().setVerticalAlignment(1);
                addressStoreTbl.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

                // The sending store's name comes from the device's store, while its address, phone
                // and tax lines come from the application's store getters.
                PdfPCell addressCell = new PdfPCell(new Phrase(app.getDevice().getStore().getName(), storeNameFont));
                addressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                addressCell.setVerticalAlignment(Element.ALIGN_TOP);
                addressCell.setPaddingRight(4);
                addressCell.setPaddingLeft(4);
                addressCell.setPaddingBottom(2);
                addressCell.setBorder(Rectangle.NO_BORDER);
                addressStoreTbl.addCell(addressCell);

                // getPrintStoreAddress() controls the address and phone lines for both stores. Store names are
                // always printed.
                if (app.getPrintStoreAddress()) {
                    // Street, city, state and country are joined with ", ", skipping null or empty
                    // parts. For example, an empty street, city "Bandung", null state and country
                    // "Indonesia" give "Bandung, Indonesia". If every part is empty, an empty cell
                    // is still added.
                    String storeAddress = "";
                    if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet()))
                        storeAddress = storeAddress.concat(app.getStoreStreet());
                    if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                        if (!storeAddress.isEmpty())
                            storeAddress = storeAddress.concat(", ");
                        storeAddress = storeAddress.concat(app.getStoreCity());
                    }
                    if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                        if (!storeAddress.isEmpty())
                            storeAddress = storeAddress.concat(", ");
                        storeAddress = storeAddress.concat(app.getStoreState());
                    }
                    if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                        if (!storeAddress.isEmpty())
                            storeAddress = storeAddress.concat(", ");
                        storeAddress = storeAddress.concat(app.getStoreCountry());
                    }
                    final PdfPCell storeAddressCell = new PdfPCell(new Phrase(storeAddress, addressFont));
                    storeAddressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    storeAddressCell.setVerticalAlignment(Element.ALIGN_TOP);
                    storeAddressCell.setPaddingRight(4);
                    storeAddressCell.setPaddingLeft(4);
                    storeAddressCell.setPaddingBottom(2);
                    storeAddressCell.setBorder(Rectangle.NO_BORDER);
                    addressStoreTbl.addCell(storeAddressCell);

                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        String phoneText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
                        final PdfPCell phoneCell = new PdfPCell(new Phrase(phoneText, addressFont));
                        phoneCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        phoneCell.setVerticalAlignment(Element.ALIGN_TOP);
                        phoneCell.setPaddingRight(4);
                        phoneCell.setPaddingLeft(4);
                        phoneCell.setPaddingBottom(2);
                        phoneCell.setBorder(Rectangle.NO_BORDER);
                        addressStoreTbl.addCell(phoneCell);
                    }

                }
                // When getPrintStoreTax() is true, getStoreTax() must not be null, because isEmpty is called on it
                // without a null check.
                if (app.getPrintStoreTax() && !app.getStoreTax().isEmpty()) {
                    // The label comes from a string resource and the value from getStoreTax, so
                    // the line shows only when printing tax is on and the value is non-empty.
                    String npWPText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_npwp), app.getStoreTax());
                    final PdfPCell npwpCell = new PdfPCell(new Phrase(npWPText, addressFont));
                    npwpCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    npwpCell.setVerticalAlignment(Element.ALIGN_TOP);
                    npwpCell.setPaddingRight(4);
                    npwpCell.setPaddingLeft(4);
                    npwpCell.setPaddingBottom(2);
                    npwpCell.setBorder(Rectangle.NO_BORDER);
                    addressStoreTbl.addCell(npwpCell);
                }

                // The sending store's block becomes the first cell of addressTbl.
                addressTbl.addCell(addressStoreTbl);

                float[] pdfDestStoreTds = new float[]{1f};
                PdfPTable pdfDestStoreTbl = new PdfPTable(pdfDestStoreTds.length);
                addressStoreTbl.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                addressStoreTbl.getDefaultCell().setVerticalAlignment(1);
                addressStoreTbl.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

                // The destination store must be non-null, because its name is read without a
                // check.
                Store destinationStore = salesObj.getDestinationStore();

                PdfPCell destStoreCell = new PdfPCell(new Phrase(destinationStore.getName(), destStoreNameFont));
                destStoreCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                destStoreCell.setVerticalAlignment(Element.ALIGN_TOP);
                destStoreCell.setPaddingRight(4);
                destStoreCell.setPaddingLeft(4);
                destStoreCell.setPaddingBottom(2);
                destStoreCell.setBorder(Rectangle.NO_BORDER);
                pdfDestStoreTbl.addCell(destStoreCell);

                if (app.getPrintStoreAddress()) {
                    String destAddress = "";
                    // Same joining rule as the sending store, but the first part comes from
                    // getAddress rather than a street field.
                    if (destinationStore.getAddress() != null && !"".equals(destinationStore.getAddress()))
                        destAddress = destAddress.concat(destinationStore.getAddress());
                    if (destinationStore.getCity() != null && !"".equals(destinationStore.getCity())) {
                        if (!destAddress.isEmpty())
                            destAddress = destAddress.concat(", ");
                        destAddress = destAddress.concat(destinationStore.getCity());
                    }
                    if (destinationStore.getState() != null && !"".equals(destinationStore.getState())) {
                        if (!destAddress.isEmpty())
                            destAddress = destAddress.concat(", ");
                        destAddress = destAddress.concat(destinationStore.getState());
                    }
                    if (destinationStore.getCountry() != null && !"".equals(destinationStore.getCountry())) {
                        if (!destAddress.isEmpty())
                            destAddress = destAddress.concat(", ");
                        destAddress = destAddress.concat(destinationStore.getCountry());
                    }
                    final PdfPCell destAddressCell = new PdfPCell(new Phrase(destAddress, destAddressFont));
                    destAddressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    destAddressCell.setVerticalAlignment(Element.ALIGN_TOP);
                    destAddressCell.setPaddingRight(4);
                    destAddressCell.setPaddingLeft(4);
                    destAddressCell.setPaddingBottom(2);
                    destAddressCell.setBorder(Rectangle.NO_BORDER);
                    pdfDestStoreTbl.addCell(destAddressCell);

                    if (destinationStore.getPhone() != null && !"".equals(destinationStore.getPhone())) {
                        String destPhoneText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), destinationStore.getPhone());
                        final PdfPCell destPhoneCell = new PdfPCell(new Phrase(destPhoneText, destAddressFont));
                        destPhoneCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                        destPhoneCell.setVerticalAlignment(Element.ALIGN_TOP);
                        destPhoneCell.setPaddingRight(4);
                        destPhoneCell.setPaddingLeft(4);
                        destPhoneCell.setPaddingBottom(2);
                        destPhoneCell.setBorder(Rectangle.NO_BORDER);
                        pdfDestStoreTbl.addCell(destPhoneCell);
                    }
                }

                // The second cell completes addressTbl's single row.
                addressTbl.addCell(pdfDestStoreTbl);

                document.add(addressTbl);
                document.add(new Paragraph(" "));

                // The reference and remarks blocks are each emitted only when their text is
                // non-null and non-empty, so either can be absent.
                if (salesObj.getReference() != null && !salesObj.getReference().isEmpty()) {
                    float refTbl[] = {1};
                    PdfPTable refTable = new PdfPTable(refTbl.length);
                    refTable.setWidthPercentage(100);
                    refTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    refTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                    refTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
                    // Resources come from the task's context, so a detached fragment does not
                    // matter here.
                    String refText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_reference), salesObj.getReference());
                    final PdfPCell refNoCell = new PdfPCell(new Phrase(refText, remarkFont));
                    refNoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    refNoCell.setVerticalAlignment(Element.ALIGN_TOP);
                    refNoCell.setPadding(4);
                    refNoCell.setBorder(Rectangle.NO_BORDER);
                    refTable.addCell(refNoCell);
                    document.add(refTable);
                }
                if (salesObj.getRemarks() != null && !salesObj.getRemarks().isEmpty()) {
                    float remarksTbl[] = {1};
                    PdfPTable remarkTable = new PdfPTable(remarksTbl.length);
                    remarkTable.setWidthPercentage(100);
                    remarkTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    remarkTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                    remarkTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
                    String remarkText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_remarks), salesObj.getRemarks());
                    final PdfPCell remarkCell = new PdfPCell(new Phrase(remarkText, remarkFont));
                    remarkCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    remarkCell.setVerticalAlignment(Element.ALIGN_TOP);
                    remarkCell.setPadding(4);
                    remarkCell.setBorder(Rectangle.NO_BORDER);
                    remarkTable.addCell(remarkCell);
                    document.add(remarkTable);
                }

                document.add(new Paragraph(" "));

                // Item, UOM and quantity columns with weights 4:1:2, about 57%, 14% and 29%.
                float itemTds[] = {4, 1, 2};
                PdfPTable itemTable = new PdfPTable(itemTds.length);
                itemTable.setWidthPercentage(100);
                itemTable.setWidths(itemTds);
                // The first row, the three header cells, is repeated at the top of each page the
                // table spans.
                itemTable.setHeaderRows(1);
                itemTable.getDefaultCell().setVerticalAlignment(1);
                itemTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

                ///CELL HEADER
                PdfPCell headerCell;
                headerCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_item), headerFont));
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                headerCell.setPaddingLeft(4);
                headerCell.setPaddingRight(4);
                headerCell.setPaddingTop(8);
                headerCell.setPaddingBottom(8);
                itemTable.addCell(headerCell);

                headerCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_uom), headerFont));
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                headerCell.setPaddingLeft(4);
                headerCell.setPaddingRight(4);
                headerCell.setPaddingTop(8);
                headerCell.setPaddingBottom(8);
                itemTable.addCell(headerCell);

                headerCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_qty), headerFont));
                headerCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                headerCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                headerCell.setPaddingLeft(4);
                headerCell.setPaddingRight(4);
                headerCell.setPaddingTop(8);
                headerCell.setPaddingBottom(8);
                itemTable.addCell(headerCell);
                ///END HEADER

                itemTable.setComplete(false);
                document.add(itemTable);
                itemTable.flushContent();


                int rows = 0;
                // Lines alternate colors: the first, third and so on use Color.WHITE, and the second,
                // fourth and so on use the 238/238/238 color.
                boolean altRows = false;
                Color rowColor = new Color(238, 238, 238);
                // Each line adds three cells, which fill one row: a nested table with the code and
                // description, then the UOM, then the quantity.
                for (TransferOutLine item : salesObj.getLines()) {
                    Color color;
                    if (altRows) {
                        color = rowColor;
                    } else {
                        color = Color.WHITE;
                    }

                    float itemCodeQuest[] = {1};
                    PdfPTable itemRowTable = new PdfPTable(itemCodeQuest.length);
                    itemRowTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                    itemRowTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                    itemRowTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

                    PdfPCell itemCodeCell;
                    // A new bold font is created for each line instead of using one of the shared
                    // static fonts.
                    itemCodeCell = new PdfPCell(new Phrase(item.getArticle().getItemCode(), new Font(Font.TIMES_ROMAN, 12, Font.BOLD)));
                    itemCodeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    itemCodeCell.setVerticalAlignment(Element.ALIGN_TOP);
                    itemCodeCell.setPaddingLeft(4);
                    itemCodeCell.setPaddingRight(4);
                    itemCodeCell.setPaddingTop(8);
                    // Each cell gets the same background, so the whole row, including the nested
                    // code and description cells, shares one shade.
                    itemCodeCell.setBackgroundColor(color);
                    itemCodeCell.setBorder(Rectangle.NO_BORDER);
                    itemCodeCell.setBorderWidth(0f);
                    itemRowTable.addCell(itemCodeCell);

                    String desc = item.getArticle().getDescription();
                    PdfPCell descCell = new PdfPCell(new Phrase(desc, itemRowFont));
                    descCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                    descCell.setVerticalAlignment(Element.ALIGN_TOP);
                    descCell.setPaddingLeft(4);
                    descCell.setPaddingRight(4);
                    descCell.setPaddingBottom(8);
                    descCell.setBackgroundColor(color);
                    descCell.setBorder(Rectangle.NO_BORDER);
                    descCell.setBorderWidth(0f);
                    itemRowTable.addCell(descCell);

                    // The nested two-row table occupies the item column, putting the bold code
                    // above the description.
                    itemTable.addCell(itemRowTable);

                    PdfPCell uomCell = new PdfPCell(new Phrase(item.getArticle().getUom(), itemRowFont));
                    uomCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    uomCell.setVerticalAlignment(Element.ALIGN_TOP);
                    uomCell.setPaddingLeft(4);
                    uomCell.setPaddingRight(4);
                    uomCell.setPaddingTop(8);
                    uomCell.setPaddingBottom(8);
                    uomCell.setBackgroundColor(color);
                    itemTable.addCell(uomCell);

                    // The quantity uses the application's quantity format, as the total below
                    // does.
                    PdfPCell qtyCell = new PdfPCell(new Phrase(app.getQuantityFormat().format(item.getQuantity()), itemRowFont));
                    qtyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    qtyCell.setVerticalAlignment(Element.ALIGN_TOP);
                    qtyCell.setPaddingLeft(4);
                    qtyCell.setPaddingRight(4);
                    qtyCell.setPaddingTop(8);
                    qtyCell.setPaddingBottom(8);
                    qtyCell.setBackgroundColor(color);
                    itemTable.addCell(qtyCell);

                    // write the rows collected so far to the document every 20 rows
                    if (rows % 20 == 0) {
                        itemTable.setComplete(false);
                        document.add(itemTable);
                        itemTable.flushContent();
                    }
                    rows++;
                    // Toggled after each line, so line colors alternate no matter where the
                    // flushes fall.
                    altRows = !altRows;
                }

                // Marking the table complete lets the final add write the remaining rows and close
                // the table. With no lines at all, only the header row appears.
                itemTable.setComplete(true);
                document.add(itemTable);

                document.add(new Paragraph(" "));

                // Four columns with weights 5:2:1:3 out of 11. The first cell is an empty spacer
                // that pushes the label, colon and value to the right.
                float totalTds[] = {5, 2, 1, 3};
                PdfPTable totalTable = new PdfPTable(totalTds.length);
                totalTable.setWidthPercentage(100);
                totalTable.setWidths(totalTds);
                totalTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
                totalTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
                totalTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);

                PdfPCell totalCell;
                totalCell = new PdfPCell(new Phrase("", itemRowFont));
                totalCell.setBorder(Rectangle.NO_BORDER);
                totalTable.addCell(totalCell);

                totalCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_total_qty), headerFont));
                totalCell.setHorizontalAlignment(Element.ALIGN_LEFT);
                totalCell.setVerticalAlignment(Element.ALIGN_TOP);
                totalCell.setPadding(4);
                totalCell.setBorder(Rectangle.NO_BORDER);
                totalTable.addCell(totalCell);

                totalCell = new PdfPCell(new Phrase(":", headerFont));
                totalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                totalCell.setVerticalAlignment(Element.ALIGN_TOP);
                totalCell.setPadding(1);
                totalCell.setBorder(Rectangle.NO_BORDER);
                totalTable.addCell(totalCell);

                // The total comes from getTotalQuantity, not from adding up the printed lines.
                totalCell = new PdfPCell(new Phrase(app.getQuantityFormat().format(salesObj.getTotalQuantity()), headerFont));
                totalCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                totalCell.setVerticalAlignment(Element.ALIGN_TOP);
                totalCell.setPadding(4);
                totalCell.setBorder(Rectangle.NO_BORDER);
                totalTable.addCell(totalCell);

                document.add(totalTable);

                document.close();
                try {
                    // A failure here returns null with its own message, without the toast that the
                    // outer catch block shows.
                    pdfWriter.close();
                } catch (Exception e) {
                    Log.e("ShareSalesPDF", "Error While Closing pdfWriter : " + e.toString());
                    errorMessage = "Error While Closing pdfWriter : " + e.toString();
                    return null;
                }

            } catch (Exception e) {
                // Any exception while building the PDF lands here. The stream is closed quietly, a
                // toast is posted, and null is returned so onPostExecute calls onError. The
                // partially written file is not deleted.
                e.printStackTrace();
                Log.e("ShareSalesPDF", "Error Creating Pdf");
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
                        Toast.makeText(context, "Error Creating Pdf", Toast.LENGTH_SHORT).show();
                    }
                });
                errorMessage = "Error Creating Pdf : " + e.getMessage();
                return null;
            }
            // Reached only after both closes succeed.
            return pdfFile;
        }


        @Override
        protected void onPostExecute(File pdfFile) {
            // The listener is read at this moment, so the result goes to the activity attached
            // now, which after a recreation is the new one.
            if (listener != null)
                if (pdfFile != null)
                    listener.onSuccess(pdfFile);
                else
                    listener.onError(errorMessage);
            // Reset even when no listener is attached, so a later sharePdf call can start a new
            // task.
            state = readyState;
            generating = false;
        }
    }
}
