/*
 * Reads and writes rows of the PARTNER table through a SQLiteDatabase supplied at construction,
 * and builds per-partner totals from the SALES, GI and GR tables. Partner reads go through
 * cursorToPartner or cursorToPartners, which copy each column into a Partner and resolve its store
 * and price list through storeRepo and priceListRepo. For that reason, setStoreRepo and
 * setPriceListRepo must be called before any method that returns Partner objects. The summary
 * queries group document rows by partner_id over an inclusive date range and turn each result row
 * into one summary object. Writes wrap a single insert or update in a transaction and rethrow
 * failures as RuntimeException.
 */
package app.data.partner;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import app.pricelist.PriceListDao;
import app.store.data.SqliteStoreDao;

import com.rallalin.ireappro.model.CustomerSalesSummary;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.SupplierGoodsIssueSummary;
import com.rallalin.ireappro.model.SupplierGoodsReceiptSummary;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PartnerDao {

	/**
	 * Turns the start and end dates into yyyy-MM-dd text, which every summary query binds as its
	 * docdate bounds; the same instance is shared by all of those calls.
	 */
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	@SuppressLint("SimpleDateFormat")
	private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Every query and write in this class uses this connection; the class never opens or closes
	 * it.
	 */
	private SQLiteDatabase database;
	/**
	 * Left null by the constructor and set through setPriceListRepo; it is dereferenced for every
	 * partner row that is mapped.
	 */
	private PriceListDao priceListRepo;
	/**
	 * Left null by the constructor and set through setStoreRepo; it is dereferenced for every
	 * partner row that is mapped.
	 */
	private SqliteStoreDao storeRepo;

	/**
	 * Stores only the connection, so both repositories still have to be injected through their
	 * setters before partners are read.
	 */
	public PartnerDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Passes fetchAll as false and sortBy as name, so results come in case-insensitive name order
	 * without deleted rows; paging and filtering follow queryPartners.
	 */
	public List<Partner> searchPartners(String type, long store_id, int limit, int offset, String strFilter) {
		return queryPartners(type, store_id, false, "name", limit, offset, strFilter);		

	}

	// A limit of 0 means no paging; deleted partners are only included when fetchAll is set.
	private List<Partner> queryPartners(String type, long store_id, boolean fetchAll, String sortBy, int limit, int offset, String strFilter) {
		List<Partner> partners = new ArrayList();
		Cursor cursor = null;
		
		// A null or unrecognized sortBy leaves orderBy empty, so rows come back in whatever order
		// SQLite yields; an empty string sorts by name.
		String orderBy = "";
		if( sortBy != null ){
			if ("name".equalsIgnoreCase(sortBy) || "".equals(sortBy) ) {
				orderBy = " ORDER BY name COLLATE NOCASE ASC";
			} else if ("id".equalsIgnoreCase(sortBy)) {
				orderBy = " ORDER BY id COLLATE NOCASE ASC";
			}
		}
		
		// Starting from (1=1) lets every later condition be appended with AND without checking
		// whether it is the first. Values must be added to args in the same order as their ?
		// placeholders are appended, because rawQuery binds them by position.
		String where = "(1=1) ";
		String strLimit = "";
		List<Object> args = new ArrayList<Object>();
		
		if (type != null && !type.trim().isEmpty()) {
			where += " AND type = ?";
			args.add(type);
		}
		
		// The same %filter% pattern is bound four times, once per column, so a partner matches
		// when the text appears anywhere in name, email, phone or idno; for example, filter 55
		// matches phone 0551234.
		if (strFilter != null && !strFilter.trim().isEmpty()) {
			where += " AND (name like ? or email like ? or phone like ? or idno like ? ) ";
			args.add("%" + strFilter + "%");
			args.add("%" + strFilter + "%");
			args.add("%" + strFilter + "%");
			args.add("%" + strFilter + "%");
		}

		// A store_id of 0 applies no store condition; any other value returns that store's
		// partners together with partners that have no store.
		if (store_id != 0) {
			where += "AND  (store_id = ? OR store_id IS NULL) ";
			args.add(String.valueOf(store_id));
		}
		
		if( !fetchAll ){
			where += "AND deleted = 0 ";
		}
		
		// Limit and offset are bound as the last two parameters, so this block must stay after
		// every WHERE condition has added its arguments.
		if( limit != 0 ){
			strLimit = " limit ? offset ?";
			args.add(String.valueOf(limit));
			args.add(String.valueOf(offset));
		}
		
		// rawQuery takes String bindings; every value added above is already a String, so the cast
		// holds.
		String[] argParms = new String[args.size()];
		for (int i = 0; i < args.size(); i++) {
			argParms[i] = (String) args.get(i);
		}
		
		try {
			String sql = "SELECT * FROM PARTNER WHERE " + where + orderBy + strLimit;
			cursor = database.rawQuery(sql, argParms );
			// cursorToPartners closes the cursor itself on success; the finally block still closes
			// it when mapping throws partway.
			partners = new ArrayList(cursorToPartners(cursor));
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return partners;
	}

	// sortBy: -1 = partner id, 0 = name, 1 = amount, 2 = quantity
	public List<CustomerSalesSummary> getCustomerSalesSummaries(Date startDate, Date endDate, long storeId, int sortBy, boolean ascending) {
		// The direction is appended after the chosen column; for example, sortBy 1 with ascending
		// false yields ORDER BY amount DESC.
		String strOrder = " ORDER BY ";
		
		if( sortBy == -1 ){
			strOrder += " s.partner_id";
		}else if( sortBy == 0 ){
			strOrder += " p.name";
		}else if( sortBy == 1 ){
			strOrder += " amount";
		}else if( sortBy == 2 ){
			strOrder += " quantity";
		}
		
		if( ascending ){
			strOrder += " ASC";
		}else{
			strOrder += " DESC";
		}
		
		List<CustomerSalesSummary> summaries = new ArrayList<CustomerSalesSummary>();
		Cursor cursor = null;
		CustomerSalesSummary customerSalesSummary;
		try {
			// The LEFT OUTER JOIN keeps sales whose partner_id has no PARTNER row. Their
			// p.store_id is NULL, so the store condition still admits them, and they appear under
			// the name NONE. Grouping by partner_id makes each summary total every sale of one
			// partner between the two dates, both ends included.
			String sql = "SELECT s.partner_id as id, p.name as name, " + "count(s.id) as numoftrans, "
					+ "sum(s.totalquantity) as quantity, " + "sum(s.totalamount) as amount, "
					+ "sum(s.netamount) as netamount, " + "sum(s.totalcost) as cost " + "FROM SALES s "
					+ "LEFT OUTER JOIN partner p ON s.partner_id = p.id "
					+ "WHERE s.docdate >= ? and s.docdate <= ? and (p.store_id = ? or p.store_id is null)"
					+ "GROUP BY s.partner_id" + strOrder;
			
			// storeId is bound as its decimal text.
			String[] args = new String[] { dateFormat.format(startDate), dateFormat.format(endDate), "" + storeId };
			cursor = database.rawQuery(sql, args);

			// With no matching sales the count is 0, the loop never runs and an empty list is
			// returned.
			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {

				customerSalesSummary = new CustomerSalesSummary();
				customerSalesSummary.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				customerSalesSummary.setName(cursor.getString(cursor.getColumnIndex("name")));
				
				// A NULL name comes from a sale with no matching partner row; an empty stored name
				// is treated the same way.
				if( "".equals(customerSalesSummary.getName()) || customerSalesSummary.getName() == null ){
					customerSalesSummary.setName("NONE");
				}
				
				customerSalesSummary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				customerSalesSummary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				customerSalesSummary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				customerSalesSummary.setStartDate(startDate);
				customerSalesSummary.setEndDate(endDate);
				summaries.add(customerSalesSummary);
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
		return summaries;
	}
	
	/**
	 * Unlike the list form, this filters on a single partner_id and applies no store condition. It
	 * returns null when the partner has no sales in the range, rather than a summary of zeros.
	 */
	public CustomerSalesSummary getCustomerSalesSummary(Date startDate, Date endDate, int partnerId) {
		Cursor cursor = null;
		CustomerSalesSummary customerSalesSummary = null;
		try {
			String sql = "SELECT s.partner_id as id, p.name as name, " + "count(s.id) as numoftrans, "
					+ "sum(s.totalquantity) as quantity, " + "sum(s.totalamount) as amount, "
					+ "sum(s.netamount) as netamount, " + "sum(s.totalcost) as cost " + "FROM SALES s "
					+ "LEFT OUTER JOIN partner p ON s.partner_id = p.id "
					+ "WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?"
					+ "GROUP BY s.partner_id"
					+ " ORDER BY s.partner_id";
			
			String[] args = new String[] { dateFormat.format(startDate), dateFormat.format(endDate), "" + partnerId };
			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			if( count > 0 ){
				cursor.moveToFirst();
				customerSalesSummary = new CustomerSalesSummary();
				customerSalesSummary.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				customerSalesSummary.setName(cursor.getString(cursor.getColumnIndex("name")));
				
				if( "".equals(customerSalesSummary.getName()) || customerSalesSummary.getName() == null ){
					customerSalesSummary.setName("NONE");
				}
				
				customerSalesSummary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				customerSalesSummary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				customerSalesSummary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				customerSalesSummary.setStartDate(startDate);
				customerSalesSummary.setEndDate(endDate);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return customerSalesSummary;
	}

	/**
	 * Returns null when no row has the id; a partner marked deleted is still returned.
	 */
	public Partner findPartnerById(int id) {
		Log.v(getClass().getName(), "find partner by id: " + id);
		Partner partner = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM PARTNER WHERE id = ?";
			String[] args = new String[] { String.valueOf(id) };
			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				partner = cursorToPartner(cursor);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return partner;
	}

	/**
	 * Matches name and type with plain equality rather than LIKE. When several rows match, only
	 * the first row returned is mapped, and null comes back when none match.
	 */
	public Partner findPartnerByName(String name, String type) {
		Log.v(getClass().getName(), "find partner by name: " + name + ", type: " + type);
		Partner partner = null;
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM PARTNER WHERE name = ? and type = ?";
			String[] args = new String[] { name, type };
			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				partner = cursorToPartner(cursor);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return partner;
	}

	/**
	 * Includes deleted partners and partners of every store.
	 */
	public List<Partner> getPartnersByType(String type) {
		List<Partner> partners = new ArrayList();
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM PARTNER WHERE type = ? ORDER BY name COLLATE NOCASE ASC";

			String[] args = new String[] { type };

			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				partners.add(cursorToPartner(cursor));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return partners;
	}

	/**
	 * Partners without a store are returned alongside those of the given store, and deleted rows
	 * are kept.
	 */
	public List<Partner> getPartnersByTypeAndStore(String type, long store_id) {
		List<Partner> partners = new ArrayList();
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM PARTNER WHERE type = ? AND (store_id = ? OR store_id IS NULL) ORDER BY name COLLATE NOCASE ASC";
			String[] args = new String[] { type, String.valueOf(store_id) };

			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				partners.add(cursorToPartner(cursor));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return partners;
	}

	/**
	 * Same query as getPartnersByTypeAndStore, but keeps only rows whose deleted column equals 0.
	 */
	public List<Partner> getActivePartnersByTypeAndStore(String type, long store_id) {
		List<Partner> partners = new ArrayList();
		Cursor cursor = null;

		try {
			String sql = "SELECT * FROM PARTNER WHERE type = ? AND (store_id = ? OR store_id IS NULL) AND deleted = 0 ORDER BY name COLLATE NOCASE ASC";
			String[] args = new String[] { type, String.valueOf(store_id) };

			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				partners.add(cursorToPartner(cursor));
				cursor.moveToNext();
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return partners;
	}

	/**
	 * Totals the GI rows of one partner over the date range and also reads the summed cost, which
	 * the sales summaries leave unread; returns null when the partner has no such rows.
	 */
	public SupplierGoodsIssueSummary getSupplierGoodsIssueSummary(Date startDate, Date endDate, int partnerId) {
		Cursor cursor = null;
		SupplierGoodsIssueSummary GISummary = null;
		
		try {
			String sql = "SELECT s.partner_id as id, p.name as name, " + "count(s.id) as numoftrans, "
					+ "sum(s.totalquantity) as quantity, " + "sum(s.totalamount) as amount, "
					+ "sum(s.totalcost) as cost " + "FROM GI s "
					+ "LEFT OUTER JOIN partner p ON s.partner_id = p.id "
					+ "WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?"
					+ "GROUP BY s.partner_id"
					+ " ORDER BY s.partner_id";
			
			String[] args = new String[] { dateFormat.format(startDate), dateFormat.format(endDate), "" + partnerId };
			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			if( count > 0 ){
				cursor.moveToFirst();
				GISummary = new SupplierGoodsIssueSummary();
				GISummary.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				GISummary.setName(cursor.getString(cursor.getColumnIndex("name")));
				
				if( "".equals(GISummary.getName()) || GISummary.getName() == null ){
					GISummary.setName("NONE");
				}
				
				GISummary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				GISummary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				GISummary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				GISummary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				GISummary.setStartDate(startDate);
				GISummary.setEndDate(endDate);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return GISummary;
	}
	
	/**
	 * Mirrors getSupplierGoodsIssueSummary over the GR table; a null result means there are no
	 * receipts for that partner in the range.
	 */
	public SupplierGoodsReceiptSummary getSupplierGoodsReceiptSummary(Date startDate, Date endDate, int partnerId) {
		Cursor cursor = null;
		SupplierGoodsReceiptSummary GRSummary = null;
		
		try {
			String sql = "SELECT s.partner_id as id, p.name as name, " + "count(s.id) as numoftrans, "
					+ "sum(s.totalquantity) as quantity, " + "sum(s.totalamount) as amount, "
					+ "sum(s.totalcost) as cost " + "FROM GR s "
					+ "LEFT OUTER JOIN partner p ON s.partner_id = p.id "
					+ "WHERE s.docdate >= ? and s.docdate <= ? and s.partner_id = ?"
					+ "GROUP BY s.partner_id"
					+ " ORDER BY s.partner_id";
			
			String[] args = new String[] { dateFormat.format(startDate), dateFormat.format(endDate), "" + partnerId };
			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			if( count > 0 ){
				cursor.moveToFirst();
				GRSummary = new SupplierGoodsReceiptSummary();
				GRSummary.setPartner_id(cursor.getInt(cursor.getColumnIndex("id")));
				GRSummary.setName(cursor.getString(cursor.getColumnIndex("name")));
				
				if( "".equals(GRSummary.getName()) || GRSummary.getName() == null ){
					GRSummary.setName("NONE");
				}
				
				GRSummary.setAmount(cursor.getDouble(cursor.getColumnIndex("amount")));
				GRSummary.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));
				GRSummary.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				GRSummary.setNumOfTrans(cursor.getInt(cursor.getColumnIndex("numoftrans")));
				GRSummary.setStartDate(startDate);
				GRSummary.setEndDate(endDate);
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return GRSummary;
	}
	
	/**
	 * An id of 0 leaves id out of the values, so the database assigns one, which is then written
	 * back into the partner. A nonzero id is inserted exactly as given.
	 */
	public void savePartner(Partner partner) {
		try {
			database.beginTransaction();
			ContentValues values = partner.getValue();
			if (partner.getId() != 0) {
				values.put("id", partner.getId());
			}
			// insertOrThrow throws when the row is not written, so no failed id is stored on the
			// partner.
			long rowId = database.insertOrThrow("PARTNER", null, values);
			// Partner ids are ints, so the long row id returned by the insert is narrowed here.
			partner.setId((int) rowId);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			// Errors are logged and passed on. Because setTransactionSuccessful was not reached,
			// endTransaction rolls back, and the caller gets the exception.
			Log.e(getClass().getName(), "Error during transaction", e);
			throw new RuntimeException(e);
		} finally {
			// endTransaction runs on both paths and commits only when setTransactionSuccessful was
			// reached.
			database.endTransaction();
		}

	}

	/**
	 * LIMIT 1 caps the count at one, so the query stops at the first CUSTOMER row; deleted
	 * partners count as well.
	 */
	public boolean hasCustomers() {
		Cursor cursor = null;
		try {
			String sql = "SELECT id from PARTNER WHERE type = ? LIMIT 1";

			String[] args = new String[] { "CUSTOMER" };

			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			return count > 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Same check as hasCustomers, applied to SUPPLIER rows.
	 */
	public boolean hasSuppliers() {
		Cursor cursor = null;
		try {
			String sql = "SELECT id from PARTNER WHERE type = ? LIMIT 1";

			String[] args = new String[] { "SUPPLIER" };

			cursor = database.rawQuery(sql, args);

			int count = cursor.getCount();
			return count > 0;
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Overwrites the row whose id equals partner.getId() with every value from getValue(). When no
	 * row has that id, zero rows are affected; this is only logged and not treated as an error.
	 */
	public void updatePartner(Partner partner) {
		try {
			database.beginTransaction();
			ContentValues values = partner.getValue();
			int rowsAffected = database.update("PARTNER", values, "id=?", new String[] { String.valueOf(partner.getId()) });
			Log.v(getClass().getName(), "num of row affected: " + rowsAffected);
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(getClass().getName(), "Error during transaction", e);
			throw new RuntimeException(e);
		} finally {
			database.endTransaction();
		}

	}

	/**
	 * Uses getColumnIndexOrThrow, so a result missing any of these columns throws
	 * IllegalArgumentException; the single-row finders and the type lists map their rows here.
	 */
	private Partner cursorToPartner(Cursor cursor) {
		Partner partner = new Partner();
		partner.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		partner.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
		partner.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
		partner.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
		partner.setAddress(cursor.getString(cursor.getColumnIndexOrThrow("address")));
		partner.setCity(cursor.getString(cursor.getColumnIndexOrThrow("city")));
		partner.setState(cursor.getString(cursor.getColumnIndexOrThrow("state")));
		partner.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("country")));
		partner.setPostal(cursor.getString(cursor.getColumnIndexOrThrow("postal")));
		partner.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
		partner.setFax(cursor.getString(cursor.getColumnIndexOrThrow("fax")));
		partner.setLat(cursor.getDouble(cursor.getColumnIndexOrThrow("lat")));
		partner.setLon(cursor.getDouble(cursor.getColumnIndexOrThrow("lon")));
		partner.setIdno(cursor.getString(cursor.getColumnIndexOrThrow("idno")));
		int storeId = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
		// Any nonzero deleted value maps to true, and 0 maps to false.
		int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
		if( deleted != 0 ){
			partner.setDeleted(true);
		}else{
			partner.setDeleted(false);
		}
		// Each mapped row costs one store lookup and one price list lookup through the injected
		// repositories.
		partner.setStore(storeRepo.findById(storeId));
		long priceListId = cursor.getLong(cursor.getColumnIndexOrThrow("pricelist_id"));
		partner.setPriceList(priceListRepo.findById(priceListId));
		return partner;
	}
	
	/**
	 * Maps every row from the first one onward and closes the cursor when done. Unlike
	 * cursorToPartner, it looks up columns with getColumnIndex, which returns -1 for a missing
	 * column instead of throwing.
	 */
	private List<Partner> cursorToPartners(Cursor cursor) {
		List<Partner> partners = new ArrayList();
		
		int count = cursor.getCount();
		cursor.moveToFirst();
		for (int i = 0; i < count; i++) {
			Partner partner = new Partner();
			
			partner.setId(cursor.getInt(cursor.getColumnIndex("id")));
			partner.setEmail(cursor.getString(cursor.getColumnIndex("email")));
			partner.setName(cursor.getString(cursor.getColumnIndex("name")));
			partner.setType(cursor.getString(cursor.getColumnIndex("type")));
			partner.setAddress(cursor.getString(cursor.getColumnIndex("address")));
			partner.setCity(cursor.getString(cursor.getColumnIndex("city")));
			partner.setState(cursor.getString(cursor.getColumnIndex("state")));
			partner.setCountry(cursor.getString(cursor.getColumnIndex("country")));
			partner.setPostal(cursor.getString(cursor.getColumnIndex("postal")));
			partner.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
			partner.setFax(cursor.getString(cursor.getColumnIndex("fax")));
			partner.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
			partner.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
			partner.setIdno(cursor.getString(cursor.getColumnIndex("idno")));
			
			int storeId = cursor.getInt(cursor.getColumnIndex("store_id"));
			
			int deleted = cursor.getInt(cursor.getColumnIndex("deleted"));
			
			if( deleted != 0 ){
				partner.setDeleted(true);
			}else{
				partner.setDeleted(false);
			}
			
			// As in cursorToPartner, each row triggers a findById on both repositories, so a page
			// of N partners issues N store lookups and N price list lookups.
			partner.setStore(storeRepo.findById(storeId));
			
			long priceListId = cursor.getLong(cursor.getColumnIndex("pricelist_id"));
			
			partner.setPriceList(priceListRepo.findById(priceListId));
			
			partners.add(partner);
			
			cursor.moveToNext();
		}

		// The cursor is closed here, so the caller cannot read it again after this method returns.
		cursor.close();
		
		return partners;
	}
	
	/**
	 * Must be set before any partner is read, because both mapping methods call findById on it for
	 * every row.
	 */
	public void setPriceListRepo(PriceListDao priceListRepo) {
		this.priceListRepo = priceListRepo;
	}

	/**
	 * Must be set before any partner is read, because both mapping methods call findById on it for
	 * every row.
	 */
	public void setStoreRepo(SqliteStoreDao storeRepo) {
		this.storeRepo = storeRepo;
	}
}
