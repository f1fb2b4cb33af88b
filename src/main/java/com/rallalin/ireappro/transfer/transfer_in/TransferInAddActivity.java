/*
 * Runs the screen that receives stock into the current store from an existing transfer out. The
 * activity only attaches one fragment, and the fragment does the work. The fragment takes the
 * transfer in being built, and any pending transfer out, from the shared application object. It
 * offers a picker of transfer outs listed with status NEW, and on a pick it copies that transfer
 * out into the transfer in and rebuilds the line list and header views. Confirming checks that
 * lines exist, saves through the database layer, resets the application's transfer in, starts the
 * sync service and returns to the transfer in list.
 */
package com.rallalin.ireappro.transfer.transfer_in;

import android.app.AlertDialog;
import android.app.Dialog;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferIn;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.rest.BaseActivity;
import app.transfer.ui.TransferInLineAdapter;
import app.transfer.ui.TransferOutPickerDialog;
import app.transfer.ui.TransferOutSelectListener;
import app.ui.AppDatabase;
import app.ui.SalesFilter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Activity shell that gives BaseActivity its layout through getLayoutResId and hosts
 * TransferInAddFragment in the container view.
 */
public class TransferInAddActivity extends BaseActivity {
    private iReapApplication app;
    /**
     * Tag under which the fragment is added, so the fragment manager can find it later.
     */
    private String childFragmentTag = "ChildFragment";

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_transfer_in_add;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app =(iReapApplication)getApplication();
        // Only on a fresh start. After a configuration change the fragment manager restores the
        // existing fragment, and adding another one here would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new TransferInAddFragment(), childFragmentTag)
                    .commit();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.transfer_in_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    /**
     * Does the real work of the screen, and implements TransferOutSelectListener so that
     * TransferOutPickerDialog can hand back the chosen transfer out through accept.
     */
    public static class TransferInAddFragment extends Fragment implements TransferOutSelectListener {
        private iReapApplication app = null;
        private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        private TextView dateView =null;
        private TextView remarksView, referenceView;
        private TextView totalQuantityView;
        private TextView totalCostView;
        private TextView totalLineView;
        private LinearLayout referenceLayout, qtyLayout, destLayout, remarksLayout;
        private LinearLayout costLayout;
        private TextView destStoreView;
        private TextView docNumView;
        private Button confirmButton;
        private TransferIn transferIn;
        private TransferInLineAdapter adapter;

        /**
         * Time of the last accepted save in milliseconds. It starts at 0, so the first save always
         * passes the two-second check in saveTransferIn.
         */
        private long lastSaveTime;
        /**
         * True while no picker is open. It is set false right after the picker is shown, and back
         * to true on cancel, dismiss or accept, so a second picker cannot be opened over the
         * first.
         */
        private boolean dialogEnabled = true;
        private ListView linesList;
        private TextView emptyText;
        private TransferOut transferOut;
        private AppDatabase dataManager;

        /**
         * Called by the picker with the chosen transfer out. It is also stored as the
         * application's pending transfer out, which onCreateView reads to decide whether to wire
         * the confirm button.
         */
        @Override
        public void accept(TransferOut tr){
            transferOut = tr;
            app.setPendingTransferOut(transferOut);
            // Copies the transfer out's data into the current transfer in, then points the
            // reference at the transfer out's document number, which populateViews shows in the
            // reference row.
            transferIn.copyFromTransferRequest(transferOut);
            transferIn.setReference(transferOut.getDocNum());

            // Action permission 801 sets the last flag of the line adapter. populateViews runs the
            // same check to show or hide the cost row.
            if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)){
                adapter = new TransferInLineAdapter(getActivity(), app, transferIn, true);
            }else{
                adapter = new TransferInLineAdapter(getActivity(), app, transferIn, false);
            }

