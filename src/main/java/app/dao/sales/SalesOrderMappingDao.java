/*
 * Stores links between a sales detail line and a sales order detail line in SALES_ORDER_MAPPING,
 * and tracks which links are still waiting to be uploaded. readMappings turns rows into
 * SalesOrderMapping objects, fetching the sales and the sales order through the two repositories,
 * which must be set first. findNotUploaded collects rows whose synctime is NULL, groups them per
 * Sales and returns up to limit groups. updateSyncTime stamps a mapping so later findNotUploaded
 * calls skip it, and insert writes one row inside a transaction.
 */
package app.dao.sales;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.sales.SalesDao;
import app.salesorder.SalesOrderDao;

import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesOrderMapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SalesOrderMappingDao {

	public SQLiteDatabase db;
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private SalesDao salesRepository;
	private SalesOrderDao salesOrderRepository;
	
	public SalesOrderMappingDao(SQLiteDatabase db) {
		this.db = db;
	}
	
	/**
	 * Closes the cursor itself. Every row triggers two repository lookups, one for the sales and
	 * one for the sales order.
	 */
	private List<SalesOrderMapping> readMappings(Cursor cursor) {
		List<SalesOrderMapping> mappings = new ArrayList<SalesOrderMapping>();
		SalesOrderMapping mapping;
		int count = cursor.getCount();
		cursor.moveToFirst();
		
		for (int i=0; i < count; i++) {
			mapping = new SalesOrderMapping();
			
			// getColumnIndexOrThrow throws IllegalArgumentException when a column is absent,
			// instead of returning -1.
			mapping.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
			mapping.setSales(salesRepository.findSalesByIdWithoutPayment(cursor.getInt(cursor.getColumnIndexOrThrow("sales_id"))));
			mapping.setSalesDetailLineNo(cursor.getInt(cursor.getColumnIndexOrThrow("sales_detail_line_no")));
			mapping.setSalesOrder(salesOrderRepository.findByServerIdNoLines(cursor.getInt(cursor.getColumnIndexOrThrow("sales_order_id"))));
			mapping.setSalesOrderDetailLineNo(cursor.getInt(cursor.getColumnIndexOrThrow("sales_order_detail_line_no")));
			
			String dateString = cursor.getString(cursor.getColumnIndexOrThrow("create_time"));
			// A null or empty value leaves the time unset.
			if (dateString != null && !dateString.isEmpty()) {
		        try {
					mapping.setCreateTime(dateTimeFormat.parse(dateString));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing create time "+dateString);
				}
			}
	        mapping.setCreateBy(cursor.getString(cursor.getColumnIndexOrThrow("create_by")));
	        
	        // A NULL synctime is what marks a mapping as not yet uploaded.
	        dateString = cursor.getString(cursor.getColumnIndexOrThrow("synctime"));
			if (dateString != null && !dateString.isEmpty()) {
		        try {
					mapping.setSyncTime(dateTimeFormat.parse(dateString));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime "+dateString);
				}
			}
			
			mappings.add(mapping);
	        cursor.moveToNext();
		}
        cursor.close();
        return mappings;
	}
	
	public List<List<SalesOrderMapping>> findNotUploaded(int limit) {
		List<List<SalesOrderMapping>> mappings = new ArrayList<List<SalesOrderMapping>>();
		// The grouping below goes through a HashMap, so the returned groups do not keep this
		// sales_id order.
		String selectQuery = "SELECT * FROM SALES_ORDER_MAPPING s WHERE s.synctime IS NULL ORDER BY s.sales_id ASC";
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery(selectQuery, null);
			List<SalesOrderMapping> mps = new ArrayList<SalesOrderMapping>(readMappings(cursor));
			// group the pending mappings by their sales, then keep at most limit groups
			Map<Sales, List<SalesOrderMapping>> smp = new HashMap<Sales, List<SalesOrderMapping>>();
			for (SalesOrderMapping m : mps) {
				Sales sales = m.getSales();
				// Mappings share a group only when their Sales objects are equal under equals and
				// hashCode.
				if (smp.containsKey(sales)) {
					smp.get(sales).add(m);
				} else {
					List<SalesOrderMapping> mp = new ArrayList<SalesOrderMapping>();
					mp.add(m);
					smp.put(sales, mp);
				}
			}
			mappings = new ArrayList<List<SalesOrderMapping>>(smp.values());
			// Example: limit 3 with 5 groups keeps 3 groups; limit 10 with 2 groups keeps both.
			int sz = limit > mappings.size() ? mappings.size() : limit;
			mappings = mappings.subList(0, sz);
		} catch (Exception e) {
			// On error, the method returns whatever mappings held at that point, which may be an
			// empty list.
			Log.e(getClass().getName(), "error getting sales order mapping not uploaded: "+e.getMessage());
		}
		finally {
			if (cursor != null) cursor.close();
		}
		return mappings;
	}
	
	/**
	 * The transaction is committed only when the insert yields a row id. Otherwise the thrown
	 * exception reaches finally, and endTransaction rolls the insert back. Both paths read
	 * mapping.getSales().getDocNum(), so the sales must be set.
	 */
	public void insert(SalesOrderMapping mapping) throws Exception {
		db.beginTransaction();
		try {
			ContentValues values = mapping.getValue();
			long rowId = db.insert("SALES_ORDER_MAPPING", null, values);
			
			if (rowId != -1) {
				Log.v(getClass().getName(), "Sales row inserted, last ID: "+rowId);
				mapping.setId((int) rowId);
		        db.setTransactionSuccessful();
		        Log.v(getClass().getName(), "Sales Order Mapping No: "+mapping.getSales().getDocNum()+"Line no : "+mapping.getSalesOrderDetailLineNo()+" saved successfully");
			} else {
				throw new Exception("failed insert sales order mapping: "+mapping.getSales().getDocNum()+"Line no : "+mapping.getSalesOrderDetailLineNo());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	public void updateSyncTime(SalesOrderMapping mapping){
		ContentValues cv = new ContentValues();
		// Uses the current device time in dateTimeFormat. The update matches on id, so the mapping
		// must already hold its stored id.
		cv.put("synctime", dateTimeFormat.format(new Date()));
		int res = db.update("SALES_ORDER_MAPPING", cv, "id=?", new String[] {String.valueOf(mapping.getId())});
		Log.v(getClass().getName(), "num of row affected: "+res);
	}

	public void setSalesOrderRepository(SalesOrderDao salesOrderRepository) {
		this.salesOrderRepository = salesOrderRepository;
	}

	public void setSalesRepository(SalesDao salesRepository) {
		this.salesRepository = salesRepository;
	}
}
