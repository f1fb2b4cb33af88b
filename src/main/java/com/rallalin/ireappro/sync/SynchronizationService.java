/*
 * Runs the app's data synchronisation as an Android service by building a chain of sync processor
 * objects, linking each to the next with setListener or setCallback, and starting only the chain's
 * head. Three entry points choose the chain. startSync builds the full chain, with extra reset and
 * inventory download steps when reset is true; syncSpecificTrx builds a shorter chain that begins
 * at SalesSync; syncHistory runs SalesmanHistorySync alone. A receiver registered in onCreate
 * tracks status, message, max and progress from SYNC_BROADCAST local broadcasts, and on any status
 * other than STATUS_SHOW it sends REFRESH, clears the running flag and stops the service. Bound
 * clients read that state through LocalBinder and the getters.
 */
package com.rallalin.ireappro.sync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import app.sync.ArticleSyncProcessor;
import app.sync.ArticleSyncProcessor2;
import app.sync.AttendanceCheckOutSync;
import app.sync.AttendanceOutSync;
import app.sync.AttendancePictureUploadProcessor;
import app.sync.AttendanceSyncProcessor;
import app.sync.CategorySyncProcessor;
import app.sync.ComponentSyncProcessor;
import app.sync.CompanySyncProcessor;
import app.sync.CounterSync;
import app.sync.CounterSyncProcessor;
import app.sync.DeviceSync;
import app.sync.DiscountByQtySyncProcessor;
import app.sync.DownToDestSyncProcessor;
import app.sync.ExpenseBalanceSyncProcessor;
import app.sync.ExpenseMasterSyncProcessor;
import app.sync.ExpenseTransactionSync;
import app.sync.GoodIssueSyncProcessor;
import app.sync.InvBalanceSync;
import app.sync.InvBalanceSyncProcessor;
import app.sync.InvListingDownloadProcessor;
import app.sync.InvListingUploadProcessor;
import app.sync.LastArticleSyncProcessor;
import app.sync.LoyaltyConfigSync;
import app.sync.MultiPriceSyncProcessor;
import app.sync.PartnerSyncProcessor;
import app.sync.PayMethodSyncProcessor;
import app.sync.PointTrxSync;
import app.sync.PriceListDetailSyncProcessor;
import app.sync.PurchaseSyncProcessor;
import app.sync.ResetSync;
import app.sync.SalesOrderSyncProcessor;
import app.sync.SalesOrderSyncProcessor2;
import app.sync.SalesOrderSyncProcessor3;
import app.sync.SalesOrderSyncProcessor4;
import app.sync.SalesSync;
import app.sync.SalesmanDeviceSyncProcessor;
import app.sync.SalesmanHistorySync;
import app.sync.SalesmanScheduleSyncProcessor;
import app.sync.SalesmanVisitPictureSyncProcessor;
import app.sync.SalesmanVisitSync;
import app.sync.SecuritySyncProcessor;
import app.sync.SpecialPriceSyncProcessor;
import app.sync.SpecialQuerySync;
import app.sync.SpecialQuerySync2;
import app.sync.StockListDeleteSyncProcessor;
import app.sync.StockListSyncProcessor;
import app.sync.StockListSyncProcessor2;
import app.sync.StockRequestSyncProcessor;
import app.sync.StoreSyncProcessor;
import app.sync.SyncDownloadInvTransProcessor;
import app.sync.SyncGoodReceiptProcessor;
import app.sync.SyncInvTransProcessor;
import app.sync.SyncPriceListProcessor;
import app.sync.SyncSpecialPriceProcessor;
import app.sync.TokenSyncProcessor;
import app.sync.TransferInUploadProcessor;
import app.sync.TransferOutSync;
import app.sync.TransferOutSyncProcessor;
import app.sync.TransferOutSyncProcessor2;
import app.sync.TransferRequestFixProcessor;
import app.sync.TransferRequestSync;
import app.sync.TransferUploadSync;
import app.sync.UserSync;

