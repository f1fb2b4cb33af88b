/*
 * Screen that shows a saved expense or cash-in document held as the application's pending expense,
 * and lets the user cancel it by creating a reversing document. The fragment reads the pending
 * expense on each resume, pulls out the counter line by account type and lists the rest. Choosing
 * cancel in the menu asks for a posting date when the document is not from today. createReversal
 * then copies the document with negated line amounts, numbers it through nextDocNum, stores it as
 * the second pending expense and opens the matching add screen with action "cancel".
 */
package com.rallalin.ireappro.expense;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseTransaction;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import app.rest.BaseActivity;
import app.ui.AppDatabase;
import expense.ui.ExpenseLinePanelAdapter;

public class ExpenseViewDetailActivity extends BaseActivity {
    private iReapApplication app;
    private AppDatabase dataHelper;

    /**
     * When isToday is true the reversal is dated now; when false it reuses the original document
     * date, which also decides which date's counter numbers it.
     */
    private void createReversal(boolean isToday) {
        Date docDate = new Date();
        ExpenseTransaction reversedObject = app.getPendingExpense();
        if (!isToday) {
            docDate = reversedObject.getDocDate();
        }
        String docNum = null;
        // Only types CI and EX get a number; any other type leaves docNum null, and the method
        // stops after logging.
        if (reversedObject.getType().equalsIgnoreCase("CI"))
        {
            docNum = this.nextDocNum(docDate, "CI");
        }
        else if (reversedObject.getType().equalsIgnoreCase("EX"))
        {
            docNum = this.nextDocNum(docDate, "EX");
        }

        if (docNum == null) {
            Log.e(
                    this.getClass().getName(),
                    "error creating next sales no for date " + new Date()
            );
            return;
        }

        ExpenseTransaction newSw = new ExpenseTransaction();
        newSw.setCreateTime(new Date());
        newSw.setDocDate(docDate);
        newSw.setDocNum(docNum);
        // The reversal's notes carry the original document number, which links the two documents.
        newSw.setNotes(reversedObject.getDocNum());
        newSw.setTotalAmount(reversedObject.getTotalAmount());
        newSw.setTotalLine(reversedObject.getTotalLine());
        newSw.setType(reversedObject.getType());

        for (ExpenseLineTransaction line : reversedObject.getLines()) {
            // Each line keeps its number, position, account and note, and a non-zero debit or
            // credit is negated, while zero stays 0 instead of becoming -0.0. For example, debit
            // 250 and credit 0 become debit -250 and credit 0.
            ExpenseLineTransaction newLine = new ExpenseLineTransaction(
                    line.getLineNo(),
                    line.getListIndex(),
                    line.getAcct(),
                    line.getDebit() == 0
                            ? 0
                            : line.getDebit() * -1,
                    line.getCredit() == 0
                            ? 0
                            : line.getCredit() * -1,
                    line.getNote()
            );
            newSw.addLine(newLine);
        }

        // The reversal reaches the next screen through the application, not the intent, and the
        // original stays as the pending expense.
        app.setPendingExpenseSecond(newSw);
        //set a new device identifier for the new obj
        app.setDeviceIdentifier(UUID.randomUUID().toString());

        // The add screen is chosen by the original's type, matching the number prefix chosen
        // above.
        if (reversedObject.getType().equalsIgnoreCase("EX")) {
            Intent intent = new Intent(this, ExpenseAddActivity.class);
            intent.putExtra("action", "cancel");
            startActivity(intent);
        }
        else if (reversedObject.getType().equalsIgnoreCase("CI")) {
            Intent intent = new Intent(this, CashBankAddActivity.class);
            intent.putExtra("action", "cancel");
            startActivity(intent);
        }
    }

    /**
     * Builds a number from the type, the year, a two-digit month, a two-digit day and a
     * three-digit sequence for that date; type EX, month 3, day 7 and a counter whose last number
     * is 41 give "EX", the year, "0307" and "042". A counter for the date is used when one exists.
     * Without one, the sequence follows the latest transaction of that type and date, and a
     * counter is created from it. With neither, the sequence starts at 1.
     */
    public String nextDocNum(Date docDate, String type)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(docDate);
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1; //because calendar start from 0
        int day = c.get(Calendar.DAY_OF_MONTH);

