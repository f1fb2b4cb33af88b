package com.rallalin.ireappro.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.User;

import j2.e_2;
import j2.i0_2;
import j2.j0_2;
import j2.k0_2;
import j2.k_2;
import j2.l0_2;
import j2.p_2;
import j2.t_2;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import p2.m2_2;
import p2.q2_2;
import p2.t3_2;

public class SharePdfFragment extends Fragment {
	
	/**
	 * Callbacks to the hosting activity: onPdfStart before generation, then onPdfReady with the
	 * file or onPdfError with the message. Each is skipped if no activity is attached.
	 */
	public interface SharePdfListener{
		public void onPdfReady(File file);
		public void onPdfError(String error);
		public void onPdfStart();
	}
	
	private iReapApplication app;
	private SalesPdfTask task;
	/**
	 * Instance constants. state only ever holds one of these two values.
	 */
	public final int stateBusy = 0;
	public final int stateIdle = 1;
	private SharePdfListener listener;
	
	private int state;
	
	/**
	 * Set in onPreExecute and cleared in onPostExecute. isRunning reports it, while sharePdf
	 * checks state instead.
	 */
	private boolean running = false;
	
	public SharePdfFragment(){
		state = stateIdle;
	}
	
	/**
	 * Starts a task only when idle and returns false without queuing anything while one is still
	 * running. State goes back to idle in onPostExecute, on success or failure. Call this on the
	 * main thread, as AsyncTask.execute requires, and after onCreate, because the task reads app.
	 * sales must be non-null.
	 */
	public boolean sharePdf(Sales sales, Context context, User user, String storeLogoPath, boolean isPreview, PayMethod seletedPayMethod, l0_2 preferedPdfTemplate){
		if( state == stateIdle ){
			task = new SalesPdfTask(context, user, storeLogoPath, isPreview, seletedPayMethod, preferedPdfTemplate);
			task.execute(sales);
			state = stateBusy;
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must implement SharePdfListener, otherwise this cast throws
		// ClassCastException.
		listener = (SharePdfListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The fragment is retained across configuration changes, so the running task, state and
		// running survive activity recreation. The new activity becomes the listener in onAttach.
		setRetainInstance(true);
		
		app = (iReapApplication) getActivity().getApplication();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so a finishing task does not call into a detached activity. onPostExecute checks
		// for null and then only resets state, so a result that arrives with no activity attached
		// is dropped.
		listener = null;
	}
	
	private static final p_2 titleFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 16, 1);
	private static final p_2 smallFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 10, 0);
	private static final p_2 bodyFont    		= new p_2(p_2.b_2.TIMES_ROMAN , 12, 0);
	private static final p_2 headingFont 		= new p_2(p_2.b_2.TIMES_ROMAN , 14, 0);
	private static final p_2 storeFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 14, 0);
	private static final p_2 addressFont 		= new p_2(p_2.b_2.TIMES_ROMAN , 10, 0);
	private static final p_2 partnerFont 		= new p_2(p_2.b_2.TIMES_ROMAN , 14, 0);
	private static final p_2 partnerDetailFont	= new p_2(p_2.b_2.TIMES_ROMAN , 10, 0);
	private static final p_2 labelFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 12, 0);
	private static final p_2 footerFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 12, 0);
	private static final p_2 totalFont   		= new p_2(p_2.b_2.TIMES_ROMAN , 12, 0);
	
	/**
	 * Holds the inputs for one PDF. sharePdf creates a new task for every run, since an AsyncTask
	 * instance executes only once.
	 */
	private class SalesPdfTask extends AsyncTask<Sales, ProgressMessage, File> {

		private final Context 	context;
		private final User 		user;
		private final String 	logoPath;
		private final boolean 	extraFlag;
		private final PayMethod payMethod;
		private l0_2 		template = i0_2.a;
		private String 			errorMessage;

		public SalesPdfTask(Context context, User user, String storeLogoPath,  boolean isPreview, PayMethod seletedPayMethod, l0_2 preferedPdfTemplate){
			this.context   	= context;
			this.user 		= user;
			this.logoPath  	= storeLogoPath;
			this.extraFlag 	= isPreview;
			this.payMethod 	= seletedPayMethod;
			this.template  	= preferedPdfTemplate;
		}

		@Override
		protected File doInBackground(Sales... params) {
			Sales sales = params[0];
			File pdfFile = null;
			try {
				String id = sales.getDocNum();
				
				// One file per document number in the app cache directory. Sharing the same
				// document again opens the same path, and FileOutputStream truncates it.
				pdfFile = new File(context.getCacheDir()
						+ File.separator + id + ".pdf");

				// start creating pdf file

				k_2 document = new k_2();
				// set margin
				document.e(24f, 24f, 32f, 32f);
				// set template
				if( template == i0_2.J ){
					document.b(i0_2.J.R());
				}else{
					document.b(template);
				}

				// The writer and the page handler are attached before document.a(), and all
				// content is added after it. New setup calls belong before a().
				t3_2 pdfWriter = t3_2.h0(document,	new FileOutputStream(pdfFile));
				pdfWriter.M0();
				
				pdfWriter.N0(new SalesPdfPageHandler(context));
				
				document.a();

				//set document info
				document.h();
				// Metadata uses the logged-in user from app, which must be non-null here. The user
				// passed to the task may be null (the cashier row checks for it) and is not used
				// here.
				document.g(app.getLoggedInUser().getFullName());
				document.i(app.getLoggedInUser().getFullName());
				document.k(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
				document.o(id);
				
				//document header
				q2_2 headerTable = new q2_2(2);
				headerTable.B0(100);
				headerTable.C0(new float[]{2.8f, 2.2f});
				headerTable.D().T(0);
				headerTable.D().R0(1);
				headerTable.D().F0(0);
				
				//document logo cell
				m2_2 logoCell;
				// logoPath must be non-null. An empty path or a missing file gives a blank " "
				// cell, so headerTable still receives its first cell before headerDocTable.
				if( !logoPath.isEmpty() ){
					File imgFile = new File(logoPath);
					if( imgFile.exists() ){
						t_2 image = t_2.v0(logoPath);
						image.t1(80);
						image.c1(105f, 55f);
						logoCell = new m2_2(image);
						logoCell.F0(0);
						logoCell.R0(4);
						logoCell.Q0(true);
				    }else{
				    	logoCell = new m2_2(new k0_2(" ", labelFont));
				    }
			   	}else{
			   		logoCell = new m2_2(new k0_2(" ", labelFont));
			   	}
				logoCell.T(0);
				headerTable.h(logoCell);
				
				//document no cell
				q2_2 headerDocTable = new q2_2(3);
				headerDocTable.B0(100);
				headerDocTable.C0(new float[]{3, 0.5f, 2.5f});
				headerDocTable.D().T(0);
				headerDocTable.D().R0(1);
				headerDocTable.D().F0(0);
				
				//documentNo
				m2_2 headerDocNoCellLabel = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_document_no), labelFont));
				headerDocNoCellLabel.F0(0);
				headerDocNoCellLabel.R0(5);
				headerDocNoCellLabel.H0(2f);
				headerDocNoCellLabel.T(0);
				headerDocTable.h(headerDocNoCellLabel);
				
				m2_2 seperatorCellLabel = new m2_2(new k0_2(":", labelFont));
				seperatorCellLabel.F0(1);
				seperatorCellLabel.R0(5);
				seperatorCellLabel.I0(2f);
				seperatorCellLabel.L0(2f);
				seperatorCellLabel.K0(1f);
				seperatorCellLabel.J0(1f);
				seperatorCellLabel.T(0);
				headerDocTable.h(seperatorCellLabel);
				
				// Same value as id, which also names the file.
				m2_2 headerDocNoCellValue = new m2_2(new k0_2(sales.getDocNum(), labelFont));
				headerDocNoCellValue.F0(0);
				headerDocNoCellValue.R0(5);
				headerDocNoCellValue.H0(2f);
				headerDocNoCellValue.T(0);
				headerDocTable.h(headerDocNoCellValue);
				
				//documentDate
				m2_2 headerDocDateCellLabel = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_document_date), labelFont));
				headerDocDateCellLabel.F0(0);
				headerDocDateCellLabel.R0(5);
				headerDocDateCellLabel.H0(2f);
				headerDocDateCellLabel.T(0);
				headerDocTable.h(headerDocDateCellLabel);
				
				seperatorCellLabel = new m2_2(new k0_2(":", labelFont));
				seperatorCellLabel.F0(1);
				seperatorCellLabel.R0(5);
				seperatorCellLabel.I0(2f);
				seperatorCellLabel.L0(2f);
				seperatorCellLabel.K0(1f);
				seperatorCellLabel.J0(1f);
				seperatorCellLabel.T(0);
				headerDocTable.h(seperatorCellLabel);
				
				m2_2 headerDocDateCellValue = new m2_2(new k0_2(app.getDateFormat().format(sales.getDocDate()), labelFont));
				headerDocDateCellValue.F0(0);
				headerDocDateCellValue.R0(5);
				headerDocDateCellValue.H0(2f);
				headerDocDateCellValue.T(0);
				headerDocTable.h(headerDocDateCellValue);
				
				//finish and add document header table no cell
				headerTable.i(headerDocTable);
				
				//add header to pdf
				document.f(headerTable);

				document.f(new j0_2(" "));
				document.f(new j0_2(" "));
			
				//docment subheader
				q2_2 subHeaderTable = new q2_2(2);
				subHeaderTable.B0(100);
				subHeaderTable.C0(new float[] { 2.0f, 2.0f });
				subHeaderTable.D().T(0);
				subHeaderTable.D().R0(4);
				subHeaderTable.D().F0(0);
				
				//store cell
				q2_2 storeTable = new q2_2(1);
				storeTable.D().T(0);
				storeTable.D().R0(1);
				storeTable.D().F0(0);
				
				m2_2 storeCell = new m2_2(new k0_2(app.getDevice().getStore().getName(), storeFont));
				storeCell.F0(0);
				storeCell.R0(4);
				storeCell.K0(4f);
				storeCell.J0(4f);
				storeCell.I0(2f);
				storeCell.T(0);
				storeTable.h(storeCell);

				if( app.getPrintStoreAddress() ){
					// Null or empty parts are skipped, and ", " goes only between kept parts.
					// Street "S", city "", state "T" and country "U" give "S, T, U". With all four
					// empty, the cell is still added holding "".
					String storeAddress="";
					if( app.getStoreStreet() != null && !"".equals(app.getStoreStreet()) ){
						storeAddress += app.getStoreStreet();
					}
					if( app.getStoreCity() != null && !"".equals(app.getStoreCity()) ){
						storeAddress += storeAddress.isEmpty() ? "":", ";
						storeAddress += app.getStoreCity();
					}
					if( app.getStoreState() != null && !"".equals(app.getStoreState()) ){
						storeAddress += storeAddress.isEmpty() ? "":", ";
						storeAddress += app.getStoreState();
					}
					if( app.getStoreCountry() != null && !"".equals(app.getStoreCountry()) ){
						storeAddress += storeAddress.isEmpty() ? "":", ";
						storeAddress += app.getStoreCountry();
					}
					m2_2 addressCell = new m2_2(new k0_2(storeAddress, addressFont));
					addressCell.F0(0);
					addressCell.R0(4);
					addressCell.K0(4f);
					addressCell.J0(4f);
					addressCell.I0(2f);
					addressCell.T(0);
					storeTable.h(addressCell);

					//phone
					if( app.getStorePhone() != null && !"".equals(app.getStorePhone()) ){
						String phoneNumber = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
						m2_2 phoneCell = new m2_2(new k0_2(phoneNumber, addressFont));
						phoneCell.F0(0);
						phoneCell.R0(4);
						phoneCell.K0(4f);
						phoneCell.J0(4f);
						phoneCell.I0(2f);
						phoneCell.T(0);
						storeTable.h(phoneCell);
					}
				}
				
				//tax
				if( app.getPrintStoreTax() && !app.getStoreTax().isEmpty()){
					String storeTax = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_npwp), app.getStoreTax());
					m2_2 taxCell = new m2_2(new k0_2(storeTax, addressFont));
					taxCell.F0(0);
					taxCell.R0(4);
					taxCell.K0(4f);
					taxCell.J0(4f);
					taxCell.I0(2f);
					taxCell.T(0);
					storeTable.h(taxCell);
				}
				
				//finish store table cell
				subHeaderTable.i(storeTable);

				// partner cell
				q2_2 partnerTable = new q2_2(1);
				storeTable.D().T(0);
				storeTable.D().R0(1);
				storeTable.D().F0(0);
				// Without a partner, partnerTable stays empty but is still added, so
				// subHeaderTable always gets both of its cells.
				if( sales.getPartner() != null ){
					m2_2 partnerCell = new m2_2(new k0_2(sales.getPartner().getName(), partnerFont));
					partnerCell.F0(0);
					partnerCell.R0(4);
					partnerCell.K0(4f);
					partnerCell.J0(4f);
					partnerCell.I0(2f);
					partnerCell.T(0);
					partnerTable.h(partnerCell);
					
					if( app.getPrintLogo() ){
						Partner p = sales.getPartner();
						String partnerAddress="";
						// Joined the same way as the store address: empty parts are skipped and ",
						// " goes only between kept parts.
						if( p.getAddress() != null && !"".equals(p.getAddress()) ){
							partnerAddress += p.getAddress();
						}
						if( p.getCity() != null && !"".equals(p.getCity()) ){
							partnerAddress += partnerAddress.isEmpty() ? "":", ";
							partnerAddress += p.getCity();
						}
						if( p.getState() != null && !"".equals(p.getState()) ){
							partnerAddress += partnerAddress.isEmpty() ? "":", ";
							partnerAddress += p.getState();
						}
						if( p.getCountry() != null && !"".equals(p.getCountry()) ){
							partnerAddress += partnerAddress.isEmpty() ? "":", ";
							partnerAddress += p.getCountry();
						}
						m2_2 addressCell = new m2_2(new k0_2(partnerAddress, partnerDetailFont));
						addressCell.F0(0);
						addressCell.R0(4);
						addressCell.K0(4f);
						addressCell.J0(4f);
						addressCell.I0(2f);
						addressCell.T(0);
						partnerTable.h(addressCell);
						
						//phone
						if( p.getPhone() != null && !"".equals(p.getPhone()) ){
							String partnerPhoneNumber = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), p.getPhone());
							m2_2 partnerPhoneCell = new m2_2(new k0_2(partnerPhoneNumber, partnerDetailFont));
							partnerPhoneCell.F0(0);
							partnerPhoneCell.R0(4);
							partnerPhoneCell.K0(4f);
							partnerPhoneCell.J0(4f);
							partnerPhoneCell.I0(2f);
							partnerPhoneCell.T(0);
							partnerTable.h(partnerPhoneCell);
						}
					}
				}
				
				//finish partner table cell
				subHeaderTable.i(partnerTable);
				
				//add subheader to pdf
				document.f(subHeaderTable);

				//blank
				document.f(new j0_2(" "));
				
				//print date
				if( app.getMultiTeamEnabled() ){
					q2_2 printDateTable = new q2_2(1);
					printDateTable.B0(100);
					printDateTable.D().T(0);
					printDateTable.D().R0(4);
					printDateTable.D().F0(1);
					
					String printDate = String.format("%s : %s", getResources().getString(R.string.share_pdf_body_print_date), app.getDateTimeFormat().format(new Date()));
					m2_2 prinDateCell = new m2_2(new k0_2(printDate, footerFont));
					prinDateCell.F0(0);
					prinDateCell.R0(4);
					prinDateCell.H0(4f);
					prinDateCell.T(0);
					printDateTable.h(prinDateCell);
					document.f(printDateTable);
				}
				
				//hold no
				if( sales.getHoldNo() != null && !sales.getHoldNo().isEmpty() ){
					q2_2 orderNoTable = new q2_2(1);
					orderNoTable.B0(100);
					orderNoTable.D().T(0);
					orderNoTable.D().R0(4);
					orderNoTable.D().F0(0);
					
					String orderNo = String.format("%s : %s", getResources().getString(R.string.share_pdf_body_order_no), sales.getHoldNo());
					m2_2 orderNoCell = new m2_2(new k0_2(orderNo, footerFont));
					orderNoCell.F0(0);
					orderNoCell.R0(4);
					orderNoCell.H0(4f);
					orderNoCell.T(0);
					orderNoTable.h(orderNoCell);
					document.f(orderNoTable);
				}
				
				//cashier
				if( app.getPrintUserLogin() ){
					if( user != null ){
						q2_2 cashierTable = new q2_2(1);
						cashierTable.B0(100);
						cashierTable.D().T(0);
						cashierTable.D().R0(4);
						cashierTable.D().F0(0);
						
						String cashierLabel = String.format("%s : %s", getResources().getString(R.string.share_pdf_cashier), user.getFullName());
						m2_2 cashierCell = new m2_2(new k0_2(cashierLabel, footerFont));
						cashierCell.F0(0);
						cashierCell.R0(4);
						cashierCell.H0(4f);
						cashierCell.T(0);
						cashierTable.h(cashierCell);
						document.f(cashierTable);
					}
				}
				
				//blank
				document.f(new j0_2(" "));
				
				//document body
				q2_2 lineTable = new q2_2(5);
				lineTable.B0(100);
				lineTable.C0(new float[]{4, 1, 2, 2, 2});
				lineTable.q0(1);
				lineTable.D().R0(1);
				lineTable.D().F0(1);

				m2_2 itemHeaderCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_item), headingFont));
				itemHeaderCell.F0(1);
				itemHeaderCell.R0(5);
				itemHeaderCell.J0(4f);
				itemHeaderCell.K0(4f);
				itemHeaderCell.L0(2f);
				itemHeaderCell.I0(2f);
				lineTable.h(itemHeaderCell);
				
				m2_2 qtyHeaderCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_qty), headingFont));
				qtyHeaderCell.F0(1);
				qtyHeaderCell.R0(5);
				qtyHeaderCell.J0(4f);
				qtyHeaderCell.K0(4f);
				qtyHeaderCell.L0(2f);
				qtyHeaderCell.I0(2f);
				lineTable.h(qtyHeaderCell);
				
				m2_2 priceHeaderCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_price), headingFont));
				priceHeaderCell.F0(1);
				priceHeaderCell.R0(5);
				priceHeaderCell.J0(4f);
				priceHeaderCell.K0(4f);
				priceHeaderCell.L0(2f);
				priceHeaderCell.I0(2f);
				lineTable.h(priceHeaderCell);
				
				m2_2 discHeaderCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_disc), headingFont));
				discHeaderCell.F0(1);
				discHeaderCell.R0(5);
				discHeaderCell.J0(4f);
				discHeaderCell.K0(4f);
				discHeaderCell.L0(2f);
				discHeaderCell.I0(2f);
				lineTable.h(discHeaderCell);
				
				m2_2 subTotalHeaderCell = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_sub_total), headingFont));
				subTotalHeaderCell.F0(1);
				subTotalHeaderCell.R0(5);
				subTotalHeaderCell.J0(4f);
				subTotalHeaderCell.K0(4f);
				subTotalHeaderCell.L0(2f);
				subTotalHeaderCell.I0(2f);
				lineTable.h(subTotalHeaderCell);
				
				// The header row is handed to the document on its own before any line, followed by
				// lineTable.e(), the same pattern the loop repeats every 20 lines.
				lineTable.o0(false);
				document.f(lineTable);
				lineTable.e();

				e_2 line2Color = new e_2(238,238,238);
				
				double itemSubTotal = 0;
				
				int flag1 = 0;
				int loop = 0;
				for( Sales.Line line: sales.getLines() ){
					// flag1 starts at 0, so the first line uses e_2.b and every second line uses
					// (238,238,238). flag1 flips at the end of each iteration.
					line2Color = flag1 == 1? new e_2(238,238,238) : e_2.b;

					q2_2 lineBodyTable = new q2_2(1);
					lineBodyTable.D().T(0);
					lineBodyTable.D().R0(4);
					lineBodyTable.D().F0(0);
					
					//itemcode
					if( app.getPrintItemCode() ){
						m2_2 itemCodeCell = new m2_2(
								new k0_2(line.getArticle().getItemCode(), new p_2(p_2.b_2.TIMES_ROMAN , 12, 1)));
						itemCodeCell.F0(0);
						itemCodeCell.R0(4);
						itemCodeCell.J0(4f);
						itemCodeCell.K0(4f);
						itemCodeCell.L0(2f);
						itemCodeCell.S(line2Color);
						itemCodeCell.T(0);
						lineBodyTable.h(itemCodeCell);
					}
					
					//itemname
					String itemName = line.getArticle().getDescription();
					if( app.getPrintSalesTeam() ){
						if( line.getTeam1() != null ){
							itemName = itemName.concat("\n").concat("Team 1 : ").concat(line.getTeam1().getFullName());
						}
						if( line.getTeam2() != null ){
							itemName = itemName.concat("\n").concat("Team 2 : ").concat(line.getTeam2().getFullName());
						}
					}

					//price note
					if( app.getPrintNote() && 
							line.getNote() != null && !line.getNote().isEmpty() ){
						itemName = itemName.concat("\n").concat("*) ").concat(line.getNote());
					}
					
					m2_2 prodNameCell = new m2_2(new k0_2(itemName, bodyFont));
					prodNameCell.F0(0);
					prodNameCell.R0(4);
					prodNameCell.J0(4f);
					prodNameCell.K0(4f);
					// L0(2f) goes only on the top cell of lineBodyTable: the item code cell when
					// it is printed, otherwise this one.
					if( !app.getPrintItemCode() ){
						prodNameCell.L0(2f);
					}
					prodNameCell.I0(2f);
					prodNameCell.S(line2Color);
					prodNameCell.T(0);
					lineBodyTable.h(prodNameCell);
					
					lineTable.i(lineBodyTable);
					
					//qty
					m2_2 qtyCell = new m2_2(new k0_2(app.getQuantityFormat().format(line.getQuantity()), bodyFont));
					qtyCell.F0(1);
					qtyCell.R0(4);
					qtyCell.J0(4f);
					qtyCell.K0(4f);
					qtyCell.L0(2f);
					qtyCell.I0(2f);
					qtyCell.S(line2Color);
					lineTable.h(qtyCell);
					
					//price
					m2_2 priceCell = new m2_2(new k0_2(app.getAmountFormat().format(line.getPrice()), bodyFont));
					priceCell.F0(2);
					priceCell.R0(4);
					priceCell.J0(4f);
					priceCell.K0(4f);
					priceCell.L0(2f);
					priceCell.I0(2f);
					priceCell.S(line2Color);
					lineTable.h(priceCell);
					
					//disc
					m2_2 discCell = new m2_2(new k0_2(app.getAmountFormat().format(line.getDiscount()), bodyFont));
					discCell.F0(2);
					discCell.R0(4);
					discCell.J0(4f);
					discCell.K0(4f);
					discCell.L0(2f);
					discCell.I0(2f);
					discCell.S(line2Color);
					lineTable.h(discCell);
					
					//subtotal
					m2_2 subTotalCell = new m2_2(new k0_2(app.getAmountFormat().format(line.getNetAmountBeforeDiscountTotal()), bodyFont));
					subTotalCell.F0(2);
					subTotalCell.R0(4);
					subTotalCell.J0(4f);
					subTotalCell.K0(4f);
					subTotalCell.L0(2f);
					subTotalCell.I0(2f);
					subTotalCell.S(line2Color);
					lineTable.h(subTotalCell);
					
					// Running sum of the printed line subtotals; lines of 10.00 and 5.50 give
					// 15.50. This is the figure printed on the footer subtotal row.
					itemSubTotal += line.getNetAmountBeforeDiscountTotal();

					// loop % 20 == 0 is already true for the first line, so rows go to document.f
					// after the 1st, 21st, 41st and later lines. With 45 lines that is three
					// hand-offs inside the loop, and lines 42 to 45 go out in the final call after
					// it. Each hand-off uses o0(false) and is followed by lineTable.e().
					if( loop % 20 == 0 ){
						lineTable.o0(false);
						document.f(lineTable);
						lineTable.e();
					}

					loop++;
					flag1 = (flag1 ^ 1); // alternate the row color
				}

				// Only this last hand-off passes true to o0. With no sales lines, nothing has been
				// added since the header hand-off above.
				lineTable.o0(true);
				document.f(lineTable);

				document.f(new j0_2(" "));// document footer
				// Every footer block below adds four cells in the same order: empty filler, label,
				// ":", value. That gives one cell per value passed to C0. New blocks should keep
				// that count and order.
				q2_2 footerTable = new q2_2(4);
				footerTable.B0(100);
				footerTable.C0(new float[]{5,3,1,2});
				footerTable.D().T(0);
				footerTable.D().R0(4);
				footerTable.D().F0(0);
				
				//subtotal
				if( !(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || 
						!(Math.abs(sales.getTax()) < 0.0001) ){
					
					m2_2 footerFill0 = new m2_2(new k0_2("", totalFont));
					footerFill0.T(0);
					footerTable.h(footerFill0);
					
					m2_2 footerFillKey0 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_sub_total_footer), totalFont));
					footerFillKey0.F0(0);
					footerFillKey0.R0(4);
					footerFillKey0.L0(1f);
					footerFillKey0.I0(1f);
					footerFillKey0.J0(4f);
					footerFillKey0.K0(4f);
					footerFillKey0.T(0);
					footerTable.h(footerFillKey0);
					
					m2_2 footerFillSep0 = new m2_2(new k0_2(":", totalFont));
					footerFillSep0.F0(1);
					footerFillSep0.R0(4);
					footerFillSep0.H0(1f);
					footerFillSep0.T(0);
					footerTable.h(footerFillSep0);
					
					m2_2 footerFillValue0 = new m2_2(new k0_2(app.getAmountFormat().format(itemSubTotal), totalFont));
					footerFillValue0.F0(2);
					footerFillValue0.R0(4);
					footerFillValue0.L0(1f);
					footerFillValue0.I0(1f);
					footerFillValue0.J0(4f);
					footerFillValue0.K0(4f);
					footerFillValue0.T(0);
					footerTable.h(footerFillValue0);
				}
					
				//disc
				if( !(Math.abs(sales.getDiscTotal()) < 0.0001) ){
					
					m2_2 footerFill00 = new m2_2(new k0_2("", totalFont));
					footerFill00.T(0);
					footerTable.h(footerFill00);
					
					m2_2 footerFillKey00 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_documet_discount), totalFont));
					footerFillKey00.F0(0);
					footerFillKey00.R0(4);
					footerFillKey00.L0(1f);
					footerFillKey00.I0(1f);
					footerFillKey00.J0(4f);
					footerFillKey00.K0(4f);
					footerFillKey00.T(0);
					footerTable.h(footerFillKey00);
					
					m2_2 footerFillSep00 = new m2_2(new k0_2(":", totalFont));
					footerFillSep00.F0(1);
					footerFillSep00.R0(4);
					footerFillSep00.H0(1f);
					footerFillSep00.T(0);
					footerTable.h(footerFillSep00);
					
					// Discount and redeem amounts are printed inside "( - x)", so a stored
					// positive amount reads as a deduction.
					m2_2 footerFillValue00 = new m2_2(new k0_2(String.format("( - %s)", app.getAmountFormat().format(sales.getDiscTotal())), totalFont));
					footerFillValue00.F0(2);
					footerFillValue00.R0(4);
					footerFillValue00.L0(1f);
					footerFillValue00.I0(1f);
					footerFillValue00.J0(4f);
					footerFillValue00.K0(4f);
					footerFillValue00.T(0);
					footerTable.h(footerFillValue00);
				}
					
				//redeem amount
				if( !(Math.abs(sales.getDiscountAmountPoint()) < 0.0001) ){
					
					m2_2 footerFill6 = new m2_2(new k0_2("", totalFont));
					footerFill6.T(0);
					footerTable.h(footerFill6);
					
					m2_2 footerFillKey6 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_redeem_amount), totalFont));
					footerFillKey6.F0(0);
					footerFillKey6.R0(4);
					footerFillKey6.L0(1f);
					footerFillKey6.I0(1f);
					footerFillKey6.J0(4f);
					footerFillKey6.K0(4f);
					footerFillKey6.T(0);
					footerTable.h(footerFillKey6);
					
					m2_2 footerFillSep6 = new m2_2(new k0_2(":", totalFont));
					footerFillSep6.F0(1);
					footerFillSep6.R0(4);
					footerFillSep6.H0(1f);
					footerFillSep6.T(0);
					footerTable.h(footerFillSep6);
					
					m2_2 footerFillValue6 = new m2_2(new k0_2(String.format("( - %s)", app.getAmountFormat().format(sales.getDiscountAmountPoint())), totalFont));
					footerFillValue6.F0(2);
					footerFillValue6.R0(4);
					footerFillValue6.L0(1f);
					footerFillValue6.I0(1f);
					footerFillValue6.J0(4f);
					footerFillValue6.K0(4f);
					footerFillValue6.T(0);
					footerTable.h(footerFillValue6);
				}
					
				//service charge
				if( !(Math.abs(sales.getServiceCharge()) < 0.0001) ){
					
					m2_2 footerFill7 = new m2_2(new k0_2("", totalFont));
					footerFill7.T(0);
					footerTable.h(footerFill7);
					
					// The label comes from the default store's service-charge text, not from
					// string resources.
					m2_2 footerFillKey7 = new m2_2(new k0_2(app.getDeviceStore().getServiceChargeText(), totalFont));
					footerFillKey7.F0(0);
					footerFillKey7.R0(4);
					footerFillKey7.L0(1f);
					footerFillKey7.I0(1f);
					footerFillKey7.J0(4f);
					footerFillKey7.K0(4f);
					footerFillKey7.T(0);
					footerTable.h(footerFillKey7);
					
					m2_2 footerFillSep7 = new m2_2(new k0_2(":", totalFont));
					footerFillSep7.F0(1);
					footerFillSep7.R0(4);
					footerFillSep7.H0(1f);
					footerFillSep7.T(0);
					footerTable.h(footerFillSep7);
					
					m2_2 footerFillValue7 = new m2_2(new k0_2(app.getAmountFormat().format(sales.getServiceCharge()), totalFont));
					footerFillValue7.F0(2);
					footerFillValue7.R0(4);
					footerFillValue7.L0(1f);
					footerFillValue7.I0(1f);
					footerFillValue7.J0(4f);
					footerFillValue7.K0(4f);
					footerFillValue7.T(0);
					footerTable.h(footerFillValue7);
				}
					
				//tax
				if( !(Math.abs( (sales.getTax() + sales.getServiceChargeTax() ) ) < 0.0001) ){
					
					m2_2 footerFill2 = new m2_2(new k0_2("", totalFont));
					footerFill2.T(0);
					footerTable.h(footerFill2);
					
					m2_2 footerFillKey2 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_tax), totalFont));
					footerFillKey2.F0(0);
					footerFillKey2.R0(4);
					footerFillKey2.L0(1f);
					footerFillKey2.I0(1f);
					footerFillKey2.J0(4f);
					footerFillKey2.K0(4f);
					footerFillKey2.T(0);
					footerTable.h(footerFillKey2);
					
					m2_2 footerFillSep2 = new m2_2(new k0_2(":", totalFont));
					footerFillSep2.F0(1);
					footerFillSep2.R0(4);
					footerFillSep2.H0(1f);
					footerFillSep2.T(0);
					footerTable.h(footerFillSep2);
					
					m2_2 footerFillValue2 = new m2_2(new k0_2(app.getAmountFormat().format( (sales.getTax() + sales.getServiceChargeTax()) ), totalFont));
					footerFillValue2.F0(2);
					footerFillValue2.R0(4);
					footerFillValue2.L0(1f);
					footerFillValue2.I0(1f);
					footerFillValue2.J0(4f);
					footerFillValue2.K0(4f);
					footerFillValue2.T(0);
					footerTable.h(footerFillValue2);
				}
				
				//total amount
				m2_2 footerFill3 = new m2_2(new k0_2("", totalFont));
				footerFill3.T(0);
				footerTable.h(footerFill3);
				
				m2_2 footerFillKey3 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_total_amount), totalFont));
				footerFillKey3.F0(0);
				footerFillKey3.R0(4);
				footerFillKey3.L0(1f);
				footerFillKey3.I0(1f);
				footerFillKey3.J0(4f);
				footerFillKey3.K0(4f);
				footerFillKey3.T(0);
				footerTable.h(footerFillKey3);
				
				m2_2 footerFillSep3 = new m2_2(new k0_2(":", totalFont));
				footerFillSep3.F0(1);
				footerFillSep3.R0(4);
				footerFillSep3.H0(1f);
				footerFillSep3.T(0);
				footerTable.h(footerFillSep3);
				
				m2_2 footerFillValue3 = new m2_2(new k0_2(app.getAmountFormat().format(sales.getTotalAmount()), totalFont));
				footerFillValue3.F0(2);
				footerFillValue3.R0(4);
				footerFillValue3.L0(1f);
				footerFillValue3.I0(1f);
				footerFillValue3.J0(4f);
				footerFillValue3.K0(4f);
				footerFillValue3.T(0);
				footerTable.h(footerFillValue3);
				
				Payment payment = sales.getPayment();
				
				//paid amount
				if( "T".equals(payMethod.getType()) ){//BAYAR - TUNAI
					
					m2_2 footerFill4 = new m2_2(new k0_2("", totalFont));
					footerFill4.T(0);
					footerTable.h(footerFill4);
					
					m2_2 footerFillKey4 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_cash), totalFont));
					footerFillKey4.F0(0);
					footerFillKey4.R0(4);
					footerFillKey4.L0(1f);
					footerFillKey4.I0(1f);
					footerFillKey4.J0(4f);
					footerFillKey4.K0(4f);
					footerFillKey4.T(0);
					footerTable.h(footerFillKey4);
					
					m2_2 footerFillSep4 = new m2_2(new k0_2(":", totalFont));
					footerFillSep4.F0(1);
					footerFillSep4.R0(4);
					footerFillSep4.H0(1f);
					footerFillSep4.T(0);
					footerTable.h(footerFillSep4);
					
					m2_2 footerFillValue4 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue4.F0(2);
					footerFillValue4.R0(4);
					footerFillValue4.L0(1f);
					footerFillValue4.I0(1f);
					footerFillValue4.J0(4f);
					footerFillValue4.K0(4f);
					footerFillValue4.T(0);
					footerTable.h(footerFillValue4);
					
					//change amount
					if( !(Math.abs(payment.getChanges()) < 0.0001) ){
						
						m2_2 footerFill5 = new m2_2(new k0_2("", totalFont));
						footerFill5.T(0);
						footerTable.h(footerFill5);
						
						m2_2 footerFillKey5 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_change), totalFont));
						footerFillKey5.F0(0);
						footerFillKey5.R0(4);
						footerFillKey5.L0(1f);
						footerFillKey5.I0(1f);
						footerFillKey5.J0(4f);
						footerFillKey5.K0(4f);
						footerFillKey5.T(0);
						footerTable.h(footerFillKey5);
						
						m2_2 footerFillSep5 = new m2_2(new k0_2(":", totalFont));
						footerFillSep5.F0(1);
						footerFillSep5.R0(4);
						footerFillSep5.H0(1f);
						footerFillSep5.T(0);
						footerTable.h(footerFillSep5);
						
						m2_2 footerFillValue5 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getChanges()), totalFont));
						footerFillValue5.F0(2);
						footerFillValue5.R0(4);
						footerFillValue5.L0(1f);
						footerFillValue5.I0(1f);
						footerFillValue5.J0(4f);
						footerFillValue5.K0(4f);
						footerFillValue5.T(0);
						footerTable.h(footerFillValue5);
					}

				}else if( "C".equals(payMethod.getType()) ){//BAYAR - KARTU KREDIT/DEBIT
					
					m2_2 footerFill0 = new m2_2(new k0_2("", bodyFont));
					footerFill0.T(0);
					footerTable.h(footerFill0);
					
					m2_2 footerFillKey0 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_card), totalFont));
					footerFillKey0.F0(0);
					footerFillKey0.R0(4);
					footerFillKey0.L0(1f);
					footerFillKey0.I0(1f);
					footerFillKey0.J0(4f);
					footerFillKey0.K0(4f);
					footerFillKey0.T(0);
					footerTable.h(footerFillKey0);
					
					m2_2 footerFillSep0 = new m2_2(new k0_2(":", totalFont));
					footerFillSep0.F0(1);
					footerFillSep0.R0(4);
					footerFillSep0.H0(1f);
					footerFillSep0.T(0);
					footerTable.h(footerFillSep0);
					
					m2_2 footerFillValue0 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue0.F0(2);
					footerFillValue0.R0(4);
					footerFillValue0.L0(1f);
					footerFillValue0.I0(1f);
					footerFillValue0.J0(4f);
					footerFillValue0.K0(4f);
					footerFillValue0.T(0);
					footerTable.h(footerFillValue0);
					
					//card holder name
					m2_2 footerFill1 = new m2_2(new k0_2("", totalFont));
					footerFill1.T(0);
					footerTable.h(footerFill1);
					
					m2_2 footerFillKey1 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_card_holder), totalFont));
					footerFillKey1.F0(0);
					footerFillKey1.R0(4);
					footerFillKey1.L0(1f);
					footerFillKey1.I0(1f);
					footerFillKey1.J0(4f);
					footerFillKey1.K0(4f);
					footerFillKey1.T(0);
					footerTable.h(footerFillKey1);
					
					m2_2 footerFillSep1 = new m2_2(new k0_2(":", totalFont));
					footerFillSep1.F0(1);
					footerFillSep1.R0(4);
					footerFillSep1.H0(1f);
					footerFillSep1.T(0);
					footerTable.h(footerFillSep1);
					
					m2_2 footerFillValue1 = new m2_2(new k0_2(payment.getCardname(), totalFont));
					footerFillValue1.F0(2);
					footerFillValue1.R0(4);
					footerFillValue1.L0(1f);
					footerFillValue1.I0(1f);
					footerFillValue1.J0(4f);
					footerFillValue1.K0(4f);
					footerFillValue1.T(0);
					footerTable.h(footerFillValue1);
					
					//card no
					int maxLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
					String cardNumber = payment.getCardno().substring(0, maxLength);
					cardNumber = cardNumber + "-xxxx-xxxx-xxxx";
					
					m2_2 footerFill2 = new m2_2(new k0_2("", totalFont));
					footerFill2.T(0);
					footerTable.h(footerFill2);
					
					m2_2 footerFillKey2 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_card_no), totalFont));
					footerFillKey2.F0(0);
					footerFillKey2.R0(4);
					footerFillKey2.L0(1f);
					footerFillKey2.I0(1f);
					footerFillKey2.J0(4f);
					footerFillKey2.K0(4f);
					footerFillKey2.T(0);
					footerTable.h(footerFillKey2);
					
					m2_2 footerFillSep2 = new m2_2(new k0_2(":", totalFont));
					footerFillSep2.F0(1);
					footerFillSep2.R0(4);
					footerFillSep2.H0(1f);
					footerFillSep2.T(0);
					footerTable.h(footerFillSep2);
					
					m2_2 footerFillValue2 = new m2_2(new k0_2(cardNumber, totalFont));
					footerFillValue2.F0(2);
					footerFillValue2.R0(4);
					footerFillValue2.L0(1f);
					footerFillValue2.I0(1f);
					footerFillValue2.J0(4f);
					footerFillValue2.K0(4f);
					footerFillValue2.T(0);
					footerTable.h(footerFillValue2);

				}else if( "E".equals(payMethod.getType()) ){//BAYAR - E-MONEY
					
					m2_2 footerFill41 = new m2_2(new k0_2("", totalFont));
					footerFill41.T(0);
					footerTable.h(footerFill41);
					
					m2_2 footerFillKey41 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey41.F0(0);
					footerFillKey41.R0(4);
					footerFillKey41.L0(1f);
					footerFillKey41.I0(1f);
					footerFillKey41.J0(4f);
					footerFillKey41.K0(4f);
					footerFillKey41.T(0);
					footerTable.h(footerFillKey41);
					
					m2_2 footerFillSep41 = new m2_2(new k0_2(":", totalFont));
					footerFillSep41.F0(1);
					footerFillSep41.R0(4);
					footerFillSep41.H0(1f);
					footerFillSep41.T(0);
					footerTable.h(footerFillSep41);
					
					// The E, CR and Q branches print the pay-method name from payMethod, not from
					// Payment.
					m2_2 footerFillValue41 = new m2_2(new k0_2(payMethod.getName(), totalFont));
					footerFillValue41.F0(2);
					footerFillValue41.R0(4);
					footerFillValue41.L0(1f);
					footerFillValue41.I0(1f);
					footerFillValue41.J0(4f);
					footerFillValue41.K0(4f);
					footerFillValue41.T(0);
					footerTable.h(footerFillValue41);

					m2_2 footerFill42 = new m2_2(new k0_2("", totalFont));
					footerFill42.T(0);
					footerTable.h(footerFill42);
					
					m2_2 footerFillKey42 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_e_money), totalFont));
					footerFillKey42.F0(0);
					footerFillKey42.R0(4);
					footerFillKey42.L0(1f);
					footerFillKey42.I0(1f);
					footerFillKey42.J0(4f);
					footerFillKey42.K0(4f);
					footerFillKey42.T(0);
					footerTable.h(footerFillKey42);
					
					m2_2 footerFillSep42 = new m2_2(new k0_2(":", totalFont));
					footerFillSep42.F0(1);
					footerFillSep42.R0(4);
					footerFillSep42.H0(1f);
					footerFillSep42.T(0);
					footerTable.h(footerFillSep42);
					
					m2_2 footerFillValue42 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue42.F0(2);
					footerFillValue42.R0(4);
					footerFillValue42.L0(1f);
					footerFillValue42.I0(1f);
					footerFillValue42.J0(4f);
					footerFillValue42.K0(4f);
					footerFillValue42.T(0);
					footerTable.h(footerFillValue42);

				}else if( "CR".equals(payMethod.getType()) ){//BAYAR - KREDIT/CN
					
					m2_2 footerFill01 = new m2_2(new k0_2("", totalFont));
					footerFill01.T(0);
					footerTable.h(footerFill01);
					
					m2_2 footerFillKey01 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_due_date), totalFont));
					footerFillKey01.F0(0);
					footerFillKey01.R0(4);
					footerFillKey01.L0(1f);
					footerFillKey01.I0(1f);
					footerFillKey01.J0(4f);
					footerFillKey01.K0(4f);
					footerFillKey01.T(0);
					footerTable.h(footerFillKey01);
					
					m2_2 footerFillSep01 = new m2_2(new k0_2(":", totalFont));
					footerFillSep01.F0(1);
					footerFillSep01.R0(4);
					footerFillSep01.H0(1f);
					footerFillSep01.T(0);
					footerTable.h(footerFillSep01);
					
					m2_2 footerFillValue01 = new m2_2(new k0_2(app.getDateFormat().format(payment.getDueDate()), totalFont));
					footerFillValue01.F0(2);
					footerFillValue01.R0(4);
					footerFillValue01.L0(1f);
					footerFillValue01.I0(1f);
					footerFillValue01.J0(4f);
					footerFillValue01.K0(4f);
					footerFillValue01.T(0);
					footerTable.h(footerFillValue01);

					m2_2 footerFill21 = new m2_2(new k0_2("", totalFont));
					footerFill21.T(0);
					footerTable.h(footerFill21);
					
					m2_2 footerFillKey21 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey21.F0(0);
					footerFillKey21.R0(4);
					footerFillKey21.L0(1f);
					footerFillKey21.I0(1f);
					footerFillKey21.J0(4f);
					footerFillKey21.K0(4f);
					footerFillKey21.T(0);
					footerTable.h(footerFillKey21);
					
					m2_2 footerFillSep21 = new m2_2(new k0_2(":", totalFont));
					footerFillSep21.F0(1);
					footerFillSep21.R0(4);
					footerFillSep21.H0(1f);
					footerFillSep21.T(0);
					footerTable.h(footerFillSep21);
					
					m2_2 footerFillValue21 = new m2_2(new k0_2(payMethod.getName(), totalFont));
					footerFillValue21.F0(2);
					footerFillValue21.R0(4);
					footerFillValue21.L0(1f);
					footerFillValue21.I0(1f);
					footerFillValue21.J0(4f);
					footerFillValue21.K0(4f);
					footerFillValue21.T(0);
					footerTable.h(footerFillValue21);

					m2_2 footerFill22 = new m2_2(new k0_2("", totalFont));
					footerFill22.T(0);
					footerTable.h(footerFill22);
					
					m2_2 footerFillKey22 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_credit), totalFont));
					footerFillKey22.F0(0);
					footerFillKey22.R0(4);
					footerFillKey22.L0(1f);
					footerFillKey22.I0(1f);
					footerFillKey22.J0(4f);
					footerFillKey22.K0(4f);
					footerFillKey22.T(0);
					footerTable.h(footerFillKey22);
					
					m2_2 footerFillSep22 = new m2_2(new k0_2(":", totalFont));
					footerFillSep22.F0(1);
					footerFillSep22.R0(4);
					footerFillSep22.H0(1f);
					footerFillSep22.T(0);
					footerTable.h(footerFillSep22);
					
					m2_2 footerFillValue22 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue22.F0(2);
					footerFillValue22.R0(4);
					footerFillValue22.L0(1f);
					footerFillValue22.I0(1f);
					footerFillValue22.J0(4f);
					footerFillValue22.K0(4f);
					footerFillValue22.T(0);
					footerTable.h(footerFillValue22);

				}else if( "Q".equals(payMethod.getType()) ){ //BAYAR - QRIS
					m2_2 footerFill1 = new m2_2(new k0_2("", totalFont));
					footerFill1.T(0);
					footerTable.h(footerFill1);
					
					m2_2 footerFillKey1 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey1.F0(0);
					footerFillKey1.R0(4);
					footerFillKey1.L0(1f);
					footerFillKey1.I0(1f);
					footerFillKey1.J0(4f);
					footerFillKey1.K0(4f);
					footerFillKey1.T(0);
					footerTable.h(footerFillKey1);
					
					m2_2 footerFillSep1 = new m2_2(new k0_2(":", headingFont));
					footerFillSep1.F0(1);
					footerFillSep1.R0(4);
					footerFillSep1.H0(1f);
					footerFillSep1.T(0);
					footerTable.h(footerFillSep1);
					
					m2_2 footerFillValue1 = new m2_2(new k0_2(payMethod.getName(), totalFont));
					footerFillValue1.F0(2);
					footerFillValue1.R0(4);
					footerFillValue1.L0(1f);
					footerFillValue1.I0(1f);
					footerFillValue1.J0(4f);
					footerFillValue1.K0(4f);
					footerFillValue1.T(0);
					footerTable.h(footerFillValue1);
					
					m2_2 footerFill2 = new m2_2(new k0_2("", totalFont));
					footerFill2.T(0);
					footerTable.h(footerFill2);
					
					m2_2 footerFillKey2 = new m2_2(new k0_2(context.getResources().getString(R.string.share_pdf_body_payment_qris), totalFont));
					footerFillKey2.F0(0);
					footerFillKey2.R0(4);
					footerFillKey2.L0(1f);
					footerFillKey2.I0(1f);
					footerFillKey2.J0(4f);
					footerFillKey2.K0(4f);
					footerFillKey2.T(0);
					footerTable.h(footerFillKey2);
					
					m2_2 footerFillSep2 = new m2_2(new k0_2(":", totalFont));
					footerFillSep2.F0(1);
					footerFillSep2.R0(4);
					footerFillSep2.H0(1f);
					footerFillSep2.T(0);
					footerTable.h(footerFillSep2);
					
					m2_2 footerFillValue2 = new m2_2(new k0_2(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue2.F0(2);
					footerFillValue2.R0(4);
					footerFillValue2.L0(1f);
					footerFillValue2.I0(1f);
					footerFillValue2.J0(4f);
					footerFillValue2.K0(4f);
					footerFillValue2.T(0);
					footerTable.h(footerFillValue2);
				}
				document.f(footerTable);
				
				//earning points
				if (sales.getEarningPoint() != 0) {
					// Points rows compare with exact zero, unlike the amounts above. The text is
					// the label, ": ", then " " and the number, so 15 points print with two spaces
					// after the colon.
					String earningPoin = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					earningPoin += " " + String.valueOf(sales.getEarningPoint());
					
					q2_2 poinTable = new q2_2(1);
					poinTable.B0(100);
					poinTable.D().T(0);
					poinTable.D().R0(1);
					poinTable.D().F0(1);
					
					m2_2 poinCell = new m2_2(new k0_2(earningPoin, footerFont));
					poinCell.F0(0);
					poinCell.R0(4);
					poinCell.L0(1f);
					poinCell.I0(1f);
					poinCell.J0(4f);
					poinCell.K0(4f);
					poinCell.T(0);
					poinTable.h(poinCell);
								
					document.f(new j0_2(" "));
					document.f(poinTable);
				}
				
				//redeem poins
				if (sales.getDiscountPoint() != 0) {
					String redeemPoin = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					redeemPoin += " " + String.valueOf(sales.getDiscountPoint());
					
					q2_2 poinTable = new q2_2(1);
					poinTable.B0(100);
					poinTable.D().T(0);
					poinTable.D().R0(1);
					poinTable.D().F0(1);
					
					m2_2 poinCell = new m2_2(new k0_2(redeemPoin, footerFont));
					poinCell.F0(0);
					poinCell.R0(4);
					poinCell.L0(1f);
					poinCell.I0(1f);
					poinCell.J0(4f);
					poinCell.K0(4f);
					poinCell.T(0);
					poinTable.h(poinCell);
								
					document.f(new j0_2(" "));
					document.f(poinTable);
				}
				
				//footer
				if( app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty() ){
					q2_2 footerNoteTable = new q2_2(1);
					footerNoteTable.B0(100);
					footerNoteTable.D().T(0);
					footerNoteTable.D().R0(1);
					footerNoteTable.D().F0(1);
					
					m2_2 footerNoteCell = new m2_2(new k0_2(app.getReceiptFooter(), footerFont));
					footerNoteCell.F0(1);
					footerNoteCell.R0(4);
					footerNoteCell.L0(1f);
					footerNoteCell.I0(1f);
					footerNoteCell.J0(4f);
					footerNoteCell.K0(4f);
					footerNoteCell.T(0);
					footerNoteTable.h(footerNoteCell);
					
					document.f(new j0_2(" "));
					document.f(footerNoteTable);
				}

				// document.close() runs before the writer is closed. A failure closing the writer
				// gets its own message and a null result. Every other failure reaches the outer
				// catch.
				document.close();
				try {
					pdfWriter.close();
				} catch (Exception ex) {
					Log.e("ShareSalesPDF", "Error While Closing pdfWriter : " + ex.toString());
					errorMessage = "Error While Closing pdfWriter : " + ex.toString();
					return null;
				}

			} catch (Exception te) {
				te.printStackTrace();
				Log.e("ShareSalesPDF", "Error Creating Pdf");
				Toast.makeText(context, "Error Creating Pdf",
						Toast.LENGTH_SHORT).show();
				// This text is what onPostExecute passes to onPdfError when null is returned.
				errorMessage = "Error Creating Pdf : " + te.getMessage();
				return null;
			}
			return pdfFile;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the thread that called execute(), before doInBackground, so running turns
			// true before sharePdf sets state to busy.
			if( listener != null ) listener.onPdfStart();
			running = true;
		}
		
		@Override
		protected void onPostExecute(java.io.File result) {
			if( listener != null ) {
				if( result != null ){
					listener.onPdfReady(result);
				}else{
					listener.onPdfError(errorMessage);
				}
			}
			state = stateIdle;
			running = false;
		}

	}

	public boolean isRunning(){
		return running;
	}
}
