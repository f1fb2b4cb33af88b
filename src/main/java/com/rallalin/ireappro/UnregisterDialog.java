/*
 * Shows a confirmation dialog before the device is unregistered, with a warning that names the
 * company of the device taken from the application object. The constructor inflates the layout,
 * reads the app version and wires three buttons. Help closes the dialog and opens an email
 * composer pre-filled with the app version, Android release and device name. Cancel only closes
 * the dialog. Unregister closes it and then hands control to the caller's UnregisterListener,
 * which does the actual unregistering.
 */
package com.rallalin.ireappro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class UnregisterDialog extends Dialog {
	    private Button helpButton;
	    private Button cancelButton;
	    private Button unregisterButton;
	    private TextView warningText;
	    /**
	     * Version name of the installed package, read once in the constructor and used only in the
	     * support email subject.
	     */
	    private String appVersion;
	    private Context context;
	    private UnregisterListener listener;
	    private iReapApplication app;
	    
	    public UnregisterDialog(Context context,iReapApplication app, UnregisterListener listener) {
	        super(context);
	        this.context = context;
	        this.app = app;
	        this.listener = listener;
	        setContentView(R.layout.unregister);
	        setTitle(R.string.text_unregister_title);
	        String packageName = context.getApplicationContext().getPackageName();
	        // If the package cannot be found, the version falls back to an empty string, so the
	        // subject then ends with "Version " and nothing after it.
	        try {
	        	appVersion = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            appVersion = "";
	        }
	        
	        helpButton = (Button) findViewById(R.id.button_unregister_help);
	        cancelButton = (Button) findViewById(R.id.button_unregister_cancel);
	        unregisterButton = (Button) findViewById(R.id.button_unregister_unreg);
	        warningText = (TextView) findViewById(R.id.text_unregister_warning);
	        // The company name is passed as the format argument of the warning string resource,
	        // and the result is parsed as HTML so markup in the resource is rendered.
	        // app.getDevice().getCompany() must be non-null when the dialog is built.
	        warningText.setText(Html.fromHtml(context.getString(R.string.text_unregister_warning, app.getDevice().getCompany().getName())));
	        
	        helpButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					sendSupportEmail();
				}});
	        
	        
	        cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDialog();
				}
			});
	        
	        unregisterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onUnregisterConfirmed();
				}
			});


	    }
	    
	    /**
	     * Returns "" for null or empty input, returns the string unchanged if its first char is
	     * already upper case, and otherwise upper-cases only that first char, e.g. "acme" becomes
	     * "Acme".
	     */
	    private String capitalizeFirst(String s) {
	        if (s == null || s.length() == 0) return "";
	        char first = s.charAt(0);
	        if (Character.isUpperCase(first)) {
	            return s;
	        } else {
	            return Character.toUpperCase(first) + s.substring(1);
	        }
	    }
	    /**
	     * The dialog is dismissed first, so it is already gone when the email app opens or the
	     * toast appears.
	     */
	    private void sendSupportEmail() {
	        dismiss();
	        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@pos-helpdesk.example" });
	        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iREAP POS Pro Question, Version "+appVersion);
	        intent.putExtra(android.content.Intent.EXTRA_TEXT, "Android "+android.os.Build.VERSION.RELEASE +", "+ getDeviceName() +":\n");

	        // The message/rfc822 MIME type limits the chooser to apps that handle email.
	        intent.setType("message/rfc822");
	        
	        // startActivity throws when no installed app can handle the intent; the catch logs the
	        // failure and shows a short toast instead of crashing.
	        try {
	            context.startActivity(intent);
	        } catch (Exception e) {
	            Log.e(this.getClass().getName(), "no intent to handle email");
	            Toast.makeText(this.context, "No intent registered to send email, thank you", Toast.LENGTH_SHORT).show();
	        }
	    }
	    /**
	     * Dismisses before notifying, so the listener runs with the dialog already closed; with a
	     * null listener the button only closes the dialog.
	     */
	    private void onUnregisterConfirmed() {
	        dismiss();
	        if (listener!=null) {
	            listener.unregister();
	        }
	    }
	    
	    public interface UnregisterListener {
	        public void unregister();
	    }
	    
	    /**
	     * The manufacturer prefix is dropped when the model already starts with it, e.g. "acme"
	     * with "acme X1" gives "Acme X1", but "acme" with "X1" gives "Acme X1" too. The check is
	     * case-sensitive, so "Acme" with "acme X1" gives "Acme acme X1".
	     */
	    public String getDeviceName() {
	        String manufacturer = android.os.Build.MANUFACTURER;
	        String model = android.os.Build.MODEL;
	        if (model.startsWith(manufacturer)) {
	            return capitalizeFirst(model);
	        } else {
	            return capitalizeFirst(manufacturer) + " " + model;
	        }
	    }

	    
	    private void closeDialog() {
	        dismiss();
	    }
	}