            linesList.setAdapter(adapter);
            populateViews(transferIn);
            dialogEnabled = true;
        }

        public TransferInAddFragment() {
        }

        /**
         * Saves the current transfer in as COMPLETE and leaves the screen. A tap is ignored unless
         * more than 2000 ms have passed since the last attempt.
         */
        public void saveTransferIn(){
            Long tsLong = System.currentTimeMillis();
            // Example: an attempt at 9000 ms followed by one at 10000 ms gives 1000, which is not
            // above 2000, so the second is only logged. The time is stored before saving, so a
            // failed save also holds off a retry for two seconds.
            if (tsLong - lastSaveTime > 2000) {
                lastSaveTime = tsLong;
                try{
                    // Create and update stamps both take the logged-in user's email and the
                    // current time.
                    transferIn.setCreateBy(app.getLoggedInUser().getEmail());
                    transferIn.setCreateTime(new Date());
                    transferIn.setUpdateBy(app.getLoggedInUser().getEmail());
                    transferIn.setUpdateTime(new Date());
                    transferIn.setStatus("COMPLETE");

                    // The linked transfer out, the user's email, the device's mobile id and the
                    // device identifier held on the application go along with the transfer in.
                    dataManager.transferInDao.saveTransfer(transferIn, transferOut, app.getLoggedInUser().getEmail(), app.getDevice().getMobileId(), app.getDeviceIdentifier());
                    Toast.makeText(getActivity(), getResources().getString(R.string.transfer_in_add_success_saved), Toast.LENGTH_SHORT).show();

                    // Replaces the application's transfer in with an empty one, so the next
                    // transfer in starts clean.
                    TransferIn trsin = new TransferIn();
                    app.setTransferIn(trsin);

                    Intent intent = new Intent(getActivity(), SynchronizationService.class);
                    // Request a sync of this specific transaction
                    intent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                    getActivity().startService(intent);

                    Intent prodIntent = new Intent(getActivity(), TransferInActivity.class);
                    // CLEAR_TOP returns to an existing TransferInActivity in the back stack and
                    // removes the activities above it, this one included.
                    prodIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(prodIntent);
                }catch(Exception ex){
                    Toast.makeText(getActivity(), "Failed saving transfer in data", Toast.LENGTH_SHORT).show();
                    Log.e(getClass().getName(), "Failed saving transfer in data: "+ex.getMessage());
                }
            } else {
                Log.i(getClass().getName(), "Too fast!");
            }
        }
        /**
         * Fills the header from the given transfer in. Each optional row is hidden and its text
         * cleared when its value is missing, so text from an earlier pick does not linger.
         */
        void populateViews(TransferIn so){
            if(so.getReference()!=null){
                referenceLayout.setVisibility(LinearLayout.VISIBLE);
                referenceView.setText(so.getReference());
            }else{
                referenceLayout.setVisibility(LinearLayout.GONE);
                referenceView.setText("");
            }
            dateView.setText(dateFormat.format(so.getDocDate()));
            docNumView.setText(so.getDocNum());
            totalQuantityView.setText(app.getQuantityFormat().format(so.getTotalQuantity()));
            totalLineView.setText(String.valueOf(so.getTotalLine()));

            totalCostView.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(so.getTotalCost()));

            // The quantity row hides only when both the line count and the total quantity are
            // zero.
            if(so.getTotalLine() == 0 && so.getTotalQuantity() == 0){
                qtyLayout.setVisibility(LinearLayout.GONE);
            }else{
                qtyLayout.setVisibility(LinearLayout.VISIBLE);
            }

            // This row shows the source store's name, and it is hidden when no source store is
            // set.
            if(so.getSourceStore() != null){
                destLayout.setVisibility(LinearLayout.VISIBLE);
                destStoreView.setText(so.getSourceStore().getName());
            }else{
                destLayout.setVisibility(LinearLayout.GONE);
                destStoreView.setText("");
            }

            // Remarks that are blank after trimming count as absent.
            if(so.getRemarks() != null && !so.getRemarks().trim().isEmpty()){
                remarksLayout.setVisibility(LinearLayout.VISIBLE);
                remarksView.setText(so.getRemarks());
            }else{
                remarksLayout.setVisibility(LinearLayout.GONE);
                remarksView.setText("");
            }

            if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)){
                costLayout.setVisibility(LinearLayout.VISIBLE);
            }else{
                costLayout.setVisibility(LinearLayout.GONE);
            }

        }
        /**
         * Returns false and shows an alert when the transfer in has no lines. The alert is titled
         * with the document number, and its OK button only closes it.
         */
        public boolean checkLinesNotEmpty(){
            if(transferIn.getLines().isEmpty()){
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle("Transfer Out NO: " + transferIn.getDocNum());
                alert.setMessage(getResources().getString(R.string.error_notiline));
                alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                    }
                });
                alert.create().show();
                return false;
            }else
                return true;
        }

        /**
         * Binds the views, then reads the transfer in and the pending transfer out from the
         * application.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.transfer_in_add_fragment, container, false);
            setHasOptionsMenu(true);

            dateView =(TextView) rootView.findViewById(R.id.form_tr_add_date);
            docNumView =(TextView) rootView.findViewById(R.id.form_tr_add_no);
            totalQuantityView =(TextView) rootView.findViewById(R.id.form_tr_add_total);

            totalLineView =(TextView) rootView.findViewById(R.id.text_total_line);
            destStoreView =(TextView) rootView.findViewById(R.id.text_store_dest);
            remarksView =(TextView) rootView.findViewById(R.id.text_remarks);
            linesList =(ListView) rootView.findViewById(R.id.tr_lines_list);
            confirmButton =(Button) rootView.findViewById(R.id.form_tr_add_button_confirm);
            referenceView = (TextView) rootView.findViewById(R.id.form_tr_add_reference);
            referenceLayout =(LinearLayout) rootView.findViewById(R.id.linear_reference);
            qtyLayout =(LinearLayout) rootView.findViewById(R.id.linear_qty);
            destLayout =(LinearLayout) rootView.findViewById(R.id.linear_dest);

            remarksLayout =(LinearLayout) rootView.findViewById(R.id.linear_remarks);
            costLayout = (LinearLayout) rootView.findViewById(R.id.layout_cost);
            totalCostView = (TextView) rootView.findViewById(R.id.total_cost);

            app = (iReapApplication)getActivity().getApplication();
            dataManager = AppDatabase.getInstance(getActivity());
            transferIn = app.getTransferIn();
            // Either early return leaves the confirm button without a listener and the header
            // unfilled.
            if(transferIn==null){
                Log.e(getClass().getName(), "Undefined sales object stored in application");
                return rootView;
            }

            transferOut = app.getPendingTransferOut();

            if(transferOut == null){
                return rootView;
            }
            // Rows take single choice and long clicks, and do not take focus away from their own
            // views.
            linesList.setItemsCanFocus(false);
            linesList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            linesList.setEmptyView(emptyText);
            linesList.setLongClickable(true);

            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkLinesNotEmpty()) {
                        saveTransferIn();
                    }
                }
            });

            // Fills the header from whatever the transfer in already holds, for example after the
            // view is recreated.
            populateViews(transferIn);
            return rootView;
        }

        /**
         * The add-line menu item opens the transfer out picker, but only when no picker is open.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();

            if (id == R.id.action_ti_addline) {
                if(dialogEnabled){
                    List<TransferOut> trObj = dataManager.transferOutDao.listByStatus("NEW");
                    Dialog dialog = new TransferOutPickerDialog(getActivity(), app, trObj, this);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogEnabled = true;
                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogEnabled = true;
                        }
                    });

                    dialog.show();
                    dialogEnabled = false;
                }
            }
            return super.onOptionsItemSelected(item);
        }

        /**
         * With no lines, the adapter is cleared and the picker opens by itself, so the screen
         * starts by asking for a transfer out. With lines, the adapter and header are rebuilt.
         */
        @Override
        public void onResume(){
            app=(iReapApplication)getActivity().getApplication();
            if(transferIn==null){
                super.onResume();
                return;
            }
            StringBuilder sb=new StringBuilder("Current good receipt line size: ");
            sb.append(transferIn.getLines().size());
            if(transferIn.getLines().isEmpty()){
                adapter = null;
                linesList.setAdapter(null);
                if(dialogEnabled){
                    List<TransferOut> trObj = dataManager.transferOutDao.listByStatus("NEW");
                    Dialog dialog = new TransferOutPickerDialog(getActivity(), app, trObj, this);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialogEnabled = true;
                        }
                    });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            dialogEnabled = true;
                        }
                    });
                    dialog.show();
                    dialogEnabled = false;
                }
            }else{
                // Under the Standard costing method, permission 801 sets the adapter flag. Under
                // any other method the flag is always true.
                if ("Standard".equals(SalesFilter.getInstance().getCostingMethod())) {
                    if(dataManager.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), 801)){
                        adapter = new TransferInLineAdapter(getActivity(), app, transferIn, true);
                    }else{
                        adapter = new TransferInLineAdapter(getActivity(), app, transferIn, false);
                    }
                } else{
                    adapter = new TransferInLineAdapter(getActivity(), app, transferIn, true);
                }
                linesList.setAdapter(adapter);
                populateViews(transferIn);
            }
            // Refreshes the total quantity on every resume, including when the lines are empty.
            totalQuantityView.setText(app.getQuantityFormat().format(transferIn.getTotalQuantity()));
            super.onResume();
        }
    }
}
