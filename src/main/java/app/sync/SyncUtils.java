/*
 * Static helpers that set up hourly background sync in two ways: a sync-adapter account with a
 * periodic sync, and a persisted JobScheduler job. Both set the "syncSetupComplete" flag in
 * default preferences. The flag is always true after addSyncAccount returns, so a later
 * scheduleSyncJob call only logs and skips.
 */
package app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rallalin.ireappro.sync.AccountService;
import com.rallalin.ireappro.sync.SyncJob;

public class SyncUtils {

    public static void addSyncAccount(final Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean newAccount = false;
        final boolean setupComplete = sharedPreferences.getBoolean("syncSetupComplete", false);

        final Account account = AccountService.getSyncAccount();
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // addAccountExplicitly returns false when the account already exists, so syncability and
        // the periodic sync are configured only on the first add.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            ContentResolver.setIsSyncable(account, "com.rallalin.ireappro", 1);
            ContentResolver.setSyncAutomatically(account, "com.rallalin.ireappro", true);
            // sync every hour (seconds)
            ContentResolver.addPeriodicSync(
                    account,
                    "com.rallalin.ireappro",
                    new Bundle(),
                    3600L);
            newAccount = true;
        }

        // Either branch leaves the flag true, whether the account was just created or already
        // existed.
        if (newAccount || !setupComplete) {
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putBoolean("syncSetupComplete", true)
                    .apply();
        }
    }

    public static void removeSyncAccount(Context context) {
        final Account account = AccountService.getSyncAccount();
        final AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Removal is asynchronous with no callback, so its result is not observed, and the setup
        // flag is left as it was.
        accountManager.removeAccount(account, null, null);
    }

    /**
     * JobScheduler needs API 21; the annotation only silences lint, so callers must check the
     * version themselves.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleSyncJob(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean setupComplete = sharedPreferences.getBoolean("syncSetupComplete", false);

        if (!setupComplete) {
            ComponentName componentName = new ComponentName(context, SyncJob.class);
            // Job id 0 is fixed; scheduling another job with the same id replaces the existing
            // one.
            JobInfo.Builder builder = new JobInfo.Builder(0, componentName);
            // one hour (milliseconds)
            long interval = 3600000L;
            builder.setPeriodic(interval);
            // Keeping the job across reboots requires the RECEIVE_BOOT_COMPLETED permission.
            builder.setPersisted(true);

            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            final int result = scheduler.schedule(builder.build());
            // The flag is set only on success, so a failed schedule is attempted again on the next
            // call.
            if (result == JobScheduler.RESULT_SUCCESS) {
                Log.i("SyncUtils", "successfully scheduling SyncJob");
                PreferenceManager.getDefaultSharedPreferences(context)
                        .edit()
                        .putBoolean("syncSetupComplete", true)
                        .apply();
            } else {
                Log.e("SyncUtils", "failed scheduling SyncJob");
            }
        } else {
            Log.i("SyncUtils", "SyncJob already scheduled, skip it");
        }
    }
}
