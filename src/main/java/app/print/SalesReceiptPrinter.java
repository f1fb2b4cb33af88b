/*
 * Builds a 136-column sales receipt from a Sales record and the application's print settings, and
 * sends it as raw bytes to a USB printer through bulk transfers. printReceipt gathers every row
 * into one list in this order: document number and date, optional title, store and partner columns
 * side by side, the column header, item rows from buildItemLines, a total row, a key/value summary
 * block, and the footer. paginate then cuts that list into pages. Each page is sent line by line
 * with CRLF, then a page marker, then a repeated column header on every page but the last.
 * formatRow, center, alignLeft, alignRight and wrapText keep each row inside the fixed column
 * widths. The cashier, copy flag, pay method and logo path come from setters, and setPayMethod
 * must be called before printReceipt because payMethod is dereferenced there.
 */
package app.print;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance prints one Sales record over a USB connection that the caller has already opened
 * and handed in through the constructor.
 */
public class SalesReceiptPrinter {

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbConnection;
    private UsbEndpoint usbEndpoint;
    private final iReapApplication app;

    public User getCashier() {
        return cashier;
    }

    public void setCashier(User cashier) {
        this.cashier = cashier;
    }

    /**
     * Optional. When null, the cashier part of the print-date line is left out even if user-login
     * printing is on.
     */
    private User cashier;
    /**
     * Column widths in characters. formatRow uses each width minus one or two, so separators plus
     * contents add up to exactly 136 on every row.
     */
    private int itemWidth;
    private int qtyWidth;
    private int priceWidth;
    private int discountWidth;
    private int subTotalWidth;
    private final Sales sales;
    /**
     * When true, printReceipt adds a centered copy banner just above the item table.
     */
    private boolean copy = false;
    /**
     * Its getType() value chooses which payment rows go into the summary block. It is read without
     * a null check.
     */
    private PayMethod payMethod;
    public void setCopy(boolean copy) {
        this.copy = copy;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public void setPayMethod(PayMethod payMethod) {
        this.payMethod = payMethod;
    }

    private String logoPath;

    public void setPrintHeader(boolean printHeader) {
        this.printHeader = printHeader;
    }

    private boolean printHeader;

    private final DecimalFormat decimalFormat;

    /**
     * The connection and endpoint are only stored here; printReceipt checks them for null before
     * each use. The item, qty, price and discount widths are fixed, and the subtotal column takes
     * what is left of 136.
     */
    public SalesReceiptPrinter(iReapApplication app, UsbManager usbManager, UsbDevice usbDevice, UsbDeviceConnection usbConnection, UsbEndpoint usbEndpoint, Sales sales) {
        decimalFormat = new DecimalFormat("##.##");
        this.sales = sales;
        this.app = app;

        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.usbConnection = usbConnection;
        this.usbEndpoint = usbEndpoint;

        itemWidth = 54;
        qtyWidth = 13;
        priceWidth = 21;
        discountWidth = 21;
        // 136 - 54 - 13 - 21 - 21 = 27, so the subtotal column is 27 wide.
        subTotalWidth = 136 - itemWidth - qtyWidth - priceWidth - discountWidth;
    }

    /**
     * Returns text padded on both sides to exactly width characters, or cut to width when it is
     * too long.
     */
    private static String center(String text, int width) {
        if (text.length() >= width) return text.substring(0, width);
        // padL is the floor of half the slack, so an odd leftover space goes to the right. For
        // example "ABC" in width 6 gets 1 space on the left and 2 on the right.
        int padL = (width - text.length()) / 2;
        return StringRepeater.repeat(" ", padL) + text + StringRepeater.repeat(" ", width - text.length() - padL);
    }

    /**
     * Lays two wrapped text blocks side by side, one output row per index. The shorter block is
     * filled with blanks so neither block loses rows.
     */
    private static List<String> mergeColumns(String[] left, String[] right) {
        int max = Math.max(left.length, right.length);
        List<String> out = new ArrayList<String>();

        for (int i = 0; i < max; i++) {
            // The left block is padded or cut to 67 characters so the right block always starts at
            // column 69, after the two-space gap.
            String l = i < left.length ? alignLeft(left[i], 67) : alignLeft("", 67);
            String r = i < right.length ? right[i] : "";

            // The right text is not padded or cut, so a right entry longer than 67 makes the row
            // wider than 136.
            out.add(l + "  " + r);
        }

        return out;
    }

    /**
     * Returns one or more rows for one receipt line. The first row carries all the numbers, and
     * any wrapped overflow, team names and note go in the item column with blank numeric cells.
     * When line is null, only the name/description rows are built, which is how the total row is
     * produced.
     */
    private List<String> buildItemLines(
            Sales.Line line,
            String itemName,
            String itemDesc,
            String note,
            String qty,
            String price,
            String discount,
            String subtotal) {

        List<String> lines = new ArrayList<>();

        // --- wrap item + desc together (ITEM column only)
        String fullItemText = itemName + " - " + itemDesc;
        // The " - " joiner always gives wrapText at least one word, so wrappedLines[0] exists.
        // With an empty description the text ends in "-", as in the total row "Total (3) -".
        // Wrapping at itemWidth - 1 = 53 matches the item cell in formatRow, so wrapped pieces are
        // not cut unless a single word is longer than 53.
        String[] wrappedLines = wrapText(fullItemText, itemWidth - 1);
        // --- first line with numeric values
        lines.add(formatRow(
                wrappedLines[0],
                qty,
                price,
                discount,
                subtotal,
                false
        ));

        // --- remaining wrapped lines (empty values)
        for (int i = 1; i < wrappedLines.length; i++) {
            lines.add(formatRow(wrappedLines[i], "", "", "", "", false));
        }

        // --- optional sales team and note lines
        if (line != null) {
            // For each team member, the full name is used when it is not blank after trimming,
            // otherwise the email. getFullName() is trimmed without a null check, so it must not
            // return null. Each wrapped piece gets a "* " prefix.
            if (app.getPrintSalesTeam() ) {
                if (line.getTeam1() != null) {
                    if (!line.getTeam1().getFullName().trim().isEmpty()) {
                        String[] teamWraps = wrapText(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getFullName()), itemWidth - 1);
                        for (String wrap : teamWraps) {
                            lines.add(formatRow("* " + wrap, "", "", "", "", false));
                        }
                    }else {
                        String[] teamWraps = wrapText(app.getResources().getString(R.string.text_print_team1,line.getTeam1().getEmail()), itemWidth - 1);
                        for (String wrap : teamWraps) {
                            lines.add(formatRow("* " + wrap, "", "", "", "", false));
                        }
                    }
                }
                if (line.getTeam2() != null) {
                    if (!line.getTeam2().getFullName().trim().isEmpty()) {
                        String[] teamWraps = wrapText(app.getResources().getString(R.string.text_print_team1,line.getTeam2().getFullName()), itemWidth - 1);
                        for (String wrap : teamWraps) {
                        lines.add(formatRow("* " + wrap, "", "", "", "", false));
                        }
                    }else {
                        String[] teamWraps = wrapText(app.getResources().getString(R.string.text_print_team1,line.getTeam2().getEmail()), itemWidth - 1);
                        for (String wrap : teamWraps) {
                            lines.add(formatRow("* " + wrap, "", "", "", "", false));
                        }
                    }
                }
            }
            // note is dereferenced on this path, so callers must pass a non-null note whenever
            // line is non-null and note printing is on. An empty note adds no rows.
            if(  app.getPrintNote() ) {
                // The "* " prefix adds two characters to a piece wrapped at 53. A piece longer
                // than 51 is therefore cut by alignLeft inside formatRow.
                if (!note.isEmpty()) {
                    String[] noteWraps = wrapText(note, itemWidth - 1);
                    for (String wrap : noteWraps) {
                        lines.add(formatRow("* " + wrap, "", "", "", "", false));
                    }
                }
            }
        }

        return lines;
    }