import com.rallalin.ireappro.iReapApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The running flag is the only guard against overlapping chains: each start method does nothing
 * while it is true, and statusReceiver is the one place that sets it back to false.
 */
public class SynchronizationService extends Service {

    // local binder class
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance, so a client bound in the same process can call
         * the start methods and read isRunning, getMax, getProgress and getMessage directly.
         */
        public SynchronizationService getService() {
            return SynchronizationService.this;
        }
    }

    /**
     * Written by statusReceiver and set by the start methods when they begin a chain, so a second
     * start request arriving before the first STATUS_SHOW broadcast does not pass the guard.
     */
    private boolean running;
    /**
     * Written by statusReceiver through the setters and never cleared when a new chain starts, so
     * until the first broadcast of a run these still hold the previous run's values.
     */
    private int max;
    private int progress;
    private String message;

    /**
     * One binder per service instance; onBind hands the same object to every client.
     */
    private LocalBinder binder = new LocalBinder();

    /**
     * Registered in onCreate for the SYNC_BROADCAST action through LocalBroadcastManager, so it
     * only hears broadcasts sent within this app's process.
     */
    BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Intents without a KEY_STATUS extra are ignored entirely, so message, max and
            // progress are taken only from broadcasts that also carry a status.
            Bundle extras = intent.getExtras();
            if(extras.containsKey("KEY_STATUS")) {
                // STATUS_SHOW marks the chain as in progress; every other status value, whatever
                // its text, is treated as the end of the run.
                if(extras.getString("KEY_STATUS").equals("STATUS_SHOW")) {
                    running = true;
                } else {
                    // Sends the REFRESH local broadcast so other parts of the app can react to the
                    // finished run before the service stops itself.
                    Intent bcintent = new Intent("com.rallalin.ireappro.REFRESH");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(bcintent);
                    // Cleared before stopSelf, so a start request arriving after this broadcast is
                    // accepted again.
                    running = false;
                    // stopSelf ends the started state, but while clients remain bound Android
                    // keeps the service alive until they unbind, so its fields can still be read
                    // after this.
                    stopSelf();
                }

                // These extras are applied after the status check, so a final non-SHOW broadcast
                // can still carry a closing message or progress that clients read after the stop.
                if(extras.containsKey("KEY_MESSAGE")) {
                    String message = extras.getString("KEY_MESSAGE");
                    setMessage(message);
                }
                // Copied as given with no range check, so max may be zero and a client dividing
                // progress by it has to allow for that.
                if(extras.containsKey("KEY_MAX")) {
                    int max = extras.getInt("KEY_MAX");
                    setMax(max);
                }
                if(extras.containsKey("KEY_PROGRESS")) {
                    int progress = extras.getInt("KEY_PROGRESS");
                    setProgress(progress);
                }

            }
        }
    };

    /**
     * Builds the full chain and starts it. With reset false the order is SecuritySync,
     * CompanySync, DeviceSync, StoreSync, TokenSync, UserSync, PartnerSync, CategorySync,
     * ArticleSyncProcessor2, then components, prices and transfers through to SalesSync and the
     * upload tail, ending at SalesmanScheduleSyncProcessor. With reset true, ResetSync runs first,
     * LastArticleSyncProcessor and ArticleSyncProcessor sit between CategorySync and
     * ArticleSyncProcessor2, and four inventory downloads come before SalesSync.
     */
    public void startSync(boolean reset){
        // A call while a chain is running is dropped silently, not queued.
        if(!running) {
            running = true;

            new StringBuilder().append("reset flag: ").append(reset);
            // Logs the start time at error level; this SimpleDateFormat uses the device's default
            // locale.
            Log.e("jdoe start sync", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            // Every processor receives this service as its context plus the same application
            // object.
            iReapApplication app = (iReapApplication) getApplication();

            // reset
            ResetSync resetSync = new ResetSync(this, app);

            // security
            SecuritySyncProcessor securitySync = new SecuritySyncProcessor(this, app);

            // company list
            CompanySyncProcessor companyListProcessor = new CompanySyncProcessor(this, app);

            // device verification
            DeviceSync deviceSync = new DeviceSync(this, app);

            // store list & main store id
            StoreSyncProcessor storeListProcessor = new StoreSyncProcessor(this, app);

            // token
            TokenSyncProcessor tokenSync = new TokenSyncProcessor(this, app);

            // user list sync
            UserSync userSync = new UserSync(this, app);

            // partner list download
            PartnerSyncProcessor partnerListProcessor = new PartnerSyncProcessor(this, app);

            // category download
            CategorySyncProcessor categoryListProcessor = new CategorySyncProcessor(this, app);

            // article download
            ArticleSyncProcessor2 articleListProcessor = new ArticleSyncProcessor2(this, app);

            // special price download
            SpecialPriceSyncProcessor specialPriceListProcessor = new SpecialPriceSyncProcessor(this, app);

            // multi price download
            MultiPriceSyncProcessor multiPriceListProcessor = new MultiPriceSyncProcessor(this, app);

            // component download
            ComponentSyncProcessor componentListProcessor = new ComponentSyncProcessor(this, app);
            //===================================================================================//
            // sales synch
            SalesSync salesSync = new SalesSync(this, app);

            // good receipt synch
            SyncGoodReceiptProcessor goodReceiptProcessor = new SyncGoodReceiptProcessor(this, app);

            // good issue synch
            GoodIssueSyncProcessor goodIssueProcessor = new GoodIssueSyncProcessor(this, app);

            // SR upload
            StockRequestSyncProcessor stockRequestProcessor = new StockRequestSyncProcessor(this, app);

            // invtrans upload
            SyncInvTransProcessor invTransProcessor = new SyncInvTransProcessor(this, app);

            // inv upload sync
            InvListingUploadProcessor invListingUploadProcessor = new InvListingUploadProcessor(this, app);

            // inv balance upload sync
            InvBalanceSyncProcessor invBalanceUploadProcessor = new InvBalanceSyncProcessor(this, app);

            // purchase order
            PurchaseSyncProcessor purchaseSyncProcessor = new PurchaseSyncProcessor(this, app);

            // counter sync
            CounterSync counterSync = new CounterSync(this, app);

            // inventory listing download
            InvListingDownloadProcessor invListingDownloadProcessor = new InvListingDownloadProcessor(this, app);

            // inventory balance sync
            InvBalanceSync invBalanceSync = new InvBalanceSync(this, app);

            // invtrans sync
            SyncDownloadInvTransProcessor invTransDownloadProcessor = new SyncDownloadInvTransProcessor(this, app);

            //===================================================================================//
            // stock request download
            StockListSyncProcessor stockListProcessor = new StockListSyncProcessor(this, app);

            // stock request confirm
            StockListSyncProcessor2 stockConfirmProcessor = new StockListSyncProcessor2(this, app);

            // pay method download
            PayMethodSyncProcessor payMethodProcessor = new PayMethodSyncProcessor(this, app);

            // transfer request
            TransferRequestSync transferRequestSync = new TransferRequestSync(this, app);

            // transfer out
            TransferOutSync transferOutSync = new TransferOutSync(this, app);

            // transfer out download detail
            DownToDestSyncProcessor downToDestSyncProcessor = new DownToDestSyncProcessor(this, app);

            // transfer out confirm detail
            TransferOutSyncProcessor transferOutProcessor = new TransferOutSyncProcessor(this, app);

            // transfer in upload
            TransferInUploadProcessor transferInUploadProcessor = new TransferInUploadProcessor(this, app);

            // transfer request fix
            TransferRequestFixProcessor transferRequestFixProcessor = new TransferRequestFixProcessor(this, app);

            // transfer out
            TransferOutSyncProcessor2 transferOutProcessor2 = new TransferOutSyncProcessor2(this, app);

            // price list download
            SyncPriceListProcessor priceListProcessor = new SyncPriceListProcessor(this, app);

            // price list detail download
            PriceListDetailSyncProcessor priceListDetailProcessor = new PriceListDetailSyncProcessor(this, app);

            // expense / non sales trx counter
            CounterSyncProcessor counterTrxExpenseProcessor = new CounterSyncProcessor(this, app);

            // expense
            ExpenseMasterSyncProcessor expMasterProcessor = new ExpenseMasterSyncProcessor(this, app);

            // expense transaction
            ExpenseTransactionSync expTrxProcessor = new ExpenseTransactionSync(this, app);

            // expense balance
            ExpenseBalanceSyncProcessor expBalanceProcessor = new ExpenseBalanceSyncProcessor(this, app);

            // LastArticle download
            LastArticleSyncProcessor lastArticleDownSync = new LastArticleSyncProcessor(this, app);

            // LastArticle Upload
            ArticleSyncProcessor articleSyncProcessor = new ArticleSyncProcessor(this, app);

            //attendance
            AttendanceSyncProcessor attendanceSyncProcessor = new AttendanceSyncProcessor(this, app);
            //attendance out
            AttendanceOutSync attendanceOutSyncProcessor = new AttendanceOutSync(this, app);

            //attendance picture upload
            AttendancePictureUploadProcessor attendancePictureUploadProcessor = new AttendancePictureUploadProcessor(this, app);

            //attendance check out
            AttendanceCheckOutSync attendanceCheckOutSyncProcessor = new AttendanceCheckOutSync(this, app);

            //discount config
            DiscountByQtySyncProcessor discountByQtySyncProcessor = new DiscountByQtySyncProcessor(this, app);

            // transfer upload
            TransferUploadSync transferUploadProcessor = new TransferUploadSync(this, app);

            // packing list delete sync
            StockListDeleteSyncProcessor stockListDeleteSyncProcessor = new StockListDeleteSyncProcessor(this, app);

            //-----------------------------------------------//
            // loyalty config
            LoyaltyConfigSync loyaltyConfigProcessor = new LoyaltyConfigSync(this, app);

            // point trx
            PointTrxSync pointTrxProcessor = new PointTrxSync(this, app);

            // Created in this order but linked the other way round: SpecialQuerySync2 runs before
            // SpecialQuerySync.
            SpecialQuerySync2 sp2Sync = new SpecialQuerySync2(this, app);
            SpecialQuerySync spSync = new SpecialQuerySync(this, app);
            //-----------------------------------------------//

            // salesman device tracking
            SalesmanDeviceSyncProcessor salesmanDeviceSyncProcessor = new SalesmanDeviceSyncProcessor(this, app);

            // sales order uploads
            SalesOrderSyncProcessor3 salesOrderSyncProcessor3 = new SalesOrderSyncProcessor3(this, app);
            // Creation order does not decide run order; the links below run these as 2, 3, 1, then
            // 4.
            SalesOrderSyncProcessor2 salesOrderSyncProcessor2 = new SalesOrderSyncProcessor2(this, app);
            SalesOrderSyncProcessor salesOrderSyncProcessor1 = new SalesOrderSyncProcessor(this, app);
            SalesOrderSyncProcessor4 salesOrderSyncProcessor4 = new SalesOrderSyncProcessor4(this, app);

            // sync special price per salesman
            SyncSpecialPriceProcessor syncSpecialPriceProcessor = new SyncSpecialPriceProcessor(this, app);

            // salesman trx history
            SalesmanHistorySync salesmanHistorySync = new SalesmanHistorySync(this, app);

            // salesman visit upload
            SalesmanVisitSync salesmanVisitSync = new SalesmanVisitSync(this, app);

            // salesman visit picture upload
            SalesmanVisitPictureSyncProcessor salesmanVisitPictureSyncProcessor = new SalesmanVisitPictureSyncProcessor(this, app);

            // salesman schedule download
            SalesmanScheduleSyncProcessor salesmanScheduleSyncProcessor = new SalesmanScheduleSyncProcessor(this, app);

            //=================================================================================//

            if(reset) {
                // ResetSync is only linked and started in reset mode. Otherwise the chain's head
                // is securitySync.
                resetSync.setCallback(securitySync);
            }
            // Links run from head to tail, each processor being given the next one through
            // setListener or setCallback depending on its class. The prefix from SecuritySync to
            // CategorySync is the same in both modes.
            securitySync.setListener(companyListProcessor);
            companyListProcessor.setListener(deviceSync);
            deviceSync.setCallback(storeListProcessor);
            storeListProcessor.setCallback(tokenSync);
            tokenSync.setCallback(userSync);
            userSync.setCallback(partnerListProcessor);
            partnerListProcessor.setListener(categoryListProcessor);

            // Reset mode inserts the LastArticle download and the ArticleSyncProcessor step before
            // the main article download; without reset, CategorySync hands straight to
            // ArticleSyncProcessor2.
            if(reset) {
                categoryListProcessor.setListener(lastArticleDownSync);
                lastArticleDownSync.setListener(articleSyncProcessor);
                articleSyncProcessor.setListener(articleListProcessor);
            } else {
                categoryListProcessor.setListener(articleListProcessor);
            }

            // From here to TransferOutSyncProcessor2 the order is the same in both modes:
            // articles, components, special prices, pay methods, multi prices, then transfer
            // request, transfer out, destination download and request fix.
            articleListProcessor.setCallback(componentListProcessor);
            componentListProcessor.setCallback(specialPriceListProcessor);
            specialPriceListProcessor.setCallback(payMethodProcessor);
            payMethodProcessor.setCallback(multiPriceListProcessor);
            multiPriceListProcessor.setListener(transferRequestSync);
            transferRequestSync.setCallback(transferOutSync);
            transferOutSync.setListener(downToDestSyncProcessor);
            downToDestSyncProcessor.setListener(transferRequestFixProcessor);
            // TransferOutSyncProcessor2 is where the two modes split again; its next step is
            // chosen below by reset.
            transferRequestFixProcessor.setCallback(transferOutProcessor2);

            //===================================================================================//

            if(reset) {
                // Reset mode routes through counter, inventory listing, inventory balance and
                // inventory transaction downloads, so these four steps are placed ahead of
                // SalesSync.
                transferOutProcessor2.setListener(counterSync);

                counterSync.setCallback(invListingDownloadProcessor);
                invListingDownloadProcessor.setCallback(invBalanceSync);
                invBalanceSync.setListener(invTransDownloadProcessor);
                // Both branches converge on salesSync, so everything linked below is shared by
                // reset and non-reset runs.
                invTransDownloadProcessor.setCallback(salesSync);

            } else {

                // jika sync data maka cek sales pending
                // sync salesTrx = mengecek trx pending
                transferOutProcessor2.setListener(salesSync);
            }

            // Shared tail, in order: sales, goods receipt, goods issue, stock request, inventory
            // transactions, listing and balance uploads, then counters, purchases, stock lists,
            // transfers, price lists, expenses, attendance, discounts, loyalty, special queries,
            // sales orders and salesman data.
            salesSync.setListener(goodReceiptProcessor);
            goodReceiptProcessor.setListener(goodIssueProcessor);
            goodIssueProcessor.setListener(stockRequestProcessor);
            stockRequestProcessor.setListener(invTransProcessor);
            invTransProcessor.setCallback(invListingUploadProcessor);
            invListingUploadProcessor.setCallback(invBalanceUploadProcessor);
            invBalanceUploadProcessor.setCallback(counterTrxExpenseProcessor);
            // The full chain runs PurchaseSyncProcessor after the counter step; syncSpecificTrx
            // keeps the counter step but leaves purchases out.
            counterTrxExpenseProcessor.setListener(purchaseSyncProcessor);
            purchaseSyncProcessor.setCallback(stockListProcessor);
            stockListProcessor.setListener(stockConfirmProcessor);
            stockConfirmProcessor.setListener(transferOutProcessor);
            transferOutProcessor.setListener(transferInUploadProcessor);
            transferInUploadProcessor.setCallback(priceListProcessor);
            priceListProcessor.setCallback(priceListDetailProcessor);
            // Expense steps run master, then balance, then transactions, which differs from their
            // creation order.
            priceListDetailProcessor.setListener(expMasterProcessor);
            expMasterProcessor.setListener(expBalanceProcessor);
            expBalanceProcessor.setListener(expTrxProcessor);
            expTrxProcessor.setCallback(attendanceSyncProcessor);
            attendanceSyncProcessor.setListener(attendanceOutSyncProcessor);
            attendanceOutSyncProcessor.setCallback(attendancePictureUploadProcessor);
            attendancePictureUploadProcessor.setCallback(attendanceCheckOutSyncProcessor);
            attendanceCheckOutSyncProcessor.setListener(discountByQtySyncProcessor);
            discountByQtySyncProcessor.setListener(transferUploadProcessor);
            transferUploadProcessor.setCallback(salesmanDeviceSyncProcessor);
            salesmanDeviceSyncProcessor.setListener(stockListDeleteSyncProcessor);
            stockListDeleteSyncProcessor.setListener(loyaltyConfigProcessor);
            loyaltyConfigProcessor.setCallback(pointTrxProcessor);
            pointTrxProcessor.setListener(sp2Sync);
            sp2Sync.setCallback(spSync);
            spSync.setCallback(salesOrderSyncProcessor2);
            salesOrderSyncProcessor2.setCallback(salesOrderSyncProcessor3);
            salesOrderSyncProcessor3.setListener(salesOrderSyncProcessor1);
            salesOrderSyncProcessor1.setListener(salesOrderSyncProcessor4);
            // SyncSpecialPriceProcessor sits between the sales orders and salesman history in the
            // full chain only.
            salesOrderSyncProcessor4.setListener(syncSpecialPriceProcessor);
            syncSpecialPriceProcessor.setListener(salesmanHistorySync);
            salesmanHistorySync.setCallback(salesmanVisitSync);
            salesmanVisitSync.setCallback(salesmanVisitPictureSyncProcessor);
            // SalesmanScheduleSyncProcessor is given no next step, so it is the last link of the
            // full chain.
            salesmanVisitPictureSyncProcessor.setListener(salesmanScheduleSyncProcessor);

            //=================================================================================//

            if(reset) {
                // Only the head is started here; every later processor is reached only through the
                // links set above.
                resetSync.start();
            } else {
                securitySync.start();
            }
        }
    }

    /**
     * Runs SalesmanHistorySync alone, with no next step, and starts it through startSync instead
     * of the start method the chained entry points call on their heads.
     */
    public void syncHistory() {
        if(!running) {
            // As with the other entry points, running stays true until statusReceiver gets a
            // non-SHOW status, so later start requests are ignored until then.
            running = true;
            iReapApplication app = (iReapApplication) getApplication();
            // salesman trx history
            SalesmanHistorySync salesmanHistorySync = new SalesmanHistorySync(this, app);
            salesmanHistorySync.startSync();
        }
    }

    /**
     * Builds a shorter chain that starts at SalesSync and leaves out the head steps from
     * SecuritySync through TransferOutSyncProcessor2. Compared with the full tail it also drops
     * the purchase, price list, expense master and balance, discount, salesman device,
     * per-salesman special price and schedule steps, and it ends at
     * SalesmanVisitPictureSyncProcessor.
     */
    public void syncSpecificTrx() {
        if(!running) {
            running = true;
            iReapApplication app = (iReapApplication) getApplication();

            // sales synch
            SalesSync salesSync = new SalesSync(this, app);
            // good receipt synch
            SyncGoodReceiptProcessor goodReceiptProcessor = new SyncGoodReceiptProcessor(this, app);
            // good issue synch
            GoodIssueSyncProcessor goodIssueProcessor = new GoodIssueSyncProcessor(this, app);
            // SR upload
            StockRequestSyncProcessor stockRequestProcessor = new StockRequestSyncProcessor(this, app);
            // invtrans upload
            SyncInvTransProcessor invTransProcessor = new SyncInvTransProcessor(this, app);
            // inv upload sync
            InvListingUploadProcessor invListingUploadProcessor = new InvListingUploadProcessor(this, app);
            // inv balance upload sync
            InvBalanceSyncProcessor invBalanceUploadProcessor = new InvBalanceSyncProcessor(this, app);
            // expense / non sales trx counter
            CounterSyncProcessor counterTrxExpenseProcessor = new CounterSyncProcessor(this, app);
            // stock request download
            StockListSyncProcessor stockListProcessor = new StockListSyncProcessor(this, app);
            // stock request confirm
            StockListSyncProcessor2 stockConfirmProcessor = new StockListSyncProcessor2(this, app);
            // transfer out confirm detail
            TransferOutSyncProcessor transferOutProcessor = new TransferOutSyncProcessor(this, app);
            // transfer in upload
            TransferInUploadProcessor transferInUploadProcessor = new TransferInUploadProcessor(this, app);
            // expense transaction
            ExpenseTransactionSync expTrxProcessor = new ExpenseTransactionSync(this, app);
            //attendance
            AttendanceSyncProcessor attendanceSyncProcessor = new AttendanceSyncProcessor(this, app);
            //attendance out
            AttendanceOutSync attendanceOutSyncProcessor = new AttendanceOutSync(this, app);
            //attendance picture upload
            AttendancePictureUploadProcessor attendancePictureUploadProcessor = new AttendancePictureUploadProcessor(this, app);
            //attendance check out
            AttendanceCheckOutSync attendanceCheckOutSyncProcessor = new AttendanceCheckOutSync(this, app);
            // transfer upload
            TransferUploadSync transferUploadProcessor = new TransferUploadSync(this, app);
            // packing list delete sync
            StockListDeleteSyncProcessor stockListDeleteSyncProcessor = new StockListDeleteSyncProcessor(this, app);
            //-----------------------------------------------//
            // loyalty config
            LoyaltyConfigSync loyaltyConfigProcessor = new LoyaltyConfigSync(this, app);
            // point trx
            PointTrxSync pointTrxProcessor = new PointTrxSync(this, app);
            SpecialQuerySync2 sp2Sync = new SpecialQuerySync2(this, app);
            SpecialQuerySync spSync = new SpecialQuerySync(this, app);
            //-----------------------------------------------//

            // sales order uploads
            SalesOrderSyncProcessor2 salesOrderSyncProcessor2 = new SalesOrderSyncProcessor2(this, app);
            SalesOrderSyncProcessor3 salesOrderSyncProcessor3 = new SalesOrderSyncProcessor3(this, app);
            SalesOrderSyncProcessor salesOrderSyncProcessor1 = new SalesOrderSyncProcessor(this, app);
            SalesOrderSyncProcessor4 salesOrderSyncProcessor4 = new SalesOrderSyncProcessor4(this, app);

            // salesman trx history
            SalesmanHistorySync salesmanHistorySync = new SalesmanHistorySync(this, app);

            // salesman visit upload
            SalesmanVisitSync salesmanVisitSync = new SalesmanVisitSync(this, app);

            // salesman visit picture upload
            SalesmanVisitPictureSyncProcessor salesmanVisitPictureSyncProcessor = new SalesmanVisitPictureSyncProcessor(this, app);

            // Same order as the full chain's shared tail up to the inventory balance upload.
            salesSync.setListener(goodReceiptProcessor);
            goodReceiptProcessor.setListener(goodIssueProcessor);
            goodIssueProcessor.setListener(stockRequestProcessor);
            stockRequestProcessor.setListener(invTransProcessor);
            invTransProcessor.setCallback(invListingUploadProcessor);
            invListingUploadProcessor.setCallback(invBalanceUploadProcessor);

            invBalanceUploadProcessor.setCallback(counterTrxExpenseProcessor);
            // Here the counter step hands straight to the stock list download, with no purchase
            // step in between.
            counterTrxExpenseProcessor.setListener(stockListProcessor);
            stockListProcessor.setListener(stockConfirmProcessor);
            stockConfirmProcessor.setListener(transferOutProcessor);
            transferOutProcessor.setListener(transferInUploadProcessor);

            // Goes from the transfer-in upload directly to expense transactions, without the price
            // list and expense master and balance steps.
            transferInUploadProcessor.setCallback(expTrxProcessor);
            expTrxProcessor.setCallback(attendanceSyncProcessor);
            attendanceSyncProcessor.setListener(attendanceOutSyncProcessor);
            attendanceOutSyncProcessor.setCallback(attendancePictureUploadProcessor);
            attendancePictureUploadProcessor.setCallback(attendanceCheckOutSyncProcessor);
            // DiscountByQtySyncProcessor is skipped here, and on the next link
            // SalesmanDeviceSyncProcessor is skipped too.
            attendanceCheckOutSyncProcessor.setListener(transferUploadProcessor);
            transferUploadProcessor.setCallback(stockListDeleteSyncProcessor);
            stockListDeleteSyncProcessor.setListener(loyaltyConfigProcessor);
            loyaltyConfigProcessor.setCallback(pointTrxProcessor);
            pointTrxProcessor.setListener(sp2Sync);
            sp2Sync.setCallback(spSync);
            spSync.setCallback(salesOrderSyncProcessor2);
            salesOrderSyncProcessor2.setCallback(salesOrderSyncProcessor3);
            salesOrderSyncProcessor3.setListener(salesOrderSyncProcessor1);
            salesOrderSyncProcessor1.setListener(salesOrderSyncProcessor4);
            // SalesOrderSyncProcessor4 leads directly to SalesmanHistorySync, without the
            // per-salesman special price step.
            salesOrderSyncProcessor4.setListener(salesmanHistorySync);
            salesmanHistorySync.setCallback(salesmanVisitSync);
            // SalesmanVisitPictureSyncProcessor gets no next step, so it ends this chain and no
            // schedule download follows.
            salesmanVisitSync.setCallback(salesmanVisitPictureSyncProcessor);

            // SalesSync is the head of this chain and the only processor started directly.
            salesSync.start();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here because Android calls onCreate before the first onStartCommand or
        // onBind, so the receiver is in place before any chain can broadcast.
        IntentFilter filter = new IntentFilter("com.rallalin.ireappro.SYNC_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the receiver so the LocalBroadcastManager singleton no longer holds a
        // reference to this destroyed service.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
    }

    /**
     * Chooses the entry point from the SYNC_SPECIFIC_KEY extra. SPECIFIC_TRX runs syncSpecificTrx,
     * RESET_DATA runs startSync(true) and SYNC_HISTORY_TRX runs syncHistory. An intent with no
     * extras or without that key runs startSync(false), and a key with any other value starts
     * nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing.
        if(intent!=null) {
            Bundle extra = intent.getExtras();
            if(extra!=null && extra.containsKey("SYNC_SPECIFIC_KEY")) {
                if("SPECIFIC_TRX".equals(extra.getString("SYNC_SPECIFIC_KEY"))) {
                    syncSpecificTrx();
                }

                // These are separate ifs, not else-ifs, but the key holds a single value, so at
                // most one of them matches.
                if("RESET_DATA".equals(extra.getString("SYNC_SPECIFIC_KEY"))) {
                    startSync(true);
                }

                if("SYNC_HISTORY_TRX".equals(extra.getString("SYNC_SPECIFIC_KEY"))) {
                    syncHistory();
                }
            } else {
                startSync(false);
            }
        }
        // With START_NOT_STICKY, Android does not recreate the service if the process is killed
        // mid-run, so an interrupted sync is not resumed automatically.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start a sync; a bound client has to call a start method itself.
        return binder;
    }

    /**
     * True from the moment a start method accepts a request until statusReceiver gets a non-SHOW
     * status.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Last KEY_MAX value received; zero until the first such broadcast.
     */
    public int getMax() {
        return max;
    }

    /**
     * Public, so code other than statusReceiver can also overwrite the value clients read.
     */
    public void setMax(int max) {
        this.max = max;
    }

    /**
     * Last KEY_PROGRESS value received, meant to be read against getMax.
     */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Last KEY_MESSAGE text received; null until the first one arrives.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
