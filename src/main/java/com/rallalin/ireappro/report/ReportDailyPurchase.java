/*
 * Collects the settings for a purchase report: a date range, an optional item code and an optional
 * supplier. It then opens one of two result screens. With no item code it starts
 * ReportDailyPurchaseResult. With a code, it first checks that the article exists and then starts
 * ReportDailyPurchasePerItemResult with the code and its description. The supplier control depends
 * on how many suppliers exist: none hides it, up to five fill a spinner whose first entry means
 * all suppliers, and more switch to a lookup screen whose answer returns through onActivityResult.
 */
package com.rallalin.ireappro.report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ArticleSelectionListener;
import app.ui.AppDatabase;
import app.ui.DatePickerFragment;
import app.report.adapter.ReportEntry;

import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.partner.SupplierActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every button click goes through one onClick. Date pickers report back through onDateSelected by
 * tag, and the article dialog reports back through onArticleSelected. As a ReportEntry, an
 * instance built with a name and description can describe and launch this screen.
 */
public class ReportDailyPurchase extends Activity implements ReportEntry, DatePickerFragment.DateSelectedListener,ArticleSelectionListener,android.view.View.OnClickListener {
	
	/**
	 * Fixed identifier returned by getReportId.
	 */
	private int reportId = 723;
	
	/**
	 * Pattern yyyy-MM-dd is used both to fill the date fields and to parse them back. Text that
	 * does not match it sends the picker code to today and stops the view-report action.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	EditText fromDateEdit;
	EditText toDateEdit;	
	EditText itemCodeEdit;
	EditText itemDescEdit;
	
	ImageButton fromDateButton;
	ImageButton toDateButton;
	Button chooseButton;
	
	Button viewReportButton;
	
	/**
	 * Set only by the two-argument constructor; stays null when the system creates the activity
	 * through the no-argument one.
	 */
	private String name;
	private String description;
	
	AppDatabase db;
	
	private iReapApplication app;
	
	/**
	 * Loaded in onCreate. Its size decides which supplier control is shown, and onClick indexes
	 * into it by spinner position.
	 */
	private List<Partner> suppliers;
	private Spinner supplierSpinner;
	/**
	 * Set only from the supplier lookup result, and read only when there are more than five
	 * suppliers.
	 */
	private Partner selectedSupplier;
	private EditText supplierEdit;
	private LinearLayout supplierLayout;
	private TextView supplierText;
	
	/**
	 * Used when Android instantiates the activity; name and description then stay null.
	 */
	public ReportDailyPurchase() {
		
	}
	
	public ReportDailyPurchase(String name, String description) {
		this.name = name;
		this.description = description;
	}

	@Override
	public Intent createIntent(Context context) {
		// The intent targets the runtime class of this instance.
		return new Intent(context,this.getClass());
	}

