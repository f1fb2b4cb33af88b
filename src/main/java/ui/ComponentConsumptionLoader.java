/*
 * Shows a read-only view of the reversing expense held as the application's second pending
 * expense, and saves it when the button is tapped. Saving stamps the logged-in user's e-mail and
 * the current time, then inserts the transaction with the device ids. After that it clears the
 * application's pending expense, starts SynchronizationService and returns to ExpenseActivity.
 * onCreateView must run first, since it sets the app and transaction fields that saveReversal
 * uses.
 */
package ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.expense.ExpenseActivity;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.ui.AppDatabase;
import expense.ui.ExpenseLinePanelAdapter;

/**
 * Cancel form of an expense: shows the reversing document that the expense detail screen left in
 * the application's second pending expense, and saves it. The reversal carries the canceled
 * number in its notes, which marks the original as canceled.
 */
public class ComponentConsumptionLoader extends Fragment {
    private iReapApplication app;
    private ExpenseTransaction transaction;
    /**
     * Time of the last accepted tap on the elapsedRealtime clock, which changes to the wall clock
     * do not move.
     */
    private long lastClickTime = 0L;

    private void saveReversal() {
        // a second tap within 2000 ms is ignored
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000)
            return;
        // Stored before the save is tried, so a tap within 2000 ms after a failed save is also
        // ignored.
        lastClickTime = SystemClock.elapsedRealtime();

        transaction.setCreateBy(app.getLoggedInUser().getEmail());
        transaction.setCreateTime(new Date());
        try {
            AppDatabase.getInstance(getActivity()).expenseTransactionDao.insertTransaction(transaction, app.getDevice().getMobileId(), app.getDeviceIdentifier());
            Toast.makeText(getActivity(), getResources().getString(R.string.success_expense_saved), Toast.LENGTH_SHORT).show();
            // Reached only after the insert succeeds; it replaces the pending expense with an
            // empty one.
            app.setPendingExpense(new ExpenseTransaction());

            Intent svcIntent = new Intent(getActivity(), SynchronizationService.class);
            // The service is started only after the insert, with the extra SYNC_SPECIFIC_KEY set
            // to SPECIFIC_TRX.
            svcIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            getActivity().startService(svcIntent);

            Intent intent = new Intent(getActivity(), ExpenseActivity.class);
            // CLEAR_TOP finishes the activities above an ExpenseActivity already on the back stack
            // instead of stacking another one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } catch (Exception e) {
            // A failure in the insert, the service start or the navigation lands here: the user
            // sees a toast, the message is logged and the form stays open.
            Toast.makeText(getActivity(), "Failed saving expense data", Toast.LENGTH_SHORT).show();
            Log.e(this.getClass().getName(), "Failed saving expense data: " + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_expense_cancellation, container, false);
        app = (iReapApplication) getActivity().getApplication();
        // Without a pending reversal the view is returned unfilled and the save button gets no
        // listener, so tapping it does nothing.
        if ((transaction = app.getPendingExpenseSecond()) == null) {
            Log.e(this.getClass().getName(), "Undefined expenseTransaction object stored in application");
            return rootView;
        }
        ((TextView) rootView.findViewById(R.id.form_no)).setText(transaction.getDocNum());
        ((TextView) rootView.findViewById(R.id.form_date)).setText(new SimpleDateFormat("yyyy-MM-dd").format(transaction.getDocDate()));
        ((TextView) rootView.findViewById(R.id.form_amount)).setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(transaction.getTotalAmount()));
        ((ListView) rootView.findViewById(R.id.expense_lines_list)).setAdapter(new ExpenseLinePanelAdapter(getActivity(), app, transaction));
        ((Button) rootView.findViewById(R.id.button_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveReversal();
            }
        });
        return rootView;
    }
}
