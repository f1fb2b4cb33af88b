/*
 * Reads and writes user accounts, their store-and-role listings and per-cashier sales totals in an
 * SQLite database through raw queries, ContentValues inserts and updates. Each query method opens
 * a cursor, maps rows with readUser or inline column reads, optionally attaches listings through
 * loadListings, and closes the cursor in a finally block. insertUser and updateUser run in one
 * transaction that also creates any missing store and role before writing USERLISTING rows. The
 * role, store and company collaborators are injected through setters and must be set before
 * loadListings, insertUser or updateUser run.
 */
package app.database;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.CashierSalesSummary;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Role;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.model.UserListing;

import app.store.data.SqliteStoreDao;
import app.company.CompanyLookup;
import role.RoleDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserDao {

	public SQLiteDatabase database;
	
	/**
	 * Dates are bound to queries as yyyy-MM-dd text, so docdate filters compare against that day
	 * form.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RoleDao roleRepository;
	private SqliteStoreDao storeRepository;
	private CompanyLookup companyProvider;

	public UserDao(SQLiteDatabase database) {
		this.database = database;
	}
	
	/**
	 * Groups SALES rows in the inclusive date range by creator email; column -1, 0, 1 and 2 sort
	 * by partner id, creator, amount and quantity, and ascending picks ASC or DESC.
	 */
	public List<CashierSalesSummary> listCashierSalesSummaries(Date startDate, Date endDate, int column, boolean ascending) {
		String order = " ORDER BY ";
		if(column == -1) {
			order += " s.partner_id";
		} else if(column == 0) {
			order += " s.createby";
		} else if(column == 1) {
			order += " amount";
		} else if(column ==2) {
			order += " quantity";
		}
		if(ascending) {
			order += " ASC";
		} else {
			order += " DESC";
		}
		
		List<CashierSalesSummary> summaries = new ArrayList<CashierSalesSummary>();
		Cursor cursor = null;
		try {
			// The LEFT OUTER JOIN keeps sales whose creator has no user row, with null first and
			// last names.
			cursor = database.rawQuery("SELECT "
		+ " s.createby as email, u.firstname as firstname, u.lastname as lastname, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, sum(s.netamount) as netamount, sum(s.totalcost) as cost "
		+ "FROM SALES s LEFT OUTER JOIN user u ON s.createby = u.email "
		+ "WHERE s.docdate >= ? and s.docdate <= ? "
		+ "GROUP BY s.createby" + order, new String[]{dateFormat.format(startDate), dateFormat.format(endDate)});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			// On an empty result the loop below runs zero times, so the failed move to the first
			// row is harmless.
			cursor.moveToFirst();
			for (int i = 0; i < numRow; i++) {
				CashierSalesSummary summary = new CashierSalesSummary();
				summary.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				// Null name parts become empty strings; for example a null first and last name
				// yield " ", which trims to empty and is replaced by NONE, while first name Ana
				// and null last name gives "Ana ".
				summary.setName((cursor.isNull(cursor.getColumnIndexOrThrow("firstname")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("firstname"))) + " " + (cursor.isNull(cursor.getColumnIndexOrThrow("lastname")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("lastname"))));
				if(summary.getName() == null || "".equals(summary.getName().trim())) {
					summary.setName("NONE");
				}
				summary.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
				summary.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
				summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndexOrThrow("numoftrans")));
				summary.setStartDate(startDate);
				summary.setEndDate(endDate);
				
				summaries.add(summary);
				
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return summaries;
	}

	/**
	 * Same aggregation as listCashierSalesSummaries limited to one creator email; returns null
	 * when that creator has no sales in the range.
	 */
	public CashierSalesSummary getCashierSalesSummary(Date startDate, Date endDate, String email) {
		CashierSalesSummary summary = null;
		Cursor cursor = null;
		try {
			String sql = "SELECT s.createby as email, u.firstname as firstname, u.lastname as lastname, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount, sum(s.netamount) as netamount, sum(s.totalcost) as cost FROM SALES s "
					+ "LEFT OUTER JOIN user u ON s.createby = u.email "
					+ "WHERE s.docdate >= ? and s.docdate <= ? and s.createby = ?"
					+ "GROUP BY s.createby ORDER BY s.createby";
			
			cursor = database.rawQuery(sql, new String[]{dateFormat.format(startDate), dateFormat.format(endDate), String.valueOf(email)});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			if(numRow > 0) {
				cursor.moveToFirst();
				summary = new CashierSalesSummary();
				summary.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
				summary.setName((cursor.isNull(cursor.getColumnIndexOrThrow("firstname")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("firstname"))) + " " + (cursor.isNull(cursor.getColumnIndexOrThrow("lastname")) ? "" : cursor.getString(cursor.getColumnIndexOrThrow("lastname"))));
				if(summary.getName() == null || "".equals(summary.getName().trim())) {
					summary.setName("NONE");
				}
				summary.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("amount")));
				summary.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
				summary.setNumOfTrans(cursor.getInt(cursor.getColumnIndexOrThrow("numoftrans")));
				summary.setStartDate(startDate);
				summary.setEndDate(endDate);
				
				String emailMessage = "user email: " + summary.getEmail();
				String nameMessage = "user name: " + summary.getName();
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return summary;
	}

	/**
	 * Returns null when no row has this id; addListings also loads the user's store and role
	 * listings.
	 */
	public User getUserById(long userId, boolean addListings) {
		User user = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM USER u " +
					"WHERE u.id = ?", new String[]{String.valueOf(userId)});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			if(numRow > 0) {
				cursor.moveToFirst();
				user = readUser(cursor);
				if(addListings) {
					user.setListing(loadListings(user));
				}
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return user;
	}

	public User getUserByEmail(String email, boolean addListings) {
		User user = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM USER u " +
					"WHERE u.email = ? COLLATE NOCASE", new String[]{email});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			if(numRow > 0) {
				cursor.moveToFirst();
				user = readUser(cursor);
				if(addListings) {
					user.setListing(loadListings(user));
				}
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return user;
	}

	public List<User> getAllUsers(boolean addListings) {
		List<User> users = new ArrayList<User>();
		Cursor cursor = null;
		try {
			// Passing null bind arguments is allowed because the query has no placeholders.
			cursor = database.rawQuery("SELECT * FROM USER ORDER BY firstname", null);
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			cursor.moveToFirst();
			for (int i = 0; i < numRow; i++) {
				User user = readUser(cursor);
				if(addListings) {
					user.setListing(loadListings(user));
				}
				
				users.add(user);
				
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return users;
	}
	
	/**
	 * Pages through users ordered case-insensitively by first name; limit and offset select the
	 * page, for example limit 20 and offset 40 return rows 41 to 60.
	 */
	public List<User> searchUsers(boolean addListings, boolean includeDeleted, int limit, int offset, String searchText) {
		List<User> users = new ArrayList<User>();
		List<Object> params = new ArrayList<Object>();
		
		// Starts with an always-true condition so each optional filter can be appended with AND.
		String where = "(1=1) ";
		if(searchText != null && !searchText.trim().isEmpty()) {
			where += " and (email like ? or firstname like ? or lastname like ?) ";
			params.add("%"+searchText+"%");
			params.add("%"+searchText+"%");
			params.add("%"+searchText+"%");
		}
		
		if(!includeDeleted) {
			where += "AND deleted = 0 ";
		}
		
		// limit and offset are added last because their placeholders come after the WHERE
		// placeholders in the final SQL.
		params.add(String.valueOf(limit));
		params.add(String.valueOf(offset));
		
		
		String[] selectionArgs = new String[params.size()];
		for(int i = 0; i < params.size(); i++) {
			// Every collected parameter is a String, so the cast holds for each element.
			selectionArgs[i] = (String) params.get(i);
		}
		
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM USER "
					+ " WHERE "+where
					+ " ORDER BY firstname COLLATE NOCASE ASC limit ? offset ?", selectionArgs);
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			cursor.moveToFirst();
			for (int i = 0; i < numRow; i++) {
				User user = readUser(cursor);
				if(addListings) {
					user.setListing(loadListings(user));
				}
				
				users.add(user);
				
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return users;
	}

	/**
	 * Admin users are matched by the text 1 in the admin column; without ORDER BY, when several
	 * admins exist the one returned is the first row SQLite yields.
	 */
	public User getAdminUser() {
		User user = null;
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM USER u " +
					"WHERE u.admin = ? COLLATE NOCASE", new String[]{"1"});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			if(numRow > 0) {
				cursor.moveToFirst();
				user = readUser(cursor);
			}
			
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return user;
	}
	
	/**
	 * Builds one UserListing per USERLISTING row of this user, resolving store and role ids
	 * through the injected repositories, so both must be set first.
	 */
	public List<UserListing> loadListings(User user) {
		List<UserListing> listings = new ArrayList<UserListing>();
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("SELECT * FROM "
					+ "USERLISTING ul "
					+ "WHERE ul.user_id = ?", new String[]{String.valueOf(user.getId())});
			
			int numRow = cursor.getCount();
			String message = numRow + " row(s) retrieved";
			
			cursor.moveToFirst();
			for (int i = 0; i < numRow; i++) {
				int listingId = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
				int storeId = cursor.getInt(cursor.getColumnIndexOrThrow("store_id"));
				int roleId = cursor.getInt(cursor.getColumnIndexOrThrow("role_id"));
				
				Store store = storeRepository.findById(storeId);
				Role role = roleRepository.findById(roleId);
				
				UserListing listing = new UserListing();
				listing.setId(listingId);
				// Each listing points back to the passed user object rather than a reloaded copy.
				listing.setHeader(user);
				listing.setStore(store);
				listing.setRole(role);
				
				listings.add(listing);
				
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}

		return listings;
	}

	/**
	 * Inserts the user and, in the same transaction, any missing stores and roles plus one
	 * USERLISTING row per listing; failures are logged, not thrown.
	 */
	public void insertUser(User user) {
		ContentValues values = user.getValue();
		// An id of 0 leaves the column out so SQLite assigns a new row id; a nonzero id is
		// inserted as given.
		if(user.getId() != 0) {
			values.put("id", user.getId());
		}
		
		// Kept so the caller's user gets its old id back if the transaction rolls back.
		long originalId = user.getId();
		database.beginTransaction();
		try {
			long rowId = database.insert("USER", null, values);
			
			String message = "User row inserted, last ID: " + rowId;
			
			// SQLiteDatabase.insert returns -1 on error, which is turned into an exception so the
			// catch block rolls everything back.
			if(rowId == -1) {
				throw new Exception("Failed inserting user: " + user.getEmail());
			}
			// The new id must be on the user before listings are built, since each listing
			// references this user.
			user.setId((int)rowId);
			
			Company company = companyProvider.getCompany();
			
			if(user.getListing() != null) {
				for(UserListing listing: user.getListing()) {
					Store store = listing.getStore();
					// Stores not yet in the database are tied to the current company and inserted;
					// an id of -1 afterwards aborts the whole insert.
					if(storeRepository.findById(store.getId()) == null) {
						store.setCompany(company);
						storeRepository.insert(store);
						
						if(store.getId() == -1) {
							throw new Exception("Failed inserting store: " + store.getName());
						}
						
					}
					
					Role role = listing.getRole();
					if(roleRepository.findById(role.getId()) == null) {
						roleRepository.insert(role);
					}
					
					// A fresh listing is written instead of the passed one, so the passed listing
					// objects keep their ids.
					UserListing newListing = new UserListing(user, store);
					newListing.setRole(role);
					insertUserListing(newListing);
					
					if(newListing.getId() == -1) {
						throw new Exception("Failed inserting userlisting for store: " + store.getName());
					}
				}
			}
			// Reached only when no step threw; endTransaction then commits, otherwise it rolls
			// back.
			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "insert user transaction failed", e);
			user.setId((int) originalId);
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Writes one USERLISTING row and stores the resulting row id on the listing, which is -1 when
	 * the insert fails.
	 */
	public void insertUserListing(UserListing listing) {
		ContentValues values = listing.getValue();
		if(listing.getId() != 0) {
			values.put("id", listing.getId());
		}
		
		long rowId = database.insert("USERLISTING", null, values);
		
		String message = "UserListing row inserted, last ID: " + rowId;
		listing.setId((int)rowId);
	}

	/**
	 * The cursor must sit on a row with the id, email, firstname, lastname, password, phone,
	 * admin, status and deleted columns; getColumnIndexOrThrow throws if any is absent.
	 */
	public User readUser(Cursor cursor) {
		User user = new User();
		user.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		user.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("email")));
		user.setFirstName(cursor.getString(cursor.getColumnIndexOrThrow("firstname")));
		user.setLastName(cursor.getString(cursor.getColumnIndexOrThrow("lastname")));
		user.setPassword(cursor.getString(cursor.getColumnIndexOrThrow("password")));
		user.setPhone(cursor.getString(cursor.getColumnIndexOrThrow("phone")));
		// Any nonzero admin value counts as admin; the deleted flag below follows the same rule.
		int admin = cursor.getInt(cursor.getColumnIndexOrThrow("admin"));
		if(admin == 0) {
			user.setAdmin(false);
		} else {
			user.setAdmin(true);
		}
		user.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
		
		int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
		if(deleted != 0) {
			user.setDeleted(true);
		} else {
			user.setDeleted(false);
		}
		return user;
	}

	/**
	 * Updates the user row by id and replaces all its listings: existing ones are deleted, then
	 * each listing in the user is re-created along with any missing store or role.
	 */
	public void updateUser(User user) {
		
		database.beginTransaction();
		try {

			ContentValues values = user.getValue();
			
			int numRowAffected = database.update("USER", values, "id=?", new String[]{String.valueOf(user.getId())});
			
			String message = "num of row affected: " + numRowAffected;
			Log.v(getClass().getName(), message);
			
			// Old listings are removed before inserting so that listings dropped from the user
			// object disappear; a later failure rolls the delete back too.
			deleteListings(user);
			
			Company company = companyProvider.getCompany();
			
			if(user.getListing() != null) {
				for(UserListing listing: user.getListing()) {
					Store store = listing.getStore();
					if(storeRepository.findById(store.getId()) == null) {
						store.setCompany(company);
						storeRepository.insert(store);
						
						if(store.getId() == -1) {
							throw new Exception("Failed inserting store: " + store.getName());
						}
						
					}
					
					Role role = listing.getRole();
					if(roleRepository.findById(role.getId()) == null) {
						roleRepository.insert(role);
					}
					
					UserListing newListing = new UserListing(user, store);
					newListing.setRole(role);
					insertUserListing(newListing);
					
					if(newListing.getId() == -1) {
						throw new Exception("Failed inserting userlisting for store: " + store.getName());
					}
				}
			}
			
			database.setTransactionSuccessful();
			
		} catch (Exception e) {
			Log.e(getClass().getName(), "update user failed", e);
		}finally {
			database.endTransaction();
		}
	}

	/**
	 * Deletes every listing of the user; it runs outside any transaction of its own, so inside
	 * updateUser it shares that transaction.
	 */
	public void deleteListings(User user) {
		database.delete("USERLISTING", "user_id=?", new String[]{String.valueOf(user.getId())});
	}

	/**
	 * Supplies the company assigned to stores created during insertUser and updateUser.
	 */
	public void setCompanyProvider(CompanyLookup companyProvider) {
		this.companyProvider = companyProvider;
	}

	public void setRoleRepository(RoleDao roleRepository) {
		this.roleRepository = roleRepository;
	}

	public void setStoreRepository(SqliteStoreDao storeRepository) {
		this.storeRepository = storeRepository;
	}
	
}
