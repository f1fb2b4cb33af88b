/*
 * Drives report screens against sales, receipts, issues, expenses, visits and attendance written
 * through the app's DAOs, in the logged-in session from LoggedInTest. A report is opened as the
 * report menu would: the entry's createIntent builds the form, a view button starts the result
 * screen, and openStarted builds that screen from the captured intent and idles the main looper so
 * loaded rows reach its list. setUp sells 2 of A1 at 10 and 1 of B1 at 25, so most totals trace
 * back to 20 and 25. Forms that refuse input are checked for a field error and for no started
 * activity.
 */
package com.rallalin.ireappro.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;


import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.CashierSalesSummary;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.ReportComponentConsumptionSummary;
import com.rallalin.ireappro.model.DailyIssueSummary;
import com.rallalin.ireappro.model.DailyPaymentSummary;
import com.rallalin.ireappro.model.DailyPurchaseSummary;
import com.rallalin.ireappro.model.DailySalesSummary;
import com.rallalin.ireappro.model.ReportSalesByProductByTeamDTO;
import com.rallalin.ireappro.model.TopSales;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesCategorySummary;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;

import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.model.Attendance;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.SalesmanVisit;
import com.rallalin.ireappro.model.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import app.report.adapter.ReportEntry;
import chart.ChartView;

/**
 * Reports computed from sales that the app's own DAOs saved, through the report screens started
 * as the report menu starts them, after a login.
 */
public class ReportsTest extends LoggedInTest {

    @Override
    protected int[] granted() {
        // The ids LoggedInTest grants here; under this set the report menu test sees one report
        // open and another refused.
        return new int[]{711, 801};
    }

    /** Starts a report the way the report menu does, presses its view button and opens the screen it asks for. */
    private Activity open(Activity entry, int viewButton) throws Exception {
        // The entry object is used only for its class and its createIntent; it is never started
        // itself.
        Activity form = Robolectric.buildActivity(entry.getClass(), ((ReportEntry) entry).createIntent(app)).setup().get();
        return openNext(form, viewButton);
    }

    private Activity openNext(Activity form, int button) throws Exception {
        form.findViewById(button).performClick();
        return openStarted(form);
    }

    private Activity openStarted(Activity form) throws Exception {
        Intent next = shadowOf(form).getNextStartedActivity();
        assertNotNull(next);
        // The target class is loaded by name, since each form starts its own result screen.
        Activity result = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Idling delivers the loader's result, already computed on the immediate executor, to the
        // screen.
        ShadowLooper.idleMainLooper();
        return result;
    }

    private static ListAdapter rows(Activity result) {
        // Works only for ListActivity result screens; any other screen fails the cast.
        return ((ListActivity) result).getListView().getAdapter();
    }

    private void sell(Article article, double quantity) throws Exception {
        // Defaults: a cashier with no user row, cash payment, no customer.
        sell(article, quantity, "cashier@example.com", "CASH", null);
    }

    private void sell(Article article, double quantity, String cashier, String payType, Partner customer) throws Exception {
        Sales sales = new Sales();
        sales.setPartner(customer);
        sales.setDocDate(new Date());
        sales.setType("SALES");
        sales.setNote("");
        sales.setCreateBy(cashier);
        // One line at the article's normal price; recalculate sets the total that the payment then
        // copies as amount and paid.
        sales.addLine(article, quantity, article.getNormalPrice(), 0, "");
        sales.recalculate();
        Payment payment = new Payment();
        payment.setAmount(sales.getTotalAmount());
        payment.setPaid(sales.getTotalAmount());
        payment.setType(payType);
        sales.setPayment(payment);
        db.salesDao.addSales(sales, null, null);
    }

    @Before
    public void setUp() throws Exception {
        // report loaders run their background part at once; their results reach the screen when the main looper idles
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // 2 × 10 = 20 in Drinks, paid cash; 1 × 25 = 25 in Food, paid by card under a second
        // cashier.
        sell(article("A1", "Drinks", 10, 6, 0), 2);
        sell(article("B1", "Food", 25, 15, 0), 1, "sam@example.com", "CARD", null);
    }

