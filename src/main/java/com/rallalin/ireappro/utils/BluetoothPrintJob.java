package com.rallalin.ireappro.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import j2.e_2;
import j2.i0_2;
import j2.j0_2;
import j2.k0_2;
import j2.k_2;
import j2.p_2;
import j2.t_2;

import java.io.File;
import java.io.FileOutputStream;

import p2.m2_2;
import p2.q2_2;
import p2.t3_2;

/**
 * Retained fragment that builds a transfer-out PDF on a background task and reports the result to
 * the host activity through PdfShareListener. Only one build runs at a time.
 */
public class BluetoothPrintJob extends Fragment {

    /**
     * sharePdf accepts a request only in readyState. The state stays busyState from the moment a
     * task is started until its onPostExecute runs.
     */
    public final int busyState = 0, readyState = 1;
    private static final p_2 titleFont = new p_2(p_2.b_2.TIMES_ROMAN, 16, 1);
    private static final p_2 smallFont = new p_2(p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final p_2 itemRowFont = new p_2(p_2.b_2.TIMES_ROMAN, 12, 0);
    private static final p_2 headerFont = new p_2(p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final p_2 storeNameFont = new p_2(p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final p_2 addressFont = new p_2(p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final p_2 destStoreNameFont = new p_2(p_2.b_2.TIMES_ROMAN, 14, 0);
    private static final p_2 destAddressFont = new p_2(p_2.b_2.TIMES_ROMAN, 10, 0);
    private static final p_2 bodyFont = new p_2(p_2.b_2.TIMES_ROMAN, 12, 0);
    private static final p_2 remarkFont = new p_2(p_2.b_2.TIMES_ROMAN, 12, 0);
    private iReapApplication app;
    private boolean generating = false;
    private PdfShareListener listener;
    private int state = readyState;
    private PdfGenerateTask pdfTask;

    /**
     * Returns false without queuing anything when a build is already running, so callers must
     * retry later themselves. Needs onCreate to have run first, because the task reads app.
     */
    public boolean sharePdf(TransferOut invoice, Context context, String logoFilename) {
        if (state == readyState) {
            pdfTask = new PdfGenerateTask(context, logoFilename);
            pdfTask.execute(invoice);
            // Marked busy on the calling thread right after execute, so a second immediate call is
            // refused.
            state = busyState;
            return true;
        }
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PdfShareListener, or this cast throws
        // ClassCastException.
        this.listener = (PdfShareListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps pdfTask and state alive across activity recreation. The
        // next onAttach then wires the running task to the new activity's listener.
        this.setRetainInstance(true);
        app = (iReapApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps results from reaching a detached activity. A build that
        // finishes while detached is not reported, but state is still reset.
        this.listener = null;
    }

    /**
     * Set true in onPreExecute, not in sharePdf, so it can briefly lag behind state.
     */
    public boolean isGenerating() {
        return generating;
    }

    public interface PdfShareListener {

        void onStart();

        void onSuccess(File pdfFile);

        void onError(String errorMessage);
    }

    private class PdfGenerateTask extends AsyncTask<TransferOut, ProgressMessage, File> {

        private final Context context;
        private final String imagePath;
        private String errorMessage;


        public PdfGenerateTask(Context context, String imagePath) {
            this.context = context;
            this.imagePath = imagePath;
        }

        @Override
        protected void onPreExecute() {
            if (listener != null)
                listener.onStart();
            generating = true;
        }

        @Override
        protected File doInBackground(TransferOut... salesObjs) {
            TransferOut salesObj = salesObjs[0];
            File pdfFile = null;
            try {
                String fileName = salesObj.getDocNum();
                // The file is named after the document number in the cache directory, so
                // rebuilding the same document overwrites the earlier file. A null number yields
                // "null.pdf".
                pdfFile = new File(context.getCacheDir() + File.separator + fileName + ".pdf");
                k_2 document = new k_2();
                document.e(24, 24, 32, 32);
                document.b(i0_2.k);
                t3_2 pdfWriter = t3_2.h0(document, new FileOutputStream(pdfFile));
                pdfWriter.M0();
                pdfWriter.N0(new PageFooterEvent(context));
                document.a();
                document.h();
                document.g(com.rallalin.ireappro.R().getFullName());
                document.i(com.rallalin.ireappro.R().getFullName());
                document.k(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
                document.o(fileName);

                // The column count comes from the array length. Each weight added here needs one
                // more cell added to headerTace.
                float headerTables[] = {2.8f, 2.2f};
                q2_2 headerTace = new q2_2(headerTables.length);
                headerTace.B0(100);
                headerTace.C0(headerTables);
                headerTace.D().T(0);
                headerTace.D().R0(1);
                headerTace.D().F0(0);
                m2_2 logoCell;
                // imagePath must not be null, or isEmpty throws and the build fails through
                // onError. An empty path or a missing file both fall back to a blank cell, so the
                // first column is always filled.
                if (!imagePath.isEmpty()) {
                    if (new File(imagePath).exists()) {
                        t_2 companyImage = t_2.v0(imagePath);
                        companyImage.t1(80);
                        companyImage.c1(105, 55);
                        logoCell = new m2_2(companyImage);
                        logoCell.F0(0);
                        logoCell.R0(4);
                        logoCell.Q0(true);
                    } else {
                        logoCell = new m2_2(new k0_2(" ", bodyFont));
                    }
                } else {
                    logoCell = new m2_2(new k0_2(" ", bodyFont));
                }
                logoCell.T(0);
                headerTace.h(logoCell);

                // Three columns, filled as label, colon, value twice (number, then date). Keep
                // each group of three together so every row lines up.
                float bodyTables[] = {3.0f, 0.5f, 2.5f};
                q2_2 bodyTace = new q2_2(bodyTables.length);
                bodyTace.B0(100);
                bodyTace.C0(bodyTables);
                bodyTace.D().T(0);
                bodyTace.D().R0(1);
                bodyTace.D().F0(0);
                m2_2 orderNoCellNum = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_document_no), bodyFont));
                orderNoCellNum.F0(0);
                orderNoCellNum.R0(5);
                orderNoCellNum.H0(2);
                orderNoCellNum.T(0);
                bodyTace.h(orderNoCellNum);

                m2_2 colon1CellNum = new m2_2(new k0_2(":", bodyFont));
                colon1CellNum.F0(1);
                colon1CellNum.R0(5);
                colon1CellNum.I0(2);
                colon1CellNum.L0(2);
                colon1CellNum.K0(1);
                colon1CellNum.J0(1);
                colon1CellNum.T(0);
                bodyTace.h(colon1CellNum);

                m2_2 orderNoCell = new m2_2(new k0_2(salesObj.getDocNum(), bodyFont));
                orderNoCell.F0(0);
                orderNoCell.R0(5);
                orderNoCell.H0(2);
                orderNoCell.T(0);
                bodyTace.h(orderNoCell);

                m2_2 orderDateCellNum = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_document_date), bodyFont));
                orderDateCellNum.F0(0);
                orderDateCellNum.R0(5);
                orderDateCellNum.H0(2);
                orderDateCellNum.T(0);
                bodyTace.h(orderDateCellNum);

                m2_2 colon2CellNum = new m2_2(new k0_2(":", bodyFont));
                colon2CellNum.F0(1);
                colon2CellNum.R0(5);
                colon2CellNum.I0(2);
                colon2CellNum.L0(2);
                colon2CellNum.K0(1);
                colon2CellNum.J0(1);
                colon2CellNum.T(0);
                bodyTace.h(colon2CellNum);

                m2_2 orderDateCell = new m2_2(new k0_2(app.getDateFormat().format(salesObj.getDocDate()), bodyFont));
                orderDateCell.F0(0);
                orderDateCell.R0(5);
                orderDateCell.H0(2);
                orderDateCell.T(0);
                bodyTace.h(orderDateCell);

                headerTace.i(bodyTace);

                document.f(headerTace);
                document.f(new j0_2(" "));
                document.f(new j0_2(" "));

                // Two columns: the source store block and the destination store block, one nested
                // table each.
                float[] addressTds = new float[]{2f, 2f};
                q2_2 addressTbl = new q2_2(addressTds.length);
                addressTbl.B0(100);
                addressTbl.C0(addressTds);
                addressTbl.D().T(0);
                addressTbl.D().R0(4);
                addressTbl.D().F0(0);

                float[] addressStoreTds = new float[]{1f};
                q2_2 addressStoreTbl = new q2_2(addressStoreTds.length);
                addressStoreTbl.D().T(0);
                addressStoreTbl.D().R0(1);
                addressStoreTbl.D().F0(0);

                m2_2 addressCell = new m2_2(new k0_2(app.getDevice().getStore().getName(), storeNameFont));
                addressCell.F0(0);
                addressCell.R0(4);
                addressCell.K0(4);
                addressCell.J0(4);
                addressCell.I0(2);
                addressCell.T(0);
                addressStoreTbl.h(addressCell);

                // Q0() controls the address and phone lines for both stores. Store names are
                // always printed.
                if (app.getPrintStoreAddress()) {
                    // Joins the non-empty parts with ", " and skips null or empty ones. For
                    // example, parts "A", "", "C", "D" give "A, C, D". If every part is empty, the
                    // cell is still added with an empty string.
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
                    final m2_2 storeAddressCell = new m2_2(new k0_2(storeAddress, addressFont));
                    storeAddressCell.F0(0);
                    storeAddressCell.R0(4);
                    storeAddressCell.K0(4);
                    storeAddressCell.J0(4);
                    storeAddressCell.I0(2);
                    storeAddressCell.T(0);
                    addressStoreTbl.h(storeAddressCell);

                    // The phone line appears only when a number is set, so the block may end after
                    // the address.
                    if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                        String phoneText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
                        final m2_2 phoneCell = new m2_2(new k0_2(phoneText, addressFont));
                        phoneCell.F0(0);
                        phoneCell.R0(4);
                        phoneCell.K0(4);
                        phoneCell.J0(4);
                        phoneCell.I0(2);
                        phoneCell.T(0);
                        addressStoreTbl.h(phoneCell);
                    }

                }
                // When R0() is true, z0() must not be null, because isEmpty is called on it
                // without a null check.
                if (app.getPrintStoreTax() && !app.getStoreTax().isEmpty()) {
                    String npWPText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_npwp), app.getStoreTax());
                    final m2_2 npwpCell = new m2_2(new k0_2(npWPText, addressFont));
                    npwpCell.F0(0);
                    npwpCell.R0(4);
                    npwpCell.K0(4);
                    npwpCell.J0(4);
                    npwpCell.I0(2);
                    npwpCell.T(0);
                    addressStoreTbl.h(npwpCell);
                }

                addressTbl.i(addressStoreTbl);

                float[] pdfDestStoreTds = new float[]{1f};
                q2_2 pdfDestStoreTbl = new q2_2(pdfDestStoreTds.length);
                addressStoreTbl.D().T(0);
                addressStoreTbl.D().R0(1);
                addressStoreTbl.D().F0(0);

                // The transfer must carry a destination store. A null one throws at getName and
                // the build fails.
                Store destinationStore = salesObj.getDestinationStore();

                m2_2 destStoreCell = new m2_2(new k0_2(destinationStore.getName(), destStoreNameFont));
                destStoreCell.F0(0);
                destStoreCell.R0(4);
                destStoreCell.K0(4);
                destStoreCell.J0(4);
                destStoreCell.I0(2);
                destStoreCell.T(0);
                pdfDestStoreTbl.h(destStoreCell);

                if (app.getPrintStoreAddress()) {
                    String destAddress = "";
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
                    final m2_2 destAddressCell = new m2_2(new k0_2(destAddress, destAddressFont));
                    destAddressCell.F0(0);
                    destAddressCell.R0(4);
                    destAddressCell.K0(4);
                    destAddressCell.J0(4);
                    destAddressCell.I0(2);
                    destAddressCell.T(0);
                    pdfDestStoreTbl.h(destAddressCell);

                    if (destinationStore.getPhone() != null && !"".equals(destinationStore.getPhone())) {
                        String destPhoneText = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), destinationStore.getPhone());
                        final m2_2 destPhoneCell = new m2_2(new k0_2(destPhoneText, destAddressFont));
                        destPhoneCell.F0(0);
                        destPhoneCell.R0(4);
                        destPhoneCell.K0(4);
                        destPhoneCell.J0(4);
                        destPhoneCell.I0(2);
                        destPhoneCell.T(0);
                        pdfDestStoreTbl.h(destPhoneCell);
                    }
                }

                addressTbl.i(pdfDestStoreTbl);

                document.f(addressTbl);
                document.f(new j0_2(" "));

                // Reference and remarks tables are added only for non-null, non-empty values, so
                // either one may be absent.
                if (salesObj.getReference() != null && !salesObj.getReference().isEmpty()) {
                    float refTbl[] = {1};
                    q2_2 refTable = new q2_2(refTbl.length);
                    refTable.B0(100);
                    refTable.D().T(0);
                    refTable.D().R0(4);
                    refTable.D().F0(1);
                    // This uses the fragment's getResources rather than context. It throws
                    // IllegalStateException if the fragment is detached mid-build, and that ends
                    // up in onError.
                    String refText = String.format("%s : %s", getResources().getString(R.string.share_pdf_reference), salesObj.getReference());
                    final m2_2 refNoCell = new m2_2(new k0_2(refText, remarkFont));
                    refNoCell.F0(0);
                    refNoCell.R0(4);
                    refNoCell.H0(4);
                    refNoCell.T(0);
                    refTable.h(refNoCell);
                    document.f(refTable);
                }
                if (salesObj.getRemarks() != null && !salesObj.getRemarks().isEmpty()) {
                    float remarksTbl[] = {1};
                    q2_2 remarkTable = new q2_2(remarksTbl.length);
                    remarkTable.B0(100);
                    remarkTable.D().T(0);
                    remarkTable.D().R0(4);
                    remarkTable.D().F0(0);
                    String remarkText = String.format("%s : %s", getResources().getString(R.string.share_pdf_remarks), salesObj.getRemarks());
                    final m2_2 remarkCell = new m2_2(new k0_2(remarkText, remarkFont));
                    remarkCell.F0(0);
                    remarkCell.R0(4);
                    remarkCell.H0(4);
                    remarkCell.T(0);
                    remarkTable.h(remarkCell);
                    document.f(remarkTable);
                }

                document.f(new j0_2(" "));

                // Three columns: item (code stacked over description), unit, quantity. Each line
                // below must add exactly three cells in that order.
                float itemTds[] = {4, 1, 2};
                q2_2 itemTable = new q2_2(itemTds.length);
                itemTable.B0(100);
                itemTable.C0(itemTds);
                itemTable.q0(1);
                itemTable.D().R0(1);
                itemTable.D().F0(1);

                ///CELL HEADER
                m2_2 headerCell;
                headerCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_item), headerFont));
                headerCell.F0(1);
                headerCell.R0(5);
                headerCell.J0(4);
                headerCell.K0(4);
                headerCell.L0(8);
                headerCell.I0(8);
                itemTable.h(headerCell);

                headerCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_uom), headerFont));
                headerCell.F0(1);
                headerCell.R0(5);
                headerCell.J0(4);
                headerCell.K0(4);
                headerCell.L0(8);
                headerCell.I0(8);
                itemTable.h(headerCell);

                headerCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_qty), headerFont));
                headerCell.F0(1);
                headerCell.R0(5);
                headerCell.J0(4);
                headerCell.K0(4);
                headerCell.L0(8);
                headerCell.I0(8);
                itemTable.h(headerCell);
                ///END HEADER

                itemTable.o0(false);
                // The header row is written on its own before any lines.
                document.f(itemTable);
                itemTable.e();


                int rows = 0;
                // Lines alternate colors: the first, third and so on use e_2.b, and the second,
                // fourth and so on use the 238/238/238 color.
                boolean altRows = false;
                e_2 rowColor = new e_2(238, 238, 238);
                // With no lines the loop is skipped, and only the header and totals appear.
                for (TransferOutLine item : salesObj.getLines()) {
                    e_2 color;
                    if (altRows) {
                        color = rowColor;
                    } else {
                        color = e_2.b;
                    }

                    // The nested single-column table stacks the code over the description inside
                    // the first item column.
                    float itemCodeQuest[] = {1};
                    q2_2 itemRowTable = new q2_2(itemCodeQuest.length);
                    itemRowTable.D().T(0);
                    itemRowTable.D().R0(4);
                    itemRowTable.D().F0(0);

                    m2_2 itemCodeCell;
                    itemCodeCell = new m2_2(new k0_2(item.getArticle().getItemCode(), new p_2(p_2.b_2.TIMES_ROMAN, 12, 1)));
                    itemCodeCell.F0(0);
                    itemCodeCell.R0(4);
                    itemCodeCell.J0(4);
                    itemCodeCell.K0(4);
                    itemCodeCell.L0(8);
                    itemCodeCell.S(color);
                    itemCodeCell.T(0);
                    itemCodeCell.V(0f);
                    itemRowTable.h(itemCodeCell);

                    String desc = item.getArticle().getDescription();
                    m2_2 descCell = new m2_2(new k0_2(desc, itemRowFont));
                    descCell.F0(0);
                    descCell.R0(4);
                    descCell.J0(4);
                    descCell.K0(4);
                    descCell.I0(8);
                    descCell.S(color);
                    descCell.T(0);
                    descCell.V(0f);
                    itemRowTable.h(descCell);

                    itemTable.i(itemRowTable);

                    m2_2 uomCell = new m2_2(new k0_2(item.getArticle().getUom(), itemRowFont));
                    uomCell.F0(1);
                    uomCell.R0(4);
                    uomCell.J0(4);
                    uomCell.K0(4);
                    uomCell.L0(8);
                    uomCell.I0(8);
                    uomCell.S(color);
                    itemTable.h(uomCell);

                    m2_2 qtyCell = new m2_2(new k0_2(app.getQuantityFormat().format(item.getQuantity()), itemRowFont));
                    qtyCell.F0(1);
                    qtyCell.R0(4);
                    qtyCell.J0(4);
                    qtyCell.K0(4);
                    qtyCell.L0(8);
                    qtyCell.I0(8);
                    qtyCell.S(color);
                    itemTable.h(qtyCell);

                    // write the rows collected so far to the document every 20 rows
                    if (rows % 20 == 0) {
                        itemTable.o0(false);
                        document.f(itemTable);
                        itemTable.e();
                    }
                    // rows is incremented after the check, so flushes happen after the 1st, 21st,
                    // 41st and later lines, not after the 20th.
                    rows++;
                    altRows = !altRows;
                }

                // Whatever lines remain since the last flush are written here.
                itemTable.o0(true);
                document.f(itemTable);

                document.f(new j0_2(" "));

                // Exactly four cells (blank spacer, label, colon, value) fill this single row.
                float totalTds[] = {5, 2, 1, 3};
                q2_2 totalTable = new q2_2(totalTds.length);
                totalTable.B0(100);
                totalTable.C0(totalTds);
                totalTable.D().T(0);
                totalTable.D().R0(4);
                totalTable.D().F0(0);

                m2_2 totalCell;
                // The empty first cell only pads the label and value toward the right.
                totalCell = new m2_2(new k0_2("", itemRowFont));
                totalCell.T(0);
                totalTable.h(totalCell);

                totalCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_total_qty), headerFont));
                totalCell.F0(0);
                totalCell.R0(4);
                totalCell.H0(4);
                totalCell.T(0);
                totalTable.h(totalCell);

                totalCell = new m2_2(new k0_2(":", headerFont));
                totalCell.F0(1);
                totalCell.R0(4);
                totalCell.H0(1);
                totalCell.T(0);
                totalTable.h(totalCell);

                totalCell = new m2_2(new k0_2(app.getQuantityFormat().format(salesObj.getTotalQuantity()), headerFont));
                totalCell.F0(1);
                totalCell.R0(4);
                totalCell.H0(4);
                totalCell.T(0);
                totalTable.h(totalCell);

                document.f(totalTable);

                // The document is closed before the writer. A failure closing the writer is
                // reported separately, and a partial file may remain in the cache.
                document.close();
                try {
                    pdfWriter.close();
                } catch (Exception e) {
                    Log.e("ShareSalesPDF", "Error While Closing pdfWriter : " + e.toString());
                    errorMessage = "Error While Closing pdfWriter : " + e.toString();
                    return null;
                }

            } catch (Exception e) {
                // Any failure in the build lands here. The method returns null and errorMessage is
                // filled, so onPostExecute routes it to onError. e.getMessage() may be null, which
                // prints as "null".
                e.printStackTrace();
                Log.e("ShareSalesPDF", "Error Creating Pdf");
                Toast.makeText(context, "Error Creating Pdf", Toast.LENGTH_SHORT).show();
                errorMessage = "Error Creating Pdf : " + e.getMessage();
                return null;
            }
            return pdfFile;
        }


        @Override
        protected void onPostExecute(File pdfFile) {
            // Runs on the UI thread. A null result means errorMessage was set by one of the two
            // catch blocks.
            if (listener != null)
                if (pdfFile != null)
                    listener.onSuccess(pdfFile);
                else
                    listener.onError(errorMessage);
            // Reset whether or not a listener was attached, so the next sharePdf call is accepted.
            state = readyState;
            generating = false;
        }
    }
}
