/*
 * Stores and reads transfer-out documents, with header rows in TRANSFEROUT and their lines in
 * TRANSFEROUTLINE, on one SQLite database. Each read method runs a query and hands the cursor to
 * readSingle or readList, which build TransferOut objects, look up source and destination stores
 * through the store DAO, and attach lines through loadLines. The date and status queries are
 * limited to the store of the current device, found from the mobile id that SalesFilter holds.
 * insertCompleted writes a document and its inventory effects in one transaction. The helper DAOs
 * arrive through setters and must be set before any method that uses them runs.
 */
package app.transfer3;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import com.rallalin.ireappro.model.TransferRequest;

import app.store.data.SqliteStoreDao;
import app.device.db.SqliteDeviceRepository;
import app.db2.InvTransDao;
import app.invbalance.InvBalanceDao;
import app.article.ArticleDao;
import app.identifier.IdentifierDao;
import app.counter.CounterDao;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.SalesFilter;

public class TransferOutDao {

	/**
	 * Every query and write in this class runs on this handle, and the transactional methods begin
	 * and end their transactions on it.
	 */
	public SQLiteDatabase database;
	private CounterDao counterDao;
	private InvTransDao invTransDao;
	private InvBalanceDao invBalanceDao;
	private ArticleDao articleDao;
	private IdentifierDao identifierDao;
	private SqliteDeviceRepository deviceDao;
	private SqliteStoreDao storeDao;
	
	/**
	 * docdate is stored as a day-only text date, so time of day is dropped when querying and
	 * writing; the format pattern has to match the stored text or parsing fails.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Used for synctime, create_time and update_time, which are stored as text timestamps to the
	 * second.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Only the database is set here; the store, article, device, inventory, counter and identifier
	 * DAOs stay null until their setters are called.
	 */
	public TransferOutDao(SQLiteDatabase database){
		this.database = database;
	}

	/**
	 * Builds at most one transfer from the first row and returns null when the cursor is empty.
	 * The cursor is left open for the caller to close.
	 */
	private TransferOut readSingle(Cursor cursor) {
		TransferOut tOut = null;
		int count = cursor.getCount();
		new StringBuilder().append(count).append(" row(s) retrieved transferRequest");
		if(count > 0) {
			cursor.moveToFirst();
			tOut = new TransferOut();
			// The id must be set before loadLines at the end, because the line query is keyed on
			// this header id.
			tOut.setId(cursor.getInt(cursor.getColumnIndex("id")));
			tOut.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));

