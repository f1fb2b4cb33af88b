/*
 * Shows an about screen with the app version, a reference ID and the logged-in user with role.
 * Each of the five buttons becomes an outgoing intent: share text, feedback email, store rating,
 * website and how-to page. All button clicks go through the single onClick switch on the view id.
 * The options menu opens the data-fix screen, or copies the app's IREAP database into the external
 * cache and offers the copy as an email attachment through a FileProvider URI.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.rallalin.ireappro.dbfix.DataFixActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import app.ui.SalesFilter;

public class AboutActivity extends Activity implements View.OnClickListener {

    private TextView userText;
    private TextView uuidText;

    private Button shareButton;
    private Button rateButton;
    private Button feedbackButton;
    private Button visitButton;
    private Button howtoButton;

    private String versionName;
    private int versionCode;

    private iReapApplication app;

    /**
     * The runtime class name, used as the log tag.
     */
    private final String tag = this.getClass().getName();

    /**
     * Upper-cases only the first character. Null or empty input gives "", and a string already
     * starting in upper case comes back unchanged; for example, "acme" becomes "Acme".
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

    /**
     * Uses reflection to set the framework field sHasPermanentMenuKey to false on this
     * ViewConfiguration, so the menu is brought up on screen. Any exception, for example when the
     * field does not exist on a platform version, is only printed.
     */
    private void disablePermanentMenuKey() {
        try {
            ViewConfiguration cf = ViewConfiguration.get(this);
            java.lang.reflect.Field f = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (null != f) {
                f.setAccessible(true);
                f.setBoolean(cf, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Avoids repeating the maker when the model already begins with it; the prefix test is
     * case-sensitive. For example, manufacturer "acme" with model "acme X1" gives "Acme X1", and
     * "acme" with "X1" gives "Acme X1" as well.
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

    /**
     * Dispatches on the clicked view's id; an id with no case does nothing.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.button_about_share:
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");

                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        getResources().getString(R.string.share_subject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        getResources().getString(R.string.share_content)+
                                " https://play.google.com/store/apps/details?id=com.rallalin.ireappro");

                startActivity(Intent.createChooser(shareIntent, "Share iReap Pro via "));
                break;
            case R.id.button_about_feedback:
                Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
                mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@pos-vendor.example"});
                // versionName is filled in onCreate from the package info. If that lookup failed
                // it is null, and the subject then reads "Version null".
                mailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iREAP POS Pro Feedback, Version "+ versionName);
                mailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Android " + Build.VERSION.RELEASE + ", " + getDeviceName() + ":");
                // The rfc822 type marks the intent as an email message, so the system offers
                // mail-handling apps.
                mailIntent.setType("message/rfc822");

                startActivity(mailIntent);
                break;
            case R.id.button_about_rate:
                // Tries the store app's market: scheme first, then the store web page. A toast
                // appears only when neither resolves to an activity.
                Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + "com.rallalin.ireappro"));
                if(rateIntent.resolveActivity(getPackageManager())!=null) {
                    startActivity(rateIntent);
                }
                else {
                    Intent playIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + "com.rallalin.ireappro"));
                    if (playIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(playIntent);
                    } else {
                        Toast.makeText(this, "Unable to view app", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case R.id.button_visit:
                Intent webIntent = new Intent(Intent.ACTION_VIEW);
                webIntent.setData(Uri.parse("https://www.pos-vendor.example"));
                startActivity(webIntent);
                break;
            case R.id.button_howto:
                Intent docsIntent = new Intent(Intent.ACTION_VIEW);
                docsIntent.setData(Uri.parse("https://www.pos-vendor.example/how-to/"));
                startActivity(docsIntent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        app = (iReapApplication)getApplication();

        TextView versionTextView = (TextView) findViewById(R.id.about_version);

        shareButton = (Button)findViewById(R.id.button_about_share);
        rateButton = (Button)findViewById(R.id.button_about_rate);
        feedbackButton = (Button)findViewById(R.id.button_about_feedback);
        visitButton = (Button)findViewById(R.id.button_visit);
        howtoButton = (Button)findViewById(R.id.button_howto);

        uuidText = (TextView)findViewById(R.id.text_uuid);
        userText = (TextView) findViewById(R.id.text_user);

        shareButton.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        visitButton.setOnClickListener(this);
        howtoButton.setOnClickListener(this);

        // Expects a logged-in user and a current role on the application. Admins get a " - admin"
        // suffix inside the parentheses, e.g. "Name (Cashier - admin)".
        if(app.getLoggedInUser().isAdmin())
            userText.setText(app.getLoggedInUser().getFullName() + " ("+app.getCurrentRole().getName()+" - admin)");
        else
            userText.setText(app.getLoggedInUser().getFullName() + " ("+app.getCurrentRole().getName()+")");

        try {
            PackageManager manager = this.getPackageManager();

            // Both values come from the same package lookup, and the footer reads "Version <name>
            // r<code>".
            versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;
            versionName = manager.getPackageInfo(getPackageName(), 0).versionName;
            String footer = "Version " + versionName + " r"+ String.valueOf(versionCode);
            app = (iReapApplication)getApplication();
            String reference = SalesFilter.getInstance().getReference();
            // A null or empty reference is shown as "ID: Not supported".
            if(reference==null || reference.isEmpty())
                reference = "Not supported";
            reference = "ID: "+reference;

            versionTextView.setText(footer);
            uuidText.setText(reference);
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(this.tag, "Error retrieving version information", e);

        }
        catch (Exception ex) {
            // Any other exception, e.g. from the reference lookup, is logged without its details.
            // The version and ID texts may then stay unset.
            Log.e(this.tag, "Other error");
        }

        versionTextView.setOnClickListener(new  View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });

        // Intercept physical menu key event and bring up onscreen menu

        disablePermanentMenuKey();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.about, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_db_fix) {
            Intent intent = new Intent(this, DataFixActivity.class);
            startActivity(intent);
        }
        else if(id==R.id.action_send_db) {
            // The database lives under app-private storage, so it is copied to the external cache
            // directory first. The copy is the file that gets shared.
            File tempDb = new File(this.getExternalCacheDir(), "ireap.db");
            File base = this.getDatabasePath("IREAP");

            FileInputStream fis = null;
            FileOutputStream fos = null;

            // Cleared on any open or read failure, so no share is attempted with a missing or
            // partial copy.
            boolean dbFile = true;

            try {
                fis = new FileInputStream(base);
                fos = new FileOutputStream(tempDb);
                byte[] buf = new byte[1024];
                int i = 0;
                // Copies in 1024-byte chunks until read returns no more bytes.
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
                fos.flush();

            } catch (FileNotFoundException e) {
                Log.e(this.tag, "File not found ", e);
                dbFile = false;
            } catch (IOException e) {
                Log.e(this.tag, "Error reading input file ", e);
                dbFile = false;
            } finally {
                // Both streams are closed here whether or not the copy succeeded.
                try {
                    if (fis != null)
                        fis.close();

                    if (fos != null)
                        fos.close();

                } catch (IOException e) {
                    Log.e(this.tag, "Error closing stream ", e);
                }
            }

            if (dbFile) {
                try {

                    // The authority is the package name plus ".provider", which has to match the
                    // FileProvider declared for the app. Any exception in this block, including
                    // one from getUriForFile, shows the no-email-apps toast.
                    Uri uri = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider",
                            tempDb);

                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    intent.setType("plain/text");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@pos-vendor.example"});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                            app.getDevice().getCompany().getName()+" - "+SalesFilter.getInstance().getReference());
                    intent.putExtra(Intent.EXTRA_STREAM, uri);

                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // Read permission lets the chosen app open the content URI.
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    startActivityForResult(Intent.createChooser(intent, "Sending report"), 103);
                }
                catch (Exception ex) {
                    Toast.makeText(this, "Cannot send database, no email apps installed",
                            Toast.LENGTH_LONG).show();
                    Log.e(this.getClass().getName(), ex.getLocalizedMessage());
                }
            }
        }

        // The superclass result is returned even after an item was handled here.
        return super.onOptionsItemSelected(item);
    }

}
