/*
 * Owns the app's single SQLite database file and the data-access objects built on it. getInstance
 * creates one AppDatabase per process. Its constructor opens the file through the nested
 * SQLiteOpenHelper, which either builds the full schema in onCreate or brings an older file
 * forward in onUpgrade before any DAO exists. Every DAO then receives the same SQLiteDatabase
 * handle, and a second pass links DAOs to each other through setters. dropAllTables wipes and
 * rebuilds the schema on that same handle and leaves the DAOs in place. Any schema change must be
 * kept in step in three places: onCreate, a version block in onUpgrade, and the drop list.
 */
package app.ui;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import app.db.action.ActionDao;
import app.article.ArticleDao;
import app.category.CategoryDao;
import app.company.CompanyLookup;
import app.db.component.ComponentLineDao;
import app.device.db.SqliteDeviceRepository;
import app.dao.GoodIssueDao;
import app.receipt.GoodReceiptDao;
import hold.HoldDao;
import app.db2.InvTransDao;
import app.invbalance.SqliteInvBalanceDao;
import purchase.SrDao;
import app.data.localvar.LocalVarStore;
import app.data.partner.PartnerDao;
import app.data.paymethod.PayMethodDao;
import registration.CompanyRegistrar;
import app.db.security.SecurityDao;
import app.sales.SalesDao;
import app.db.SpecialPriceDao;
import app.stocklist.StockListDao;
import app.stockrequest.StockRequestDao;
import app.store.data.SqliteStoreDao;
import app.token.TokenDao;
import app.database.UserDao;
import app.inventory.UnsyncedArticleDao;
import app.db.payment.PaymentSummaryDao;
import app.transfer.db.TransferRequestDao;
import app.transfer3.TransferOutDao;
import app.transfer2.TransferInDao;
import app.pricelist.PriceListDao;
import app.pricelistdetail.dao.PriceListDetailDao;
import app.articles.ArticlePartnerRepository;
import expense.db.ExpenseMasterStore;
import app.expense.dao.ExpenseTransactionDao;
import app.specialpricewhs.SpecialPriceWhsDao;
import app.dao.discount.DiscountByQtyDao;
import discount.DiscountByQtyLineDao;
import app.identifier.IdentifierDao;
import salesman.SalesmanDeviceDao;
import point.db.PointTrxDao;
import app.salesorder.SalesOrderDao;
import role.RoleDao;
import app.dao.sales.SalesOrderMappingDao;
import app.loyalty.db.LoyaltyConfigDao;
import app.loyalty.HistoryLoyaltyConfigDao;
import app.query.SpecialQueryDao;
import app.price.SubscriptionPriceDao;
import app.subscription.XenditInvoiceDao;
import app.counter.CounterDao;
import salesman.db.SalesmanLocationHistoryStore;
import app.visit.SalesmanVisitDao;
import app.schedule.SalesmanScheduleDao;

/**
 * Callers reach the tables only through the public DAO fields. The class itself offers no query
 * methods beyond dropAllTables and isOpen, plus the static accessor.
 */
public class AppDatabase {

    /**
     * Process-wide singleton, assigned once by getInstance under the class lock and never cleared,
     * so the handle and all DAOs live until the process ends.
     */
    private static AppDatabase instance;
    /**
     * Assigned once by openDatabase during construction. This same object is passed to every DAO,
     * so replacing it later would leave the DAOs working on the old handle.
     */
    private SQLiteDatabase database;
    /**
     * Kept so dropAllTables can call onCreate directly. Its first getWritableDatabase call is what
     * triggers schema creation or upgrade.
     */
    private final DatabaseHelper helper;

