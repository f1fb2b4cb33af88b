/*
 * Lets a user build an expense entry from the pending expense held by the application and save it
 * as a balanced transaction. The activity chooses its fragment from the launch extras: with action
 * "cancel" it adds a ComponentConsumptionLoader, and with no action it adds the add form. The form
 * fragment reads and changes the application's pending expense through the line dialog, an account
 * picker started for result, and long-press removal, and recomputes the total in refreshLines
 * after each change. On confirm it checks lines, account and balance policy, then stores a credit
 * line for the chosen account ahead of the debit lines. After saving it resets the pending
 * expense, starts a sync and returns to the expense list.
 */
package com.rallalin.ireappro.expense;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.rest.BaseActivity;
import app.ui.AppDatabase;
import ui.ComponentConsumptionLoader;
import expense.ui.ExpenseLinePanelAdapter;

/**
 * Hosts the expense add form, or the cancel fragment when started with the "cancel" action.
 */
public class ExpenseAddActivity extends BaseActivity {
    private iReapApplication app;

    // "cancel" when started in cancel mode, otherwise null
    private String action;

    /**
     * Tag under which the add form fragment is registered with the fragment manager.
     */
    private String fragmentTag = "ChildFragment";

    @Override
    public Intent getParentActivityIntent() {
        // action is set in onCreate, so Up navigation leads back to the detail screen only when
        // the activity was opened in cancel mode.
        if ("cancel".equals(action)) {
            return new Intent(this, ExpenseViewDetailActivity.class);
        } else {
            return new Intent(this, ExpenseActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();

        Bundle extras = getIntent().getExtras();
        // Any action value other than "cancel" matches no case, which leaves action null and adds
        // no fragment at all.
        if (extras != null && extras.containsKey("action")) {
            String actionExtra = extras.getString("action");

            switch (actionExtra) {
                case "cancel":
                    action = actionExtra;
                    getFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, new ComponentConsumptionLoader(), "cancel")
                        .commit();
                    break;
            }
        } else {
            // no action given: the expense add form
            getFragmentManager()
                .beginTransaction()
                .add(R.id.container, new ExpenseAddFragment(), fragmentTag)
                .commit();
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_expense_add;
    }

    /**
     * Fragment containing a simple view.
     */
    public static class ExpenseAddFragment extends Fragment implements AddExpenseLineDialog.AddLineListener {
        private iReapApplication application = null;
        private AppDatabase dataHelper;
        private TextView dateText, numText, totalText, currencyText, balanceText, totalPurchaseText;
        private TextView emptyView, debitText;
        private LinearLayout supplierButton, addLineButton, totalPurchaseLayout;
        private ListView linesList;
        private Button confirmButton;
        private ExpenseTransaction transaction;
        private ExpenseMaster account;
        private ExpenseLinePanelAdapter lineAdapter;
        private long lastClickTime;
        /**
         * Used only to show the document date in the header.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        /**
         * Starting at zero lets the first confirm through the two-second guard in saveTransaction.
         */
        private long lastSaveTime = 0;

        public ExpenseAddFragment() {
            // Empty constructor required for fragment subclasses
        }

        /**
         * Returns the sole listed account only when the query gives back exactly one entry; zero
         * or several entries yield null, and the user must then pick one through the account
         * screen before isValidForSave passes.
         */
        private ExpenseMaster findDefaultAccount(){
            // a single account of type "C" is picked by default
            List<ExpenseMaster> accts = dataHelper.expenseMasterDao.listWithBalance("C", false, 5, 0);
            if (accts.size() == 1){
                return accts.get(0);
            } else {
                return null;
            }
        }

        /**
         * Builds a new transaction instead of saving the pending one, so the stored copy carries
         * the creator, the creation time and the balancing credit line. It runs only after
         * isValidForSave, which guarantees that account is set and at least one line exists.
         */
        private void saveTransaction() {
            // guard against double-click
            if (SystemClock.elapsedRealtime() - lastSaveTime < 2000)
                return;
            // elapsedRealtime is monotonic, so changing the wall clock cannot defeat the guard.
            lastSaveTime = SystemClock.elapsedRealtime();

            ExpenseTransaction saveTr = new ExpenseTransaction();
            saveTr.setCreateBy(application.getLoggedInUser().getEmail());
            saveTr.setCreateTime(new Date());
            saveTr.setDocDate(transaction.getDocDate());
            saveTr.setDocNum(transaction.getDocNum());
            // The extra one counts the credit line added below; for example, two debit lines give
            // a total line count of 3.
            saveTr.setTotalLine(transaction.getLines().size() + 1);
            saveTr.setType("EX");

            // Summed as BigDecimal; for debits 10.5 and 4.5 the total is 15.0, which becomes both
            // the transaction amount and the credit on the account line, so debits and credits
            // balance.
            BigDecimal totalExpense = new BigDecimal(0);
            for (ExpenseLineTransaction exl: transaction.getLines()){
                totalExpense = totalExpense.add(new BigDecimal(exl.getDebit()));
            }

            saveTr.setTotalAmount(totalExpense.doubleValue());

            // push credit line first
            ExpenseLineTransaction creditLine = new ExpenseLineTransaction();
            creditLine.setDebit(0);
            creditLine.setAcct(this.account);
            creditLine.setCredit(totalExpense.doubleValue());
            saveTr.addLine(creditLine);

            for (ExpenseLineTransaction expl : transaction.getLines()) {
                saveTr.addLine(expl);
            }
            AppDatabase dh = AppDatabase.getInstance(getActivity());

            try {
                // The device's mobile id and identifier are passed with the insert; any exception
                // raised here lands in the catch block, and the pending expense is left intact.
                dh.expenseTransactionDao.insertTransaction(saveTr, application.getDevice().getMobileId(), application.getDeviceIdentifier());
                Toast.makeText(getActivity(), getResources().getString(R.string.success_expense_saved), Toast.LENGTH_SHORT).show();

                // clear UI state
                ExpenseTransaction grx = new ExpenseTransaction();
                // Replacing the pending expense with an empty one means the next add form opens
                // with no lines.
                application.setPendingExpense(grx);

                // The SYNC_SPECIFIC_KEY extra asks the service for the SPECIFIC_TRX sync.
                Intent sync = new Intent(getActivity(), SynchronizationService.class);
                sync.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                getActivity().startService(sync);

                Intent intent = new Intent(getActivity(), ExpenseActivity.class);
                // CLEAR_TOP brings an existing ExpenseActivity to the front and drops the screens
                // above it, including this form.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(getActivity(), "Failed saving expense data", Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), "Failed saving expense data: " + e.getMessage());
            }
        }

        @Override
        public void onLineAdded(ExpenseLineTransaction exp) {
            // The line goes onto the pending expense object itself, which refreshLines then
            // reloads from the application.
            transaction.addLine(exp);
            refreshLines();
        }

        void bindViews(View v) {
            dateText = (TextView) v.findViewById(R.id.form_gr_add_date);
            numText = (TextView) v.findViewById(R.id.form_gr_add_no);
            totalText = (TextView) v.findViewById(R.id.form_gr_add_total);
            currencyText = (TextView) v.findViewById(R.id.form_gr_add_currency);
            totalPurchaseText = (TextView) v.findViewById(R.id.form_gr_add_total_purchase);
            totalPurchaseLayout = (LinearLayout) v.findViewById(R.id.layout_total_purchase);
            addLineButton = (LinearLayout) v.findViewById(R.id.button_add_line);
            balanceText = (TextView) v.findViewById(R.id.text_balance);
            supplierButton = (LinearLayout) v.findViewById(R.id.button_gr_supplier);
            linesList = (ListView) v.findViewById(R.id.gr_lines_list);
            confirmButton = (Button) v.findViewById(R.id.form_gr_add_button_confirm);
            debitText = (TextView) v.findViewById(R.id.text_debit);
        }

        /**
         * Reloads the pending expense from the application on each call, so additions, edits and
         * removals made elsewhere on that same object show up. It also rewrites the stored total.
         */
        public void refreshLines(){
            application = (iReapApplication) getActivity().getApplication();
            transaction = application.getPendingExpense();
            if (transaction != null) {
                if (transaction.getLines().isEmpty()) {
                    // With no lines the adapter is cleared rather than kept with stale rows.
                    lineAdapter = null;
                    linesList.setAdapter(null);
                } else {
                    lineAdapter = new ExpenseLinePanelAdapter(getActivity(), application, transaction);
                    linesList.setAdapter(lineAdapter);
                }
                // Summed as a double only for display and for the pending total; saveTransaction
                // recomputes the amount itself.
                double totalV = 0d;
                for (ExpenseLineTransaction exp: transaction.getLines()){
                    totalV += exp.getDebit();
                }
                transaction.setTotalAmount(totalV);
                totalPurchaseText.setText(application.getAmountFormat().format(transaction.getTotalAmount()));
            } else {
                Log.e(getClass().getName(), "null gr object on gr add line activity");
            }
        }

        public void onConfirm() {
            if (isValidForSave()) {
                saveTransaction();
            }
        }

        /**
         * The checks run in a fixed order and stop at the first failure: lines, then account, then
         * balance policy. Each failure tells the user through a dialog or a toast.
         */
        public boolean isValidForSave() {
            // make sure there is at least one transaction line
            if (transaction.getLines().isEmpty()) {

                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Expense NO: " + transaction.getDocNum());
                alert.setMessage(getResources().getString(R.string.expense_add_msg_error_noline));

                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int x) {
                        ;
                        ;
                    }
                });

                AlertDialog alertBox = alert.create();
                alertBox.show();

                return false;
            }

            // account comes from findDefaultAccount or from the account picker result; it stays
            // null when neither has supplied one.
            if (account == null){
                Toast.makeText(getActivity(), getResources().getString(R.string.expense_add_msg_no_account_selected), Toast.LENGTH_LONG).show();
                return false;
            }

            BigDecimal totalExpense = new BigDecimal(0);
            for (ExpenseLineTransaction exl: transaction.getLines()){
                totalExpense = totalExpense.add(new BigDecimal(exl.getDebit()));
            }

            // Only the "Block" policy stops a save that would overdraw the account; for example, a
            // balance of 100 against debits totalling 120 is rejected, while any other policy lets
            // it through.
            if ("Block".equals(application.getNegativeCashBankPolicy())) {
                if (account.getBalance() < totalExpense.doubleValue()) {
                    Toast.makeText(getActivity(), getResources().getString(R.string.expense_add_msg_balance_kurang), Toast.LENGTH_LONG).show();
                    return false;
                }
            }
            return true;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Request code 1 matches the account picker started from supplierButton, and
            // "expense_master" is the extra that ExpenseMasterActivity puts in its result.
            if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
                Bundle b = data.getExtras();
                if (b != null && b.containsKey("expense_master")){
                    ExpenseMaster master = b.getParcelable("expense_master");
                    // The chosen account is applied only while a pending expense exists; this also
                    // refreshes the transaction field from the application.
                    if (master != null && (transaction = application.getPendingExpense()) != null) {
                        debitText.setText(master.getName());
                        balanceText.setText(application.getCurrencyCode() + " " + application.getAmountFormat().format(master.getBalance()));
                        account = master;
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_expense_add, container, false);
            setHasOptionsMenu(true);
            bindViews(rootView);
            application = (iReapApplication) getActivity().getApplication();
            dataHelper = AppDatabase.getInstance(getActivity());

            // With no pending expense the view is returned before any header text or listeners are
            // set, so the form cannot add lines or save.
            transaction = application.getPendingExpense();
            if (transaction == null) {
                Log.e(getClass().getName(), "Undefined Expense Transaction object stored in application");
                return rootView;
            }
            dateText.setText(dateFormat.format(transaction.getDocDate()));
            numText.setText(transaction.getDocNum());
            currencyText.setText(application.getCurrencyCode());
            totalPurchaseText.setText(application.getAmountFormat().format(transaction.getTotalAmount()));
            linesList.setItemsCanFocus(false);
            linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            linesList.setEmptyView(emptyView);
            linesList.setLongClickable(true);
            linesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Clicks within one second of the last accepted click are ignored, so a double
                    // tap does not open two edit dialogs.
                    Long clickTime = System.currentTimeMillis();
                    if(clickTime - lastClickTime > 1000){
                        lastClickTime = clickTime;
                    } else {
                        Log.i(getClass().getName(), "Too fast!");
                        return;
                    }

                    ExpenseLineTransaction lineTrx = transaction.getLines().get(position);
                    // Passing the existing line opens the dialog to edit it, and the update
                    // arrives through onLineUpdated.
                    new AddExpenseLineDialog(getActivity(), application, ExpenseAddFragment.this, lineTrx).show();
                }
            });
            linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               final int position, long id) {
                    // position indexes the pending lines directly, since the adapter is built from
                    // the same transaction.
                    ExpenseLineTransaction gtrx = transaction.getLines().get(position);
                    Log.v(getClass().getName(), "deleting expense line: " + gtrx.getLineNo());

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Expense Line No " + gtrx.getLineNo());
                    builder.setMessage("Remove " + gtrx.getAcct().getDescription() + "?");
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // After removal, onResume runs refreshLines, which rebuilds the list
                            // and the total.
                            transaction.removeLine(position);
                            Toast.makeText(getActivity(), "Item removed successfully", Toast.LENGTH_SHORT).show();
                            onResume();
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) { }
                    });

                    builder.create().show();
                    return true;
                }
            });
            addLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without an existing line the dialog creates a new one, which comes back
                    // through onLineAdded.
                    new AddExpenseLineDialog(getActivity(), application, ExpenseAddFragment.this).show();
                }
            });

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onConfirm();
                }
            });

            supplierButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), ExpenseMasterActivity.class);
                    // The result arrives in onActivityResult under request code 1.
                    startActivityForResult(intent, 1);
                }
            });

            // Applies the default account only when there is exactly one; a later pick from the
            // account screen replaces it.
            if (findDefaultAccount() != null){
                account = findDefaultAccount();
                debitText.setText(account.getName());
                balanceText.setText(application.getCurrencyCode() + " " + application.getAmountFormat().format(account.getBalance()));
            }
            return rootView;
        }

        @Override
        public void onResume() {
            // Refreshing on every resume also picks up line changes made while the fragment was in
            // the background.
            refreshLines();
            super.onResume();
        }

        @Override
        public void onLineUpdated() {
            refreshLines();
        }
    }
}
