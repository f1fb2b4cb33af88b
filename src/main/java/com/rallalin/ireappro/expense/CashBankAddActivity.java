/*
 * Hosts one of two fragments, chosen by the launching intent. An "action" extra of "cancel" adds
 * CashBankCancellationFragment and makes up-navigation return to ExpenseViewDetailActivity. A
 * launch without that key adds the entry form and returns to CashBankActivity. The form edits the
 * application's pending expense prepared by CashBankActivity, checks the amount and adds a debit
 * line for the chosen account and a credit line for the account named "Clearing". It then inserts
 * the transaction, starts a sync and goes back to the list.
 */
package com.rallalin.ireappro.expense;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.rest.BaseActivity;
import expense.ui.CashBankCancellationFragment;
import app.ui.ApiUrls;
import app.ui.AppDatabase;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CashBankAddActivity extends BaseActivity {

    private String fragmentTag = "ChildFragment";
    /**
     * Set only for "cancel"; getParentActivityIntent reads it to pick the up destination.
     */
    private String action;

    @Override
    public Intent getParentActivityIntent() {
        Intent parentIntent;
        if (("cancel").equals(this.action)) {
            parentIntent = new Intent(this, ExpenseViewDetailActivity.class);
        }
        else {
            parentIntent = new Intent(this, CashBankActivity.class);
        }
        return parentIntent;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // retrieve "action"
        Bundle b = this.getIntent().getExtras();
        // An "action" value other than "cancel" adds neither fragment.
        if (b != null && b.containsKey("action")) {
            if (b.getString("action").equals("cancel")) {
                this.action = b.getString("action");
                CashBankCancellationFragment frg = new CashBankCancellationFragment();
                FragmentManager fm = getFragmentManager();
                // Fragments are only added on first creation, since the fragment manager restores
                // them itself after recreation.
                if (savedInstanceState == null) {
                    fm.beginTransaction().add(R.id.container, frg, "cancel").commit();
                }
            }
        }
        else {
            CashBankAddFragment frg = new CashBankAddFragment();
            FragmentManager fm = getFragmentManager();
            if (savedInstanceState == null) {
                fm.beginTransaction().add(R.id.container, frg, fragmentTag).commit();
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_cash_bank_add;
    }

    /**
     * Form for entering a new cash/bank transaction.
     */
    public static class CashBankAddFragment extends Fragment {

        private Button saveButton;
        private EditText formNo;
        private EditText formDate;
        private TextView amountLabel;
        private EditText amountField;
        private Spinner accountSpinner;
        private EditText noteField;

        private iReapApplication app;
        private AppDatabase dataManager;
        /**
         * The application's pending expense, read in onCreateView and again in onResume.
         */
        private ExpenseTransaction transaction;
        /**
         * Spinner positions index into this list, so it must keep the order the spinner adapter
         * was built from.
         */
        private List<ExpenseMaster> masters = new ArrayList<ExpenseMaster>();

        /**
         * Time of the last accepted save attempt, in elapsedRealtime milliseconds.
         */
        private long lastClickTime = 0L;

        /**
         * Builds and inserts the transaction from the form. Calls within 2000 ms of the last
         * accepted one are dropped. The timestamp is stored before any check, so a save rejected
         * further down also blocks the next two seconds.
         */
        private void saveTransaction() {
            if (SystemClock.elapsedRealtime() - this.lastClickTime < 2000){
                return;
            }
            this.lastClickTime = SystemClock.elapsedRealtime();

            double amount = 0.0D;
            try {
                // Parses the same way validateAmount does; a failure here is only logged.
                amount = app.parseMoney(ApiUrls.normalizeNumber(amountField.getText().toString()));
            }
            catch (Exception ex) {
                Log.e(getClass().getName(), "error converting amount paid, string " + amountField.getText().toString());
                return;
            }

            // Amounts above 9.999999999999E10 are refused with a message giving the amount, the
            // limit and the currency code.
            if (amount > 9.999999999999E10) {
                String msg = getResources().getString(R.string.msg_limit_amountpaid, app.getAmountFormat().format(amount), app.getAmountFormat().format(9.999999999999E10), app.getCurrencyCode());
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            transaction.setCreateBy(app.getLoggedInUser().getEmail());
            transaction.setCreateTime(new Date());
            transaction.setNotes("");
            transaction.setTotalAmount(amount);
            // Same type that CashBankActivity lists and numbers.
            transaction.setType("CI");

            // The chosen account is debited and the "Clearing" account credited with the same
            // amount, so the two lines balance.
            ExpenseLineTransaction debitLine = new ExpenseLineTransaction();
            debitLine.setDebit(amount);
            int spinAcct = accountSpinner.getSelectedItemPosition();
            // Position -1 means no selection, as with an empty account list; nothing has been
            // added to the transaction yet.
            if (spinAcct < 0) {
                Toast.makeText(getActivity(), getResources().getString(R.string.expense_add_msg_no_account_selected), Toast.LENGTH_LONG).show();
                return;
            }
            debitLine.setAcct(masters.get(spinAcct));
            debitLine.setNote(String.valueOf(noteField.getText()));
            debitLine.setCredit(0.0);

            ExpenseLineTransaction creditLine = new ExpenseLineTransaction();
            creditLine.setDebit(0.0);
            creditLine.setAcct(dataManager.expenseMasterDao.findByName("Clearing"));
            creditLine.setCredit(amount);

            transaction.addLine(debitLine);
            transaction.addLine(creditLine);
            // Counts every line on the transaction, 2 for one whose lines were cleared.
            transaction.setTotalLine(transaction.getLines().size());

            // save into database
            AppDatabase dataManager = AppDatabase.getInstance(getActivity());
            try {
                dataManager.expenseTransactionDao.insertTransaction(transaction, app.getDevice().getMobileId(), app.getDeviceIdentifier());
                Toast.makeText(getActivity(), getResources().getString(R.string.success_cash_bank_saved), Toast.LENGTH_SHORT).show();
                // A fresh pending expense replaces the saved one, so the next startNewTransaction
                // does not reuse and modify the inserted object.
                ExpenseTransaction newTrx = new ExpenseTransaction();
                app.setPendingExpense(newTrx);
                // trigger synchronization service
                Intent intent = new Intent(getActivity(), SynchronizationService.class);
                intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                getActivity().startService(intent);
                Intent viewIntent = new Intent(getActivity(), CashBankActivity.class);
                // CLEAR_TOP brings back the CashBankActivity already in the task, finishing the
                // screens above it, and its onResume reloads the list.
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(viewIntent);
            }
            catch(Exception ex) {
                // Removes both lines so a retry on the same transaction starts without them.
                transaction.getLines().remove(debitLine);
                transaction.getLines().remove(creditLine);
                transaction.setTotalLine(transaction.getLines().size());
                String msg = "Failed saving cash bank data";
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                Log.e(getClass().getName(), msg + ": " + ex.getMessage());
            }
        }

        void bindViews(View view) {
            saveButton = (Button) view.findViewById(R.id.button_save);
            formNo = (EditText) view.findViewById(R.id.form_no);
            formDate = (EditText) view.findViewById(R.id.form_date);
            amountLabel = (TextView) view.findViewById(R.id.form_amount_txt);
            amountField = (EditText) view.findViewById(R.id.form_amount);
            accountSpinner = (Spinner) view.findViewById(R.id.spin_account);
            noteField = (EditText) view.findViewById(R.id.form_note);
        }

        /**
         * Save button entry point: nothing is saved when validation fails, and validation has
         * already shown the reason.
         */
        public void trySave() {
            boolean valid = this.validateAmount();
            if (valid) {
                saveTransaction();
            }
        }

        /**
         * Rejects an empty field, text that parseMoney cannot read after normalizeNumber, and an
         * amount equal to zero; among parsed values only an exact zero is refused here.
         */
        public boolean validateAmount() {
            boolean isValid = true;
            String amountString = String.valueOf(amountField.getText());
            if (amountString.isEmpty()) {
                String msg = getResources().getString(R.string.cash_bank_screen_add_msg_amount_empty);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();

                isValid = false;
            }
            else {
                try {
                    double amt = app.parseMoney(ApiUrls.normalizeNumber(amountField.getText().toString()));
                    if (amt == 0d) {
                        Toast.makeText(getActivity(), R.string.error_zero_amount, Toast.LENGTH_LONG).show();
                        isValid = false;
                    }
                }
                catch (Exception ex) {
                    Toast.makeText(getActivity(), R.string.error_amountformat, Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
            }
            return isValid;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_cashbank_add, container, false);

            setHasOptionsMenu(true);

            app = (iReapApplication)getActivity().getApplication();
            dataManager = AppDatabase.getInstance(getActivity());

            // Without a pending expense the layout is returned unbound, and the save button gets
            // no listener.
            transaction = this.app.getPendingExpense();
            if (transaction == null) {
                Log.e(getClass().getName(), "Undefined expenseTransaction object stored in application");
                return rootView;
            }

            // trigger bindviews
            bindViews(rootView);

            // Same query as CashBankActivity's empty check, so the accounts offered here are the
            // ones it found.
            masters = dataManager.expenseMasterDao.findByTypeAndDeleted("C", false);
            ArrayList<String> acctList = new ArrayList<String>();
            for (ExpenseMaster item : masters) {
                acctList.add(item.getName());
            }
            ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, acctList);
            accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(accAdapter);

            formNo.setText(transaction.getDocNum());
            String label = getResources().getString(R.string.cash_bank_screen_add_amount) + "(" + app.getCurrencyCode() + ")";
            amountLabel.setText(label);

            // set default date as order date
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String dateString = fmt.format(app.getOrderDate());
            formDate.setText(dateString);

            saveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    trySave();
                }
            });
            return rootView;
        }

        @Override
        public void onResume() {

            this.app = (iReapApplication)getActivity().getApplication();
            // Re-reads the pending expense so a save uses the application's current object; null
            // is only logged.
            transaction = this.app.getPendingExpense();
            if (transaction == null) {
                Log.e(getClass().getName(), "null expense object on expense add line activity");
            }
            super.onResume();
        }
    }
}
