/*
 * Saves an order with two lines straight through the DAO and opens its review screen by id. It
 * then shares that order twice, once as a receipt PDF and once as an A4 PDF. Each round opens the
 * share menu, picks an entry in the "bottom sheet" fragment, waits for the chooser intent and
 * reads page 1 of the PDF written to the cache directory. Finally the order is deleted from the
 * review menu, its status is checked and a follow-up sync service start is checked.
 */
package com.rallalin.ireappro.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.SalesOrder;
import com.rallalin.ireappro.model.SalesOrderLine;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Date;

/** A saved order's review shared as a PDF receipt and as an A4 PDF, then deleted. */
public class SalesOrderShareTest extends LoggedInTest {

    @Test
    public void anOrderIsSharedAsPdfAndA4PdfThenDeleted() throws Exception {
        SalesOrder order = new SalesOrder();
        order.setDocDate(new Date());
        order.setSalesman(app.getLoggedInUser());
        order.setCreateBy("sam@example.com");
        order.setStatus("NEW");
        order.setType("ORDER");
        order.setWhs(app.getCurrentWarehouse());
        order.setMobileid("field-device");
        for (String code : new String[]{"A1", "A2"}) {
            SalesOrderLine line = new SalesOrderLine();
            line.setArticle(article(code, "Drinks", 10, 0, 0));
            line.setQuantity(2);
            line.setPrice(10);
            // The amount is set by hand to match quantity × price: 2 × 10 = 20.
            line.setAmount(20);
            // Line numbers follow the list size, so the lines become 1 and 2.
            line.setLineNo(order.getLines().size() + 1);
            order.getLines().add(line);
        }
        // The review screen is opened with order.getId(), and the PDF is looked up under
        // order.getDocNum(), both read from the order after this insert.
        db.salesOrderDao.insertUnique(order, null, null);
        SalesOrderReviewActivity review = open(SalesOrderReviewActivity.class,
                new Intent(app, SalesOrderReviewActivity.class).putExtra("sales_order_id", order.getId()));

        for (int choice : new int[]{R.id.share_pdf, R.id.share_pdf_a4}) {
            // Removes the previous round's file so the PDF read below can only be the one this
            // share choice wrote.
            new java.io.File(review.getCacheDir(), order.getDocNum() + ".pdf").delete();
            shadowOf(review).clickMenuItem(R.id.action_share);
            // Lets the bottom sheet fragment be committed so it can be found by its tag.
            ShadowLooper.idleMainLooper();
            ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(choice).performClick();
            Intent[] chooser = new Intent[1];
            // Polls until the chooser has been started. The one-element array lets the lambda hand
            // the intent out.
            until(() -> (chooser[0] = shadowOf(review).getNextStartedActivity()) != null);
            assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
            // The chooser wraps the actual share intent, whose type must be a PDF.
            assertEquals("application/pdf", ((Intent) chooser[0].getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            String text = new PdfTextExtractor(new PdfReader(review.getCacheDir() + "/" + order.getDocNum() + ".pdf")).getTextFromPage(1);
            // Passing the extracted text as the message shows the page content when the check
            // fails.
            assertTrue(text, text.contains(order.getDocNum()) && text.contains("Item A1") && text.contains("Item A2"));
        }

        // Moves the clock 3 seconds forward before the delete, the same step the portrait test
        // takes before confirming.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(review).clickMenuItem(R.id.action_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Deleting marks the order DELETED instead of removing its row.
        assertEquals("DELETED", db.salesOrderDao.findById(order.getId()).getStatus());
        // The delete also starts a service carrying SPECIFIC_TRX as its sync key.
        assertEquals("SPECIFIC_TRX", shadowOf(app).getNextStartedService().getStringExtra("SYNC_SPECIFIC_KEY"));
    }
}
