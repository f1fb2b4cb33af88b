/*
 * Shows a stored cash/bank transaction in a form and saves it again as a record of type "CI".
 * onCreateView takes the transaction from the application's second pending-expense slot. It fills
 * the fields from the first line whose account type is not "S" and wires the save button, and
 * onResume refreshes the transaction reference. A save tap runs validateAmount, then saveCashBank.
 * That method re-parses the amount, checks an upper limit, stamps creator and time, inserts
 * through the expense transaction DAO, starts the sync service and returns to CashBankActivity.
 */
package expense.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import com.rallalin.ireappro.expense.CashBankActivity;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CashBankCancellationFragment extends Fragment {
    private TextView amountLabel;
    private EditText docNumField;
    private EditText dateField;
    private EditText amountField;
    private EditText accountField;
    private EditText noteField;
    private Button saveButton;
    private iReapApplication app;

    private ExpenseTransaction transaction;
    private AppDatabase cashBankController;

    private final List<ExpenseMaster> masters = new ArrayList<ExpenseMaster>();
    /**
     * Elapsed-realtime milliseconds of the last save attempt that passed validation; 0 until the
     * first one.
     */
    private long lastClickTime = 0L;

    private void saveCashBank() {
        //workaround to avoid double click
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 2000)
            return;
        lastClickTime = SystemClock.elapsedRealtime();
        double amountPaid = 0d;
        try {
            // validateAmount has already parsed this same normalized text, so this catch only logs
            // and leaves the form as it is.
            amountPaid = app.parseMoney(ApiUrls.normalizeNumber(amountField.getText().toString()));
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "error converting amount paid, string " + amountField.getText().toString());
            return;
        }

        // Amounts above 9.999999999999E10 are refused with a toast showing the entered amount, the
        // limit and the currency code. For example, 1.0E11 is rejected, while the limit itself
        // passes.
        if (amountPaid > 9.999999999999E10) {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.msg_limit_amountpaid,
                            app.getAmountFormat().format(amountPaid),
                            app.getAmountFormat().format(9.999999999999E10),
                            app.getCurrencyCode()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // The loaded transaction is changed in place: its doc number and lines stay as loaded,
        // while creator, time, total and type are overwritten.
        transaction.setCreateBy(app.getLoggedInUser().getEmail());
        transaction.setCreateTime(new Date());
        transaction.setTotalAmount(amountPaid);
        transaction.setType("CI");
        AppDatabase controller = AppDatabase.getInstance(getActivity());

        try {
            // Any exception from the insert through the activity start lands in the catch below,
            // which shows a failure toast and logs the message.
            controller.expenseTransactionDao.insertTransaction(transaction, app.getDevice().getMobileId(), app.getDeviceIdentifier());
            Toast.makeText(getActivity(), getResources().getString(R.string.success_cash_bank_saved), Toast.LENGTH_SHORT).show();
            ExpenseTransaction expense = new ExpenseTransaction();
            // After a successful insert, the application's pending expense is replaced by an empty
            // transaction.
            app.setPendingExpense(expense);

            // The sync service is started only after a successful insert; startService returns at
            // once, so the navigation below does not wait for it.
            Intent svcIntent = new Intent(getActivity(), SynchronizationService.class);
            svcIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
            getActivity().startService(svcIntent);

            Intent intent = new Intent(getActivity(), CashBankActivity.class);
            // CLEAR_TOP finishes any activities above an existing CashBankActivity in the task
            // instead of stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(getActivity(), "Failed saving cash bank data", Toast.LENGTH_SHORT).show();
            Log.e(this.getClass().getName(), "Failed saving cash bank data: " + e.getMessage());
        }
    }

    void bindViews(View view){
        saveButton = view.findViewById(R.id.button_save);

        docNumField = view.findViewById(R.id.form_no);
        dateField = view.findViewById(R.id.form_date);
        amountLabel = view.findViewById(R.id.form_amount_txt);
        amountField = view.findViewById(R.id.form_amount);
        accountField = view.findViewById(R.id.form_account);
        noteField = view.findViewById(R.id.form_note);
    }

    /**
     * Validation runs first, so a rejected tap neither saves nor starts the double-tap window in
     * saveCashBank.
     */
    public void onSaveClicked(){
        if (validateAmount())
            saveCashBank();
    }

    /**
     * Returns false with a toast for empty text, for text that fails normalizing or parsing, and
     * for a parsed value of exactly zero. Any other value passes here; the upper limit is checked
     * later in saveCashBank.
     */
    public boolean validateAmount(){

        if(String.valueOf(amountField.getText()).isEmpty())
        {
            Toast.makeText(getActivity(),
                    getResources().getString(R.string.cash_bank_screen_add_msg_amount_empty),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        else
        {
            try
            {
                String amountValue = ApiUrls.normalizeNumber(amountField.getText().toString());
                double amount = 0d;
                amount = app.parseMoney(amountValue);

                if (amount==0)
                {
                    Toast.makeText(getActivity(), R.string.error_zero_amount, Toast.LENGTH_LONG).show();
                    return false;
                }
            } catch(Exception e)
            {
                Toast.makeText(getActivity(), R.string.error_amountformat, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_cash_bank_cancellation, container, false);

        setHasOptionsMenu(true);
        app = (iReapApplication)getActivity().getApplication();
        cashBankController = AppDatabase.getInstance(getActivity());

        // With no transaction in the second pending slot, the layout is returned unbound: the
        // fields stay empty and the save button has no listener.
        if ((transaction = app.getPendingExpenseSecond()) == null) {
            Log.e(this.getClass().getName(), "Undefined expenseTransaction object stored in application");
            return rootView;
        }

        bindViews(rootView);

        docNumField.setText(transaction.getDocNum());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // The date field shows the application's order date in yyyy-MM-dd form, not a date read
        // from the transaction.
        dateField.setText(dateFormat.format(app.getOrderDate()));

        // Only the first line whose account type is not "S" fills the account, amount (its debit)
        // and note fields. If every line has type "S", those fields stay empty.
        for (int i = 0; i < transaction.getLines().size(); ++i){
            if (!transaction.getLines().get(i).getAcct().getType().equals("S")){
                accountField.setText(transaction.getLines().get(i).getAcct().getName());
                amountField.setText(app.getAmountFormat().format(transaction.getLines().get(i).getDebit()));
                noteField.setText(transaction.getLines().get(i).getNote());
                break;
            }
        }

        amountLabel.setText(getResources().getString(R.string.cash_bank_screen_add_amount) + "(" + app.getCurrencyCode() + ")");
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveClicked();
            }
        });
        return rootView;
    }

    @Override
    public void onResume(){
        app = (iReapApplication)getActivity().getApplication();
        // The transaction is re-read on each resume, so a save uses whatever the second pending
        // slot holds at that time; a null is only logged.
        transaction = app.getPendingExpenseSecond();
        if (transaction == null) {
            Log.e(this.getClass().getName(), "null expense object on expense add line activity");
        }
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
