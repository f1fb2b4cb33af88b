/*
 * Builds per-day payment summaries from payments joined to their sales, optionally limited to one
 * creator. The query groups by sale date and payment type, and the loop folds consecutive rows
 * with the same date into one DailyPaymentSummary, filling cash or card fields, adding to its
 * count and total and appending one per-method entry per row.
 */
package app.db.payment;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.DailyPaymentSummary;
import com.rallalin.ireappro.model.DailyPaymentSummaryPerPayMethod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PaymentSummaryDao {

	public SQLiteDatabase database;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public PaymentSummaryDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	public List<DailyPaymentSummary> loadPaymentSummaries(Date fromDate, Date toDate, String createBy) {
		List<DailyPaymentSummary> list = new ArrayList<DailyPaymentSummary>();
		
		String allCashiersSql = "SELECT s.docdate, p.type, sum(p.amount) as amt, count(*) as cnt " +
					  "FROM payment p " +
					  "JOIN sales s ON (p.sales_id = s.id) " +
					  "WHERE s.docdate >= ? and s.docdate <= ? " +
					  "GROUP BY s.docdate, p.type " +
					  "ORDER BY s.docdate, p.type";

		String oneCashierSql = "SELECT s.docdate, p.type, sum(p.amount) as amt, count(*) as cnt " + 
				  	  "FROM payment p "	+
				  	  "JOIN sales s ON (p.sales_id = s.id) " +
				  	  "WHERE s.docdate >= ? and s.docdate <= ? and s.createby = ? " +
				  	  "GROUP BY s.docdate, p.type " +
				  	  "ORDER BY s.docdate, p.type";
		
		// A null createBy selects the all-cashiers query, whose two parameters match the
		// two-argument branch below; both date bounds are formatted as yyyy-MM-dd and are
		// inclusive.
		String sql = createBy == null ? allCashiersSql : oneCashierSql;
		
		Cursor c = null;
		try {
			if (createBy == null) {
				c = this.database.rawQuery(sql, new String[] { dateFormat.format(fromDate), dateFormat.format(toDate) });
			}
			else {
				c = this.database.rawQuery(sql, new String[] { dateFormat.format(fromDate), dateFormat.format(toDate), createBy });
			}
			
			int rowCount = c.getCount();
			
			String lastDate = "";
			DailyPaymentSummary ps = null;
			c.moveToFirst();
			
			for (int i=0; i < rowCount; i++) {
				String docdate = c.getString(c.getColumnIndex("docdate"));
				// Rows arrive sorted by date, so a change of date closes the current summary; for
				// example rows (d1,CASH,100,2), (d1,CARD,50,1), (d2,CASH,30,1) give two summaries,
				// d1 with total 150 and count 3, and d2 with total 30 and count 1.
				if (!lastDate.equals(docdate)) {
					if (ps != null) {
						list.add(ps);
					}
					ps = new DailyPaymentSummary();
					Date dd = null;
					
					try {
						dd = this.dateFormat.parse(docdate);
					}
					catch (ParseException e) {
						Log.e(getClass().getName(), "Failed parsing document date: " + docdate);
					}
					
					ps.setDate(dd);
					lastDate = docdate;
				}
				
				String type = c.getString(c.getColumnIndex("type"));
				if ("CASH".equals(type)) {
					ps.setCashAmount(c.getDouble(c.getColumnIndex("amt")));
					ps.setCashCount(c.getInt(c.getColumnIndex("cnt")));
				}
				else {
					ps.setCardAmount(c.getDouble(c.getColumnIndex("amt")));
					ps.setCardCount(c.getInt(c.getColumnIndex("cnt")));
				}
				
				DailyPaymentSummaryPerPayMethod pm = new DailyPaymentSummaryPerPayMethod();
				pm.setPayMethod(c.getString(c.getColumnIndex("type")));
				pm.setAmount(c.getDouble(c.getColumnIndex("amt")));
				pm.setCount(c.getInt(c.getColumnIndex("cnt")));
				
				ps.setCount(ps.getCount() + c.getInt(c.getColumnIndex("cnt")));
				ps.setTotalAmount(ps.getTotalAmount() + c.getDouble(c.getColumnIndex("amt")));
				ps.getPayMethods().add(pm);
				
				c.moveToNext();
			}
			
			// The last summary is added only here, because inside the loop a summary is added only
			// when a later date begins.
			if (ps != null) {
				list.add(ps);
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
		}

		return list;
	}
}
