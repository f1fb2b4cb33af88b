/*
 * Stores sales orders and their lines in the SALESORDER and SALESORDERLINE SQLite tables and reads
 * them back into SalesOrder objects. Every query hands its cursor to readOrder or readOrders.
 * These map one row or many, resolve partner, salesman and warehouse through the injected lookup
 * objects, and on request call loadLines, which resolves articles, team users and price lists for
 * each line. Inserts run in one transaction that writes the header, then each line, then
 * increments the "SO" day counter that generateDocNum reads to build the next document number.
 * Sync state lives in the synctime, status and doc_type columns: the mark methods change them, and
 * the findUnsynced and search queries select rows by them.
 */
package app.salesorder;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;
import com.rallalin.ireappro.model.Store;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.article.ArticleDao;
import app.counter.CounterDao;
import app.data.partner.PartnerDao;
import app.database.UserDao;
import app.device.db.DeviceRepository;
import app.identifier.IdentifierDao;
import app.pricelist.PriceListDao;
import app.store.data.StoreLookup;
import app.ui.SalesFilter;

/**
 * Keeps no rows in memory: every call goes to db, and the related objects on an order are looked
 * up again for each row read.
 */
public class SalesOrderDao {
    /**
     * Read by generateDocNum and incremented by insert and insertUnique, all with the key "SO" and
     * the order's document date, so numbers only advance when the same date is used for both.
     */
    private CounterDao counterDao;
    /**
     * Used only by insertUnique to reject a repeated mobile id and random value pair.
     */
    private IdentifierDao identifierDao;
    /**
     * Resolves the salesman of each header and the team1 and team2 users of each line.
     */
    private UserDao userDao;
    private ArticleDao articleDao;
    private PartnerDao partnerDao;
    private PriceListDao priceListDao;
    /**
     * Used together with storeDao in generateDocNum to find the store id that goes into the
     * document number.
     */
    private DeviceRepository deviceDao;
    /**
     * Also resolves whs_id on every header read.
     */
    private StoreLookup storeDao;

    /**
     * Used for createtime and synctime, both when writing them and when parsing them back.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Document dates are stored as yyyy-MM-dd text, and findByDatePaged compares docdate by exact
     * string equality. A stored docdate with a time part would therefore never match.
     */
    @SuppressLint("SimpleDateFormat")
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public SQLiteDatabase db = null;

    /**
     * The lookup objects are not set here. The setters below must be called before any method that
     * uses them, or that method fails with a NullPointerException.
     */
    public SalesOrderDao(SQLiteDatabase db){
        this.db = db;
    }

    /**
     * Stamps synctime with the current local time. A non-null synctime keeps the row out of both
     * findUnsynced queries. If no row has that id, the zero count is only logged.
     */
    public void markSynced(SalesOrder salesOrder){
        ContentValues values = new ContentValues();
        values.put("synctime", dateTimeFormat.format(new Date()));
        int rowsAffected = db.update("SALESORDER", values, "id=?", new String[]{String.valueOf(salesOrder.getId())});
        Log.v(getClass().getName(),"num of row affected: " + rowsAffected);
    }

    /**
     * Clearing synctime makes the row pending again. A receive or receive_and_post row then
     * matches findUnsyncedReceived. A post row still matches findUnsyncedPosted, which does not
     * look at status.
     */
    public void markDeleted(SalesOrder salesOrder){
        ContentValues values = new ContentValues();
        values.put("status", "DELETED");
        values.putNull("synctime");

        int rowsAffected = db.update("SALESORDER", values, "id=?", new String[]{String.valueOf(salesOrder.getId())});
        Log.v(getClass().getName(),"num of row affected: " + rowsAffected);
    }

    /**
     * Only reads the counter and never increments it. Two calls before an insert for the same date
     * therefore return the same number; insert and insertUnique do the increment. The format is
     * prefix, year as a plain number, two-digit month, two-digit day, the store id with no
     * padding, and a three-digit daily sequence.
     */
    public String generateDocNum(Date salesDate, String prefix){
        Calendar cal = Calendar.getInstance();
        cal.setTime(salesDate);
        int year = cal.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so a month of 2 is reported for March and becomes 3 here.
        int month = cal.get(Calendar.MONTH)+1;
        int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);

