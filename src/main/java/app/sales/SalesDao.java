/*
 * Stores and reads point-of-sale sales and returns in SQLite as three linked records: a header row
 * in SALES, its lines in SALESLINE and one PAYMENT row, joined by sales_id. Saving runs as one
 * transaction. It numbers the document from a per-day counter, then writes an inventory movement,
 * a month balance change and an article quantity change for each line, splitting set articles into
 * FORMULA movements for their components. It then writes the payment, point and hold records, and
 * cancelSales walks the stock part of this back. Single and list reads go through readSale or
 * readSalesList, which resolve the partner and call loadLines to attach lines and payment, while
 * the report methods build their rows from grouped SQL. The collaborating DAOs arrive through
 * setters and must be set before any method that reaches them runs, because the constructor only
 * takes the database.
 */
package app.sales;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.DailySalesSummary;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.Identifier;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.ReportComponentConsumption;
import com.rallalin.ireappro.model.ReportComponentConsumptionDetail;
import com.rallalin.ireappro.model.ReportComponentConsumptionSummary;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesCategoryDetail;
import com.rallalin.ireappro.model.SalesCategorySummary;
import com.rallalin.ireappro.model.TopSales;
import com.rallalin.ireappro.model.User;

import hold.HoldDao;
import app.identifier.IdentifierDao;
import role.RoleDao;
import app.invbalance.InvBalanceDao;
import app.db2.InvTransDao;
import app.ui.SalesFilter;
import app.loyalty.db.LoyaltyConfigDao;
import app.data.partner.PartnerDao;
import app.database.UserDao;
import app.article.ArticleDao;
import app.pricelist.PriceListDao;
import app.company.CompanyLookup;
import app.store.data.SqliteStoreDao;
import app.counter.CounterDao;
import app.salesorder.SalesOrderDao;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SalesDao {
    /**
     * Every query and transaction here runs on this connection. Writes made by the injected DAOs
     * fall inside the transactions of addSales and cancelSales only if those DAOs use this same
     * database.
     */
    private SQLiteDatabase database;
    private ArticleDao articleDao;
    private CompanyLookup taxDao;
    private CounterDao counterDao;
    private HoldDao holdDao;
    private IdentifierDao identifierDao;
    private InvBalanceDao invBalanceDao;
    private InvTransDao invTransDao;
    private PartnerDao partnerDao;
    private LoyaltyConfigDao loyaltyConfigDao;
    private RoleDao transferDao;
    private SqliteStoreDao pricingDao;
    private SalesOrderDao orderDao;
    private UserDao userDao;
    private PriceListDao priceListDao;
    /**
     * Document dates are stored as yyyy-MM-dd text, so equality on docdate matches a whole day,
     * and >= and <= on the text pick the same days a date comparison would. SimpleDateFormat is
     * not thread-safe, and this instance is shared by every method, so one DAO must not be used
     * from two threads at once.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Used for createtime and synctime, which carry seconds as well as the day; the date-only
     * formatter above would read only the day part of such a value.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Only the database is set here. Each DAO field stays null until its setter runs, and a method
     * that reaches a missing one fails with a NullPointerException.
     */
    public SalesDao(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds one Sales per row of a SALES query, including partner, lines and payment. For each
     * row it runs a partner lookup and loadLines, and loadLines queries lines, payment and one
     * article per line. A list of many sales therefore costs many extra reads. An empty cursor
     * yields an empty list, because the loop runs exactly getCount times.
     */
    private List<Sales> readSalesList(Cursor cursor) {
        List<Sales> ss = new ArrayList<>();

        int rows = cursor.getCount();
        // On an empty cursor moveToFirst finds no row, which is harmless here because the loop
        // bound is then zero.
        cursor.moveToFirst();
        for (int i = 0; i < rows; i++) {
            Sales s = new Sales();
            s.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            s.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            s.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docnum")));
            s.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("totalquantity")));
            s.setGrossAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("grossamount")));
            s.setNetAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("netamount")));
            s.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));
            s.setTotalAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("totalamount")));
            s.setTotalCost(cursor.getDouble(cursor.getColumnIndexOrThrow("totalcost")));
            String docDate = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            String createTime = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
            // A docdate or createtime that does not parse is logged and left unset on the Sales,
            // so the row is still returned rather than dropped.
            try {
                s.setDocDate(dateFormat.parse(docDate));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing sales date " + docDate);
            }
            try {
                s.setCreateTime(dateTimeFormat.parse(createTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + createTime);
            }
            s.setServiceCharge(cursor.getDouble(cursor.getColumnIndexOrThrow("servicecharge")));
            s.setServiceChargeTax(cursor.getDouble(cursor.getColumnIndexOrThrow("servicechargetax")));
            // The partner is resolved through partnerDao for every row, including rows whose
            // partner_id is NULL; what comes back then is decided by partnerDao.
            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            s.setPartner(partnerDao.findPartnerById(partnerId));
            s.setCreateBy(cursor.getString(cursor.getColumnIndexOrThrow("createby")));
            s.setUpdateBy(cursor.getString(cursor.getColumnIndexOrThrow("updateby")));
            s.setCurrentStage(cursor.getInt(cursor.getColumnIndexOrThrow("currentstage")));
            // loadLines fills both the lines and the payment, so every sale in this list comes
            // back complete.
            loadLines(s);
            s.setDiscTotalWithoutChange(cursor.getDouble(cursor.getColumnIndexOrThrow("disctotal")));
            s.setEarningPoint(cursor.getInt(cursor.getColumnIndexOrThrow("earning_point")));
            s.setDiscountPoint(cursor.getInt(cursor.getColumnIndexOrThrow("discount_point")));
            s.setDiscountAmountPointWithoutChange(cursor.getDouble(cursor.getColumnIndexOrThrow("discount_amount_point")));
            s.setVersionLoyaltyConfig(cursor.getInt(cursor.getColumnIndexOrThrow("version_loyalty_config")));
            ss.add(s);

            cursor.moveToNext();
        }
        return ss;
    }


    /**
     * Reads only the first row of the cursor and returns null when there is none. When a query
     * matches several rows, the query's order decides which one is used, which is why
     * findLastSalesByDate sorts by id descending.
     */
    private Sales readSale(Cursor cursor, boolean withLines) {
        Sales s = null;
        int rows = cursor.getCount();
        if (rows > 0) {
            cursor.moveToFirst();
            s = new Sales();
            s.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            s.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
            s.setDocNum(cursor.getString(cursor.getColumnIndexOrThrow("docnum")));
            s.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            s.setTotalQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("totalquantity")));
            s.setGrossAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("grossamount")));
            s.setNetAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("netamount")));
            s.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));
            s.setTotalAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("totalamount")));
            s.setTotalCost(cursor.getDouble(cursor.getColumnIndexOrThrow("totalcost")));
            String docDate = cursor.getString(cursor.getColumnIndexOrThrow("docdate"));
            String createTime = cursor.getString(cursor.getColumnIndexOrThrow("createtime"));
            try {
                s.setDocDate(dateFormat.parse(docDate));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing sales date " + docDate);
            }
            try {
                s.setCreateTime(dateTimeFormat.parse(createTime));
            } catch (ParseException e) {
                Log.e(getClass().getName(), "error parsing create time " + createTime);
            }
            s.setServiceCharge(cursor.getDouble(cursor.getColumnIndexOrThrow("servicecharge")));
            s.setServiceChargeTax(cursor.getDouble(cursor.getColumnIndexOrThrow("servicechargetax")));
            int partnerId = cursor.getInt(cursor.getColumnIndexOrThrow("partner_id"));
            s.setPartner(partnerDao.findPartnerById(partnerId));
            s.setCreateBy(cursor.getString(cursor.getColumnIndexOrThrow("createby")));
            s.setUpdateBy(cursor.getString(cursor.getColumnIndexOrThrow("updateby")));
            s.setCurrentStage(cursor.getInt(cursor.getColumnIndexOrThrow("currentstage")));
            // With withLines false, loadLines is skipped, so the result has neither lines nor a
            // payment; findSalesByIdWithoutPayment relies on this.
            if (withLines)
                loadLines(s);
            s.setDiscTotalWithoutChange(cursor.getDouble(cursor.getColumnIndexOrThrow("disctotal")));
            s.setEarningPoint(cursor.getInt(cursor.getColumnIndexOrThrow("earning_point")));
            s.setDiscountPoint(cursor.getInt(cursor.getColumnIndexOrThrow("discount_point")));
            s.setDiscountAmountPointWithoutChange(cursor.getDouble(cursor.getColumnIndexOrThrow("discount_amount_point")));
            s.setVersionLoyaltyConfig(cursor.getInt(cursor.getColumnIndexOrThrow("version_loyalty_config")));

        }
        return s;
    }

    /**
     * Stamps synctime with the current time for this sale's id. getUnsyncedSales and
     * getUnsyncedSalesLimit select only rows whose synctime is NULL, so a marked sale leaves those
     * lists. The affected row count is only logged, so an id with no row changes nothing and
     * raises no error.
     */
    public void markSynced(Sales sales) {
        ContentValues values = new ContentValues();
        values.put("synctime", dateTimeFormat.format(new Date()));
        int result = database.update("SALES", values, "id=?", new String[]{String.valueOf(sales.getId())});
        Log.v(getClass().getName(), "num of row affected: " + result);
    }

    /**
     * Reverses a saved sale or return by document number. It removes each line's inventory
     * movement, adds the line quantity back to the month balance and the article (for a non-stock
     * set, each component's FORMULA movement and quantity), then deletes the lines, the header and
     * the payment. Failures are logged and not rethrown: the transaction
     * rolls back and the caller sees no error. An unknown docnum changes nothing.
     */
    public void cancelSales(String docnum) {
        database.beginTransaction();
        try {
            Calendar cal = Calendar.getInstance();
            // findSalesByDocNum loads the lines, which the loop below walks to restore stock.
            Sales sales = findSalesByDocNum(docnum);
            if (sales != null) {
                // All balance changes go to the month and year of the sale's document date, the
                // same period addSales wrote to, whenever the cancel runs.
                cal.setTime(sales.getDocDate());
                // Calendar.MONTH counts from zero, so one is added to get the same 1 to 12 month
                // numbers addSales uses for the balance lookup.
                int mon = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);
                for (int i = 0; i < sales.getLines().size(); i++) {
                    Sales.Line sl = sales.getLines().get(i);
                    InvTrans trans = null;
                    // The movement is found by article, docnum, type and line number. Any header
                    // type other than SALES is searched as RETURN, matching the transType addSales
                    // picks.
                    if("SALES".equals(sales.getType()))
                        trans = invTransDao.findByArticleDocNumTypeLine(sl.getArticle(), sales.getDocNum(), "SALES", sl.getLineNo());
                    else
                        trans = invTransDao.findByArticleDocNumTypeLine(sl.getArticle(), sales.getDocNum(), "RETURN", sl.getLineNo());
                    // A missing movement is skipped rather than treated as an error, so the
                    // quantities below are restored even when no movement row is found.
                    if (trans != null) {
                        invTransDao.delete(trans);
                    }
                    // A non-stock line never moved its own article, so only its component FORMULA
                    // rows are undone; continue then skips the stock-article branch below.
                    if (sl.getArticle().isNonStock()) {
                        // A set's components were moved by FORMULA rows under this docnum and
                        // line. Each one is removed and the quantity it took goes back to the
                        // component's month balance and article, as addSales took it.
                        for (InvTrans formula : invTransDao.findByDocNumLine(sales.getDocNum(), sl.getLineNo())) {
                            if (!"FORMULA".equals(formula.getInfoType()))
                                continue;
                            invTransDao.delete(formula);
                            InvBalance balance = invBalanceDao.find(formula.getArticle(), mon, year);
                            if (balance != null) {
                                balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(formula.getQuantity())).doubleValue());
                                invBalanceDao.update(balance);
                                invBalanceDao.clearSyncTime(balance);
                            }
                            Article a = articleDao.findById(formula.getArticle().getId());
                            a.setQuantity(BigDecimal.valueOf(a.getQuantity()).subtract(BigDecimal.valueOf(formula.getQuantity())).doubleValue());
                            articleDao.update(a);
                            articleDao.clearSyncTime(a);
                        }
                        continue;
                    }
                    // For a stock article the line quantity is added back to the month balance,
                    // for example a balance of 4 after selling 3 returns to 7. When the month has
                    // no balance row, only the article is adjusted.
                    InvBalance balance = invBalanceDao.find(sl.getArticle(), mon, year);
                    if (balance != null) {
                        balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).add(BigDecimal.valueOf(sl.getQuantity())).doubleValue());
                        invBalanceDao.update(balance);
                        invBalanceDao.clearSyncTime(balance);
                    }

                    Article a = articleDao.findById(sl.getArticle().getId());
                    // Only a SALES cancel under a costing method other than Standard re-averages
                    // the article cost, folding the returned units back in at the line's cost.
                    // Example: 10 on hand at cost 5 plus 2 coming back at cost 8 gives (50 + 16) /
                    // 12 = 5.5.
                    if ("SALES".equals(sales.getType())) {
                        if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            if (a.getQuantity() >= 0) {
                                a.setCost((a.getCost() * a.getQuantity() + sl.getQuantity() * sl.getCost()) / (a.getQuantity() + sl.getQuantity()));
                            } else {
                                if (a.getQuantity() + sl.getQuantity() > 0)
                                    a.setCost(sl.getCost());
                            }
                        }
                    }
                    // The quantity is written after the cost because the average above needs the
                    // quantity from before the units come back.
                    a.setQuantity(BigDecimal.valueOf(a.getQuantity()).add(BigDecimal.valueOf(sl.getQuantity())).doubleValue());
                    articleDao.update(a);
                    articleDao.clearSyncTime(a);
                }
                // The lines, header and payment are deleted only after every line's stock is
                // restored. The transaction commits all these deletes and stock changes together
                // or none of them.
                database.delete("SALESLINE", "sales_id=?", new String[] {String.valueOf(sales.getId())});
                database.delete("SALES", "id=?", new String[] {String.valueOf(sales.getId())});
                database.delete("PAYMENT", "sales_id=?", new String[] {String.valueOf(sales.getId())});

                // Success is marked only on the found-docnum path, so an unknown docnum ends the
                // transaction with nothing committed.
                database.setTransactionSuccessful();
                Log.i(getClass().getName(), "canceling sales: " + docnum + " completed successfully");
            } else {
                Log.e(getClass().getName(), "failed deleting sales, cannot find docnum: " + docnum);
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed here, and endTransaction then rolls back every
            // change made since beginTransaction, so the caller cannot tell a failed cancel from a
            // successful one.
            Log.e(getClass().getName(), "failed canceling sales no: " + docnum, e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Groups sales by document date within the inclusive start-to-end range and returns one
     * summary per day, in date order. Days without sales produce no entry. No type filter is
     * applied, so SALES and RETURN headers are counted and summed together.
     */
    public List<DailySalesSummary> getDailySummaries(Date start, Date end) {
        Cursor c = null;
        List<DailySalesSummary> sums = new ArrayList<>();

        try {
            c = database.rawQuery("SELECT s.docdate, count(s.id) as numoftrans, sum(s.totalquantity) as quantity, sum(s.totalamount) as amount," +
                    " sum(s.netamount) as netamount, sum(s.totalcost) as cost, sum(s.servicecharge) as servicecharge FROM SALES s WHERE s.docdate >= ? and s.docdate <= ? GROUP BY s.docdate ORDER BY s.docdate" ,
                    new String[] {dateFormat.format(start), dateFormat.format(end)});
            int rows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < rows; i++) {
                DailySalesSummary saleSum = new DailySalesSummary();
                String docDate = c.getString(c.getColumnIndexOrThrow("docdate"));
                Date docdateformat;
                // A day whose stored text will not parse still gets a summary, with a null date.
                try {
                    docdateformat = dateFormat.parse(docDate);
                } catch (ParseException e) {
                    docdateformat = null;
                    Log.e(getClass().getName(), "Failed parsing document date: " + docDate );
                }
                saleSum.setDate(docdateformat);
                saleSum.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
                saleSum.setNetAmount(c.getDouble(c.getColumnIndexOrThrow("netamount")));
                saleSum.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
                saleSum.setNumOfTrans(c.getInt(c.getColumnIndexOrThrow("numoftrans")));
                saleSum.setCost(c.getDouble(c.getColumnIndexOrThrow("cost")));
                saleSum.setServiceCharge(c.getDouble(c.getColumnIndexOrThrow("servicecharge")));
                sums.add(saleSum);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return sums;
    }

    /**
     * Returns the highest-id sale on that day, with lines and payment, or null when the day has
     * none. generateDocNum takes the last sequence number from it.
     */
    public Sales findLastSalesByDate(Date date) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id DESC LIMIT 1", new String[] {dateFormat.format(date)});
            return  readSale(c, true);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Builds the prefix, then the year as is, then two-digit month and day, then a three-digit
     * sequence. The sequence is one past the day's SALES counter when one exists. When the day has
     * sales but no counter, a counter is created from the last sale's sequence. With neither, the
     * sequence is 1. Example: prefix R and a counter at 6 give R, the year, the month, the day and
     * 007.
     */
    public String generateDocNum(Date date, String prefix) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int nextSeq = 1;
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        NumberFormat fm = NumberFormat.getIntegerInstance();
        fm.setMaximumIntegerDigits(2);
        fm.setMinimumIntegerDigits(2);
        NumberFormat sfm = NumberFormat.getIntegerInstance();
        sfm.setMaximumIntegerDigits(3);
        sfm.setMinimumIntegerDigits(3);
        Sales lastSales = findLastSalesByDate(date);
        // The counter is always looked up under SALES, and addSales advances it under SALES too,
        // so sales and returns on the same day share one sequence whatever the prefix.
        Counter counter = counterDao.findByTransTypeAndDate("SALES", date);
        if (lastSales != null) {
            // A day that has sales but no counter row gets one seeded from the last sale's
            // sequence. The counter is only advanced later, by incrementCounter in addSales, not
            // here.
            if (counter == null) {
                int lastSeq = lastSales.getSeq();

                Counter newCounter = new Counter();
                newCounter.setLastNo(lastSeq);
                newCounter.setTransType("SALES");
                newCounter.setDocDate(date);
                // The insert happens even when the caller only wants a number, so calling this
                // outside addSales can still create the day's counter row.
                counterDao.insert(newCounter);
                nextSeq = lastSeq + 1;

            } else {
                int lastSeq = counter.getLastNo();
                nextSeq = lastSeq + 1;

            }
        } else {
            if (counter != null) {
                int lastSeq = counter.getLastNo();
                nextSeq = lastSeq + 1;
            }
        }
        // sfm pads the sequence to three digits, so 7 becomes 007. fm pads month and day to two
        // digits, so 5 becomes 05.
        String seqNo = sfm.format(nextSeq);
        return prefix + year + fm.format(month) + fm.format(day) + seqNo;
    }

    /**
     * Reports how much of each component the set sales in the date range used up. The queries join
     * each sale line to the inventory movements that share its docnum and line number and keep
     * only FORMULA movements, which addSales writes for set components. The first query builds one
     * summary per component item code, and the second totals the cost across all of them.
     */
    public ReportComponentConsumption getComponentConsumption(Date startDate, Date endDate){
        Cursor c = null;
        Cursor t = null;
        List<ReportComponentConsumptionSummary> csSummaryList = new ArrayList<ReportComponentConsumptionSummary>();
        ReportComponentConsumption reportComponentConsumption = new ReportComponentConsumption();

        try {

            List<String> args = new ArrayList<String>();
            // Get Data Summary
            args.add(dateFormat.format(startDate));
            args.add(dateFormat.format(endDate));

            String[] argsParams = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                argsParams[i] = args.get(i);
            }

            // Quantity and cost are taken as absolute values because FORMULA movements are stored
            // as negative quantities. Example: rows of -6 and -4 at cost 2 sum to -10 and -20 and
            // are reported as 10 and 20. numoftrans counts movement rows, not distinct documents.
            String componentConsumptionQuery = "SELECT "
                    + " art.id as article_id, count(t.docnum) as numoftrans, abs(sum(t.quantity)) as totalqty, abs(sum(t.cost * t.quantity)) as totalcost from sales s join salesline sl on s.id = sl.sales_id join invtrans t on s.docnum = t.docnum and sl.lineno = t.lineno join article art on art.id = t.article_id "
                    + "WHERE "
                    + " s.type in ('SALES','RETURN') and t.info_type='FORMULA' and date(s.docdate) >= date(?) and date(s.docdate) <= date(?) "
                    + "GROUP BY "
                    + " art.itemcode "
                    + "ORDER BY "
                    + " art.itemcode "
                    + ";";

            c = database.rawQuery(componentConsumptionQuery, argsParams);

            int rows = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < rows; i++) {
                ReportComponentConsumptionSummary reportComponentConsumptionSummary = new ReportComponentConsumptionSummary();
                reportComponentConsumptionSummary.setCost(c.getDouble(c.getColumnIndexOrThrow("totalcost")));
                reportComponentConsumptionSummary.setQuantity(c.getDouble(c.getColumnIndexOrThrow("totalqty")));
                reportComponentConsumptionSummary.setTransaction(c.getInt(c.getColumnIndexOrThrow("numoftrans")));

                // Each summary row looks up its article by id, so the report costs one extra query
                // per component.
                int articleId = c.getInt(c.getColumnIndexOrThrow("article_id"));
                Article article = articleDao.findById(articleId);
                reportComponentConsumptionSummary.setArticle(article);
                csSummaryList.add(reportComponentConsumptionSummary);
                c.moveToNext();
            }
            reportComponentConsumption.setSummaryList(csSummaryList);

        } finally {
            if (c != null)
                c.close();
        }

        try {
            // Get Total
            List<String> argst = new ArrayList<>();
            argst.add(dateFormat.format(startDate));
            argst.add(dateFormat.format(endDate));

            String[] argsParamst = new String[argst.size()];
            for (int i = 0; i < argst.size(); i++) {
                argsParamst[i] = argst.get(i);
            }

            // Without GROUP BY this aggregate returns one row even when nothing matches, with a
            // NULL totalcost in that case, which the branch below turns into zero.
            String totalCmptnSummaryQuery = "SELECT "
                    + " count(t.docnum) as numoftrans, abs(sum(t.quantity)) as totalqty, abs(sum(t.cost * t.quantity)) as totalcost from sales s join salesline sl on s.id = sl.sales_id join invtrans t on s.docnum = t.docnum and sl.lineno = t.lineno join article art on art.id = t.article_id "
                    + "WHERE "
                    + " s.type in ('SALES','RETURN') and t.info_type='FORMULA' and date(s.docdate) >= date(?) and date(s.docdate) <= date(?) "
                    + "ORDER BY "
                    + " art.itemcode "
                    + ";";
            t = database.rawQuery(totalCmptnSummaryQuery, argsParamst);

            if (t.getCount() > 0) {
                t.moveToFirst();
                if (!t.isNull(t.getColumnIndexOrThrow("totalcost"))) {
                    reportComponentConsumption.setTotalCost(t.getDouble(t.getColumnIndexOrThrow("totalcost")));
                } else {
                    reportComponentConsumption.setTotalCost(0);
                }
            } else {
                Log.e(getClass().getName(), "unable to retrieve total cost ");
            }

        } finally {
            if (t != null)
                t.close();
        }
        return reportComponentConsumption;
    }

    /**
     * Lists, for one component article, each set sale line in the range that used it, one row per
     * sale and line number. totalqty and totalcost come from the sale line, meaning the quantity
     * and cost of the set sold, not of the component. Each row carries the requested component
     * article and the full sale.
     */
    public List<ReportComponentConsumptionDetail> getComponentConsumptionDetails(Date startDate, Date endDate, int articleId){
        Cursor c = null;
        List<ReportComponentConsumptionDetail> csDetail = new ArrayList<ReportComponentConsumptionDetail>();

        try {
            List<String> args = new ArrayList<>();
            args.add(dateFormat.format(startDate));
            args.add(dateFormat.format(endDate));
            // The arguments are bound in placeholder order: start, end, then the component id
            // matched against t.article_id.
            args.add(String.valueOf(articleId));

            String[] argsParam = new String[args.size()];
            for (int i = 0; i < args.size(); i++) {
                argsParam[i] = args.get(i);
            }

            String query = "SELECT "
                    + " s.id as sales_id, sl.article_id, count(*) as numoftrans, sum(sl.quantity) as totalqty, sum(sl.cost * sl.quantity) as totalcost from sales s join salesline sl on s.id = sl.sales_id join invtrans t on s.docnum = t.docnum and sl.lineno = t.lineno join article art on art.id = sl.article_id "
                    + "WHERE "
                    + " s.type in ('SALES','RETURN') and t.info_type='FORMULA' and sl.article_id in (select id from article where sets = 1) and date(s.docdate) >= date(?) and date(s.docdate) <= date(?) and t.article_id = (?)"
                    + "GROUP BY "
                    + " s.id , t.lineno "
                    + "ORDER BY "
                    + " sales_id "
                    + ";";
            c = database.rawQuery(query, argsParam);
            int rows = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < rows; i++) {
                ReportComponentConsumptionDetail reportComponentConsumptionDetail = new ReportComponentConsumptionDetail();
                reportComponentConsumptionDetail.setCost(c.getDouble(c.getColumnIndexOrThrow("totalcost")));
                reportComponentConsumptionDetail.setQuantity(c.getDouble(c.getColumnIndexOrThrow("totalqty")));
                reportComponentConsumptionDetail.setTransaction(c.getInt(c.getColumnIndexOrThrow("numoftrans")));

                // Every detail row carries the requested component, looked up again for each row,
                // not the set article on the line.
                Article a = articleDao.findById(articleId);
                reportComponentConsumptionDetail.setArticle(a);

                long salesIdd = c.getLong(c.getColumnIndexOrThrow("sales_id"));
                // findSalesById loads the sale with its lines and payment, so each detail row
                // costs several more queries.
                Sales sales = findSalesById(salesIdd);
                reportComponentConsumptionDetail.setSales(sales);
                csDetail.add(reportComponentConsumptionDetail);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return csDetail;
    }

    /**
     * Sums sale lines per article over the date range, for all articles or for one. A non-zero
     * jenisSwitch is bound as the article id and filters on ar.id, while zero keeps every article.
     * numoftrans counts distinct sales per article, and rows come back in item code order.
     */
    public List<ReportSalesByProductByTeamDTO> getSalesByProductByTeam(Date startDate, Date endDate, int jenisSwitch){
        Cursor c = null;
        List<ReportSalesByProductByTeamDTO> salesByProductByTeamDTOS = new ArrayList<ReportSalesByProductByTeamDTO>();

        try {
            String selectQuery = "";
            String commonSubQuery = "";
            String groupByQuery = "";
            List<String> arrayWhere = new ArrayList<>();

            commonSubQuery = "date(s.docdate) >= date(?) and date(s.docdate) <= date(?) ";
            arrayWhere.add(dateFormat.format(startDate));
            arrayWhere.add(dateFormat.format(endDate));

            // The extra placeholder and its argument are both added only when jenisSwitch is
            // non-zero, so the number of bound values always matches the SQL.
            String whereQueryOther = (jenisSwitch !=0) ? commonSubQuery
                    + " and ar.id = ? "
                    : commonSubQuery;

            if(jenisSwitch != 0){
                arrayWhere.add(String.valueOf(jenisSwitch));
            }

            String[] argsParamWhere = new String[arrayWhere.size()];
            for (int i = 0; i < arrayWhere.size(); i++) {
                argsParamWhere[i] = arrayWhere.get(i);
            }

            groupByQuery = " ar.id ";
            String orderByQuery = " ar.itemcode ";

            // Net subtracts both the line discount and disctotal from quantity times price.
            // Example: quantity 2 at price 10 with discount 1 and disctotal 2 gives gross 20 and
            // net 17.
            selectQuery = " sum(sd.quantity * sd.price) as totalgross, sum((sd.quantity * sd.price) - sd.discount - sd.disctotal) as totalnet, sum(sd.tax) as totaltax, sum(sd.amount) as totalamount, sum(sd.cost * sd.quantity) as totalcost, sum(sd.quantity) as totalqty, count(distinct s.id) as numoftrans, ar.id as article_id, u1.id as team1, u2.id as team2";


            String selectQueryTeam = "SELECT "
                    + selectQuery
                    + " FROM salesline sd JOIN sales s on (sd.sales_id = s.id) JOIN article ar on (ar.id = sd.article_id) LEFT JOIN user u1 on (sd.team1_id=u1.id) LEFT JOIN user u2 on (sd.team2_id=u2.id) WHERE "
                    + whereQueryOther
                    + "GROUP BY "
                    + groupByQuery
                    + "ORDER BY "
                    + orderByQuery
                    + ";";

            c = database.rawQuery(selectQueryTeam, argsParamWhere);

            int rows = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < rows; i++) {
                ReportSalesByProductByTeamDTO reportSalesByProductByTeamDTO = new ReportSalesByProductByTeamDTO();

                reportSalesByProductByTeamDTO.setTotalGross(c.getDouble(c.getColumnIndexOrThrow("totalgross")));
                reportSalesByProductByTeamDTO.setTotalNet(c.getDouble(c.getColumnIndexOrThrow("totalnet")));
                reportSalesByProductByTeamDTO.setTotalTax(c.getDouble(c.getColumnIndexOrThrow("totaltax")));
                reportSalesByProductByTeamDTO.setTotalAmount(c.getDouble(c.getColumnIndexOrThrow("totalamount")));
                reportSalesByProductByTeamDTO.setTotalCost(c.getDouble(c.getColumnIndexOrThrow("totalcost")));
                reportSalesByProductByTeamDTO.setTotalQtyTeam(c.getDouble(c.getColumnIndexOrThrow("totalqty")));
                reportSalesByProductByTeamDTO.setTotalSalesTeam(c.getInt(c.getColumnIndexOrThrow("numoftrans")));

                int articleId = c.getInt(c.getColumnIndexOrThrow("article_id"));
                Article article = articleDao.findById(articleId);
                reportSalesByProductByTeamDTO.setArticle(article);
                salesByProductByTeamDTOS.add(reportSalesByProductByTeamDTO);
                c.moveToNext();
            }

        } finally {
            if (c != null)
                c.close();
        }
        return salesByProductByTeamDTOS;
    }

    /**
     * Sums sale lines per article and team member over the date range. employeeSequence 1 uses the
     * team1 slot, 2 uses team2, and any other value groups and filters on both. A null user
     * applies no team filter, an id above zero matches that user, id 0 matches lines with nobody
     * in the slot, and a negative id also applies no filter.
     */
    public List<ReportSalesByProductByTeamDTO> getSalesByTeam(Date startDate, Date endDate, User user, int employeeSequence){
        Cursor c = null;
        List<ReportSalesByProductByTeamDTO> salesByProductByTeamDTOS = new ArrayList<ReportSalesByProductByTeamDTO>();

        try {
            String selectQuery = "";
            String commonSubQuery = "";
            String groupByQuery = "";
            String orderByQuery = "";
            String whereQueryOther = "";

            List<String> arrayWhere = new ArrayList<>();
            if(employeeSequence == 1){
                // Net here subtracts only the line discount, not disctotal, so it can differ from
                // getSalesByProductByTeam over the same lines.
                selectQuery = " sum(sd.quantity * sd.price) as totalgross, sum((sd.quantity * sd.price) - sd.discount) as totalnet, sum(sd.tax) as totaltax, sum(sd.amount) as totalamount, sum(sd.cost * sd.quantity) as totalcost, sum(sd.quantity) as totalqty, count(distinct s.id) as numoftrans, ar.id as article_id , "
                        + " u1.id as team1 ";
            }else if (employeeSequence ==2){
                selectQuery = " sum(sd.quantity * sd.price) as totalgross, sum((sd.quantity * sd.price) - sd.discount) as totalnet, sum(sd.tax) as totaltax, sum(sd.amount) as totalamount, sum(sd.cost * sd.quantity) as totalcost, sum(sd.quantity) as totalqty, count(distinct s.id) as numoftrans, ar.id as article_id , "
                        + " u2.id as team2 ";
            }else {
                selectQuery = " sum(sd.quantity * sd.price) as totalgross, sum((sd.quantity * sd.price) - sd.discount) as totalnet, sum(sd.tax) as totaltax, sum(sd.amount) as totalamount, sum(sd.cost * sd.quantity) as totalcost, sum(sd.quantity) as totalqty, count(distinct s.id) as numoftrans, ar.id as article_id , "
                        + " u1.id as team1, u2.id as team2 ";
            }

            commonSubQuery = "date(s.docdate) >= date(?) and date(s.docdate) <= date(?) ";
            whereQueryOther = commonSubQuery;
            arrayWhere.add(dateFormat.format(startDate));
            arrayWhere.add(dateFormat.format(endDate));

            // The member placeholders are appended after the two dates, in the same order as they
            // appear in the WHERE text.
            if(user != null){
                if(user.getId() > 0){
                    if(employeeSequence == 1){
                        whereQueryOther = commonSubQuery
                                + " and sd.team1_id = ? ";

                        String userId = String.valueOf(user.getId());
                        arrayWhere.add(userId);
                    }else if (employeeSequence == 2){
                        whereQueryOther = commonSubQuery
                                + " and sd.team2_id = ? ";

                        String userId = String.valueOf(user.getId());
                        arrayWhere.add(userId);
                    }else{
                        // In the combined mode the same id is bound twice, so only lines where the
                        // user holds both slots are counted.
                        whereQueryOther = commonSubQuery
                                + " and sd.team1_id = ? and sd.team2_id = ? ";

                        String  userId = String.valueOf(user.getId());
                        arrayWhere.add(userId);
                        arrayWhere.add(userId);
                    }
                }else if(user.getId() == 0){
                    if(employeeSequence == 1){
                        whereQueryOther = commonSubQuery
                                + " and sd.team1_id is null ";
                    }else if (employeeSequence == 2){
                        whereQueryOther = commonSubQuery
                                + " and sd.team2_id is null ";
                    }else {
                        whereQueryOther = commonSubQuery
                                + " and sd.team1_id is null and sd.team2_id is null ";
                    }
                }
            }

            String[] argsParamWhere = new String[arrayWhere.size()];
            for (int i = 0; i < arrayWhere.size(); i++) {
                argsParamWhere[i] = arrayWhere.get(i);
            }

            // Rows are grouped by item code, description and the member's email and ordered by
            // email first, so each member's articles come out together.
            if(employeeSequence == 1){
                groupByQuery = " ar.itemcode, ar.description, "
                        + " u1.email ";
                orderByQuery = ""
                        + " u1.email, ar.itemcode, ar.description ";
            }else if(employeeSequence == 2){
                groupByQuery = " ar.itemcode, ar.description, "
                        + " u2.email ";
                orderByQuery = ""
                        + " u2.email, ar.itemcode, ar.description ";
            }else{
                groupByQuery = " ar.itemcode, ar.description, "
                        + " u1.email, u2.email ";
                orderByQuery = ""
                        + " u1.email, u2.email, ar.itemcode, ar.description ";
            }

            String selectQueryTeam = "SELECT "
                    + selectQuery
                    + " FROM salesline sd JOIN sales s on (sd.sales_id = s.id) JOIN article ar on (ar.id = sd.article_id) LEFT JOIN user u1 on (sd.team1_id=u1.id) LEFT JOIN user u2 on (sd.team2_id=u2.id) WHERE "
                    + whereQueryOther
                    + "GROUP BY "
                    + groupByQuery
                    + "ORDER BY "
                    + orderByQuery
                    + ";";

            c = database.rawQuery(selectQueryTeam, argsParamWhere);

            int rows = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < rows; i++) {
                ReportSalesByProductByTeamDTO reportSalesByProductByTeamDTO = new ReportSalesByProductByTeamDTO();

                reportSalesByProductByTeamDTO.setTotalGross(c.getDouble(c.getColumnIndexOrThrow("totalgross")));
                reportSalesByProductByTeamDTO.setTotalNet(c.getDouble(c.getColumnIndexOrThrow("totalnet")));
                reportSalesByProductByTeamDTO.setTotalTax(c.getDouble(c.getColumnIndexOrThrow("totaltax")));
                reportSalesByProductByTeamDTO.setTotalAmount(c.getDouble(c.getColumnIndexOrThrow("totalamount")));
                reportSalesByProductByTeamDTO.setTotalCost(c.getDouble(c.getColumnIndexOrThrow("totalcost")));
                reportSalesByProductByTeamDTO.setTotalQtyTeam(c.getDouble(c.getColumnIndexOrThrow("totalqty")));
                reportSalesByProductByTeamDTO.setTotalSalesTeam(c.getInt(c.getColumnIndexOrThrow("numoftrans")));

                int articleId = c.getInt(c.getColumnIndexOrThrow("article_id"));
                Article article = articleDao.findById(articleId);
                reportSalesByProductByTeamDTO.setArticle(article);

                // A member is attached only for sequence 1 or 2. In the combined mode userIdd
                // stays 0 and no team is set, and a slot read as 0 also leaves the team unset.
                int userIdd = 0;
                if (employeeSequence == 1)
                    userIdd = c.getInt(c.getColumnIndexOrThrow("team1"));
                else if (employeeSequence == 2)
                    userIdd = c.getInt(c.getColumnIndexOrThrow("team2"));
                if (userIdd != 0) {
                    // Each row with a member costs one extra user lookup.
                    User userCek = userDao.getUserById(userIdd, false);
                    reportSalesByProductByTeamDTO.setTeam(userCek);
                }

                salesByProductByTeamDTOS.add(reportSalesByProductByTeamDTO);
                c.moveToNext();
            }

        } finally {
            if (c != null)
                c.close();
        }
        return salesByProductByTeamDTOS;
    }

    /**
     * A null creator is matched with is null, because = NULL would match no row. The date range
     * includes both ends, and rows come back in id order with lines and payment.
     */
    public List<Sales> getSalesByCreator(String createby, Date startDate, Date endDate) {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            if (createby == null)
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.createby is null and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
                        new String[] {dateFormat.format(startDate), dateFormat.format(endDate)});
            else
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.createby = ? and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
                        new String[] {createby, dateFormat.format(startDate), dateFormat.format(endDate)});
            sll.addAll(readSalesList(c));
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    /**
     * partnerId 0 selects sales stored without a partner, again through is null rather than
     * equality.
     */
    public List<Sales> getSalesByPartner(int partnerId, Date startDate, Date endDate) {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            if (partnerId==0)
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.partner_id is null and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
                        new String[] {dateFormat.format(startDate), dateFormat.format(endDate)});
            else
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.partner_id = ? and s.docdate >= ? and s.docdate <= ? ORDER BY s.id",
                        new String[] {String.valueOf(partnerId), dateFormat.format(startDate), dateFormat.format(endDate)});
            sll.addAll(readSalesList(c));
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    /**
     * Returns every sale on that document date, oldest or newest id first, each with lines and
     * payment.
     */
    public List<Sales> getSalesByDate(Date date, boolean asc) {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            if (asc)
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id asc", new String[] {dateFormat.format(date)});
            else
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id desc", new String[] {dateFormat.format(date)});
            sll.addAll(readSalesList(c));
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    /**
     * Selects the same rows as getSalesByDate but reads them itself. It adds synctime and leaves
     * out lines, payment and the loyalty columns, and it stores disctotal through setDiscTotal
     * rather than setDiscTotalWithoutChange.
     */
    public List<Sales> getSalesByDateWithSync(Date date, boolean asc) {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            if (asc)
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id asc", new String[] {dateFormat.format(date)});
            else
                c = database.rawQuery("SELECT * FROM SALES s WHERE s.docdate = ? ORDER BY s.id desc", new String[] {dateFormat.format(date)});

            int rows = c.getCount();
            c.moveToFirst();

            for (int i = 0; i < rows; i++) {
                Sales s = new Sales();
                s.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                s.setType(c.getString(c.getColumnIndexOrThrow("type")));
                s.setDocNum(c.getString(c.getColumnIndexOrThrow("docnum")));
                s.setNote(c.getString(c.getColumnIndexOrThrow("note")));
                s.setTotalQuantity(c.getDouble(c.getColumnIndexOrThrow("totalquantity")));
                s.setGrossAmount(c.getDouble(c.getColumnIndexOrThrow("grossamount")));
                s.setNetAmount(c.getDouble(c.getColumnIndexOrThrow("netamount")));
                s.setTax(c.getDouble(c.getColumnIndexOrThrow("tax")));
                s.setTotalAmount(c.getDouble(c.getColumnIndexOrThrow("totalamount")));
                s.setTotalCost(c.getDouble(c.getColumnIndexOrThrow("totalcost")));
                String docDate = c.getString(c.getColumnIndexOrThrow("docdate"));
                String createTime = c.getString(c.getColumnIndexOrThrow("createtime"));
                try {
                    s.setDocDate(dateFormat.parse(docDate));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing sales date " + docDate);
                }
                try {
                    s.setCreateTime(dateTimeFormat.parse(createTime));
                } catch (ParseException e) {
                    Log.e(getClass().getName(), "error parsing create time " + createTime);
                }
                String syncTime = c.getString(c.getColumnIndexOrThrow("synctime"));
                // A NULL or empty synctime leaves syncTime unset, which is how rows not yet marked
                // by markSynced appear.
                if (syncTime != null && !syncTime.isEmpty()) {
                    try {
                        // synctime is written with both date and time, and it is parsed here with
                        // the same date-time format.
                        s.setSyncTime(dateTimeFormat.parse(syncTime));
                    } catch (ParseException e) {
                        Log.e(getClass().getName(), "error parsing synctime " + syncTime);
                    }
                }
                s.setServiceCharge(c.getDouble(c.getColumnIndexOrThrow("servicecharge")));
                s.setServiceChargeTax(c.getDouble(c.getColumnIndexOrThrow("servicechargetax")));
                int partnerId = c.getInt(c.getColumnIndexOrThrow("partner_id"));
                s.setPartner(partnerDao.findPartnerById(partnerId));
                s.setCreateBy(c.getString(c.getColumnIndexOrThrow("createby")));
                s.setUpdateBy(c.getString(c.getColumnIndexOrThrow("updateby")));
                s.setCurrentStage(c.getInt(c.getColumnIndexOrThrow("currentstage")));
                s.setDiscTotal(c.getDouble(c.getColumnIndexOrThrow("disctotal")));

                sll.add(s);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    /**
     * Returns the sale with lines and payment, or null when no row has that id.
     */
    public Sales findSalesById(long id) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.id = ?", new String[] {String.valueOf(id)});
            return readSale(c, true);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Besides skipping the payment, this also loads no lines, because readSale with false skips
     * loadLines, which reads both.
     */
    public Sales findSalesByIdWithoutPayment(long id) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.id = ?", new String[] {String.valueOf(id)});
            return readSale(c, false);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * cancelSales finds its sale through this. If several rows shared a docnum, only the first one
     * SQLite returns would be read.
     */
    public Sales findSalesByDocNum(String docnum) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.docnum = ?", new String[] {docnum});
            return readSale(c, true);
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Sums quantity and amount per article for one category over the range, in article id order.
     * The category is matched by its exact name, and every result row is labelled with the name
     * passed in.
     */
    public List<SalesCategoryDetail> getSalesByCategoryDetail(Date start, Date end, String category) {
        Cursor c = null;
        List<SalesCategoryDetail> details = new ArrayList<>();

        try {
            c = database.rawQuery("SELECT a.id, a.itemcode, a.description, sum(l.quantity) as quantity, sum(l.amount) as amount FROM SALES s JOIN SALESLINE l on (l.sales_id = s.id) JOIN ARTICLE a ON (l.article_id = a.id) JOIN CATEGORY c ON (a.category_id = c.id) WHERE s.docdate >= ? and s.docdate <= ? and c.name = ?" +
                            "GROUP BY a.id ORDER BY a.id",
                    new String[] {dateFormat.format(start), dateFormat.format(end), category});
            int rows = c.getCount();
            c.moveToFirst();
            for (int i=0; i<rows; i++) {
                SalesCategoryDetail sc = new SalesCategoryDetail();
                sc.setCategoryName(category);
                sc.setAmount(c.getInt(c.getColumnIndexOrThrow("id")));
                sc.setItemCode(c.getString(c.getColumnIndexOrThrow("itemcode")));
                sc.setItemDescription(c.getString(c.getColumnIndexOrThrow("description")));
                sc.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
                sc.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
                details.add(sc);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return details;
    }

    /**
     * Sums line amount and quantity per category id, ordered by name, and each summary carries the
     * requested range. The joins are inner joins, so lines whose article has no matching category
     * are left out.
     */
    public List<SalesCategorySummary> getSalesByCategorySummary(Date start, Date end) {
        Cursor c = null;
        List<SalesCategorySummary> sums = new ArrayList<>();

        try {
            c = database.rawQuery("SELECT c.name, sum(l.amount) as amount, sum(l.quantity) as quantity FROM SALES s JOIN SALESLINE l on (l.sales_id = s.id) JOIN ARTICLE a ON (l.article_id = a.id) JOIN CATEGORY c ON (a.category_id = c.id) WHERE s.docdate >= ? and s.docdate <= ? GROUP BY c.id ORDER BY c.name",
                    new String[] {dateFormat.format(start), dateFormat.format(end)});
            int rows = c.getCount();
            c.moveToFirst();
            for (int i=0; i<rows; i++) {
                SalesCategorySummary sc = new SalesCategorySummary();
                sc.setName(c.getString(c.getColumnIndexOrThrow("name")));
                sc.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
                sc.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
                sc.setStartDate(start);
                sc.setEndDate(end);
                sums.add(sc);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }
        return sums;
    }

    /**
     * Returns every sale not yet stamped by markSynced, oldest id first and fully loaded. A large
     * backlog is read in one go; getUnsyncedSalesLimit takes only the first limit rows.
     */
    public List<Sales> getUnsyncedSales() {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.synctime IS NULL ORDER BY s.id", null);
            sll.addAll(readSalesList(c));
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    public List<Sales> getUnsyncedSalesLimit(int limit) {
        List<Sales> sll = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALES s WHERE s.synctime IS NULL ORDER BY s.id LIMIT ?", new String[] {String.valueOf(limit)});
            sll.addAll(readSalesList(c));
        } finally {
            if (c != null)
                c.close();
        }
        return sll;
    }

    /**
     * Ranks articles by summed line amount or quantity over the range and returns at most limit of
     * them, highest first. An OTHERS row is added for the total of every article beyond the limit
     * when that total is not zero. Any type other than SUM_BY_AMOUNT sums quantity. Percentages
     * are shares of the sum of all returned rows, OTHERS included.
     */
    public List<TopSales> getTopSales(Date start, Date end, int type, int limit) {
        List<TopSales> sales = new ArrayList<>();
        String query = "";
        String queryOthers = "";
        int sumtype = 0;
        if (type == TopSales.SUM_BY_AMOUNT) {
            // limit is an int, so pasting it into the SQL text yields only digits or a minus sign.
            // The inner query groups by article before the outer query sorts and cuts.
            query = "SELECT itemcode, description, summary FROM ("
                    + "SELECT a.itemcode, a.description, SUM(l.amount) as summary FROM SALES s "
                    + "join SALESLINE l on (l.sales_id = s.id) "
                    + "join ARTICLE a on (l.article_id = a.id) "
                    + "WHERE s.docdate >= ? and s.docdate <= ? "
                    + "group by l.article_id) "
                    + "ORDER BY summary DESC "
                    + "LIMIT " + String.valueOf(limit);
            sumtype = TopSales.SUM_BY_AMOUNT;
            // In SQLite, LIMIT -1 OFFSET limit means every row after the first limit, so the outer
            // SUM adds exactly the articles left out of the top list.
            queryOthers = "SELECT SUM(summary) FROM (" + "SELECT itemcode, description, summary FROM ("
                    + "SELECT a.itemcode, a.description, SUM(l.amount) as summary FROM SALES s "
                    + "join SALESLINE l on (l.sales_id = s.id) "
                    + "join ARTICLE a on (l.article_id = a.id) "
                    + "WHERE s.docdate >= ? and s.docdate <= ? "
                    + "group by l.article_id) "
                    + "ORDER BY summary DESC "
                    + "LIMIT -1 "
                    + "OFFSET " + String.valueOf(limit) + ")";
        } else {
            query = "SELECT itemcode, description, summary FROM ("
                    + "SELECT a.itemcode, a.description, SUM(l.quantity) as summary FROM SALES s "
                    + "join SALESLINE l on (l.sales_id = s.id) "
                    + "join ARTICLE a on (l.article_id = a.id) "
                    + "WHERE s.docdate >= ? and s.docdate <= ? "
                    + "group by l.article_id) "
                    + "ORDER BY summary DESC "
                    + "LIMIT " + String.valueOf(limit);
            sumtype = TopSales.SUM_BY_QUANTITY;
            queryOthers = "SELECT SUM(summary) FROM (" + "SELECT itemcode, description, summary FROM ("
                    + "SELECT a.itemcode, a.description, SUM(l.quantity) as summary FROM SALES s "
                    + "join SALESLINE l on (l.sales_id = s.id) "
                    + "join ARTICLE a on (l.article_id = a.id) "
                    + "WHERE s.docdate >= ? and s.docdate <= ? "
                    + "group by l.article_id) "
                    + "ORDER BY summary DESC "
                    + "LIMIT -1 "
                    + "OFFSET " + String.valueOf(limit) + ")";
        }

        Cursor c = null;
        Cursor othersCursor = null;
        try {
            c = database.rawQuery(query, new String[] {dateFormat.format(start), dateFormat.format(end)});
            int rows = c.getCount();
            c.moveToFirst();
            for (int i=0; i<rows; i++) {
                TopSales ts = new TopSales();
                ts.setSumtype(sumtype);
                ts.setItemCode(c.getString(c.getColumnIndexOrThrow("itemcode")));
                ts.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
                if (sumtype == TopSales.SUM_BY_AMOUNT)
                    ts.setAmount(c.getDouble(c.getColumnIndexOrThrow("summary")));
                else
                    ts.setQuantity(c.getDouble(c.getColumnIndexOrThrow("summary")));
                ts.setStartDate(start);
                ts.setEndDate(end);
                sales.add(ts);
                c.moveToNext();
            }
            // A list shorter than limit already holds every article, so the others query only runs
            // when the top list filled up.
            if (sales.size() >= limit) {
                double othersTotal = 0;
                othersCursor = database.rawQuery(queryOthers, new String[] {dateFormat.format(start), dateFormat.format(end)});
                if (othersCursor.getCount() > 0) {
                    othersCursor.moveToFirst();
                    othersTotal = othersCursor.getDouble(0);
                }
                if (othersTotal != 0) {
                    TopSales ts = new TopSales();
                    ts.setSumtype(sumtype);
                    ts.setItemCode("OTHERS");
                    ts.setDescription("OTHERS");
                    if (sumtype == TopSales.SUM_BY_AMOUNT)
                        ts.setAmount(othersTotal);
                    else
                        ts.setQuantity(othersTotal);
                    ts.setStartDate(start);
                    ts.setEndDate(end);
                    sales.add(ts);
                }
            }
        } finally {
            if (c != null)
                c.close();
            if (othersCursor != null)
                othersCursor.close();
        }

        // calculate percentage
        if (sales.size() > 0) {
            // Example: amounts of 60 and 30 with OTHERS at 10 give a total of 100 and shares of
            // 60%, 30% and 10%.
            double total = 0;
            for (TopSales ts: sales) {
                total += (sumtype == TopSales.SUM_BY_AMOUNT) ? ts.getAmount() : ts.getQuantity();
            }
            for (TopSales ts: sales) {
                if (sumtype == TopSales.SUM_BY_AMOUNT)
                    ts.setPercentage(ts.getAmount() / total * 100);
                else
                    ts.setPercentage(ts.getQuantity() / total * 100);
            }
        }
        return sales;
    }

    /**
     * Saves a new sale or return in one transaction: duplicate guard, document number, header,
     * each line with its stock effects, payment, counter, hold removal, point record and order
     * completion. Any exception reaches the caller after endTransaction rolls everything back,
     * including the identifier row, so the same mobileId and uuid can be tried again. The Sales
     * passed in is changed in place: docnum, createtime, id and, with loyalty, the point fields.
     */
    public void addSales(Sales sales, String mobileId, String uuid) throws Exception {
        database.beginTransaction();
        try {
            // The mobileId and uuid pair refuses a second save of the same sale with an exception.
            // When either part is null the check is skipped and no identifier row is written.
            if (mobileId != null && uuid != null) {
                if (identifierDao.identifierExists("Sales", mobileId, uuid)) {
                    throw new Exception("failed insert sales duplicate unique number: " +sales.getDocNum());
                } else {
                    Identifier identifier = new Identifier();
                    identifier.setMobileId(mobileId);
                    identifier.setRandomValue(uuid);
                    identifier.setType("Sales");
                    identifierDao.insertIdentifier(identifier);
                }
            }
            // The number is generated inside the transaction, so reading the counter and the later
            // incrementCounter belong to one unit. S prefixes sales and R prefixes any other type.
            if ("SALES".equals(sales.getType())) {
                sales.setDocNum(generateDocNum(sales.getDocDate(), "S"));
            } else {
                sales.setDocNum(generateDocNum(sales.getDocDate(), "R"));
            }
            sales.setCreateTime(new Date());

//            HANDLING POINT
            PointTrx pointTrx = null;
            // Points apply only to a SALES document that has a partner and a loyalty config that
            // exists and is not deleted. Returns never create a point record here.
            if(sales.getPartner() != null && sales.getType().equals("SALES")){
                LoyaltyConfig loyaltyConfig = loyaltyConfigDao.loadConfig();
                if(loyaltyConfig != null && !loyaltyConfig.isDeleted()) {
                    pointTrx = new PointTrx();
                    pointTrx.setTrxDate(sales.getDocDate());
                    pointTrx.setDocNum(sales.getDocNum());
                    pointTrx.setCreateBy(sales.getCreateBy());
                    pointTrx.setCreateTime(sales.getCreateTime());

                    sales.setVersionLoyaltyConfig(loyaltyConfig.getVersion());

                    if (sales.getDiscountPoint() == 0) {
                        // The cast cuts only the quotient, before the multiplication. Example:
                        // total 125000 with accumulated amount 50000 and accumulated point 2 gives
                        // 2.5, cut to 2, times 2 = 4 points.
                        int point = (int) (sales.getTotalAmount() /loyaltyConfig.getAccumulatedAmount()) * loyaltyConfig.getAccumulatedPoint();
                        pointTrx.setTrxType("EARN");
                        pointTrx.setPoint(point);
                        sales.setEarningPoint(point);
                    } else {
                        // When points were spent, the sale earns nothing and records a redemption
                        // of that many points as a negative amount, stamped with a sync time at
                        // once.
                        pointTrx.setTrxType("REDEEM");
                        pointTrx.setPoint((sales.getDiscountPoint() * -1));
                        pointTrx.setSyncTime(new Date());
                    }
                }
            }

            // The header values are taken after docnum, createtime and the loyalty fields are set,
            // so the inserted row carries them.
            ContentValues values = sales.getValue();
            long lastid = database.insert("SALES", null, values);
            // insert returns -1 on failure. Throwing here rolls back the identifier row and any
            // counter seeded by generateDocNum.
            if (lastid == -1) {
                throw new Exception("failed insert sales: " + sales.getDocNum());
            } else {
                Log.v(getClass().getName(), "Sales row inserted, last ID: " + lastid);
                // The new row id becomes the sales id and the sales_id of every line and of the
                // payment.
                sales.setId((int) lastid);

                Calendar cal = Calendar.getInstance();
                cal.setTime(sales.getDocDate());
                // Calendar.MONTH counts from zero, so one is added. The balance period is the
                // document's month, the same one cancelSales later reverses.
                int mon = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);

                // Each line is inserted with sales_id and then moves stock according to its
                // article. A stock article moves itself, and a set moves its components. Any other
                // non-stock article moves nothing.
                for (Sales.Line line : sales.getLines()) {
                    ContentValues lineValues = line.getValue();
                    lineValues.put("sales_id", lastid);
                    database.insert("SALESLINE", null, lineValues);
                    Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");

                    // transType mirrors the header type, and cancelSales looks movements up by the
                    // same value.
                    String transType = "SALES";
                    if ("SALES".equals(sales.getType()))
                        transType = "SALES";
                    else
                        transType = "RETURN";

                    if (line.getArticle().isNonStock()) {
                        if (line.getArticle().isSets()) {
                            for (ComponentLine cl : line.getArticle().getBom()) {
                                // Only live stock components move; deleted BOM lines and non-stock
                                // components are skipped.
                                if (!cl.getComponent().isNonStock() && !cl.isDeleted()) {
                                    // value is the component quantity used up, made negative.
                                    // Example: 3 sets needing 2 each give -6 on the FORMULA
                                    // movement and a new balance of -6, or an existing balance
                                    // lowered by 6. The component's article quantity also drops by
                                    // 6.
                                    BigDecimal value = BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity())).multiply(BigDecimal.valueOf(-1));
                                    InvTrans trans = new InvTrans(transType, sales.getDocDate(), sales.getDocNum(), line.getLineNo(), cl.getComponent(), value.doubleValue(), "FORMULA");
                                    trans.setCreateTime(new Date());
                                    // Standard costing marks the movement S and any other method
                                    // marks it V; in every case the component's current cost is
                                    // recorded.
                                    if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                                        trans.setMethod("S");
                                        trans.setCost(cl.getComponent().getCost());
                                    } else {
                                        trans.setMethod("V");
                                        if ("RETURN".equals(sales.getType())) {
                                            trans.setCost(cl.getComponent().getCost());
                                        } else {
                                            trans.setCost(cl.getComponent().getCost());
                                        }
                                    }
                                    invTransDao.insert(trans);

                                    InvBalance balance = invBalanceDao.find(cl.getComponent(), mon, year);
                                    // When the month has no balance row yet, one is created
                                    // holding just this movement.
                                    if (balance == null) {
                                        Log.v(getClass().getName(), "balance mon " + mon + " not found! Create new one");
                                        balance = new InvBalance(cl.getComponent(), mon, year, sales.getDocDate(), value.doubleValue());
                                        balance.setCreateTime(new Date());
                                        invBalanceDao.insert(balance);
                                    } else {
                                        Log.v(getClass().getName(), "balance mon " + mon + " found! Update existing record");
                                        balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity()))).doubleValue());
                                        invBalanceDao.update(balance);
                                        invBalanceDao.clearSyncTime(balance);
                                    }

                                    // The component is reread by id, so the quantity is changed
                                    // from the stored value rather than from the BOM's copy.
                                    Article a = articleDao.findById(cl.getComponent().getId());
                                    if ("RETURN".equals(sales.getType())) {
                                        if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                                        }
                                    }
                                    a.setQuantity(BigDecimal.valueOf(a.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity()))).doubleValue());
                                    articleDao.update(a);

                                    Log.v(getClass().getName(), "article " + a.getItemCode() + " updated");
                                    articleDao.clearSyncTime(a);
                                }
                            }
                        }
                    } else {
                        // A stock article moves by the negative line quantity at the line's own
                        // cost. Example: selling 3 lowers both the month balance and the article
                        // quantity by 3.
                        InvTrans trans = new InvTrans(transType, sales.getDocDate(), sales.getDocNum(), line.getLineNo(), line.getArticle(), -1 * line.getQuantity());
                        trans.setCreateTime(new Date());
                        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod()))
                            trans.setMethod("S");
                        else
                            trans.setMethod("V");
                        trans.setCost(line.getCost());
                        invTransDao.insert(trans);

                        InvBalance balance  = invBalanceDao.find(line.getArticle(), mon, year);
                        if (balance == null) {
                            Log.v(getClass().getName(), "balance mon " + mon + " not found! Create new one");
                            balance = new InvBalance(line.getArticle(), mon, year, sales.getDocDate(), - 1 * line.getQuantity());
                            balance.setCreateTime(new Date());
                            invBalanceDao.insert(balance);
                        } else {
                            Log.v(getClass().getName(), "balance mon " + mon + " found! Update existing record");
                            balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                            invBalanceDao.update(balance);
                            invBalanceDao.clearSyncTime(balance);
                        }

                        Article a = articleDao.findById(line.getArticle().getId());
                        if ("RETURN".equals(sales.getType())) {
                            if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            }
                        }
                        a.setQuantity(BigDecimal.valueOf(a.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                        articleDao.update(a);

                        Log.v(getClass().getName(), "article " + a.getItemCode() + " updated");
                        articleDao.clearSyncTime(a);
                    }
                }

                // The payment must be set on the Sales, and its row is tied to the header through
                // sales_id.
                ContentValues paymentValues = sales.getPayment().getValue();
                paymentValues.put("sales_id", lastid);
                database.insert("PAYMENT", null, paymentValues);
                Log.v(getClass().getName(), "Payment saved successfully");

                // The day's counter is advanced only after every line is written, so a failure
                // earlier leaves it unchanged once the transaction rolls back.
                counterDao.incrementCounter("SALES", sales.getDocDate());

                // A sale made from a held ticket removes that hold, found by document date and
                // hold number.
                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    Hold hold = holdDao.findHold(sales.getDocDate(), sales.getHoldNo());
                    if (hold != null)
                        holdDao.delete(hold);
                }

                // The point record is written only when one was built above, and a failed insert
                // aborts the whole sale.
                if(pointTrx != null) {
                    ContentValues pointValues = pointTrx.getValue();
                    if (pointTrx.getTrxType().equals("REDEEM")) {
                        values.put("synctime", dateTimeFormat.format(new Date()));
                        // A redemption's point row is stored already stamped as synced.
                        pointValues.put("synctime", dateTimeFormat.format(new Date()));
                    }

                    long lastId = database.insert("POINTTRX", null, pointValues);
                    if (lastId == -1) {
                        throw new Exception("failed insert point trx: " + sales.getDocNum());
                    } else {
                        Log.v(getClass().getName(), "Point trx row inserted, last ID: " + lastId);
                        pointTrx.setId((int) lastId);
                    }
                }

                // When the note contains "Order :", the text from index 8 on is taken as the sales
                // order number and that order is completed. The note must therefore start with the
                // marker and one separator character: "Order : X" gives "X".
                if(sales.getNote().contains("Order :")){
                    String docNumSO = sales.getNote().substring(8);
                    orderDao.completeByDocNum(docNumSO);
                }
                // Success is marked only after every step, so endTransaction commits a sale only
                // when it is complete.
                database.setTransactionSuccessful();
                Log.v(getClass().getName(), "Sales No: " + sales.getDocNum() + " saved successfully");
            }
        } catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block still ends the
            // transaction, which then rolls back.
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Performs the same save as addSales, step for step, and returns the generated document
     * number. It has no sales-order completion step, and for a redemption it leaves the point
     * values as built. The same preconditions apply: articles, payment and lines must be set.
     */
    public String addSalesReturningDocNum(Sales sales, String mobileId, String uuid) throws Exception {
        database.beginTransaction();
        try {
            if (mobileId != null && uuid != null) {
                if (identifierDao.identifierExists("Sales", mobileId, uuid)) {
                    throw new Exception("failed insert sales duplicate unique number: " +sales.getDocNum());
                } else {
                    Identifier identifier = new Identifier();
                    identifier.setMobileId(mobileId);
                    identifier.setRandomValue(uuid);
                    identifier.setType("Sales");
                    identifierDao.insertIdentifier(identifier);
                }
            }
            if ("SALES".equals(sales.getType())) {
                sales.setDocNum(generateDocNum(sales.getDocDate(), "S"));
            } else {
                sales.setDocNum(generateDocNum(sales.getDocDate(), "R"));
            }
            sales.setCreateTime(new Date());

            //            HANDLING POINT
            PointTrx pointTrx = null;
            // Same point rules as addSales: only a SALES document with a partner and a live
            // loyalty config gets a point record.
            if(sales.getPartner() != null && sales.getType().equals("SALES")){
                LoyaltyConfig loyaltyConfig = loyaltyConfigDao.loadConfig();
                if(loyaltyConfig != null && !loyaltyConfig.isDeleted()) {
                    pointTrx = new PointTrx();
                    pointTrx.setTrxDate(sales.getDocDate());
                    pointTrx.setDocNum(sales.getDocNum());
                    pointTrx.setCreateBy(sales.getCreateBy());
                    pointTrx.setCreateTime(sales.getCreateTime());

                    sales.setVersionLoyaltyConfig(loyaltyConfig.getVersion());

                    if (sales.getDiscountPoint() == 0) {
                        int point = (int) (sales.getTotalAmount() /loyaltyConfig.getAccumulatedAmount()) * loyaltyConfig.getAccumulatedPoint();
                        pointTrx.setTrxType("EARN");
                        pointTrx.setPoint(point);
                        sales.setEarningPoint(point);
                    } else {
                        pointTrx.setTrxType("REDEEM");
                        pointTrx.setPoint((sales.getDiscountPoint() * -1));
                        pointTrx.setSyncTime(new Date());
                    }
                }
            }

            ContentValues values = sales.getValue();
            long lastid = database.insert("SALES", null, values);
            if (lastid == -1) {
                throw new Exception("failed insert sales: " + sales.getDocNum());
            } else {
                // The number is captured once the header is stored so it can be returned after the
                // remaining steps.
                String returnDocNum = sales.getDocNum();
                Log.v(getClass().getName(), "Sales row inserted, last ID: " + lastid);
                sales.setId((int) lastid);

                Calendar cal = Calendar.getInstance();
                cal.setTime(sales.getDocDate());
                int mon = cal.get(Calendar.MONTH) + 1;
                int year = cal.get(Calendar.YEAR);

                for (Sales.Line line : sales.getLines()) {
                    ContentValues lineValues = line.getValue();
                    lineValues.put("sales_id", lastid);
                    database.insert("SALESLINE", null, lineValues);
                    Log.v(getClass().getName(), "line " + line.getLineNo() + " inserted");

                    String transType = "SALES";
                    if ("SALES".equals(sales.getType()))
                        transType = "SALES";
                    else
                        transType = "RETURN";

                    if (line.getArticle().isNonStock()) {
                        if (line.getArticle().isSets()) {
                            for (ComponentLine cl : line.getArticle().getBom()) {
                                if (!cl.getComponent().isNonStock() && !cl.isDeleted()) {
                                    // Same component arithmetic as addSales: line quantity times
                                    // component quantity, made negative.
                                    BigDecimal value = BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity())).multiply(BigDecimal.valueOf(-1));
                                    InvTrans trans = new InvTrans(transType, sales.getDocDate(), sales.getDocNum(), line.getLineNo(), cl.getComponent(), value.doubleValue(), "FORMULA");
                                    trans.setCreateTime(new Date());
                                    if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                                        trans.setMethod("S");
                                        trans.setCost(cl.getComponent().getCost());
                                    } else {
                                        trans.setMethod("V");
                                        if ("RETURN".equals(sales.getType())) {
                                            trans.setCost(cl.getComponent().getCost());
                                        } else {
                                            trans.setCost(cl.getComponent().getCost());
                                        }
                                    }
                                    invTransDao.insert(trans);

                                    InvBalance balance = invBalanceDao.find(cl.getComponent(), mon, year);
                                    if (balance == null) {
                                        Log.v(getClass().getName(), "balance mon " + mon + " not found! Create new one");
                                        balance = new InvBalance(cl.getComponent(), mon, year, sales.getDocDate(), value.doubleValue());
                                        balance.setCreateTime(new Date());
                                        invBalanceDao.insert(balance);
                                    } else {
                                        Log.v(getClass().getName(), "balance mon " + mon + " found! Update existing record");
                                        balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity()))).doubleValue());
                                        invBalanceDao.update(balance);
                                        invBalanceDao.clearSyncTime(balance);
                                    }

                                    Article a = articleDao.findById(cl.getComponent().getId());
                                    if ("RETURN".equals(sales.getType())) {
                                        if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                                        }
                                    }
                                    a.setQuantity(BigDecimal.valueOf(a.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity()).multiply(BigDecimal.valueOf(cl.getQuantity()))).doubleValue());
                                    articleDao.update(a);

                                    Log.v(getClass().getName(), "article " + a.getItemCode() + " updated");
                                    articleDao.clearSyncTime(a);
                                }
                            }
                        }
                    } else {
                        InvTrans trans = new InvTrans(transType, sales.getDocDate(), sales.getDocNum(), line.getLineNo(), line.getArticle(), -1 * line.getQuantity());
                        trans.setCreateTime(new Date());
                        if ("Standard".equals(SalesFilter.getInstance().getCostingMethod()))
                            trans.setMethod("S");
                        else
                            trans.setMethod("V");
                        trans.setCost(line.getCost());
                        invTransDao.insert(trans);

                        InvBalance balance  = invBalanceDao.find(line.getArticle(), mon, year);
                        if (balance == null) {
                            Log.v(getClass().getName(), "balance mon " + mon + " not found! Create new one");
                            balance = new InvBalance(line.getArticle(), mon, year, sales.getDocDate(), - 1 * line.getQuantity());
                            balance.setCreateTime(new Date());
                            invBalanceDao.insert(balance);
                        } else {
                            Log.v(getClass().getName(), "balance mon " + mon + " found! Update existing record");
                            balance.setQuantity(BigDecimal.valueOf(balance.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                            invBalanceDao.update(balance);
                            invBalanceDao.clearSyncTime(balance);
                        }

                        Article a = articleDao.findById(line.getArticle().getId());
                        if ("RETURN".equals(sales.getType())) {
                            if (!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                            }
                        }
                        a.setQuantity(BigDecimal.valueOf(a.getQuantity()).subtract(BigDecimal.valueOf(line.getQuantity())).doubleValue());
                        articleDao.update(a);

                        Log.v(getClass().getName(), "article " + a.getItemCode() + " updated");
                        articleDao.clearSyncTime(a);
                    }
                }

                ContentValues paymentValues = sales.getPayment().getValue();
                paymentValues.put("sales_id", lastid);
                database.insert("PAYMENT", null, paymentValues);
                Log.v(getClass().getName(), "Payment saved successfully");

                // The shared SALES counter is advanced only after all lines are written, as in
                // addSales.
                counterDao.incrementCounter("SALES", sales.getDocDate());

                if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                    Hold hold = holdDao.findHold(sales.getDocDate(), sales.getHoldNo());
                    if (hold != null)
                        holdDao.delete(hold);
                }

                if(pointTrx != null) {
                    ContentValues pointValues = pointTrx.getValue();
                    if (pointTrx.getTrxType().equals("REDEEM")) {
                        values.put("synctime", dateTimeFormat.format(new Date()));
                    }

                    long lastId = database.insert("POINTTRX", null, pointValues);
                    if (lastId == -1) {
                        throw new Exception("failed insert point trx: " + sales.getDocNum());
                    } else {
                        Log.v(getClass().getName(), "Point trx row inserted, last ID: " + lastId);
                        pointTrx.setId((int) lastId);
                    }
                }

                database.setTransactionSuccessful();
                Log.v(getClass().getName(), "Sales No: " + sales.getDocNum() + " saved successfully");
                return returnDocNum;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * True once any RETURN movement exists in INVTRANS; LIMIT 1 stops at the first match. A return
     * made only of non-stock, non-set lines writes no movement, so it does not count here.
     */
    public boolean hasReturns() {
        Cursor c = null;
        int result = 0;
        try {
            c = database.rawQuery("SELECT id from INVTRANS WHERE transtype = ? LIMIT 1", new String[] {"RETURN"});
            result = c.getCount();
        } finally {
            if (c != null)
                c.close();
        }
        return result > 0;
    }

    /**
     * True once any SALES movement exists; same rule as hasReturns, so sales of non-stock, non-set
     * articles only are not seen.
     */
    public boolean hasSales() {
        Cursor c = null;
        int result = 0;
        try {
            c = database.rawQuery("SELECT id from INVTRANS WHERE transtype = ? LIMIT 1", new String[] {"SALES"});
            result = c.getCount();
        } finally {
            if (c != null)
                c.close();
        }
        return result > 0;
    }

    /**
     * Appends the sale's lines, in line number order, to sales.getLines(), then reads its payment.
     * It appends rather than replaces, so it expects a Sales with no lines yet; calling it twice
     * repeats every line. Each line looks up its article, price list and any team members
     * separately.
     */
    public void loadLines(Sales sales) {
        Cursor c = null;
        try {
            c = database.rawQuery("SELECT * FROM SALESLINE WHERE sales_id = ? ORDER BY lineno",
                    new String[] {String.valueOf(sales.getId())});
            int rows = c.getCount();
            Log.v(getClass().getName(), rows + " row(s) retrieved");
            c.moveToFirst();
            for (int i=0; i<rows; i++) {
                Sales.Line sline = new Sales.Line();
                // Each line points back to its header, so code holding a line can reach the sale.
                sline.setHeader(sales);
                sline.setLineNo(c.getInt(c.getColumnIndexOrThrow("lineno")));
                int articleId = c.getInt(c.getColumnIndexOrThrow("article_id"));
                Article a = articleDao.findById(articleId);
                sline.setArticle(a);
                sline.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
                sline.setDiscTotal(c.getDouble(c.getColumnIndexOrThrow("disctotal")));
                sline.setPrice(c.getDouble(c.getColumnIndexOrThrow("price")));
                sline.setCost(c.getDouble(c.getColumnIndexOrThrow("cost")));
                sline.setDiscount(c.getDouble(c.getColumnIndexOrThrow("discount")));
                sline.setTax(c.getDouble(c.getColumnIndexOrThrow("tax")));
                sline.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
                sline.setNote(c.getString(c.getColumnIndexOrThrow("note")));
                sline.setPricetype(c.getInt(c.getColumnIndexOrThrow("pricetype")));
                // Team ids are checked for NULL first, so an empty slot stays unset instead of
                // triggering a user lookup.
                if (!c.isNull(c.getColumnIndexOrThrow("team1_id"))) {
                    int userId = c.getInt(c.getColumnIndexOrThrow("team1_id"));
                    User user = userDao.getUserById(userId, false);
                    sline.setTeam1(user);
                }
                if (!c.isNull(c.getColumnIndexOrThrow("team2_id"))) {
                    int userId = c.getInt(c.getColumnIndexOrThrow("team2_id"));
                    User user = userDao.getUserById(userId, false);
                    sline.setTeam2(user);
                }

                sline.setStage(c.getInt(c.getColumnIndexOrThrow("stage")));
                sline.setReturQty(c.getDouble(c.getColumnIndexOrThrow("returqty")));
                sline.setSalesRef(c.getString(c.getColumnIndexOrThrow("salesref")));
                sline.setLineRef(c.getInt(c.getColumnIndexOrThrow("lineref")));
                sline.setPriceList(priceListDao.findById(c.getLong(c.getColumnIndexOrThrow("pricelist_id"))));

                sline.setDiscountLineType(c.getString(c.getColumnIndexOrThrow("discountlinetype")));
                sline.setDiscountVersion(c.getLong(c.getColumnIndexOrThrow("discountversion")));
                sline.setDiscountAmountPoint(c.getDouble(c.getColumnIndexOrThrow("discount_amount_point")));

                sales.getLines().add(sline);
                c.moveToNext();
            }
        } finally {
            if (c != null)
                c.close();
        }

        // The cursor variable is reused; the first cursor was closed by the finally above before
        // this query runs.
        try {
            c = database.rawQuery("SELECT * FROM PAYMENT WHERE sales_id = ?", new String[] {String.valueOf(sales.getId())});
            // Only the first payment row is read. A sale without one keeps whatever payment it
            // already had, and the gap is only logged.
            if (c.getCount() > 0) {
                c.moveToFirst();
                Payment payment = new Payment();
                payment.setSales(sales);
                payment.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                payment.setCardno(c.getString(c.getColumnIndexOrThrow("cardno")));
                payment.setCardname(c.getString(c.getColumnIndexOrThrow("cardname")));
                payment.setType(c.getString(c.getColumnIndexOrThrow("type")));
                payment.setPaid(c.getDouble(c.getColumnIndexOrThrow("paid")));
                payment.setChanges(c.getDouble(c.getColumnIndexOrThrow("changes")));
                payment.setAmount(c.getDouble(c.getColumnIndexOrThrow("amount")));
                payment.setApproval(c.getString(c.getColumnIndexOrThrow("approval")));
                String docdate = c.getString(c.getColumnIndexOrThrow("duedate"));
                // duedate is optional. It is parsed with the date-only format only when present,
                // and a bad value is logged and left unset.
                if (docdate != null) {
                    try {
                        payment.setDueDate(dateFormat.parse(docdate));
                    } catch (ParseException e) {
                        Log.e(getClass().getName(), "error parsing payment duedate " + docdate);
                    }
                }
                payment.setStatus(c.getString(c.getColumnIndexOrThrow("status")));
                sales.setPayment(payment);

            } else {
                Log.e(getClass().getName(), "unable to retrieve payment for sales_id: " + sales.getId());
            }
        } finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * These setters wire in the collaborating DAOs after construction. The caller must set every
     * DAO a method uses before calling it, since none is checked for null.
     */
    public void setTransferDao(RoleDao transferDao) {
        this.transferDao = transferDao;
    }

    public void setArticleDao(ArticleDao articleDao) {
        this.articleDao = articleDao;
    }

    public void setIdentifierDao(IdentifierDao identifierDao) {
        this.identifierDao = identifierDao;
    }

    public void setCounterDao(CounterDao counterDao) {
        this.counterDao = counterDao;
    }

    public void setHoldDao(HoldDao holdDao) {
        this.holdDao = holdDao;
    }

    public void setInvTransDao(InvTransDao invTransDao) {
        this.invTransDao = invTransDao;
    }

    public void setInvBalanceDao(InvBalanceDao invBalanceDao) {
        this.invBalanceDao = invBalanceDao;
    }

    public void setPartnerDao(PartnerDao partnerDao) {
        this.partnerDao = partnerDao;
    }

    public void setTaxDao(CompanyLookup taxDao) {
        this.taxDao = taxDao;
    }

    public void setLoyaltyConfigDao(LoyaltyConfigDao loyaltyConfigDao) {
        this.loyaltyConfigDao = loyaltyConfigDao;
    }

    public void setOrderDao(SalesOrderDao orderDao) {
        this.orderDao = orderDao;
    }

    public void setUserDao(UserDao userDao) {
        this.userDao = userDao;
    }

    public void setPricingDao(SqliteStoreDao pricingDao) {
        this.pricingDao = pricingDao;
    }

    public void setPriceListDao(PriceListDao priceListDao) {
        this.priceListDao = priceListDao;
    }
}
