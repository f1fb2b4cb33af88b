/*
 * Reads and writes rows of the ARTICLE table in SQLite and maps them to Article objects, each with
 * its Category and an optional SpecialPrice. Every list and lookup query joins ARTICLE to CATEGORY
 * and left-joins a special-price table, then hands the cursor to readArticles or readArticle,
 * which share one column-to-field mapping. Set articles also load their component lines through
 * the injected ComponentLineDao, and saving resolves categories through the injected CategoryDao,
 * so both setters must be called before those paths run. Writes cover single inserts and updates,
 * batch quantity and cost updates inside one transaction, sync-time stamping, and generation of
 * five-digit item codes.
 */
package app.article;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.InvListingDTO;
import com.rallalin.ireappro.model.SpecialPrice;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.category.CategoryDao;
import app.db.component.ComponentLineDao;
import app.ui.SalesFilter;

public class ArticleDao {

    /**
     * Database handle supplied by the caller; every query and write in this class goes through it.
     */
    private SQLiteDatabase db;

    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * Formats the current local time for the synctime column, as in markSynced, insertWithSync and
     * new rows in saveAll.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Null until setCategoryDao is called; saveArticle and readArticle(String, String, String,
     * String, double) use it without a null check.
     */
    private CategoryDao categoryDao;

    /**
     * Null until setBomLoader is called; reading any row whose sets flag is non-zero calls it, so
     * it must be set before such rows are read.
     */
    private ComponentLineDao bomLoader;

