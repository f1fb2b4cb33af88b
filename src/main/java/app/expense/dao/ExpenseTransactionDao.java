/*
 * Reads and writes expense transaction headers (EXPENSETRANSACTION) and their lines
 * (EXPENSELINETRANSACTION) through one SQLiteDatabase, turning cursor rows into ExpenseTransaction
 * and ExpenseLineTransaction objects. Reading a header also loads all its lines through loadLines
 * and sets its canceled flag through hasNoteLike, so each header read runs further queries.
 * Reading a line fetches its full header again and resolves its account through the
 * ExpenseMasterStore. The two insert methods wrap the header, its lines, the counter increment and
 * either the identifier record or the sync stamp in one database transaction. Dates are stored as
 * text in the two formats below and are compared as text in SQL.
 */
package app.expense.dao;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.Identifier;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.identifier.IdentifierDao;
import expense.db.ExpenseMasterStore;
import app.counter.CounterDao;

public class ExpenseTransactionDao {
	public SQLiteDatabase database;
	/**
	 * Collaborators come from the setters, not the constructor, and stay null until set: any
	 * method that builds lines needs accountMasterStore, both insert methods need counter, and
	 * insertTransaction with a non-null mobileId and lastDigit also needs identifierStore.
	 */
	private CounterDao counter;
	private ExpenseMasterStore accountMasterStore;
	private IdentifierDao identifierStore;

	/**
	 * Date-only pattern for docdate, used both to bind query parameters and to parse stored
	 * values; because each field has a fixed width and runs from year down to day, the text
	 * comparisons docdate < ? and docdate >= ? follow calendar order.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Timestamp pattern for create_time and sync_time. Both formats are shared by every method
	 * here, and SimpleDateFormat keeps internal state, so one instance of this class should be
	 * used from one thread at a time.
	 */
	@SuppressLint("SimpleDateFormat")
	public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Only stores the handle; the setters must be called before the methods that use the
	 * collaborators.
	 */
	public ExpenseTransactionDao(SQLiteDatabase database){
		this.database = database;
	}
	
