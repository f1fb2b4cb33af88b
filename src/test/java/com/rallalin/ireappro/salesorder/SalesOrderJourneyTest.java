package com.rallalin.ireappro.salesorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.salesman.SalesmanActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * From the salesman home: the order list, a two-line order taken for a customer, its review shared
 * as text and turned into a sale.
 */
@Config(qualifiers = "land")
public class SalesOrderJourneyTest extends LoggedInTest {

    @Override
    protected int[] granted() {
        return new int[]{61, 62};
    }

    @Test
    public void anOrderTakenFromTheSalesmanHomeIsReviewedSharedAndSold() {
        article("A1", "Drinks", 10, 0, 0);
        article("A2", "Drinks", 4, 0, 0);
        db.holdDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (1, 'a@example.com', 'Apotek Sehat', 'CUSTOMER', 1)");

        SalesmanActivity home = open(SalesmanActivity.class, null);
        home.findViewById(R.id.button_order).performClick();
        SalesOrderListActivity list = open(SalesOrderListActivity.class, shadowOf(home).getNextStartedActivity());

        list.findViewById(R.id.button_sales_order_add).performClick();
        SalesOrderAddActivity form = open(SalesOrderAddActivity.class, shadowOf(list).getNextStartedActivity());
        ViewPager pager = form.findViewById(R.id.pager);
        GridView drinks = (GridView) pager.getAdapter().instantiateItem(pager, 0);
        drinks.performItemClick(null, 0, 0);
        drinks.performItemClick(null, 1, 1);
        app.getCurrentSalesOrder().setPartner(db.complineDao.findPartnerById(1));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        form.findViewById(R.id.button_confirm).performClick();
        assertTrue(form.isFinishing());

        list.findViewById(R.id.filter).performClick();
        ListView orders = list.getListView();
        orders.getAdapter().getView(0, null, orders).findViewById(R.id.card_layout).performClick();
        SalesOrderReviewActivity review = open(SalesOrderReviewActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("14", ((TextView) review.findViewById(R.id.total_amount)).getText().toString());

        shadowOf(review).clickMenuItem(R.id.action_share);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) review.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(R.id.share_text).performClick();
        Intent shared = shadowOf(review).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String docNum = ((TextView) review.findViewById(R.id.docnum)).getText().toString();
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(docNum));

        review.findViewById(R.id.create_sales).performClick();
        assertEquals(SalesAddActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        Sales sale = app.getSales();
        assertEquals(2, sale.getLines().size());
        assertEquals("Order : " + docNum, sale.getNote());
    }
}
