/*
 * Saves goods receipts and issues straight through the DAOs, with no screens, and checks the
 * article quantities, the month balance and the stock movement rows they write. The database is
 * the shared instance from AppDatabase.getInstance, so every code, document number and unique
 * number carries the per-test run suffix.
 */
package com.rallalin.ireappro.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.GoodIssue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;

import app.ui.AppDatabase;

/** The stock movements that saving a goods receipt and a goods issue post, and their rollback. */
@RunWith(RobolectricTestRunner.class)
public class StockMovementTest {

    private AppDatabase db;
    private Article soap, rice;
    /**
     * JUnit makes a new instance for each test, so each test inserts its own category.
     */
    private Category category = new Category();
    private final Date today = new Date();
    /** The database outlives a test, so each test's codes and unique numbers are its own. */
    private final String run = String.valueOf(System.nanoTime());

    @Before
    public void articles() {
        db = AppDatabase.getInstance(RuntimeEnvironment.getApplication());
        category.setName("Goods");
        db.categoryDao.insert(category);
        // Soap starts at 10, rice at 4.
        soap = article("S" + run, 10);
        rice = article("R" + run, 4);
    }

    private Article article(String code, double quantity) {
        Article a = new Article();
        a.setItemCode(code);
        a.setDescription(code);
        a.setCategory(category);
        a.setCurrency("IDR");
        a.setUom("pcs");
        a.setCost(2);
        a.setQuantity(quantity);
        db.articleDao.insert(a);
        return a;
    }

    private double onHand(Article a) {
        return db.articleDao.findById(a.getId()).getQuantity();
    }

    private GoodIssue issue(String docNum, Article a, double quantity) {
        GoodIssue gi = new GoodIssue();
        gi.setDocNum(docNum);
        gi.setDocDate(today);
        gi.setCreateTime(today);
        gi.addLine(a, quantity, 5, 2, "");
        return gi;
    }

    @Test
    public void receiptAddsAndIssueTakesStockWithBalancesAndTransactions() throws Exception {
        GoodReceipt gr = new GoodReceipt();
        gr.setDocNum("R" + run);
        gr.setDocDate(today);
        gr.setCreateTime(today);
        gr.addLine(soap, 5, 5, 2, "");
        gr.addLine(rice, 3, 5, 2, "");
        // 10 + 5 = 15 soap and 4 + 3 = 7 rice.
        db.grDao.saveReceipt(gr, null, "device", "r" + run);

        assertEquals(15, onHand(soap), 0.0001);
        assertEquals(7, onHand(rice), 0.0001);

        db.giDao.saveIssue(issue("I" + run, soap, 4), "device", "i" + run);

        // 15 − 4 = 11.
        assertEquals(11, onHand(soap), 0.0001);
        // Calendar months count from 0, hence the + 1 in the balance lookup.
        Calendar c = Calendar.getInstance();
        c.setTime(today);
        // this month's balance: +5 received, -4 issued
        assertEquals(1, db.invBalDao.find(soap, c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR)).getQuantity(), 0.0001);
        assertEquals(1, db.invTransDao.findByDocNumLine("I" + run, 1).size());
        assertEquals(-4, db.invTransDao.findByDocNumLine("I" + run, 1).get(0).getQuantity(), 0.0001);
        assertEquals("I" + run, db.giDao.getLatestIssueByDate(today).getDocNum());
    }

    @Test
    public void cancellingAReceiptTakesBackOnlyTheStockItAdded() throws Exception {
        Article delivery = article("D" + run, 0);
        // The non-stock flag is set after the insert, so update stores it.
        delivery.setNonStock(true);
        db.articleDao.update(delivery);
        GoodReceipt gr = new GoodReceipt();
        gr.setDocNum("C" + run);
        gr.setDocDate(today);
        gr.setCreateTime(today);
        gr.addLine(soap, 5, 5, 2, "");
        gr.addLine(delivery, 1, 3, 3, "");
        db.grDao.saveReceipt(gr, null, "device", "c" + run);

        db.grDao.cancelReceipt("C" + run);

        // Soap's 5 units are taken back, leaving 10; the non-stock article gained nothing from its
        // line and loses nothing.
        assertEquals(10, onHand(soap), 0.0001);
        assertEquals(0, onHand(delivery), 0.0001);
    }

    @Test
    public void issueWithAUsedUniqueNumberIsRefusedAndChangesNothing() throws Exception {
        // Rice: 4 − 1 = 3.
        db.giDao.saveIssue(issue("I" + run, rice, 1), "device", "i" + run);
        // Any exception passes; the test checks the effect, not the exception type.
        try {
            db.giDao.saveIssue(issue("J" + run, rice, 2), "device", "i" + run);
            fail("a second issue with the same unique number was saved");
        } catch (Exception expected) {
        }
        // Still 3, not 1: the refused issue of 2 changed no stock and left no document.
        assertEquals(3, onHand(rice), 0.0001);
        assertNull(db.giDao.getIssueByDocNum("J" + run));
    }
}
