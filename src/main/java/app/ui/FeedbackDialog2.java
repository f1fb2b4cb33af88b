/*
 * Asks the user for feedback in a dialog with two buttons. The positive button closes the dialog
 * and opens an email compose intent. That intent's subject carries the app version, and its body
 * starts with the Android release and the device name. The negative button stores displayShare as
 * false in the default shared preferences and closes the dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

public class FeedbackDialog2 extends Dialog {

	private iReapApplication app;
	private Context context;
	private Button btnpositive;
	private Button btnnegative;
	private String versionName;
	
	public FeedbackDialog2(Context context, iReapApplication app) {
		super(context);
		this.context = context;
		this.app = app;
		setTitle(R.string.app_name);
		setContentView(R.layout.negativefeedback);
		
		// The version name is read from this package's info; if the package is not found it
		// becomes an empty string, so the mail subject then ends in "Version ".
		String packageName = 	this.context.getApplicationContext().getPackageName();
		try {
			versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "";
		}
		
		
		btnpositive = (Button)findViewById(R.id.button_positive);
		btnnegative = (Button)findViewById(R.id.button_negative);
	
		btnpositive.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trackEvent("System", "WriteFeedback", "Status", 0);
				sendFeedbackEmail();
				
			}
		});
		
		btnnegative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				trackEvent("System", "NeverAsk", "Status", 0);
				disableFeedbackPrompt();
			}
		});
	}
	
	private void trackEvent(String category, String action, String label, int value) {

	}
	
	/**
	 * Upper-cases only the first character and leaves the rest as is; null or empty input yields
	 * an empty string, e.g. "maker" becomes "Maker".
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private void disableFeedbackPrompt(){
		// Writes displayShare as false in the default shared preferences, then closes the dialog.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("displayShare", false);
		editor.apply();
		editor.commit();
		dismiss();
	}
	
	private void sendFeedbackEmail() {
		// The dialog closes before the intent is launched, so it is gone even when no mail app is
		// found.
		dismiss();

		Intent email = new Intent(Intent.ACTION_SEND);

		email.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@retail-app.example" });
	
		
		email.putExtra(Intent.EXTRA_SUBJECT, "Retail App Feedback, Version " + versionName);
		email.putExtra(Intent.EXTRA_TEXT, "Android " +android.os.Build.VERSION.RELEASE +", " + getDeviceName() + ":\n");
		// The message/rfc822 type asks for apps that handle email.
		email.setType("message/rfc822");
		try {
			context.startActivity(email);
		} catch (Exception ex) {
			// Reached when no activity can handle the intent; a log line and a short toast replace
			// the mail screen.
			Log.e(getClass().getName(), "no intent to handle email");
			Toast.makeText(context, "No intent registered to send email, thank you",
					Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * When the model already begins with the manufacturer name, only the model is used so the name
	 * is not repeated; e.g. manufacturer "maker" with model "maker Z1" gives "Maker Z1", and with
	 * model "Z1" also gives "Maker Z1".
	 */
	public String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}
}