    @Test
    public void salesByCategoryListsEachCategoryWithItsChart() {
        ReportSalesByCategory form = Robolectric.buildActivity(ReportSalesByCategory.class).setup().get();
        form.findViewById(R.id.button_salesbycategory_view_report).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        assertEquals(ReportSalesByCategoryResult.class.getName(), next.getComponent().getClassName());

        ReportSalesByCategoryResult result = Robolectric.buildActivity(ReportSalesByCategoryResult.class, next).setup().get();
        // Two categories, Drinks first at 20, then Food at 25.
        ListAdapter rows = result.getListAdapter();
        assertEquals(2, rows.getCount());
        SalesCategorySummary drinks = (SalesCategorySummary) rows.getItem(0);
        assertEquals("Drinks", drinks.getName());
        assertEquals(20, drinks.getAmount(), 0.001);
        assertEquals(25, ((SalesCategorySummary) rows.getItem(1)).getAmount(), 0.001);
        LinearLayout chart = result.findViewById(R.id.report_salesbycategory_chart);
        // The chart sits in its container as a ChartView child.
        assertEquals(ChartView.class, chart.getChildAt(0).getClass());

        // The email action must start an activity.
        shadowOf(result).clickMenuItem(R.id.action_report_bycategory_email);
        Intent share = shadowOf(result).getNextStartedActivity();
        assertNotNull(share);
    }

