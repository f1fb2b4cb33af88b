/*
 * Holds what is needed to format a sales order for an ESC/POS printer: the target printer, the
 * order and the application settings. A salesman and a detail flag are set after construction, and
 * fixed alignment commands are kept alongside them.
 */
package app.print;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.User;

import java.text.DecimalFormat;

import bluetooth2.EposPrinter;

public class SalesOrderFormatter {

    private EposPrinter printer;
    private SalesOrder order;
    private iReapApplication app;

    private boolean detailed;
    private DecimalFormat quantityFormat;
    private User salesman;

    /**
     * ESC a n command bytes, where n of 0, 1 or 2 selects left, centre or right alignment.
     */
    byte[] alignLeft = {0x1b, 'a', 0x00};
    byte[] alignCenter = {0x1b, 'a', 0x01};
    byte[] alignRight = {0x1b, 'a', 0x02};


    public SalesOrderFormatter(EposPrinter printer, SalesOrder order, iReapApplication app) {
        // The pattern "##.##" keeps at most two decimals, so 2.5 prints as 2.5 and 3.456 as 3.46.
        this.quantityFormat = new DecimalFormat("##.##");
        this.printer = printer;
        this.order = order;
        this.app = app;
    }

    public void setSalesman(User salesman) {
        this.salesman = salesman;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }



}