    public ArticleDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Builds one filtered, paged query from optional parts. Placeholders are added to params in
     * the same order they appear in the SQL, with limit and offset always last to match the
     * trailing "limit ? offset ?". For example, keyword "ab" with category "Food" binds "%ab%",
     * "%ab%", "Food", then limit and offset. A null or unrecognised orderBy leaves the result
     * without an ORDER BY.
     */
    private List<Article> queryArticles(String category, boolean includeDeleted, boolean includeUnsellable, String orderBy, int limit, int offset, String keyword, boolean filterLowStock, double maxQty, boolean whs) {
        List<Article> records = new ArrayList<>();
        Cursor c = null;
        try {
            List<String> params = new ArrayList<>();
            // build query string
            String order = "";
            // Both sort orders put rows with deleted = 0 first, then sort by the chosen column; an
            // empty string sorts by item code.
            if (orderBy != null) {
                if ("itemcode".equalsIgnoreCase(orderBy) || "".equals(orderBy)) {
                    order = " ORDER BY t1.deleted ASC, t1.itemcode ASC ";
                } else if ("description".equalsIgnoreCase(orderBy)) {
                    order = " ORDER BY t1.deleted ASC, t1.description ASC";
                }
            }
            // A condition that is always true, so every later filter can be appended with a
            // leading AND.
            String cond = "(1=1) ";
            // The keyword is matched as a substring of either item code or description; a blank or
            // whitespace-only keyword adds no filter.
            if (keyword != null && !keyword.trim().isEmpty()) {
                cond += " and (t1.itemcode like ? or t1.description like ?) ";
                params.add("%" + keyword + "%");
                params.add("%" + keyword + "%");
            }
            if (category != null && !category.isEmpty()) {
                cond += "AND t2.name = ? ";
                params.add(category);
            }
            // filter deleted item
            if (!includeDeleted) {
                cond += "AND t1.deleted = 0 ";
            }
            // also filter out unsellable item
            if (!includeUnsellable) {
                cond += "AND t1.unsellable = 0 ";
            }
            // filter below the given quantity
            if (filterLowStock) {
                // Strict less-than, so an article whose quantity equals maxQty is excluded.
                cond += "AND t1.quantity < ? ";
                params.add(String.valueOf(maxQty));
            }
            // Offset is a row count, not a page number: the findArticles overloads pass their page
            // argument here unchanged.
            params.add(String.valueOf(limit));
            params.add(String.valueOf(offset));

            String[] paramsArray = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                paramsArray[i] = params.get(i);
            }

            // With whs the special prices come from SPECIALPRICE_WHS instead of SPECIALPRICE.
            // Being a LEFT JOIN, articles without a special-price row still appear, with null sp*
            // columns.
            String tspJoin = "LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) ";
            if (whs) {
                tspJoin = "LEFT JOIN SPECIALPRICE_WHS t3 ON (t3.article_id = t1.id) ";
            }

            // The sp* aliases are the column names the read methods look for when building the
            // SpecialPrice.
            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) " + tspJoin
                    + "WHERE " + cond + order + " limit ? offset ?", paramsArray);
            records.addAll(readArticles(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return records;
    }

    /**
     * Maps only the first row of the cursor and returns null when the cursor is empty. The caller
     * keeps ownership of the cursor and closes it.
     */
    private Article readArticle(Cursor c) {
        Article article = null;
        if(c.getCount() > 0) {
            c.moveToFirst();
            article = new Article();
            article.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            article.setItemCode(c.getString(c.getColumnIndexOrThrow("itemcode")));
            article.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
            article.setCurrency(c.getString(c.getColumnIndexOrThrow("currency")));
            article.setNormalPrice(c.getDouble(c.getColumnIndexOrThrow("normalprice")));
            article.setPromoPrice(c.getDouble(c.getColumnIndexOrThrow("promoprice")));
            article.setWholesalePrice(c.getDouble(c.getColumnIndexOrThrow("wholesaleprice")));
            article.setWholesalePromoPrice(c.getDouble(c.getColumnIndexOrThrow("wholesalepromoprice")));
            article.setCost(c.getDouble(c.getColumnIndexOrThrow("cost")));
            article.setNote(c.getString(c.getColumnIndexOrThrow("note")));
            article.setTax(c.getDouble(c.getColumnIndexOrThrow("tax")));
            // Any non-zero value in an integer flag column counts as true, here and in the flag
            // columns below.
            if (c.getInt(c.getColumnIndexOrThrow("deleted")) != 0) {
                article.setDeleted(true);
            }else{
                article.setDeleted(false);
            }
            Category cat = new Category();
            cat.setId(c.getInt(c.getColumnIndexOrThrow("category_id")));
            cat.setName(c.getString(c.getColumnIndexOrThrow("name")));
            article.setCategory(cat);
            article.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
            article.setUom(c.getString(c.getColumnIndexOrThrow("uom")));
            if (c.getInt(c.getColumnIndexOrThrow("nonstock")) == 0){
                article.setNonStock(false);
            }else{
                article.setNonStock(true);
            }
            if (c.getInt(c.getColumnIndexOrThrow("sets")) == 0) {
                article.setSets(false);
            } else {
                article.setSets(true);
                // Component lines are loaded only for set articles, after the id has been set on
                // the article passed to the loader.
                article.setBom(bomLoader.findComponentLinesByParent(article));
            }
            if (c.getInt(c.getColumnIndexOrThrow("unsellable")) == 0){
                article.setUnsellable(false);
            }else{
                article.setUnsellable(true);
            }
            if (c.getInt(c.getColumnIndexOrThrow("opensellingprice")) == 0){
                article.setOpenSellingPrice(false);
            }else{
                article.setOpenSellingPrice(true);
            }
            article.setMinStock(c.getDouble(c.getColumnIndexOrThrow("minstock")));
            // A null spnormal means the left join found no special-price row, so no SpecialPrice
            // is attached and getSpecialPrice stays unset.
            if(!c.isNull(c.getColumnIndexOrThrow("spnormal"))){
                SpecialPrice sp = new SpecialPrice();
                sp.setArticle(article);
                sp.setNormalPrice(c.getDouble(c.getColumnIndexOrThrow("spnormal")));
                sp.setPromoPrice(c.getDouble(c.getColumnIndexOrThrow("sppromo")));
                sp.setWholesalePrice(c.getDouble(c.getColumnIndexOrThrow("spwholesale")));
                sp.setWholesalePromoPrice(c.getDouble(c.getColumnIndexOrThrow("spwholesalepromo")));
                if (c.getInt(c.getColumnIndexOrThrow("spdeleted")) == 0) {
                    sp.setDeleted(false);
                } else {
                    sp.setDeleted(true);
                }
                article.setSpecialPrice(sp);
            }
        }
        return article;
    }

    /**
     * Same column mapping as readArticle, applied to every row in cursor order. Each joined row
     * becomes one Article. The method closes the cursor before returning, so callers must not read
     * from it afterwards. An empty cursor gives an empty list.
     */
    private List<Article> readArticles(Cursor c) {
        List<Article> articles = new ArrayList<>();
        int count = c.getCount();
        c.moveToFirst();
        for(int i = 0; i < count; i++){
            Article article = new Article();
            article.setId(c.getInt(c.getColumnIndexOrThrow("id")));
            article.setItemCode(c.getString(c.getColumnIndexOrThrow("itemcode")));
            article.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
            article.setCurrency(c.getString(c.getColumnIndexOrThrow("currency")));
            article.setNormalPrice(c.getDouble(c.getColumnIndexOrThrow("normalprice")));
            article.setPromoPrice(c.getDouble(c.getColumnIndexOrThrow("promoprice")));
            article.setWholesalePrice(c.getDouble(c.getColumnIndexOrThrow("wholesaleprice")));
            article.setWholesalePromoPrice(c.getDouble(c.getColumnIndexOrThrow("wholesalepromoprice")));
            article.setCost(c.getDouble(c.getColumnIndexOrThrow("cost")));
            article.setNote(c.getString(c.getColumnIndexOrThrow("note")));
            article.setTax(c.getDouble(c.getColumnIndexOrThrow("tax")));
            if (c.getInt(c.getColumnIndexOrThrow("deleted")) != 0) {
                article.setDeleted(true);
            }else{
                article.setDeleted(false);
            }
            Category cat = new Category();
            cat.setId(c.getInt(c.getColumnIndexOrThrow("category_id")));
            cat.setName(c.getString(c.getColumnIndexOrThrow("name")));
            article.setCategory(cat);
            article.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));
            article.setUom(c.getString(c.getColumnIndexOrThrow("uom")));
            if (c.getInt(c.getColumnIndexOrThrow("nonstock")) == 0){
                article.setNonStock(false);
            }else{
                article.setNonStock(true);
            }
            if (c.getInt(c.getColumnIndexOrThrow("sets")) == 0) {
                article.setSets(false);
            } else {
                article.setSets(true);
                article.setBom(bomLoader.findComponentLinesByParent(article));
            }
            if (c.getInt(c.getColumnIndexOrThrow("unsellable")) == 0){
                article.setUnsellable(false);
            }else{
                article.setUnsellable(true);
            }
            if (c.getInt(c.getColumnIndexOrThrow("opensellingprice")) == 0){
                article.setOpenSellingPrice(false);
            }else{
                article.setOpenSellingPrice(true);
            }
            article.setMinStock(c.getDouble(c.getColumnIndexOrThrow("minstock")));
            if(!c.isNull(c.getColumnIndexOrThrow("spnormal"))){
                SpecialPrice sp = new SpecialPrice();
                sp.setArticle(article);
                sp.setNormalPrice(c.getDouble(c.getColumnIndexOrThrow("spnormal")));
                sp.setPromoPrice(c.getDouble(c.getColumnIndexOrThrow("sppromo")));
                sp.setWholesalePrice(c.getDouble(c.getColumnIndexOrThrow("spwholesale")));
                sp.setWholesalePromoPrice(c.getDouble(c.getColumnIndexOrThrow("spwholesalepromo")));
                if (c.getInt(c.getColumnIndexOrThrow("spdeleted")) == 0) {
                    sp.setDeleted(false);
                } else {
                    sp.setDeleted(true);
                }
                article.setSpecialPrice(sp);
            }
            articles.add(article);
            c.moveToNext();
        }
        c.close();
        return articles;
    }

    /**
     * Writes quantity, and cost unless the costing method is "Standard", for each listing whose
     * article id already exists; unknown ids are skipped. All updates share one transaction: an
     * exception is logged and swallowed, and because setTransactionSuccessful is then never
     * reached, every update from this call is rolled back.
     */
    public void updateQuantities(List<InvListingDTO> listings) {
        db.beginTransaction();
        try {
            for (InvListingDTO listing : listings) {
                Cursor c = db.rawQuery("SELECT 1 FROM ARTICLE WHERE id = ? ",
                        new String[]{String.valueOf(listing.getArticleId())});
                // moveToFirst returns true only when the lookup returned a row, which is used as
                // the existence test.
                boolean exist = c.moveToFirst();
                c.close();

                if (exist) { // update
                    ContentValues values = new ContentValues();
                    values.put("quantity", listing.getQuantity());
                    if(!"Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                        values.put("cost", listing.getCost());
                    }
                    db.update("ARTICLE", values, "id=?", new String[]{
                            String.valueOf(listing.getArticleId())
                    });
                }
            }
            db.setTransactionSuccessful();
        }catch(Exception e) {
            Log.e(getClass().getName(), "Error during transaction", e);
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Stamps the row with the current local time, such as "2024-01-31 14:05:09" in the
     * dateTimeFormat pattern. Zero affected rows, for an unsaved or missing id, is only logged.
     */
    public void markSynced(Article article) {
        ContentValues values = new ContentValues();
        values.put("synctime", dateTimeFormat.format(new Date()));
        int rowAffected = db.update("ARTICLE", values, "id=?", new String[]{String.valueOf(article.getId())});
        Log.v(getClass().getName(), "num of row affected: "+rowAffected);
    }

    /**
     * Returns all matching articles ordered by item code, with no paging. filterNonStock true
     * keeps only rows with nonstock = 0. includeDeleted false drops rows with deleted = 0 not set.
     */
    public List<Article> findArticles(boolean filterNonStock, boolean includeDeleted) {
        List<Article> articles = new ArrayList<>();
        Cursor c = null;
        try {
            String cond = "(1=1) ";
            if(filterNonStock){
                cond += "AND t1.nonstock = 0 ";
            }

            if(!includeDeleted){
                cond += "AND t1.deleted = 0 ";
            }

            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN specialprice t3 ON (t3.article_id = t1.id) WHERE " + cond + "ORDER BY t1.itemcode", null);
            articles.addAll(readArticles(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return articles;
    }

    /**
     * Returns articles whose quantity is strictly below minimum, so quantity 5 with minimum 5 is
     * not listed. The nonstock and deleted filters work as in findArticles.
     */
    public List<Article> findLowStock(double minimum, boolean filterNonStock, boolean includeDeleted) {
        List<Article> articles = new ArrayList<>();
        Cursor c = null;
        try {
            String cond = " t1.quantity < ?";
            if(filterNonStock){
                cond += " AND t1.nonstock = 0 ";
            }

            if(!includeDeleted){
                cond += "AND t1.deleted = 0 ";
            }

            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) WHERE " + cond + "ORDER BY t1.itemcode",
                    new String[]{String.valueOf(minimum)});
            articles.addAll(readArticles(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return articles;
    }

    public List<Article> findByCategoryName(String category, boolean filterNonStock, boolean includeDeleted) {
        List<Article> articles = new ArrayList<>();
        Cursor c = null;
        try {
            // Category match is exact equality on the category name.
            String cond = " t2.name = ? ";
            if(filterNonStock){
                cond += "AND t1.nonstock = 0 ";
            }

            if(!includeDeleted){
                cond += "AND t1.deleted = 0 ";
            }

            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN specialprice t3 ON (t3.article_id = t1.id) WHERE " + cond + " ORDER BY t1.itemcode",
                    new String[]{category});
            articles.addAll(readArticles(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return articles;
    }

    /**
     * Combines the exact category-name match with a strict quantity bound; the two placeholders
     * are bound in the order category, then maxQty.
     */
    public List<Article> findByCategoryNameBelowQuantity(String category, double maxQty, boolean filterNonStock, boolean includeDeleted) {
        List<Article> articles = new ArrayList<>();
        Cursor c = null;
        try {
            String cond = " t2.name = ? and t1.quantity < ? ";
            if(filterNonStock){
                cond += "AND t1.nonstock = 0 ";
            }

            if(!includeDeleted){
                cond += "AND t1.deleted = 0 ";
            }

            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) WHERE " + cond + " ORDER BY t1.itemcode",
                    new String[]{category, String.valueOf(maxQty)});
            articles.addAll(readArticles(c));
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return articles;
    }

    /**
     * Returns the article with this id, or null when none exists.
     */
    public Article findById(int articleId) {
        Article article = null;
        Log.v(getClass().getName(), "find article by id: "+articleId);
        Cursor c = null;
        try{
            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) WHERE t1.id = ? ORDER BY t1.itemcode",
                    new String[]{String.valueOf(articleId)});
            article = readArticle(c);
        }finally{
            if(c != null) c.close();
        }
        return article;
    }

    /**
     * Returns the first article, by item code order, whose item code equals itemCode, or null when
     * none matches.
     */
    public Article findByItemCode(String itemCode) {
        Article article = null;
        Log.v(getClass().getName(), "find article by itemcode: "+itemCode);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) WHERE t1.itemcode = ? ORDER BY t1.itemcode",
                    new String[]{itemCode});
            article = readArticle(c);

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return article;
    }

    /**
     * Description match ignores case through SQLite's NOCASE collation, which folds only ASCII
     * letters. If several rows match, the one with the lowest item code is returned.
     */
    public Article findByDescription(String description) {
        Article article = null;
        Log.v(getClass().getName(), "find article by name: "+description);
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT t1.*, t2.id as category_id, t2.name, t3.normalprice as spnormal, t3.promoprice as sppromo, t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, t3.deleted as spdeleted FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) WHERE t1.description = ? COLLATE NOCASE ORDER BY t1.itemcode",
                    new String[]{description});
            article = readArticle(c);

        } finally {
            if (c != null) {
                c.close();
            }
        }
        return article;
    }

    /**
     * Proposes an unused five-digit item code. Counting starts at the current number of ARTICLE
     * rows plus one, and each candidate is checked against existing item codes until a free one is
     * found. For example, with 41 rows and "00042" already taken, it returns "00043".
     */
    public String nextItemCode() {
        Cursor c = null;
        int lastItemCode = 0;
        try {
            c = db.rawQuery("SELECT count(*) as num FROM ARTICLE", null);
            if(c.getCount() > 0) {
                c.moveToFirst();
                lastItemCode = c.getInt(c.getColumnIndexOrThrow("num"));
            }
        }finally{
           if(c != null) c.close();
        }

        lastItemCode++;
        c.close();

        // Fixed five integer digits with no grouping zero-pads small values, so 7 becomes "00007".
        // Values of 100000 or more keep only their low five digits.
        NumberFormat nf = NumberFormat.getIntegerInstance();
        nf.setMaximumIntegerDigits(5);
        nf.setMinimumIntegerDigits(5);
        nf.setMaximumFractionDigits(0);
        nf.setMinimumFractionDigits(0);
        nf.setGroupingUsed(false);

        // start after the article count and skip codes that are already taken
        int rowCount = 0;
        // No upper bound: the loop ends only when a candidate with no matching row is found.
        for(int i = lastItemCode; ; i++) {
            String code = nf.format(i);
            try {
                c = db.rawQuery("SELECT id FROM ARTICLE WHERE itemcode = ?", new String[]{code});
                rowCount = c.getCount();
            }finally{
                if(c != null) c.close();
            }

            if(rowCount <= 0) {
                c.close();
                return code;
            }
            c.close();
        }
    }

    /**
     * Sums every INVTRANS quantity for the article, so receipts and issues net out according to
     * their signs. An aggregate query always returns one row, so the count check guards the read
     * only formally.
     */
    public double getStockBalance(int articleId) {
        double balance = 0d;
        Cursor c = null;
        try {
            String query = "select sum(quantity) as quantity from INVTRANS where article_id = ?";
            String[] param = new String[] { String.valueOf(articleId) };
            c = db.rawQuery(query, param);

            int rows = c.getCount();
            if(rows > 0) {
                c.moveToFirst();
                balance = c.getDouble(c.getColumnIndexOrThrow("quantity"));
            }
        }finally{
            if(c != null) c.close();
        }
        c.close();
        return balance;
    }

    /**
     * Returns the cost from the RECEIPT transaction with the highest id for this article, or 0
     * when the article has none.
     */
    public double getLastReceiptCost(int articleId) {
        double cost = 0d;
        Cursor c = null;
        try {
            String query = "select cost from INVTRANS where transtype = 'RECEIPT' and article_id = ? order by id desc limit 1";
            String[] param = new String[] { String.valueOf(articleId) };
            c = db.rawQuery(query, param);

            int rows = c.getCount();
            if(rows > 0) {
                c.moveToFirst();
                cost = c.getDouble(c.getColumnIndexOrThrow("cost"));
            }
        }finally{
            if(c != null) c.close();
        }
        c.close();
        return cost;
    }

    /**
     * Lists stock articles whose stored quantity differs from the sum of their INVTRANS
     * quantities. Articles without transactions count as balance 0, so quantity 3 with no
     * transactions is listed. For quantity 10 with transactions +12 and -3, the balance is 9 and
     * the article is listed. Non-stock, deleted and set articles are skipped.
     */
    public List<Article> findMismatchedBalances() {
        List<Article> articles = new ArrayList<>();
        Cursor c = null;
        try {
            String query = "select a.id, a.itemcode, a.description, a.quantity, coalesce(t2.balance, 0) as bal "
                + "from ARTICLE a left join (select article_id, sum(quantity) as balance from INVTRANS group by article_id) t2 on (a.id = t2.article_id) "
                + "where a.quantity <> bal and a.nonstock = 0 and a.deleted = 0 and a.sets = 0 ";
            c = db.rawQuery(query, null);

            int rows = c.getCount();
            c.moveToFirst();
            for (int i = 0; i < rows; i++) {
                // Only id, item code, description and stored quantity are filled in; category,
                // prices and the computed balance are not read back.
                Article article = new Article();
                article.setId(c.getInt(c.getColumnIndexOrThrow("id")));
                article.setItemCode(c.getString(c.getColumnIndexOrThrow("itemcode")));
                article.setDescription(c.getString(c.getColumnIndexOrThrow("description")));
                article.setQuantity(c.getDouble(c.getColumnIndexOrThrow("quantity")));

                articles.add(article);
                c.moveToNext();
            }
        }finally{
            if(c != null) c.close();
        }
        c.close();
        return articles;
    }

    /**
     * Inserts the article's column values and writes the new row id back into the article. A
     * non-zero id is inserted explicitly; otherwise SQLite assigns one. SQLiteDatabase.insert
     * returns -1 on failure, and that value then becomes the article's id.
     */
    public void insert(Article article) {
        ContentValues values = article.getValue();
        // set values for specific insert
        if(article.getId() != 0){
            values.put("id", article.getId());
        }

        long lastId = db.insert("ARTICLE", null, values);
        article.setId((int)lastId);
    }

    /**
     * Resolves the category by name first. A missing category is saved from the article's own
     * Category object; an existing one replaces it, so the article carries the stored category. An
     * id of 0 then means a new article: it gets a generated item code when its own is null or
     * empty, and is inserted. Any other id is updated.
     */
    public void saveArticle(Article article){
        Category category = categoryDao.findByName(article.getCategory().getName());
        if(category == null){
            category = article.getCategory();
            categoryDao.save(category);
        }else{
            article.setCategory(category);
        }

        if(article.getId() == 0) { // insert new
            // generate new itemcode if itemcode is empty
            if(article.getItemCode() == null || article.getItemCode().isEmpty()) {
                article.setItemCode(nextItemCode());
            }

            insert(article);
        }else{
            update(article);
        }
    }

    /**
     * Same insert as insert(Article), but also stamps synctime and runs in its own transaction. An
     * exception is logged and swallowed, leaving the article's id unchanged and the row
     * uninserted.
     */
    public void insertWithSync(Article article){
        try{
            // begin transaction
            db.beginTransaction();

            ContentValues values = article.getValue();

            // set values for specific insert
            if(article.getId() != 0){
                values.put("id", article.getId());
            }

            values.put("synctime", dateTimeFormat.format(new Date()));
            long lastId = db.insert("ARTICLE", null, values);
            article.setId((int)lastId);

            db.setTransactionSuccessful();
        }catch(Exception e){
            Log.e(getClass().getName(), "Error during transaction", e);
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Upserts a batch in one transaction, using the id to decide between update and insert.
     */
    public void saveAll(List<Article> articles) {
        db.beginTransaction();
        try {
            for (Article article : articles) {
                Cursor c = db.rawQuery("SELECT 1 FROM ARTICLE WHERE id = ? ",
                        new String[]{String.valueOf(article.getId())});
                boolean exist = c.moveToFirst();
                c.close();

                if (exist) { // update
                    ContentValues values = new ContentValues();
                    // For existing rows only cost is ever written: always under the "Standard"
                    // costing method, otherwise only for non-stock articles. When neither applies,
                    // the row is left untouched.
                    if("Standard".equals(SalesFilter.getInstance().getCostingMethod())){
                        values.put("cost", article.getCost());
                    }else if(article.isNonStock()){
                        values.put("cost", article.getCost());
                    }

                    if (values.size() > 0) {
                        db.update("ARTICLE", values, "id=?",
                                new String[]{String.valueOf(article.getId())});
                    }
                } else { // insert
                    // New rows have their item code trimmed before insert. A null item code throws
                    // here, which lands in the catch below.
                    article.setItemCode(article.getItemCode().trim());

                    ContentValues values2 = article.getValue();
                    // set values for specific insert
                    if (article.getId() != 0) {
                        values2.put("id", article.getId());
                    }

                    // set synctime
                    values2.put("synctime", dateTimeFormat.format(new Date()));

                    db.insert("ARTICLE", null, values2);
                }
            }

            db.setTransactionSuccessful();
        }catch(Exception e){
            // Any exception rolls back the whole list, including rows already updated or inserted
            // in this call, and is rethrown unchecked.
            Log.e(getClass().getName(), "Error during transaction", e);
            throw new RuntimeException(e);
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Checks for at least one ARTICLE row without counting the whole table.
     */
    public boolean hasArticles() {
        boolean has = false;
        Cursor c = null;
        try{
            c = db.rawQuery("SELECT id from ARTICLE LIMIT 1", null);
            if(c.getCount() > 0){
                has = true;
            }
        } finally{
            if(c != null) c.close();
        }
        return has;
    }

    /**
     * Builds an Article from loose field values without writing anything. An empty code looks the
     * article up by description; any other code looks it up by item code. A missing category name
     * yields a new, unsaved Category holding only the name.
     */
    public Article readArticle(String category, String code, String name, String currency, double price) {
        Category cat = categoryDao.findByName(category);

        Article article = null;
        if("".equals(code)) {
            article = findByDescription(name);
        }else{
            article = findByItemCode(code);
        }

        // No match: a fresh article carries the given name, code, price and currency.
        if(article == null) {
            article = new Article();
            article.setDescription(name);
            article.setItemCode(code);
            if(cat == null) {
                cat = new Category();
                cat.setName(category);
                article.setCategory(cat);
            }else {
                article.setCategory(cat);
            }
            article.setNormalPrice(price);
            article.setCurrency(currency);
        }else {
            if(cat == null) {
                cat = new Category();
                cat.setName(category);
                article.setCategory(cat);
            }else {
                article.setCategory(cat);
            }
            // Description is overwritten only when the match was made by item code; a match by
            // description keeps its stored text.
            if(code != null && !code.isEmpty()) {
                article.setDescription(name);
            }
            article.setNormalPrice(price);
        }
        return article;
    }

    /**
     * Sets synctime to NULL for the article's row, the reverse of markSynced.
     */
    public void clearSyncTime(Article article) {
        ContentValues values = new ContentValues();
        values.putNull("synctime");
        int rowAffected = db.update("ARTICLE", values, "id=?", new String[]{String.valueOf(article.getId())});
        Log.v(getClass().getName(), "num of row affected: "+rowAffected);
    }

    /**
     * Overwrites every column from article.getValue() on the row with the article's id. An
     * exception is logged and swallowed, so the caller is not told the update failed.
     */
    public void update(Article article) {
         try{
            // begin transaction
            db.beginTransaction();

            ContentValues values = article.getValue();

            db.update("ARTICLE", values, "id=?", new String[]{String.valueOf(article.getId())});

            db.setTransactionSuccessful();
        }catch(Exception e){
            Log.e(getClass().getName(), "Error during transaction", e);
        }finally{
            db.endTransaction();
        }
    }

    /**
     * Paged search over the normal special-price table with no low-stock filter; rows becomes the
     * SQL limit and page the SQL offset.
     */
    public List<Article> findArticles(String category, boolean includeDeleted, boolean includeUnsellable, String sort, int rows, int page, String keyword) {
        return queryArticles(category, includeDeleted, includeUnsellable, sort, rows, page, keyword, false, 0, false);
    }

    /**
     * Same as the previous overload, but whs true reads special prices from SPECIALPRICE_WHS.
     */
    public List<Article> findArticles(String category, boolean includeDeleted, boolean includeUnsellable, String sort, int rows, int page, String keyword, boolean whs) {
        return queryArticles(category, includeDeleted, includeUnsellable, sort, rows, page, keyword, false, 0, whs);
    }

    /**
     * Must be called before saveArticle or readArticle(String, String, String, String, double).
     */
    public void setCategoryDao(CategoryDao categoryDao) {
        this.categoryDao = categoryDao;
    }

    /**
     * Must be called before any read that can return a set article.
     */
    public void setBomLoader(ComponentLineDao bomLoader) {
        this.bomLoader = bomLoader;
    }
}
