/*
 * Shows the good issue held on the application object in a read-only screen and lets the user
 * reprint it or share it as text or as a file. onCreate reads the date, origin and report filter
 * extras and adds IssueViewFragment once; the fragment writes the header in onCreateView and
 * rebuilds the line adapter in onResume. Reprint checks the Bluetooth connect permission, runs a
 * model-specific Bluetooth check where one exists, then shows a confirmation dialog whose OK
 * handler picks one branch by printer model and starts a task, a session print or a service. The
 * application object is the shared state: it supplies the issue and the printer model, name and
 * address, and it receives the issue back before any print service starts. Up navigation rebuilds
 * the calling screen from the stored origin, date and filters.
 */
package com.rallalin.ireappro.issue;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.printing.EpsonPrintService;
import com.rallalin.ireappro.printing.PandaPrinterService;
import com.rallalin.ireappro.report.ReportTransactionResult;
import com.rallalin.ireappro.utils.BluetoothConnection;

import app.goodissue.ui.GoodIssueLinesAdapter;
import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.DialogHelper;

import events.TransferEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Set;

import androidx.core.content.ContextCompat;

import p25.P25Session;

import app.print.DocumentPrintTask;
import app.print.GoodIssueText;
import app.print.LogoDocumentPrintTask;
import app.print.LogoPrintJobTask;
import app.print.LogoPrintTask;
import app.print.BluetoothPrintTask2;
import app.print.PrintDocumentTask;
import app.print.PrintJob;
import app.print.PrintJob2;
import app.print.PrintJob3;
import app.print.PrintJobTask;
import app.print.PrintJobTask2;
import app.print.PrintJobTask3;
import app.print.PrintJobTask4;
import app.print.PrintJobTask5;
import app.print.PrintJobTaskAlt;
import app.print.PrintTask10;
import app.print.PrintTask11;
import app.print.PrintTask2;
import app.print.PrintTask3;
import app.print.PrintTask4;
import app.print.PrintTask5;
import app.print.PrintTask7;
import app.print.PrintTask8;
import app.print.PrintTask9;
import app.print.ReceiptPrinter2;

import share.ShareOptionsSheet;

/**
 * Read-only view of the good issue held by the application object, with reprint and share actions.
 * The intent carries only the date, the origin and, for the transaction report, its filter values;
 * the issue itself always comes from the application.
 */
public class GoodIssueViewActivity extends FragmentActivity implements ShareOptionsSheet.ShareOptionsListener {

    /**
     * Set once at construction. It is null on devices without Bluetooth, which is why every use
     * checks for null.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private AppDatabase helper;
    /**
     * Set in onCreate and read by the share handlers, the menu handler and the dialog listener.
     * Through it they reach the current issue and the configured printer model, Bluetooth name and
     * Bluetooth address, so these paths all see one shared state rather than copies held by this
     * activity.
     */
    private iReapApplication app;
    /**
     * Filled from the date extra in onCreate and null when that extra is absent. It is used only
     * when Up leads back to GoodIssueActivity, where getParentActivityIntent stores it on the
     * application as the due date before building the intent.
     */
    private Date issueDate;
    /**
     * Chooses the Up target. Only the exact string TRXREPORT, compared case-sensitively with
     * equals, leads back to the report screen. Any other value, or null when the extra is missing,
     * leads to GoodIssueActivity.
     */
    private String origin;
    /**
     * The three report filters are read only when origin is TRXREPORT and are otherwise left null.
     * getParentActivityIntent sends them back under the same keys, so the report screen reopens
     * with the range and barcode it passed in.
     */
    private Date fromDate;
    private Date toDate;
    /**
     * Read with getString, so a missing barcode extra leaves it null, and that null is put back
     * into the report intent as is.
     */
    private String barcode;
    /**
     * Used only for the runtime permission request. The Bluetooth enable prompts use 1 as their
     * request code too, but their results arrive through a different callback.
     */
    private static int bluetoothRequestCode = 1;