	@Override
	public int getReportId() {
		return reportId;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void onArticleSelected(Article article) {
		// A null selection is ignored and the fields keep their text.
		if (article != null) {
  		 	//clear any error if any
  		 	itemCodeEdit.setError(null);
  		 	// The code filled in here is what the view-report action later checks against the
  		 	// articles.
  		 	itemCodeEdit.setText(article.getItemCode());	
  		 	itemDescEdit.setText(article.getDescription());		  		 	
  		}
		
	}
	
	/**
	 * Required by ArticleSelectionListener; partner selections are ignored here.
	 */
	@Override
	public void onPartnerSelected(ArticlePartner partner) {
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 belongs to the supplier lookup started in onClick. Other results go
	    // straight to the superclass.
	    if (requestCode == 1) {
	        if (resultCode == RESULT_OK) {
	        		Bundle extras = data.getExtras();
	        		if (extras != null && extras.containsKey("id")) {
	        			// The returned id is looked up again; if no partner is found, the earlier
	        			// selection and text are kept.
	        			int supplierId = extras.getInt("id");
	        			Partner supplier = db.partnerDao.findPartnerById(supplierId);
	        			if (supplier != null) {
	        				selectedSupplier = supplier;
	        			
	        				supplierEdit.setText(supplier.getName());
	        				
	        			}
	        		}
	            
	        }
	    } 
	    super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View view) {
		
		// The field's current text seeds the picker. If it does not parse, today is used and
		// written back into the field, so the field and the picker agree.
		if (view.getId() == R.id.button_dailypurchase_choose_from_date) {
			Date d = new Date();
			try {
				d = dateFormat.parse(fromDateEdit.getText().toString());											
			} catch (Exception ex) {
				Log.e(getClass().getName(), "failed parsing from date: " + fromDateEdit.getText().toString());
				fromDateEdit.setText(dateFormat.format(d));						
			}
			// The "fromDate" tag is what onDateSelected matches to route the picked date to this
			// field.
			DatePickerFragment newDateFragment = new DatePickerFragment(d);
			newDateFragment.show(getFragmentManager(), "fromDate");			
		
		} 
		
		if (view.getId() == R.id.button_dailypurchase_choose_to_date) {
			Date d = new Date();
			try {
				d = dateFormat.parse(toDateEdit.getText().toString());											
			} catch (Exception ex) {
				Log.e(getClass().getName(), "failed parsing from date: " + toDateEdit.getText().toString());
				toDateEdit.setText(dateFormat.format(d));						
			}
			// The "toDate" tag routes the picked date back to the to-date field.
			DatePickerFragment newDateFragment = new DatePickerFragment(d);
			newDateFragment.show(getFragmentManager(), "toDate");			
		
		} 
		
		if (view.getId() == R.id.button_choose_supplier) {
			Intent i = new Intent(this,SupplierActivity.class);
			// Opens the supplier list in lookup mode with its menu hidden; the chosen id comes
			// back under request code 1.
			i.putExtra("lookup", true);
			i.putExtra("showMenu", false);
			startActivityForResult(i, 1);    	    
			
		}
		
		if (view.getId() == R.id.button_choose) {
			// The dialog calls onArticleSelected on this activity when an article is picked.
			new ArticleListDialog(this,app,true,true,this).show();
		}
		
		if (view.getId() == R.id.button_dailypurchase_view_report) {
			
			Date fromDate = null;
			Date toDate = null;
			
			try {
				// Each date is parsed on its own; the first one that fails marks its field and
				// stops without starting any screen.
				fromDate = dateFormat.parse(fromDateEdit.getText().toString());										
			} catch (Exception ex) {
				Toast.makeText(this,"Invalid date format",Toast.LENGTH_SHORT).show();
				fromDateEdit.setError("Invalid date format");
				return;
			}
			
			try {
				toDate = dateFormat.parse(toDateEdit.getText().toString());									
			} catch (Exception ex) {
				Toast.makeText(this,"Invalid date format",Toast.LENGTH_SHORT).show();
				toDateEdit.setError("Invalid date format");		
				return;
			}
			
			// An empty item code means a report over all items.
			String itemCode = itemCodeEdit.getText().toString();
			if (itemCode == null || itemCode.isEmpty()) {
				//show result for all items
				Intent i = new Intent(this,ReportDailyPurchaseResult.class);
				i.putExtra("from", fromDate);
				i.putExtra("to", toDate);
				// The "partner" extra is added only when a specific supplier is chosen. Spinner
				// position 0 is the all-suppliers entry, so position n maps to suppliers.get(n -
				// 1); e.g. position 2 selects the second supplier, and position 0 adds no extra.
				if (!suppliers.isEmpty()) {
					if (suppliers.size() <= 5) {
						int selected = supplierSpinner.getSelectedItemPosition();
						if (selected > 0) {
							i.putExtra("partner",suppliers.get(selected-1).getId());
						}	
					} else {
						if (selectedSupplier != null) {
							i.putExtra("partner",selectedSupplier.getId());
						}
					}
				}			
			    startActivity(i);
			} else {
				//chk if item code exists
				Article article = db.articleDao.findByItemCode(itemCode);
				if (article == null) {
					// For an unknown code, both fields are cleared, an error is shown and focus
					// returns to the code field; no screen starts.
					itemCodeEdit.setError(this.getString(R.string.report_error_dailypurchase_itemcode));
					itemCodeEdit.setText("");
					itemDescEdit.setText("");
					itemCodeEdit.requestFocus();
				} else {
					// The description is refreshed from the database and the same value is passed
					// on as "itemdesc".
					itemDescEdit.setText(article.getDescription());
					//show result for specific items
					Intent i = new Intent(this,ReportDailyPurchasePerItemResult.class);
					i.putExtra("from", fromDate);
					i.putExtra("to", toDate);
					i.putExtra("itemcode", itemCode);
					i.putExtra("itemdesc", article.getDescription());
					// The same supplier rule as the all-items branch: spinner offset by one, or
					// the looked-up supplier when there are more than five.
					if (!suppliers.isEmpty()) {
						if (suppliers.size() <= 5) {
							int selected = supplierSpinner.getSelectedItemPosition();
							if (selected > 0) {
								i.putExtra("partner",suppliers.get(selected-1).getId());
							}	
						} else {
							if (selectedSupplier != null) {
								i.putExtra("partner",selectedSupplier.getId());
							}
						}
					}
				    startActivity(i);
					
				}
				
				
			}

			
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {        
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_dailypurchase);
        
        this.app = (iReapApplication) getApplication();
        
        db = AppDatabase.getInstance(this);
	    	       
        fromDateEdit = (EditText) findViewById(R.id.form_dailypurchase_from_date);
        toDateEdit = (EditText) findViewById(R.id.form_dailypurchase_to_date);
        
        fromDateButton = (ImageButton) findViewById(R.id.button_dailypurchase_choose_from_date);
        toDateButton = (ImageButton) findViewById(R.id.button_dailypurchase_choose_to_date);
        
        viewReportButton = (Button) findViewById(R.id.button_dailypurchase_view_report);
        
        itemCodeEdit = (EditText) findViewById(R.id.form_dailypurchase_itemcode);
        itemDescEdit = (EditText) findViewById(R.id.form_dailypurchase_itemdesc);
        chooseButton = (Button) findViewById(R.id.button_choose);
        this.supplierEdit = (EditText) findViewById(R.id.supplier);
        this.supplierSpinner = (Spinner) findViewById(R.id.spinner_supplier);
        this.supplierLayout = (LinearLayout) findViewById(R.id.layout_supplier);
        this.supplierText = (TextView) findViewById(R.id.text_supplier);
        
        // Both fields default to today, giving a one-day range.
        Date today = new Date();
        toDateEdit.setText(dateFormat.format(today));
        fromDateEdit.setText(dateFormat.format(today));	        
        
        fromDateButton.setOnClickListener(this);
        toDateButton.setOnClickListener(this);
        chooseButton.setOnClickListener(this);
        viewReportButton.setOnClickListener(this);
        findViewById(R.id.button_choose_supplier).setOnClickListener(this);
        
        // up to 5 suppliers are offered in a spinner, more are picked through the supplier lookup
        suppliers = db.partnerDao.getPartnersByType("SUPPLIER");
        // With no suppliers, all supplier controls are hidden, and onClick never adds a partner
        // extra.
        if (suppliers.isEmpty()) {
        	this.supplierText.setVisibility(View.GONE);
        	this.supplierSpinner.setVisibility(View.GONE);
        	this.supplierLayout.setVisibility(View.GONE);
        } else {
	        // In spinner mode the lookup layout is hidden, so selectedSupplier is never set.
	        if (suppliers.size() <= 5) {
	        		this.supplierText.setVisibility(View.VISIBLE);
	        		this.supplierSpinner.setVisibility(View.VISIBLE);
	        		this.supplierLayout.setVisibility(View.GONE);
	        		if (suppliers != null && !suppliers.isEmpty()) {
	        			List<String> list = new ArrayList<String>();
	        			// This label takes spinner position 0, which is why onClick subtracts one
	        			// from the selected position.
	        			list.add(this.getResources().getString(R.string.report_text_all_supplier));
	        			for (Partner supplier : suppliers) {
		        			list.add(supplier.getName());
	        			}
	        			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
	                	dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    				supplierSpinner.setAdapter(dataAdapter); 		
	    	        }
	        } else {
	        		// Lookup mode starts with an empty field, and selectedSupplier stays null
	        		// until a lookup returns, so by default no partner is sent.
	        		this.supplierText.setVisibility(View.VISIBLE);
	        		this.supplierSpinner.setVisibility(View.GONE);
	        		this.supplierLayout.setVisibility(View.VISIBLE);
	        		this.supplierEdit.setText("");
	        		
	        }
        }
    }

	@Override
	public void onDateSelected(Date date, String tag) {
		// The tag given when the picker was shown decides which field gets the date; an unknown
		// tag changes nothing.
		if ("fromDate".equals(tag)) {
			fromDateEdit.setText(dateFormat.format(date));
		}
		if ("toDate".equals(tag)) {
			toDateEdit.setText(dateFormat.format(date));
		}	
	}
	
	@Override
	protected void onResume() {
		super.onResume();
    }
}
