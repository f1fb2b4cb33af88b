/*
 * Shows a read-only view of the transfer-out document held by the application object: date,
 * number, totals, optional reference, destination and remarks, and a list of its lines.
 * onCreateView binds the views, fills the header and configures the list. onResume builds a new
 * line adapter over the same shared document and calls showTransferOut, which rewrites every
 * header field and shows or hides the optional sections. The document is read again from
 * iReapApplication on each resume, so changes made elsewhere to that shared object appear when the
 * fragment returns to the foreground.
 */
package app.transfer.ui2;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;

import java.text.SimpleDateFormat;

import app.ui.AppDatabase;

public class TransferOutDetailsFragment extends Fragment {

    private TextView quantityText;

    private TextView dateText;

    private TextView totalLineText, destinationText, remarksText;

    private TextView docNumText;

    private TextView emptyView;

    private ListView listView;
    private TextView referenceText;
    private LinearLayout referenceLayout;
    private LinearLayout quantityLayout;
    private LinearLayout destinationLayout;
    private LinearLayout remarksLayout;

    /**
     * Replaced on every onResume; left null while the document has no lines.
     */
    private TransferOutLineReadOnlyAdapter adapter;

    /**
     * Cast from the activity's Application in both onCreateView and onResume; it supplies the
     * shared document and the number formats.
     */
    private iReapApplication app = null;

    private AppDatabase appDatabase = null;

    /**
     * Date only, as four-digit year, month and day joined by hyphens, with no time part.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_transfer_out_details_view, container, false);

        // Needed for the framework to route menu selections to onOptionsItemSelected.
        setHasOptionsMenu(true);

        dateText = view.findViewById(R.id.form_tr_add_date);
        docNumText = view.findViewById(R.id.form_tr_add_no);
        quantityText = view.findViewById(R.id.form_tr_add_total);

        totalLineText = view.findViewById(R.id.text_total_line);
        destinationText = view.findViewById(R.id.text_store_dest);
        remarksText = view.findViewById(R.id.text_remarks);

        listView = view.findViewById(R.id.tr_lines_list);

        referenceText = view.findViewById(R.id.form_tr_add_reference);

        referenceLayout = view.findViewById(R.id.linear_reference);
        quantityLayout = view.findViewById(R.id.linear_qty);
        destinationLayout = view.findViewById(R.id.linear_dest);
        remarksLayout = view.findViewById(R.id.linear_remarks);

        appDatabase = AppDatabase.getInstance(getActivity());

        this.app = (iReapApplication) getActivity().getApplication();

        // Read once here; when it is null the method logs and returns the inflated layout without
        // filling any field or setting up the list.
        final TransferOut transferOut = app.getTransferOut();

        if (transferOut != null){
            dateText.setText(this.dateFormat.format(transferOut.getDocDate()));
            docNumText.setText(transferOut.getDocNum());
            // showTransferOut below rewrites this field with the quantity format, so this
            // amount-formatted value does not stay on screen.
            quantityText.setText(app.getAmountFormat().format(transferOut.getTotalQuantity()));

            listView.setItemsCanFocus(false);
            // Rows are not focusable, so touches on a row reach the list itself, which keeps at
            // most one row chosen.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setEmptyView(emptyView);

            listView.setLongClickable(true);
            // Looks up the line at the pressed position in the shared document's line list and
            // logs its line number; returning true marks the long press as handled.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View itemView,
                                               int position, long id) {
                    final TransferOutLine grLine = app.getTransferOut().getLines().get(position);

                    Log.v(getClass().getName(),
                            "deleting transferOut line: " + grLine.getLineNo());

                    return true;
                }
            });

        } else {
            Log.e(getClass().getName(),
                    "Undefined transferOut object stored in application");
            // The header fields keep their layout defaults on this path.
            return view;
        }

        // Reapplies date, number and quantity and sets the optional reference, destination and
        // remarks sections.
        showTransferOut(transferOut);

        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        // Fetches the application and document again so that changes made since the view was
        // created are shown.
        this.app = (iReapApplication) getActivity().getApplication();

        final TransferOut transferOut = app.getTransferOut();
        if (transferOut != null) {
            //refresh lines
            if (transferOut.getLines().isEmpty()) {
                // With no lines the list is detached instead of being given an adapter over zero
                // rows.
                adapter = null;
                listView.setAdapter(null);
            } else {
                // A fresh adapter over the current document replaces any earlier one, so added or
                // removed lines appear.
                adapter = new TransferOutLineReadOnlyAdapter(getActivity(), this.app, transferOut);
                listView.setAdapter(adapter);
            }
            // The quantity and the other fields are refreshed here as well.
            quantityText.setText(app.getQuantityFormat().format(
                    transferOut.getTotalQuantity()));
            showTransferOut(transferOut);
        } else {
            // On this path the list keeps whatever adapter it had before.
            Log.e(getClass().getName(), "null gr object on gr add line activity");
        }

        super.onResume();
    }

    /**
     * Expects a non-null document. Each optional section is shown only when it has a value;
     * otherwise it is hidden and its text cleared, so no stale text is left. Remarks count as
     * absent when null or only whitespace: remarks of "  " hide the section.
     */
    void showTransferOut (TransferOut transfer) {

        if (transfer.getReference() != null){
            this.referenceLayout.setVisibility(View.VISIBLE);
            this.referenceText.setText(transfer.getReference());
        } else {
            this.referenceLayout.setVisibility(View.GONE);
            this.referenceText.setText("");
        }

        this.dateText.setText(this.dateFormat.format(transfer.getDocDate()));
        this.docNumText.setText(transfer.getDocNum());

        // The line count is shown as a plain integer, without the quantity format.
        this.totalLineText.setText(String.valueOf(transfer.getTotalLine()));
        this.quantityText.setText(this.app.getQuantityFormat().format(transfer.getTotalQuantity()));

        if (transfer.getDestinationStore() != null){
            this.destinationLayout.setVisibility(View.VISIBLE);
            this.destinationText.setText(transfer.getDestinationStore().getName());
        } else {
            this.destinationLayout.setVisibility(View.GONE);
            this.destinationText.setText("");
        }

        if (transfer.getRemarks() != null && !transfer.getRemarks().trim().isEmpty()){
            this.remarksLayout.setVisibility(View.VISIBLE);
            this.remarksText.setText(transfer.getRemarks());
        } else {
            this.remarksLayout.setVisibility(View.GONE);
            this.remarksText.setText("");
        }
    }
}