    /**
     * Non-static inner class, so each helper holds a reference to its enclosing AppDatabase. It is
     * built only by the AppDatabase constructor. Its callbacks run on whichever thread first calls
     * getWritableDatabase, which here is the thread that first calls getInstance.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // Opens or creates the file named IREAP in the app's database directory, with no
            // custom cursor factory. Version 90 is the target. A file with no version gets
            // onCreate, and a lower stored version gets onUpgrade(old, 90). A higher stored
            // version reaches SQLiteOpenHelper's default onDowngrade, which throws because this
            // class does not override it. Raising this number requires a matching block at the end
            // of onUpgrade.
            super(context, "IREAP", null, 90);
        }

        // Looks the column up in the table's PRAGMA table_info listing
        public boolean columnExists(final SQLiteDatabase db, String TableName, String ColumnName) {
            Cursor cur = null;
            boolean columnExists = false;
            try {
                cur = db.rawQuery("PRAGMA table_info(" + TableName + ")", null);
                final int rows = cur.getCount();
                // On an empty cursor moveToFirst returns false, but rows is then 0, so the loop
                // never reads a row. The loop walks at most rows entries and stops at the first
                // match.
                cur.moveToFirst();
                for (int i = 0; i < rows; i++) {
                    cur.getString(cur.getColumnIndexOrThrow("name"));
                    // String.equals is case-sensitive, while SQLite treats column names
                    // case-insensitively. Callers must therefore pass the name exactly as it was
                    // declared, or the method answers false for a column that is present.
                    if (ColumnName.equals(cur.getString(cur.getColumnIndexOrThrow("name")))) {
                        columnExists = true;
                        break;
                    }
                    cur.moveToNext();
                }
            } finally {
                // cur stays null if rawQuery itself throws, hence the null check. Otherwise the
                // cursor is closed even when getColumnIndexOrThrow throws on an unexpected result
                // shape.
                if (cur != null) {
                    cur.close();
                }
            }
            return columnExists;
        }

        /**
         * Builds the whole current schema in one pass. SQLiteOpenHelper calls this only for a
         * database that has no version yet, and dropAllTables calls it after dropping everything.
         * The CREATE TABLE statements have no IF NOT EXISTS, so any table still present makes its
         * own statement fail. Such a failure is logged and rethrown, and the statements after the
         * failing one do not run. When SQLiteOpenHelper made the call, its transaction is rolled
         * back and the file is not stamped with the helper's version.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                // itemcode is UNIQUE NOT NULL, so inserting a second article with an existing code
                // fails. id INTEGER PRIMARY KEY aliases the rowid, so an insert that omits id gets
                // the next rowid. The same holds for every table in this method except the one
                // keyed by a TEXT id near the end. The INT flag columns such as deleted, nonstock,
                // sets, unsellable and opensellingprice default to 0 when an insert omits them.
                db.execSQL("CREATE TABLE ARTICLE (id INTEGER PRIMARY KEY, itemcode TEXT UNIQUE NOT NULL, description TEXT NOT NULL, category_id INTEGER NOT NULL, currency TEXT NOT NULL, " +
                        "normalprice REAL NOT NULL, promoprice REAL NOT NULL, wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, " +
                        "cost REAL NOT NULL DEFAULT 0, uom TEXT NOT NULL DEFAULT '', note TEXT, tax REAL, quantity REAL, deleted INT NOT NULL DEFAULT 0, synctime TEXT, " +
                        "nonstock INT NOT NULL DEFAULT 0, sets INT NOT NULL DEFAULT 0, unsellable INT NOT NULL DEFAULT 0, opensellingprice INT NOT NULL DEFAULT 0, " +
                        "minstock REAL NOT NULL DEFAULT 0 )");
                db.execSQL("CREATE TABLE CATEGORY (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
                // docnum is UNIQUE, so a document number can belong to one SALES row only. The
                // four loyalty columns are NOT NULL with default 0, the same definitions the
                // version-77 upgrade step adds to older files. An upgraded file and a fresh file
                // therefore agree on them.
                db.execSQL("CREATE TABLE SALES (id INTEGER PRIMARY KEY, partner_id INTEGER, type TEXT NOT NULL, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, note TEXT, " +
                        "totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, tax REAL NOT NULL, totalamount REAL NOT NULL, totalcost REAL NOT NULL DEFAULT 0, " +
                        "synctime TEXT, createtime TEXT NOT NULL, createby TEXT, disctotal REAL, servicecharge REAL, servicechargetax REAL, currentstage INTEGER, earning_point INTEGER NOT NULL DEFAULT 0, " +
                        "discount_point INTEGER NOT NULL DEFAULT 0, discount_amount_point REAL NOT NULL DEFAULT 0, version_loyalty_config INTEGER NOT NULL DEFAULT 0," +
                        " updateby TEXT )");
                // Lines point to their sale through sales_id and are numbered by lineno. No
                // FOREIGN KEY is declared, so SQLite neither rejects lines whose sales_id has no
                // header nor cascades deletes from SALES. Callers keep the two tables consistent
                // themselves. returqty, salesref and lineref are nullable, and
                // discount_amount_point defaults to 0.
                db.execSQL("CREATE TABLE SALESLINE (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, " +
                        "price REAL NOT NULL, cost REAL NOT NULL DEFAULT 0, discount REAL NOT NULL, pricetype INTEGER NOT NULL DEFAULT 0, tax REAL NOT NULL, amount REAL NOT NULL, " +
                        "team1_id INTEGER, team2_id INTEGER, note TEXT,disctotal REAL, stage INTEGER, returqty REAL, salesref TEXT, lineref INTEGER, pricelist_id INTEGER, discountlinetype TEXT, discountversion INTEGER, discount_amount_point REAL NOT NULL DEFAULT 0 )");
                // Nothing makes sales_id unique, so one sale can have several payment rows.
                // amount, changes and paid are required. approval, duedate and status may be null,
                // which is also what rows saved before their upgrade steps read back.
                db.execSQL("CREATE TABLE PAYMENT (id INTEGER PRIMARY KEY, sales_id INTEGER NOT NULL, type TEXT, cardno TEXT, cardname TEXT, amount REAL NOT NULL, changes REAL NOT NULL," +
                        " paid REAL NOT NULL, approval TEXT, duedate TEXT, status TEXT )");
                // GR with GRLINE, and GI with GILINE below, follow one header/line layout. The
                // header has a UNIQUE docnum, and each line carries the header id in gr_id or
                // gi_id plus a lineno. No foreign key or UNIQUE constraint covers the header id
                // and lineno pair.
                db.execSQL("CREATE TABLE GR (id INTEGER PRIMARY KEY, partner_id INTEGER, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, " +
                        "totalamount REAL NOT NULL, totalcost REAL NOT NULL DEFAULT 0, synctime TEXT, createtime TEXT NOT NULL, createby TEXT)");
                db.execSQL("CREATE TABLE GRLINE (id INTEGER PRIMARY KEY, gr_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL," +
                        " cost REAL NOT NULL DEFAULT 0, amount REAL NOT NULL, note TEXT)");
                db.execSQL("CREATE TABLE GI (id INTEGER PRIMARY KEY, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, " +
                        "totalamount REAL NOT NULL, totalcost REAL NOT NULL DEFAULT 0, synctime TEXT, createtime TEXT NOT NULL, createby TEXT, partner_id INTEGER )");
                db.execSQL("CREATE TABLE GILINE (id INTEGER PRIMARY KEY, gi_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL," +
                        " price REAL NOT NULL, cost REAL NOT NULL DEFAULT 0, amount REAL NOT NULL, note TEXT)");
                // docnum is not unique here, because one row is written per document line. Rows
                // are told apart by transtype, docnum and lineno, which together carry no UNIQUE
                // constraint either. cmethod is filled with the letter S whenever an insert omits
                // it.
                db.execSQL("CREATE TABLE INVTRANS (id INTEGER PRIMARY KEY, transtype TEXT NOT NULL, docdate TEXT NOT NULL, docnum TEXT NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL DEFAULT 0, cmethod TEXT NOT NULL DEFAULT 'S', createtime TEXT NOT NULL, info TEXT, synctime TEXT, info_type TEXT )");
                // No UNIQUE constraint covers mon, year and article_id. The schema therefore
                // allows more than one row for the same article and period, and readers that
                // expect one row must choose among them.
                db.execSQL("CREATE TABLE INVBAL (id INTEGER PRIMARY KEY, mon INT NOT NULL, year INT NOT NULL, article_id INTEGER NOT NULL, " +
                        "quantity REAL NOT NULL, docdate TEXT NOT NULL, createtime TEXT NOT NULL, synctime TEXT )");
                // Unlike SALES, docnum here has no UNIQUE constraint, so two HOLD rows may share a
                // number. lock is an integer that starts at 0 when an insert omits it.
                db.execSQL("CREATE TABLE HOLD (id INTEGER PRIMARY KEY, partner_id INTEGER, type TEXT NOT NULL, docnum TEXT NOT NULL, " +
                        "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, grossamount REAL NOT NULL, netamount REAL NOT NULL, tax REAL NOT NULL, " +
                        "totalamount REAL NOT NULL, createtime TEXT NOT NULL, lock INTEGER NOT NULL DEFAULT 0, disctotal REAL, servicecharge REAL, servicechargetax REAL, currentstage INTEGER )");
                // Carries the SALESLINE pricing and discount columns but has no cost, team, return
                // or point columns. Those values are not stored with a held line.
                db.execSQL("CREATE TABLE HOLDLINE (id INTEGER PRIMARY KEY, hold_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL," +
                        " quantity REAL NOT NULL, price REAL NOT NULL, discount REAL NOT NULL, pricetype INTEGER NOT NULL DEFAULT 0, tax REAL NOT NULL, amount REAL NOT NULL, note TEXT,disctotal REAL, stage INTEGER, pricelist_id INTEGER, discountlinetype TEXT, discountversion INTEGER )");
                // email is NOT NULL, so every partner row needs some non-null email value. lat and
                // lon default to 0, and deleted defaults to 0. PARTNER_INDEX, created further
                // down, indexes name.
                db.execSQL("CREATE TABLE PARTNER (id INTEGER PRIMARY KEY, email TEXT NOT NULL, name TEXT NOT NULL, type TEXT NOT NULL, address TEXT, " +
                        "city TEXT, state TEXT, country TEXT, postal TEXT, phone TEXT, fax TEXT, lat REAL NOT NULL DEFAULT 0, lon REAL NOT NULL DEFAULT 0, " +
                        "idno TEXT, store_id INTEGER, deleted INT NOT NULL DEFAULT 0, pricelist_id INTEGER )");
                // Every address and contact field is NOT NULL. Only the three service charge
                // columns may be null, and these are the same columns the version-58 step adds to
                // older files.
                db.execSQL("CREATE TABLE STORE (id INTEGER PRIMARY KEY, company_id INTEGER NOT NULL, name TEXT NOT NULL, " +
                        "address TEXT NOT NULL, city TEXT NOT NULL, state TEXT NOT NULL, country TEXT NOT NULL, " +
                        "postal TEXT NOT NULL, phone TEXT NOT NULL, fax TEXT NOT NULL, status TEXT NOT NULL, servicechargepercentage REAL, servicechargetext TEXT, servicechargetaxpercentage REAL  )");
                db.execSQL("CREATE TABLE COMPANY (id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT NOT NULL, city TEXT NOT NULL, " +
                        "state TEXT NOT NULL, country TEXT NOT NULL, postal TEXT NOT NULL, phone TEXT NOT NULL, fax TEXT NOT NULL, status TEXT NOT NULL )");
                // Ties a mobileid to one store_id and company_id. No constraint keeps mobileid
                // unique, so the schema allows several rows for the same device.
                db.execSQL("CREATE TABLE DEVICE (id INTEGER PRIMARY KEY, mobileid TEXT NOT NULL, store_id INTEGER NOT NULL, company_id INTEGER NOT NULL)");
                // email and status are required, while password, names and phone may be null.
                // admin and deleted default to 0.
                db.execSQL("CREATE TABLE USER (id INTEGER PRIMARY KEY, store_id INTEGER, firstname TEXT, lastname TEXT, email TEXT NOT NULL, password TEXT, " +
                        "admin INTEGER NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0, status TEXT NOT NULL, phone TEXT )");
                db.execSQL("CREATE TABLE TOKEN (id INTEGER PRIMARY KEY, code TEXT NOT NULL, store_id INTEGER NOT NULL)");
                db.execSQL("CREATE TABLE USERLISTING (id INTEGER PRIMARY KEY, user_id INTEGER, store_id INTEGER, role_id INTEGER)");
                // Dates here, as elsewhere in this schema, are TEXT. Comparing or ordering them in
                // SQL is plain string comparison, so it only matches calendar order when writers
                // use a fixed, sortable format.
                db.execSQL("CREATE TABLE INAPPPURCHASE (id INTEGER PRIMARY KEY, code TEXT NOT NULL, orderid TEXT, purchasedate TEXT NOT NULL, applydate TEXT NOT NULL, activeuntil TEXT NOT NULL, synctime TEXT )");
                db.execSQL("CREATE TABLE ROLE (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
                db.execSQL("CREATE TABLE ACTION (id INTEGER PRIMARY KEY, name TEXT NOT NULL)");
                // Each row pairs a role_id with an action_id. The pair has no UNIQUE constraint,
                // so the same pairing can be stored twice, and both ids are nullable.
                db.execSQL("CREATE TABLE ROLEACTION (id INTEGER PRIMARY KEY, role_id INTEGER, action_id INTEGER)");
                // No constraint makes transtype and docdate unique. lastno is nullable, so a
                // reader must handle a row whose lastno is null.
                db.execSQL("CREATE TABLE COUNTER (id INTEGER PRIMARY KEY, transtype TEXT NOT NULL, docdate TEXT NOT NULL, synctime TEXT, lastno INTEGER)");
                db.execSQL("CREATE TABLE SR (id INTEGER PRIMARY KEY, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, " +
                        "totaldelivered REAL NOT NULL, status TEXT NOT NULL, synctime TEXT, createtime TEXT NOT NULL, createby TEXT )");
                // Lines refer to their SR header through sr_id. Both quantity and delivered are
                // required, with no defaults.
                db.execSQL("CREATE TABLE SRLINE (id INTEGER PRIMARY KEY, sr_id INTEGER NOT NULL, lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL," +
                        " delivered REAL NOT NULL, note TEXT)");
                // article_id is not unique, so several price rows can exist for one article. Only
                // normalprice lacks a default, and the other three prices fall back to 0.
                db.execSQL("CREATE TABLE SPECIALPRICE (id INTEGER PRIMARY KEY, article_id INTEGER NOT NULL, normalprice REAL NOT NULL, promoprice REAL NOT NULL DEFAULT 0, " +
                        "wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");
                // Rows pair a parent_id with a component_id and a quantity. Both ids are plain
                // integers with no foreign key, and listindex and deleted default to 0.
                db.execSQL("CREATE TABLE COMPLINE (id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL, component_id INTEGER NOT NULL," +
                        " quantity REAL NOT NULL DEFAULT 0, listindex INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE STOCKLIST (id INTEGER PRIMARY KEY, store_id INTEGER NOT NULL, description TEXT NOT NULL, " +
                        "status TEXT NOT NULL, deleted INT NOT NULL DEFAULT 0, total_cost REAL NOT NULL DEFAULT 0, " +
                        "total_quantity REAL NOT NULL DEFAULT 0, synctime TEXT, updatetime TEXT, createtime TEXT )");
                // Lines refer to STOCKLIST through header_id. total_cost and total_quantity on the
                // header are stored values that SQLite does not compute, so writers must update
                // them when lines change.
                db.execSQL("CREATE TABLE STOCKLISTLINE (id INTEGER PRIMARY KEY, lineno INTEGER NOT NULL, " +
                        "header_id INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL  )");
                // keyvar is not UNIQUE, so the schema alone does not stop two rows with the same
                // key. value is NOT NULL, so a setting cannot be stored as null.
                db.execSQL("CREATE TABLE LOCALVAR (id INTEGER PRIMARY KEY, keyvar TEXT NOT NULL, value TEXT NOT NULL )");
                // Created with no rows. Unlike the version-55 upgrade step, onCreate inserts no
                // CASH or CARD methods, so a fresh database starts without payment methods from
                // this class.
                db.execSQL("CREATE TABLE PAYMETHOD (id INTEGER PRIMARY KEY, name TEXT NOT NULL, type TEXT NOT NULL, description TEXT, " +
                        "deleted INT NOT NULL DEFAULT 0 )");
                // The three transfer headers, TRANSFERREQUEST, TRANSFEROUT and TRANSFERIN, share
                // one layout. The out and in headers add total_cost and a required reference. None
                // of the three has a UNIQUE docnum.
                db.execSQL("CREATE TABLE TRANSFERREQUEST (id INTEGER PRIMARY KEY," +
                        "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                        "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, status TEXT NOT NULL, " +
                        "remarks TEXT, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                // line_no and list_index are separate NOT NULL integers in every transfer line
                // table. Neither has a default, so both must be given on insert.
                db.execSQL("CREATE TABLE TRANSFERREQUESTLINE (id INTEGER PRIMARY KEY, " +
                        "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                        " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL )");
                db.execSQL("CREATE TABLE TRANSFEROUT (id INTEGER PRIMARY KEY," +
                        "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                        "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, total_cost REAL NOT NULL DEFAULT 0, status TEXT NOT NULL, " +
                        "remarks TEXT, reference TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                db.execSQL("CREATE TABLE TRANSFEROUTLINE (id INTEGER PRIMARY KEY, " +
                        "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                        " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL DEFAULT 0 )");
                db.execSQL("CREATE TABLE TRANSFERIN (id INTEGER PRIMARY KEY," +
                        "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                        "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, total_cost REAL NOT NULL DEFAULT 0, status TEXT NOT NULL, " +
                        "remarks TEXT, reference TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                db.execSQL("CREATE TABLE TRANSFERINLINE (id INTEGER PRIMARY KEY, " +
                        "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                        " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL DEFAULT 0 )");
                db.execSQL("CREATE TABLE PRICELIST (id INTEGER PRIMARY KEY," +
                        "name TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                // Rows point at a PRICELIST row through header_id and hold a normal_price for an
                // article_id. No constraint makes the header_id and article_id pair unique.
                db.execSQL("CREATE TABLE ZALRIRO (id INTEGER PRIMARY KEY," +
                        "header_id INTEGER NOT NULL, article_id INTEGER NOT NULL, normal_price REAL NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                // Indexes use IF NOT EXISTS while the tables do not, so the same three statements
                // can also run on upgraded files in the version-65 block without failing.
                // ZALRIRO_INDEX puts header_id first. It therefore serves lookups by header_id
                // alone or by header_id and article_id together, but not by article_id alone.
                db.execSQL("create INDEX IF NOT EXISTS ZALRIRO_INDEX on ZALRIRO (header_id, article_id)");
                db.execSQL("create INDEX IF NOT EXISTS PRICELIST_INDEX on PRICELIST (name)");
                db.execSQL("create INDEX IF NOT EXISTS PARTNER_INDEX on PARTNER (name)");
                db.execSQL("CREATE TABLE EXPENSEMASTER (id INTEGER PRIMARY KEY, type TEXT NOT NULL, " +
                        "name TEXT NOT NULL, description TEXT , deleted INT NOT NULL DEFAULT 0 )");
                // docnum is UNIQUE on expense headers. total_amount and total_line are stored
                // totals that writers must keep in line with the rows in EXPENSELINETRANSACTION.
                db.execSQL("CREATE TABLE EXPENSETRANSACTION (id INTEGER PRIMARY KEY, " +
                        "docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, type TEXT NOT NULL, " +
                        "note TEXT, total_amount REAL NOT NULL, total_line INT NOT NULL, sync_time TEXT, " +
                        "create_time TEXT NOT NULL, create_by TEXT )");
                // debit and credit are both NOT NULL with no default, so every line must carry a
                // value on both sides, even when one side is zero.
                db.execSQL("CREATE TABLE EXPENSELINETRANSACTION (id INTEGER PRIMARY KEY, " +
                        "header_id INTEGER NOT NULL, acct_id INTEGER NOT NULL, debit REAL NOT NULL, credit REAL NOT NULL, " +
                        "line_no INTEGER NOT NULL, list_index INTEGER NOT NULL, note TEXT)");
                // id_server defaults to 0 when an insert omits it. All check-in and check-out
                // fields are nullable, so a row can exist holding only create_time, update_time
                // and user_id.
                db.execSQL("CREATE TABLE ATTENDANCE (id INTEGER PRIMARY KEY, " +
                        "id_server INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, update_time TEXT NOT NULL, check_in_time TEXT, check_out_time TEXT, " +
                        "check_in_lat REAL, check_in_long REAL, check_out_lat REAL, check_out_long REAL, check_in_pict_url TEXT, check_out_pict_url TEXT, " +
                        "check_in_address TEXT, check_out_address TEXT, user_id INTEGER NOT NULL, file_name_pict_check_in TEXT, file_name_pict_check_out TEXT, " +
                        "sync_time_check_in TEXT, sync_time_check_out TEXT, sync_time_pict_check_in TEXT, sync_time_pict_check_out TEXT)");
                // start_date, stop_date and update_time are nullable TEXT. version is a plain
                // integer with no default, so it is null unless supplied.
                db.execSQL("CREATE TABLE DISCOUNTBYQTY (id INTEGER PRIMARY KEY, update_time TEXT, deleted INTEGER NOT NULL DEFAULT 0, " +
                        "article_id INTEGER NOT NULL, start_date TEXT, stop_date TEXT, version INTEGER )");
                // min_qty, discount_percentage and discount_amount are all nullable. A line can
                // therefore carry a percentage, an amount, both or neither.
                db.execSQL("CREATE TABLE DISCOUNTBYQTYLINE (id INTEGER PRIMARY KEY, header_id INTEGER NOT NULL, " +
                        "line_no INTEGER NOT NULL, min_qty REAL, discount_percentage REAL, discount_amount REAL )");
                // random_value is UNIQUE NOT NULL, so inserting a value already present fails with
                // a constraint error. type and mobile_id may repeat.
                db.execSQL("CREATE TABLE IDENTIFIER (id INTEGER PRIMARY KEY, type TEXT NOT NULL, " +
                        "mobile_id TEXT NOT NULL, random_value TEXT UNIQUE NOT NULL )");
                db.execSQL("CREATE TABLE LOYALTYCONFIG (id INTEGER PRIMARY KEY, accumulated_amount REAL NOT NULL, " +
                        "accumulated_point INTEGER NOT NULL, redeem_amount REAL NOT NULL, redeem_point INTEGER NOT NULL, " +
                        "deleted INTEGER NOT NULL DEFAULT 0, update_time TEXT NOT NULL, version INTEGER NOT NULL )");
                // Holds the same four amount and point columns as LOYALTYCONFIG, without deleted,
                // update_time or version.
                db.execSQL("CREATE TABLE HISTORY_LOYALTY_CONFIG (id INTEGER PRIMARY KEY, accumulated_amount REAL NOT NULL, " +
                        "accumulated_point INTEGER NOT NULL, redeem_amount REAL NOT NULL, redeem_point INTEGER NOT NULL )");
                // Column names here are camelCase, such as trxType, docNum and createTime, while
                // most other tables use lowercase or snake_case. SQLite matches column names
                // case-insensitively, so queries work with either spelling. docNum is UNIQUE.
                db.execSQL("CREATE TABLE POINTTRX (id INTEGER PRIMARY KEY, trxType TEXT NOT NULL, " +
                        "trxDate TEXT NOT NULL, docNum TEXT UNIQUE NOT NULL, point INTEGER NOT NULL DEFAULT 0, " +
                        "createTime TEXT NOT NULL, createBy TEXT, syncTime TEXT )");
                db.execSQL("CREATE TABLE SPECIALQUERY (id INTEGER PRIMARY KEY, spquery TEXT NOT NULL, " +
                        "note TEXT, status TEXT NOT NULL, updateTime TEXT, syncTime TEXT )");
                db.execSQL("CREATE TABLE SUBSCRIPTION_PRICE (id INTEGER PRIMARY KEY, currency TEXT NOT NULL, " +
                        "month INTEGER NOT NULL, price REAL NOT NULL, description TEXT )");
                // This table declares id as TEXT UNIQUE instead of INTEGER PRIMARY KEY. Rows
                // therefore keep SQLite's hidden rowid, and the text id is enforced only by its
                // unique index. amount has INTEGER affinity, so a non-integral number written to
                // it is kept as REAL rather than rejected.
                db.execSQL("CREATE TABLE XENDIT_INVOICE (id TEXT UNIQUE NOT NULL, external_id TEXT NOT NULL, " +
                        "status TEXT NOT NULL, amount INTEGER NOT NULL, description TEXT, payer_email TEXT, invoice_url TEXT NOT NULL)");

                // store_id and warehouse_id are both required for each mobile_id. mobile_id itself
                // is not unique.
                db.execSQL("CREATE TABLE SALESMANDEVICE (id INTEGER PRIMARY KEY, mobile_id TEXT NOT NULL, " +
                        "deleted INTEGER NOT NULL DEFAULT 0, store_id INTEGER NOT NULL, warehouse_id INTEGER NOT NULL )");
                // Has its own UNIQUE docnum, separate from SALES, and a required mobile_id.
                // status, id_from_server, doc_type and updateby stay null unless supplied.
                db.execSQL("CREATE TABLE SALESORDER (id INTEGER PRIMARY KEY, " +
                        "salesman_id INTEGER, partner_id INTEGER, whs_id INTEGER, " +
                        "type TEXT NOT NULL, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, " +
                        "note TEXT, total_quantity REAL NOT NULL, gross_amount REAL NOT NULL, " +
                        "net_amount REAL NOT NULL, tax REAL NOT NULL, total_amount REAL NOT NULL, " +
                        "createtime TEXT NOT NULL, createby TEXT, disctotal REAL, " +
                        "servicecharge REAL, servicechargetax REAL, mobile_id TEXT NOT NULL, " +
                        "status TEXT, id_from_server INTEGER, doc_type TEXT, synctime TEXT, updateby TEXT )");
                // Lines refer to their order through sales_order_id and lineno. Unlike SALESLINE
                // there is no cost or point column.
                db.execSQL("CREATE TABLE SALESORDERLINE (id INTEGER PRIMARY KEY, " +
                        "sales_order_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                        "article_id INTEGER NOT NULL, quantity REAL NOT NULL, " +
                        "price REAL NOT NULL, discount REAL NOT NULL, pricetype INTEGER NOT NULL DEFAULT 0, " +
                        "tax REAL NOT NULL, amount REAL NOT NULL, team1_id INTEGER, team2_id INTEGER, " +
                        "note TEXT,disctotal REAL, pricelist_id INTEGER, discountlinetype TEXT, discountversion INTEGER )");
                // Each row pairs a sales line, given by sales_id and sales_detail_line_no, with a
                // sales-order line, given by sales_order_id and sales_order_detail_line_no.
                // Nothing prevents the same pair from being stored twice. create_by is NOT NULL
                // here, unlike most create_by columns.
                db.execSQL("CREATE TABLE SALES_ORDER_MAPPING (id INTEGER PRIMARY KEY, " +
                        "sales_id INTEGER NOT NULL, sales_detail_line_no INTEGER NOT NULL, " +
                        "sales_order_id INTEGER NOT NULL, sales_order_detail_line_no INTEGER NOT NULL, " +
                        "create_time TEXT NOT NULL, create_by TEXT NOT NULL, synctime TEXT )");

                db.execSQL("CREATE TABLE SPECIALPRICE_WHS (id INTEGER PRIMARY KEY, " +
                        "article_id INTEGER NOT NULL, normalprice REAL NOT NULL, promoprice REAL NOT NULL DEFAULT 0, " +
                        "wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");

                // local_time is REAL, while the other time columns in this schema are TEXT, so it
                // holds a number rather than a formatted date string.
                db.execSQL("CREATE TABLE SALESMAN_LOCATION_HISTORY (id INTEGER PRIMARY KEY, mobile_id TEXT NOT NULL, " +
                        "lat REAL NOT NULL, lon REAL NOT NULL, local_time REAL NOT NULL, " +
                        "sync_time TEXT )");

                // schedule_id is nullable, so a visit can be stored without a SALESMAN_SCHEDULE
                // row. partner_id and user_id are required, and id_server defaults to 0.
                db.execSQL("CREATE TABLE SALESMAN_VISIT (id INTEGER PRIMARY KEY, id_server INTEGER NOT NULL DEFAULT 0, " +
                        "doc_num TEXT NOT NULL, doc_date TEXT NOT NULL, create_time TEXT NOT NULL, update_time TEXT NOT NULL, " +
                        "check_in TEXT, check_out TEXT, check_in_lat REAL, check_in_long REAL, " +
                        "check_out_lat REAL, check_out_long REAL, user_id INTEGER NOT NULL, " +
                        "partner_id INTEGER NOT NULL, schedule_id INTEGER, note TEXT, sync_time TEXT )");

                db.execSQL("CREATE TABLE SALESMAN_SCHEDULE (id INTEGER PRIMARY KEY, deleted INT NOT NULL DEFAULT 0, " +
                        "partner_id INTEGER NOT NULL, schedule_date TEXT NOT NULL, remarks TEXT, status TEXT NOT NULL)");

                // visit_id ties each picture to a visit id. file_path_name and type are required,
                // while picture_url and sync_time stay null until set.
                db.execSQL("CREATE TABLE SALESMAN_VISIT_PICTURE (id INTEGER PRIMARY KEY, create_time TEXT NOT NULL, " +
                        "create_by TEXT NOT NULL, visit_id INTEGER NOT NULL, file_path_name TEXT NOT NULL, " +
                        "picture_url TEXT, type TEXT NOT NULL, sync_time TEXT )");

            } catch (SQLException e) {
                Log.e(AppDatabase.class.getName(), "Failed executing create db query", e);
                throw e;
            }
        }

        /**
         * Steps are chosen by newVersion alone, never by oldVersion. Every upgrade therefore runs
         * all blocks from 41 up to the target, whatever version the file came from: a file at 89
         * still passes every check from 41. Each block first queries sqlite_master or columnExists
         * and only creates or alters what is absent, which makes rerunning a block harmless. The
         * ALTER steps expect their target tables to exist already.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            // Shared by every block. Each block reassigns cursor from a fresh rawQuery and closes
            // it before the next block starts.
            Cursor cursor;
            int rowcount;
            String message;
            try {
                message = "On UPGRADE, oldVersion: " + oldVersion + ", newVersion: " + newVersion;

                // The sqlite_master query returns one row when a table named COUNTER exists and
                // none otherwise, and zero rows lead to the CREATE. The = comparison uses binary
                // collation and is case-sensitive. The names in these lookups must therefore match
                // the case used in the CREATE statements.
                if (newVersion >= 41) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='COUNTER'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE COUNTER (id INTEGER PRIMARY KEY, " +
                                "transtype TEXT NOT NULL, docdate TEXT NOT NULL, synctime TEXT, lastno INTEGER)");
                    }
                    cursor.close();
                }

                // SQLite refuses ADD COLUMN with NOT NULL unless a non-null default is given,
                // which is why deleted carries DEFAULT 0; existing rows then read 0. info gets a
                // declared default here, whereas onCreate declares it with none. An insert that
                // omits info therefore stores null on fresh files and the default on upgraded
                // ones.
                if (newVersion >= 42) {
                    if (!columnExists(sqLiteDatabase, "ARTICLE", "deleted")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN deleted INT NOT NULL DEFAULT 0");
                    }
                    if (!columnExists(sqLiteDatabase, "INVTRANS", "info")) {
                        sqLiteDatabase.execSQL("ALTER TABLE INVTRANS ADD COLUMN info TEXT DEFAULT ''");
                    }
                }

                if (newVersion >= 43) {
                    if (!columnExists(sqLiteDatabase, "ARTICLE", "nonstock")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN nonstock INT NOT NULL DEFAULT 0");
                    }
                }

                // Existing users all read deleted as 0 after this step, because the default fills
                // every row already present.
                if (newVersion >= 44) {
                    if (!columnExists(sqLiteDatabase, "USER", "deleted")) {
                        sqLiteDatabase.execSQL("ALTER TABLE USER ADD COLUMN deleted INT NOT NULL DEFAULT 0");
                    }
                }

                // SR and SRLINE are checked separately, so a file holding only one of them gets
                // just the other one created.
                if (newVersion >= 45) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SR'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE SR (id INTEGER PRIMARY KEY, docnum TEXT UNIQUE NOT NULL, " +
                                "docdate TEXT NOT NULL, note TEXT, totalquantity REAL NOT NULL, totaldelivered REAL NOT NULL, " +
                                "status TEXT NOT NULL, synctime TEXT, createtime TEXT NOT NULL, createby TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SRLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE SRLINE (id INTEGER PRIMARY KEY, sr_id INTEGER NOT NULL, " +
                                "lineno INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, delivered REAL NOT NULL, note TEXT)");
                    }
                    cursor.close();
                }

                if (newVersion >= 46) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SPECIALPRICE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE SPECIALPRICE (id INTEGER PRIMARY KEY, article_id INTEGER NOT NULL, normalprice REAL NOT NULL, " +
                                "promoprice REAL NOT NULL DEFAULT 0, wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");
                    }
                    cursor.close();
                }

                if (newVersion >= 47) {
                    if (!columnExists(sqLiteDatabase, "PAYMENT", "approval")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PAYMENT ADD COLUMN approval TEXT");
                    }
                }

                // The two ARTICLE columns and the COMPLINE table are checked independently. Any
                // combination of them that is already present is left alone while the rest are
                // added.
                if (newVersion >= 49) {
                    if (!columnExists(sqLiteDatabase, "ARTICLE", "sets")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN sets INT NOT NULL DEFAULT 0");
                    }

                    if (!columnExists(sqLiteDatabase, "ARTICLE", "unsellable")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN unsellable INT NOT NULL DEFAULT 0");
                    }

                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='COMPLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE COMPLINE (id INTEGER PRIMARY KEY, parent_id INTEGER NOT NULL, " +
                                "component_id INTEGER NOT NULL, quantity REAL NOT NULL DEFAULT 0, listindex INT NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");
                    }
                    cursor.close();
                }

                if (newVersion >= 50) {
                    if (!columnExists(sqLiteDatabase, "HOLD", "lock")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLD ADD COLUMN lock INT NOT NULL DEFAULT 0");
                    }
                }

                // These CREATE statements already include total_cost and total_quantity, which the
                // version-73 block also adds. On a file that gets STOCKLIST here, that later block
                // finds both columns and does nothing.
                if (newVersion >= 51) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='STOCKLIST'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE STOCKLIST (id INTEGER PRIMARY KEY, store_id INTEGER NOT NULL, " +
                                "description TEXT NOT NULL, status TEXT NOT NULL, deleted INT NOT NULL DEFAULT 0, total_cost REAL NOT NULL DEFAULT 0, total_quantity REAL NOT NULL DEFAULT 0, synctime TEXT, updatetime TEXT, createtime TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='STOCKLISTLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE STOCKLISTLINE (id INTEGER PRIMARY KEY, lineno INTEGER NOT NULL, header_id INTEGER NOT NULL, " +
                                "article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL  )");
                    }
                    cursor.close();
                }

                // team1_id and team2_id are added as INT, while onCreate declares them INTEGER.
                // Both type names give integer affinity in SQLite, so stored values behave the
                // same.
                if (newVersion >= 52) {
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "team1_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN team1_id INT");
                    }
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "team2_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN team2_id INT");
                    }
                }

                if (newVersion >= 53) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='LOCALVAR'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE LOCALVAR (id INTEGER PRIMARY KEY, " +
                                "keyvar TEXT NOT NULL, value TEXT NOT NULL )");
                    }
                    cursor.close();
                }

                // Seeds two payment methods. The CREATE branch inserts them right after making the
                // table. The else branch inserts them only when the existing table has no rows, so
                // a table holding any method at all, even one not named CASH or CARD, is left
                // unchanged. Because this block runs again on every later upgrade, that row count
                // check is what stops the defaults from being inserted a second time.
                if (newVersion >= 55) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='PAYMETHOD'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE PAYMETHOD (id INTEGER PRIMARY KEY, " +
                                "name TEXT NOT NULL, type TEXT NOT NULL, description TEXT, " +
                                "deleted INT NOT NULL DEFAULT 0 )");

                        // The inserts name only three columns. id comes from the rowid and deleted
                        // from its default of 0.
                        sqLiteDatabase.execSQL("INSERT INTO PAYMETHOD (name, type, description) values ('CASH', 'T', 'Cash / Tunai')");
                        sqLiteDatabase.execSQL("INSERT INTO PAYMETHOD (name, type, description) values ('CARD', 'C', 'Credit Card')");
                    } else {
                        // Table already exists: seed the default methods only when it is empty
                        Cursor c = null;
                        try {
                            c = sqLiteDatabase.rawQuery("SELECT * FROM PAYMETHOD", null);

                            if (c.getCount() == 0) {
                                sqLiteDatabase.execSQL("INSERT INTO PAYMETHOD (name, type, description) values ('CASH', 'T', 'Cash / Tunai')");
                                sqLiteDatabase.execSQL("INSERT INTO PAYMETHOD (name, type, description) values ('CARD', 'C', 'Credit Card')");
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }
                    cursor.close();
                }

                if (newVersion >= 56) {
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "disctotal")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN disctotal REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "SALES", "disctotal")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN disctotal REAL");
                    }
                }

                // HOLD and HOLDLINE receive the same nullable disctotal columns that SALES and
                // SALESLINE received in the version-56 block.
                if (newVersion >= 57) {
                    if (!columnExists(sqLiteDatabase, "HOLDLINE", "disctotal")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLDLINE ADD COLUMN disctotal REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "HOLD", "disctotal")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLD ADD COLUMN disctotal REAL");
                    }
                }

                // Service charge columns are added to STORE, SALES and HOLD. All are nullable with
                // no default, so rows saved before this step read null and readers must handle
                // null.
                if (newVersion >= 58) {
                    if (!columnExists(sqLiteDatabase, "STORE", "servicechargepercentage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE STORE ADD COLUMN servicechargepercentage REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "STORE", "servicechargetext")) {
                        sqLiteDatabase.execSQL("ALTER TABLE STORE ADD COLUMN servicechargetext TEXT");
                    }
                    if (!columnExists(sqLiteDatabase, "STORE", "servicechargetaxpercentage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE STORE ADD COLUMN servicechargetaxpercentage REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "SALES", "servicecharge")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN servicecharge REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "SALES", "servicechargetax")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN servicechargetax REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "HOLD", "servicecharge")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLD ADD COLUMN servicecharge REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "HOLD", "servicechargetax")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLD ADD COLUMN servicechargetax REAL");
                    }
                }

                if (newVersion >= 59) {
                    if (!columnExists(sqLiteDatabase, "HOLDLINE", "stage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLDLINE ADD COLUMN stage INTEGER");
                    }
                    if (!columnExists(sqLiteDatabase, "HOLD", "currentstage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLD ADD COLUMN currentstage INTEGER");
                    }
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "stage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN stage INTEGER");
                    }
                    if (!columnExists(sqLiteDatabase, "SALES", "currentstage")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN currentstage INTEGER");
                    }
                }

                // Six transfer tables are each checked on their own name. A file that already has
                // some of them only gets the missing ones.
                if (newVersion >= 60) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFERREQUEST'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFERREQUEST (id INTEGER PRIMARY KEY," +
                                "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                                "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, status TEXT NOT NULL, " +
                                "remarks TEXT, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFERREQUESTLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFERREQUESTLINE (id INTEGER PRIMARY KEY, " +
                                "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                                " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFEROUT'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFEROUT (id INTEGER PRIMARY KEY," +
                                "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                                "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, total_cost REAL NOT NULL DEFAULT 0, status TEXT NOT NULL, " +
                                "remarks TEXT, reference TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFEROUTLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFEROUTLINE (id INTEGER PRIMARY KEY, " +
                                "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                                " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL DEFAULT 0 )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFERIN'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFERIN (id INTEGER PRIMARY KEY," +
                                "docnum TEXT NOT NULL, docdate TEXT NOT NULL, source_id INTEGER NOT NULL, dest_id INTEGER NOT NULL, " +
                                "total_quantity REAL NOT NULL, total_line INTEGER NOT NULL, total_cost REAL NOT NULL DEFAULT 0, status TEXT NOT NULL, " +
                                "remarks TEXT, reference TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, synctime TEXT, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='TRANSFERINLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE TRANSFERINLINE (id INTEGER PRIMARY KEY, " +
                                "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL," +
                                " list_index INTEGER NOT NULL, article_id INTEGER NOT NULL, quantity REAL NOT NULL, cost REAL NOT NULL DEFAULT 0 )");
                    }
                    cursor.close();
                }

                if (newVersion >= 61) {
                    if (!columnExists(sqLiteDatabase, "ARTICLE", "opensellingprice")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN opensellingprice INT NOT NULL DEFAULT 0");
                    }
                }

                // lat and lon need DEFAULT 0 because they are NOT NULL. idno and store_id are
                // nullable and need no default.
                if (newVersion >= 62) {
                    if (!columnExists(sqLiteDatabase, "PARTNER", "lat")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN lat REAL NOT NULL DEFAULT 0");
                    }
                    if (!columnExists(sqLiteDatabase, "PARTNER", "lon")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN lon REAL NOT NULL DEFAULT 0");
                    }
                    if (!columnExists(sqLiteDatabase, "PARTNER", "idno")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN idno TEXT");
                    }
                    if (!columnExists(sqLiteDatabase, "PARTNER", "store_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN store_id INTEGER");
                    }
                }
                if (newVersion >= 63) {
                    if (!columnExists(sqLiteDatabase, "PARTNER", "deleted")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN deleted INT NOT NULL DEFAULT 0 ");
                    }
                }

                // returqty, salesref and lineref are all nullable, so sales lines saved before
                // this step read null in each.
                if (newVersion >= 64) {
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "returqty")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN returqty REAL");
                    }
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "salesref")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN salesref TEXT");
                    }
                    if (!columnExists(sqLiteDatabase, "SALESLINE", "lineref")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN lineref INTEGER");
                    }
                }

                // Creates PRICELIST and ZALRIRO, adds pricelist_id to SALESLINE, HOLDLINE and
                // PARTNER, then builds the three indexes. The indexes come last because each needs
                // its table to exist. Their IF NOT EXISTS lets the block run again on every later
                // upgrade.
                if (newVersion >= 65) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='PRICELIST'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE PRICELIST (id INTEGER PRIMARY KEY," +
                                "name TEXT NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='ZALRIRO'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE ZALRIRO (id INTEGER PRIMARY KEY," +
                                "header_id INTEGER NOT NULL, article_id INTEGER NOT NULL, normal_price REAL NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, create_by TEXT, update_time TEXT, update_by TEXT )");
                    }
                    cursor.close();

                    if (!columnExists(sqLiteDatabase, "SALESLINE", "pricelist_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN pricelist_id INTEGER");
                    }

                    if (!columnExists(sqLiteDatabase, "HOLDLINE", "pricelist_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLDLINE ADD COLUMN pricelist_id INTEGER");
                    }

                    if (!columnExists(sqLiteDatabase, "PARTNER", "pricelist_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PARTNER ADD COLUMN pricelist_id INTEGER");
                    }

                    sqLiteDatabase.execSQL("create INDEX IF NOT EXISTS ZALRIRO_INDEX on ZALRIRO (header_id, article_id)");
                    sqLiteDatabase.execSQL("create INDEX IF NOT EXISTS PRICELIST_INDEX on PRICELIST (name)");
                    sqLiteDatabase.execSQL("create INDEX IF NOT EXISTS PARTNER_INDEX on PARTNER (name)");
                }

                // The versions 66 to 68 blocks each add one nullable column with no default, so
                // existing rows read null there.
                if (newVersion >= 66) {
                    if (!columnExists(sqLiteDatabase, "INVTRANS", "info_type")) {
                        sqLiteDatabase.execSQL("ALTER TABLE INVTRANS ADD COLUMN info_type TEXT");
                    }
                }

                if (newVersion >= 67) {
                    if (!columnExists(sqLiteDatabase, "GI", "partner_id")) {
                        sqLiteDatabase.execSQL("ALTER TABLE GI ADD COLUMN partner_id INTEGER");
                    }
                }

                if (newVersion >= 68) {
                    if (!columnExists(sqLiteDatabase, "PAYMENT", "duedate")) {
                        sqLiteDatabase.execSQL("ALTER TABLE PAYMENT ADD COLUMN duedate TEXT");
                    }
                }

                // The three expense tables are checked one by one, matching their definitions in
                // onCreate.
                if (newVersion >= 69) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='EXPENSEMASTER'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE EXPENSEMASTER (id INTEGER PRIMARY KEY, type TEXT NOT NULL, " +
                                "name TEXT NOT NULL, description TEXT , deleted INT NOT NULL DEFAULT 0 )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='EXPENSETRANSACTION'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE EXPENSETRANSACTION (id INTEGER PRIMARY KEY, " +
                                "docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, type TEXT NOT NULL, " +
                                "note TEXT, total_amount REAL NOT NULL, total_line INT NOT NULL, sync_time TEXT, " +
                                "create_time TEXT NOT NULL, create_by TEXT )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='EXPENSELINETRANSACTION'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE EXPENSELINETRANSACTION (id INTEGER PRIMARY KEY, " +
                                "header_id INTEGER NOT NULL, acct_id INTEGER NOT NULL, debit REAL NOT NULL, credit REAL NOT NULL, " +
                                "line_no INTEGER NOT NULL, list_index INTEGER NOT NULL, note TEXT)");
                    }
                    cursor.close();
                }

                if (newVersion >= 70) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='ATTENDANCE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE ATTENDANCE (id INTEGER PRIMARY KEY, " +
                                "id_server INTEGER NOT NULL DEFAULT 0, create_time TEXT NOT NULL, update_time TEXT NOT NULL, check_in_time TEXT, check_out_time TEXT, " +
                                "check_in_lat REAL, check_in_long REAL, check_out_lat REAL, check_out_long REAL, check_in_pict_url TEXT, check_out_pict_url TEXT, " +
                                "check_in_address TEXT, check_out_address TEXT, user_id INTEGER NOT NULL, file_name_pict_check_in TEXT, file_name_pict_check_out TEXT, " +
                                "sync_time_check_in TEXT, sync_time_check_out TEXT, sync_time_pict_check_in TEXT, sync_time_pict_check_out TEXT)");
                    }
                    cursor.close();
                }

                // discountlinetype gets a declared text default here, while onCreate declares it
                // with none. discountversion is a nullable INTEGER in both paths.
                if (newVersion >= 71) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='DISCOUNTBYQTY'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE DISCOUNTBYQTY (id INTEGER PRIMARY KEY, " +
                                "update_time TEXT, deleted INTEGER NOT NULL DEFAULT 0, " +
                                "article_id INTEGER NOT NULL, start_date TEXT, stop_date TEXT, version INTEGER )");
                    }
                    cursor.close();

                    sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='DISCOUNTBYQTYLINE'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE DISCOUNTBYQTYLINE (id INTEGER PRIMARY KEY, " +
                                "header_id INTEGER NOT NULL, line_no INTEGER NOT NULL, min_qty REAL, " +
                                "discount_percentage REAL, discount_amount REAL )");
                    }
                    cursor.close();

                    if (!columnExists(sqLiteDatabase, "SALESLINE", "discountlinetype")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN discountlinetype TEXT DEFAULT ''");
                    }

                    if (!columnExists(sqLiteDatabase, "SALESLINE", "discountversion")) {
                        sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN discountversion INTEGER");
                    }
                }

                if (newVersion >= 72) {
                    String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='IDENTIFIER'";
                    cursor = sqLiteDatabase.rawQuery(sql, null);
                    rowcount = cursor.getCount();
                    message = rowcount + " row(s) retrieved";
                    if (rowcount <= 0) {
                        sqLiteDatabase.execSQL("CREATE TABLE IDENTIFIER (id INTEGER PRIMARY KEY, " +
                                "type TEXT NOT NULL, mobile_id TEXT NOT NULL, random_value TEXT UNIQUE NOT NULL )");
                    }
                    cursor.close();
                }

                // On files whose STOCKLIST came from the version-51 block, both columns already
                // exist and this block changes nothing. It only alters tables created with an
                // older layout.
                if (newVersion >= 73) {
                    if (!columnExists(sqLiteDatabase, "STOCKLIST", "total_cost")) {
                        sqLiteDatabase.execSQL("ALTER TABLE STOCKLIST ADD COLUMN total_cost REAL NOT NULL DEFAULT 0");
                    }
                    if (!columnExists(sqLiteDatabase, "STOCKLIST", "total_quantity")) {
                        sqLiteDatabase.execSQL("ALTER TABLE STOCKLIST ADD COLUMN total_quantity REAL NOT NULL DEFAULT 0");
                    }
                }

                if (newVersion >= 74) {
                    if (!columnExists(sqLiteDatabase, "ARTICLE", "minstock")) {
                        sqLiteDatabase.execSQL("ALTER TABLE ARTICLE ADD COLUMN minstock REAL NOT NULL DEFAULT 0");
                    }
                }

                // Last block inside the try. HOLDLINE receives the two discount columns that
                // SALESLINE received in the version-71 block, with the same definitions.
                if (newVersion >= 75) {
                    if (!columnExists(sqLiteDatabase, "HOLDLINE", "discountlinetype")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLDLINE ADD COLUMN discountlinetype TEXT DEFAULT ''");
                    }

                    if (!columnExists(sqLiteDatabase, "HOLDLINE", "discountversion")) {
                        sqLiteDatabase.execSQL("ALTER TABLE HOLDLINE ADD COLUMN discountversion INTEGER");
                    }
                }
            } catch (SQLException e) {
                // An SQLException in the block above abandons its remaining steps, up to 75, and
                // is rethrown after logging. SQLiteOpenHelper then rolls back the upgrade and the
                // stored version stays at oldVersion, so the next open runs every step again.
                Log.e(AppDatabase.class.getName(), "Failed executing drop table sql command", e);
                throw e;
            }

            // Steps from version 76 on are outside the SQLException handler, so their failures propagate
            if (newVersion >= 76) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='LOYALTYCONFIG'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE LOYALTYCONFIG (id INTEGER PRIMARY KEY, " +
                            "accumulated_amount REAL NOT NULL, accumulated_point INTEGER NOT NULL, " +
                            "redeem_amount REAL NOT NULL, redeem_point INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0, " +
                            "update_time TEXT NOT NULL, version INTEGER NOT NULL )");
                    sqLiteDatabase.execSQL("CREATE TABLE HISTORY_LOYALTY_CONFIG (id INTEGER PRIMARY KEY, " +
                            "accumulated_amount REAL NOT NULL, accumulated_point INTEGER NOT NULL, " +
                            "redeem_amount REAL NOT NULL, redeem_point INTEGER NOT NULL )");
                }
                cursor.close();
            }

            // Creates POINTTRX and adds the loyalty columns to SALES and SALESLINE. Each column is
            // NOT NULL DEFAULT 0, so sales saved before this step read zero earned points and zero
            // point discount.
            if (newVersion >= 77) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='POINTTRX'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE POINTTRX (id INTEGER PRIMARY KEY, " +
                            "trxType TEXT NOT NULL, trxDate TEXT NOT NULL, docNum TEXT UNIQUE NOT NULL, point INTEGER NOT NULL DEFAULT 0, " +
                            "createTime TEXT NOT NULL, createBy TEXT, syncTime TEXT )");
                }
                cursor.close();

                if (!columnExists(sqLiteDatabase, "SALES", "earning_point")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN earning_point INTEGER NOT NULL DEFAULT 0");
                }

                if (!columnExists(sqLiteDatabase, "SALES", "discount_point")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN discount_point INTEGER NOT NULL DEFAULT 0");
                }

                if (!columnExists(sqLiteDatabase, "SALES", "discount_amount_point")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN discount_amount_point REAL NOT NULL DEFAULT 0");
                }

                if (!columnExists(sqLiteDatabase, "SALES", "version_loyalty_config")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN version_loyalty_config INTEGER NOT NULL DEFAULT 0");
                }

                if (!columnExists(sqLiteDatabase, "SALESLINE", "discount_amount_point")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALESLINE ADD COLUMN discount_amount_point REAL NOT NULL DEFAULT 0");
                }

            }

            if (newVersion >= 78) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SPECIALQUERY'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SPECIALQUERY (id INTEGER PRIMARY KEY, " +
                            "spquery TEXT NOT NULL, note TEXT, status TEXT NOT NULL, updateTime TEXT, syncTime TEXT )");
                }
                cursor.close();
            }

            // PAYMENT.status is nullable with no default, so payments saved before this step read
            // null.
            if (newVersion >= 80) {
                if (!columnExists(sqLiteDatabase, "PAYMENT", "status")) {
                    sqLiteDatabase.execSQL("ALTER TABLE PAYMENT ADD COLUMN status TEXT");
                }
            }

            if (newVersion >= 81) {

                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SUBSCRIPTION_PRICE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SUBSCRIPTION_PRICE (id INTEGER PRIMARY KEY, currency TEXT NOT NULL, " +
                            "month INTEGER NOT NULL, price REAL NOT NULL, description TEXT )");
                }
                cursor.close();
            }

            // Same create-if-absent pattern as the other blocks. The table's TEXT id layout is
            // identical to the one in onCreate.
            if (newVersion >= 82) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='XENDIT_INVOICE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE XENDIT_INVOICE (id TEXT UNIQUE NOT NULL, external_id TEXT NOT NULL, " +
                            "status TEXT NOT NULL, amount INTEGER NOT NULL, description TEXT, payer_email TEXT, invoice_url TEXT NOT NULL)");
                }
                cursor.close();
            }

            if (newVersion >= 83) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESMANDEVICE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESMANDEVICE (id INTEGER PRIMARY KEY, mobile_id TEXT NOT NULL, " +
                            "deleted INTEGER NOT NULL DEFAULT 0, store_id INTEGER NOT NULL, warehouse_id INTEGER NOT NULL )");
                }
                cursor.close();
            }

            // SALESORDER is created here with updateby already present. The version-90 block that
            // adds updateby then finds the column and skips it.
            if (newVersion >= 84) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESORDER'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESORDER (id INTEGER PRIMARY KEY, " +
                            "salesman_id INTEGER, partner_id INTEGER, whs_id INTEGER, " +
                            "type TEXT NOT NULL, docnum TEXT UNIQUE NOT NULL, docdate TEXT NOT NULL, " +
                            "note TEXT, total_quantity REAL NOT NULL, gross_amount REAL NOT NULL, " +
                            "net_amount REAL NOT NULL, tax REAL NOT NULL, total_amount REAL NOT NULL, " +
                            "createtime TEXT NOT NULL, createby TEXT, disctotal REAL, " +
                            "servicecharge REAL, servicechargetax REAL, mobile_id TEXT NOT NULL, " +
                            "status TEXT, id_from_server INTEGER, doc_type TEXT, synctime TEXT, updateby TEXT )");
                }
                cursor.close();

                sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESORDERLINE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESORDERLINE (id INTEGER PRIMARY KEY, " +
                            "sales_order_id INTEGER NOT NULL, lineno INTEGER NOT NULL, " +
                            "article_id INTEGER NOT NULL, quantity REAL NOT NULL, " +
                            "price REAL NOT NULL, discount REAL NOT NULL, pricetype INTEGER NOT NULL DEFAULT 0, " +
                            "tax REAL NOT NULL, amount REAL NOT NULL, team1_id INTEGER, team2_id INTEGER, note TEXT," +
                            "disctotal REAL, pricelist_id INTEGER, discountlinetype TEXT, discountversion INTEGER )");
                }
                cursor.close();
            }

            // One mapping table, created with create_by NOT NULL just as in onCreate.
            if (newVersion >= 85) {

                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALES_ORDER_MAPPING'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALES_ORDER_MAPPING (id INTEGER PRIMARY KEY, " +
                            "sales_id INTEGER NOT NULL, sales_detail_line_no INTEGER NOT NULL, " +
                            "sales_order_id INTEGER NOT NULL, sales_order_detail_line_no INTEGER NOT NULL, " +
                            "create_time TEXT NOT NULL, create_by TEXT NOT NULL, synctime TEXT )");

                }
                cursor.close();
            }
            if (newVersion >= 86) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SPECIALPRICE_WHS'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SPECIALPRICE_WHS (id INTEGER PRIMARY KEY, " +
                            "article_id INTEGER NOT NULL, normalprice REAL NOT NULL, promoprice REAL NOT NULL DEFAULT 0, " +
                            "wholesaleprice REAL NOT NULL DEFAULT 0, wholesalepromoprice REAL NOT NULL DEFAULT 0, deleted INT NOT NULL DEFAULT 0)");
                }
                cursor.close();
            }

            if (newVersion >= 87) {
                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESMAN_LOCATION_HISTORY'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESMAN_LOCATION_HISTORY (id INTEGER PRIMARY KEY, " +
                            "mobile_id TEXT NOT NULL, lat REAL NOT NULL, lon REAL NOT NULL, " +
                            "local_time REAL NOT NULL, sync_time TEXT )");
                }
                cursor.close();
            }

            // The visit, schedule and picture tables are checked separately, so any of the three
            // already present is kept as it is.
            if (newVersion >= 88) {

                String sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESMAN_VISIT'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESMAN_VISIT (id INTEGER PRIMARY KEY, id_server INTEGER NOT NULL DEFAULT 0, " +
                            "doc_num TEXT NOT NULL, doc_date TEXT NOT NULL, create_time TEXT NOT NULL, update_time TEXT NOT NULL, " +
                            "check_in TEXT, check_out TEXT, check_in_lat REAL, check_in_long REAL, " +
                            "check_out_lat REAL, check_out_long REAL, user_id INTEGER NOT NULL, " +
                            "partner_id INTEGER NOT NULL, schedule_id INTEGER, note TEXT, sync_time TEXT )");

                }
                cursor.close();

                sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESMAN_SCHEDULE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESMAN_SCHEDULE (id INTEGER PRIMARY KEY, deleted INT NOT NULL DEFAULT 0, " +
                            "partner_id INTEGER NOT NULL, schedule_date TEXT NOT NULL, remarks TEXT, status TEXT NOT NULL)");

                }
                cursor.close();

                sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='SALESMAN_VISIT_PICTURE'";
                cursor = sqLiteDatabase.rawQuery(sql, null);
                rowcount = cursor.getCount();
                message = rowcount + " row(s) retrieved";
                if (rowcount <= 0) {
                    sqLiteDatabase.execSQL("CREATE TABLE SALESMAN_VISIT_PICTURE (id INTEGER PRIMARY KEY, create_time TEXT NOT NULL, " +
                            "create_by TEXT NOT NULL, visit_id INTEGER NOT NULL, file_path_name TEXT NOT NULL, " +
                            "picture_url TEXT, type TEXT NOT NULL, sync_time TEXT )");
                }
                cursor.close();
            }

            // SALES.updateby is already part of onCreate, so this block only changes files whose
            // SALES table predates it.
            if (newVersion >= 89) {
                if (!columnExists(sqLiteDatabase, "SALES", "updateby")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALES ADD COLUMN updateby TEXT");
                }
            }

            // Final step for helper version 90. A new schema change needs a block for 91 here plus
            // the version bump, the same change in onCreate, and, for a new table, an entry in
            // dropAllTables.
            if (newVersion >= 90) {
                if (!columnExists(sqLiteDatabase, "SALESORDER", "updateby")) {
                    sqLiteDatabase.execSQL("ALTER TABLE SALESORDER ADD COLUMN updateby TEXT");
                }
            }
        }
    }

    /**
     * Each DAO field is public and non-final and is set once in the constructor. Callers read
     * these fields directly from the singleton, and all of them share the one SQLiteDatabase
     * handle.
     */
    public ActionDao actionDao;
    public ArticleDao articleDao;
    public CategoryDao categoryDao;
    public CompanyLookup companyDao;
    public ComponentLineDao complineDao;
    /**
     * The CounterDao passed to every counter setter during wiring, whatever name each setter uses.
     */
    public CounterDao documentCounterDao;
    public SqliteDeviceRepository deviceDao;
    public GoodIssueDao giDao;
    public GoodReceiptDao grDao;
    public HoldDao holdDao;
    public InvTransDao invTransDao;
    public SqliteInvBalanceDao invBalDao;
    public SrDao srDao;
    public LocalVarStore localVarDao;
    public PartnerDao partnerDao;
    public PayMethodDao payMethodDao;
    public CompanyRegistrar companyRegistrar;
    public RoleDao roleDao;
    public SecurityDao securityDao;
    public SalesDao salesDao;
    public SpecialPriceDao specialPriceDao;
    public StockListDao stockListDao;
    public StockRequestDao stockRequestDao;
    public SqliteStoreDao storeDao;
    public TokenDao tokenDao;
    public UserDao userDao;
    public UnsyncedArticleDao unsyncedArticleDao;
    public PaymentSummaryDao paymentSummaryDao;
    public TransferRequestDao transferRequestDao;
    public TransferOutDao transferOutDao;
    public TransferInDao transferInDao;
    public PriceListDao priceListDao;
    public PriceListDetailDao priceListDetailDao;
    public ArticlePartnerRepository articlePartnerRepository;
    public ExpenseMasterStore expenseMasterDao;
    public ExpenseTransactionDao expenseTransactionDao;
    public SpecialPriceWhsDao specialPriceWhsDao;
    public DiscountByQtyDao discountByQtyDao;
    public DiscountByQtyLineDao discountByQtyLineDao;
    public IdentifierDao identifierDao;
    public SalesmanDeviceDao salesmanDeviceDao;
    public SalesOrderDao salesOrderDao;
    public SalesOrderMappingDao salesOrderMappingDao;
    public LoyaltyConfigDao loyaltyConfigDao;
    public HistoryLoyaltyConfigDao historyLoyaltyConfigDao;
    public PointTrxDao pointTrxDao;
    public SpecialQueryDao specialQueryDao;
    public SubscriptionPriceDao subscriptionPriceDao;
    /**
     * A second CounterDao built on the same handle. It is a different object from
     * documentCounterDao, so anything a CounterDao keeps in memory is not shared between the two.
     */
    public CounterDao counterDao;
    public XenditInvoiceDao xenditInvoiceDao;
    public SalesmanLocationHistoryStore salesmanLocationHistoryDao;
    public SalesmanVisitDao salesmanVisitDao;
    public SalesmanScheduleDao salesmanScheduleDao;


