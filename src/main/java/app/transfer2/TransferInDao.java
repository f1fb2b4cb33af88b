/*
 * Stores and reads transfer-in documents in the SQLite tables TRANSFERIN (headers) and
 * TRANSFERINLINE (lines). The read methods turn rows into TransferIn objects, look up the source
 * and destination stores through the store DAO, and fill in the lines with their articles.
 * saveTransfer runs as one transaction. It records a device identifier, marks the matching
 * transfer out COMPLETE, inserts the header and lines, posts inventory transactions and monthly
 * balances, updates article stock and cost, and increments the "TI" counter. The collaborating
 * DAOs arrive through setters and must be set before the methods that use them. markSynced stamps
 * synctime, and findUnsynced lists the rows that have none.
 */
package app.transfer2;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferInLine;
import com.rallalin.ireappro.model.TransferOut;

import app.article.ArticleDao;
import app.counter.CounterDao;
import app.db2.InvTransDao;
import app.identifier.IdentifierDao;
import app.invbalance.InvBalanceDao;
import app.store.data.SqliteStoreDao;
import app.ui.SalesFilter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TransferInDao {
	/**
	 * Date-only pattern for the docdate column; it parses stored values and also formats query
	 * arguments, so date lookups match only when the stored text has exactly this form.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Date-time pattern used to parse synctime, create_time and update_time, and to write
	 * update_time and synctime.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Every query, update and the saveTransfer transaction run on this handle.
	 */
	public SQLiteDatabase database;

	/**
	 * Stays null until its setter is called; loadLines and saveTransfer both dereference it.
	 */
	private ArticleDao articleDao;
	/**
	 * Used by both row readers to turn source_id and dest_id into store objects.
	 */
	private SqliteStoreDao storeDao;
	private CounterDao counterDao;
	private IdentifierDao identifierDao;
	private InvBalanceDao invBalanceDao;
	private InvTransDao invTransDao;

	public TransferInDao(SQLiteDatabase database) {
		this.database = database;
	}

	/**
	 * Maps only the first row of the cursor into a TransferIn, or returns null when the cursor has
	 * no rows; the caller owns the cursor and closes it.
	 */
	private TransferIn readTransferIn(Cursor cursor) {
		int numOfRow = cursor.getCount();

		String message = "";

		message = numOfRow + " row(s) retrieved";
		message += " transferRequest";

		TransferIn transferRequest = null;

		if (cursor != null & numOfRow > 0) {
			cursor.moveToFirst();
			transferRequest = new TransferIn();
			transferRequest.setId(cursor.getInt(cursor.getColumnIndex("id")));
			transferRequest.setDocNum( cursor.getString(cursor.getColumnIndex("docnum")));

			String docdateStr = cursor.getString(cursor.getColumnIndex("docdate"));

			try {
				// A docdate that fails to parse is logged and left unset, and reading continues
				// with the remaining columns.
				transferRequest.setDocDate(dateFormat.parse(docdateStr));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + docdateStr);									
			}
			
			// Each store id costs one lookup through storeDao.
			int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
			
			transferRequest.setSourceStore(storeDao.findById(sourceId));

			int destinationId = cursor.getInt(cursor.getColumnIndex("dest_id"));
			transferRequest.setDestinationStore(storeDao.findById(destinationId));

			transferRequest.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			transferRequest.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));

			transferRequest.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			transferRequest.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			transferRequest.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			transferRequest.setReference(cursor.getString(cursor.getColumnIndex("reference")));
			
			// deleted is stored as an integer, and any nonzero value reads as true.
			if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0)
				transferRequest.setDeleted(true);
			else
				transferRequest.setDeleted(false);
			
			// A null synctime means the row has not been synced (the condition findUnsynced
			// selects on), so parsing happens only when a value is present.
			String syncTimeStr = cursor.getString(cursor.getColumnIndex("synctime"));
			if (syncTimeStr != null)
				try {
					transferRequest.setSyncTime(dateTimeFormat.parse(syncTimeStr));					
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncTimeStr);									
				}
			
			String createTimeStr = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				transferRequest.setCreateTime(dateTimeFormat.parse(createTimeStr));					
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTimeStr);									
			}

			transferRequest.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String updateTimeStr = cursor.getString(cursor.getColumnIndex("update_time"));
			try {
				transferRequest.setUpdateTime(dateTimeFormat.parse(updateTimeStr));					
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing updatetime " + updateTimeStr);									
			}

			transferRequest.setUpdateBy(cursor.getString(cursor.getColumnIndex("update_by")));
										
			// Must run after setId, because loadLines selects lines by the header id.
			loadLines(transferRequest);

		}

		return transferRequest;

	}

	/**
	 * Builds one TransferIn per row, mapping columns the same way readTransferIn does, and closes
	 * the cursor itself once all rows are read.
	 */
	private List<TransferIn> readTransferInList(Cursor cursor) {
		int numOfRow = cursor.getCount();
		List<TransferIn> transferInList = new ArrayList<TransferIn>();

		String message = "";

		message = numOfRow + " row(s) retrieved";

		// The cursor is positioned on the first row in the first pass and advanced at the end of
		// each pass; with zero rows the body never runs and an empty list is returned.
		for (int i = 0; i < numOfRow; i++) {
			if (i == 0) 
				cursor.moveToFirst();

			TransferIn transferIn = new TransferIn();
			transferIn.setId(cursor.getInt(cursor.getColumnIndex("id")));
			transferIn.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
			
			String docdateStr = cursor.getString(cursor.getColumnIndex("docdate"));
			try {
				transferIn.setDocDate(dateFormat.parse(docdateStr));
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + docdateStr);									
			}
			
			
			int sourceId = cursor.getInt(cursor.getColumnIndex("source_id"));
			
			transferIn.setSourceStore(storeDao.findById(sourceId));

			int destinationId = cursor.getInt(cursor.getColumnIndex("dest_id"));
			
			transferIn.setDestinationStore(storeDao.findById(destinationId));
			
			transferIn.setTotalQuantity(cursor.getDouble(cursor.getColumnIndex("total_quantity")));
			transferIn.setTotalCost(cursor.getDouble(cursor.getColumnIndex("total_cost")));

			transferIn.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			transferIn.setStatus(cursor.getString(cursor.getColumnIndex("status")));
			transferIn.setRemarks(cursor.getString(cursor.getColumnIndex("remarks")));
			transferIn.setReference(cursor.getString(cursor.getColumnIndex("reference")));
			
			if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0)
				transferIn.setDeleted(true);
			else
				transferIn.setDeleted(false);
			
			String syncTimeStr = cursor.getString(cursor.getColumnIndex("synctime"));
						
			if (syncTimeStr != null)
				try {
					transferIn.setSyncTime(dateTimeFormat.parse(syncTimeStr));					
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncTimeStr);
				}
			
			String createTimeStr = cursor.getString(cursor.getColumnIndex("create_time"));
			
			try {
				transferIn.setCreateTime(dateTimeFormat.parse(createTimeStr));					
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTimeStr);
			}
												
			transferIn.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String updateTimeStr = cursor.getString(cursor.getColumnIndex("update_time"));
			
			try {
				transferIn.setUpdateTime(dateTimeFormat.parse(updateTimeStr));					
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing updatetime " + updateTimeStr);									
			}
			
			transferIn.setUpdateBy(cursor.getString(cursor.getColumnIndex("update_by")));
												
			// Each header issues its own line query, so N headers cost N extra queries plus store
			// and article lookups.
			loadLines(transferIn);

			transferInList.add(transferIn);

			cursor.moveToNext();
		}

		cursor.close();

		return transferInList;
	}
	
	/**
	 * Returns the row with the highest id among those whose docdate equals the given day, e.g. ids
	 * 4 and 9 on the same day yield 9; returns null when the day has no rows.
	 */
	public TransferIn findLatestByDate(Date date) {
		Cursor cursor = null;
		String sql = "";
		TransferIn transferIn = null;

		sql  = "SELECT * FROM TRANSFERIN t ";
		sql += "WHERE t.docdate = ? ";
		sql += "ORDER BY t.id DESC ";
		sql += "LIMIT 1"  ;
		
		try {
			cursor = database.rawQuery(sql, new String[]{dateFormat.format(date)});
			transferIn  = readTransferIn(cursor);
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return transferIn;
	}
	
	/**
	 * Returns every transfer in dated on docDate; orderByIdAsc only switches the ORDER BY
	 * direction.
	 */
	public List<TransferIn> findByDate(Date docDate, boolean orderByIdAsc) {
		
		List<TransferIn> transferInList = new ArrayList<TransferIn>();
		
		Cursor cursor = null;
		String sql = "";
		
		try {
			if (orderByIdAsc) {
				sql  = "SELECT * FROM TRANSFERIN s ";
				sql += "WHERE s.docdate = ? ";
				sql += "ORDER BY s.id asc";
				cursor = database.rawQuery(sql, new String[]{dateFormat.format(docDate)});
			} else {
				sql  = "SELECT * FROM TRANSFERIN s ";
				sql += "WHERE s.docdate = ? ";
				sql += "ORDER BY s.id desc";
				cursor = database.rawQuery(sql, new String[]{dateFormat.format(docDate)});
			}
			transferInList.addAll(readTransferInList(cursor));
		} finally {
			if (cursor != null)
				cursor.close();
		}
		
		return transferInList;
	}
	

	/**
	 * Lists rows never marked synced, oldest id first; markSynced removes a row from this result.
	 */
	public List<TransferIn> findUnsynced() {
		List<TransferIn> transferInList = new ArrayList<TransferIn>();
		Cursor cursor = null;
		String sql = "";
		try {

			sql  = "SELECT * FROM TRANSFERIN s ";
			sql += "WHERE s.synctime IS NULL ";
			sql += "ORDER BY s.id";

			cursor = database.rawQuery(sql, null);
			transferInList.addAll(readTransferInList(cursor));
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return transferInList;
	}
	
	/**
	 * All writes share one transaction; any exception before setTransactionSuccessful leaves it
	 * unmarked, so endTransaction rolls back every insert and update made so far.
	 */
	public void saveTransfer(TransferIn transferIn, TransferOut transferOut, String createBy,
			String deviceId, String unique) throws Exception {
		database.beginTransaction();
		try {
			
			// The duplicate check runs only when both deviceId and unique are non-null; saving the
			// same device and unique pair a second time throws and rolls back, so a resubmitted
			// save is refused.
			if (deviceId != null && unique != null) {
				if (identifierDao.identifierExists("Transfer In", deviceId, unique)) {
					throw new Exception("failed insert transfer in duplicate unique number: " + transferIn.getDocNum());
				}
				
				Identifier identifier = new Identifier();
				identifier.setMobileId(deviceId);
				identifier.setRandomValue(unique);
				identifier.setType("Transfer In");

				identifierDao.insertIdentifier(identifier);
			}

			// The source transfer out, matched by its id, is set to COMPLETE and stamped with the
			// current time and createBy.
			int affectedRow = 0;
			ContentValues cv = new ContentValues();
			cv.put("status", "COMPLETE");
			cv.put("update_time", dateTimeFormat.format(new Date()));
			cv.put("update_by", createBy);

			String[] whereArgs = {String.valueOf(transferOut.getId())};
			affectedRow = database.update("TRANSFEROUT", cv, "id=?", whereArgs);
			
			if (affectedRow == -1) 
				throw new Exception("failed update transfer out in used: " + transferOut.getDocNum());
			Log.v(getClass().getName(), "num of row affected: " + affectedRow);
			
			// Header columns come from the model's getValue; the generated row id is then written
			// back into transferIn and used as header_id for each line.
			ContentValues trValues = transferIn.getValue();	
					
			long id = database.insert("TRANSFERIN", null, trValues);
																
			if (id == -1) 
				throw new Exception("failed insert transfer in: " + transferOut.getDocNum());
												
			Log.v(getClass().getName(), "Transfer Out row inserted, last ID: " + id);
			transferIn.setId((int) id);
			
			// Calendar.MONTH is zero-based, so a March docdate gives 2 + 1 = 3; month and year
			// select the inventory balance bucket.
			Calendar calendarDocDate = Calendar.getInstance();
			calendarDocDate.setTime(transferIn.getDocDate());
			int month = calendarDocDate.get(Calendar.MONTH) + 1;
			int year = calendarDocDate.get(Calendar.YEAR);
			
			// Every line is stored, but lines whose article is non-stock skip the inventory,
			// balance and article updates.
			for (TransferInLine line : transferIn.getLines()) {
				ContentValues lineValues = line.getValue();
				lineValues.put("header_id", id);
				database.insert("TRANSFERINLINE", null, lineValues);
					
				Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");
													
				if (!line.getArticle().isNonStock()) {
					InvTrans invTrans = new InvTrans("TI", transferIn.getDocDate(), transferIn.getDocNum(), 
							line.getLineNo(), line.getArticle(), line.getQuantity());
					invTrans.setCreateTime(new Date());
					// Under "Standard" costing the inventory transaction records method S with the
					// article's current cost; any other setting records V with the line's own
					// cost.
					if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
						invTrans.setMethod("S");
						invTrans.setCost(line.getArticle().getCost());
					} else {
						invTrans.setMethod("V");
						invTrans.setCost(line.getCost());
					}

					invTransDao.insert(invTrans);

					Log.v(getClass().getName(), "inv trans inserted successfully");
					
					// One balance row per article, month and year: it is created with the line
					// quantity when missing, otherwise the quantity is added through
					// BigDecimal.valueOf, so 0.1 + 0.2 gives 0.3 instead of a binary rounding
					// tail.
					InvBalance invBalance = invBalanceDao.find(line.getArticle(), month, year);
										
					if (invBalance == null) {
						invBalance = new InvBalance(line.getArticle(), month, year, transferIn.getDocDate(), line.getQuantity());
						invBalance.setCreateTime(new Date());
						invBalanceDao.insert(invBalance);
					} else {
						BigDecimal qty = BigDecimal.valueOf(invBalance.getQuantity()).add(BigDecimal.valueOf(line.getQuantity()));
						invBalance.setQuantity(qty.doubleValue());
						
						invBalanceDao.update(invBalance);
						
						// Clearing the sync time marks the changed balance for sending again.
						invBalanceDao.clearSyncTime(invBalance);
					}
					
					// The article is re-read from the database so that an article appearing on
					// several lines of one transfer sees the quantity and cost written by the
					// earlier lines.
					Article article = articleDao.findById(line.getArticle().getId());
					
					// Moving average: stock 10 at cost 5 plus a line of 5 at 8 gives (50 + 40) /
					// 15 = 6. When stock is negative and the receipt brings it above zero, the
					// line cost is taken as is; when the total stays at or below zero, the cost is
					// left unchanged.
					if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) { //MVA calculation
						if (article.getQuantity() >= 0) {
							double mva = (article.getQuantity() * article.getCost()) + (line.getQuantity() * line.getCost());
							mva = mva / (article.getQuantity() + line.getQuantity());
							String message = "mva updated: " + mva;
							article.setCost(mva);
						} else if ( (article.getQuantity() + line.getQuantity()) > 0) { //use the price of the latest inv trans
							article.setCost(line.getCost());
						}
					}
					
					// Quantity is raised only after the cost step, because the average needs the
					// stock as it was before this receipt.
					BigDecimal qty = BigDecimal.valueOf(article.getQuantity()).add(BigDecimal.valueOf(line.getQuantity()));
					article.setQuantity(qty.doubleValue());

					articleDao.update(article);

					Log.v(getClass().getName(), "article " + article.getItemCode() + " updated successfully");
																							
					// Clearing the sync time marks the updated article for sending again.
					articleDao.clearSyncTime(article);
				}
			}			
			
			Log.v(getClass().getName(), "Transfer Out No: " + transferIn.getDocNum() + " saved successfully");
			Log.v(getClass().getName(), "increment counter");
			// Incremented inside the transaction, so a save that fails does not advance the TI
			// counter for that date.
			counterDao.increment("TI", transferIn.getDocDate());
			
			database.setTransactionSuccessful();
		} catch (Exception e) {
			Log.v(getClass().getName(), "failed saving Transfer Out object, " + e.getMessage());
			throw e;
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * Appends this header's lines in id order to transferIn.getLines() without clearing it, so
	 * calling it twice on one object adds the rows twice.
	 */
	public void loadLines(TransferIn transferIn) {
		Cursor cursor = null;
		String sql = "";
		
		try {
			
			String[] selectionArgs = {String.valueOf(transferIn.getId())};

			sql  = "SELECT * FROM TRANSFERINLINE WHERE header_id = ? ";
			sql += "ORDER BY id";
			cursor = database.rawQuery(sql, selectionArgs);

			int numOfRow = cursor.getCount();
			Log.v(getClass().getName(), numOfRow + " row(s) retrieved");

			// On an empty result numOfRow is 0, so the loop never reads from the unpositioned
			// cursor.
			cursor.moveToFirst();
			for (int i = 0; i < numOfRow; i++) {
				TransferInLine transfer = new TransferInLine();

				transfer.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
				transfer.setListIndex(cursor.getInt(cursor.getColumnIndex("list_index")));
				
				int articleId = cursor.getInt(cursor.getColumnIndex("article_id"));

				// Each line triggers one article lookup by id.
				Article article = articleDao.findById(articleId);
				transfer.setArticle(article);
									
				transfer.setQuantity(cursor.getDouble(cursor.getColumnIndex("quantity")));
				transfer.setCost(cursor.getDouble(cursor.getColumnIndex("cost")));

				transferIn.getLines().add(transfer);
				
				cursor.moveToNext();
			}

		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Sets synctime to the current time on the row with this id; no other column changes, and the
	 * in-memory object's syncTime stays as it was.
	 */
	public void markSynced(TransferIn transferIn) {
		
		ContentValues cv = new ContentValues();
		cv.put("synctime", dateTimeFormat.format(new Date()));
	
		String[] whereArgs = {String.valueOf(transferIn.getId())};
		
		int affectedRow = database.update("TRANSFERIN", cv, "id=?", whereArgs);
		
		Log.v(getClass().getName(), "num of row affected: " +  String.valueOf(affectedRow));
	}

	/**
	 * Like the other setters, this wires a collaborator that must be supplied before the read
	 * methods or saveTransfer are called.
	 */
	public void setArticleDao(ArticleDao articleDao) {
		this.articleDao = articleDao;
	}

	public void setCounterDao(CounterDao counterDao) {
		this.counterDao = counterDao;
	}

	public void setIdentifierDao(IdentifierDao identifierDao) {
		this.identifierDao = identifierDao;
	}

	public void setInvBalanceDao(InvBalanceDao invBalanceDao) {
		this.invBalanceDao = invBalanceDao;
	}

	public void setInvTransDao(InvTransDao invTransDao) {
		this.invTransDao = invTransDao;
	}

	public void setStoreDao(SqliteStoreDao storeDao) {
		this.storeDao = storeDao;
	}

}