	/**
	 * Maps only the first row of the cursor and returns null when it has no rows; it does not
	 * close the cursor, so the caller closes it. A date that fails to parse is logged and its
	 * field is left unset instead of failing the read.
	 */
	private ExpenseTransaction readTransaction(Cursor cursor){
		ExpenseTransaction trx = null;
		int rows = cursor.getCount();
		
		if(rows > 0){
			cursor.moveToFirst();
			trx = new ExpenseTransaction();
			trx.setId(cursor.getInt(cursor.getColumnIndex("id")));
			trx.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
			trx.setType(cursor.getString(cursor.getColumnIndex("type")));
			String docdate = cursor.getString(cursor.getColumnIndex("docdate"));
			try {
				Date date = dateFormat.parse(docdate);
				trx.setDocDate(date);
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + docdate);
			}
			trx.setNotes(cursor.getString(cursor.getColumnIndex("note")));
			trx.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("total_amount")));
			trx.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				Date date = dateTimeFormat.parse(createTime);
				trx.setCreateTime(date);
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTime);
			}
			trx.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String syncTime = cursor.getString(cursor.getColumnIndex("sync_time"));
			// A null sync_time marks a header that has not been synced yet
			// (getUnsyncedTransactions selects on IS NULL), so it is parsed only when present.
			if(syncTime != null){
				try {
					Date date = dateTimeFormat.parse(syncTime);
					trx.setSyncTime(date);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncTime);
				}
			}
			
			// Because && binds tighter than ||, a header counts as canceled when its own note is
			// non-empty, or when the note of any header contains this docnum, e.g. a header with
			// docnum X and an empty note is canceled if another header's note includes X.
			trx.setCanceled(trx.getNotes() != null && !trx.getNotes().isEmpty() ||  hasNoteLike(trx.getDocNum()));
			// Appends the header's lines to trx.getLines(), so every header read costs one extra
			// query plus one account lookup per line.
			loadLines(trx);
		}
		
		return trx;
	}
	
	/**
	 * Walks every row, applying the same mapping and canceled rule as readTransaction. On an empty
	 * cursor the loop runs zero times and the result is an empty list. Unlike readTransaction, it
	 * closes the cursor itself.
	 */
	private List<ExpenseTransaction> readTransactions(Cursor cursor){
		List<ExpenseTransaction> transactions = new ArrayList<>();
		
		ExpenseTransaction trx;
		int rows = cursor.getCount();
		cursor.moveToFirst();
		
		for(int i=0;i<rows;i++){
			trx = new ExpenseTransaction();
			
			trx.setId(cursor.getInt(cursor.getColumnIndex("id")));
			trx.setDocNum(cursor.getString(cursor.getColumnIndex("docnum")));
			trx.setType(cursor.getString(cursor.getColumnIndex("type")));
			String docdate = cursor.getString(cursor.getColumnIndex("docdate"));
			try {
				Date date = dateFormat.parse(docdate);
				trx.setDocDate(date);
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing docdate date " + docdate);
			}
			trx.setNotes(cursor.getString(cursor.getColumnIndex("note")));
			trx.setTotalAmount(cursor.getDouble(cursor.getColumnIndex("total_amount")));
			trx.setTotalLine(cursor.getInt(cursor.getColumnIndex("total_line")));
			String createTime = cursor.getString(cursor.getColumnIndex("create_time"));
			try {
				Date date = dateTimeFormat.parse(createTime);
				trx.setCreateTime(date);
			} catch (ParseException e) {
				Log.e(getClass().getName(), "error parsing createtime " + createTime);
			}
			trx.setCreateBy(cursor.getString(cursor.getColumnIndex("create_by")));
			
			String syncTime = cursor.getString(cursor.getColumnIndex("sync_time"));
			if(syncTime != null){
				try {
					Date date = dateTimeFormat.parse(syncTime);
					trx.setSyncTime(date);
				} catch (ParseException e) {
					Log.e(getClass().getName(), "error parsing synctime " + syncTime);
				}
			}
			
			trx.setCanceled(trx.getNotes() != null && !trx.getNotes().isEmpty() ||  hasNoteLike(trx.getDocNum()));
			loadLines(trx);

			transactions.add(trx);
			
			cursor.moveToNext();
		}
		cursor.close();
		
		return transactions;
	}
	
	/**
	 * Returns total debit minus total credit over lines on non-deleted accounts of type 'C' whose
	 * header docdate is strictly before the given date, i.e. the balance at the start of that day;
	 * e.g. debits of 500 and credits of 200 give 300. A masterId of 0 sums over all such accounts
	 * instead of one.
	 */
	public double getAccountBalance(Date date, int masterId){
		double balance = 0;
		String sql = "SELECT SUM(l.debit) - SUM(l.credit) as balance FROM EXPENSEMASTER as m LEFT JOIN EXPENSELINETRANSACTION as l ON m.id = l.acct_id LEFT JOIN EXPENSETRANSACTION e ON l.header_id = e.id ";
		String where = " m.type = 'C' AND m.deleted = 0 ";
		String[] args;
		
		if(masterId != 0){
			where += " AND e.docdate < ? AND m.id = ?";
			args = new String[]{dateFormat.format(date) , String.valueOf(masterId)};
		} else {
			where += " AND e.docdate < ?";
			args = new String[]{dateFormat.format(date)};
		}
		
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(sql + " WHERE " + where, args);
			int rows = cursor.getCount();

			// An aggregate without GROUP BY yields exactly one row, so this branch runs even when
			// no lines match.
			if (rows > 0) {
				cursor.moveToFirst();
				balance = cursor.getDouble(cursor.getColumnIndex("balance"));
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return balance;
	}

	/**
	 * Returns null when no line has this id. Otherwise it also loads the full header through
	 * getTransactionById, whose own line list holds a separate copy of this line, and resolves the
	 * account.
	 */
	public ExpenseLineTransaction getLineTransaction(int id){
		String sql = "SELECT * FROM EXPENSELINETRANSACTION WHERE id = ?";
		Cursor cursor = null;
		ExpenseLineTransaction line = null;
		
		try {
			cursor = database.rawQuery(sql, new String[]{String.valueOf(id)});
			int rows = cursor.getCount();
			
			if(rows > 0){
				cursor.moveToFirst();
				line = new ExpenseLineTransaction();
				line.setId(cursor.getInt(cursor.getColumnIndex("id")));
				ExpenseTransaction tr = getTransactionById(
						cursor.getInt(cursor.getColumnIndex("header_id")));
				line.setHeader(tr);
				
				int acctID = cursor.getInt(cursor.getColumnIndex("acct_id"));
				line.setAcct(accountMasterStore.findById(acctID));
				line.setDebit(cursor.getDouble(cursor.getColumnIndex("debit")));
				line.setCredit(cursor.getDouble(cursor.getColumnIndex("credit")));
				line.setNote(cursor.getString(cursor.getColumnIndex("note")));
				line.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
				line.setListIndex(cursor.getInt(cursor.getColumnIndex("list_index")));
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return line;
	}
	
	/**
	 * Returns null when no header has this id; the cursor is closed here because readTransaction
	 * leaves it open.
	 */
	public ExpenseTransaction getTransactionById(int id){
		ExpenseTransaction transaction = null;
		
		String sql = "SELECT * FROM EXPENSETRANSACTION WHERE id = ?";
		Cursor cursor = null;

		try{
			cursor = database.rawQuery(sql, new String[] { String.valueOf(id) });
			transaction = readTransaction(cursor);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return transaction;
	}
	
	/**
	 * Finds the header with the highest id of the given type on the given docdate, or null. For
	 * type CI or CB the docnum must also start with that same code; any other type is matched on
	 * type and date only.
	 */
	public ExpenseTransaction findLatestTransaction(String type, Date date){
		ExpenseTransaction transaction = null;
		
		String sql = "SELECT * FROM EXPENSETRANSACTION ";
		String where = "(1=1) ";
		// Highest id is taken as the most recently inserted header.
		String orderBy = " ORDER BY id DESC LIMIT 1";
		String[] args;
		Cursor cursor = null;
		
		if(type.equals("CI")){
			where += " AND docnum like 'CI%' and type = ? and docdate = ?";
			args = new String[] { type, dateFormat.format(date) };
		} else if(type.equals("CB")){
			where += " AND docnum like 'CB%' and type = ? and docdate = ?";
			args = new String[] { type, dateFormat.format(date) };
		} else {
			where += " AND type = ? and docdate = ?";
			args = new String[] { type, dateFormat.format(date) };
		}
		try {

			cursor = database.rawQuery(sql  + " WHERE " + where + orderBy, args);
			
			transaction = readTransaction(cursor);
			
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return transaction;
	}

	/**
	 * Selects headers of type EX whose note starts with CI; every such header has a non-empty
	 * note, so readTransactions marks each result canceled.
	 */
	public List<ExpenseTransaction> getExpenseTransactions(){
		List<ExpenseTransaction> transactions = new ArrayList<>();
		
		String sql = "SELECT * FROM EXPENSETRANSACTION WHERE type = ? and note like ?";
		List<ExpenseTransaction> trxs;
		Cursor cursor = null;
		
		try{
			cursor = database.rawQuery(sql,	new String[] { "EX" , "CI%" });
			trxs = readTransactions(cursor);

			transactions.addAll(trxs);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return transactions;
	}
	
	/**
	 * Groups lines on accounts of type 'C' by header and account and keeps only groups of exactly
	 * two rows, merging each pair into one line object: the smaller id, summed debit and credit,
	 * and the two notes joined by group_concat. E.g. two lines of one header on one account with
	 * debits 100 and 50 give one line with debit 150. Line number and list index are not set on
	 * the result.
	 */
	public List<ExpenseLineTransaction> getDuplicateLineTransactions(){
		List<ExpenseLineTransaction> duplicates = new ArrayList<>();

		String sql = "SELECT min(a.id) as id, a.header_id, a.acct_id, sum(a.debit) as debit, sum(a.credit) as credit, group_concat(a.note) as note "
				+ "from EXPENSELINETRANSACTION a "
				+ "JOIN EXPENSEMASTER b on a.acct_id = b.id "
				+ "WHERE b.type = 'C' "
				+ "GROUP by a.header_id, a.acct_id HAVING count(*) = 2";
		
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(sql, null);
			int rows = cursor.getCount();
			Log.v(getClass().getName(), rows + " row(s) retrieved");
			cursor.moveToFirst();

			for (int i = 0; i < rows; i++) {
				ExpenseLineTransaction line = new ExpenseLineTransaction();
				line.setId(cursor.getInt(cursor.getColumnIndex("id")));
				// Each merged row fetches its header, with all the header's lines, through a
				// separate query.
				ExpenseTransaction tr = getTransactionById(cursor.getInt(cursor
						.getColumnIndex("header_id")));

				line.setHeader(tr);

				int acctID = cursor.getInt(cursor.getColumnIndex("acct_id"));
				line.setAcct(accountMasterStore.findById(acctID));
				line.setDebit(cursor.getDouble(cursor.getColumnIndex("debit")));
				line.setCredit(cursor.getDouble(cursor.getColumnIndex("credit")));
				
				line.setNote(cursor.getString(cursor.getColumnIndex("note")));

				duplicates.add(line);

				cursor.moveToNext();
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return duplicates;
	}
	
	/**
	 * Returns headers of one type on one docdate, ordered by id ascending when asc is true and
	 * descending otherwise; empty when none match.
	 */
	public List<ExpenseTransaction> getTransactionsByTypeAndDate(String type, Date date, boolean asc){
		List<ExpenseTransaction> transactions = new ArrayList<>();
		
		String sql;
		
		if(asc){
			sql = "SELECT * FROM EXPENSETRANSACTION WHERE type = ? and  docdate = ? ORDER BY id asc";
		} else {
			sql = "SELECT * FROM EXPENSETRANSACTION WHERE type = ? and  docdate = ? ORDER BY id desc";
		}
		
		List<ExpenseTransaction> trxs;
		Cursor cursor = null;
		
		try{
			cursor = database.rawQuery(sql,	new String[] { type, dateFormat.format(date)  });
			trxs = readTransactions(cursor);

			transactions.addAll(trxs);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return transactions;
	}
	
	/**
	 * Returns up to limit headers that have no sync_time, oldest id first, for a sync process that
	 * later calls markSynced on them.
	 */
	public List<ExpenseTransaction> getUnsyncedTransactions(int limit){
		List<ExpenseTransaction> transactions = new ArrayList<>();
		String sql = "SELECT * FROM EXPENSETRANSACTION WHERE sync_time IS NULL ORDER BY id limit ? ";
		List<ExpenseTransaction> trxs;
		Cursor cursor = null;
		
		try{
			cursor = database.rawQuery(sql,	new String[] { String.valueOf(limit) });
			trxs = readTransactions(cursor);

			transactions.addAll(trxs);
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return transactions;
	}
	
	/**
	 * count(*) always yields one row, so the result is the number of headers and is 0 only for an
	 * empty table.
	 */
	public int getTransactionCount(){
		int count = 0;
		String sql = "SELECT count(*) as size FROM EXPENSETRANSACTION";
		Cursor cursor = null;
		
		try {
			cursor = database.rawQuery(sql, null);
			int rows = cursor.getCount();

			if (rows > 0) {
				cursor.moveToFirst();
				count = cursor.getInt(cursor.getColumnIndex("size"));
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return count;
	}
	
	/**
	 * Saves a new header and its lines in one database transaction. Any exception, including the
	 * duplicate check and a failed line, skips setTransactionSuccessful, so endTransaction rolls
	 * back every write made on this database since beginTransaction, and the exception is rethrown
	 * to the caller.
	 */
	public void insertTransaction(ExpenseTransaction trx, String mobileId, String lastDigit) throws Exception{
		database.beginTransaction();

		try {

			// The duplicate check runs only when both mobileId and lastDigit are non-null; the
			// pair is stored as an Expense identifier before the header, so a later insert with
			// the same pair fails.
			if (mobileId != null && lastDigit != null) {

				if (identifierStore.identifierExists("Expense", mobileId,
						lastDigit)) {

					throw new Exception(
							"failed insert expense transaction duplicate unique number: "
									+ trx.getDocNum());
				}

				Identifier identifier = new Identifier();
				identifier.setMobileId(mobileId);
				identifier.setRandomValue(lastDigit);
				identifier.setType("Expense");

				identifierStore.insertIdentifier(identifier);
			}

			String tableName = "EXPENSETRANSACTION";
			String tableDetailName = "EXPENSELINETRANSACTION";
			
			// insert returns the new row id, or -1 on failure, which leads to the exception in the
			// else branch below.
			ContentValues value = trx.getValue();
			long result = database.insert(tableName, null, value);

			if (result != -1) {
				Log.v(getClass().getName(), "Expense Transaction row inserted, last ID: " + result);

				// The new id is stored on the header so that callers see it and the lines below
				// can point at it through header_id.
				trx.setId((int) result);
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(trx.getDocDate());
				int month = cal.get(Calendar.MONTH) + 1;
				int year = cal.get(Calendar.YEAR);
				
				
				
				for (ExpenseLineTransaction line : trx.getLines()) {
					ContentValues lineValue = line.getValue();
					// Links each line to the header just inserted; whatever header_id getValue put
					// in is overwritten.
					lineValue.put("header_id", result);
					long lineResult = database.insert(tableDetailName, null,
							lineValue);

					if (lineResult != -1) {
						Log.v(getClass().getName(),	"line " + line.getLineNo() + " inserted");
					} else {

						// One failed line aborts the whole save, so a header is never committed
						// without all its lines.
						throw new Exception(
								"failed insert expense transaction in line: " + trx.getDocNum());
					}
				}

				Log.v(getClass().getName(), "Expense Transaction No: " + trx.getDocNum() + " saved successfully");
				
				Log.v(getClass().getName(), "increment counter");
				// Picks the counter to increment for the docdate: EX goes to EXPENSE; CI goes to
				// CASH_BAL when the docnum starts with CB and to CASHBANK when it starts with CI.
				// Any other type or prefix increments nothing. A CI docnum needs at least two
				// characters, or substring throws and the insert rolls back.
				switch (trx.getType()) {
					case "EX":
						counter.increment("EXPENSE", trx.getDocDate());
						break;
					case "CI":
						String code = trx.getDocNum().substring(0, 2);

						if (code.equals("CB")) {
							counter.increment("CASH_BAL", trx.getDocDate());
						} else if (code.equals("CI")) {
							counter.increment("CASHBANK", trx.getDocDate());
						}
						break;
				}

				// Marked successful only after the lines and counter have been written, so all of
				// them commit together.
				database.setTransactionSuccessful();
			} else {
				throw new Exception("failed insert expense transaction: "
						+ trx.getDocNum());
			}
		} catch (Exception ex) {
			Log.v(getClass().getName(),
					"failed saving Expense Transaction object, "
							+ ex.getMessage());

			throw ex;
		} finally {
			// Commits when setTransactionSuccessful was reached and rolls back otherwise; it runs
			// on every path.
			database.endTransaction();
		}
	}
	
	/**
	 * Inserts a header and its lines like insertTransaction, without the identifier check, and
	 * stamps sync_time with the current time inside the same transaction. Failures are wrapped in
	 * a RuntimeException, so callers need no throws clause.
	 */
	public void insertAndMarkSynced(ExpenseTransaction trx) {
		database.beginTransaction();

		try {
			String tableName = "EXPENSETRANSACTION";
			String tableDetailName = "EXPENSELINETRANSACTION";
			
			ContentValues value = trx.getValue();
			long result = database.insert(tableName, null, value);

			Log.v(getClass().getName(),	"Expense Transaction row inserted, last ID: " + result);
			if (result == -1) {
				throw new Exception("failed insert expense transaction: " + trx.getDocNum());
			}

			trx.setId((int) result);
				
			Calendar cal = Calendar.getInstance();
			cal.setTime(trx.getDocDate());
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR);
				
				
				
			for (ExpenseLineTransaction line : trx.getLines()) {
				ContentValues lineValue = line.getValue();
				lineValue.put("header_id", result);
				database.insert(tableDetailName, null, lineValue);
				Log.v(getClass().getName(),	"line " + line.getLineNo() + " inserted");
			}

			Log.v(getClass().getName(),
					"Expense Transaction No: " + trx.getDocNum()
							+ " saved successfully");
				
			Log.v(getClass().getName(), "increment counter");
			switch (trx.getType()) {
				case "EX":
					counter.increment("EXPENSE", trx.getDocDate());
					break;
				case "CI":
					String code = trx.getDocNum().substring(0, 2);

					if (code.equals("CB")) {
						counter.increment("CASH_BAL", trx.getDocDate());
					} else if (code.equals("CI")) {
						counter.increment("CASHBANK", trx.getDocDate());
					}
					break;
			}

			// The stamp is written before the commit, so the header is committed already marked
			// synced and getUnsyncedTransactions never returns it.
			ContentValues values = new ContentValues();
			values.put("sync_time", dateTimeFormat.format(new Date()));
			int numrow = database.update(tableName, values, "id=?", new String[] { String.valueOf(trx.getId()) });
			Log.v(getClass().getName(),	"num of row affected: " + numrow);
			
			database.setTransactionSuccessful();
		} catch (Exception ex) {
			Log.v(getClass().getName(),	"failed saving Expense Transaction object, " + ex.getMessage());
			throw new RuntimeException(ex);
		} finally {
			database.endTransaction();
		}
	}
	
	/**
	 * True when the note of any header contains the argument as a substring; a null argument
	 * becomes the text null through string concatenation. Only whether a row exists matters, so
	 * the query stops after one row.
	 */
	public boolean hasNoteLike(String note){
		boolean res = false;
		String sql = "SELECT * FROM EXPENSETRANSACTION ";
		String where = "note like ? ";
		String orderBy = " ORDER BY id DESC LIMIT 1";
		String[] args;
		Cursor cursor = null;

		args = new String[]{ "%" + note + "%" };
		try {

			cursor = database.rawQuery(sql  + " WHERE " + where + orderBy, args);
			int rows = cursor.getCount();
			res = rows > 0;

		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		
		return res;
	}
	
	/**
	 * Appends lines in line_no order to trx.getLines() without clearing it, so calling this on a
	 * header whose lines are already loaded adds a second copy. trx.getId() must already be set.
	 */
	public void loadLines(ExpenseTransaction trx) {
		String sql = "SELECT * FROM EXPENSELINETRANSACTION WHERE header_id = ? ORDER BY line_no";
		Cursor cursor = null;

		try {
			cursor = database.rawQuery(sql, new String[] { String.valueOf(trx.getId()) });
			int rows = cursor.getCount();
			Log.v(getClass().getName(), rows + " row(s) retrieved");
			cursor.moveToFirst();

			for (int i = 0; i < rows; i++) {
				ExpenseLineTransaction header = new ExpenseLineTransaction();
				header.setHeader(trx);
				header.setId(cursor.getInt(cursor.getColumnIndex("id")));

				// acct_id
				int acctId = cursor.getInt(cursor.getColumnIndex("acct_id"));
				header.setAcct(accountMasterStore.findById(acctId));
				header.setDebit(cursor.getDouble(cursor.getColumnIndex("debit")));
				header.setCredit(cursor.getDouble(cursor.getColumnIndex("credit")));
				header.setLineNo(cursor.getInt(cursor.getColumnIndex("line_no")));
				header.setListIndex(cursor.getInt(cursor.getColumnIndex("list_index")));
				header.setNote(cursor.getString(cursor.getColumnIndex("note")));

				trx.getLines().add(header);

				cursor.moveToNext();
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}

	}

	/**
	 * Returns lines with a header docdate between the two dates, both ends included, on accounts
	 * whose type is not 'S'; each row fetches its header, with all its lines, in a separate query.
	 */
	public List<ExpenseLineTransaction> getLineTransactionsBetween(Date startDate, Date endDate) {
		
		String where = "(1=1) ";
		String[] args;
		
		where += " AND master.type <> 'S' AND docdate >= ? AND docdate <= ?";
		args = new String[] { dateFormat.format(startDate) , dateFormat.format(endDate)};
		
		List<ExpenseLineTransaction> lines = new ArrayList<>();
		Cursor cursor = null;

		try {
			// Selects the line's own columns explicitly, so the joined tables' id and note columns
			// do not clash with the line's.
			cursor = database.rawQuery("SELECT line.id, line.header_id, line.acct_id, line.debit, line.credit, line.line_no, line.list_index, line.note "
					+ "FROM EXPENSELINETRANSACTION line "
					+ "INNER JOIN EXPENSEMASTER master ON line.acct_id = master.id "
					+ "INNER JOIN EXPENSETRANSACTION e ON line.header_id = e.id "
					+ "WHERE " + where, args);
			
			int rows = cursor.getCount();

			Log.v(getClass().getName(), rows + " row(s) retrieved");
			cursor.moveToFirst();

			for (int i = 0; i < rows; i++) {
				ExpenseLineTransaction line = new ExpenseLineTransaction();
				ExpenseTransaction header = getTransactionById(cursor
						.getInt(cursor.getColumnIndex("header_id")));
				
				line.setHeader(header);

				line.setId(cursor.getInt(cursor.getColumnIndex("id")));
				int acctId = cursor.getInt(cursor.getColumnIndex("acct_id"));
				line.setAcct(accountMasterStore.findById(acctId));
				line.setDebit(cursor.getDouble(cursor
						.getColumnIndex("debit")));
				line.setCredit(cursor.getDouble(cursor
						.getColumnIndex("credit")));
				line.setLineNo(cursor.getInt(cursor
						.getColumnIndex("line_no")));
				line.setListIndex(cursor.getInt(cursor
						.getColumnIndex("list_index")));
				line.setNote(cursor.getString(cursor
						.getColumnIndex("note")));

				lines.add(line);
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return lines;
	}
	
	/**
	 * Returns lines of EX headers on accounts of type 'E' with docdate in the inclusive range; an
	 * acctId of 0 means all such accounts, any other value keeps only that account's lines.
	 */
	public List<ExpenseLineTransaction> getExpenseLinesBetween(Date startDate, Date endDate, int acctId) {
		
		String where = "(1=1) ";
		String[] args;
		
		if(acctId != 0){
			where += " AND e.type = 'EX' AND master.type = 'E' AND docdate >= ? AND docdate <= ? AND line.acct_id = ?";
			args = new String[] { dateFormat.format(startDate) , dateFormat.format(endDate), String.valueOf(acctId) };
		} else {
			where += " AND e.type = 'EX' AND master.type = 'E' AND docdate >= ? AND docdate <= ?";
			args = new String[] { dateFormat.format(startDate) , dateFormat.format(endDate)};
		}
		
		List<ExpenseLineTransaction> lines = new ArrayList<>();
		Cursor cursor = null;

		try {
		
			cursor = database.rawQuery("SELECT line.id, line.header_id, line.acct_id, line.debit, line.credit, line.line_no, line.list_index, line.note "
					+ "FROM EXPENSELINETRANSACTION line "
					+ "INNER JOIN EXPENSEMASTER master ON line.acct_id = master.id "
					+ "INNER JOIN EXPENSETRANSACTION e ON line.header_id = e.id "
					+ "WHERE " + where, args);
			
			int rows = cursor.getCount();

			Log.v(getClass().getName(), rows + " row(s) retrieved");
			cursor.moveToFirst();

			for (int i = 0; i < rows; i++) {
				ExpenseLineTransaction line = new ExpenseLineTransaction();
				// One query per row for the header and its lines, plus one account lookup per row.
				ExpenseTransaction header = getTransactionById(cursor
						.getInt(cursor.getColumnIndex("header_id")));
				line.setHeader(header);

				line.setId(cursor.getInt(cursor.getColumnIndex("id")));
				int acct_Id = cursor.getInt(cursor.getColumnIndex("acct_id"));
				line.setAcct(accountMasterStore.findById(acct_Id));
				line.setDebit(cursor.getDouble(cursor
						.getColumnIndex("debit")));
				line.setCredit(cursor.getDouble(cursor
						.getColumnIndex("credit")));
				line.setLineNo(cursor.getInt(cursor
						.getColumnIndex("line_no")));
				line.setListIndex(cursor.getInt(cursor
						.getColumnIndex("list_index")));
				line.setNote(cursor.getString(cursor
						.getColumnIndex("note")));

				lines.add(line);
				cursor.moveToNext();
			}
		} finally {
			if(cursor != null){
				cursor.close();
			}
		}
		
		return lines;
	}
	
	public void setCounter(CounterDao counter) {
		this.counter = counter;
	}

	/**
	 * Overwrites the columns from line.getValue() on the row with the line's id, outside any
	 * transaction; when no row has that id, the logged count is 0 and nothing changes.
	 */
	public void updateLine(ExpenseLineTransaction line){
		String tableName = "EXPENSELINETRANSACTION";
		
		ContentValues value = line.getValue();
		int numrow = database.update(tableName, value, "id=?", new String[] { String.valueOf(line.getId()) });
		Log.v(getClass().getName(),	"num of row affected: " + numrow);
	}
	
	/**
	 * Updates only the header row; its lines are left as they are and need updateLine.
	 */
	public void updateTransaction(ExpenseTransaction trx){
		String tableName = "EXPENSETRANSACTION";
		
		ContentValues value = trx.getValue();
		int numrow = database.update(tableName, value, "id=?", new String[] { String.valueOf(trx.getId()) });
		Log.v(getClass().getName(),	"num of row affected: " + numrow);
	}
	
	/**
	 * Sets sync_time to the current time, which drops the header from getUnsyncedTransactions; no
	 * other column changes.
	 */
	public void markSynced(ExpenseTransaction trx){
		String tableName = "EXPENSETRANSACTION";
		
		ContentValues values = new ContentValues();
		values.put("sync_time", dateTimeFormat.format(new Date()));
		int numrow = database.update(tableName, values, "id=?", new String[] { String.valueOf(trx.getId()) });
		Log.v(getClass().getName(),	"num of row affected: " + numrow);
	}

	public void setAccountMasterStore(ExpenseMasterStore accountMasterStore) {
		this.accountMasterStore = accountMasterStore;
	}

	public void setIdentifierStore(IdentifierDao identifierStore) {
		this.identifierStore = identifierStore;
	}
	
}
