/*
 * Dialog that collects a hold number, a print choice and a copy count, then passes them to a
 * HoldRecallListener through onHold. A non-empty key given to the constructor puts it in edit
 * mode: the key is shown, locked, and no duplicate check is made. Otherwise the typed key is
 * checked against existing holds for the dialog's date before the callback is made. The spinner's
 * position is saved in default SharedPreferences under "print_hold" and restored the next time the
 * dialog opens.
 */
package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import app.ui.AppDatabase;

import com.rallalin.ireappro.R;

import java.util.Date;

public class HoldDialog extends Dialog implements View.OnClickListener {
	
	private Context context;
	private EditText holdNumberField;
	private Button okButton;
	private Button cancelButton;

	/**
	 * Set only when the constructor receives a non-empty key; onClick treats a non-null, non-empty
	 * value as edit mode.
	 */
	private String holdKey;
	private AppDatabase dataManager;
	private HoldRecallListener listener;
	private EditText copiesField;
	/**
	 * The day on which a new key must be unique; it is only used by the exists check.
	 */
	private Date date;
	private Spinner printSpinner;
	private Button minusButton;
	private Button plusButton;
	/**
	 * Counter behind the minus and plus buttons; each press re-reads it from the field, so typed
	 * edits are kept.
	 */
	private int copies = 1; 
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	
	public HoldDialog(Context context, Date date, String holdKey, HoldRecallListener listener) {
		super(context);
		this.context = context;
		this.date = date;
		this.listener = listener;
		this.dataManager = AppDatabase.getInstance(context);
		this.setContentView(R.layout.holddialog);
		this.setTitle(R.string.button_text_hold);
		bindViews();
		// The field starts at 1, so OK sends one copy unless the user changes it.
		copiesField.setText(String.valueOf(copies));
		updateListeners();
		
		//a recalled hold keeps its key
		if (holdKey != null && !holdKey.isEmpty()) {
			this.holdKey = holdKey;
			holdNumberField.setText(holdKey);
			holdNumberField.setEnabled(false);
		}
		
		// Runs after bindViews, because the saved position is applied to the spinner it binds; the
		// default is 0, which means no printing.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int print_hold = prefs.getInt("print_hold", 0);
		printSpinner.setSelection(print_hold);
	}

	private void bindViews() {
		holdNumberField = (EditText) this.findViewById(R.id.hold_no);
		okButton = (Button) this.findViewById(R.id.button_hold_ok);
		cancelButton = (Button) this.findViewById(R.id.button_hold_cancel);
		copiesField = (EditText) this.findViewById(R.id.textcopies);
		printSpinner = (Spinner) this.findViewById(R.id.spinner1);
		minusButton = (Button) this.findViewById(R.id.buttonmin);
		plusButton = (Button) this.findViewById(R.id.buttonplus);
	}
	
	private void updateListeners() {
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		minusButton.setOnClickListener(this);
		plusButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_hold_cancel:
			this.dismiss();
			break;
		case R.id.button_hold_ok:
		
			// A blank or whitespace-only key shows a toast and returns, so the dialog stays open.
			if (holdNumberField.getText().toString().trim().isEmpty()) {
				Toast.makeText(context, R.string.error_empty_holdkey, Toast.LENGTH_SHORT).show();
				return;
			}

			// Position 0 gives print=false; 1 and every higher position give print=true. Position
			// 3, for example, is stored as 2. The raw position is still passed to onHold as
			// printType.
			prefsEditor = prefs.edit();
			boolean print = true;
			if (printSpinner.getSelectedItemPosition() == 0) {
				prefsEditor.putInt("print_hold", 0);// 0: dont print
				print = false;
			} else if (printSpinner.getSelectedItemPosition() == 1) {
				prefsEditor.putInt("print_hold", 1);// 1: print
			} else {
				prefsEditor.putInt("print_hold", 2);
			}
			prefsEditor.apply();
			prefsEditor.commit();
		
			int numberOfCopies;
			try {
				// Text that is not a number, such as "" or "2a", falls back to 1, and the field is
				// reset to show it.
				numberOfCopies = Integer.parseInt(copiesField.getText().toString());
			} catch (NumberFormatException e) {
				numberOfCopies = 1;
				copiesField.setText(String.valueOf(numberOfCopies));
			}

			
			//from recall (for updating)
			if (holdKey != null && !holdKey.isEmpty()) {
				this.dismiss();
				listener.onHold(holdNumberField.getText().toString(),true,print, numberOfCopies, printSpinner.getSelectedItemPosition());

				return;
			}
		
			//otherwise
			if (dataManager.holdDao.exists(holdNumberField.getText().toString().trim(), date)) {
				Toast.makeText(context,
						R.string.error_holdkey_exists, Toast.LENGTH_SHORT).show();	
			} else {
				this.dismiss();
				listener.onHold(holdNumberField.getText().toString(),false,print, numberOfCopies, printSpinner.getSelectedItemPosition());
			}
			
			break;
		case R.id.buttonmin:
			try {
				copies = Integer.parseInt(copiesField.getText().toString()); 
				// Copies never go below 1: 3 becomes 2, and 1 stays 1. A field that does not parse
				// resets to 1.
				if ((copies-1) > 0) {
					copies = copies -1;
					copiesField.setText(String.valueOf(copies));
				} 				
			} catch (Exception e) {
				copies = 1;
				copiesField.setText(String.valueOf(copies));				
			}
			break;
		case R.id.buttonplus:
			try {
				// Adds one to the field's value, so "3" becomes 4. A field that does not parse
				// resets to 1.
				copies = Integer.parseInt(copiesField.getText().toString()); 
				copies = copies +1;
				copiesField.setText(String.valueOf(copies));				
			} catch (Exception e) {
				copies = 1;
				copiesField.setText(String.valueOf(copies));
			}
			break;
		}
	}
}
