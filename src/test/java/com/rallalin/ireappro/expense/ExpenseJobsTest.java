/*
 * Each test seeds EXPENSEMASTER rows through master, opens MenuExpenseActivity and follows each
 * started intent with next. Taps go through click, which moves the clock past the forms' tap guard
 * and idles the main looper. Documents are read back by type for today: CI for cash in and EX for
 * expenses. Each is numbered by type, day and a three-digit counter. The tests cover the posting
 * lines, the form checks, the permission gate, the negative-balance policy and cancellation, which
 * saves a second document noting the first one's number and marks the first as canceled.
 */
package com.rallalin.ireappro.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.sync.SynchronizationService;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;

/**
 * Cash/bank and expense documents through the screens as the menu opens them: recording, the
 * checks on the forms, and cancelling by a reversing document.
 */
public class ExpenseJobsTest extends LoggedInTest {

    /**
     * Year, month and day as eight digits, the form the document numbers embed.
     */
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    /**
     * Types as the tests use them: C masters fill the cash/bank account spinner, S is the clearing
     * account and E masters are the expense categories. The name also fills the description.
     */
    private void master(int id, String type, String name) {
        db.documentCounterDao.database.execSQL("INSERT INTO EXPENSEMASTER (id, type, name, description) VALUES (?, ?, ?, ?)",
                new Object[]{id, type, name, name});
    }