        // Pads to exactly two digits, so a month of 3 formats as "03".
        NumberFormat nf_2d = NumberFormat.getIntegerInstance();
        nf_2d.setMaximumIntegerDigits(2);
        nf_2d.setMinimumIntegerDigits(2);

        // Pads to three digits, so 7 formats as "007". With the maximum also at three, a value of
        // 1000 keeps only its low digits and formats as "000".
        NumberFormat nf_3d = NumberFormat.getIntegerInstance();
        nf_3d.setMaximumIntegerDigits(3);
        nf_3d.setMinimumIntegerDigits(3);

        // No counter row for that date means no order has been counted that day, so the sequence
        // starts at 1.
        int counterNo = 1;
        Counter counter = counterDao.getCounter("SO", salesDate);
        if(counter!=null)
            counterNo = counter.getLastNo() + 1;
        String uniqueNo = nf_3d.format(counterNo);

        // The device is found by the reference held in the SalesFilter singleton. A device row
        // with a store must exist, because a null device or store fails here with a
        // NullPointerException.
        Device d = deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
        Store store = storeDao.findById(d.getStore().getId());

        // Example: prefix "O", month 3, day 7, store id 12 and a counter whose last number is 41.
        // The result is "O", then the year, then "03", "07", "12" and "042".
        return prefix+year+nf_2d.format(month)+nf_2d.format(dayOfMonth)+store.getId()+uniqueNo;
    }

    /**
     * Returns one page of headers for a single document date, without lines. When searchOthers is
     * false, only post and receive_and_post documents are included. When it is true, receive
     * documents are included as well. The user and partner joins select no columns, so they only
     * take part in the row set.
     */
    public List<SalesOrder> findByDatePaged(Date docdate, int limit, int offset, boolean ascending, boolean searchOthers) {
        String order = "ASC";
        if (!ascending) {
            order = "DESC";
        }

        Cursor cursor = null;
        try {
            List<String> params = new ArrayList<>();
            String sql = "SELECT s.id as id, s.salesman_id as salesman_id, s.partner_id as partner_id, "
                    + "s.type as type, s.docnum as docnum, s.docdate as docdate, "
                    + "s.note as note, s.total_quantity as total_quantity, "
                    + "s.gross_amount as gross_amount, s.net_amount as net_amount, s.tax as tax, "
                    + "s.total_amount as total_amount, s.createtime as createtime, "
                    + "s.createby as createby, s.disctotal as disctotal, s.servicecharge as servicecharge, "
                    + "s.servicechargetax as servicechargetax, s.mobile_id as mobile_id, "
                    + "s.status as status, s.id_from_server as id_from_server, "
                    + "s.doc_type as doc_type, s.synctime as synctime, s.whs_id as whs_id, " +
                    "s.updateby as updateby ";
            sql += "from SALESORDER s " +
                    "LEFT JOIN USER u on u.id = s.salesman_id " +
                    "LEFT JOIN PARTNER p on p.id = s.partner_id ";

            sql += "WHERE ";
            // The always-true seed lets every added filter start with AND, whichever branch runs.
            String statement = "(1=1) ";
            if(searchOthers){
                statement += " AND (doc_type =  ? OR doc_type = ? OR doc_type = ?) AND (docdate = ? ) ";
                params.add("post");
                params.add("receive_and_post");
                params.add("receive");
                params.add(dateFormat.format(docdate));
            }
            else{
                statement += " AND (docdate = ? ) ";
                params.add(dateFormat.format(docdate));
                statement += " AND (doc_type =  ? OR doc_type = ?) ";
                params.add("post");
                params.add("receive_and_post");
            }
            sql += statement;
            // Both sort keys use the same direction. Orders sharing a date are thus ordered by id,
            // which keeps page boundaries fixed between calls with growing offsets.
            sql += "ORDER BY docdate " + order + ", id " + order + " limit ? offset ?";
            params.add(String.valueOf(limit));
            params.add(String.valueOf(offset));

            // rawQuery takes a String array, so the collected parameters are copied in the same
            // order as their placeholders.
            String[] p = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                p[i] = params.get(i);
            }

            cursor = db.rawQuery(sql, p);
            return new ArrayList<>(readOrders(cursor, false));
        }
        finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Loads lines too. It returns null when no row matches. If several rows share the docnum, only
     * the first row the cursor returns is read, and no ORDER BY fixes which one that is.
     */
    public SalesOrder findByDocNum(String docnum){
        Cursor mCursor=null;
        try{
            String sql = "select * from SALESORDER where docnum = ?";
            mCursor = db.rawQuery(sql, new String[]{docnum});
            return readOrder(mCursor, true);
        }
        finally {
            if(mCursor!=null){
                mCursor.close();
                mCursor = null;
            }
        }
    }

    /**
     * Looks up by local row id, with lines, and returns null when there is no such row.
     */
    public SalesOrder findById(int id){
        Cursor mCursor=null;
        try{
            String sql = "select * from SALESORDER where id = ?";
            mCursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
            return readOrder(mCursor, true);
        }
        finally {
            if(mCursor!=null){
                mCursor.close();
                mCursor = null;
            }
        }
    }

    /**
     * Matches id_from_server, which markReceived writes. It loads lines and returns null when
     * nothing matches.
     */
    public SalesOrder findByServerId(int serverId){
        Cursor mCursor=null;
        try{
            String sql = "select * from SALESORDER where id_from_server = ?";
            mCursor = db.rawQuery(sql, new String[]{String.valueOf(serverId)});
            return readOrder(mCursor, true);
        }
        finally {
            if(mCursor!=null){
                mCursor.close();
                mCursor = null;
            }
        }
    }

    /**
     * Same lookup as findByServerId, but skips loadLines, which saves the per-line article, user
     * and price list lookups.
     */
    public SalesOrder findByServerIdNoLines(int serverId) {
        Cursor mCursor = null;
        try {
            String sql = "select * from SALESORDER where id_from_server = ?";
            mCursor = db.rawQuery(sql, new String[]{String.valueOf(serverId)});
            return readOrder(mCursor, false);
        } finally {
            if (mCursor != null) {
                mCursor.close();
                mCursor = null;
            }
        }
    }

    /**
     * Selects post documents whose synctime is still null, oldest id first, up to limit rows, each
     * with its lines. markSynced removes a row from this set, and markDeleted puts it back.
     */
    public List<SalesOrder> findUnsyncedPosted(int limit){
        List<SalesOrder> salesOrders = new ArrayList<>();
        Cursor mCursor=null;
        try{
            String sql = "SELECT * FROM SALESORDER s WHERE s.synctime IS NULL and s.doc_type = ? ORDER BY s.id LIMIT ?";
            mCursor = db.rawQuery(sql, new String[]{"post", String.valueOf(limit)});
            salesOrders.addAll(readOrders(mCursor, true));
        }
        finally {
            if(mCursor!=null){
                mCursor.close();
                mCursor = null;
            }
        }
        return salesOrders;
    }

    /**
     * Pages through received orders with status NEW, with lines, in id order, optionally narrowed
     * by a keyword.
     */
    public List<SalesOrder> searchNew(int limit, int offset, String keyword) {
        Cursor cursor = null;
        try {
            List<String> params = new ArrayList<>();
            String wherestatement = "(1=1) ";
            // A null or blank keyword adds no filter. Otherwise the same pattern is bound to all
            // seven placeholders, so "ab" becomes "%ab%" and matches anywhere in the document
            // number or the user and partner fields. Any % or _ typed in the keyword acts as a
            // LIKE wildcard.
            if (keyword != null && !keyword.trim().isEmpty()) {
                String s = "%" + keyword + "%";
                wherestatement += " and (s.docnum like ? or u.email like ? or u.firstname like ? or u.lastname like ? or p.email like ? or p.name like ? or p.phone like ?) ";
                params.add(s);
                params.add(s);
                params.add(s);
                params.add(s);
                params.add(s);
                params.add(s);
                params.add(s);
            }

            // These filters are literals in the SQL text, so they add no parameters. That keeps
            // limit and offset as the last two bound values.
            wherestatement += " AND s.status = 'NEW' AND (s.doc_type = 'receive' OR s.doc_type = 'receive_and_post') ";
            String sql = "SELECT s.id as id, s.salesman_id as salesman_id, s.partner_id as partner_id, "
                    + "s.type as type, s.docnum as docnum, s.docdate as docdate, "
                    + "s.note as note, s.total_quantity as total_quantity, "
                    + "s.gross_amount as gross_amount, s.net_amount as net_amount, s.tax as tax, "
                    + "s.total_amount as total_amount, s.createtime as createtime, "
                    + "s.createby as createby, s.disctotal as disctotal, s.servicecharge as servicecharge, "
                    + "s.servicechargetax as servicechargetax, s.mobile_id as mobile_id, "
                    + "s.status as status, s.id_from_server as id_from_server, "
                    + "s.doc_type as doc_type, s.synctime as synctime, s.whs_id as whs_id, " +
                    "s.updateby as updateby ";
            // Inner joins here, unlike findByDatePaged, so an order whose salesman or partner has
            // no row is left out of the results.
            sql += "from SALESORDER s " +
                    "JOIN USER u on u.id = s.salesman_id " +
                    "JOIN PARTNER p on p.id = s.partner_id " +
                    "WHERE " + wherestatement
                    + " ORDER BY s.id limit ? offset ?";
            params.add(String.valueOf(limit));
            params.add(String.valueOf(offset));

            String[] p = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                p[i] = params.get(i);
            }

            cursor = db.rawQuery(sql, p);
            return new ArrayList<>(readOrders(cursor, true));
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /**
     * Selects received documents that are COMPLETE or DELETED and still have a null synctime,
     * oldest id first, with lines. An order with status NEW is never returned here, even when
     * unsynced.
     */
    public List<SalesOrder> findUnsyncedReceived(int limit){
        List<SalesOrder> salesOrders = new ArrayList<>();
        Cursor mCursor=null;
        try{
            String sql = "SELECT * FROM SALESORDER s WHERE s.synctime IS NULL and (s.doc_type = ? or s.doc_type = ?) and (s.status = ? or s.status = ?) ORDER BY s.id LIMIT ?";
            mCursor = db.rawQuery(sql, new String[]{"receive", "receive_and_post", "COMPLETE", "DELETED", String.valueOf(limit)});
            salesOrders.addAll(readOrders(mCursor, true));
        }
        finally {
            if(mCursor!=null){
                mCursor.close();
                mCursor = null;
            }
        }
        return salesOrders;
    }

    /**
     * The caller must set docnum beforehand, since insert does not generate one. Header, lines and
     * counter increment all run inside one transaction on db.
     */
    public void insert(SalesOrder order) throws Exception{
        db.beginTransaction();
        try{
            // Set before getValue, so the creation time is part of the inserted values.
            order.setCreateTime(new Date());

            ContentValues v = order.getValue();
            long mInsertedID = db.insert("SALESORDER", null, v);
            // SQLiteDatabase.insert returns -1 on failure. The exception then skips
            // setTransactionSuccessful, so endTransaction rolls the transaction back.
            if (mInsertedID != -1){
                Log.v(getClass().getName(),"Sales row inserted, last ID: "+mInsertedID);
                // The id is assigned before the lines are written. If a later step throws, the
                // object keeps an id whose row was rolled back.
                order.setId((int)mInsertedID);

                // Each line is linked by the new header id. The return value of each line insert
                // is not checked, so only the header insert decides success.
                for (SalesOrderLine line : order.getLines()) {
                    ContentValues lValue = line.getValue();
                    lValue.put("sales_order_id", mInsertedID);
                    db.insert("SALESORDERLINE", null, lValue);
                    Log.v(getClass().getName(),"line "+ line.getLineNo()+" inserted");
                }

                // The counter is incremented only after the header row exists, so a failed header
                // insert does not consume a number.
                counterDao.incrementCounter("SO", order.getDocDate());
            }
            else {
                throw new Exception("failed insert sales order : "+order.getDocNum());
            }
            db.setTransactionSuccessful();
            Log.v(getClass().getName(), "Sales Order No: "+order.getDocNum()+" saved successfully");
        }
        catch (Exception ex){
            throw ex;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Like insert, but first records a per-device identifier to refuse replays, and it always
     * generates the document number itself with prefix "O".
     */
    public void insertUnique(SalesOrder order, String mobileId, String randomValue) throws Exception{
        db.beginTransaction();
        try{
            // Both values must be non-null for the check. If either is null, no duplicate check
            // runs and no identifier is stored.
            if(mobileId!=null && randomValue!=null) {
                boolean exists = identifierDao.identifierExists("Sales Order", mobileId, randomValue);
                // A repeat throws before any order row is written, and the transaction ends
                // without being marked successful.
                if (exists) {
                    throw new Exception("failed insert sales duplicate unique number: " + order.getDocNum());
                } else {
                    Identifier identifier = new Identifier();
                    identifier.setMobileId(mobileId);
                    identifier.setRandomValue(randomValue);
                    identifier.setType("Sales Order");
                    identifierDao.insertIdentifier(identifier);
                }
            }

            // The number is built inside the transaction from the current counter. The increment
            // further down uses the same document date, so the next call for that day gets the
            // next sequence.
            String docNum = generateDocNum(order.getDocDate(), "O");
            order.setDocNum(docNum);
            order.setCreateTime(new Date());

            ContentValues v = order.getValue();
            long mInsertedID = db.insert("SALESORDER", null, v);
            if (mInsertedID != -1){
                Log.v(getClass().getName(),"Sales row inserted, last ID: "+mInsertedID);
                order.setId((int)mInsertedID);

                for (SalesOrderLine line : order.getLines()) {
                    ContentValues lValue = line.getValue();
                    lValue.put("sales_order_id", mInsertedID);
                    db.insert("SALESORDERLINE", null, lValue);
                    Log.v(getClass().getName(),"line "+ line.getLineNo()+" inserted");
                }

                counterDao.incrementCounter("SO", order.getDocDate());
            }
            else {
                throw new Exception("failed insert sales order : "+order.getDocNum());
            }
            db.setTransactionSuccessful();
            Log.v(getClass().getName(), "Sales Order No: "+order.getDocNum()+" saved successfully");
        }
        catch (Exception ex){
            throw ex;
        }
        finally {
            db.endTransaction();
        }
    }

    /**
     * Queries the lines by the order's local id in lineno order and appends them to the order's
     * existing list. Calling it twice on the same object adds every line a second time.
     */
    public void loadLines(SalesOrder salesOrder) {
        Cursor lineCursor = null;
        try {
            lineCursor = db.rawQuery("SELECT * FROM SALESORDERLINE WHERE sales_order_id = ? ORDER BY lineno", new String[]{String.valueOf(salesOrder.getId())});
            int linesCount = lineCursor.getCount();
            Log.v(getClass().getName(), linesCount + " row(s) retrieved");

            // With no lines, linesCount is 0 and the loop body never runs, so the failed
            // moveToFirst has no effect.
            lineCursor.moveToFirst();
            for (int i = 0; i < linesCount; i++) {
                SalesOrderLine line = new SalesOrderLine();
                // Each line points back to its header object.
                line.setHeader(salesOrder);

                line.setLineNo(lineCursor.getInt(lineCursor.getColumnIndexOrThrow("lineno")));
                // article_id holds the article's server id, which is also its local id.
                int articleServerId = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("article_id"));
                line.setArticle(articleDao.findById(articleServerId));
                line.setQuantity(lineCursor.getDouble(lineCursor.getColumnIndex("quantity")));
                line.setDiscTotal(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("disctotal")));
                line.setPrice(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("price")));
                line.setDiscount(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("discount")));
                line.setTax(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("tax")));
                line.setAmount(lineCursor.getDouble(lineCursor.getColumnIndexOrThrow("amount")));
                line.setNote(lineCursor.getString(lineCursor.getColumnIndexOrThrow("note")));
                line.setPricetype(lineCursor.getInt(lineCursor.getColumnIndexOrThrow("pricetype")));

                // A null team column leaves that team unset instead of looking up a user.
                if (!lineCursor.isNull(lineCursor.getColumnIndexOrThrow("team1_id"))) {
                    int t1id = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("team1_id"));
                    line.setTeam1(userDao.getUserById(t1id, false));
                }
                if (!lineCursor.isNull(lineCursor.getColumnIndexOrThrow("team2_id"))) {
                    int t2id = lineCursor.getInt(lineCursor.getColumnIndexOrThrow("team2_id"));
                    line.setTeam2(userDao.getUserById(t2id, false));
                }

                long pricelist = lineCursor.getLong(lineCursor.getColumnIndexOrThrow("pricelist_id"));
                line.setPriceList(priceListDao.findById(pricelist));

                line.setDiscountLineType(lineCursor.getString(lineCursor.getColumnIndexOrThrow("discountlinetype")));
                line.setDiscountVersion(lineCursor.getLong(lineCursor.getColumnIndexOrThrow("discountversion")));

                // Appends to the list returned by getLines, so that list must be non-null and
                // modifiable.
                salesOrder.getLines().add(line);

                lineCursor.moveToNext();
            }
        } finally {
            if (lineCursor != null) {
                lineCursor.close();
                lineCursor = null;
            }
        }
    }

    /**
     * Maps only the first row of the cursor and returns null when it has none. It does not close
     * the cursor; the calling finder does.
     */
    private SalesOrder readOrder(Cursor mCursor, boolean includeLines) {
        SalesOrder model = null;
        int num_row = mCursor.getCount();

        if (num_row > 0) {
            mCursor.moveToFirst();

            model = new SalesOrder();
            model.setId(mCursor.getInt(mCursor.getColumnIndexOrThrow("id")));
            model.setType(mCursor.getString(mCursor.getColumnIndexOrThrow("type")));
            model.setDocNum(mCursor.getString(mCursor.getColumnIndexOrThrow("docnum")));
            model.setNote(mCursor.getString(mCursor.getColumnIndexOrThrow("note")));
            model.setTotalQuantity(mCursor.getDouble(mCursor.getColumnIndexOrThrow("total_quantity")));
            model.setGrossAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("gross_amount")));
            model.setNetAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("net_amount")));
            model.setTax(mCursor.getDouble(mCursor.getColumnIndexOrThrow("tax")));
            model.setTotalAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("total_amount")));
            String docdateStr = mCursor.getString(mCursor.getColumnIndexOrThrow("docdate"));
            String createTimeStr = mCursor.getString(mCursor.getColumnIndexOrThrow("createtime"));
            // A date that does not parse is logged, and that date is left unset on the model
            // instead of failing the read.
            try {
                Date docdate = dateFormat.parse(docdateStr);
                model.setDocDate(docdate);
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing sales date " + docdateStr);
            }

            try {
                Date createTime = dateTimeFormat.parse(createTimeStr);
                model.setCreateTime(createTime);
            } catch (ParseException e) {
                Log.e(getClass().getName(),"error parsing create time "+createTimeStr);
            }
            model.setServiceCharge(mCursor.getDouble(mCursor.getColumnIndexOrThrow("servicecharge")));
            model.setServiceChargeTax(mCursor.getDouble(mCursor.getColumnIndexOrThrow("servicechargetax")));

            // Partner and salesman are resolved by id each time, so their result depends on what
            // those lookups return for a missing id.
            int partnerId = mCursor.getInt(mCursor.getColumnIndexOrThrow("partner_id"));
            model.setPartner(partnerDao.findPartnerById(partnerId));

            int salesmanId = mCursor.getInt(mCursor.getColumnIndexOrThrow("salesman_id"));

            model.setSalesman(userDao.getUserById(salesmanId, false));
            model.setCreateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("createby")));
            model.setUpdateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("updateby")));
            model.setMobileid(mCursor.getString(mCursor.getColumnIndexOrThrow("mobile_id")));
            model.setStatus(mCursor.getString(mCursor.getColumnIndexOrThrow("status")));
            model.setIdFromServer(mCursor.getInt(mCursor.getColumnIndexOrThrow("id_from_server")));
            model.setDocType(mCursor.getString(mCursor.getColumnIndexOrThrow("doc_type")));

            // Runs after setId, because loadLines queries by the id on the model.
            if(includeLines){
                loadLines(model);
            }

            model.setDiscTotal(mCursor.getDouble(mCursor.getColumnIndexOrThrow("disctotal")));

            int whsId = mCursor.getInt(mCursor.getColumnIndexOrThrow("whs_id"));
            // A whs_id with no store row leaves the warehouse unset.
            Store store = storeDao.findById(whsId);
            if(store!=null) {
                model.setWhs(store);
            }
        }

        return model;
    }

    /**
     * Maps every row, in cursor order, into a new SalesOrder. Lines are loaded for each one only
     * when includeLines is true.
     */
    private List<SalesOrder> readOrders(Cursor mCursor, boolean includeLines){
        List<SalesOrder> list = new ArrayList<>();

        int num_row = mCursor.getCount();
        // On an empty cursor num_row is 0 and the loop does not run, so an empty list is returned.
        mCursor.moveToFirst();

        for (int i = 0; i < num_row; i++) {
            SalesOrder model = new SalesOrder();
            model.setId(mCursor.getInt(mCursor.getColumnIndexOrThrow("id")));
            model.setType(mCursor.getString(mCursor.getColumnIndexOrThrow("type")));
            model.setDocNum(mCursor.getString(mCursor.getColumnIndexOrThrow("docnum")));
            model.setNote(mCursor.getString(mCursor.getColumnIndexOrThrow("note")));
            model.setTotalQuantity(mCursor.getDouble(mCursor.getColumnIndexOrThrow("total_quantity")));
            model.setGrossAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("gross_amount")));
            model.setNetAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("net_amount")));
            model.setTax(mCursor.getDouble(mCursor.getColumnIndexOrThrow("tax")));
            model.setTotalAmount(mCursor.getDouble(mCursor.getColumnIndexOrThrow("total_amount")));

            String docdateStr = mCursor.getString(mCursor.getColumnIndexOrThrow("docdate"));
            String createTimeStr = mCursor.getString(mCursor.getColumnIndexOrThrow("createtime"));
            try {
                Date docdate = dateFormat.parse(docdateStr);
                model.setDocDate(docdate);
            } catch (ParseException e) {
                Log.e(getClass().getName(),"error parsing sales date "+docdateStr);
            }
            try {
                Date createTime = dateTimeFormat.parse(createTimeStr);
                model.setCreateTime(createTime);
            } catch (ParseException e) {
                Log.e(getClass().getName(),"error parsing create time "+createTimeStr);
            }

            model.setServiceCharge(mCursor.getDouble(mCursor.getColumnIndexOrThrow("servicecharge")));
            model.setServiceChargeTax(mCursor.getDouble(mCursor.getColumnIndexOrThrow("servicechargetax")));

            int partnerId = mCursor.getInt(mCursor.getColumnIndexOrThrow("partner_id"));
            model.setPartner(partnerDao.findPartnerById(partnerId));

            int salesmanId = mCursor.getInt(mCursor.getColumnIndexOrThrow("salesman_id"));

            model.setSalesman(userDao.getUserById(salesmanId, false));
            model.setCreateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("createby")));
            model.setUpdateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("updateby")));
            model.setMobileid(mCursor.getString(mCursor.getColumnIndexOrThrow("mobile_id")));
            model.setStatus(mCursor.getString(mCursor.getColumnIndexOrThrow("status")));
            model.setCreateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("createby")));
            model.setUpdateBy(mCursor.getString(mCursor.getColumnIndexOrThrow("updateby")));
            model.setIdFromServer(mCursor.getInt(mCursor.getColumnIndexOrThrow("id_from_server")));
            model.setDocType(mCursor.getString(mCursor.getColumnIndexOrThrow("doc_type")));
            String synctime = mCursor.getString(mCursor.getColumnIndexOrThrow("synctime"));
            // A null or empty synctime, meaning not yet synced, leaves the sync time unset instead
            // of being parsed.
            if (synctime != null && !synctime.isEmpty()) {
                try {
                    Date syncDate = dateTimeFormat.parse(synctime);
                    model.setSyncTime(syncDate);
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing synctime " + synctime);
                }
            }

            // lines are loaded only when the flag is true
            if(includeLines){
                loadLines(model);
            }

            model.setDiscTotal(mCursor.getDouble(mCursor.getColumnIndexOrThrow("disctotal")));

            int whsId = mCursor.getInt(mCursor.getColumnIndexOrThrow("whs_id"));
            Store store = storeDao.findById(whsId);
            if(store!=null) {
                model.setWhs(store);
            }

            list.add(model);
            mCursor.moveToNext();
        }

        // Closes the cursor it was given. The callers' finally blocks close it again, which they
        // also do when mapping throws.
        mCursor.close();
        return list;
    }

    /**
     * Turns a local row into a received document. It sets status NEW, stores the given header's id
     * as id_from_server, sets doc_type to receive_and_post and clears synctime. The row then shows
     * in searchNew and in the default findByDatePaged.
     */
    public void markReceived(int intSalesOrderID, SalesOrder head) {
        ContentValues values = new ContentValues();
        values.put("status", "NEW");
        values.put("id_from_server", head.getId());
        values.put("doc_type", "receive_and_post");
        values.putNull("synctime");

        int rowsAffected = db.update("SALESORDER", values, "id=?", new String[]{String.valueOf(intSalesOrderID)});
        Log.v(getClass().getName(),"num of row affected: " + rowsAffected);
    }

    /**
     * Changes only status and leaves synctime as it is. The order appears in findUnsyncedReceived
     * only if synctime is already null, as markReceived leaves it.
     */
    public void markComplete(SalesOrder left) {
        ContentValues values = new ContentValues();
        values.put("status", "COMPLETE");

        int rowsAffected = db.update("SALESORDER", values, "id=?", new String[]{String.valueOf(left.getId())});
        Log.v(getClass().getName(),"num of row affected: " + rowsAffected);
    }

    /**
     * The argument is matched against docnum. Every row with that docnum is updated, and the count
     * is returned, which is 0 when none matches.
     */
    public int completeByDocNum(String id) {
        ContentValues values = new ContentValues();
        values.put("status", "COMPLETE");

        int rowsAffected = db.update("SALESORDER", values, "docnum=?", new String[]{id});
        Log.v(getClass().getName(),"num of row affected: " + rowsAffected);
        return rowsAffected;
    }

    /**
     * The setters below inject the lookup objects. Each replaces the previous one and has to be
     * called before the methods that use it.
     */
    public void setArticleDao(ArticleDao articleDao) {
        this.articleDao = articleDao;
    }

    public void setIdentifierDao(IdentifierDao identifierDao) {
        this.identifierDao = identifierDao;
    }

    public void setCounterDao(CounterDao counterRepository) {
        this.counterDao = counterRepository;
    }

    public void setPartnerDao(PartnerDao partnerDao) {
        this.partnerDao = partnerDao;
    }

    public void setDeviceDao(DeviceRepository deviceDao){
        this.deviceDao = deviceDao;
    }

    public void setPriceListDao(PriceListDao priceListDao) {
        this.priceListDao = priceListDao;
    }

    public void setStoreDao(StoreLookup storeDao) {
        this.storeDao =storeDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

}