    /**
     * beta selects the column-header style: every cell is centered between "|" marks. Otherwise
     * the item is left-aligned and numbers right-aligned with two-space gaps. Both styles add up
     * to 136: 53+2+11+2+19+2+19+2+26 for data, and 6 bars plus 53+12+20+20+25 for the header.
     */
    private String formatRow(
            String itemName,
            String qty,
            String price,
            String disc,
            String subtotal,
            boolean beta) {
        if (beta) {
            return "|" + center(itemName, itemWidth - 1)
                    + "|" + center(qty, qtyWidth - 1)
                    + "|" + center(price, priceWidth - 1)
                    + "|" + center(disc, discountWidth - 1)
                    + "|" + center(subtotal, subTotalWidth-2)
                    + "|";
        }else {
            // The cell widths here are the field widths minus two, except item (minus one) and
            // subtotal (minus one). Values longer than their cell are cut from the right by
            // alignRight, so oversized amounts lose their trailing digits.
            return alignLeft(itemName, itemWidth - 1) + "  "
                    + alignRight(qty, qtyWidth - 2) + "  "
                    + alignRight(price, priceWidth - 2) + "  "
                    + alignRight(disc, discountWidth - 2) + "  "
                    + alignRight(subtotal, subTotalWidth - 1);
        }
    }