    /** Follows the intent the screen started, checking its target. */
    private <T extends Activity> T next(Activity from, Class<T> target) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        // Opening the target with the captured intent starts it as the app would.
        return open(target, intent);
    }

    private void click(Activity activity, int id) {
        // the forms ignore a tap within 2 s of the last one, counted from boot
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(id).performClick();
        // Idling runs the work the tap posted before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<ExpenseTransaction> documents(String type) {
        // Passing today's date limits the result to documents of the current day.
        return db.expenseTransactionDao.getTransactionsByTypeAndDate(type, new Date(), true);
    }

    private CashBankActivity cashBankList() {
        MenuExpenseActivity menu = open(MenuExpenseActivity.class, null);
        click(menu, R.id.btn_cash_bank);
        return next(menu, CashBankActivity.class);
    }

    /**
     * account is the spinner position. With Cash and Bank as the two C masters, position 1 gives
     * Bank, as the first test checks.
     */
    private void recordCashIn(CashBankActivity list, int account, String amount, String note) {
        click(list, R.id.button_cashbank_add);
        CashBankAddActivity add = next(list, CashBankAddActivity.class);
        ((Spinner) add.findViewById(R.id.spin_account)).setSelection(account);
        ((EditText) add.findViewById(R.id.form_amount)).setText(amount);
        ((EditText) add.findViewById(R.id.form_note)).setText(note);
        click(add, R.id.button_save);
        // A saved document starts the sync service and returns to the list. An empty amount is
        // expected to be refused, so those checks are skipped.
        if (!amount.isEmpty()) {
            assertEquals(SynchronizationService.class.getName(), shadowOf(add).getNextStartedService().getComponent().getClassName());
            assertEquals(CashBankActivity.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void cashBankDocumentsAreNumberedPerDayAndBalanceTheClearingAccount() {
        master(1, "C", "Cash");
        master(2, "C", "Bank");
        master(3, "S", "Clearing");
        CashBankActivity list = cashBankList();
        // The first cash-in puts 150 into Bank with a note; the second puts 40 into Cash with
        // none.
        recordCashIn(list, 1, "150", "deposit");
        recordCashIn(list, 0, "40", "");

        List<ExpenseTransaction> docs = documents("CI");
        assertEquals(2, docs.size());
        // The counter runs per type and day: today's first CI ends in 001 and the second in 002.
        assertEquals("CI" + today + "001", docs.get(0).getDocNum());
        assertEquals("CI" + today + "002", docs.get(1).getDocNum());
        // A cash-in debits the picked account and credits the clearing master, 150 on each side.
        List<ExpenseLineTransaction> lines = docs.get(0).getLines();
        assertEquals("Bank", lines.get(0).getAcct().getName());
        assertEquals(150, lines.get(0).getDebit(), 0.001);
        assertEquals("Clearing", lines.get(1).getAcct().getName());
        assertEquals(150, lines.get(1).getCredit(), 0.001);
        // A freshly opened list shows both documents.
        list = open(CashBankActivity.class, null);
        assertEquals(2, ((ListView) list.findViewById(R.id.listSales)).getAdapter().getCount());
    }

    @Test
    public void anEmptyAmountIsRefused() {
        master(1, "C", "Cash");
        recordCashIn(cashBankList(), 0, "", "");
        assertEquals("Enter the amount", ShadowToast.getTextOfLatestToast());
        assertTrue(documents("CI").isEmpty());
    }

    @Test
    public void aCashBankAmountWithAGroupingSpaceIsSavedWhole() {
        master(1, "C", "Cash");
        master(3, "S", "Clearing");
        // "1 500" is stored as 1500: the grouping space is dropped, not taken as the end of the
        // number.
        recordCashIn(cashBankList(), 0, "1 500", "");
        assertEquals(1500, documents("CI").get(0).getTotalAmount(), 0.001);
    }

    @Test
    public void withoutPermissionNineTheMenuOpensNothing() {
        // With ROLEACTION emptied, the expense button opens an alert and no activity.
        db.documentCounterDao.database.execSQL("DELETE FROM ROLEACTION");
        MenuExpenseActivity menu = open(MenuExpenseActivity.class, null);
        click(menu, R.id.btn_expense);
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aCashBankDocumentIsCancelledByItsReversal() {
        master(1, "C", "Cash");
        master(3, "S", "Clearing");
        CashBankActivity list = cashBankList();
        recordCashIn(list, 0, "150", "deposit");
        list = open(CashBankActivity.class, null);
        ListView rows = list.findViewById(R.id.listSales);
        // Row 0 is the only document recorded.
        rows.performItemClick(null, 0, 0);
        ExpenseViewDetailActivity detail = next(list, ExpenseViewDetailActivity.class);
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        CashBankAddActivity cancel = next(detail, CashBankAddActivity.class);
        // The reversal form is prefilled with the negated amount. A trailing ".00" or ",00" is
        // trimmed so the check passes with either decimal separator.
        assertEquals("-150", ((EditText) cancel.findViewById(R.id.form_amount)).getText().toString().replaceAll("[.,]00$", ""));
        click(cancel, R.id.button_save);

        List<ExpenseTransaction> docs = documents("CI");
        assertEquals(2, docs.size());
        // The reversal's notes hold the cancelled document's number, its first line debits −150,
        // and the original is flagged as canceled.
        assertEquals(docs.get(0).getDocNum(), docs.get(1).getNotes());
        assertEquals(-150, docs.get(1).getLines().get(0).getDebit(), 0.001);
        assertTrue(docs.get(0).isCanceled());
    }

    @Test
    public void aPrintNoticeAfterPickingTheDayIsShownOnce() {
        CashBankActivity list = cashBankList();
        click(list, R.id.button_setDate);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A baseline count is taken after the day is picked. The print broadcast must then add
        // exactly one toast.
        int shown = ShadowToast.shownToastCount();
        LocalBroadcastManager.getInstance(list).sendBroadcast(new Intent("com.rallalin.ireappro.PrintFilter").putExtra("PrintInfo", "Printed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown + 1, ShadowToast.shownToastCount());
    }

    private ExpenseAddActivity newExpense() {
        MenuExpenseActivity menu = open(MenuExpenseActivity.class, null);
        click(menu, R.id.btn_expense);
        ExpenseActivity list = next(menu, ExpenseActivity.class);
        click(list, R.id.button_expense_add);
        return next(list, ExpenseAddActivity.class);
    }

    private void addLine(ExpenseAddActivity form, int category, String amount) {
        // The save button sits in a dialog, so the clock is moved forward by hand instead of
        // through click, which takes an Activity.
        click(form, R.id.button_add_line);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.spin_category)).setSelection(category);
        ((EditText) dialog.findViewById(R.id.form_amount)).setText(amount);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anExpenseWithLinesIsPaidFromTheAccountPickedFromTheMasterList() {
        master(1, "C", "Cash");
        master(2, "C", "Bank");
        master(3, "S", "Clearing");
        master(4, "E", "Fuel");
        master(5, "E", "Meals");
        // Cashing 100 into Bank gives the paying account a balance.
        recordCashIn(cashBankList(), 1, "100", "");
        ExpenseAddActivity form = newExpense();
        addLine(form, 0, "30");
        addLine(form, 1, "20");
        // The supplier button opens the master list to pick the paying account. Row 1 is Bank. The
        // result is handed back to the form by hand, because Robolectric does not pass results
        // between the activities it builds.
        click(form, R.id.button_gr_supplier);
        Intent pick = shadowOf(form).getNextStartedActivity();
        ExpenseMasterActivity masters = open(ExpenseMasterActivity.class, pick);
        ListView accounts = masters.findViewById(R.id.listView);
        accounts.getAdapter().getView(1, null, accounts).findViewById(R.id.partner_panel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(masters).getResultCode());
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, shadowOf(masters).getResultIntent());
        click(form, R.id.form_gr_add_button_confirm);

        List<ExpenseTransaction> docs = documents("EX");
        assertEquals(1, docs.size());
        assertEquals("EX" + today + "001", docs.get(0).getDocNum());
        // The total is 30 + 20 = 50. The three lines are the account's credit of 50 and the two
        // expense lines, with Meals last.
        assertEquals(50, docs.get(0).getTotalAmount(), 0.001);
        List<ExpenseLineTransaction> lines = docs.get(0).getLines();
        assertEquals(3, lines.size());
        assertEquals("Bank", lines.get(0).getAcct().getName());
        assertEquals(50, lines.get(0).getCredit(), 0.001);
        assertEquals("Meals", lines.get(2).getAcct().getName());
    }

    @Test
    public void anExpenseNeedsALineAndInBlockModeACoveringBalance() {
        master(1, "C", "Cash");
        master(3, "S", "Clearing");
        master(4, "E", "Fuel");
        ExpenseAddActivity form = newExpense();
        // Confirming with no lines brings up an alert.
        click(form, R.id.form_gr_add_button_confirm);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

        addLine(form, 0, "30");
        // No cash-in funds Cash here, so under Block the line of 30 is refused. Switching to Allow
        // lets the same form save.
        app.setNegativeCashBankPolicy("Block");
        click(form, R.id.form_gr_add_button_confirm);
        assertEquals("The account balance is too low for these expenses", ShadowToast.getTextOfLatestToast());
        assertTrue(documents("EX").isEmpty());

        app.setNegativeCashBankPolicy("Allow");
        click(form, R.id.form_gr_add_button_confirm);
        assertEquals(1, documents("EX").size());
    }

    @Test
    public void anExpenseIsCancelledByItsReversal() {
        master(1, "C", "Cash");
        master(4, "E", "Fuel");
        // Allow is needed because nothing funds the Cash account.
        app.setNegativeCashBankPolicy("Allow");
        ExpenseAddActivity form = newExpense();
        addLine(form, 0, "30");
        click(form, R.id.form_gr_add_button_confirm);
        ExpenseActivity list = open(ExpenseActivity.class, null);
        ((ListView) list.findViewById(R.id.listSales)).performItemClick(null, 0, 0);
        ExpenseViewDetailActivity detail = next(list, ExpenseViewDetailActivity.class);
        // The detail lists the document's single line.
        assertEquals(1, ((ListView) detail.findViewById(R.id.expense_lines_list)).getAdapter().getCount());
        shadowOf(detail).clickMenuItem(R.id.action_cancel);
        ExpenseAddActivity cancel = next(detail, ExpenseAddActivity.class);
        click(cancel, R.id.button_save);

        List<ExpenseTransaction> docs = documents("EX");
        assertEquals(2, docs.size());
        assertEquals(docs.get(0).getDocNum(), docs.get(1).getNotes());
        assertTrue(docs.get(0).isCanceled());
        // The saved reversal carries lines of its own.
        assertFalse(docs.get(1).getLines().isEmpty());
    }

    @Test
    public void withNoPendingExpenseTheDetailOpensWithoutCancel() {
        app.setPendingExpense(null);
        ExpenseViewDetailActivity detail = open(ExpenseViewDetailActivity.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is built on a RoboMenu so that the cancel item's visibility can be read after
        // onCreateOptionsMenu.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_cancel).isVisible());
    }
}
