/*
 * Runs when the Android sync framework triggers a sync for this adapter, on the adapter's own
 * background thread. When a company record exists locally, it starts SynchronizationService,
 * adding SYNC_SPECIFIC_KEY=RESET_DATA when the "reset" preference is set. The service is started
 * only below Android O; on O and newer the method reads the company and the preference but starts
 * nothing.
 */
package app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.ui.AppDatabase;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private Context context;
    private ContentResolver resolver;
    private iReapApplication application;

    public SyncAdapter(Context context, iReapApplication application, boolean autoInitialize) {
        super(context, autoInitialize);

        resolver = context.getContentResolver();
        this.context = context;
        this.application = application;
    }

    /**
     * Invoked manually or at specified sync intervals
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        // invoke Background Sync synchronization service
        Company company = AppDatabase.getInstance(context).companyDao.getCompany();
        // The preference defaults to false when it has never been written.
        boolean isReset = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean("reset", false);
        // With no company row, no synchronization is started at all.
        if (company != null) {
            if (isReset) {
                // Both branches apply the same version check, so only the extra differs between a
                // reset run and a normal run.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(context, SynchronizationService.class);
                    // The extra tells the service to run its RESET_DATA path instead of a plain
                    // sync.
                    intent.putExtra("SYNC_SPECIFIC_KEY", "RESET_DATA");
                    context.startService(intent);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(context, SynchronizationService.class);
                    context.startService(intent);
                }
            }
        }
    }
}