    /**
     * Runs once per process through getInstance. The database is opened first because
     * SQLiteOpenHelper runs onCreate or onUpgrade inside getWritableDatabase, so the DAOs only
     * ever see a handle whose schema is current. Setup then happens in two passes. Every DAO is
     * built before any setter runs, so each setter receives a non-null object and two-way links
     * are possible.
     */
    private AppDatabase(Context context) {
        // Only the application context is kept. The helper therefore does not hold on to an
        // Activity that the first caller might pass.
        helper = new DatabaseHelper(context.getApplicationContext());
        // Throws if the file cannot be opened or a schema step fails. getInstance then leaves
        // instance null, so the next call tries the whole construction again.
        openDatabase();

        actionDao = new ActionDao(database);
        articleDao = new ArticleDao(database);
        categoryDao = new CategoryDao(database);
        companyDao = new CompanyLookup(database);
        complineDao = new ComponentLineDao(database);
        // Wired at once because articleDao already exists. articleDao is linked back to
        // complineDao later through setBomLoader, which gives the two a two-way link.
        complineDao.setArticleDao(articleDao);
        documentCounterDao = new CounterDao(database);
        deviceDao = new SqliteDeviceRepository(database);
        giDao = new GoodIssueDao(database);
        grDao = new GoodReceiptDao(database);
        holdDao = new HoldDao(database);
        invTransDao = new InvTransDao(database);
        invBalDao = new SqliteInvBalanceDao(database);
        srDao = new SrDao(database);
        localVarDao = new LocalVarStore(database);
        partnerDao = new PartnerDao(database);
        payMethodDao = new PayMethodDao(database);
        companyRegistrar = new CompanyRegistrar(database);
        roleDao = new RoleDao(database);
        securityDao = new SecurityDao(database);
        salesDao = new SalesDao(database);
        specialPriceDao = new SpecialPriceDao(database);
        stockListDao = new StockListDao(database);
        stockRequestDao = new StockRequestDao(database);
        storeDao = new SqliteStoreDao(database);
        tokenDao = new TokenDao(database);
        userDao = new UserDao(database);
        unsyncedArticleDao = new UnsyncedArticleDao(database);
        paymentSummaryDao = new PaymentSummaryDao(database);
        transferRequestDao = new TransferRequestDao(database);
        transferOutDao = new TransferOutDao(database);
        transferInDao = new TransferInDao(database);
        priceListDao = new PriceListDao(database);
        priceListDetailDao = new PriceListDetailDao(database);
        articlePartnerRepository = new ArticlePartnerRepository(database);
        expenseMasterDao = new ExpenseMasterStore(database);
        expenseTransactionDao = new ExpenseTransactionDao(database);
        specialPriceWhsDao = new SpecialPriceWhsDao(database);
        discountByQtyDao = new DiscountByQtyDao(database);
        discountByQtyLineDao = new DiscountByQtyLineDao(database);
        identifierDao = new IdentifierDao(database);
        salesmanDeviceDao = new SalesmanDeviceDao(database);
        salesOrderDao = new SalesOrderDao(database);
        salesOrderMappingDao = new SalesOrderMappingDao(database);
        loyaltyConfigDao = new LoyaltyConfigDao(database);
        historyLoyaltyConfigDao = new HistoryLoyaltyConfigDao(database);
        pointTrxDao = new PointTrxDao(database);
        specialQueryDao = new SpecialQueryDao(database);
        subscriptionPriceDao = new SubscriptionPriceDao(database);
        counterDao = new CounterDao(database);
        xenditInvoiceDao = new XenditInvoiceDao(database);
        salesmanLocationHistoryDao = new SalesmanLocationHistoryStore(database);
        salesmanVisitDao = new SalesmanVisitDao(database);
        salesmanScheduleDao = new SalesmanScheduleDao(database);

        // Wire the DAOs that depend on each other
        giDao.setArticleDao(articleDao);
        // One CounterDao instance is handed to every DAO that takes a counter, under whatever
        // setter name it uses. All of them therefore share that single object. The same holds for
        // the ArticleDao and IdentifierDao instances passed around below.
        giDao.setDocumentCounter(documentCounterDao);
        giDao.setInvBalanceDao(invBalDao);
        giDao.setInvTransDao(invTransDao);
        giDao.setPartnerDao(partnerDao);
        giDao.setIdentifierDao(identifierDao);

        // deviceDao and storeDao are set on each other, here and in the storeDao setters below,
        // and tokenDao and storeDao likewise point at each other. These cycles only work because
        // every object exists before wiring begins.
        deviceDao.setStoreDao(storeDao);
        deviceDao.setCompanyDao(companyDao);

        grDao.setArticleService(articleDao);
        grDao.setInvBalanceService(invBalDao);
        grDao.setInvTransService(invTransDao);
        grDao.setCounterService(documentCounterDao);
        grDao.setPartnerService(partnerDao);
        grDao.setIdentifierService(identifierDao);
        grDao.setStockListService(stockListDao);

        holdDao.setArticleDao(articleDao);
        holdDao.setPartnerDao(partnerDao);
        holdDao.setPriceListDao(priceListDao);

        invBalDao.setArticles(articleDao);

        invTransDao.setArticleRepo(articleDao);

        companyRegistrar.setCompanyDao(companyDao);
        companyRegistrar.setDeviceDao(deviceDao);
        companyRegistrar.setStoreDao(storeDao);
        companyRegistrar.setUserDao(userDao);

        roleDao.setActionDao(actionDao);

        securityDao.setActionDao(actionDao);
        securityDao.setRoleDao(roleDao);

        salesDao.setArticleDao(articleDao);
        salesDao.setHoldDao(holdDao);
        salesDao.setInvTransDao(invTransDao);
        salesDao.setInvBalanceDao(invBalDao);
        salesDao.setTransferDao(roleDao);
        salesDao.setPricingDao(storeDao);
        salesDao.setTaxDao(companyDao);
        salesDao.setPartnerDao(partnerDao);
        salesDao.setCounterDao(documentCounterDao);
        salesDao.setUserDao(userDao);
        salesDao.setPriceListDao(priceListDao);
        salesDao.setIdentifierDao(identifierDao);
        salesDao.setOrderDao(salesOrderDao);
        salesDao.setLoyaltyConfigDao(loyaltyConfigDao);

        specialPriceDao.setDbHelper(articleDao);

        stockListDao.setArticleDao(articleDao);

        stockRequestDao.setArticleRepository(articleDao);
        stockRequestDao.setSequenceCounter(documentCounterDao);
        stockRequestDao.setIdentifierDao(identifierDao);

        storeDao.setCompanyLookup(companyDao);
        storeDao.setDeviceDao(deviceDao);
        storeDao.setTokenProvider(tokenDao);

        tokenDao.setStoreLookup(storeDao);

        userDao.setCompanyProvider(companyDao);
        userDao.setRoleRepository(roleDao);
        userDao.setStoreRepository(storeDao);

        articleDao.setBomLoader(complineDao);
        articleDao.setCategoryDao(categoryDao);

        transferRequestDao.setStoreRepo(storeDao);
        transferRequestDao.setArticleRepo(articleDao);

        transferOutDao.setStoreDao(storeDao);
        transferOutDao.setInvTransDao(invTransDao);
        transferOutDao.setInvBalanceDao(invBalDao);
        transferOutDao.setArticleDao(articleDao);
        transferOutDao.setCounterDao(documentCounterDao);
        transferOutDao.setDeviceDao(deviceDao);
        transferOutDao.setIdentifierDao(identifierDao);

        transferInDao.setArticleDao(articleDao);
        transferInDao.setCounterDao(documentCounterDao);
        transferInDao.setInvBalanceDao(invBalDao);
        transferInDao.setInvTransDao(invTransDao);
        transferInDao.setStoreDao(storeDao);
        transferInDao.setIdentifierDao(identifierDao);

        partnerDao.setStoreRepo(storeDao);
        partnerDao.setPriceListRepo(priceListDao);

        priceListDetailDao.setArticleDao(articleDao);
        priceListDetailDao.setPriceListDao(priceListDao);

        articlePartnerRepository.setPartnerLoader(categoryDao);
        articlePartnerRepository.setBomLoader(complineDao);

        expenseTransactionDao.setCounter(documentCounterDao);
        expenseTransactionDao.setAccountMasterStore(expenseMasterDao);
        expenseTransactionDao.setIdentifierStore(identifierDao);

        specialPriceWhsDao.setUserDao(userDao);

        discountByQtyDao.setArticleRepository(articleDao);

        pointTrxDao.setListener(identifierDao);

        salesOrderDao.setArticleDao(articleDao);
        salesOrderDao.setUserDao(userDao);
        salesOrderDao.setPartnerDao(partnerDao);
        salesOrderDao.setPriceListDao(priceListDao);
        salesOrderDao.setIdentifierDao(identifierDao);
        salesOrderDao.setCounterDao(documentCounterDao);
        salesOrderDao.setStoreDao(storeDao);
        salesOrderDao.setDeviceDao(deviceDao);

        // salesDao and salesOrderDao are both fully wired above, so the mapping DAO receives
        // objects that are already linked.
        salesOrderMappingDao.setSalesRepository(salesDao);
        salesOrderMappingDao.setSalesOrderRepository(salesOrderDao);

        salesmanDeviceDao.setLookup(storeDao);

        salesmanScheduleDao.setPartners(partnerDao);

        salesmanVisitDao.setUserRepository(userDao);
        salesmanVisitDao.setPartnerRepository(partnerDao);
        // salesmanScheduleDao received its partnerDao just above, before it is handed to
        // salesmanVisitDao.
        salesmanVisitDao.setScheduleRepository(salesmanScheduleDao);
    }