        // Pads month and day to two digits, so 3 becomes "03".
        NumberFormat yearMonthDayFormat = NumberFormat.getIntegerInstance();
        yearMonthDayFormat.setMaximumIntegerDigits(2);
        yearMonthDayFormat.setMinimumIntegerDigits(2);

        // Pads the sequence to three digits, so 1 becomes "001".
        NumberFormat salesNoFormat = NumberFormat.getIntegerInstance();
        salesNoFormat.setMaximumIntegerDigits(3);
        salesNoFormat.setMinimumIntegerDigits(3);

        int no = 1;

        AppDatabase dataHelper = AppDatabase.getInstance(this);
        // Looks up the newest transaction of this type on the document date; it only decides the
        // number when no counter exists yet.
        ExpenseTransaction sw = dataHelper.expenseTransactionDao.findLatestTransaction(type, docDate);
        Counter counter = null;
        // CI documents use the CASHBANK counter and EX documents the EXPENSE counter; for any
        // other type counter stays null.
        if (type.equalsIgnoreCase("CI"))
        {
            counter = dataHelper.documentCounterDao.getCounter("CASHBANK", docDate);
        }
        else if (type.equalsIgnoreCase("EX"))
        {
            counter = dataHelper.documentCounterDao.getCounter("EXPENSE", docDate);
        }
        if (sw != null) {
            if (counter == null) {
                //no counter found, add a new one from last sales number
                int lastNo = sw.getSeq();
                // The new counter stores the transaction's own sequence, not the returned number,
                // so sequence 7 is stored as 7 and the method returns 8.
                counter = new Counter();
                counter.setLastNo(lastNo);
                if (type.equalsIgnoreCase("CI"))
                {
                    counter.setTransType("CASHBANK");
                }
                else if (type.equalsIgnoreCase("EX"))
                {
                    counter.setTransType("EXPENSE");
                }
                counter.setDocDate(docDate);
                dataHelper.documentCounterDao.insertCounter(counter);
                no = lastNo + 1;
            } else {
                int lastNo = counter.getLastNo();
                no = lastNo + 1; //all good, use the counter
            }
        } else {
            if (counter != null) { //no existing sales order but,
                int lastNo = counter.getLastNo();
                no = lastNo + 1; //there's a counter, use the counter
            }
        }
        String salesNo = salesNoFormat.format(no);
        return type + year
                + yearMonthDayFormat.format(month)
                + yearMonthDayFormat.format(day)
                + salesNo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (iReapApplication) getApplication();
        dataHelper = AppDatabase.getInstance(this);

        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new ExpenseDetailFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.expense_view_detail, menu);
        //if po is cancel then disable the cancel button
        MenuItem item = menu.findItem(R.id.action_cancel);
        // With no pending expense (the process was recreated) there is nothing to cancel.
        if (app.getPendingExpense() == null) {
            item.setVisible(false);
            return true;
        }
        // Cancel is hidden for documents already canceled and for numbers starting with CB.
        // Requires a number of at least two characters, or substring throws.
        if (app.getPendingExpense().isCanceled()) {
            item.setVisible(false);
        }
        if (app.getPendingExpense().getDocNum().substring(0, 2).equalsIgnoreCase("CB")) {
            item.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The document date and today are compared as yyyy-MM-dd strings, so only the day counts,
        // not the time.
        if (id == R.id.action_cancel) {
            //ask the user the post cancel wher he wants.
            //to post the cancel document
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String docDate = dateFormat.format(app.getPendingExpense().getDocDate());
            String today = dateFormat.format(new Date());

            if (!today.equalsIgnoreCase(docDate)) { //bukan hari ini
                // When the dates differ, the user picks a date: the positive button posts the
                // reversal today and the negative one posts it on the original date.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.message_expense_date_cancel_choose));
                builder.setCancelable(true);
                builder.setPositiveButton(
                        String.format("%s (%s)",
                                this.getResources().getString(R.string.message_expense_date_cancel_current_date),
                                dateFormat.format(new Date())),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //cancel it as a new expense, with today's date
                                createReversal(true);
                            }
                        });
                builder.setNegativeButton(
                        String.format("%s (%s)",
                                this.getResources().getString(R.string.message_expense_date_cancel_doc_date),
                                docDate),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //cancel it with current doc date
                                createReversal(false);
                            }
                        });
                AlertDialog alert11 = builder.create();
                alert11.show();
            }
            else {
                // A document from today is reversed at once with today's date, without asking.
                createReversal(true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_expense_view_detail;
    }

    /**
     * Reads the pending expense from the application rather than from arguments, so it shows
     * whatever document the activity was opened for.
     */
    public static class ExpenseDetailFragment extends Fragment {
        private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private TextView dateView, docNumView, currencyView, amountView;

        private iReapApplication app = null;
        private ListView listView;
        private ExpenseTransaction transaction;

        private ExpenseLinePanelAdapter adapter;
        private LinearLayout debitPanel;
        private TextView debitNameView, debitAmountView;

        private void bindViews(View v) {
            dateView = (TextView) v.findViewById(R.id.date);
            docNumView = (TextView) v.findViewById(R.id.docnum);
            listView = (ListView) v.findViewById(R.id.expense_lines_list);
            currencyView = (TextView) v.findViewById(R.id.currency);
            amountView = (TextView) v.findViewById(R.id.amount);

            debitPanel = (LinearLayout) v.findViewById(R.id.debit_info);
            debitNameView = (TextView) v.findViewById(R.id.debit_name);
            debitAmountView = (TextView) v.findViewById(R.id.debit_amount);
        }

        public ExpenseDetailFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_expense_detail_view, container, false);
            // Lets the fragment take part in the options menu.
            setHasOptionsMenu(true);

            bindViews(rootView);
            app = (iReapApplication) getActivity().getApplication();
            transaction = app.getPendingExpense();
            // Without a pending expense the view is returned with no list setup, and onResume then
            // only logs.
            if (transaction == null) {
                Log.e(
                        this.getClass().getName(),
                        "Undefined gi object stored in application"
                );
                return rootView;
            }
            listView.setItemsCanFocus(false);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setLongClickable(false);
            return rootView;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onResume() {
            // Reads the pending expense again on every resume, so the view reflects changes made
            // while another screen was on top.
            app = (iReapApplication) getActivity().getApplication();
            transaction = app.getPendingExpense();

            if(transaction != null) {
                // Works on a copy, so removing the counter line leaves the stored transaction's
                // lines untouched.
                List<ExpenseLineTransaction> lines = new ArrayList<>(transaction.getLines());
                dateView.setText(dateFormat.format(transaction.getDocDate()));
                docNumView.setText(transaction.getDocNum());
                currencyView.setText(app.getCurrencyCode());
                amountView.setText(app.getAmountFormat().format(transaction.getTotalAmount()));

                switch (transaction.getType()) {
                    // For EX, the first line whose account type is "C" is taken out of the list
                    // and shown in the separate panel with its credit amount.
                    case "EX":
                        //find credit impact line and remove it from the lines list
                        ExpenseLineTransaction creditAddress = new ExpenseLineTransaction();
                        for (int i = 0; i < lines.size(); i++) {
                            creditAddress = lines.get(i);
                            if (lines.get(i).getAcct().getType().equals("C")) {
                                lines.remove(creditAddress);
                                break;
                            }
                        }
                        debitPanel.setVisibility(View.VISIBLE);
                        debitNameView.setText(creditAddress.getAcct().getName());
                        debitAmountView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(creditAddress.getCredit()));
                        break;
                    // For CI, the first line with account type "S" is removed and the panel is
                    // hidden, so that line appears nowhere on screen.
                    case "CI":
                        //find bank impact line and remove it from the lines list
                        debitPanel.setVisibility(View.GONE);
                        ExpenseLineTransaction bankAddress = new ExpenseLineTransaction();
                        for (int i = 0; i < lines.size(); i++) {
                            if (lines.get(i).getAcct().getType().equals("S")) {
                                bankAddress = lines.get(i);
                                lines.remove(bankAddress);
                                break;
                            }
                        }
                        break;
                }

                // With nothing left to list, the adapter is removed instead of showing an empty
                // one.
                if (lines.isEmpty()) {
                    adapter = null;
                    listView.setAdapter(null);
                }
                else {
                    // The adapter takes a whole transaction, so a temporary one holding only the
                    // remaining lines is built for it.
                    ExpenseTransaction shown = new ExpenseTransaction();
                    shown.setLines(lines);
                    adapter = new ExpenseLinePanelAdapter(getActivity(), app, shown);
                    listView.setAdapter(adapter);
                }
            }
            else {
                Log.e(
                        this.getClass().getName(),
                        "null gi object on gi add line activity"
                );
            }

            super.onResume();
        }

    }
}