			// A docdate that fails to parse is logged and the date stays unset, so the rest of the
			// row is still read.
			String date = cursor.getString(cursor.getColumnIndex("docdate"));
			try {
				tOut.setDocDate(dateFormat.parse(date));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + date);
			}

			int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
			// Each store id costs a separate lookup in the store DAO.
			tOut.setSourceStore(storeDao.findById(sourceId));
			int destId = cursor.getInt(cursor.getColumnIndex("dest_id"));
			tOut.setDestinationStore(storeDao.findById(destId));
			
			tOut.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			tOut.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			tOut.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
			tOut.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			tOut.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			
			// deleted is held as an integer: 0 means false, and any other value means true.
			int isDeleted = cursor.getInt(cursor.getColumnIndex("deleted"));
			if(isDeleted == 0)
				tOut.setDeleted(false);
			else
				tOut.setDeleted(true);
		
			String syncDate = cursor.getString(cursor.getColumnIndex("synctime"));
			// A null synctime marks a row not yet synced, and the field is left unset.
			if(syncDate != null)
				try {
					tOut.setSyncTime(dateTimeFormat.parse(syncDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncDate);
				}

			String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				tOut.setCreateTime(dateTimeFormat.parse(createTime));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTime);
			}
			tOut.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
			try {
				tOut.setUpdateTime(dateTimeFormat.parse(updateTime));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing updatetime " + updateTime);
			}
			tOut.setUpdateBy(cursor.getString(cursor.getColumnIndex("update_by")));
			
			// Appends the stored lines to this object's line list.
			loadLines(tOut);
		}
		return tOut;
	}

	/**
	 * Reads every row into a transfer, one per row, and closes the cursor itself. An empty cursor
	 * gives an empty list, since the loop runs zero times. Unlike readSingle, it also reads the
	 * reference column.
	 */
	private List<TransferOut> readList(Cursor cursor) {
		TransferOut tOut;
		List<TransferOut> list = new ArrayList<TransferOut>();

		int count = cursor.getCount();
		new StringBuilder().append(count).append(" row(s) retrieved");
		cursor.moveToFirst();

		for (int i = 0; i < count; i++) {
			tOut = new TransferOut();
			tOut.setId(cursor.getInt(cursor.getColumnIndex("id")));
			tOut.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));

			String date = cursor.getString(cursor.getColumnIndex("docdate"));
			try {
				tOut.setDocDate(dateFormat.parse(date));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + date);
			}
			
			int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
			tOut.setSourceStore(storeDao.findById(sourceId));
			int destId = cursor.getInt(cursor.getColumnIndex("dest_id"));
			tOut.setDestinationStore(storeDao.findById(destId));
			
			tOut.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			tOut.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			tOut.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));
			tOut.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			tOut.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			tOut.setReference(cursor.getString(cursor.getColumnIndex("reference")));
			
			int isDeleted = cursor.getInt(cursor.getColumnIndex("deleted"));
			if(isDeleted == 0)
				tOut.setDeleted(false);
			else
				tOut.setDeleted(true);
		
			String syncDate = cursor.getString(cursor.getColumnIndex("synctime"));
			if(syncDate != null)
				try {
					tOut.setSyncTime(dateTimeFormat.parse(syncDate));
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncDate);
				}

			String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				tOut.setCreateTime(dateTimeFormat.parse(createTime));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTime);
			}
			tOut.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String updateTime = cursor.getString(cursor.getColumnIndex("update_time"));
			try {
				tOut.setUpdateTime(dateTimeFormat.parse(updateTime));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing updatetime " + updateTime);
			}
			tOut.setUpdateBy(cursor.getString(cursor.getColumnIndex("update_by")));

			loadLines(tOut);	
			list.add(tOut);
			// Moves to the next row; the loop is bounded by the row count taken before reading.
			cursor.moveToNext(); 
		}
		cursor.close();		
		return list;
	}

	/**
	 * Matches on document number plus both store ids, so the argument must carry non-null source
	 * and destination stores. It returns the row found in place of the argument, or null when none
	 * matches.
	 */
	public TransferOut findByDocNum(TransferOut tOut) {
		Log.v(getClass().getName(), "find Transfer Out by docnum, source, destination : " + tOut.getDocNum() + ", " + tOut.getSourceStore().getName());
		Cursor cursor = null;
		try {
			String queryString = "SELECT * FROM TRANSFEROUT WHERE docnum = ? "
					+ "AND source_id = ? "
					+ "AND dest_id = ? ";
			cursor = database.rawQuery(queryString, 
					new String[]{tOut.getDocNum(),
							String.valueOf(tOut.getSourceStore().getId()),
							String.valueOf(tOut.getDestinationStore().getId())});

			tOut = readSingle(cursor);
		} finally {
			if(cursor != null) cursor.close();	
		}
		return tOut;
	}

	/**
	 * Returns the transfer with the highest id on the given day whose source is this device's
	 * store. For example, if ids 12 and 15 share that day, 15 is returned. It returns null when
	 * that day has none.
	 */
	public TransferOut findLatestByDate(Date date) {
		Cursor cursor = null;
		try {
			// The device for the current mobile id must exist and have a store, because its store
			// id is used as the filter.
			Device device = deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
			String queryString = "SELECT * FROM TRANSFEROUT t WHERE t.docdate = ? AND source_id = ? ORDER BY t.id DESC LIMIT 1";
			cursor = database.rawQuery(queryString, 
					new String[] {dateFormat.format(date), String.valueOf(device.getStore().getId())});

			return readSingle(cursor);
		} finally {
			if(cursor != null) cursor.close();
		}
	}

	/**
	 * Lists the day's transfers sent from this device's store, ordered by id ascending or
	 * descending as asc chooses.
	 */
	public List<TransferOut> listByDate(Date date, boolean asc) {
		List<TransferOut> list = new ArrayList<TransferOut>();
		Cursor cursor = null;
		try {
			Device device = deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
			if(asc) {
				String queryString = "SELECT * FROM TRANSFEROUT s WHERE s.docdate = ? and s.source_id = ? ORDER BY s.id asc";
				cursor = database.rawQuery(queryString, 
						new String[] {dateFormat.format(date), String.valueOf(device.getStore().getId())});
			}
			else {
				String queryString = "SELECT * FROM TRANSFEROUT s WHERE s.docdate = ? and s.source_id = ? ORDER BY s.id desc";
				cursor = database.rawQuery(queryString, 
						new String[] {dateFormat.format(date), String.valueOf(device.getStore().getId())});
			}
			list.addAll(readList(cursor));
		} finally {
			if(cursor != null) cursor.close();
		}	
		return list;
	}

	/**
	 * Covers every store with no device filter. These are the rows whose synctime is still null,
	 * oldest id first.
	 */
	public List<TransferOut> listUnsynced() {
		List<TransferOut> list = new ArrayList<TransferOut>();
		Cursor cursor = null;
		try {
			String queryString = "SELECT * FROM TRANSFEROUT s WHERE s.synctime IS NULL ORDER BY s.id";
			cursor = database.rawQuery(queryString, null);
			
			list.addAll(readList(cursor));
		} finally {
			if(cursor != null) cursor.close();	
		}	
		return list;
	}
	
	/**
	 * Filters on dest_id, so it returns transfers coming into this device's store with the given
	 * status. The date queries filter on source_id instead.
	 */
	public List<TransferOut> listByStatus(String status) {
		List<TransferOut> list = new ArrayList<TransferOut>();
		Cursor cursor = null;
		try {
			Device device = deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
			String queryString = "SELECT * FROM TRANSFEROUT s WHERE s.status = ? AND dest_id = ? ORDER BY s.id asc";
			cursor = database.rawQuery(queryString, new String[]{status, String.valueOf(device.getStore().getId())});
			
			list.addAll(readList(cursor));
		} finally {
			if(cursor != null) cursor.close();
		}	
		return list;
	}

	/**
	 * Selects NEW transfers bound for this device's store whose lines have not all arrived yet.
	 */
	public List<TransferOut> listIncompleteNew() {
		List<TransferOut> list = new ArrayList<TransferOut>();
		List<TransferOut> filteredList = new ArrayList<TransferOut>();
		Cursor cursor = null;
		
		try {
			Device device = deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
			String queryString = "SELECT * FROM TRANSFEROUT s WHERE s.status = ? AND dest_id = ? ORDER BY s.id asc";
			cursor = database.rawQuery(queryString, new String[]{"NEW", String.valueOf(device.getStore().getId())});
			
			list.addAll(readList(cursor));
		} finally {
			if(cursor != null) cursor.close();
		} 
		// keep only transfers whose stored lines do not match the declared line count
		for (TransferOut transferOut : list) {
			// For example, a header with total_line 5 but only 3 stored lines is kept, and one
			// with 5 of 5 is dropped.
			if(transferOut.getTotalLine() != transferOut.getLines().size())
				filteredList.add(transferOut);
		}
		return filteredList;
	}

	/**
	 * Marks the request complete, inserts the transfer and its lines, posts a negative inventory
	 * movement and balance change for each stock article, lowers article quantities and increments
	 * the counter. All of this is in one transaction, so any thrown exception undoes every write.
	 * version is recorded as the request's update_by.
	 */
	public void insertCompleted(TransferOut tOut, TransferRequest tRequest, String version, String mobileId, String rValue) throws Exception {
		database.beginTransaction();
		try {		
			// reject a transfer out whose unique number was already recorded
			if (mobileId != null && rValue != null) {
				// The identifier is inserted inside the same transaction, so a later failure rolls
				// it back too and a retry is not flagged as a duplicate. If mobileId or rValue is
				// null, this check and insert are skipped.
				if (!identifierDao.identifierExists("Transfer Out", mobileId, rValue)) {
					Identifier identifier = new Identifier();
					identifier.setMobileId(mobileId);
					identifier.setRandomValue(rValue);
					identifier.setType("Transfer Out");
					identifierDao.insertIdentifier(identifier);
				} else
					throw new Exception("failed insert transfer out duplicate unique number: " + tOut.getDocNum());
			}
			
			// The request keyed by tRequest's id gets status COMPLETE, a current timestamp and the
			// version.
			ContentValues headerValue = new ContentValues();
			headerValue.put("status", "COMPLETE");
			headerValue.put("update_time", dateTimeFormat.format(new Date()));
			headerValue.put("update_by", version);
			int affectedRow = database.update("TRANSFERREQUEST", headerValue, 
					"id=?", 
					new String[]{String.valueOf(tRequest.getId())});
			if (affectedRow == -1)
				throw new Exception("failed update transfer request in used: " + tRequest.getDocNum());
			Log.v(getClass().getName(), "num of row affected: " + affectedRow);
			
			// The header columns come from the transfer itself, and the generated row id is
			// written back to it.
			headerValue = tOut.getValue();
			long lastRowId = database.insert("TRANSFEROUT", null, headerValue);
			if (lastRowId != -1) {	
				Log.v(getClass().getName(), "Transfer Out row inserted, last ID: " + lastRowId);
				tOut.setId((int)lastRowId);
			} else
				throw new Exception("failed insert transfer out: " + tOut.getDocNum());	
			
			// The balance period comes from the document date, not from today. Calendar months
			// count from zero, so a March date gives 2 + 1 = 3.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(tOut.getDocDate());
			int month = calendar.get(Calendar.MONTH) + 1;
			int year = calendar.get(Calendar.YEAR);
			for(TransferOutLine tLine: tOut.getLines()) {
				ContentValues lineValue = tLine.getValue();
				// Each line is linked to the newly inserted header row through header_id.
				lineValue.put("header_id", lastRowId);
				database.insert("TRANSFEROUTLINE", null, lineValue);
				Log.v(getClass().getName(), "line " + tLine.getLineNo() + " inserted");
				
				// Non-stock articles get only the line row, with no movement, balance or quantity
				// change.
				if (!tLine.getArticle().isNonStock()){
					// The quantity is negated because goods leave the store: transferring 4 units
					// records a movement of -4 with type TO.
					InvTrans invTrans = new InvTrans("TO", tOut.getDocDate(), tOut.getDocNum(), tLine.getLineNo(), tLine.getArticle(), tLine.getQuantity() * (-1));
					invTrans.setCreateTime(new Date());
					// The movement is flagged S under Standard costing and V otherwise, and both
					// take the cost from the line's article.
					if("Standard".equals(SalesFilter.getInstance().getCostingMethod())){ 
						invTrans.setMethod("S");
						invTrans.setCost(tLine.getArticle().getCost());
					}
					else{
						invTrans.setMethod("V");
						invTrans.setCost(tLine.getArticle().getCost());
					}
					invTransDao.insert(invTrans);
					Log.v(getClass().getName(), "inv trans inserted successfully");
					
					// With no balance yet for that article and month, a new one starts at the
					// negated quantity. Otherwise the quantity is subtracted from the existing
					// balance.
					InvBalance invBalance = invBalanceDao.find(tLine.getArticle(), month, year);
					if (invBalance == null){
						invBalance = new InvBalance(tLine.getArticle(), month, year, tOut.getDocDate(), tLine.getQuantity() * (-1));
						invBalance.setCreateTime(new Date());
						invBalanceDao.insert(invBalance);
					}
					else {
						// Subtracting through BigDecimal avoids binary rounding: a balance of 0.3
						// less 0.1 gives 0.2, where plain double arithmetic gives
						// 0.19999999999999998.
						double quantity = BigDecimal.valueOf(invBalance.getQuantity())
								.subtract(BigDecimal.valueOf(tLine.getQuantity())).doubleValue();
						invBalance.setQuantity(quantity);
						invBalanceDao.update(invBalance);
						// Clearing the sync time makes the changed balance count as unsynced
						// again.
						invBalanceDao.clearSyncTime(invBalance);
					}
					
					// The article is read again from the database, so the subtraction starts from
					// its stored quantity rather than the copy held on the line.
					Article article = articleDao.findById(tLine.getArticle().getId());
					double qty = BigDecimal.valueOf(article.getQuantity())
							.subtract(BigDecimal.valueOf(tLine.getQuantity())).doubleValue();
					article.setQuantity(qty);
					articleDao.update(article);
					Log.v(getClass().getName(), "article " + article.getItemCode() + " updated successfully");
					articleDao.clearSyncTime(article);
				}
			}
			
			Log.v(getClass().getName(), "Transfer Out No: " + tOut.getDocNum() + " saved successfully");

			Log.v(getClass().getName(), "increment counter");
			// The counter increment is the last write, and it is undone with everything else if
			// the commit is not reached.
			counterDao.increment("TO", tOut.getDocDate());
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.v(getClass().getName(), "failed saving Transfer Out object, " + e.getMessage());
			throw e;
		} finally {
			database.endTransaction();
		}	
	}

	/**
	 * Stores a transfer that already exists elsewhere. A non-zero id is kept, and synctime is set,
	 * so the row never shows up in listUnsynced. On any exception the transaction is rolled back
	 * and the exception is rethrown unchecked.
	 */
	public void insertSynced(TransferOut tOut) {
		database.beginTransaction();
		try {
			ContentValues headerValue = tOut.getValue();
			// An id of 0 counts as unset, and SQLite then assigns the next row id.
			if(tOut.getId() != 0)
				headerValue.put("id", tOut.getId());
			headerValue.put("synctime", dateTimeFormat.format(new Date()));
			
			// insertOrThrow raises an exception on a conflict such as an id already in use. The
			// catch below wraps it unchecked.
			long lastRowId = database.insertOrThrow("TRANSFEROUT", null, headerValue);
			new StringBuilder().append("Transfer Out row inserted, last ID: ").append(lastRowId);
			tOut.setId((int)lastRowId);
						
			// Only header and lines are stored here; inventory, balances, article quantities and
			// the counter are not touched.
			for(TransferOutLine tLine: tOut.getLines()) {
				ContentValues lineValue = tLine.getValue();
				lineValue.put("header_id", lastRowId);
				database.insert("TRANSFEROUTLINE", null, lineValue);
				Log.v(getClass().getName(), "line " + tLine.getLineNo() + " inserted");
			}
			
			Log.v(getClass().getName(), "Transfer Out No: " + tOut.getId() + " saved successfully");
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			new StringBuilder().append("failed add transfer out object: ").append(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			database.endTransaction();
		}	
	}

	/**
	 * Loads lines for the header id in insertion order and appends them to the object's existing
	 * list, so calling it twice on one object lists each line twice.
	 */
	public void loadLines(TransferOut tOut) {
		Cursor cursor = null;
		try {
			String queryString = "SELECT * FROM TRANSFEROUTLINE WHERE header_id = ? ORDER BY id";
			cursor = database.rawQuery(queryString, 
					new String[]{String.valueOf(tOut.getId())});
			
			int count = cursor.getCount();
			Log.v(getClass().getName(), count + " row(s) retrieved");
			cursor.moveToFirst();

			TransferOutLine tLine;
			for (int i = 0; i < count; i++) {
				tLine = new TransferOutLine();
				tLine.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
				tLine.setListIndex(cursor.getInt(cursor.getColumnIndex("list_index")));

				// Each line's article is fetched by id, which costs one query per line.
				Article article = articleDao.findById(cursor.getInt(cursor.getColumnIndex("article_id")));
				tLine.setArticle(article);
				tLine.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				tLine.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				tOut.getLines().add(tLine);
				cursor.moveToNext();
			}
		} finally{
			if(cursor != null) cursor.close();		
		}	
	}

	/**
	 * Writes only status, update_time and update_by. The update time must be set on the object,
	 * since it is formatted before the write.
	 */
	public void updateStatus(TransferOut tOut) {
		ContentValues headerValue = new ContentValues();
		headerValue.put("status", tOut.getStatus());
		headerValue.put("update_time", dateTimeFormat.format(tOut.getUpdateTime()));
		headerValue.put("update_by", tOut.getUpdateBy());
		int affectedRow = database.update("TRANSFEROUT", headerValue, 
				"id=?", 
				new String[]{String.valueOf(tOut.getId())});
		Log.v(getClass().getName(), "num of row affected: " + affectedRow);	
	}

	/**
	 * Stamps the row with the current time, which removes it from listUnsynced.
	 */
	public void markSynced(TransferOut tOut) {
		ContentValues values = new ContentValues();
		values.put("synctime", dateTimeFormat.format(new Date()));
		int affectedRow = database.update("TRANSFEROUT", values, 
				"id=?", 
				new String[]{String.valueOf(tOut.getId())});
		Log.v(getClass().getName(), "num of row affected: " + affectedRow);
	}

	/**
	 * Overwrites the header from the object and replaces every stored line with the object's
	 * current lines inside one transaction. A failure restores the previous header and lines and
	 * surfaces as a RuntimeException.
	 */
	public void updateWithLines(TransferOut tOut) {
		database.beginTransaction();
		try {
			ContentValues headerValue = tOut.getValue();	
			// Deleting first makes the stored lines match the object's list exactly, so a line
			// removed in memory does not remain in the table.
			database.delete("TRANSFEROUTLINE", "header_id=?", new String[]{String.valueOf(tOut.getId())});
			int affectedRow = database.update("TRANSFEROUT", headerValue, "id = ? ", new String[]{String.valueOf(tOut.getId())});

			for(TransferOutLine tLine: tOut.getLines()) {
				ContentValues lineValue = tLine.getValue();
				lineValue.put("header_id", tOut.getId());
				database.insert("TRANSFEROUTLINE", null, lineValue);
				Log.v(getClass().getName(), "line " + tLine.getLineNo() + " update");
			}
			Log.v(getClass().getName(), "update Transfer out");
			Log.v(getClass().getName(), "num of row affected: " + affectedRow);

			database.setTransactionSuccessful();
		} catch (Exception e) {
			new StringBuilder().append("failed add transfer out object: ").append(e.getMessage());
			throw new RuntimeException(e);
		} finally {
			database.endTransaction();
		}	
	}

	/**
	 * Needed by readSingle and readList to resolve the source and destination stores.
	 */
	public void setStoreDao(SqliteStoreDao storeDao) {
		this.storeDao = storeDao;
	}

	public void setInvTransDao(InvTransDao invTransDao) {
		this.invTransDao = invTransDao;
	}

	public void setInvBalanceDao(InvBalanceDao invBalanceDao) {
		this.invBalanceDao = invBalanceDao;
	}

	/**
	 * Needed by loadLines to resolve line articles and by insertCompleted to lower article
	 * quantities.
	 */
	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	public void setCounterDao(CounterDao counterDao) {
		this.counterDao = counterDao;
	}

	/**
	 * Needed by insertCompleted whenever both mobileId and rValue are given.
	 */
	public void setIdentifierDao(IdentifierDao identifierDao) {
		this.identifierDao = identifierDao;
	}

	/**
	 * Needed by the date and status queries to find the current device's store.
	 */
	public void setDeviceDao(SqliteDeviceRepository deviceDao) {
		this.deviceDao = deviceDao;
	}

}
