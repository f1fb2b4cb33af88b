/*
 * Checks the application database as getInstance returns it: document counters kept per type and
 * per day, role-based action permission per store, article sync through saveAll, the
 * article-partner search, loyalty history lookup and price list line timestamps. Each test writes
 * through a DAO or through raw SQL on the DAO's database handle, then reads back with the matching
 * finder. Nothing in this class clears tables between tests, so tests that store articles give
 * their item codes a System.nanoTime suffix to stay unique.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.HistoryLoyaltyConfig;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;

/**
 * The database as the application opens it: document numbering and the role check behind every
 * permission.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDatabaseTest {

    /**
     * JUnit builds a new test instance for each method, so this runs once per test.
     */
    private final AppDatabase db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void documentCounterCountsPerTypeAndDay() {
        Date today = new Date();
        // 24 * 3600 * 1000 = 86,400,000 ms after today, so this date gets a counter of its own.
        Date tomorrow = new Date(today.getTime() + 24L * 3600 * 1000);
        // Before any increment the finder gives null, so the first increment must create the row.
        assertNull(db.documentCounterDao.findByTransTypeAndDate("GR", today));
        db.documentCounterDao.increment("GR", today);
        db.documentCounterDao.increment("GR", today);
        // Another DAO and another type on the same day; the asserts below show it does not touch
        // the GR count.
        db.counterDao.incrementCounter("SALES", today);
        db.documentCounterDao.increment("GR", tomorrow);
        // Two GR increments today give 2; the SALES increment and tomorrow's increment are not
        // counted here.
        assertEquals(2, db.documentCounterDao.findByTransTypeAndDate("GR", today).getLastNo());
        assertEquals(1, db.counterDao.getCounter("SALES", today).getLastNo());
        assertEquals(1, db.documentCounterDao.getCounter("GR", tomorrow).getLastNo());
    }

    @Test
    public void permissionFollowsTheUsersRoleInTheStore() {
        // Role, action and user listing rows are seeded directly as SQL through the handle the DAO
        // exposes.
        SQLiteDatabase sql = db.documentCounterDao.database;
        sql.execSQL("INSERT INTO ROLE (id, name) VALUES (3, 'Cashier')");
        sql.execSQL("INSERT INTO ACTION (id, name) VALUES (801, 'Purchase')");
        // Role 3 grants action 801 and nothing else.
        sql.execSQL("INSERT INTO ROLEACTION (role_id, action_id) VALUES (3, 801)");
        ContentValues listing = new ContentValues();
        listing.put("user_id", 7);
        listing.put("store_id", 1);
        listing.put("role_id", 3);
        // User 7 holds role 3 in store 1 only.
        sql.insert("USERLISTING", null, listing);
        User user = new User();
        user.setId(7);
        Store store = new Store();
        store.setId(1);
        Store otherStore = new Store();
        otherStore.setId(2);
        otherStore.setName("Other");
        user.setEmail("cashier@example.com");
        assertTrue(db.securityDao.hasActionPermission(user, store, 801));
        // 802 has no ROLEACTION row for role 3, so it is refused.
        assertFalse(db.securityDao.hasActionPermission(user, store, 802));
        // Store 2 has no USERLISTING row for user 7, so even action 801 is refused there.
        assertFalse(db.securityDao.hasActionPermission(user, otherStore, 801));
    }

    /**
     * Inserts a fresh category named Goods on every call and returns an article that is not yet
     * stored, with the code as both item code and description.
     */
    private Article article(String code) {
        Category goods = new Category();
        goods.setName("Goods");
        db.categoryDao.insert(goods);
        Article a = new Article();
        a.setItemCode(code);
        a.setDescription(code);
        a.setCategory(goods);
        a.setCurrency("IDR");
        a.setUom("pcs");
        return a;
    }

    @Test
    public void articleSyncUnderAverageCostingStoresNewArticlesBesideAStoredStockArticle() {
        String run = String.valueOf(System.nanoTime());
        Article stored = article("S" + run);
        // Stored first, so the page given to saveAll holds one existing and one new article.
        db.articleDao.insert(stored);
        // SalesFilter is shared through getInstance, so the previous costing method is kept and
        // restored in finally, even when saveAll throws.
        String costing = SalesFilter.getInstance().getCostingMethod();
        SalesFilter.getInstance().setCostingMethod("Average");
        try {
            db.articleDao.saveAll(Arrays.asList(stored, article("N" + run)));
        } finally {
            SalesFilter.getInstance().setCostingMethod(costing);
        }
        assertNotNull(db.articleDao.findByItemCode("N" + run));
    }

    /** A sync page that can't be stored (an article without an item code) is reported to the sync, which then keeps its page to fetch again. */
    @Test
    public void articleSyncPageThatCannotBeStoredIsReported() {
        String run = String.valueOf(System.nanoTime());
        try {
            // The second article has a null item code. fail() throws an AssertionError, which is
            // not a RuntimeException, so it is not swallowed by the catch below.
            db.articleDao.saveAll(Arrays.asList(article("K" + run), article(null)));
            fail();
        } catch (RuntimeException expected) {
        }
        // The valid first article of the page is not stored either: a failing page leaves nothing
        // behind.
        assertNull(db.articleDao.findByItemCode("K" + run));
    }

    @Test
    public void articlesPageWithoutAPartner() {
        String run = String.valueOf(System.nanoTime());
        db.articleDao.insert(article("P" + run));
        // The article has no partner but still comes back exactly once when searched by its new
        // code.
        assertEquals(1, db.articlePartnerRepository.searchArticlePartners(0, null, 50, 0, "P" + run).size());
    }

    @Test
    public void loyaltyHistoryIsFoundByItsId() {
        // The remainder keeps the id below 1,000,000,000 and varies from run to run.
        long first = System.nanoTime() % 1000000000L;
        for (long id : new long[]{first, first + 1}) {
            HistoryLoyaltyConfig history = new HistoryLoyaltyConfig();
            history.setId(id);
            db.historyLoyaltyConfigDao.insert(history);
        }
        // With two neighbouring ids stored, the lookup must return the second one, not the first.
        assertEquals(first + 1, db.historyLoyaltyConfigDao.findById(first + 1).getId());
    }

    @Test
    public void priceListLineKeepsItsTimesOfDay() {
        PriceList header = new PriceList();
        header.setId(1);
        Article article = new Article();
        article.setId(1);
        Date created = new Date(1767254400000L + 9L * 3600 * 1000);
        // 95 * 60 * 1000 = 5,700,000 ms, so the update time falls 1 h 35 min after creation.
        Date updated = new Date(created.getTime() + 95L * 60 * 1000);
        PriceListDetail line = new PriceListDetail();
        line.setHeader(header);
        line.setArticle(article);
        line.setCreateTime(created);
        line.setUpdateTime(updated);
        db.priceListDetailDao.insert(line);
        // Reads back by the id the line carries after insert.
        PriceListDetail read = db.priceListDetailDao.findById(line.getId());
        // Date equality compares exact milliseconds, so the stored value must keep the full time
        // of day.
        assertEquals(created, read.getCreateTime());
        assertEquals(updated, read.getUpdateTime());
    }
}
