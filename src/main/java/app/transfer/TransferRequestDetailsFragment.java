/*
 * Shows one transfer request that is stored on the application object: its header fields and a
 * list of its lines. onCreateView binds every view, fills in the date, number and total, sets up
 * the lines list, and calls showRequest for the remaining fields. onResume reads the request again
 * and installs a new lines adapter. As a result, the header is built once per view, while the
 * lines and the total are refreshed on every resume. Whichever screen stored the request on the
 * application decides what this fragment shows.
 */
package app.transfer;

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
import com.rallalin.ireappro.model.TransferRequest;
import com.rallalin.ireappro.model.TransferRequestLine;

import java.text.SimpleDateFormat;

import app.ui.AppDatabase;

public class TransferRequestDetailsFragment extends Fragment {

	private TransferRequest transferRequest;
	
	private TextView dateView;
	private TextView docNumView;
	private TextView totalQuantityView;
	private TextView totalLineView;
	private TextView destStoreView;
	private TextView remarksView;
	private ListView linesListView;
	private TextView emptyView;
	private TextView referenceView;
	
	private LinearLayout referenceLayout;
	private LinearLayout quantityLayout;
	private LinearLayout destStoreLayout;
	private LinearLayout remarksLayout;
		
	private iReapApplication app = null;
	private AppDatabase dataHelper = null;
	private TransferRequestLinesAdapter linesAdapter;
	
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Fills in the header from a request. It uses the views bound in onCreateView and the app
	 * field, so it only works once onCreateView has set them.
	 */
	void showRequest(TransferRequest request) {
		
		// The reference row is always hidden and cleared here.
		referenceLayout.setVisibility(View.GONE);
		referenceView.setText("");
		
		String date = dateFormat.format(request.getDocDate());
		dateView.setText(date);
		docNumView.setText(request.getDocNum());
		
		String totalLine = String.valueOf(request.getTotalLine());
		totalLineView.setText(totalLine);
		
		// This overwrites the total that onCreateView set with the amount format, so the user sees
		// the quantity format.
		String totalQuantity = app.getQuantityFormat().format(request.getTotalQuantity());
		totalQuantityView.setText(totalQuantity);
		
		if (request.getDestinationStore() != null) {
			destStoreLayout.setVisibility(View.VISIBLE);	
			destStoreView.setText(request.getDestinationStore().getName());
		} else {
			destStoreLayout.setVisibility(View.GONE);
			destStoreView.setText("");
		}
		
		// Remarks are trimmed before the empty check, so remarks made only of spaces hide the row
		// just as null does.
		if (request.getRemarks() == null || request.getRemarks().trim().isEmpty()) {
			remarksLayout.setVisibility(View.GONE);
			remarksView.setText("");
		} else {
			remarksLayout.setVisibility(View.VISIBLE);	
			remarksView.setText(request.getRemarks());
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {       
    	View contentView = inflater.inflate(R.layout.fragment_transfer_request_details_view, container, false);
		setHasOptionsMenu(true);

		dateView = (TextView) contentView.findViewById(R.id.form_tr_add_date);
		docNumView = (TextView) contentView.findViewById(R.id.form_tr_add_no);
		totalQuantityView = (TextView) contentView.findViewById(R.id.form_tr_add_total);
		totalLineView = (TextView) contentView.findViewById(R.id.text_total_line);
		destStoreView = (TextView) contentView.findViewById(R.id.text_store_dest);
		remarksView = (TextView) contentView.findViewById(R.id.text_remarks);
		linesListView = (ListView) contentView.findViewById(R.id.tr_lines_list);
		referenceView = (TextView) contentView.findViewById(R.id.form_tr_add_reference);
		
		referenceLayout = (LinearLayout) contentView.findViewById(R.id.linear_reference);
		quantityLayout = (LinearLayout) contentView.findViewById(R.id.linear_qty);
		destStoreLayout = (LinearLayout) contentView.findViewById(R.id.linear_dest);
		remarksLayout = (LinearLayout) contentView.findViewById(R.id.linear_remarks);
				
		// Both the database helper and app come from the host activity, so the fragment must be
		// attached at this point.
		dataHelper = AppDatabase.getInstance(getActivity());
		app = (iReapApplication) getActivity().getApplication();
		
		transferRequest = app.getTransferRequest();
		// With no stored request, the view is returned with only its widgets bound, and both the
		// list setup and showRequest are skipped.
		if (transferRequest == null) {
			Log.e(getClass().getName(), "Undefined transferOut object stored in application");
			return contentView;
		}

		dateView.setText(dateFormat.format(transferRequest.getDocDate()));
		docNumView.setText(transferRequest.getDocNum());
		totalQuantityView.setText(app.getAmountFormat().format(transferRequest.getTotalQuantity()));
		
		linesListView.setItemsCanFocus(false);  
		linesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);  
		linesListView.setEmptyView(emptyView);
		linesListView.setLongClickable(true);
		// The handler reads the line at the clicked position from the request's lines, which is
		// the same list the adapter indexes. It logs that line's number and returns true, which
		// marks the long click as handled.
		linesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
				TransferRequestLine line = transferRequest.getLines().get(position);
				Log.v(getClass().getName(), "deleting transferOut line: " + line.getLineNo());
				return true;
			}
		});
		
		showRequest(transferRequest);
        return contentView;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
    	item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
    	
    	// The request is read again on every resume, so a request replaced on the application
    	// while this fragment was paused is shown here.
    	app = (iReapApplication) getActivity().getApplication();

    	transferRequest = app.getTransferRequest();
    	if (transferRequest != null) {
    		// An empty line list removes the adapter instead of building one with zero rows.
    		if (transferRequest.getLines().isEmpty()) {
    			linesAdapter = null;
    			linesListView.setAdapter(null);
    		} else {
    			linesAdapter = new TransferRequestLinesAdapter(getActivity(), app, transferRequest);
    			linesListView.setAdapter(linesAdapter);
    		}
	      	totalQuantityView.setText(app.getQuantityFormat().format(transferRequest.getTotalQuantity()));    		
    	} else {
    		Log.e(getClass().getName(), "null gr object on gr add line activity");
    	}
        super.onResume();
    }
}
