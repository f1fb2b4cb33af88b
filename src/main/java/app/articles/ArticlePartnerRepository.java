/*
 * Loads articles from a SQLite database, together with the prices that apply to one partner, and
 * returns them as ArticlePartner objects. Every query joins ARTICLE to its CATEGORY, left-joins a
 * special price table, and left-joins the active ZALRIRO lines of the price list assigned to the
 * given partner, so the partner id is always the first bound argument. The list methods all go
 * through queryArticlePartners, which adds filters, sorting and paging, while the single-article
 * lookups run a fixed query. Both kinds hand their cursor to a row reader that builds the Article,
 * its Category, an optional SpecialPrice and an optional PriceListDetail. Reading an article
 * flagged as a set asks the component line loader for its parts, so setBomLoader has to run before
 * any query that can return such an article.
 */
package app.articles;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.db.component.ComponentLineDao;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.SpecialPrice;
import app.category.CategoryDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ArticlePartnerRepository {
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Supplied by the constructor; every query runs through it, and this class never opens or
     * closes it.
     */
    private SQLiteDatabase database;

    private CategoryDao partnerLoader;
    /**
     * Stays null until setBomLoader is called; both row readers dereference it for each row whose
     * sets column is non-zero, so a set article read without it throws a NullPointerException.
     */
    private ComponentLineDao bomLoader;

    public ArticlePartnerRepository(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Builds one SELECT whose bound arguments must follow the order of their placeholders in the
     * final text: the partner id of the price list subquery, then the two keyword patterns, then
     * the category name, then limit and offset. Passing wholesale as true takes special prices
     * from SPECIALPRICE_WHS instead of SPECIALPRICE, under the same column aliases, so the row
     * reader needs no change. Deleted and unsellable articles are dropped unless the matching flag
     * is true.
     */
    private List<ArticlePartner> queryArticlePartners(int partnerId, String categoryName,
                                                      boolean includeDeleted,
                                                      boolean includeUnsellable,
                                                      String sort,
                                                      int limit,
                                                      int offset,
                                                      String keyword,
                                                      boolean wholesale) {
        // Starts as null so the finally block can tell whether rawQuery got far enough to return a
        // cursor.
        Cursor cursor = null;
        List<ArticlePartner> articles = new ArrayList<>();
        try {
            String sql = "SELECT t1.*," +
                    " t2.id as category_id, t2.name, " +
                    "t3.normalprice as spnormal, t3.promoprice as sppromo, " +
                    "t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo, " +
                    "p4.id as pld_id, p4.normal_price as pld_normal_price, t3.deleted as spdeleted" +
                    " FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id) " +
                    (wholesale ?
                            "LEFT JOIN SPECIALPRICE_WHS t3 ON (t3.article_id = t1.id) "
                            : "LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id) ")
                    + "LEFT JOIN (SELECT p2.* FROM ZALRIRO p2" +
                    " JOIN PRICELIST p1 on p1.id = p2.header_id" +
                    " JOIN PARTNER p3 on p1.id = p3.pricelist_id" +
                    " WHERE p3.id = ? and p2.deleted = 0) p4 on p4.article_id = t1.id" +
                    " WHERE ";

            List<String> params = new ArrayList<>();
            // The always-true seed lets every optional filter below start with AND without
            // tracking whether it is the first condition.
            String where = "(1=1) ";
            String orderBy = "";

            // binds the partner id of the price list subquery
            params.add(String.valueOf(partnerId));

            // A null sort or any unrecognised value leaves orderBy empty, so SQLite returns rows
            // in no guaranteed order. An empty string falls back to item code, and matching
            // ignores case, so "DESCRIPTION" sorts by description.
            if (sort != null) {
                if ("itemcode".equalsIgnoreCase(sort) || "".equals(sort)) {
                    orderBy = " ORDER BY t1.itemcode ";
                } else if ("description".equalsIgnoreCase(sort)) {
                    orderBy = " ORDER BY t1.description ";
                }
            }

            // A keyword made only of whitespace adds no filter. Otherwise it is bound untrimmed
            // between percent signs, so "ab" becomes "%ab%" and matches any item code or
            // description containing ab. The pattern is added twice because the clause has two
            // placeholders.
            if (keyword != null && !keyword.trim().isEmpty()) {
                where += " and (t1.itemcode like ? or t1.description like ?) ";
                params.add("%" + keyword + "%");
                params.add("%" + keyword + "%");
            }

            // Exact match on the category name; a null or empty name keeps all categories.
            if(categoryName != null && !categoryName.isEmpty()){
                where += "AND t2.name = ? ";
                params.add(categoryName);
            }

            if (!includeDeleted) {
                where += "AND t1.deleted = 0 ";
            }

            if (!includeUnsellable) {
                where += "AND t1.unsellable = 0 ";
            }

            // Added last because "limit ? offset ?" is appended after every WHERE condition. For
            // example, limit 20 with offset 40 returns rows 41 to 60, the third page of twenty.
            params.add(String.valueOf(limit));
            params.add(String.valueOf(offset));

            String[] selectionArgs = new String[params.size()];
            for (int i = 0; i < params.size(); i++) {
                selectionArgs[i] = params.get(i);
            }


            // Clause order is fixed by SQL grammar: the WHERE conditions, then ORDER BY, then
            // LIMIT and OFFSET.
            String fullSQL = sql + where + orderBy + " limit ? offset ?";

            cursor = database.rawQuery(fullSQL, selectionArgs);


            articles.addAll(readArticlePartners(cursor));
        } finally {
            // Runs even when rawQuery or the row reader throws, so the cursor is released on every
            // path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return articles;
    }

    /**
     * Maps only the first row of the cursor and ignores any later rows. It returns null when the
     * cursor is empty, which is how the single-article lookups report that nothing matched. It
     * leaves the cursor open, and its callers close it in their finally blocks.
     */
    private ArticlePartner readArticlePartner(Cursor cursor) {
        int count = cursor.getCount();
        ArticlePartner articlePartner = null;
        if(count > 0) {
            cursor.moveToFirst();

            articlePartner = new ArticlePartner();

            Article article = new Article();
            // getColumnIndexOrThrow throws IllegalArgumentException for a column the query did not
            // select. The t1.* part of the SELECT supplies these article columns, and the aliases
            // supply the price columns read further down.
            article.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
            article.setItemCode(cursor.getString(cursor.getColumnIndexOrThrow("itemcode")));
            article.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
            article.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
            article.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("normalprice")));
            article.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("promoprice")));
            article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesaleprice")));
            article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesalepromoprice")));
            article.setCost(cursor.getDouble(cursor.getColumnIndexOrThrow("cost")));
            article.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
            article.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));

            // Flags are stored as integers, and any non-zero value counts as true.
            int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
            if(deleted!=0){
                article.setDeleted(true);
            }else{
                article.setDeleted(false);
            }
            Category cat = new Category();
            // The result holds two category_id columns, one from t1.* and one from the t2.id
            // alias. The join condition makes them equal, so whichever one the lookup finds gives
            // the same value.
            cat.setId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
            cat.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            article.setCategory(cat);

            article.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
            article.setUom(cursor.getString(cursor.getColumnIndexOrThrow("uom")));

            if(cursor.getInt(cursor.getColumnIndexOrThrow("nonstock")) == 0){
                article.setNonStock(false);
            }else{
                article.setNonStock(true);
            }

            if(cursor.getInt(cursor.getColumnIndexOrThrow("sets")) == 0){
                article.setSets(false);
            }else{
                article.setSets(true);
                // Issues a further lookup for each set article. It runs after the id and item code
                // are filled in, so the article passed to the loader already carries them.
                article.setBom(bomLoader.findComponentLinesByParent(article));
            }

            if(cursor.getInt(cursor.getColumnIndexOrThrow("unsellable")) == 0){
                article.setUnsellable(false);
            }else{
                article.setUnsellable(true);
            }

            if(cursor.getInt(cursor.getColumnIndexOrThrow("opensellingprice")) == 0){
                article.setOpenSellingPrice(false);
            }else{
                article.setOpenSellingPrice(true);
            }

            // When the LEFT JOIN finds no special price row, every t3 column is null, so a null
            // spnormal means no SpecialPrice is attached. A row whose normal price is null is
            // treated the same way.
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("spnormal"))) {
                SpecialPrice sp = new SpecialPrice();
                sp.setArticle(article);
                sp.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spnormal")));
                sp.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("sppromo")));
                sp.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spwholesale")));
                sp.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spwholesalepromo")));

                // A deleted special price is still attached, with only its flag set, so callers
                // must check isDeleted themselves.
                int spdeleted = cursor.getInt(cursor.getColumnIndexOrThrow("spdeleted"));
                if(spdeleted==0){
                    sp.setDeleted(false);
                }else{
                    sp.setDeleted(true);
                }
                article.setSpecialPrice(sp);
            }


            // Stays null when the partner has no price list, or when that list has no line for
            // this article with deleted = 0, because the subquery only keeps those lines.
            PriceListDetail plDetail = null;
            if (!cursor.isNull(cursor.getColumnIndexOrThrow("pld_id"))) {
                plDetail = new PriceListDetail();
                plDetail.setId(cursor.getLong(cursor.getColumnIndexOrThrow("pld_id")));
                plDetail.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("pld_normal_price")));
            }


            articlePartner.setArticle(article);
            articlePartner.setPriceListDetail(plDetail);
        }

        return articlePartner;
    }

    /**
     * Maps every row with the same column rules as readArticlePartner and returns them in cursor
     * order. On an empty cursor, moveToFirst fails and the loop body never runs, so an empty list
     * comes back. If the joins yield several rows for one article, each row becomes its own entry.
     */
    private List<ArticlePartner> readArticlePartners(Cursor cursor) {
        List<ArticlePartner> articlePartners = new ArrayList<>();
        int count = cursor.getCount();
            int index = 0;
            cursor.moveToFirst();
            // The counter, not the return value of moveToNext, bounds the loop, so exactly
            // getCount rows are read.
            while (index < count) {
                ArticlePartner articlePartner = new ArticlePartner();

                Article article = new Article();
                article.setId(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
                article.setItemCode(cursor.getString(cursor.getColumnIndexOrThrow("itemcode")));
                article.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                article.setCurrency(cursor.getString(cursor.getColumnIndexOrThrow("currency")));
                article.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("normalprice")));
                article.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("promoprice")));
                article.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesaleprice")));
                article.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("wholesalepromoprice")));
                article.setCost(cursor.getDouble(cursor.getColumnIndexOrThrow("cost")));
                article.setNote(cursor.getString(cursor.getColumnIndexOrThrow("note")));
                article.setTax(cursor.getDouble(cursor.getColumnIndexOrThrow("tax")));

                int deleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
                if(deleted!=0){
                    article.setDeleted(true);
                }else{
                    article.setDeleted(false);
                }
                Category cat = new Category();
                cat.setId(cursor.getInt(cursor.getColumnIndexOrThrow("category_id")));
                cat.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                article.setCategory(cat);

                article.setQuantity(cursor.getDouble(cursor.getColumnIndexOrThrow("quantity")));
                article.setUom(cursor.getString(cursor.getColumnIndexOrThrow("uom")));

                if(cursor.getInt(cursor.getColumnIndexOrThrow("nonstock")) == 0){
                    article.setNonStock(false);
                }else{
                    article.setNonStock(true);
                }

                if(cursor.getInt(cursor.getColumnIndexOrThrow("sets")) == 0){
                    article.setSets(false);
                }else{
                    article.setSets(true);
                    article.setBom(bomLoader.findComponentLinesByParent(article));
                }

                if(cursor.getInt(cursor.getColumnIndexOrThrow("unsellable")) == 0){
                    article.setUnsellable(false);
                }else{
                    article.setUnsellable(true);
                }

                if(cursor.getInt(cursor.getColumnIndexOrThrow("opensellingprice")) == 0){
                    article.setOpenSellingPrice(false);
                }else{
                    article.setOpenSellingPrice(true);
                }

                if (!cursor.isNull(cursor.getColumnIndexOrThrow("spnormal"))) {
                    SpecialPrice sp = new SpecialPrice();
                    sp.setArticle(article);
                    sp.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spnormal")));
                    sp.setPromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("sppromo")));
                    sp.setWholesalePrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spwholesale")));
                    sp.setWholesalePromoPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("spwholesalepromo")));

                    int spdeleted = cursor.getInt(cursor.getColumnIndexOrThrow("spdeleted"));
                    if(spdeleted==0){
                        sp.setDeleted(false);
                    }else{
                        sp.setDeleted(true);
                    }
                    article.setSpecialPrice(sp);
                }


                PriceListDetail plDetail = null;
                if (!cursor.isNull(cursor.getColumnIndexOrThrow("pld_id"))) {
                    plDetail = new PriceListDetail();
                    plDetail.setId(cursor.getLong(cursor.getColumnIndexOrThrow("pld_id")));
                    plDetail.setNormalPrice(cursor.getDouble(cursor.getColumnIndexOrThrow("pld_normal_price")));
                }


                articlePartner.setArticle(article);
                articlePartner.setPriceListDetail(plDetail);

                articlePartners.add(articlePartner);
                index++;
                cursor.moveToNext();
            }
        // Closes the cursor it was given, so the caller must not read from it after this returns.
        cursor.close();
        return articlePartners;
    }

    /**
     * Lists sellable, non-deleted articles sorted by item code, with retail special prices. A null
     * or empty categoryName covers all categories.
     */
    public List<ArticlePartner> getArticlePartners(int partnerId, String categoryName, int limit, int offset) {
        return queryArticlePartners(partnerId, categoryName, false, false,
                "itemcode", limit, offset, null, false);
    }

    /**
     * Same as getArticlePartners, narrowed to articles whose item code or description contains the
     * keyword.
     */
    public List<ArticlePartner> searchArticlePartners(int partnerId, String categoryName,
                                                      int limit, int offset, String keyword) {
        return queryArticlePartners(partnerId, categoryName, false, false,
                "itemcode", limit, offset, keyword, false);
    }

    /**
     * Searches every category; the wholesale flag decides which special price table supplies
     * spnormal and the related prices.
     */
    public List<ArticlePartner> searchWholesaleArticlePartners(int partnerId, int limit,
                                                      int offset, String keyword,
                                                      boolean wholesale) {
        return queryArticlePartners(partnerId, null, false, false, "itemcode",
                limit, offset, keyword, wholesale);
    }

    /**
     * Combines the category filter, the keyword search and the choice of special price table in
     * one call.
     */
    public List<ArticlePartner> searchArticlePartnersByCategory(int partnerId, String categoryName,
                                                                int limit, int offset,
                                                                String keyword, boolean wholesale) {
        return queryArticlePartners(partnerId, categoryName, false, false, "itemcode",
                limit, offset, keyword, wholesale);
    }

    /**
     * Finds one article by id whatever its deleted or unsellable flags, always taking special
     * prices from the retail SPECIALPRICE table. It returns null when no article has that id. The
     * article id comes first in the parameters, but it is bound second.
     */
    public ArticlePartner getArticlePartnerById(int articleId, int partnerId) {
        Cursor cursor = null;
        try {
            String sql = "SELECT t1.*," +
                    " t2.id as category_id, t2.name," +
                    " t3.normalprice as spnormal, t3.promoprice as sppromo," +
                    " t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo," +
                    " p4.id as pld_id, p4.normal_price as pld_normal_price, t3.deleted as spdeleted" +
                    " FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id)" +
                    " LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id)" +
                    " LEFT JOIN (SELECT p2.* FROM ZALRIRO p2" +
                    " JOIN PRICELIST p1 on p1.id = p2.header_id" +
                    " JOIN PARTNER p3 on p1.id = p3.pricelist_id" +
                    " WHERE p3.id = ? and p2.deleted = 0) p4" +
                    " on p4.article_id = t1.id" +
                    " WHERE " +
                    " t1.id = ?";

            // The partner id binds the subquery placeholder, which comes earlier in the SQL text
            // than t1.id = ?.
            cursor = database.rawQuery(sql, new String[]{String.valueOf(partnerId), String.valueOf(articleId)});

            return readArticlePartner(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks an article up by exact item code, with the same joins and null result as
     * getArticlePartnerById. If several articles share the code, only the first row is mapped.
     */
    public ArticlePartner getArticlePartnerByItemCode(String itemCode, int partnerId) {
        Cursor cursor = null;
        try {
            String sql = "SELECT t1.*," +
                    " t2.id as category_id, t2.name," +
                    " t3.normalprice as spnormal, t3.promoprice as sppromo," +
                    " t3.wholesaleprice as spwholesale, t3.wholesalepromoprice as spwholesalepromo," +
                    " p4.id as pld_id, p4.normal_price as pld_normal_price, t3.deleted as spdeleted" +
                    " FROM ARTICLE t1 JOIN CATEGORY t2 ON (t1.category_id = t2.id)" +
                    " LEFT JOIN SPECIALPRICE t3 ON (t3.article_id = t1.id)" +
                    " LEFT JOIN (SELECT p2.* FROM ZALRIRO p2" +
                    " JOIN PRICELIST p1 on p1.id = p2.header_id" +
                    " JOIN PARTNER p3 on p1.id = p3.pricelist_id" +
                    " WHERE p3.id = ? and p2.deleted = 0) p4" +
                    " on p4.article_id = t1.id" +
                    " WHERE " +
                    " t1.itemcode = ?";

            // Same binding order as the id lookup: the partner id first, then the item code.
            cursor = database.rawQuery(sql, new String[]{String.valueOf(partnerId), itemCode});

            return readArticlePartner(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void setPartnerLoader(CategoryDao partnerLoader) {
        this.partnerLoader = partnerLoader;
    }

    /**
     * Must be called before any query that can return an article whose sets column is non-zero.
     */
    public void setBomLoader(ComponentLineDao bomLoader) {
        this.bomLoader = bomLoader;
    }
}