    /**
     * Builds "key : value" rows with keys left-aligned in maxDict columns and values
     * right-aligned, so every row has the same width when no entry exceeds the given widths. The
     * map's iteration order is the row order; callers pass a LinkedHashMap to keep insertion
     * order.
     */
    public static List<String> formatKeyValues(Map<String, String> map, int maxDict, int maxDesc) {
        // Three extra columns are added to the value width. With maxDict 20 and maxDesc 23, each
        // row is 20 + 3 (" : ") + 26 = 49 characters.
        maxDesc = maxDesc + (2 + 1);
        List<String> temp = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            // String.format only pads and never cuts, so a key or value longer than its width
            // makes that row wider instead of being cut.
            String line = String.format("%-" + maxDict + "s : %" + maxDesc + "s",
                    key, value);

            temp.add(line);
            // Each formatted row is also echoed to standard output.
            System.out.println(line);
        }
        return temp;
    }

    /**
     * Pads on the left to width, or keeps only the first width characters when the text is at
     * least that long.
     */
    private static String alignRight(String text, int width) {
        if (text.length() >= width) return text.substring(0, width);
        return String.format("%" + width + "s", text);
    }

    /**
     * Pads on the right to width, or keeps only the first width characters when the text is at
     * least that long.
     */
    private static String alignLeft(String text, int width) {
        if (text.length() >= width) return text.substring(0, width);
        return String.format("%-" + width + "s", text);
    }

    /**
     * Splits the rows into pages of 60 rows first, then 57 rows each. The 3 fewer rows match the
     * separator, header and separator lines that printReceipt sends after every page except the
     * last.
     */
    private List<List<String>> paginate(List<String> allLines) {
        List<List<String>> pages = new ArrayList<List<String>>();

        // rows per page:
        // page 1: 60 (rows 0..59)
        // page 2: up to row 117
        // page 3 and later: 57 rows each, page 3 starts at 117
        double totalLines = allLines.size();
        // The loop below uses the literal 60 and 57 instead of this variable, so both places must
        // change together.
        double linesPerPage = 60;

        // pages after the first hold only 57 rows, so they are counted separately
        int pageCount = totalLines <= linesPerPage
                ? (int) Math.ceil(totalLines / linesPerPage)
                : 1 + (int) Math.ceil((totalLines - linesPerPage) / (linesPerPage - 3));

        // Worked case for 130 rows: pageCount = 1 + ceil(70 / 57) = 3, giving [0,60), [60,117) and
        // [117,130). An empty list gives 0 pages, so nothing is printed. Exactly 60 rows gives 1
        // page, and 61 gives 2.
        for (int p = 0; p < pageCount; p++) {

            if (p == 0) {
                // page pertama: persis 60 baris
                int end = Math.min(60, allLines.size());
                // Each page is copied into a new list, so later changes to allLines do not reach
                // the pages.
                pages.add(new java.util.ArrayList<String>(allLines.subList(0, end)));

            } else if (p == 1) {
                // page kedua: sampai baris ke-117
                int start = 60;
                // 117 = 60 + 57, so page two has the same 57-row size as the later pages.
                int end = Math.min(117, allLines.size());
                pages.add(new java.util.ArrayList<String>(allLines.subList(start, end)));

            } else {
                // page ke-3 dst: 60 - 3 = 57 baris per page
                int step = 60 - 3;

                // page ke-3 mulai setelah 117 baris
                int start = 60 + (p - 1) * step;

                // The last page is cut at the list size. pageCount guarantees start is always
                // below the size, so subList never gets a reversed range.
                int end = Math.min(start + step, allLines.size());
                pages.add(new java.util.ArrayList<String>(allLines.subList(start, end)));
            }
        }

        return pages;
    }

    /**
     * Greedy word wrap on single spaces. Words are kept whole, so a word longer than maxWidth sits
     * alone on a row that is longer than maxWidth. Empty input gives an empty array.
     */
    private static String[] wrapText(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Consecutive spaces give empty words, and these still add a joining space, so runs of
        // spaces are kept. Trailing spaces are dropped by split.
        String[] words = text.split(" ");
        StringBuilder currentLine = new StringBuilder();

        for (String word : words) {
            // Jika penambahan kata melebihi maxWidth, mulai baris baru
            if (currentLine.length() > 0 && currentLine.length() + word.length() + 1 > maxWidth) {
                // Example with maxWidth 10 and "hello big world": "hello big" fits at 9, then
                // adding "world" would reach 15, so "hello big" is emitted and "world" starts the
                // next row.
                lines.add(currentLine.toString());
                currentLine = new StringBuilder();
            }
            if (currentLine.length() > 0) {
                currentLine.append(" ");
            }
            // The currentLine.length() > 0 guard means the first word of a row never starts with a
            // space.
            currentLine.append(word);
        }

        // Tambahkan sisa teks sebagai baris terakhir
        if (currentLine.length() > 0) {
            lines.add(currentLine.toString());
        }

        return lines.toArray(new String[0]);
    }

    /**
     * Builds the whole receipt in memory before any text is sent, then prints it page by page. Any
     * exception is caught and printed, so a failure can leave the printer with only the setup
     * bytes or a partial page.
     */
    public void printReceipt() {

        // Without a connection or endpoint, the method returns without printing anything.
        if (usbConnection == null || usbEndpoint == null) {
            return;
        }

        try {
            // Reset printer
            byte[] reset = new byte[]{0x1B, 0x40};
            byte[] start = new byte[]{0x1B, 0x61, 0x00}; // Align: 0 = left, 1 = center, 2 = right
            byte[] OFFj = new byte[]{0x1B, 0x45, 0};
            byte[] ONia = new byte[]{0x1B, 0x61, 0x00}; // Align: 0 = left, 1 = center, 2 = right
            byte[] ONi = new byte[]{0x1B, 0x61, 0x02}; // Align: 0 = left, 1 = center, 2 = right


            byte[] PageLength_60 = new byte[]{(byte) 0x1B, (byte) 0x43, (byte) 60};

            byte[] Feedl = new byte[]{(byte) 0x0F};

            byte[] RightMar = new byte[]{(byte) 0x1B, (byte) 0x51, (byte) 0x88};
            byte[] StartLine2 = new byte[]{(byte) 0x0D, (byte) 0x0A};

            // A row of 136 "=" characters. Its trailing newline is stripped before each use, so it
            // counts as one row.
            StringBuilder separatorLine = new StringBuilder();
            for (int i = 0; i < 136; i++) {
                separatorLine.append("=");
            }
            separatorLine.append("\n");


            // Each setup sequence is sent as its own bulk transfer with a 1000 ms timeout, in this
            // fixed order. bulkTransfer's return value is never checked, so a failed or short
            // write goes unnoticed.
            usbConnection.bulkTransfer(usbEndpoint, reset, reset.length, 1000);
            usbConnection.bulkTransfer(usbEndpoint, start, start.length, 1000);
            usbConnection.bulkTransfer(usbEndpoint, Feedl, Feedl.length, 1000);
            usbConnection.bulkTransfer(usbEndpoint, PageLength_60, PageLength_60.length, 1000);

            usbConnection.bulkTransfer(usbEndpoint, RightMar, RightMar.length, 1000);
            usbConnection.bulkTransfer(usbEndpoint, Feedl, Feedl.length, 1000);

            if (app.getPrintLogo()) {
                // logoPath must be non-null when logo printing is on, since equals is called on
                // it.
                if (!this.logoPath.equals("")) {
                    // the result is not used; no logo is sent
                    this.logoPath.equals(app.getResources().getString(R.string.setting_summary_pathLogo));
                }
            }

            // These two sequences are sent before any text rows, so they apply to the whole
            // receipt.
            usbConnection.bulkTransfer(usbEndpoint, OFFj, OFFj.length, 1000);
            usbConnection.bulkTransfer(usbEndpoint, ONia, ONia.length, 1000);





            // Despite its name, this list collects every receipt row, not just the header;
            // paginate and the print loop consume all of it.
            List<String> headerlines = new ArrayList<>();


            // Document number and date go into one right-aligned key/value block. The widths start
            // at 15 for keys and 12 for values and grow to fit the longest label and value.
            Map<String, String> mapsales = new LinkedHashMap<>();
            mapsales.put(app.getResources().getString(R.string.share_pdf_body_document_no), sales.getDocNum());
            int keyw = SalesReceiptPrinter.maxWidth(15,app.getResources().getString(R.string.share_pdf_body_document_no).length());
            int desc1 = SalesReceiptPrinter.maxWidth(12,sales.getDocNum().length());
            mapsales.put(app.getResources().getString(R.string.share_pdf_body_document_date), app.getDateFormat().format(sales.getDocDate()));
            keyw = SalesReceiptPrinter.maxWidth(keyw,app.getResources().getString(R.string.share_pdf_body_document_date).length());
            desc1 = SalesReceiptPrinter.maxWidth(desc1,app.getDateFormat().format(sales.getDocDate()).length());

            List<String> tes = SalesReceiptPrinter.formatKeyValues(mapsales, keyw, desc1);
            for (String str : tes) {
                // Each key/value row is right-aligned within 136 columns, so the block sits at the
                // right edge.
                headerlines.add(alignRight(str, 136));
            }
            // A "\n" entry counts as one row for pagination. When printed it is still followed by
            // CRLF.
            headerlines.add("\n");

            // The title is added only when it is not the empty string.
            if (!"".equals(app.getPrintHeaderTitle())) {
                headerlines.add(app.getPrintHeaderTitle());
                headerlines.add("\n");
            }



            // ===== HEADER =====
            String[] store = wrapText(app.getStoreName(), 67);
            // Store name and partner name are wrapped to 67 each and merged into two columns. When
            // there is no partner, the right column stays blank.
            String[] partner = new String[0];
            if (sales.getPartner() != null) partner = wrapText(sales.getPartner().getName(), 67);
            List<String> name = mergeColumns(store, partner);

            String[] stored = new String[0];
            // Non-empty address parts are joined with ", ". Because only the phone has no trailing
            // separator, the text can end in a comma when the phone is missing, since split drops
            // only the trailing space.
            if (app.getPrintStoreAddress()) {
                StringBuilder storeData= new StringBuilder();
                if (app.getStoreStreet() != null && !"".equals(app.getStoreStreet())) {
                    storeData.append(app.getStoreStreet());
                    storeData.append(", ");
                }
                if (app.getStoreCity() != null && !"".equals(app.getStoreCity())) {
                    storeData.append(app.getStoreCity());
                    storeData.append(", ");
                }
                if (app.getStoreState() != null && !"".equals(app.getStoreState())) {
                    storeData.append(app.getStoreState());
                    storeData.append(", ");
                }
                if (app.getStoreCountry() != null && !"".equals(app.getStoreCountry())) {
                    storeData.append(app.getStoreCountry());
                    storeData.append(", ");
                }
                if (app.getStorePhone() != null && !"".equals(app.getStorePhone())) {
                    storeData.append(app.getStorePhone());
                }
                stored = wrapText(storeData.toString(), 67);
            }


            // partnerStore stays empty when customer-address printing is off, and then
            // mergeColumns shows only the store address on the left.
            String[] partnerStore = new String[0];
            // The partner address column is filled only when getPrintCustomerAddress() is on and
            // the sale has a partner.
            if(app.getPrintCustomerAddress() ) {
                if (sales.getPartner() != null) {
                    StringBuilder partnerData = new StringBuilder();

                    if (sales.getPartner().getAddress() != null && !sales.getPartner().getAddress().isEmpty()) {
                        partnerData.append(sales.getPartner().getAddress());
                        partnerData.append(", ");
                    }
                    if (sales.getPartner().getCity() != null && !sales.getPartner().getCity().isEmpty()) {
                        partnerData.append(sales.getPartner().getCity());
                        partnerData.append(", ");
                    }
                    if (sales.getPartner().getState() != null && !sales.getPartner().getState().isEmpty()) {
                        partnerData.append(sales.getPartner().getState());
                        partnerData.append(", ");
                    }
                    if (sales.getPartner().getCountry() != null && !sales.getPartner().getCountry().isEmpty()) {
                        partnerData.append(sales.getPartner().getCountry());
                        partnerData.append(", ");
                    }
                    if (sales.getPartner().getPostal() != null && !sales.getPartner().getPostal().isEmpty()) {
                        partnerData.append(sales.getPartner().getPostal());
                        partnerData.append(", ");
                    }
                    if (sales.getPartner().getPhone() != null && !sales.getPartner().getPhone().isEmpty()) {
                        partnerData.append(sales.getPartner().getPhone());
                    }
                    partnerStore = wrapText(partnerData.toString(), 67);
                }
            }
            // The name rows are added before the address rows, so each side's name sits directly
            // above its address.
            List<String> address = mergeColumns(stored, partnerStore);

            for (String ll : name) {
                headerlines.add(ll);
            }


            for (String ff : address) {
                headerlines.add(ff);
            }

            // The print date and cashier share one row, joined by " , " only when both are
            // present. When neither is present, no row is added.
            StringBuilder dateinfo = new StringBuilder();
            if (this.app.getPrintedDate()) {
                dateinfo.append(String.format("%s : %s", app.getResources().getString(R.string.share_pdf_body_print_date), app.getDateTimeFormat().format(new Date())));
                if (app.getPrintUserLogin() && getCashier() != null)
                    dateinfo.append(" , ");
            }

            if (app.getPrintUserLogin() && getCashier() != null)
                dateinfo.append(String.format("%s : %s", app.getResources().getString(R.string.share_pdf_cashier), this.cashier.getFullName()));

            if (!dateinfo.toString().isEmpty())
                headerlines.add(dateinfo.toString());

            // The copy banner is centered over the full 136 columns and cut if it is longer.
            if (copy) headerlines.add(center("* * * " + app.getResources().getString(R.string.text_receipt_copy) + " * * *", 136));
            headerlines.add(separatorLine.toString().replace("\n", ""));
            // The column header uses the centered, bar-separated style. The same three rows are
            // built again in the print loop to repeat the header between pages.
            headerlines.add(
                    formatRow(
                            app.getResources().getString(R.string.share_pdf_body_item),
                            app.getResources().getString(R.string.share_pdf_body_qty),
                            app.getResources().getString(R.string.share_pdf_body_price),
                            app.getResources().getString(R.string.share_pdf_body_disc),
                            app.getResources().getString(R.string.share_pdf_body_sub_total),
                            true
                    )
            );
            headerlines.add(separatorLine.toString().replace("\n", ""));

            // ===== ITEMS =====
            for (Sales.Line line : sales.getLines()) {
                // Each sale line adds its first row plus any wrapped, team and note rows, so one
                // line can take several rows. Pagination counts those rows, not sale lines.
                headerlines.addAll(
                        buildItemLines(
                                line,
                                line.getArticle().getItemCode(),
                                line.getArticle().getDescription(),
                                line.getNote(),
                                app.getQuantityFormat().format(line.getQuantity()),
                                app.getAmountFormat().format(line.getPrice()),
                                app.getAmountFormat().format(line.getDiscount()),
                                app.getAmountFormat().format(line.getNetAmountBeforeDiscountTotal())
                        )
                );
            }
            headerlines.add(separatorLine.toString().replace("\n", ""));
            // The total row passes a null line, so no team or note rows appear. The label shows
            // the number of sale lines, the price cell is blank, and the subtotal is gross amount
            // minus the all-item discount.
            for (String li : buildItemLines(
                    null,
                    "Total (" + sales.getLines().size() + ")",
                    "",
                    "",
                    app.getQuantityFormat().format(sales.getTotalQuantity()),
                    "",
                    app.getAmountFormat().format(sales.getDiscountAllItem()),
                    app.getAmountFormat().format(sales.getGrossAmount() - sales.getDiscountAllItem())
            )) {
                headerlines.add(li);
            }

            // The summary block below collects label/value pairs and grows the key and value
            // widths to the longest entry so the block lines up.
            headerlines.add("\n");
            Map<String, String> map = new LinkedHashMap<>();
            // Minimum widths. Every summary row is at least 20 + 3 + 26 = 49 characters, even when
            // all labels are short.
            int maxDict = 20;
            int maxDesc = 23;
            // Amounts are treated as zero within 0.0001 to absorb floating-point noise. Gross is
            // shown only when it differs from net or there is tax, and each discount, charge or
            // tax row is left out when its value is zero.
            if (
                    Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001 &&
                            Math.abs(sales.getTax()) < 0.0001
            ) {

            }else {
                map.put(app.getResources().getString(R.string.text_receipt_grossamount), app.getCurrencyCode()+" "+ app.getAmountFormat().format(sales.getGrossAmount()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_grossamount).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getGrossAmount())).length());
            }
            if (Math.abs(sales.getDiscountAllItem()) < 0.0001) {

            }else {
                map.put(app.getResources().getString(R.string.text_receipt_discount), app.getCurrencyCode()+" ("+ app.getAmountFormat().format(sales.getDiscountAllItem())+")");
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_discount).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" ("+app.getAmountFormat().format(sales.getDiscountAllItem())+")").length());
            }
            if (Math.abs(sales.getDiscTotal()) < 0.0001) {

            }else {
                map.put(app.getResources().getString(R.string.text_receipt_discount_total), app.getCurrencyCode()+" ("+ app.getAmountFormat().format(sales.getDiscTotal())+")");
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_discount_total).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" ("+app.getAmountFormat().format(sales.getDiscTotal())+")").length());
            }
            if (Math.abs(sales.getDiscountAmountPoint()) < 0.0001) {

            }else {
                map.put(app.getResources().getString(R.string.text_receipt_discount_poin), app.getCurrencyCode()+" ("+ app.getAmountFormat().format(sales.getDiscountAmountPoint())+")");
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_discount_poin).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" ("+app.getAmountFormat().format(sales.getDiscountAmountPoint())+")").length());
            }
            if (Math.abs(sales.getServiceCharge()) < 0.0001) {

            }else {
                map.put(app.getDeviceStore().getServiceChargeText(), app.getCurrencyCode()+" "+ app.getAmountFormat().format(sales.getServiceCharge()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getDeviceStore().getServiceChargeText().length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getServiceCharge())).length());
            }
            if (Math.abs(sales.getTax() + sales.getServiceChargeTax()) < 0.0001) {

            }else {
                map.put(app.getResources().getString(R.string.text_receipt_tax), app.getCurrencyCode()+" "+ app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_tax).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTax()+sales.getServiceChargeTax())).length());
            }

            // The total amount row is always present, whatever the other amounts are.
            map.put(app.getResources().getString(R.string.text_receipt_totalamount), app.getCurrencyCode()+" "+ app.getAmountFormat().format(sales.getTotalAmount()));
            maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_totalamount).length());
            maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(sales.getTotalAmount())).length());

            // cash and payMethod are dereferenced on every payment branch without null checks. A
            // type other than T, C, E, CR or Q adds no payment rows.
            Payment cash = sales.getPayment();
            // Only type T adds a change row, and only when the change is nonzero.
            if ("T".equals(payMethod.getType())) {
                map.put(app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()), app.getCurrencyCode()+" "+ app.getAmountFormat().format(cash.getPaid()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(cash.getPaid())).length());

                if (Math.abs(cash.getChanges()) < 0.0001) {

                }else {
                    map.put(app.getResources().getString(R.string.text_receipt_change), app.getCurrencyCode() + " " + app.getAmountFormat().format(cash.getChanges()));
                    maxDict = SalesReceiptPrinter.maxWidth(maxDict, app.getResources().getString(R.string.text_receipt_change).length());
                    maxDesc = SalesReceiptPrinter.maxWidth(maxDesc, (app.getCurrencyCode() + " " + app.getAmountFormat().format(cash.getChanges())).length());
                }

            }else if ("C".equals(payMethod.getType())) {
                map.put(app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()), app.getCurrencyCode()+" "+ app.getAmountFormat().format(cash.getPaid()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(cash.getPaid())).length());

                map.put(app.getResources().getString(R.string.text_receipt_cardholder), cash.getCardname());
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_cardholder).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,cash.getCardname().length());

                // At most the first four characters of the card number are shown, then a fixed
                // mask. For example "1234567890" prints "1234-xxxx-xxxx-xxxx", and "12" prints
                // "12-xxxx-xxxx-xxxx".
                int cardLast = 4;
                if (cash.getCardno().length() < 4) cardLast = cash.getCardno().length();

                // The payment row label includes the pay method name, so two methods with the same
                // label would share one map key. A LinkedHashMap put on an existing key replaces
                // the value and keeps the first position.
                map.put(app.getResources().getString(R.string.text_receipt_cardno), cash.getCardno().substring(0,cardLast)+"-xxxx-xxxx-xxxx");
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_cardno).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(cash.getCardno().substring(0,cardLast)+"-xxxx-xxxx-xxxx").length());

            }else if ("E".equals(payMethod.getType())) {
                map.put(app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()), app.getCurrencyCode()+" "+ app.getAmountFormat().format(cash.getPaid()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(cash.getPaid())).length());

            }else if ("CR".equals(payMethod.getType())) {

                map.put(app.getResources().getString(R.string.form_text_paycr_duedate), app.getDateFormat().format(cash.getDueDate()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.form_text_paycr_duedate).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,app.getDateFormat().format(cash.getDueDate()).length());

                map.put(app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()), app.getCurrencyCode()+" "+ app.getAmountFormat().format(cash.getPaid()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(cash.getPaid())).length());

            }else if ("Q".equals(payMethod.getType())) {
                map.put(app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()), app.getCurrencyCode()+" "+ app.getAmountFormat().format(cash.getPaid()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_payment,payMethod.getName()).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,(app.getCurrencyCode()+" "+app.getAmountFormat().format(cash.getPaid())).length());
            }
            // The point rows print the raw point values, not currency amounts, and only when they
            // are nonzero.
            if (sales.getEarningPoint() != 0) {
                map.put(app.getResources().getString(R.string.text_receipt_earn_poin), String.valueOf(this.sales.getEarningPoint()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_earn_poin).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,String.valueOf(this.sales.getEarningPoint()).length());
            }
            if (this.sales.getDiscountPoint() != 0) {
                map.put(app.getResources().getString(R.string.text_receipt_redeem_poin), String.valueOf(this.sales.getDiscountPoint()));
                maxDict = SalesReceiptPrinter.maxWidth(maxDict,app.getResources().getString(R.string.text_receipt_redeem_poin).length());
                maxDesc = SalesReceiptPrinter.maxWidth(maxDesc,String.valueOf(this.sales.getDiscountPoint()).length());
            }
            // formatKeyValues keeps the map's insertion order, which is the order rows were added
            // above.
            List<String> res = SalesReceiptPrinter.formatKeyValues(map, maxDict, maxDesc);

            for (String str : res) {
                // The summary rows are right-aligned to 136, so the block ends at the right
                // margin.
                headerlines.add(alignRight(str, 136));
            }

            // The footer is centered and cut to 136 characters. A null or empty footer adds
            // nothing.
            if (app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty()) {
                headerlines.add("\n");
                headerlines.add(center(app.getReceiptFooter(), 136));
            }
            // ===== PAGINATION =====
            List<List<String>> pages = paginate(headerlines);

            // Each page starts with a left-align sequence, because the page marker sent at the end
            // of the previous page switches to right alignment.
            for (int i = 0; i < pages.size(); i++) {

                // align left
                usbConnection.bulkTransfer(
                        usbEndpoint,
                        new byte[]{(byte) 0x1B, (byte) 0x61, (byte) 0x00},
                        3,
                        1000
                );

                // Every row is also written to standard output before it is sent.
                List<String> chunk = pages.get(i);

                // print data
                for (String l : chunk) {
                    System.out.println(l);
                    // getBytes uses the platform default charset, so non-ASCII text may take more
                    // bytes than characters. The byte length is passed to the transfer.
                    byte[] lineBytes = l.getBytes();
                    usbConnection.bulkTransfer(usbEndpoint, lineBytes, lineBytes.length, 1000);
                    usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);
                }

                // page marker, numbered from 1
                String page = "(" + (i + 1) + " / " + pages.size() + ")";

                // The marker is sent right-aligned, for example "(2 / 3)", and followed by four
                // CRLFs.
                usbConnection.bulkTransfer(usbEndpoint, ONi, ONi.length, 1000);
                // The character count is used as the byte count. This matches only while the
                // marker is ASCII, which holds for digits, spaces, parentheses and slashes.
                usbConnection.bulkTransfer(usbEndpoint, page.getBytes(), page.length(), 1000);
                usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);
                usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);
                usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);
                usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);

