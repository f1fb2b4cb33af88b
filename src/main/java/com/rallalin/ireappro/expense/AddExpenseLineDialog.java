/*
 * Dialog for entering one expense line: an amount, an expense category and a note, either as a new
 * line or by editing a line passed in. setupDialog loads non-deleted entries of type "C" and type
 * "E" into two spinners, prefills the fields from an existing line, and wires the save button. A
 * save first runs validateAmount; then saveNewLine or saveEditedLine parses the amount again,
 * checks the upper limit, fills the line and hands it to the AddLineListener before closing. The
 * categories list is shared state, because spinner positions are read back as indexes into it.
 */
package com.rallalin.ireappro.expense;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.MessageDialog;

public class AddExpenseLineDialog extends Dialog {
    private EditText amountInput;
    private EditText noteInput;
    private TextView amountLabel, helpButton;
    private Spinner accountSpinner, categorySpinner;
    private Button saveButton;
    private AddLineListener listener;
    private iReapApplication app;
    private AppDatabase database;

    /**
     * Filled in setupDialog; categories holds the entries behind the category spinner in the same
     * order, so a selected spinner position is an index into this list.
     */
    private List<ExpenseMaster> accounts = new ArrayList<>();
    private List<ExpenseMaster> categories = new ArrayList<>();

    private Context context;

    private void bindViews() {
        saveButton = (Button) findViewById(R.id.button_save);
        amountLabel = (TextView) findViewById(R.id.form_amount_txt);
        amountInput = (EditText) findViewById(R.id.form_amount);
        accountSpinner = (Spinner) findViewById(R.id.spin_account);
        categorySpinner = (Spinner) findViewById(R.id.spin_category);
        noteInput = (EditText) findViewById(R.id.form_note);
        helpButton = (TextView) findViewById(R.id.category_help);
    }

