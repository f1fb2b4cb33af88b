/*
 * Builds a sales-by-product-by-team report on an ePOS2 Printer command buffer: a store header with
 * the date range, one block per report row, then summed totals and a closing feed or cut. The row
 * list is taken from the application at construction, and the configured printer model string sets
 * line width, font and whether to cut. printReport queues commands with add calls and returns
 * false if the printer API throws Epos2Exception along the way.
 */
package app.print;

import com.epson.epos2.Epos2Exception;
import com.epson.epos2.printer.Printer;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;

import java.util.Date;
import java.util.List;

public class TeamReportPrinter {
    private Printer printer;
    private iReapApplication application;
    /**
     * Columns used for separators, wrapping and right alignment; 40 unless a model match in the
     * constructor changes it.
     */
    private int lineWidth = 40;
    private int fontIndex = -1;
    /**
     * When false, the report ends with a four-line feed instead of a feed, cut and feed position.
     */
    private boolean cutAtEnd = true;
    private Date startDate;
    private Date endDate;

    private List<ReportSalesByProductByTeamDTO> salesByTeam;

    public TeamReportPrinter(Printer printer, iReapApplication application, Date startDate, Date endDate) {
        this.printer = printer;
        this.application = application;
        this.startDate = startDate;
        this.endDate = endDate;
        this.salesByTeam = application.getSalesReportRows();

        // Model strings are compared exactly. One model sets 42 columns, font 1 and no cut;
        // another sets 46 columns; a third only turns the cut off; any other name keeps the
        // defaults.
        if ("EPSON P20 Bluetooth".equals(application.getPrinterModel())) {
            lineWidth = 42;
            fontIndex = 1;
            cutAtEnd = false;
        }
        if ("TM-T82X".equals(application.getPrinterModel()) || "EPSON TM-T82X".equals(application.getPrinterModel())) {
            lineWidth = 46;
        }
        if ("TM-U220 Type D".equals(application.getPrinterModel()) || "EPSON TM-U220 Type D".equals(application.getPrinterModel())) {
            cutAtEnd = false;
        }
    }

    public String repeat(String str, int n) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= n; i++)
            buf.append(str);
        return buf.toString();
    }

    public boolean printReport() {
        try {
            // -1 keeps the printer's current font
            if (fontIndex != -1)
                printer.addTextFont(fontIndex);

            printer.addText(application.getStoreName());
            newLine();
            printer.addText(repeat("=", lineWidth));
            newLine();
            printer.addText(application.getResources().getString(R.string.text_receipt_start_date) + ": " + application.getDateFormat().format(startDate));
            newLine();
            printer.addText(application.getResources().getString(R.string.text_receipt_end_date) + ": " + application.getDateFormat().format(endDate));
            newLine();
            printer.addText(repeat("=", lineWidth));
            newLine();

            double totalGross = 0;
            double totalNet = 0;
            double totalTax = 0;
            double totalDiscount = 0;
            double totalAmount = 0;
            for (ReportSalesByProductByTeamDTO reportRow : salesByTeam) {
                if (application.getPrintItemCode()) {
                    printer.addText(reportRow.getArticle().getItemCode());
                    newLine();
                }
                // tulis nama artikel per baris jika lebih panjang dari lineWidth
                String itemName = reportRow.getArticle().getDescription();
                // Wraps names at lineWidth; with 40 columns a 90-character name prints as rows of
                // 40, 40 and 10.
                while (itemName.length() > 0) {
                    String tempname = "";
                    if (itemName.length() > lineWidth) {
                        tempname = itemName.substring(0, lineWidth);
                        itemName = itemName.substring(lineWidth);
                    } else {
                        tempname = itemName;
                        itemName = "";
                    }
                    printer.addText(tempname);
                    newLine();
                }

                String qtyString;
                qtyString = "  " + application.getQuantityFormat().format(reportRow.getTotalQtyTeam()) + " " + reportRow.getArticle().getUom();
                // Right-aligns gross to lineWidth with no two-row fallback: when quantity and
                // gross exceed the width, repeat2 returns an empty string and the row runs past
                // lineWidth.
                int space = lineWidth - qtyString.length();
                String strGross = "";
                strGross = application.getAmountFormat().format(reportRow.getTotalGross());
                space = space - strGross.length();
                String gap = repeat2(" ", space);
                printer.addText(qtyString + gap + strGross);
                newLine();

                totalGross += reportRow.getTotalGross();
                // Adds gross minus net for each row. For example, a gross of 100 and a net of 90
                // add 10.
                totalDiscount += (reportRow.getTotalGross() - reportRow.getTotalNet());
                // totalNet is used only to decide whether the gross total row is printed.
                totalNet += reportRow.getTotalNet();
                totalTax += reportRow.getTotalTax();
                totalAmount += reportRow.getTotalAmount();
            }

            printer.addText(repeat("=", lineWidth));
            newLine();
            String labelString = application.getResources().getString(R.string.text_receipt_grossamount) + ": ";
            int dummySpace = lineWidth - labelString.length();
            String labelData = application.getAmountFormat().format(totalGross);
            dummySpace = dummySpace - labelData.length();
            String gap = repeat2(" ", dummySpace);
            String line = labelString + gap + labelData;
            // Each summary row is always built but printed only when its value is not near zero.
            // The exceptions are the gross row, which needs a gross/net difference or tax, and the
            // total amount, which always prints.
            if (!(Math.abs(totalGross - totalNet) < 0.0001) || !(Math.abs(totalTax) < 0.0001)) {
                printer.addText(line);
                newLine();
            }
            labelString = application.getResources().getString(R.string.text_receipt_total_discount) + ": ";
            dummySpace = lineWidth - labelString.length();
            labelData = "(" + application.getAmountFormat().format(totalDiscount) + ")";
            dummySpace = dummySpace - labelData.length();
            gap = repeat2(" ", dummySpace);
            line = labelString + gap + labelData;
            if (!(Math.abs(totalDiscount) < 0.0001)) {
                printer.addText(line);
                newLine();
            }
            labelString = application.getResources().getString(R.string.text_receipt_total_tax) + ": ";
            dummySpace = lineWidth - labelString.length();
            labelData = application.getAmountFormat().format(totalTax);
            dummySpace = dummySpace - labelData.length();
            gap = repeat2(" ", dummySpace);
            line = labelString + gap + labelData;
            if (!(Math.abs(totalTax) < 0.0001)) {
                printer.addText(line);
                newLine();
            }
            labelString = application.getResources().getString(R.string.text_receipt_total_amount) + ": ";
            dummySpace = lineWidth - labelString.length();
            labelData = application.getCurrencyCode() + " " + application.getAmountFormat().format(totalAmount);
            dummySpace = dummySpace - labelData.length();
            gap = repeat2(" ", dummySpace);
            line = labelString + gap + labelData;
            printer.addText(line);
            newLine();
            //cetak kosong
            if (!cutAtEnd) {
                printer.addFeedLine(4);
            } else {
                printer.addFeedLine(2);
                try {
                    printer.addCut(1);
                    printer.addFeedPosition(3);
                } catch (Exception e) {
                    String temp = e.getMessage();
                }
            }


        } catch (Epos2Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Same as repeat; n of zero or less yields an empty string.
     */
    public String repeat2(String str, int n) {
        StringBuffer buf = new StringBuffer();
        for (int i = 1; i <= n; i++)
            buf.append(str);
        return buf.toString();
    }

    /**
     * Queues a newline as text; the Epos2Exception is left for printReport to catch.
     */
    public void newLine() throws Epos2Exception {
        printer.addText("\n");
    }
}
