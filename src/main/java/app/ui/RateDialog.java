/*
 * Dialog with three buttons: share a store link to the app through a chooser, open the app's store
 * page, or close. Share and rate both close the dialog before starting the outside activity.
 * Closing with the checkbox ticked stores a preference that turns off the display flag.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;

public class RateDialog extends Dialog implements android.view.View.OnClickListener {


    private CheckBox donationCheckBox;
    private Context context;
    private iReapApplication app;
    /**
     * Read from the package manager at construction; if the package is not found, it is left
     * empty.
     */
    private String versionName;

    public RateDialog(Context context, iReapApplication app) {
        super(context);
        this.context = context;
        this.app = app;

        // The application context only supplies the package name; the lookup itself goes through
        // the passed context.
        Context ctx = context.getApplicationContext();
        final String packageName = ctx.getPackageName();
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }


        // The layout must be set before the findViewById calls below, or they return null.
        this.setContentView(R.layout.ratedialog);
        this.setTitle(R.string.app_name);


        Button button = (Button) findViewById(R.id.button_share);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.button_rate);
        button.setOnClickListener(this);

        button = (Button) findViewById(R.id.button_dismiss);
        button.setOnClickListener(this);

        donationCheckBox = (CheckBox) findViewById(R.id.check_donshow);

    }

    public void onClick(View view) {
        // Any other view id passes through without action.
        switch (view.getId()) {

            case R.id.button_share:
                dismiss();
                final String appPackageName = "com.example.posapp";

                android.content.Intent shareIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share iREAP POS Pro");
                // The text joins the app title with a store details link for the fixed package
                // name.
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        "Check out \"iREAP POS (Point of Sale) Pro\" "+
                        "https://play.google.com/store/apps/details?id=" + appPackageName);

                context.startActivity(android.content.Intent.createChooser(shareIntent, "Share iREAP POS Pro via "));
                break;

            case R.id.button_rate:
                dismiss();
                final String appPackageName1 = "com.example.posapp";
                // The market scheme opens the store app directly; startActivity throws if no
                // activity handles the intent.
                context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,android.net.Uri.parse("market://details?id=" + appPackageName1)));
                break;

            case R.id.button_dismiss:

                // Only this dismiss path writes displayShare=false to the default shared
                // preferences; with the box unticked, the stored value stays as it was.
                if (donationCheckBox.isChecked()) {
                    SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    edit.putBoolean("displayShare",false);
                    edit.apply();
                    edit.commit();
                }
                dismiss();
                break;
        }
    }

}