    /**
     * The null check makes any later call a no-op, so the field keeps the handle the DAOs were
     * built with.
     */
    private void openDatabase() {
        if (database == null)
            database = helper.getWritableDatabase();
    }

    /**
     * Synchronized on the class, so two threads calling at once cannot both build an AppDatabase
     * and open the file twice. Only the first caller's Context is used, and later arguments are
     * ignored. The first call does all schema work on the calling thread, including a full upgrade
     * pass.
     */
    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null)
            instance = new AppDatabase(context);
        return instance;
    }

    /**
     * Empties the database by dropping every table and rebuilding the schema through onCreate. The
     * stored schema version is left as it is. The list must name every table that onCreate makes.
     * A table left out still exists when onCreate runs, so its CREATE fails, and the rethrown
     * exception skips every statement after it. Indexes are dropped with their tables and
     * recreated by onCreate. The DAOs keep the same handle, so they remain usable afterwards.
     */
    public void dropAllTables() {
        // Each drop runs as its own statement, with no transaction opened in this method. An
        // exception part way through leaves some tables dropped and others intact. IF EXISTS keeps
        // a table that is already gone from failing.
        database.execSQL("DROP TABLE IF EXISTS ARTICLE");
        database.execSQL("DROP TABLE IF EXISTS CATEGORY");
        database.execSQL("DROP TABLE IF EXISTS PAYMENT");
        // No foreign keys are declared, so dropping line tables before or after their headers
        // makes no difference to success.
        database.execSQL("DROP TABLE IF EXISTS SALESLINE");
        database.execSQL("DROP TABLE IF EXISTS SALES");
        database.execSQL("DROP TABLE IF EXISTS GRLINE");
        database.execSQL("DROP TABLE IF EXISTS GR");
        database.execSQL("DROP TABLE IF EXISTS GILINE");
        database.execSQL("DROP TABLE IF EXISTS GI");
        database.execSQL("DROP TABLE IF EXISTS INVTRANS");
        database.execSQL("DROP TABLE IF EXISTS INVBAL");
        database.execSQL("DROP TABLE IF EXISTS HOLD");
        database.execSQL("DROP TABLE IF EXISTS HOLDLINE");
        database.execSQL("DROP TABLE IF EXISTS PARTNER");
        database.execSQL("DROP TABLE IF EXISTS STORE");
        database.execSQL("DROP TABLE IF EXISTS COMPANY");
        database.execSQL("DROP TABLE IF EXISTS DEVICE");
        database.execSQL("DROP TABLE IF EXISTS USER");
        database.execSQL("DROP TABLE IF EXISTS TOKEN");
        database.execSQL("DROP TABLE IF EXISTS USERLISTING");
        database.execSQL("DROP TABLE IF EXISTS INAPPPURCHASE");
        database.execSQL("DROP TABLE IF EXISTS ROLE");
        database.execSQL("DROP TABLE IF EXISTS ACTION");
        database.execSQL("DROP TABLE IF EXISTS ROLEACTION");
        database.execSQL("DROP TABLE IF EXISTS COUNTER");
        database.execSQL("DROP TABLE IF EXISTS SRLINE");
        database.execSQL("DROP TABLE IF EXISTS SR");
        database.execSQL("DROP TABLE IF EXISTS SPECIALPRICE");
        database.execSQL("DROP TABLE IF EXISTS COMPLINE");
        database.execSQL("DROP TABLE IF EXISTS STOCKLIST");
        database.execSQL("DROP TABLE IF EXISTS STOCKLISTLINE");
        database.execSQL("DROP TABLE IF EXISTS LOCALVAR");
        database.execSQL("DROP TABLE IF EXISTS PAYMETHOD");
        database.execSQL("DROP TABLE IF EXISTS TRANSFERREQUEST");
        database.execSQL("DROP TABLE IF EXISTS TRANSFERREQUESTLINE");
        database.execSQL("DROP TABLE IF EXISTS TRANSFEROUT");
        database.execSQL("DROP TABLE IF EXISTS TRANSFEROUTLINE");
        database.execSQL("DROP TABLE IF EXISTS TRANSFERIN");
        database.execSQL("DROP TABLE IF EXISTS TRANSFERINLINE");
        database.execSQL("DROP TABLE IF EXISTS PRICELIST");
        database.execSQL("DROP TABLE IF EXISTS ZALRIRO");
        database.execSQL("DROP TABLE IF EXISTS EXPENSELINETRANSACTION");
        database.execSQL("DROP TABLE IF EXISTS EXPENSETRANSACTION");
        database.execSQL("DROP TABLE IF EXISTS EXPENSEMASTER");
        database.execSQL("DROP TABLE IF EXISTS ATTENDANCE");
        database.execSQL("DROP TABLE IF EXISTS DISCOUNTBYQTY");
        database.execSQL("DROP TABLE IF EXISTS DISCOUNTBYQTYLINE");
        database.execSQL("DROP TABLE IF EXISTS IDENTIFIER");
        database.execSQL("DROP TABLE IF EXISTS LOYALTYCONFIG");
        database.execSQL("DROP TABLE IF EXISTS HISTORY_LOYALTY_CONFIG");
        database.execSQL("DROP TABLE IF EXISTS POINTTRX");
        database.execSQL("DROP TABLE IF EXISTS SPECIALQUERY");
        database.execSQL("DROP TABLE IF EXISTS SUBSCRIPTION_PRICE");
        database.execSQL("DROP TABLE IF EXISTS XENDIT_INVOICE");
        database.execSQL("DROP TABLE IF EXISTS SALESMANDEVICE");
        database.execSQL("DROP TABLE IF EXISTS SALESORDER");
        database.execSQL("DROP TABLE IF EXISTS SALESORDERLINE");
        database.execSQL("DROP TABLE IF EXISTS SALES_ORDER_MAPPING");
        database.execSQL("DROP TABLE IF EXISTS SPECIALPRICE_WHS");
        database.execSQL("DROP TABLE IF EXISTS SALESMAN_LOCATION_HISTORY");
        database.execSQL("DROP TABLE IF EXISTS SALESMAN_VISIT");
        database.execSQL("DROP TABLE IF EXISTS SALESMAN_VISIT_PICTURE");
        database.execSQL("DROP TABLE IF EXISTS SALESMAN_SCHEDULE");

        // Calls onCreate directly, outside SQLiteOpenHelper, so no transaction wraps it and a
        // failure leaves the tables created so far in place. PAYMETHOD comes back with no rows,
        // since onCreate seeds nothing.
        helper.onCreate(database);
    }

    /**
     * Reports only that the field has been set; it does not ask SQLiteDatabase whether the handle
     * is still open. The constructor either assigns the field or throws, so any instance obtained
     * from getInstance returns true.
     */
    public boolean isOpen() {
        return database != null;
    }

}
