/*
 * Builds the reports menu from a fixed list of ReportEntry objects and opens the chosen report
 * only if the logged-in user may run it. Each entry is an Activity subclass built with its title
 * and description strings. It serves only as menu data: it gives its report id and an Intent for
 * its own class, and Android then creates a separate instance of that class. The list order is the
 * menu order, because clicks index the list by position, and onResume gives the same list to a new
 * ReportMenuAdapter each time. After setup, a subscription expiry check is posted to run shortly
 * afterwards.
 */
package com.rallalin.ireappro.report;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.InAppPurchase;

import java.util.ArrayList;
import java.util.List;

import app.report.adapter.ReportEntry;
import app.report.adapter.ReportMenuAdapter;
import app.subscription.SubscriptionExpiryChecker;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

public class ReportActivity extends ListActivity {

	/**
	 * Holds the menu entries in display order, and a row's position in the ListView is its index
	 * here. Adding, removing or reordering entries therefore changes which report a row opens.
	 */
	private List<ReportEntry> reports;
	private AppDatabase dataManager;
	private iReapApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		app = (iReapApplication) getApplication();
		dataManager = AppDatabase.getInstance(this);
		
		reports = new ArrayList<ReportEntry>();

		// Each instance created here only carries a title, description and report id. The screen
		// that opens comes from the Intent and is a different instance.
		reports.add(new ReportDailySales(getResources()
			.getString(R.string.report_dailysales_title),
			getResources().getString(R.string.report_dailysales_description)));
		reports.add(new ReportSalesByCategory(getResources()
			.getString(R.string.report_salesbycat_title), getResources()
			.getString(R.string.report_salesbycat_description)));
		reports.add(new ReportDailyPayment(getResources()
			.getString(R.string.report_dailypay_title), getResources()
			.getString(R.string.report_dailypay_description)));
		reports.add(new ReportTopSales(getResources()
			.getString(R.string.report_topsales_title), getResources()
			.getString(R.string.report_topsales_description)));
		reports.add(new ReportInventory(getResources()
			.getString(R.string.report_inventory_title), getResources()
			.getString(R.string.report_inventory_description)));
		reports.add(new ReportTransaction(getResources()
			.getString(R.string.report_transaction_title), getResources()
			.getString(R.string.report_transaction_description)));
		reports.add(new ReportProfit(getResources()
			.getString(R.string.report_profit_title), getResources()
			.getString(R.string.report_profit_description)));
		reports.add(new ReportProfitChart(getResources()
				.getString(R.string.report_profitchart_title), getResources()
				.getString(R.string.report_profitchart_description)));
		reports.add(new ReportDailyPurchase(getResources()
			.getString(R.string.report_dailypurchase_title), getResources()
			.getString(R.string.report_dailypurchase_description)));
		reports.add(new ReportDailyIssueActivity(getResources()
				.getString(R.string.report_daily_issue_title),getResources()
				.getString(R.string.report_daily_issue_description)));

		reports.add(new ReportCustomerSales(getResources()
				.getString(R.string.report_customersales_title),getResources()
				.getString(R.string.report_customersales_description)));
		reports.add(new ReportSalesByProduct(getResources()
				.getString(R.string.report_sales_by_product_title),getResources()
				.getString(R.string.report_sales_by_product_description)));

		reports.add(new ReportSalesByProductByTeam(getResources()
				.getString(R.string.report_sales_by_product_by_team_title),getResources()
				.getString(R.string.report_sales_by_product_by_team_description)));

		reports.add(new ReportCashierSales(getResources()
				.getString(R.string.report_cashier_sales_title),getResources()
				.getString(R.string.report_cashier_sales_description)));

		reports.add(new ReportCashBankActivity(getResources()
				.getString(R.string.report_cashbank_title),getResources()
				.getString(R.string.report_cashbank_description)));
		reports.add(new ReportExpenseActivity(getResources()
				.getString(R.string.report_expense_title),getResources()
				.getString(R.string.report_expense_description)));

		reports.add(new ReportAttendanceActivity(getResources()
				.getString(R.string.report_attendance_title),getResources()
				.getString(R.string.report_attendance_description)));

		reports.add(new ReportComponentConsumption(getResources()
				.getString(R.string.report_component_consumption_title),getResources()
				.getString(R.string.report_component_consumption_description)));

		reports.add(new ReportSalesmanVisitActivity(getResources()
				.getString(R.string.report_salesman_visit_title),getResources()
				.getString(R.string.report_salesman_visit_description)));

		ListView listView = getListView();
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// The most recent in-app purchase record supplies the active-until value checked below.
		InAppPurchase p = dataManager.srDao.findLatest();

		// Runs the expiry checker on this thread's looper about 100 ms after onCreate returns,
		// rather than inside onCreate itself.
		new Handler().postDelayed(new SubscriptionExpiryChecker(p.getActiveUntil(), ReportActivity.this ),100);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The position is used directly as an index into reports, so the adapter must show the
		// entries in list order.
		ReportEntry entry = reports.get(position);
		// Each click checks the permission against the logged-in user, the device's store and the
		// entry's report id. A denied report shows a message and opens nothing.
		if (dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), entry.getReportId())) {
			startActivity(entry.createIntent(this));
		} else {
			DialogHelper.showMessage(getString(R.string.error_permission_title), 
					getString(R.string.error_permission), ReportActivity.this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report, menu);
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		super.onResume();
		app = (iReapApplication) getApplication();
		// The adapter is rebuilt on every resume, not only on create, so it is created afresh each
		// time the screen returns to the front. It receives the application object as well as the
		// entries.
		setListAdapter(new ReportMenuAdapter(this, app, reports));
	}
}
