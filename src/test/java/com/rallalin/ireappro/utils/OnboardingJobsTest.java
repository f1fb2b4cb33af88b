/*
 * Robolectric tests, built on the LoggedInTest base and its app and db fields, that walk the
 * onboarding screens and the first customer-journey notice. Robolectric only records the activity
 * a click starts, so each test reads that intent and builds the next screen from it; the chain of
 * intents is the path under test. The first test puts articles into db before building the article
 * list, so the list sees them when it is set up. The third test sends a fake install broadcast,
 * then runs the service's work itself and reads the result from the shadow NotificationManager.
 */
package com.rallalin.ireappro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.SplashActivity;
import com.rallalin.ireappro.onboarding.step_three.StepThreeMainActivity;
import com.rallalin.ireappro.onboarding.step_three.StepThreeSalesListActivity;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.onboarding.step_two.StepTwoArticleListActivity;
import com.rallalin.ireappro.sales.SalesAddActivity;
import com.rallalin.ireappro.onboarding.step_two.StepTwoMainActivity;
import com.rallalin.ireappro.onboarding.step_two.StepTwoMasterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The onboarding steps as the main menu opens them, and the customer-journey notice that the Play
 * install referrer starts.
 */
public class OnboardingJobsTest extends LoggedInTest {

    @Test
    public void stepTwoLeadsFromTheGreetingToTheArticleList() {
        StepTwoMainActivity step = Robolectric.buildActivity(StepTwoMainActivity.class).setup().get();
        assertEquals(step.getString(R.string.step_two_main_text_introduce, "sam"), ((TextView) step.findViewById(R.id.nameText)).getText().toString());
        // Moves the main looper clock on one second so that anything the greeting posts with a
        // delay runs before the buttons below are clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        step.findViewById(R.id.btn_follow_from_introduce).performClick();
        step.findViewById(R.id.button_master_data).performClick();
        Intent master = shadowOf(step).getNextStartedActivity();
        assertEquals(StepTwoMasterActivity.class.getName(), master.getComponent().getClassName());
        StepTwoMasterActivity masterStep = Robolectric.buildActivity(StepTwoMasterActivity.class, master).setup().get();
        masterStep.findViewById(R.id.article).performClick();
        Intent list = shadowOf(masterStep).getNextStartedActivity();
        assertEquals(StepTwoArticleListActivity.class.getName(), list.getComponent().getClassName());
        // One live article and one marked deleted in the same category: the list shows 1 by
        // default and 2 once check_deleted is clicked, which proves deleted rows are filtered and
        // not missing.
        article("A001", "Drinks", 5000, 3000, 0);
        Article gone = new Article("A002", "Gone", "IDR", 5000);
        gone.setCategory(db.categoryDao.findByName("Drinks"));
        gone.setDeleted(true);
        db.articleDao.insert(gone);
        // Built only after both articles are inserted, because the list is read during setup.
        StepTwoArticleListActivity articles = Robolectric.buildActivity(StepTwoArticleListActivity.class, list).setup().get();
        assertEquals(1, articles.getListView().getAdapter().getCount());
        articles.findViewById(R.id.check_deleted).performClick();
        assertEquals(2, articles.getListView().getAdapter().getCount());
        // Skipping from the master step goes back to the main menu and, as checked next, turns on
        // printing for the app.
        masterStep.findViewById(R.id.skip_from_step_two_message).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(masterStep).getNextStartedActivity().getComponent().getClassName());
        assertTrue(app.getPrintAllowed());
    }

    @Test
    public void stepThreeOpensTheSalesListWhereASaleStarts() {
        StepThreeMainActivity step = Robolectric.buildActivity(StepThreeMainActivity.class).setup().get();
        step.findViewById(R.id.sales).performClick();
        Intent list = shadowOf(step).getNextStartedActivity();
        assertEquals(StepThreeSalesListActivity.class.getName(), list.getComponent().getClassName());
        StepThreeSalesListActivity sales = Robolectric.buildActivity(StepThreeSalesListActivity.class, list).setup().get();
        sales.findViewById(R.id.button_sales_add).performClick();
        assertEquals(SalesAddActivity.class.getName(), shadowOf(sales).getNextStartedActivity().getComponent().getClassName());
        // Opening a new sale from the list has already given the app's current sale a document
        // number starting with "S".
        assertTrue(app.getSales().getDocNum().startsWith("S"));
    }

    @Test
    public void installReferrerPostsTheWelcomeNotice() {
        Context context = app;
        // The receiver is called directly with only the Play referrer action; its effect checked
        // here is the stored download time.
        new InstallReferrerReceiver().onReceive(context, new Intent("com.android.vending.INSTALL_REFERRER"));
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString("str_time_download", null));
        Intent work = new Intent(context, CustomerJourneyService.class).putExtra("customer_journey_key", "cj_1_after_downloaded");
        // Calls onHandleWork on the calling thread instead of enqueuing the work, so the
        // notification exists once the looper is idled.
        Robolectric.buildService(CustomerJourneyService.class).create().get().onHandleWork(work);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notices = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification, so this relies on the welcome notice being the only
        // one posted in this test.
        Notification notice = shadowOf(notices).getAllNotifications().get(0);
        assertEquals("Welcome to Point of Sale", shadowOf(notice).getContentTitle().toString());
        // The notice's tap intent is read through its shadow PendingIntent and must open the
        // splash screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