    /**
     * Does nothing below API 31, where BLUETOOTH_CONNECT is not a runtime permission.
     */
    private void requestBluetoothConnectPermission() {

        // VERSION_CODES.S is API 31, the first level where BLUETOOTH_CONNECT must be granted at
        // run time. On older levels the install-time Bluetooth permissions apply and nothing is
        // requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // requestPermissions returns at once. The system shows its dialog, and the answer
            // comes later through onRequestPermissionsResult with bluetoothRequestCode. If the
            // user has already refused with the option not to be asked again, the system can
            // answer without showing anything.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                bluetoothRequestCode);
        }
    }

    /**
     * Always true below API 31; from API 31 on, it is true only when BLUETOOTH_CONNECT has been
     * granted.
     */
    private boolean hasBluetoothConnectPermission() {

        // Starting at true is what lets the method pass on every level below API 31 without
        // calling checkSelfPermission at all.
        boolean granted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            // checkSelfPermission returns PERMISSION_GRANTED or PERMISSION_DENIED. Only the first
            // makes granted true, so a denied or never-requested permission yields false and the
            // reprint case then asks for it.
            granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT);
        }

        return granted;
    }

    @Override
    public void shareAsText() {

        // The issue is read when the user picks text sharing, so the shared text reflects the
        // application's issue at that moment, not the one written into the header when the screen
        // opened.
        GoodIssue goodIssue = app.getGoodIssue();

        // ACTION_SEND carries a single text body in EXTRA_TEXT. No file or content URI is involved
        // on this path, so no read grant is added, unlike the file share below.
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The subject is the literal prefix followed by the document number. For a document number
        // GI-0001 the subject reads Share Receipt GI-0001. String concatenation turns a null
        // document number into the word null.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt " + goodIssue.getDocNum());
        // The plain-text share uses receiptText, while the PDF share uses goodIssueText, so the
        // two shares can differ in content.
        sendIntent.putExtra(Intent.EXTRA_TEXT, new ReceiptPrinter2(goodIssue, app).goodIssuePlainText());
        // createChooser wraps the send intent so the system picker appears even if the user has
        // set a default app for this action. The second argument is only the picker title.
        startActivity(Intent.createChooser(sendIntent,"Share Receipt via "));
    }

    @Override
    public void shareAsPdfA4(TransferEvent event) { }
    
    @Override
    public Intent getParentActivityIntent() {
        
        // Up navigation returns to the screen that opened this one. The report branch reuses the
        // extra keys read in onCreate, so the report reopens with the same range and barcode.
        if ("TRXREPORT".equals(origin)) {
        
            // The report screen is started fresh from this intent, so everything it needs to
            // rebuild its results has to travel as extras.
            Intent intent = new Intent(this, ReportTransactionResult.class);
        
            // Date is Serializable, so putExtra stores it as a serializable extra. A null field is
            // put as a null extra under the same key.
            intent.putExtra("from", fromDate);
            intent.putExtra("to", toDate);
            intent.putExtra("barcode", barcode);
        
            return intent;
            
        } else {

            ((iReapApplication) getApplication()).setDueDate(issueDate);
            // The date stored on the application just above is null when the "date" extra was
            // absent. GoodIssueActivity is started with no extras of its own.
            return new Intent(this, GoodIssueActivity.class);
        }
    }
    
    @Override
    public void shareAsPdf() {
        
        // Read at share time, like the text share, so the file always holds the application's
        // current issue rather than the header shown on screen.
        GoodIssue goodIssue = app.getGoodIssue();

        // Send Receipt via PDF
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The chooser lists only apps that accept this MIME type together with a list of streams.
        sendIntent.setType("application/pdf");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Receipt " + goodIssue.getDocNum());
        // The receipt text is built before the file is touched, so the same string is written
        // whether the file is new or reused from an earlier share.
        String content = new ReceiptPrinter2(goodIssue, app).goodIssueText();

        // The file name comes from the document number. Sharing the same issue again reuses the
        // file: createNewFile returns false when the file exists, and FileOutputStream truncates
        // it before writing.
        File file = new File(getCacheDir() + "/" + goodIssue.getDocNum() + ".pdf");
        try {
            // The file lives under getCacheDir, which belongs to this app, so other apps reach it
            // only through the content URI built below. The system may delete cache files when
            // storage runs low, so the file is not kept for later use.
            file.createNewFile();
            try {
                FileOutputStream fos = new FileOutputStream(file);
                // Characters outside ISO-8859-1 are written as '?'. For example, "é" becomes one
                // byte, and a CJK character becomes '?'.
                fos.write(content.getBytes("ISO-8859-1"));
                // The stream is closed before the chooser starts, so the receiving app opens a
                // file whose bytes have all been written.
                fos.close();
            }
            catch (FileNotFoundException e) {

            }
        }
        catch (IOException ie) {

        }
        // ACTION_SEND_MULTIPLE takes a list of streams, even though it holds only this one file.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The authority must match a FileProvider declared for this package, and that provider's
        // paths must cover the cache directory, or getUriForFile throws IllegalArgumentException.
        uris.add(FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", file));
        // EXTRA_STREAM must hold an ArrayList of Uri for ACTION_SEND_MULTIPLE, which is why
        // putParcelableArrayListExtra is used instead of putExtra with one Uri.
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // Without this grant, the receiving app cannot open the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Uses the same chooser title as the text share. The chosen app receives the send intent
        // with the stream list and the read grant set just above.
        startActivity(Intent.createChooser(sendIntent,"Share Receipt via "));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate must run first. On recreation it restores the saved fragments, which is
        // why the add below is skipped when savedInstanceState is not null.
        super.onCreate(savedInstanceState);
        // The layout has to provide R.id.container, the view that the fragment is added into
        // below.
        setContentView(R.layout.activity_good_issue_view);

        // Cached here so the share and menu handlers, which run later on the main thread, need no
        // cast of their own.
        app = (iReapApplication) getApplication();
        helper = AppDatabase.getInstance(this);
        
        // With no extras, issueDate, origin and the report filters all stay null, and Up goes to
        // GoodIssueActivity.
        Bundle extras = getIntent().getExtras();
        // getExtras returns null for an intent that carries no extras at all, so this guard keeps
        // a plain start of the screen from failing.
        if (extras != null) {
            if (extras.containsKey(("date"))) {
                // Dates travel as Serializable extras and are read back with get and a cast; a
                // value that is not a Date throws ClassCastException.
                issueDate = (Date) extras.get("date");
            }
            if (extras.containsKey(("origin"))) {
                // getString returns null when the value stored under origin is not a String, so a
                // wrong type behaves like a missing origin and Up goes to GoodIssueActivity.
                origin = extras.getString("origin");
                // The range and barcode are read only for the report origin, because only that
                // path hands them back in getParentActivityIntent.
                if ("TRXREPORT".equals(origin)) {
                    // An absent key makes get return null, and casting null to Date succeeds, so a
                    // report intent that lacks from or to leaves that field null instead of
                    // failing.
                    fromDate = (Date)extras.get("from");
                    toDate = (Date)extras.get("to");
                    barcode = extras.getString("barcode");
                }
            }
        }

        // After recreation, the framework restores the fragment itself, so adding it again would
        // stack a second copy in the container.
        if (savedInstanceState == null) {
            // IssueViewFragment extends the framework android.app.Fragment, so it must go through
            // getFragmentManager; the support manager used by the share sheet would not accept it.
            // commit only schedules the add, so the fragment's views are created after onCreate
            // returns.
            getFragmentManager().beginTransaction().add(R.id.container, new IssueViewFragment()).commit();
        }
    }

    // Shows the header and lines of the good issue stored in the application
    public static class IssueViewFragment extends Fragment {
        /**
         * Null until onResume finds at least one line, and reset to null when the issue has none.
         * The note menu handlers test it before asking for a redraw.
         */
        private GoodIssueLinesAdapter adapter;
        /**
         * The pattern writes year, month and day with zero padding in the device's default time
         * zone, so the same document date can show a different day on a device set to another
         * zone.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        /**
         * Set in onCreateView and set again in onResume. Both values come from the hosting
         * activity's application, so they refer to the same object.
         */
        private iReapApplication app = null;
        private AppDatabase helper = null;
        /**
         * Found in onCreateView after the null-issue check. onResume attaches a fresh adapter to
         * it, or clears it, on every resume.
         */
        private ListView linesList;
        private TextView totalCostView;
        private TextView supplierView;
        private LinearLayout supplierLayout;
        private TextView emptyView;
        private TextView docNumView;
        private TextView dateView;
        private TextView totalQuantityView;

        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself. Passing the container still lets the root's layout parameters be
            // applied.
            View rootView = inflater.inflate(R.layout.fragment_gi_view, container, false);
            // Required so the hide-note and show-note items reach this fragment's
            // onOptionsItemSelected.
            setHasOptionsMenu(true);

            // The header views are all looked up before the null-issue check below, so these
            // fields are set even when the method returns early.
            dateView = (TextView) rootView.findViewById(R.id.form_gi_view_date);
            docNumView = (TextView) rootView.findViewById(R.id.form_gi_view_no);
            totalQuantityView = (TextView) rootView.findViewById(R.id.form_gi_view_total);
            totalCostView = (TextView) rootView.findViewById(R.id.form_gi_view_totalcost);
            supplierLayout = (LinearLayout) rootView.findViewById(R.id.supplier_layout);
            supplierView = (TextView) rootView.findViewById(R.id.form_gi_view_supplier);

            // getActivity is not null here, because onCreateView runs only while the fragment is
            // attached to its activity.
            app = (iReapApplication) getActivity().getApplication();
            // This database instance is the one used by the cost-row permission check further
            // down.
            helper = AppDatabase.getInstance(getActivity());
            
            // Declared final because the long-click listener below captures it. The listener keeps
            // this instance even if the application's issue is replaced later.
            final GoodIssue goodIssue = app.getGoodIssue();
            // With no issue on the application, the layout is returned with its default texts and
            // no list setup. onResume checks for null again and only logs.
            if (goodIssue == null) {
                // Logged at error level under the fragment's class name. The user sees the layout
                // with whatever texts it defines by default.
                Log.e(getClass().getName(), "Undefined gi object stored in application");
                return rootView;
            }

            // SimpleDateFormat.format throws NullPointerException for a null date, so a stored
            // issue must carry a document date for this screen to open.
            dateView.setText(dateFormat.format(goodIssue.getDocDate()));
            // TextView.setText treats null as empty text, so a missing document number shows a
            // blank field.
            docNumView.setText(goodIssue.getDocNum());
            // onResume runs after this and rewrites the same view using the quantity format.
            totalQuantityView.setText(app.getAmountFormat().format(goodIssue.getTotalQuantity()));

            linesList = (ListView) rootView.findViewById(R.id.gi_lines_list);
            // With item focus off, taps and long presses go to the list rows rather than to
            // focusable views inside them.
            linesList.setItemsCanFocus(false);
            // Single choice mode keeps at most one row checked at a time.
            linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            linesList.setEmptyView(emptyView);
            // Long clicks must be enabled on the list for the listener registered below to be
            // called.
            linesList.setLongClickable(true);
            // Returning true consumes the long press, so no click follows it. position indexes
            // getLines directly, so the adapter rows must stay in the same order as the lines.
            linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // position comes from the adapter, and getLines().get throws
                    // IndexOutOfBoundsException if the issue holds fewer lines than the list
                    // shows.
                    GoodIssue.Line line = goodIssue.getLines().get(position);
                    Log.v(getClass().getName(), "deleting gi line: " + line.getLineNo());

                    return true;
                }
            });
            
            // With no partner, the supplier row is hidden and its text is cleared.
            if (goodIssue.getPartner() != null) {

                supplierLayout.setVisibility(View.VISIBLE);
                // The partner's name is shown as it is stored; a null name shows as an empty
                // field.
                supplierView.setText(goodIssue.getPartner().getName());

            } else {

                // GONE removes the row from the layout so the rows below move up; INVISIBLE would
                // keep its space.
                supplierLayout.setVisibility(View.GONE);
                supplierView.setText("");
            }

            // The cost row is shown only when the user has access code 801 in this store
            LinearLayout costLayout = (LinearLayout) rootView.findViewById(R.id.form_gi_view_layout_cost);
            // The check uses the current user and the device's store, so the same user can see the
            // cost row in one store but not in another.
            if (helper.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)) {

                // The permission is checked once per view creation, so a change to the user's
                // rights shows only after the fragment's view is created again.
                costLayout.setVisibility(View.VISIBLE);
            
            } else {
                
                // Hidden with GONE, so the layout closes the gap the cost row would leave.
                costLayout.setVisibility(View.GONE);
            }
            
            // The total cost is written even when its row is hidden.
            totalCostView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(goodIssue.getTotalCost()));

            // The fragment manager places this root view into the activity's container.
            return rootView;
        }
        
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
        
            // The note items reach this method only when the activity's own handler does not claim
            // them. That handler has no case for these ids and returns its super result, which is
            // false for them, so the framework then passes them on to fragments.
            switch (item.getItemId()) {
                case R.id.action_hidenote:
                        // The flag is stored on the application object, so it outlasts this
                        // screen.
                        app.setTrackStock(false);
                        // adapter is null when the issue has no lines or before onResume has run;
                        // in that case there are no rows to redraw.
                        if(adapter != null) {
            
                            // Redrawing the rows is what makes the change visible; the flag itself
                            // already sits on the application, which the adapter was given when it
                            // was built.
                            adapter.notifyDataSetChanged();
                        } 
                        // break leaves the switch; both note cases then return the super result
                        // below.
                        break;
                case R.id.action_shownote:
                        // Sets the same application flag back to true; like the hide case, the
                        // value outlasts this screen.
                        app.setTrackStock(true);
                        if(adapter != null) {
            
                            adapter.notifyDataSetChanged();
                        }
                        break;
            }
            
            // The base Fragment returns false here, so the menu system may keep offering the item
            // to other fragments after this one has acted on it.
            return super.onOptionsItemSelected(item);
        }

        @Override public void onResume() {
            // Read again from the activity on each resume, so the fragment has the application
            // even if onCreateView returned early.
            app = (iReapApplication) getActivity().getApplication();
            // The issue is fetched again here, but the header fields written in onCreateView are
            // not refreshed. After the issue changes on another screen, only the lines and the
            // total quantity update on return.
            GoodIssue goodIssue = app.getGoodIssue();
    
            // The adapter is rebuilt on every resume, so changes made to the issue on other
            // screens appear when the user returns.
            if (goodIssue != null) {
                // An issue with no lines gets no adapter, which also makes the menu handlers skip
                // their redraw.
                if (goodIssue.getLines().isEmpty()) {
                    adapter = null;
                    // Clearing the adapter drops rows left over from a previous resume, when the
                    // issue may still have had lines.
                    linesList.setAdapter(null);
                } else {
                    // A new adapter is built from the issue's current lines on each resume, so row
                    // order follows getLines, which the long-click handler relies on.
                    adapter = new GoodIssueLinesAdapter(getActivity(), app, goodIssue);
                    linesList.setAdapter(adapter);
                }
                totalQuantityView.setText(app.getQuantityFormat().format(goodIssue.getTotalQuantity()));
            } else {
                // Only logs; the list keeps whatever adapter it had from an earlier resume.
                Log.e(getClass().getName(), "null gi object on gi add line activity");
            }
            // The framework Fragment checks that super.onResume was called and throws
            // SuperNotCalledException otherwise. Here it runs after the list setup.
            super.onResume();
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.good_issue_view, menu);
        // Returning true lets the inflated menu be displayed; false would keep it hidden.
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    
        // final lets the dialog's anonymous listener capture it. It is assigned only in the
        // reprint case, before the listener is created.
        final GoodIssue goodIssue;
    
        // Two ids are handled here: reprint and share. Any other id, such as Up or the fragment's
        // note items, falls through to the return at the end of the method.
        switch (item.getItemId()) {
            case R.id.action_reprint:
                // Below API 31 the check always passes, so older devices go straight on. On newer
                // ones the permission dialog is asynchronous and the reprint is not resumed, so
                // the user chooses Reprint again after granting.
                if (!hasBluetoothConnectPermission()) {
                    requestBluetoothConnectPermission();
                    // Returning true marks the click as handled, so the framework does not also
                    // offer the reprint item to the fragment.
                    return true;
                }
                // The issue is read once and captured by the dialog listener. OK prints this
                // instance even if the application's issue is replaced while the dialog is open,
                // and the service branches put this same instance back with setGoodIssue.
                goodIssue = app.getGoodIssue();
                // With no issue there is nothing to print or to title the dialog with, so the case
                // ends after logging, without telling the user.
                if (goodIssue == null) {
                    Log.e(getClass().getName(), "Undefined gi object stored in application");
                    // Returns the super result for this id rather than breaking out of the switch;
                    // no dialog follows.
                    return super.onOptionsItemSelected(item);
                }
                
                // Make sure the configured printer is reachable before asking for confirmation
                if (app.getPrinterModel().startsWith("EPSON TM") && !"0.0.0.0".equals(app.getPrinterAddress()) && !ApiUrls.isSupported()) {
                    // Warning only: the reprint dialog still follows.
                    Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                }
                
                // The blocks below are separate ifs, not else-ifs, but each compares against a
                // different model string, so at most one runs. SPRT T9, SmartPOS Z91 and "EPSON
                // TM" models have no block here and reach the dialog without any Bluetooth check.
                if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    // The earlier warning applied only to model names starting with the other
                    // prefix, so for this model this is the one place that warning can appear.
                    if (!ApiUrls.isSupported()) {
                        // Warning only: the paired-device lookup and the dialog still follow.
                        Toast.makeText(this, R.string.error_epson_arc, Toast.LENGTH_LONG).show();
                    }
    
                    // Only tested for null and then discarded. The dialog's branch for this model
                    // starts a print service and uses no device.
                    BluetoothDevice constantDevice = null;
            
                    // getDefaultAdapter gives null on hardware without Bluetooth. Both null and
                    // disabled launch the system enable prompt and stop here. Nothing resumes the
                    // reprint once Bluetooth is on, so the user chooses Reprint again.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // startActivityForResult returns at once; the system prompt opens over
                        // this activity while this method returns.
                        startActivityForResult(enableBtIntent, 1);
            
                        // Returning here means the confirmation dialog is never shown.
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // getBondedDevices lists only devices already paired in the system
                        // settings, so a printer that is in range but not paired is never found.
                        // On API 31 and up it needs BLUETOOTH_CONNECT, which the check at the top
                        // of this case ensured.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            // A bonded device matches when its name equals the configured name,
                            // ignoring case. A null or empty configured address accepts any
                            // address; otherwise the address must also match, ignoring case. The
                            // first match in the bonded set wins.
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                // For example, with the configured name printer and an empty
                                // configured address, a bonded device named PRINTER matches
                                // whatever its address. With an address configured, a device of
                                // that name but a different address is skipped.
                                constantDevice = bt;
                                break;
                            }
                        }
                        // An empty bonded set, or one with no matching device, leaves
                        // constantDevice null and ends here.
                        if(constantDevice == null) {
                            // LENGTH_LONG gives the user time to read it; they have to pair the
                            // printer or fix the configured name or address before choosing
                            // Reprint again.
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            // Returning before the dialog means no confirmation is offered and
                            // nothing prints.
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // When no Bluetooth name is configured, this whole block is skipped. The dialog's
                // P25 branch then prints with whatever state P25Session already holds, provided
                // the adapter is enabled.
                if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel()) && !app.getPrinterBluetoothName().isEmpty()) {

                    // Empty means not found. The loop below fills it with the matched device's
                    // address, which is the only value openSession needs.
                    String baddr = "";
                    // Local handle only. The connection state is held by the object getInstance
                    // returns, which the print in the dialog relies on later.
                    P25Session session = null;
            
                    // With Bluetooth off or absent, the session is neither checked nor opened, and
                    // the method returns after starting the enable prompt.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {

                        // The P25 session is opened here, before the confirmation dialog, because
                        // the P25 print call in the dialog takes no device or address. A session
                        // that is already connected is reused as is.
                        session = P25Session.getInstance();
                        // When the session is already connected, the lookup and open are skipped,
                        // even if the configured name now points at another device.
                        if (!session.isConnected()) {

                            // Bonded devices only. On API 31 and up this call relies on the
                            // permission checked at the top of the case.
                            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                            // Unlike the other models, P25 lookup goes by name only and ignores
                            // the configured address. It takes the first bonded device whose name
                            // matches, ignoring case.
                            for(BluetoothDevice bt: pairedDevices) {

                                // For example, a configured name of printer matches a bonded
                                // device named Printer at any address, because the configured
                                // address is never consulted here.
                                if (app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName())) {

                                    // break keeps the first match. With two bonded devices of the
                                    // same name, the set's iteration order decides which address
                                    // is used.
                                    baddr = bt.getAddress(); break;
                                }
                            }
                            // baddr stays "" when no bonded device carries the configured name.
                            if("".equals(baddr)) {

                                // The message appends the configured name so the user sees which
                                // name was searched. This toast uses LENGTH_SHORT, unlike the long
                                // not-found toasts of the other models.
                                Toast.makeText(this, getResources().getString(R.string.bluetooth_printer_notfound) + ": " + app.getPrinterBluetoothName(), Toast.LENGTH_SHORT).show();

                                return super.onOptionsItemSelected(item);
                            }

                            // openSession takes the matched address and reports success. On true,
                            // the session stays connected for the print in the dialog, and the
                            // next reprint skips the lookup through the isConnected test above.
                            boolean isOpen = session.openSession(baddr);
                            if (!isOpen) {
                                // A failed open stops here, before the dialog, with a short toast
                                // and no retry.
                                Toast.makeText(this, R.string.connect_bluetooth_printer_failed, Toast.LENGTH_SHORT).show();

                                return super.onOptionsItemSelected(item);
                            }
                        }
                    }
                }
                
                // Pre-dialog check for the model whose dialog branch runs PrintTask3 with the copy
                // flag. As in every block of this shape, the matched device is only tested for
                // null here, and the dialog looks it up again.
                if ("BellaV SZZCS Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
            
                    // The condition tests null before calling isEnabled, so a missing adapter and
                    // a disabled one both lead to the enable prompt without a
                    // NullPointerException.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only; an unpaired printer can never match.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match means the dialog is never built for this model.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
        
                // Pre-dialog check for the model printed by PrintTask8. The lookup uses the same
                // name match, with the address compared only when one is configured.
                if ("BellaV EP-58A Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            
                    BluetoothDevice constantDevice = null;
            
                    // Short-circuit order matters: testing null first keeps isEnabled from being
                    // called on a null adapter.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // The set is read fresh from the adapter on each reprint, so pairings made
                        // since the last attempt are seen.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // Shows the not-found toast and skips the dialog for this model.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
        
                // Pre-dialog check for the model printed by PrintTask2, which receives the device
                // found by the dialog's own lookup.
                if ("BellaV EP-80AI Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
            
                    BluetoothDevice constantDevice = null;
            
                    // Bluetooth off or absent: the enable prompt starts and the reprint ends.
                    // Choosing Reprint again after enabling repeats this whole check.
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                // The first match wins; later bonded devices with the same name
                                // are not considered.
                                constantDevice = bt;
                                break;
                            }
                        }
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model whose dialog branch runs PrintJobTask, which
                // receives no device. The lookup here only decides whether the dialog appears.
                if ("Bixolon SPP-R200II Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
    
                    BluetoothDevice constantDevice = null;
                
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                    
                        return super.onOptionsItemSelected(item);
                    
                    } else {
                        // Paired devices only; the configured name must equal a bonded device's
                        // name, ignoring case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No paired device with the configured name, and address when one is set:
                        // toast and stop.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                            
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJob, which also receives no
                // device; the match only gates the dialog.
                if ("Star mPOP Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // The same name-and-optional-address rule as the blocks above decides the
                        // match.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // An unmatched configuration never reaches the dialog, so the dialog's own
                        // lookup for this model only repeats a check that passed here.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
    
                // Pre-dialog check for the model printed by PrintTask4, which receives the device
                // found by the dialog's second lookup.
                if ("Enibit JZ-SPT12BT Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
        
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // On API 31 and up this relies on the permission granted before the case
                        // went on.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // When this is null the toast is shown and the reprint ends without a
                        // dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintTask9.
                if ("Enibit P 58-B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set; only paired devices are candidates.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No matching bonded device: toast, and the dialog is skipped.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJobTask3. Its name is a prefix of
                // the model checked two blocks below, but equalsIgnoreCase compares whole strings,
                // so only one of the two blocks runs.
                if ("BellaV ZCS05 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only, read fresh on each reprint.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // The dialog is built only when a device was matched here.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJobTask4.
                if ("BellaV ZCS103 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;

                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);

                        return super.onOptionsItemSelected(item);

                    } else {
                        // Reads the bonded set; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and the reprint ends before the dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();

                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by BluetoothPrintTask2. Its longer name
                // keeps it apart from the model two blocks above under whole-string comparison.
                if ("BellaV ZCS05_v2 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;

                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);

                        return super.onOptionsItemSelected(item);

                    } else {
                        // Bonded devices only; the first one matching the configured name, and
                        // address when set, is taken.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // A null result ends the reprint with the not-found toast.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();

                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJobTask2.
                if ("Gowel MP-228N Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set fresh, so a device paired since the last attempt
                        // can now match.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match means no confirmation dialog for this model.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                            
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintDocumentTask, which takes no
                // device; the match only gates the dialog.
                if ("Bixolon SPP-R310 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
                    
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                        
                        return super.onOptionsItemSelected(item);
                        
                    } else {

                        // Bonded devices only; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {

                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                constantDevice = bt;
                                break;
                            }
                        }
                        // Without a matching bonded device, the reprint ends here with a toast.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
    
                // Pre-dialog check for the model printed by PrintJob3, which receives the device
                // from the dialog's second lookup.
                if ("Gowel 745 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
        
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set; unpaired printers are never candidates.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and no dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
    
                // Pre-dialog check for a model whose dialog branch connects through
                // BluetoothConnection and prints with LogoPrintJobTask. A bonded device with the
                // configured name is still required here.
                if ("Sunmi V1 / V1s".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only; the match is tested for null and then dropped.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // Without a match, the connect-and-print path in the dialog is never
                        // reached.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
    
                // Pre-dialog check for the model printed by LogoDocumentPrintTask after
                // BluetoothConnection.connect; that branch does not use the device matched here
                // either.
                if ("Sunmi V2".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set fresh on each reprint.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match ends the reprint with the not-found toast.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintTask11.
                if ("Panda PRJ 58B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only; the first one matching the configured name, and
                        // address when set, is taken.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and the dialog is skipped.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintTask7.
                if ("Panda PRJ 58D Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // A null result ends the reprint before the dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJob2, which receives the device
                // found in the dialog.
                if ("Panda PRJ-R80B Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only, read fresh on each reprint.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and no dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by LogoPrintTask.
                if ("BellaV Z58 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set; an unpaired printer never matches.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // Without a match, the reprint stops here.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJobTaskAlt.
                if ("BellaV Z80 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and the dialog is skipped.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the generic 58 mm model, printed by PrintTask5, the same
                // task class used by another model further down.
                if ("Other 58 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Reads the bonded set fresh on each reprint.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // A null result ends the reprint with the not-found toast.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the generic 80 mm model, printed by PrintTask10.
                if ("Other 80 mm Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
            
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
            
                        return super.onOptionsItemSelected(item);
                
                    } else {
                        // Bonded devices only; the first one matching the configured name, and
                        // address when set, is taken.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and no dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                        
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model printed by PrintJobTask5. The v2 model checked
                // two blocks below has a longer name, and equalsIgnoreCase compares whole strings,
                // so this block does not run for it.
                if ("Panda PRJ-80AT-BT".equalsIgnoreCase(app.getPrinterModel())) {
                    
                    BluetoothDevice constantDevice = null;
                    
                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);
                        
                        return super.onOptionsItemSelected(item);
                        
                    } else {
                        // Reads the bonded set; on API 31 and up this relies on the permission
                        // checked at the top of the case.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match ends the reprint before the dialog.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();
                            
                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Pre-dialog check for the model that shares PrintTask5 with the generic 58 mm
                // model.
                if ("VSC MP-58X Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;

                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);

                        return super.onOptionsItemSelected(item);

                    } else {
                        // Bonded devices only, read fresh on each reprint.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {

                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                constantDevice = bt;
                                break;
                            }
                        }
                        // No match: toast, and the dialog is skipped.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();

                            return super.onOptionsItemSelected(item);
                        }
                    }
                }

                // Pre-dialog check for the v2 model, whose dialog branch starts a print service
                // rather than a task. A matched device is still required here and again in the
                // dialog.
                if ("Panda PRJ-80AT-BT-v2".equalsIgnoreCase(app.getPrinterModel())) {

                    BluetoothDevice constantDevice = null;

                    if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 1);

                        return super.onOptionsItemSelected(item);

                    } else {
                        // Reads the bonded set; an unpaired printer never matches.
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        for(BluetoothDevice bt: pairedDevices) {
                            if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                (app.getPrinterBluetoothAddress() == null ||
                                    app.getPrinterBluetoothAddress().isEmpty() ||
                                    app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
                                constantDevice = bt;
                                break;
                            }
                        }
                        // Without a match, the reprint ends here with a toast.
                        if(constantDevice == null) {
                            Toast.makeText(this, R.string.bluetooth_printer_notfound, Toast.LENGTH_LONG).show();

                            return super.onOptionsItemSelected(item);
                        }
                    }
                }
                
                // Reached only when every pre-check for the configured model passed, or when the
                // model has no pre-check. The dialog title is the document number of the issue
                // captured above.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle(goodIssue.getDocNum());
                // The message comes from a string resource, so it follows the device language.
                alertDialog.setMessage(R.string.confirm_reprint_gi);
    
                // The model is read again from the application when OK is tapped, so a settings
                // change made while the dialog was open can select a different branch than the one
                // the pre-check prepared.
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
            
                            if (!"NONE".equals(app.getPrinterModel()) &&
                                app.getPrinterModel().startsWith("EPSON TM") && 
                                !("0.0.0.0".equals(app.getPrinterAddress()))) {
                        
                                // The service intent carries only the type extra, not the issue,
                                // so the issue is placed on the application before the service
                                // starts. All three service starts in this class pass the same
                                // type value 3.
                                app.setGoodIssue(goodIssue);
                                // startService returns at once; the printing itself happens in the
                                // service, which receives only the type extra.
                                Intent epsonService = new Intent(GoodIssueViewActivity.this, EpsonPrintService.class);
                                epsonService.putExtra("PrintServiceObjType", 3);
                                GoodIssueViewActivity.this.startService(epsonService);
                            
                            } else if (("SPRT T9 Bluetooth".equals(app.getPrinterModel()))) {
                        
                                // SPRT T9 has no check before the dialog, so the adapter is
                                // checked here.
                                if (bluetoothAdapter == null) {
                                    // The dialog has already closed when this toast appears, and
                                    // no print is started.
                                    Toast.makeText(GoodIssueViewActivity.this, R.string.error_bluetooth_na, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                        
                                // The enable prompt answers later, so isEnabled is still false on
                                // this pass and nothing prints until Reprint is chosen again.
                                if (!bluetoothAdapter.isEnabled()) {
                                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                    // Uses the same request code as the other enable prompts; the
                                    // answer does not restart this branch.
                                    startActivityForResult(enableBtIntent, 1);
                                }
                        
                                // Re-checked because the prompt above does not block; printing
                                // starts only if Bluetooth was already on.
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            
                                    // The task gets the issue captured when Reprint was chosen,
                                    // not a fresh read from the application.
                                    DocumentPrintTask docPrint = new DocumentPrintTask(app, GoodIssueViewActivity.this, goodIssue);
                                    // No device is passed, as this model had no bonded-device
                                    // lookup at any point.
                                    docPrint.execute();
                                }
                                
                            } else if ("BlueBamboo P25 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {
                    
                                // Relies on the session opened before the dialog; if the adapter
                                // is off, nothing prints and nothing is shown.
                                if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                            
                                    // Called with print directly rather than execute; it relies on
                                    // the session opened before the dialog.
                                    new GoodIssueText(goodIssue, app).print();
                                }
                        
                            } else if ("BellaV SZZCS Bluetooth".equals(app.getPrinterModel())) {

                                // Filled by this branch's own lookup; the device matched before
                                // the dialog is not carried over.
                                BluetoothDevice constantDevice = null;

                                // Each model's paired-device lookup runs again inside the dialog,
                                // because Bluetooth can be switched off or pairing can change
                                // while the dialog is open. Failures here return silently; the
                                // checks that show a toast ran before the dialog.
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    // This return only leaves the listener. The menu handler
                                    // returned when the dialog was shown, so there is no caller to
                                    // report to and no message appears.
                                    return;
                            
                                } else {

                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        // Same matching rule as the check before the dialog: name
                                        // ignoring case, and the address only when one is
                                        // configured.
                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // The device from this second lookup is the one handed to
                                        // the task, together with the activity, the captured issue
                                        // and the application.
                                        PrintTask3 printTask = new PrintTask3(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                        // Only this model's task gets the copy flag.
                                        printTask.setCopyFlag(true);
                                
                                        printTask.execute();
                                    }
                                }
                            
                            } else if ("BellaV EP-58A Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask8.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time, so a pairing removed while
                                    // the dialog was open is noticed.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask8 receives the device, the activity as context,
                                        // the captured issue and the application.
                                        PrintTask8 printTask = new PrintTask8(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }
                                }
                            
                            } else if ("BellaV EP-80AI Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask2.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask2 receives the device found in this pass, not
                                        // the one from the pre-check.
                                        PrintTask2 printTask = new PrintTask2(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }
                                }
                            
                            } else if ("EPSON P20 Bluetooth".equalsIgnoreCase(app.getPrinterModel())) {

                                // Same handoff as the "EPSON TM" branch: the issue goes on the
                                // application, and only the type extra goes to the service.
                                app.setGoodIssue(goodIssue);
                                        
                                // The intent names the service class explicitly, so no intent
                                // filter is involved in choosing the service.
                                Intent epsonService = 
                                    new Intent(GoodIssueViewActivity.this, EpsonPrintService.class);
                                epsonService.putExtra("PrintServiceObjType", 3);
                                // Called on the activity itself, the same as the explicit
                                // GoodIssueViewActivity.this.startService in the first branch.
                                startService(epsonService);
                            
                            } else if ("Bixolon SPP-R200II Bluetooth".equals(app.getPrinterModel())) {

                                // The lookup still runs even though the task below takes no
                                // device; its result only decides whether printing starts.
                                BluetoothDevice constantDevice = null;
                
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // The matched device is not handed to this task. The
                                        // lookup only decides whether printing goes ahead.
                                        PrintJobTask printTask = new PrintJobTask(GoodIssueViewActivity.this, goodIssue, app);
                                
                                        // execute starts the job with the activity, the captured
                                        // issue and the application only.
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Star mPOP Bluetooth".equals(app.getPrinterModel())) {

                                // The lookup gates printing; PrintJob below takes no device.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // The matched device is not passed to this job; the lookup
                                        // only gates printing.
                                        PrintJob print = new PrintJob(app, GoodIssueViewActivity.this, goodIssue);
                                
                                        // PrintJob's constructor takes the application first, in a
                                        // different argument order from the device-based tasks.
                                        print.execute();
                                    }

                                }
                
                            } else if ("Enibit JZ-SPT12BT Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask4.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask4 receives the device matched in this pass.
                                        PrintTask4 printTask = new PrintTask4(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Enibit P 58-B Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask9.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask9 receives the device matched in this pass.
                                        PrintTask9 printTask = new PrintTask9(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("BellaV ZCS05 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJobTask3.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJobTask3 receives the device matched in this pass.
                                        PrintJobTask3 printTask = new PrintJobTask3(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("BellaV ZCS103 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJobTask4.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                                    return;

                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJobTask4 receives the device matched in this pass.
                                        PrintJobTask4 printTask = new PrintJobTask4(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("BellaV ZCS05_v2 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by
                                // BluetoothPrintTask2.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                                    return;

                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // BluetoothPrintTask2 receives the device matched in this
                                        // pass.
                                        BluetoothPrintTask2 printTask = new BluetoothPrintTask2(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("Gowel MP-228N Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJobTask2.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJobTask2 receives the device matched in this pass.
                                        PrintJobTask2 printTask = new PrintJobTask2(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }

                            } else if ("SmartPOS Z91".equals(app.getPrinterModel())) {

                                // No bonded-device lookup for this model;
                                // BluetoothConnection.connect decides. A false result prints
                                // nothing and shows nothing. An exception shows its message, and
                                // String.valueOf turns a null message into "null".
                                try{ 
                        
                                    // connect receives the activity and the application and
                                    // returns whether printing may go ahead; only a true result
                                    // starts the task.
                                    boolean resp = BluetoothConnection.connect(GoodIssueViewActivity.this, app);

                                    if (resp) {
                        
                                        // LogoPrintJobTask takes no device argument, only the
                                        // activity, the captured issue and the application.
                                        LogoPrintJobTask printTask = new LogoPrintJobTask(GoodIssueViewActivity.this, goodIssue, app);
                                        printTask.execute();
                                    }
                        
                                } catch (Exception e) {
                        
                                    DialogHelper.showMessage(String.valueOf(e.getMessage()), GoodIssueViewActivity.this);
                                }
                        
                                return;

                            } else if ("Bixolon SPP-R310 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup; PrintDocumentTask below takes no
                                // device, so the lookup only gates printing.
                                BluetoothDevice constantDevice = null;
                        
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
        
                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {
                
                                        // The matched device is not passed to this task; the
                                        // lookup only gates printing.
                                        PrintDocumentTask printTask = new PrintDocumentTask(goodIssue, app, GoodIssueViewActivity.this);
                                
                                        // PrintDocumentTask takes the issue first and the activity
                                        // last, unlike the other task constructors in this
                                        // handler.
                                        printTask.execute();
                                    }
            
                                }

                            } else if ("Gowel 745 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJob3.
                                BluetoothDevice constantDevice = null;
                
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJob3 receives the device matched in this pass.
                                        PrintJob3 printTask = new PrintJob3(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("Sunmi V1 / V1s".equals(app.getPrinterModel())) {

                                // Same connect-then-print flow as SmartPOS Z91. The check before
                                // the dialog still required a paired device with the configured
                                // name, even though this path does not use it.
                                try { 
                        
                                    // Same connect call as the branch above; a false result ends
                                    // the branch silently.
                                    boolean resp = BluetoothConnection.connect(GoodIssueViewActivity.this, app);
                        
                                    if (resp) {
                        
                                        // Same task class as the connect-then-print branch above.
                                        LogoPrintJobTask printTask = new LogoPrintJobTask(GoodIssueViewActivity.this, goodIssue, app);
                                        printTask.execute();
                                    }
                        
                                } catch (Exception e) {
                        
                                    DialogHelper.showMessage(String.valueOf(e.getMessage()), GoodIssueViewActivity.this);
                                }
                        
                                return;

                            } else if ("Sunmi V2".equals(app.getPrinterModel())) {

                                // Same connect-then-print flow, but this model uses the document
                                // task instead of LogoPrintJobTask.
                                try {
                        
                                    // Same connect call; a thrown exception is caught below and
                                    // its message shown in a dialog.
                                    boolean resp = BluetoothConnection.connect(GoodIssueViewActivity.this, app);
                        
                                    if (resp) {
                        
                                        // LogoDocumentPrintTask takes the activity, the captured
                                        // issue and the application, with no device.
                                        LogoDocumentPrintTask printTask = new LogoDocumentPrintTask(GoodIssueViewActivity.this, goodIssue, app);
                                        printTask.execute();
                                    }
                        
                                } catch (Exception e) {
                        
                                    DialogHelper.showMessage(String.valueOf(e.getMessage()), GoodIssueViewActivity.this);
                                }
                        
                                return;

                            } else if ("Panda PRJ 58B Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask11.
                                BluetoothDevice constantDevice = null;
                        
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
        
                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask11 receives the device matched in this pass.
                                        PrintTask11 printTask = new PrintTask11(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Panda PRJ 58D Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintTask7.
                                BluetoothDevice constantDevice = null;
                        
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {
        
                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask7 receives the device matched in this pass.
                                        PrintTask7 printTask = new PrintTask7(constantDevice, GoodIssueViewActivity.this, goodIssue, app);
                                
                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Panda PRJ-R80B Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJob2.
                                BluetoothDevice constantDevice = null;
                        
                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJob2 receives the device matched in this pass.
                                        PrintJob2 printTask = new PrintJob2(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("BellaV Z58 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by LogoPrintTask.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // LogoPrintTask receives the device matched in this pass.
                                        LogoPrintTask printTask = new LogoPrintTask(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("BellaV Z80 Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by
                                // PrintJobTaskAlt.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJobTaskAlt receives the device matched in this
                                        // pass.
                                        PrintJobTaskAlt printTask = new PrintJobTaskAlt(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }

                            } else if ("Other 58 mm Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the generic 58 mm model.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask5 receives the device matched in this pass.
                                        PrintTask5 printTask = new PrintTask5(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Other 80 mm Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the generic 80 mm model.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintTask10 receives the device matched in this pass.
                                        PrintTask10 printTask = new PrintTask10(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }

                                }
                
                            } else if ("Panda PRJ-80AT-BT".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model printed by PrintJobTask5.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                            
                                    return;
                            
                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // PrintJobTask5 receives the device matched in this pass.
                                        PrintJobTask5 printTask = new PrintJobTask5(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        printTask.execute();
                                    }
                
                                }
                
                            } else if ("VSC MP-58X Bluetooth".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the model that shares PrintTask5.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                                    return;

                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // Same task class as "Other 58 mm Bluetooth".
                                        PrintTask5 printTask = new PrintTask5(constantDevice, GoodIssueViewActivity.this, goodIssue, app);

                                        // Runs the same task class with the device matched for
                                        // this model.
                                        printTask.execute();
                                    }

                                }

                            } else if ("Panda PRJ-80AT-BT-v2".equals(app.getPrinterModel())) {

                                // Starts the second lookup for the v2 model, whose print goes
                                // through a service.
                                BluetoothDevice constantDevice = null;

                                if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

                                    return;

                                } else {

                                    // Bonded set read again at OK time.
                                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                                    for(BluetoothDevice bt: pairedDevices) {

                                        if(app.getPrinterBluetoothName().equalsIgnoreCase(bt.getName()) &&
                                            (app.getPrinterBluetoothAddress() == null ||
                                                app.getPrinterBluetoothAddress().isEmpty() ||
                                                app.getPrinterBluetoothAddress().equalsIgnoreCase(bt.getAddress()))) {

                                            constantDevice = bt;
                                            break;
                                        }
                                    }
                                    if(constantDevice == null) {
                                        return;
                                    } else {

                                        // A device must be matched before the Panda service
                                        // starts, even though only the type extra reaches the
                                        // service. The issue itself travels through the
                                        // application.
                                        app.setGoodIssue(goodIssue);

                                        // Explicit service intent; like the other service starts,
                                        // it carries only the type extra.
                                        Intent pandaPrinterService =
                                            new Intent(GoodIssueViewActivity.this, PandaPrinterService.class);
                                        pandaPrinterService.putExtra("PrintServiceObjType", 3);
                                        // startService returns at once, and the dialog is already
                                        // closed.
                                        startService(pandaPrinterService);
                                    }

                                }

                            } else {

                                // Reached for a model of NONE, for any model string no branch
                                // matches, and for a name with the first branch's prefix whose
                                // configured address equals the literal excluded there.
                                DialogHelper.showMessage(GoodIssueViewActivity.this.getString(R.string.error_noprinter), GoodIssueViewActivity.this);
                            }
                        }
                    });
    
                alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        // Cancel only closes the dialog; the captured issue is dropped and nothing
                        // prints.
                        public void onClick(DialogInterface dialog, int which) { /* do nothing */ }
                    });
    
                // The dialog does not block: onOptionsItemSelected returns right after show, and
                // printing happens only in the OK handler.
                alertDialog.create().show();
                
                // After break the method returns the super result, which is false for this id, so
                // the framework also offers the item to fragments; IssueViewFragment has no case
                // for it.
                break;
                
            case R.id.action_share:
                // The share sheet goes through the support fragment manager, while
                // IssueViewFragment lives in the framework manager. The two managers do not see
                // each other's fragments.
                FragmentManager fragmentManager = getSupportFragmentManager();
                // This activity is passed as the sheet's listener; the choice comes back through
                // shareAsText or shareAsPdf.
                ShareOptionsSheet bottomSheet = new ShareOptionsSheet(this);
                // show commits the sheet into the support manager under this tag. The menu handler
                // returns before the user picks an option.
                bottomSheet.show(fragmentManager, "bottom sheet");
                        
                break;
        }
        
        // For the Up item, the base Activity handler navigates with getParentActivityIntent above
        // when the action bar shows home as up. Other unhandled ids return false and go on to the
        // fragments.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the code sent by requestBluetoothConnectPermission is taken here.
        // hasBluetoothConnectPermission reads the permission again on the next reprint, so the
        // user's answer takes effect then.
        if (requestCode == bluetoothRequestCode) {

            ContextCompat.checkSelfPermission(this,
                Manifest.permission.BLUETOOTH_CONNECT);

        } else {
            // Any other request code goes to the base class unchanged.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
