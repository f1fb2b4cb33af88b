/*
 * Runs the app's full sync pass as a scheduled job. onStartJob checks that a company exists
 * locally and that the "reset" preference is not set, and only then calls runSyncSteps. That
 * method builds twenty-one processors, gives each one the next as its listener or callback, and
 * starts only the first. The job reports itself finished as soon as onStartJob returns.
 */
package com.rallalin.ireappro.sync;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;

import app.sync.AttendanceCheckOutSync;
import app.sync.AttendanceOutSync;
import app.sync.AttendancePictureUploadProcessor;
import app.sync.AttendanceSyncProcessor;
import app.sync.CounterSyncProcessor;
import app.sync.ExpenseTransactionSync;
import app.sync.GoodIssueSyncProcessor;
import app.sync.InvBalanceSyncProcessor;
import app.sync.InvListingUploadProcessor;
import app.sync.LoyaltyConfigSync;
import app.sync.PointTrxSync;
import app.sync.SalesOrderSyncProcessor2;
import app.sync.SalesOrderSyncProcessor3;
import app.sync.SalesSync;
import app.sync.StockListSyncProcessor;
import app.sync.StockListSyncProcessor2;
import app.sync.StockRequestSyncProcessor;
import app.sync.SyncGoodReceiptProcessor;
import app.sync.SyncInvTransProcessor;
import app.sync.TransferInUploadProcessor;
import app.sync.TransferOutSyncProcessor;
import app.ui.AppDatabase;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SyncJob extends JobService  {

    /**
     * New processors are built on every run, each with this service and the application.
     */
    public void runSyncSteps() {
        iReapApplication app = (iReapApplication)getApplication();
        SalesSync salesSync = new SalesSync(this, app);
        SyncGoodReceiptProcessor grsyncProcessor = new SyncGoodReceiptProcessor(this, app);
        GoodIssueSyncProcessor giSyncProcessor = new GoodIssueSyncProcessor(this, app);
        StockRequestSyncProcessor strSyncProcessor = new StockRequestSyncProcessor(this, app);
        SyncInvTransProcessor syncInvTransProcessor = new SyncInvTransProcessor(this, app);
        InvListingUploadProcessor invListingUploadProcessor = new InvListingUploadProcessor(this, app);
        InvBalanceSyncProcessor invBalanceSyncProcessor = new InvBalanceSyncProcessor(this, app);
        CounterSyncProcessor counterSyncProcessor = new CounterSyncProcessor(this, app);
        StockListSyncProcessor stListProcessor = new StockListSyncProcessor(this, app);
        StockListSyncProcessor2 stListProcessor2 = new StockListSyncProcessor2(this, app);
        TransferOutSyncProcessor toSyncProcessor = new TransferOutSyncProcessor(this, app);
        TransferInUploadProcessor tiUploadProcessor = new TransferInUploadProcessor(this, app);
        ExpenseTransactionSync expenseTrxSync = new ExpenseTransactionSync(this, app);
        AttendanceSyncProcessor attSyncProcessor = new AttendanceSyncProcessor(this, app);
        AttendanceOutSync attOutSyncProcessor = new AttendanceOutSync(this, app);
        AttendancePictureUploadProcessor attPsyncProcessor = new AttendancePictureUploadProcessor(this, app);
        AttendanceCheckOutSync attcheckOutProcessor = new AttendanceCheckOutSync(this, app);
        LoyaltyConfigSync loyaltySync = new LoyaltyConfigSync(this, app);
        PointTrxSync pointTrxSync = new PointTrxSync(this, app);
        SalesOrderSyncProcessor2 salesOrderSyncProcessor2 = new SalesOrderSyncProcessor2(this, app);
        SalesOrderSyncProcessor3 salesOrderSyncProcessor3 = new SalesOrderSyncProcessor3(this, app);

        // Forms a single chain: sales, goods receipt, goods issue, stock request, inventory
        // transactions, inventory listing, inventory balance, counter, both stock lists, transfer
        // out, transfer in, expenses, the four attendance steps, loyalty config, point
        // transactions and both sales order processors. setListener or setCallback is used as each
        // class provides.
        salesSync.setListener(grsyncProcessor);
        grsyncProcessor.setListener(giSyncProcessor);
        giSyncProcessor.setListener(strSyncProcessor);
        strSyncProcessor.setListener(syncInvTransProcessor);
        syncInvTransProcessor.setCallback(invListingUploadProcessor);
        invListingUploadProcessor.setCallback(invBalanceSyncProcessor);
        invBalanceSyncProcessor.setCallback(counterSyncProcessor);
        counterSyncProcessor.setListener(stListProcessor);
        stListProcessor.setListener(stListProcessor2);
        stListProcessor2.setListener(toSyncProcessor);
        toSyncProcessor.setListener(tiUploadProcessor);
        tiUploadProcessor.setCallback(expenseTrxSync);
        expenseTrxSync.setCallback(attSyncProcessor);
        attSyncProcessor.setListener(attOutSyncProcessor);
        attOutSyncProcessor.setCallback(attPsyncProcessor);
        attPsyncProcessor.setCallback(attcheckOutProcessor);
        attcheckOutProcessor.setListener(loyaltySync);
        loyaltySync.setCallback(pointTrxSync);
        pointTrxSync.setListener(salesOrderSyncProcessor2);
        // salesOrderSyncProcessor3 is given no follower, so it is the end of the chain.
        salesOrderSyncProcessor2.setCallback(salesOrderSyncProcessor3);

        // Only the head of the chain is started here.
        salesSync.startSync();
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        AppDatabase locator = AppDatabase.getInstance(this);
        Company co = locator.companyDao.getCompany();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false when the preference has never been written; when true, the sync is
        // skipped even though a company exists.
        boolean reset = preferences.getBoolean("reset", false);
        if (co != null) {
            new StringBuilder().append("company found: ").append(co.getName());
            if (!reset)
                runSyncSteps();
        }
        // Returning false tells the system the job is already done; work the processors continue
        // afterwards is not covered by the job.
        return false; //done already, not running things in worker thread
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false asks the system not to reschedule the job when it is stopped.
        return false; //never reschedule
    }
}
