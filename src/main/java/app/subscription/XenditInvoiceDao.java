/*
 * Wraps a SQLiteDatabase to insert invoices, change an invoice's status by id, and read invoices
 * back by id or by status. Both lookups share one private query that turns each cursor row into an
 * XenditInvoice.
 */
package app.subscription;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.rallalin.ireappro.model.XenditInvoice;

import java.util.ArrayList;
import java.util.List;

/** The XENDIT_INVOICE table: invoices created for payments outside the app store. */
public class XenditInvoiceDao {

    private final SQLiteDatabase db;

    public XenditInvoiceDao(SQLiteDatabase db) {
        this.db = db;
    }

    public void insert(XenditInvoice invoice) {
        // The column values come from invoice.getValue().
        db.insert(XenditInvoice.TABLE_NAME, null, invoice.getValue());
    }

    public void updateStatus(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only the status column changes. An id that matches no row updates nothing.
        db.update(XenditInvoice.TABLE_NAME, values, "id=?", new String[]{id});
    }

    public XenditInvoice findById(String id) {
        List<XenditInvoice> invoices = find("id=?", id);
        // If several rows share the id, the first row the cursor returns wins. No match gives
        // null.
        return invoices.isEmpty() ? null : invoices.get(0);
    }

    public List<XenditInvoice> findByStatus(String status) {
        return find("status=?", status);
    }

    private List<XenditInvoice> find(String where, String value) {
        List<XenditInvoice> invoices = new ArrayList<>();
        // A null column list selects every column, and value binds to the single ? in where.
        Cursor c = db.query(XenditInvoice.TABLE_NAME, null, where, new String[]{value}, null, null, null);
        try {
            // Columns are looked up by name, so getColumnIndexOrThrow throws if one is missing.
            while (c.moveToNext()) {
                XenditInvoice invoice = new XenditInvoice();
                invoice.setId(c.getString(c.getColumnIndexOrThrow("id")));
                invoice.setExternal_id(c.getString(c.getColumnIndexOrThrow("external_id")));
                invoice.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
                invoice.setAmount(c.getInt(c.getColumnIndexOrThrow("amount")));
                invoice.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
                invoice.setPayer_email(c.getString(c.getColumnIndexOrThrow("payer_email")));
                invoice.setInvoice_url(c.getString(c.getColumnIndexOrThrow("invoice_url")));
                invoices.add(invoice);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            c.close();
        }
        return invoices;
    }
}