    /**
     * Called from both constructors right after super(context). line is null when adding and is
     * the line to edit otherwise, and the save button listener below captures that choice.
     */
    private void setupDialog(Context context, iReapApplication app, AddLineListener listener, ExpenseLineTransaction line) {
        this.app = app;
        this.listener = listener;
        this.context = context;

        // The layout must be set before bindViews, or every findViewById returns null.
        setContentView(R.layout.expense_master_dialog);
        setTitle(context.getResources().getString(R.string.expense_add_dialog_add_line));
        if (getActionBar() != null) {
            getActionBar().hide();
        }

        bindViews();
        database = AppDatabase.getInstance(context);

        // Only entries that are not marked deleted are offered.
        accounts = database.expenseMasterDao.findByTypeAndDeleted("C", false);
        List<String> accountNames = new ArrayList<>();
        for (ExpenseMaster account : accounts) {
            accountNames.add(account.getName());
        }
        ArrayAdapter<String> accountDataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, accountNames);
        accountDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountDataAdapter);

        categories = database.expenseMasterDao.findByTypeAndDeleted("E", false);
        List<String> categoryList = new ArrayList<>();
        // With no categories, a placeholder text keeps the spinner from looking empty. It has no
        // entry behind it, so saveNewLine and saveEditedLine refuse to save in that case. Otherwise spinner
        // positions match indexes in categories.
        if (categories.isEmpty()) {
            categoryList.add(context.getResources().getString(R.string.expense_add_dialog_category_empty));
        }
        else {
            for (ExpenseMaster category : categories) {
                categoryList.add(category.getName());
            }
        }
        ArrayAdapter<String> categoryDataAdapter = new ArrayAdapter<String>(
                context, android.R.layout.simple_spinner_item, categoryList);
        categoryDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categoryDataAdapter);

        // The label is the amount text followed by the currency code in parentheses, e.g. "(USD)"
        // when the code is USD.
        amountLabel.setText(context.getResources().getString(R.string.expense_add_dialog_amount)
                + "(" + app.getCurrencyCode() + ")");

        // Prefill runs after the category adapter is set, so setSelection in fillLine has entries
        // to point at.
        if (line != null) {
            fillLine(line);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failed check shows its own toast and leaves the dialog open.
                if (validateAmount()) {
                    if (line != null) {
                        saveEditedLine(line);
                    } else {
                        saveNewLine();
                    }
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog msgDiag = new MessageDialog(context, R.string.expense_add_dialog_help_title,
                        R.string.expense_add_dialog_help_msg);
                msgDiag.show();
            }
        });
    }

    /**
     * Shows the existing line's debit and note, and selects its category by id; if no category id
     * matches, the first entry stays selected.
     */
    private void fillLine(ExpenseLineTransaction line) {
        // Copies the app's amount pattern and rounding mode but turns grouping off, so with a
        // pattern of #,##0.00 the value 1234.5 appears as 1234.50 rather than 1,234.50 in the edit
        // field.
        DecimalFormat amountFormat = new DecimalFormat(app.getAmountFormat().toPattern());
        amountFormat.setGroupingUsed(false);
        amountFormat.setRoundingMode(app.getAmountFormat().getRoundingMode());
        amountInput.setText(amountFormat.format(line.getDebit()));
        noteInput.setText(line.getNote());

        int index = 0;
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).getId() == line.getAcct().getId()) {
                index = i;
                break;
            }
        }
        categorySpinner.setSelection(index);
    }

    /**
     * Builds a fresh line with the amount as debit and zero credit, and passes it to onLineAdded;
     * the dialog closes only when every check passes.
     */
    private void saveNewLine() {
        if (categories.isEmpty()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.expense_add_dialog_msg_no_catagory_selected),
                    Toast.LENGTH_LONG).show();
            return;
        }
        double amtPaid = 0;
        try {
            // validateAmount has already parsed this text, so a failure here is only logged and
            // the dialog stays open.
            amtPaid = app.parseMoney(ApiUrls.normalizeNumber(amountInput.getText().toString()));
        } catch (Exception ex) {
            Log.e(
                    this.getClass().getName(),
                    "error converting amount paid, string " + amountInput.getText().toString()
            );
            return;
        }
        // Amounts above 99999999999.99 are refused: entering 100000000000 shows a toast with both
        // values formatted and the currency code, and nothing is saved.
        if (amtPaid > 99999999999.99) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.msg_limit_amountpaid,
                            app.getAmountFormat().format(amtPaid),
                            app.getAmountFormat().format(99999999999.99),
                            app.getCurrencyCode()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        ExpenseLineTransaction line = new ExpenseLineTransaction();
        line.setDebit(amtPaid);
        int accIndex = categorySpinner.getSelectedItemPosition();
        // The position maps directly to an index in categories, because the list is non-empty here
        // and the spinner was built from it in order.
        ExpenseMaster acc = categories.get(accIndex);
        line.setAcct(acc);
        line.setCredit(0);
        line.setNote(String.valueOf(noteInput.getText()));

        listener.onLineAdded(line);
        dismiss();
    }

    /**
     * Unlike saveNewLine, this writes into the line object it was given, overwriting debit,
     * credit, category and note. It then calls only onLineUpdated, so the caller sees the change
     * through its own reference.
     */
    private void saveEditedLine(ExpenseLineTransaction line) {
        if (categories.isEmpty()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.expense_add_dialog_msg_no_catagory_selected),
                    Toast.LENGTH_LONG).show();
            return;
        }
        double amtPaid = 0;
        try {
            amtPaid = app.parseMoney(ApiUrls.normalizeNumber(amountInput.getText().toString()));
        } catch (Exception ex) {
            Log.e(
                    this.getClass().getName(),
                    "error converting amount paid, string " + amountInput.getText().toString()
            );
            return;
        }
        if (amtPaid > 99999999999.99) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.msg_limit_amountpaid,
                            app.getAmountFormat().format(amtPaid),
                            app.getAmountFormat().format(99999999999.99),
                            app.getCurrencyCode()),
                    Toast.LENGTH_LONG).show();
            return;
        }

        line.setDebit(amtPaid);
        int accIndex = categorySpinner.getSelectedItemPosition();
        ExpenseMaster acc = categories.get(accIndex);
        line.setAcct(acc);
        line.setCredit(0);
        line.setNote(String.valueOf(noteInput.getText()));

        listener.onLineUpdated();
        dismiss();
    }

    /**
     * Only an empty, unparseable or exactly zero amount is rejected; each case shows its own toast
     * and returns false, while negative values pass.
     */
    public boolean validateAmount() {
        if (String.valueOf((amountInput.getText())).isEmpty()) {
            Toast.makeText(context,
                    context.getResources().getString(R.string.expense_add_dialog_msg_amount_empty),
                    Toast.LENGTH_SHORT).show();
            return false;
        }else {
            try {
                // The text is normalized the same way as in the save methods, so the check and the
                // save see the same number.
                String amountPaid = ApiUrls.normalizeNumber(amountInput.getText().toString());
                double convertedAmountPaid = app.parseMoney(amountPaid);

                if (convertedAmountPaid == 0) {
                    Toast.makeText(
                            context,
                            R.string.error_zero_amount,
                            Toast.LENGTH_LONG
                    ).show();
                    return false;
                }
            } catch (Exception e) {
                Toast.makeText(
                        context,
                        R.string.error_amountformat,
                        Toast.LENGTH_SHORT
                ).show();
                return false;
            }
        }
        return true;
    }

    //add new line
    public AddExpenseLineDialog(Context context, iReapApplication app, final AddLineListener listener) {
        super(context);
        setupDialog(context, app, listener, null);
    }

    //add new line and edit existing line
    public AddExpenseLineDialog(Context context, iReapApplication app, final AddLineListener listener, ExpenseLineTransaction line) {
        super(context);
        setupDialog(context, app, listener, line);
    }

    /**
     * Implemented by the caller: onLineAdded receives a newly built line, while onLineUpdated
     * signals that the line passed to the edit constructor was changed in place.
     */
    public interface AddLineListener    {
        void onLineAdded(ExpenseLineTransaction line);
        void onLineUpdated();
    }
}
