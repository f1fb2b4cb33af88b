/*
 * Single-choice dialog over the PrinterModel string array that saves the tapped entry under the
 * preference key "printerModel" and closes; Cancel closes without saving.
 */
package printer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.rallalin.ireappro.R;

import java.util.Arrays;

/**
 * Picks the printer model of the settings: the choice is saved as "printerModel", where the
 * settings screen picks it up.
 */
public class PrinterModelDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final String[] models = getResources().getStringArray(R.array.PrinterModel);
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// indexOf gives -1 when the saved value, or the "NONE" default, is not in the array, and
		// then no entry starts checked.
		int checked = Arrays.asList(models).indexOf(sp.getString("printerModel", "NONE"));
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.printer_model_title)
				.setSingleChoiceItems(models, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// commit writes synchronously, so the value is stored before the dialog
						// closes.
						sp.edit().putString("printerModel", models[which]).commit();
						dialog.dismiss();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