    @Test
    public void salesByCategoryRefusesAnUnreadableDate() {
        ReportSalesByCategory form = Robolectric.buildActivity(ReportSalesByCategory.class).setup().get();
        EditText from = form.findViewById(R.id.form_salesbycategory_from_date);
        // An empty from date cannot be read, so the form marks the field and starts nothing.
        from.setText("");
        form.findViewById(R.id.button_salesbycategory_view_report).performClick();
        assertNotNull(from.getError());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void dailySalesAsTableAndAsBarChart() throws Exception {
        ListAdapter days = rows(open(new ReportDailySales("", ""), R.id.button_dailysales_view_report));
        // Both sales fall on today, giving one row of 20 + 25 = 45.
        assertEquals(1, days.getCount());
        assertEquals(45, ((DailySalesSummary) days.getItem(0)).getAmount(), 0.001);

        Activity form = Robolectric.buildActivity(ReportDailySales.class).setup().get();
        ((RadioButton) form.findViewById(R.id.radio1)).setChecked(true);
        Activity chart = openNext(form, R.id.button_dailysales_view_report);
        String page = new String(Files.readAllBytes(new File(chart.getFilesDir(), "barfull.html").toPath()));
        assertTrue(page, page.contains("y: 45.0}"));
    }

    @Test
    public void dailyPaymentsByMethod() throws Exception {
        ListAdapter days = rows(open(new ReportDailyPayment("", ""), R.id.button_dailypay_view_report));
        DailyPaymentSummary today = (DailyPaymentSummary) days.getItem(0);
        // The first sale was paid cash (20), the second by card (25).
        assertEquals(20, today.getCashAmount(), 0.001);
        assertEquals(25, today.getCardAmount(), 0.001);
    }

    @Test
    public void topSalesByQuantity() throws Exception {
        Activity form = Robolectric.buildActivity(ReportTopSales.class, new ReportTopSales("", "").createIntent(app)).setup().get();
        ((RadioButton) form.findViewById(R.id.report_topsales_sumby_quantity)).setChecked(true);
        ((EditText) form.findViewById(R.id.report_topsales_top)).setText("5");
        // Ranked by quantity, top 5; only two items were sold, so two rows, A1's 2 units above
        // B1's 1.
        ListAdapter top = rows(openNext(form, R.id.button_topsales_view_report));
        assertEquals(2, top.getCount());
        assertEquals("A1", ((TopSales) top.getItem(0)).getItemCode());
        assertEquals(2, ((TopSales) top.getItem(0)).getQuantity(), 0.001);
    }

    @Test
    public void topSalesRefusesAnEmptyCount() {
        Activity form = Robolectric.buildActivity(ReportTopSales.class, new ReportTopSales("", "").createIntent(app)).setup().get();
        EditText top = form.findViewById(R.id.report_topsales_top);
        top.setText("");
        // An empty count is refused like the empty date.
        form.findViewById(R.id.button_topsales_view_report).performClick();
        assertNotNull(top.getError());
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void profitAsTableAndAsChart() throws Exception {
        ListAdapter days = rows(open(new ReportProfit("", ""), R.id.button_profit_view_report));
        // 18 = 2 × (10 − 6) + 1 × (25 − 15) from the two articles made in setUp.
        assertEquals(18, ((DailySalesSummary) days.getItem(0)).getProfit(), 0.001);

        Activity chart = open(new ReportProfitChart("", ""), R.id.button_view_report);
        // The profit chart shows the same 18 and writes its line chart page.
        assertTrue(((TextView) chart.findViewById(R.id.profitchart_profit)).getText().toString().endsWith("18"));
        assertTrue(new File(chart.getFilesDir(), "profitlinefull.html").exists());
    }

    @Test
    public void profitExportedAfterReturningToTheReportHoldsEachDayOnce() throws Exception {
        Activity form = Robolectric.buildActivity(ReportProfit.class, new ReportProfit("", "").createIntent(app)).setup().get();
        form.findViewById(R.id.button_profit_view_report).performClick();
        ActivityController<ReportProfitSummaryResult> result = Robolectric.buildActivity(ReportProfitSummaryResult.class, shadowOf(form).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        // Leaving and returning sends the result screen through its restart path, and the looper
        // is idled again for the reload.
        result.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();

        shadowOf(result.get()).clickMenuItem(R.id.action_report_profitsummary_email);
        // Two lines: the file's first line and today's single row, so the reload did not add the
        // day a second time.
        List<String> rows = Files.readAllLines(new File(result.get().getExternalCacheDir(), "profitreport.csv").toPath());
        assertEquals(rows.toString(), 2, rows.size());
    }

    @Test
    public void salesPerCustomerAndPerCashier() throws Exception {
        Partner customer = new Partner();
        customer.setName("Acme");
        customer.setType("CUSTOMER");
        customer.setStore(app.getDefaultStore());
        db.partnerDao.savePartner(customer);
        // A third sale: 3 of A1 by the second cashier to Acme.
        sell(db.articleDao.findByItemCode("A1"), 3, "sam@example.com", "CASH", db.partnerDao.findPartnerByName("Acme", "CUSTOMER"));

        ListAdapter customers = rows(open(new ReportCustomerSales("", ""), R.id.button_customersales_view_report));
        // Sales with no customer and the sale to Acme make two customer rows; the two create-by
        // values make two cashier rows.
        assertEquals(2, customers.getCount());
        ListAdapter cashiers = rows(open(new ReportCashierSales("", ""), R.id.button_customersales_view_report));
        assertEquals(2, cashiers.getCount());
    }

    @Test
    public void aCashierWithoutAUserRowIsNamedNone() throws Exception {
        // The default cashier value matches no user row and is reported as NONE, while the other
        // resolves to a user's name; names are trimmed before comparing.
        ListAdapter cashiers = rows(open(new ReportCashierSales("", ""), R.id.button_customersales_view_report));
        HashSet<String> names = new HashSet<>();
        for (int i = 0; i < cashiers.getCount(); i++) {
            names.add(((CashierSalesSummary) cashiers.getItem(i)).getName().trim());
        }
        assertEquals(new HashSet<>(Arrays.asList("NONE", "Sam")), names);
    }

    @Test
    public void salesByProductAndItsPrintOnA58mmPrinter() throws Exception {
        // Connecting needs the Bluetooth connect permission on newer platforms.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:62:33:44:55");
        shadowOf(printer).setName("Printer");
        // An enabled adapter with one bonded device named Printer is what the print path finds.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Arrays.asList(printer)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Reading the socket's sink returns the bytes the app writes to that device.
        InputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        app.setPrinterModel("Other 58 mm Bluetooth");
        app.setPrinterBluetoothName("Printer");
        // The printer is named like the bonded device, and the address is left empty.
        app.setPrinterBluetoothAddress("");

        Activity result = open(new ReportSalesByProduct("", ""), R.id.view_report);
        ListAdapter products = rows(result);
        assertEquals(2, products.getCount());
        // Row 0 is A1 with 20.
        assertEquals(20, ((ReportSalesByProductByTeamDTO) products.getItem(0)).getTotalAmount(), 0.001);

        shadowOf(result).clickMenuItem(R.id.action_reprint);
        // All bytes written so far are read at once; ISO-8859-1 maps each byte to one char, so the
        // item descriptions can be searched.
        byte[] printed = new byte[paper.available()];
        paper.read(printed);
        String text = new String(printed, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("Item A1") && text.contains("Item B1"));
    }

    @Test
    public void inventoryListsEveryItem() throws Exception {
        // A1 and B1 are the only articles.
        assertEquals(2, rows(open(new ReportInventory("", ""), R.id.button_inventory_view)).getCount());
    }

    @Test
    public void inventoryExportKeepsADescriptionWithACommaInOneColumn() throws Exception {
        Article coffee = new Article();
        coffee.setItemCode("C1");
        // A description with a comma, which must be quoted to stay one CSV field.
        coffee.setDescription("Coffee, large");
        coffee.setCategory(db.categoryDao.findByName("Drinks"));
        coffee.setNormalPrice(12);
        coffee.setCurrency("IDR");
        db.articleDao.insert(coffee);

        Activity result = open(new ReportInventory("", ""), R.id.button_inventory_view);
        shadowOf(result).clickMenuItem(R.id.action_report_inventory_email);
        String csv = new String(Files.readAllBytes(new File(result.getExternalCacheDir(), "inventoryreport.csv").toPath()), StandardCharsets.UTF_8);
        // The row shows the code, the quoted description and the normal price 12 as 12.0.
        assertTrue(csv, csv.contains(",C1,\"Coffee, large\",12.0,"));
    }

    private ExpenseMaster account(String type, String name) {
        ExpenseMaster account = new ExpenseMaster();
        account.setType(type);
        account.setName(name);
        account.setDescription(name);
        db.expenseMasterDao.insert(account);
        // Reads the account back by name so it carries the id given on insert.
        return db.expenseMasterDao.findByName(name);
    }

    private void record(String type, String docNum, ExpenseMaster debited, ExpenseMaster credited, double amount, String notes) throws Exception {
        ExpenseTransaction document = new ExpenseTransaction();
        document.setDocDate(new Date());
        document.setCreateTime(new Date());
        document.setDocNum(docNum);
        document.setType(type);
        document.setNotes(notes);
        document.setCreateBy("sam@example.com");
        document.setTotalAmount(amount);
        for (int i = 0; i < 2; i++) {
            ExpenseLineTransaction line = new ExpenseLineTransaction();
            line.setAcct(i == 0 ? debited : credited);
            line.setDebit(i == 0 ? amount : 0);
            line.setCredit(i == 0 ? 0 : amount);
            line.setNote(notes);
            document.addLine(line);
        }
        document.setTotalLine(2);
        db.expenseTransactionDao.insertTransaction(document, null, null);
    }

    @Test
    public void cashBankAndExpenseReports() throws Exception {
        ExpenseMaster cash = account("C", "Cash");
        ExpenseMaster clearing = account("S", "Clearing");
        ExpenseMaster power = account("E", "Electricity");
        ExpenseMaster water = account("E", "Water");
        // Cash is debited 150 by CI1 and credited 40 and 15 by the two expenses.
        record("CI", "CI1", cash, clearing, 150, "");
        record("EX", "EX1", power, cash, 40, "power");
        record("EX", "EX2", water, cash, 15, "water");

        ListAdapter cashLines = rows(open(new ReportCashBankActivity("", ""), R.id.button_view));
        // Three cash lines in order: the 150 debit first, then the 40 credit.
        assertEquals(3, cashLines.getCount());
        assertEquals(150, ((ExpenseLineTransaction) cashLines.getItem(0)).getDebit(), 0.001);
        assertEquals(40, ((ExpenseLineTransaction) cashLines.getItem(1)).getCredit(), 0.001);
        ListAdapter expenseLines = rows(open(new ReportExpenseActivity("", ""), R.id.button_view));
        // Only the two expense documents debit expense accounts; Electricity comes first.
        assertEquals(2, expenseLines.getCount());
        assertEquals("Electricity", ((ExpenseLineTransaction) expenseLines.getItem(0)).getAcct().getName());
    }

    @Test
    public void attendanceOfThePeriod() throws Exception {
        for (int i = 0; i < 2; i++) {
            Attendance attendance = new Attendance();
            attendance.setUser(app.getLoggedInUser());
            attendance.setCheckInTime(new Date());
            attendance.setCreateTime(new Date());
            attendance.setUpdateTime(new Date());
            // Attendance rows are inserted through specialPriceWhsDao.
            db.specialPriceWhsDao.insert(attendance);
        }
        assertEquals(2, rows(open(new ReportAttendanceActivity("", ""), R.id.button_view)).getCount());
    }

    /** A visit to customer Acme today by each of the users, saved by the app's DAO. */
    private void visits(User... users) throws Exception {
        Partner customer = new Partner();
        customer.setName("Acme");
        customer.setType("CUSTOMER");
        customer.setStore(app.getDefaultStore());
        // The customer is saved once and read back by name for each visit.
        db.partnerDao.savePartner(customer);
        for (int i = 0; i < users.length; i++) {
            SalesmanVisit visit = new SalesmanVisit();
            visit.setDocNum("V" + i);
            visit.setDocDate(new Date());
            visit.setCheckIn(new Date());
            visit.setCreateTime(new Date());
            visit.setUpdateTime(new Date());
            visit.setUser(users[i]);
            visit.setPartner(db.partnerDao.findPartnerByName("Acme", "CUSTOMER"));
            visit.setNote("visit " + i);
            db.salesmanVisitDao.insert(visit);
        }
    }

    @Test
    public void salesmanVisitsOfThePeriod() throws Exception {
        // Both visits are by the logged-in user.
        visits(app.getLoggedInUser(), app.getLoggedInUser());
        assertEquals(2, rows(open(new ReportSalesmanVisitActivity("", ""), R.id.button_view)).getCount());
    }

    @Test
    public void salesmanVisitsOfThePickedSalesmanOnly() throws Exception {
        // User 8 is inserted with SQL only, without a listing in the store.
        db.documentCounterDao.database.execSQL("INSERT INTO USER (id, store_id, firstname, email, status) VALUES (8, 1, 'Ana', 'ana@example.com', 'CONFIRMED')");
        visits(app.getLoggedInUser(), db.userDao.getUserById(8, false));
        Activity form = Robolectric.buildActivity(ReportSalesmanVisitActivity.class).setup().get();
        form.findViewById(R.id.user).performClick();
        // row 0 is "all users", row 1 the logged-in user Sam (Ana has no listing in the store)
        ListView users = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        // getView builds the row outside the list so that its panel's click handler picks that
        // user.
        users.getAdapter().getView(1, null, users).findViewById(R.id.layout_panel).performClick();
        ListAdapter visits = rows(openNext(form, R.id.button_view));
        assertEquals(1, visits.getCount());
        // Only the visit by the logged-in user, id 7, remains.
        assertEquals(7, ((SalesmanVisit) visits.getItem(0)).getUser().getId());
    }

    @Test
    public void salesByProductByTeam() throws Exception {
        ListAdapter products = rows(open(new ReportSalesByProductByTeam("", ""), R.id.view_report));
        assertEquals(2, products.getCount());
        // Row 1 is B1 with its 25.
        assertEquals(25, ((ReportSalesByProductByTeamDTO) products.getItem(1)).getTotalAmount(), 0.001);
    }

    @Test
    public void componentConsumptionOfSetsSoldAndItsDetail() throws Exception {
        Article set = new Article();
        set.setItemCode("S1");
        set.setDescription("Lunch set");
        set.setCategory(db.categoryDao.findByName("Food"));
        set.setNormalPrice(30);
        set.setCurrency("IDR");
        set.setNonStock(true);
        // S1 is a non-stock set whose components are A1 × 1 and B1 × 2, from the quantity i + 1.
        set.setSets(true);
        db.articleDao.insert(set);
        String[] components = {"A1", "B1"};
        for (int i = 0; i < components.length; i++) {
            ComponentLine line = new ComponentLine();
            line.setParent(db.articleDao.findByItemCode("S1"));
            line.setComponent(db.articleDao.findByItemCode(components[i]));
            line.setQuantity(i + 1);
            line.setListindex(i);
            db.complineDao.insertComponentLine(line);
        }
        // Selling 3 sets consumes 3 of A1 and 6 of B1.
        sell(db.articleDao.findByItemCode("S1"), 3);

        ReportComponentConsumptionResult result = (ReportComponentConsumptionResult) open(new ReportComponentConsumption("", ""), R.id.button_view_report);
        ListAdapter used = rows(result);
        assertEquals(2, used.getCount());
        // Row 1 is B1: 3 × 2 = 6.
        assertEquals(6, ((ReportComponentConsumptionSummary) used.getItem(1)).getQuantity(), 0.001);

        // Clicking the component row opens the sales it came from: the one sale of the set.
        result.getListView().performItemClick(null, 1, 1);
        ListAdapter detail = rows(openStarted(result));
        assertEquals(1, detail.getCount());
    }

    @Test
    public void formsRefuseABarChartOverThirtyDaysAndAnUnreadableThreshold() {
        ReportDailySales daily = Robolectric.buildActivity(ReportDailySales.class).setup().get();
        ((RadioButton) daily.findViewById(R.id.radio1)).setChecked(true);
        ((EditText) daily.findViewById(R.id.form_dailysales_from_date)).setText(app.getDateFormat().format(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000)));
        daily.findViewById(R.id.button_dailysales_view_report).performClick();
        assertNull(shadowOf(daily).getNextStartedActivity());

        ReportInventory inventory = Robolectric.buildActivity(ReportInventory.class).setup().get();
        EditText threshold = inventory.findViewById(R.id.report_inventory_lessqty);
        // A threshold that is not a number is refused with a field error.
        threshold.setText("two");
        inventory.findViewById(R.id.button_inventory_view).performClick();
        assertNotNull(threshold.getError());
        assertNull(shadowOf(inventory).getNextStartedActivity());
    }

    @Test
    public void reportMenuOpensAGrantedReportAndRefusesOthers() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (main.getString(R.string.main_menu_reports).equals(menu.getItemAtPosition(i))) menu.performItemClick(null, i, i);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        ReportActivity reports = Robolectric.buildActivity(ReportActivity.class, started).setup().get();
        // The report screen lists 19 rows; access is checked when a row is clicked.
        assertEquals(19, reports.getListAdapter().getCount());

        reports.getListView().performItemClick(null, 0, 0);
        assertEquals(ReportDailySales.class.getName(), shadowOf(reports).getNextStartedActivity().getComponent().getClassName());
        reports.getListView().performItemClick(null, 1, 1);
        // Row 1 is not granted here, so no activity starts and the permission alert shows.
        assertNull(shadowOf(reports).getNextStartedActivity());
        assertEquals(reports.getString(R.string.error_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private GoodReceipt receipt(String docNum, Article article, double quantity) {
        GoodReceipt receipt = new GoodReceipt();
        receipt.setDocNum(docNum);
        receipt.setDocDate(new Date());
        receipt.setCreateTime(new Date());
        // One line of the given quantity; the 20 below comes from this line's 2 per unit × 10
        // units.
        receipt.addLine(article, quantity, 5, 2, "");
        return receipt;
    }

    @Test
    public void aSuppliersDailyPurchasesCostOnlyItsOwnReceipts() throws Exception {
        // The suppliers are created and Alpha chosen before any receipt exists; the query runs
        // only when the button is pressed.
        Activity form = formForAlpha(new ReportDailyPurchase("", ""));
        GoodReceipt alpha = receipt("R1", db.articleDao.findByItemCode("A1"), 10);
        alpha.setPartner(db.partnerDao.findPartnerByName("Alpha", "SUPPLIER"));
        db.grDao.saveReceipt(alpha, null, "device", "r1");
        GoodReceipt beta = receipt("R2", db.articleDao.findByItemCode("B1"), 4);
        beta.setPartner(db.partnerDao.findPartnerByName("Beta", "SUPPLIER"));
        db.grDao.saveReceipt(beta, null, "device", "r2");

        ListAdapter purchases = rows(openNext(form, R.id.button_dailypurchase_view_report));
        // Only Alpha's receipt counts: 10 units × 2 = 20; Beta's 4 units are left out.
        assertEquals(1, purchases.getCount());
        assertEquals(20, ((DailyPurchaseSummary) purchases.getItem(0)).getCost(), 0.001);
    }

    @Test
    public void anItemsPurchasesAreExportedWithoutCostsForAUserWithoutTheCostRight() throws Exception {
        // Removes action 801, which granted() gives, from every role, so the export runs without
        // it.
        db.documentCounterDao.database.execSQL("DELETE FROM ROLEACTION WHERE action_id = 801");
        db.grDao.saveReceipt(receipt("R1", db.articleDao.findByItemCode("A1"), 10), null, "device", "r1");

        Activity form = Robolectric.buildActivity(ReportDailyPurchase.class, new ReportDailyPurchase("", "").createIntent(app)).setup().get();
        ((EditText) form.findViewById(R.id.form_dailypurchase_itemcode)).setText("A1");
        Activity result = openNext(form, R.id.button_dailypurchase_view_report);
        shadowOf(result).clickMenuItem(R.id.action_report_dailypurchase_email);
        List<String> rows = Files.readAllLines(new File(result.getExternalCacheDir(), "purchasereportperitem.csv").toPath());
        // Row 1 is the first data row; it ends after the quantity 10.0 with nothing after the last
        // comma.
        assertEquals("R1," + app.getDateFormat().format(new Date()) + ",A1,Item A1,10.0,", rows.get(1));
    }

    @Test
    public void purchasesGoodsIssuesAndItemTransactions() throws Exception {
        Article drink = db.articleDao.findByItemCode("A1");
        db.grDao.saveReceipt(receipt("R1", drink, 10), null, "device", "r1");
        db.grDao.saveReceipt(receipt("R2", db.articleDao.findByItemCode("B1"), 4), null, "device", "r2");
        GoodIssue issue = new GoodIssue();
        issue.setDocNum("I1");
        issue.setDocDate(new Date());
        issue.setCreateTime(new Date());
        issue.addLine(drink, 3, 5, 2, "");
        db.giDao.saveIssue(issue, "device", "i1");

        ListAdapter purchases = rows(open(new ReportDailyPurchase("", ""), R.id.button_dailypurchase_view_report));
        assertEquals(1, purchases.getCount());
        // 10 + 4 = 14 units received today, in one row.
        assertEquals(14, ((DailyPurchaseSummary) purchases.getItem(0)).getQuantity(), 0.001);
        ListAdapter issues = rows(open(new ReportDailyIssueActivity("", ""), R.id.button_view_report));
        assertEquals(3, ((DailyIssueSummary) issues.getItem(0)).getQuantity(), 0.001);
        Activity form = Robolectric.buildActivity(ReportTransaction.class, new ReportTransaction("", "").createIntent(app)).setup().get();
        ((EditText) form.findViewById(R.id.form_invtrans_item)).setText("A1");
        ListAdapter moves = rows(openNext(form, R.id.button_invtrans_view_report));
        // A1 moved three times: the setUp sale, receipt R1 and issue I1.
        assertEquals(3, moves.getCount());
    }

    /** Suppliers Alpha and Beta; the report form with Alpha picked in its supplier spinner. */
    private Activity formForAlpha(ReportEntry entry) {
        for (String name : new String[]{"Alpha", "Beta"}) {
            Partner supplier = new Partner();
            supplier.setName(name);
            supplier.setType("SUPPLIER");
            supplier.setStore(app.getDefaultStore());
            db.partnerDao.savePartner(supplier);
        }
        Activity form = Robolectric.buildActivity(((Activity) entry).getClass(), entry.createIntent(app)).setup().get();
        Spinner suppliers = form.findViewById(R.id.spinner_supplier);
        for (int i = 0; i < suppliers.getCount(); i++) {
            // Spinner items are compared as strings with the supplier name.
            if ("Alpha".equals(suppliers.getItemAtPosition(i))) {
                suppliers.setSelection(i);
            }
        }
        return form;
    }

    @Test
    public void aSuppliersDayOfIssuesListsOnlyItsOwnIssues() throws Exception {
        Activity form = formForAlpha(new ReportDailyIssueActivity("", ""));
        for (String supplier : new String[]{"Alpha", "Beta"}) {
            GoodIssue issue = new GoodIssue();
            // The supplier name also serves as document number and unique number.
            issue.setDocNum(supplier);
            issue.setDocDate(new Date());
            issue.setCreateTime(new Date());
            issue.setPartner(db.partnerDao.findPartnerByName(supplier, "SUPPLIER"));
            issue.addLine(db.articleDao.findByItemCode("A1"), 3, 5, 2, "");
            db.giDao.saveIssue(issue, "device", supplier);
        }
        ListActivity days = (ListActivity) openNext(form, R.id.button_view_report);
        // Row 0 is today; clicking it opens that day's issues for the chosen supplier only.
        days.getListView().performItemClick(null, 0, 0);
        ListAdapter issues = rows(openStarted(days));
        assertEquals(1, issues.getCount());
        assertEquals("Alpha", ((GoodIssue) issues.getItem(0)).getDocNum());
    }

    @Test
    public void aSuppliersDayOfPurchasesListsOnlyItsOwnReceipts() throws Exception {
        Activity form = formForAlpha(new ReportDailyPurchase("", ""));
        for (String supplier : new String[]{"Alpha", "Beta"}) {
            GoodReceipt receipt = receipt(supplier, db.articleDao.findByItemCode("A1"), 10);
            receipt.setPartner(db.partnerDao.findPartnerByName(supplier, "SUPPLIER"));
            db.grDao.saveReceipt(receipt, null, "device", supplier);
        }
        ListActivity days = (ListActivity) openNext(form, R.id.button_dailypurchase_view_report);
        // Row 0 is today; clicking it opens that day's receipts for the chosen supplier only.
        days.getListView().performItemClick(null, 0, 0);
        ListAdapter receipts = rows(openStarted(days));
        assertEquals(1, receipts.getCount());
        assertEquals("Alpha", ((GoodReceipt) receipts.getItem(0)).getDocNum());
    }
}