// ===== PRINT HEADER (kecuali page terakhir) =====
                if (i < pages.size() - 1) {

                    // These three rows are what the 57-row limit in paginate leaves room for. They
                    // are sent after the page marker, so they appear ahead of the next page's
                    // rows.
                    List<String> header = new ArrayList<>();
                    header.add(
                            separatorLine.toString().replace("\n", "")
                    );
                    header.add(
                            formatRow(
                                    app.getResources().getString(R.string.share_pdf_body_item),
                                    app.getResources().getString(R.string.share_pdf_body_qty),
                                    app.getResources().getString(R.string.share_pdf_body_price),
                                    app.getResources().getString(R.string.share_pdf_body_disc),
                                    app.getResources().getString(R.string.share_pdf_body_sub_total),
                                    true
                            )
                    );
                    header.add(
                            separatorLine.toString().replace("\n", "")
                    );

                    for (String h : header) {
                        byte[] headerBytes = h.getBytes();
                        usbConnection.bulkTransfer(usbEndpoint, headerBytes, headerBytes.length, 1000);
                        usbConnection.bulkTransfer(usbEndpoint, StartLine2, StartLine2.length, 1000);
                    }
                }
            }


        } catch (Exception e) {
            // The exception is only printed, so callers get no signal that printing failed.
            e.printStackTrace();
        }
    }

    /**
     * Returns the larger of the current width and a candidate length. The summary and header
     * blocks use it to grow their column widths one entry at a time.
     */
    public static int maxWidth(int dict, int desc) {
        return Math.max(dict, desc);
    }
}
