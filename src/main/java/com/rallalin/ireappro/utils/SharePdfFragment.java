/*
 * Builds a sales receipt as a PDF in the app's cache directory on a background thread and hands
 * the file to the hosting activity. A caller invokes sharePdf with the sale and print options. If
 * the fragment is idle, it starts a SalesPdfTask and marks itself busy; a call made while a task
 * is still in progress returns false. The task reads store settings, print switches and number
 * formats from the application object, lays the page out as iText tables from top to bottom, and
 * writes it through a PdfWriter. onPostExecute reports the file or an error message to the
 * activity's SharePdfListener and returns the fragment to idle.
 */
package com.rallalin.ireappro.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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

import java.awt.Color;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Font;
import com.lowagie.text.Image;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Any activity that hosts this fragment must implement SharePdfListener, because onAttach casts
 * the activity to it; any other activity type throws ClassCastException at attach time.
 */
public class SharePdfFragment extends Fragment {
	
	/**
	 * Callbacks fired on the main thread. onPdfStart comes from onPreExecute before any work, then
	 * at most one of onPdfReady or onPdfError comes from onPostExecute. If listener is null at
	 * that moment, because the fragment is detached, neither callback fires.
	 */
	public interface SharePdfListener{
		public void onPdfReady(File file);
		public void onPdfError(String error);
		public void onPdfStart();
	}
	
	/**
	 * Set in onCreate from the activity's Application object. The task reads store details,
	 * formats and print switches through it, so it must be set before doInBackground runs;
	 * otherwise the first app call there throws and ends in the error path.
	 */
	private iReapApplication app;
	/**
	 * Holds the task started by the last accepted sharePdf call. A refused call leaves the running
	 * task in place.
	 */
	private SalesPdfTask task;
	/**
	 * Instance constants for state. These two values are the only ones ever assigned to state in
	 * this class.
	 */
	public final int stateBusy = 0;
	public final int stateIdle = 1;
	private SharePdfListener listener;
	
	/**
	 * Prevents overlapping generations. sharePdf sets it to stateBusy after starting a task, and
	 * onPostExecute sets it back to stateIdle on success and failure alike. Because the fragment
	 * is retained, the value survives an activity recreation while a task is still running.
	 */
	private int state;
	
	/**
	 * True from onPreExecute until onPostExecute and exposed through isRunning. onPreExecute runs
	 * inside execute, so this flag turns true slightly before state becomes stateBusy.
	 */
	private boolean running = false;
	
	/**
	 * Starts idle so the first sharePdf call is accepted. The framework recreates fragments
	 * through a public no-argument constructor, so any setup must stay here or in the lifecycle
	 * methods.
	 */
	public SharePdfFragment(){
		state = stateIdle;
	}
	
	/**
	 * Returns true when it starts a new task and false when one is still in progress. Requests are
	 * not queued, so the caller must retry a refused request itself. All options are captured by
	 * the task now. The sales object is read later on the worker thread, so it should stay
	 * unchanged until onPdfReady or onPdfError arrives.
	 */
	public boolean sharePdf(Sales sales, Context context, User user, String storeLogoPath, boolean isPreview, PayMethod seletedPayMethod, Rectangle preferedPdfTemplate){
		if( state == stateIdle ){
			task = new SalesPdfTask(context, user, storeLogoPath, isPreview, seletedPayMethod, preferedPdfTemplate);
			// execute must be called on the main thread. It runs onPreExecute synchronously, so
			// onPdfStart fires and running turns true before this method returns.
			task.execute(sales);
			// Set after execute. When sharePdf runs on the main thread, onPostExecute is posted to
			// that same thread and cannot run before this line, so the busy mark is never set
			// after the task has already finished.
			state = stateBusy;
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// After a configuration change, the retained fragment is attached to the new activity and
		// this line picks up its listener, so the callbacks of a running task reach the new
		// activity instead of the destroyed one.
		listener = (SharePdfListener) activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this instance, with its task, state and running flag, across activity recreation.
		// A rotation during generation therefore neither starts a second PDF nor loses the pending
		// result.
		setRetainInstance(true);
		
		// Taken from the application rather than the activity, so the reference stays valid when
		// the retained fragment moves to a new activity.
		app = (iReapApplication) getActivity().getApplication();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that a task finishing while no activity is attached skips its callbacks.
		// onPostExecute still resets state to idle in that case, but the file or error is then
		// reported to no one.
		listener = null;
	}
	
	/**
	 * Static fonts shared by every task, all Times Roman. Address and detail text use 10 pt;
	 * labels, body, footer and totals use 12 pt; headings, store and partner names use 14 pt;
	 * titleFont is 16 pt bold.
	 */
	private static final Font titleFont   		= new Font(Font.TIMES_ROMAN , 16, Font.BOLD);
	private static final Font smallFont   		= new Font(Font.TIMES_ROMAN , 10, Font.NORMAL);
	private static final Font bodyFont    		= new Font(Font.TIMES_ROMAN , 12, Font.NORMAL);
	private static final Font headingFont 		= new Font(Font.TIMES_ROMAN , 14, Font.NORMAL);
	private static final Font storeFont   		= new Font(Font.TIMES_ROMAN , 14, Font.NORMAL);
	private static final Font addressFont 		= new Font(Font.TIMES_ROMAN , 10, Font.NORMAL);
	private static final Font partnerFont 		= new Font(Font.TIMES_ROMAN , 14, Font.NORMAL);
	private static final Font partnerDetailFont	= new Font(Font.TIMES_ROMAN , 10, Font.NORMAL);
	private static final Font labelFont   		= new Font(Font.TIMES_ROMAN , 12, Font.NORMAL);
	private static final Font footerFont   		= new Font(Font.TIMES_ROMAN , 12, Font.NORMAL);
	private static final Font totalFont   		= new Font(Font.TIMES_ROMAN , 12, Font.NORMAL);
	
	/**
	 * Inner, non-static class. It reads the fragment's app and listener fields and writes its
	 * state and running fields, so it works only together with the fragment instance that created
	 * it. Its input is one Sales and its result is the written File, or null on failure.
	 */
	private class SalesPdfTask extends AsyncTask<Sales, ProgressMessage, File> {

		/**
		 * Used for the cache directory, localized resource strings and the error toast throughout
		 * the run.
		 */
		private final Context 	context;
		private final User 		user;
		private final String 	logoPath;
		private final boolean 	extraFlag;
		/**
		 * Chooses which payment rows close the totals table. getType is called on it without a
		 * null check, so a null method sends the task to the error path.
		 */
		private final PayMethod payMethod;
		/**
		 * The LETTER initializer is always replaced by the constructor with the
		 * preferedPdfTemplate argument.
		 */
		private Rectangle 		template = PageSize.LETTER;
		/**
		 * Written only on the two failure returns of doInBackground. onPostExecute passes it to
		 * onPdfError when the result is null.
		 */
		private String 			errorMessage;

		public SalesPdfTask(Context context, User user, String storeLogoPath,  boolean isPreview, PayMethod seletedPayMethod, Rectangle preferedPdfTemplate){
			this.context   	= context;
			this.user 		= user;
			this.logoPath  	= storeLogoPath;
			this.extraFlag 	= isPreview;
			this.payMethod 	= seletedPayMethod;
			this.template  	= preferedPdfTemplate;
		}

		@Override
		protected File doInBackground(Sales... params) {
			// Only the first argument is read; sharePdf always passes exactly one sale.
			Sales sales = params[0];
			File pdfFile = null;
			FileOutputStream pdfOut = null;
			try {
				// The document number names both the output file and the PDF title metadata.
				String id = sales.getDocNum();
				
				// Example: document number INV-7 gives <cacheDir>/INV-7.pdf. Printing the same
				// sale again reuses the same path, and the FileOutputStream below truncates the
				// earlier file.
				pdfFile = new File(context.getCacheDir()
						+ File.separator + id + ".pdf");

				// start creating pdf file

				Document document = new Document();
				// set margin
				document.setMargins(24f, 24f, 32f, 32f);
				// set template
				if( template == PageSize.A4 ){
					// This is a reference comparison. Only the PageSize.A4 constant itself is
					// turned to landscape by rotate(). Any other rectangle, including a separate
					// one with A4 dimensions, goes to the else branch and is used as given.
					document.setPageSize(PageSize.A4.rotate());
				}else{
					document.setPageSize(template);
				}

				// The writer and the page handler are attached before document.open(), and all
				// content is added after it. New setup calls belong before a().
				pdfOut = new FileOutputStream(pdfFile);
				PdfWriter pdfWriter = PdfWriter.getInstance(document,	pdfOut);
				// Full compression stores the PDF's internal object structure in compressed
				// streams, which gives a smaller file for sharing.
				pdfWriter.setFullCompression();
				
				// The page event handler built from the context is registered here, so it receives
				// the writer's page events from open onward.
				pdfWriter.setPageEvent(new PageFooterEvent(context));
				
				document.open();

				//set document info
				document.addCreationDate();
				// Author and creator come from the application's logged-in user. The cashier row
				// further down uses the user argument instead, so the two names can differ.
				document.addAuthor(app.getLoggedInUser().getFullName());
				document.addCreator(app.getLoggedInUser().getFullName());
				// Adds a custom metadata entry whose key is a localized resource string and whose
				// value is the store name from the application.
				document.addHeader(context.getResources().getString(R.string.share_pdf_metadata_header), app.getStoreName());
				document.addTitle(id);
				
				//document header
				PdfPTable headerTable = new PdfPTable(2);
				headerTable.setWidthPercentage(100);
				// Logo on the left and the number/date block on the right. Widths 2.8 and 2.2 out
				// of 5 give 56% and 44% of the page width.
				headerTable.setWidths(new float[]{2.8f, 2.2f});
				// These defaults apply to headerDocTable, which is added through the default cell
				// as a nested table, so that block has no border. The logo cell is a PdfPCell and
				// sets its own border.
				headerTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				headerTable.getDefaultCell().setVerticalAlignment(1);
				headerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				
				//document logo cell
				PdfPCell logoCell;
				// A non-empty path whose file exists gets the logo; an empty path or a missing
				// file gets a blank cell. Either way the header row has exactly two cells. The
				// path itself must not be null, because isEmpty is called on it directly.
				if( !logoPath.isEmpty() ){
					File imgFile = new File(logoPath);
					if( imgFile.exists() ){
						Image image = Image.getInstance(logoPath);
						image.scalePercent(80);
						// scaleToFit sets the final size: the image is fitted inside 105 by 55
						// points with its aspect ratio kept. Example: a 420 by 110 image scales by
						// the smaller ratio, min(105/420, 55/110) = 0.25, and becomes 105 by 27.5.
						image.scaleToFit(105f, 55f);
						logoCell = new PdfPCell(image);
						logoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						logoCell.setVerticalAlignment(Element.ALIGN_TOP);
						logoCell.setUseAscender(true);
				    }else{
				    	// A single space keeps the cell non-empty, so the left column keeps its
				    	// width and the row still has two cells.
				    	logoCell = new PdfPCell(new Phrase(" ", labelFont));
				    }
			   	}else{
			   		logoCell = new PdfPCell(new Phrase(" ", labelFont));
			   	}
				// Applied after the branch so that the image cell and both blank fallbacks all
				// lose their border.
				logoCell.setBorder(Rectangle.NO_BORDER);
				headerTable.addCell(logoCell);
				
				//document no cell
				PdfPTable headerDocTable = new PdfPTable(3);
				headerDocTable.setWidthPercentage(100);
				// Label, colon and value columns. Widths 3, 0.5 and 2.5 out of 6 give 50%, about
				// 8% and about 42% of the right header column.
				headerDocTable.setWidths(new float[]{3, 0.5f, 2.5f});
				headerDocTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				headerDocTable.getDefaultCell().setVerticalAlignment(1);
				headerDocTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				
				//documentNo
				PdfPCell headerDocNoCellLabel = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_document_no), labelFont));
				headerDocNoCellLabel.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerDocNoCellLabel.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headerDocNoCellLabel.setPadding(2f);
				headerDocNoCellLabel.setBorder(Rectangle.NO_BORDER);
				// Every cell in this block sets NO_BORDER explicitly, because a PdfPCell added
				// directly does not take the table's default cell settings.
				headerDocTable.addCell(headerDocNoCellLabel);
				
				// A fresh separator cell is built for each row. The date row below reassigns this
				// variable to a new cell rather than adding the same object twice.
				PdfPCell seperatorCellLabel = new PdfPCell(new Phrase(":", labelFont));
				seperatorCellLabel.setHorizontalAlignment(Element.ALIGN_CENTER);
				seperatorCellLabel.setVerticalAlignment(Element.ALIGN_MIDDLE);
				seperatorCellLabel.setPaddingBottom(2f);
				seperatorCellLabel.setPaddingTop(2f);
				seperatorCellLabel.setPaddingRight(1f);
				seperatorCellLabel.setPaddingLeft(1f);
				seperatorCellLabel.setBorder(Rectangle.NO_BORDER);
				headerDocTable.addCell(seperatorCellLabel);
				
				// Shows the same document number that names the file and the PDF title.
				PdfPCell headerDocNoCellValue = new PdfPCell(new Phrase(sales.getDocNum(), labelFont));
				headerDocNoCellValue.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerDocNoCellValue.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headerDocNoCellValue.setPadding(2f);
				headerDocNoCellValue.setBorder(Rectangle.NO_BORDER);
				headerDocTable.addCell(headerDocNoCellValue);
				
				//documentDate
				PdfPCell headerDocDateCellLabel = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_document_date), labelFont));
				headerDocDateCellLabel.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerDocDateCellLabel.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headerDocDateCellLabel.setPadding(2f);
				headerDocDateCellLabel.setBorder(Rectangle.NO_BORDER);
				headerDocTable.addCell(headerDocDateCellLabel);
				
				seperatorCellLabel = new PdfPCell(new Phrase(":", labelFont));
				seperatorCellLabel.setHorizontalAlignment(Element.ALIGN_CENTER);
				seperatorCellLabel.setVerticalAlignment(Element.ALIGN_MIDDLE);
				seperatorCellLabel.setPaddingBottom(2f);
				seperatorCellLabel.setPaddingTop(2f);
				seperatorCellLabel.setPaddingRight(1f);
				seperatorCellLabel.setPaddingLeft(1f);
				seperatorCellLabel.setBorder(Rectangle.NO_BORDER);
				headerDocTable.addCell(seperatorCellLabel);
				
				// Formatted with the application's date format. A null document date would throw
				// inside format and end in the error path.
				PdfPCell headerDocDateCellValue = new PdfPCell(new Phrase(app.getDateFormat().format(sales.getDocDate()), labelFont));
				headerDocDateCellValue.setHorizontalAlignment(Element.ALIGN_LEFT);
				headerDocDateCellValue.setVerticalAlignment(Element.ALIGN_MIDDLE);
				headerDocDateCellValue.setPadding(2f);
				headerDocDateCellValue.setBorder(Rectangle.NO_BORDER);
				headerDocTable.addCell(headerDocDateCellValue);
				
				//finish and add document header table no cell
				headerTable.addCell(headerDocTable);
				
				//add header to pdf
				document.add(headerTable);

				// Two blank paragraphs give a fixed gap between the header and the store and
				// partner block.
				document.add(new Paragraph(" "));
				document.add(new Paragraph(" "));
			
				//docment subheader
				PdfPTable subHeaderTable = new PdfPTable(2);
				subHeaderTable.setWidthPercentage(100);
				// Two equal columns: the store block on the left and the partner block on the
				// right, each taking half the width.
				subHeaderTable.setWidths(new float[] { 2.0f, 2.0f });
				subHeaderTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				subHeaderTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
				subHeaderTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				
				//store cell
				PdfPTable storeTable = new PdfPTable(1);
				storeTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				storeTable.getDefaultCell().setVerticalAlignment(1);
				storeTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				
				// The store name comes from the device's store object, while the address, phone
				// and tax lines below come from separate application getters.
				PdfPCell storeCell = new PdfPCell(new Phrase(app.getDevice().getStore().getName(), storeFont));
				storeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
				storeCell.setVerticalAlignment(Element.ALIGN_TOP);
				storeCell.setPaddingRight(4f);
				storeCell.setPaddingLeft(4f);
				storeCell.setPaddingBottom(2f);
				storeCell.setBorder(Rectangle.NO_BORDER);
				storeTable.addCell(storeCell);

				// The address, its cell and the phone line appear only when this switch is on.
				// Each part is included only when it is neither null nor empty.
				if( app.getPrintStoreAddress() ){
					String storeAddress="";
					if( app.getStoreStreet() != null && !"".equals(app.getStoreStreet()) ){
						storeAddress += app.getStoreStreet();
					}
					if( app.getStoreCity() != null && !"".equals(app.getStoreCity()) ){
						// A comma goes in only when text is already present. Example: empty
						// street, city Alpha, no state, country Beta gives "Alpha, Beta", with no
						// leading comma.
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
					// The address cell is added even when every part was empty, in which case it
					// holds empty text as an extra short line.
					PdfPCell addressCell = new PdfPCell(new Phrase(storeAddress, addressFont));
					addressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					addressCell.setVerticalAlignment(Element.ALIGN_TOP);
					addressCell.setPaddingRight(4f);
					addressCell.setPaddingLeft(4f);
					addressCell.setPaddingBottom(2f);
					addressCell.setBorder(Rectangle.NO_BORDER);
					storeTable.addCell(addressCell);

					//phone
					if( app.getStorePhone() != null && !"".equals(app.getStorePhone()) ){
						// Produces "<phone label> : <number>" using the localized label; the same
						// layout is used for the tax, print date, order and cashier lines.
						String phoneNumber = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), app.getStorePhone());
						PdfPCell phoneCell = new PdfPCell(new Phrase(phoneNumber, addressFont));
						phoneCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						phoneCell.setVerticalAlignment(Element.ALIGN_TOP);
						phoneCell.setPaddingRight(4f);
						phoneCell.setPaddingLeft(4f);
						phoneCell.setPaddingBottom(2f);
						phoneCell.setBorder(Rectangle.NO_BORDER);
						storeTable.addCell(phoneCell);
					}
				}
				
				//tax
				if( app.getPrintStoreTax() && !app.getStoreTax().isEmpty()){
					// The tax line sits outside the address branch, so it can print while the
					// address is switched off. Because of &&, getStoreTax is called only when its
					// print switch is on.
					String storeTax = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_npwp), app.getStoreTax());
					PdfPCell taxCell = new PdfPCell(new Phrase(storeTax, addressFont));
					taxCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					taxCell.setVerticalAlignment(Element.ALIGN_TOP);
					taxCell.setPaddingRight(4f);
					taxCell.setPaddingLeft(4f);
					taxCell.setPaddingBottom(2f);
					taxCell.setBorder(Rectangle.NO_BORDER);
					storeTable.addCell(taxCell);
				}
				
				//finish store table cell
				subHeaderTable.addCell(storeTable);

				// partner cell
				PdfPTable partnerTable = new PdfPTable(1);
				storeTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				storeTable.getDefaultCell().setVerticalAlignment(1);
				storeTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				// Without a partner, no cells go into partnerTable and the right half of the
				// subheader stays empty.
				if( sales.getPartner() != null ){
					PdfPCell partnerCell = new PdfPCell(new Phrase(sales.getPartner().getName(), partnerFont));
					partnerCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					partnerCell.setVerticalAlignment(Element.ALIGN_TOP);
					partnerCell.setPaddingRight(4f);
					partnerCell.setPaddingLeft(4f);
					partnerCell.setPaddingBottom(2f);
					partnerCell.setBorder(Rectangle.NO_BORDER);
					partnerTable.addCell(partnerCell);
					
					// Joins the partner's address parts with the same comma rule as the store
					// address, but in the smaller partnerDetailFont.
					if( app.getPrintCustomerAddress() ){
						Partner p = sales.getPartner();
						String partnerAddress="";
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
						// Added even when all partner address parts are empty, exactly as with the
						// store address.
						PdfPCell addressCell = new PdfPCell(new Phrase(partnerAddress, partnerDetailFont));
						addressCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						addressCell.setVerticalAlignment(Element.ALIGN_TOP);
						addressCell.setPaddingRight(4f);
						addressCell.setPaddingLeft(4f);
						addressCell.setPaddingBottom(2f);
						addressCell.setBorder(Rectangle.NO_BORDER);
						partnerTable.addCell(addressCell);
						
						//phone
						if( p.getPhone() != null && !"".equals(p.getPhone()) ){
							String partnerPhoneNumber = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_phone), p.getPhone());
							PdfPCell partnerPhoneCell = new PdfPCell(new Phrase(partnerPhoneNumber, partnerDetailFont));
							partnerPhoneCell.setHorizontalAlignment(Element.ALIGN_LEFT);
							partnerPhoneCell.setVerticalAlignment(Element.ALIGN_TOP);
							partnerPhoneCell.setPaddingRight(4f);
							partnerPhoneCell.setPaddingLeft(4f);
							partnerPhoneCell.setPaddingBottom(2f);
							partnerPhoneCell.setBorder(Rectangle.NO_BORDER);
							partnerTable.addCell(partnerPhoneCell);
						}
					}
				}
				
				//finish partner table cell
				subHeaderTable.addCell(partnerTable);
				
				//add subheader to pdf
				document.add(subHeaderTable);

				//blank
				document.add(new Paragraph(" "));
				
				//print date
				if( app.getMultiTeamEnabled() ){
					// Printed only when multi-team mode is enabled.
					PdfPTable printDateTable = new PdfPTable(1);
					printDateTable.setWidthPercentage(100);
					printDateTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					printDateTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
					printDateTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
					
					// The timestamp is the moment of generation (new Date()) in the application's
					// date-time format, not the sale's document date.
					String printDate = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_print_date), app.getDateTimeFormat().format(new Date()));
					PdfPCell prinDateCell = new PdfPCell(new Phrase(printDate, footerFont));
					prinDateCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					prinDateCell.setVerticalAlignment(Element.ALIGN_TOP);
					prinDateCell.setPadding(4f);
					prinDateCell.setBorder(Rectangle.NO_BORDER);
					printDateTable.addCell(prinDateCell);
					document.add(printDateTable);
				}
				
				//hold no
				if( sales.getHoldNo() != null && !sales.getHoldNo().isEmpty() ){
					// Printed only for a non-null, non-empty hold number. The null test must stay
					// first, because && stops before isEmpty when it fails.
					PdfPTable orderNoTable = new PdfPTable(1);
					orderNoTable.setWidthPercentage(100);
					orderNoTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					orderNoTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
					orderNoTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
					
					// The hold number is shown under the localized order-number label.
					String orderNo = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_body_order_no), sales.getHoldNo());
					PdfPCell orderNoCell = new PdfPCell(new Phrase(orderNo, footerFont));
					orderNoCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					orderNoCell.setVerticalAlignment(Element.ALIGN_TOP);
					orderNoCell.setPadding(4f);
					orderNoCell.setBorder(Rectangle.NO_BORDER);
					orderNoTable.addCell(orderNoCell);
					document.add(orderNoTable);
				}
				
				//cashier
				if( app.getPrintUserLogin() ){
					// The cashier line needs both the print switch and a non-null user argument.
					// When either is missing, no row or table is added.
					if( user != null ){
						PdfPTable cashierTable = new PdfPTable(1);
						cashierTable.setWidthPercentage(100);
						cashierTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
						cashierTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
						cashierTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
						
						String cashierLabel = String.format("%s : %s", context.getResources().getString(R.string.share_pdf_cashier), user.getFullName());
						PdfPCell cashierCell = new PdfPCell(new Phrase(cashierLabel, footerFont));
						cashierCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						cashierCell.setVerticalAlignment(Element.ALIGN_TOP);
						cashierCell.setPadding(4f);
						cashierCell.setBorder(Rectangle.NO_BORDER);
						cashierTable.addCell(cashierCell);
						document.add(cashierTable);
					}
				}
				
				//blank
				document.add(new Paragraph(" "));
				
				//document body
				PdfPTable lineTable = new PdfPTable(5);
				lineTable.setWidthPercentage(100);
				// Item, quantity, price, discount and subtotal columns. Widths 4:1:2:2:2 out of 11
				// give about 36%, 9%, 18%, 18% and 18%.
				lineTable.setWidths(new float[]{4, 1, 2, 2, 2});
				// Marks the first row as a header row that iText repeats at the top of each page
				// the table spans, so long receipts keep their column titles.
				lineTable.setHeaderRows(1);
				lineTable.getDefaultCell().setVerticalAlignment(1);
				lineTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);

				// Header and value cells in this table keep the default PdfPCell border, unlike
				// the rest of the page, so the item table is drawn as a grid.
				PdfPCell itemHeaderCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_item), headingFont));
				itemHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				itemHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				itemHeaderCell.setPaddingLeft(4f);
				itemHeaderCell.setPaddingRight(4f);
				itemHeaderCell.setPaddingTop(2f);
				itemHeaderCell.setPaddingBottom(2f);
				lineTable.addCell(itemHeaderCell);
				
				PdfPCell qtyHeaderCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_qty), headingFont));
				qtyHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				qtyHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				qtyHeaderCell.setPaddingLeft(4f);
				qtyHeaderCell.setPaddingRight(4f);
				qtyHeaderCell.setPaddingTop(2f);
				qtyHeaderCell.setPaddingBottom(2f);
				lineTable.addCell(qtyHeaderCell);
				
				PdfPCell priceHeaderCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_price), headingFont));
				priceHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				priceHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				priceHeaderCell.setPaddingLeft(4f);
				priceHeaderCell.setPaddingRight(4f);
				priceHeaderCell.setPaddingTop(2f);
				priceHeaderCell.setPaddingBottom(2f);
				lineTable.addCell(priceHeaderCell);
				
				PdfPCell discHeaderCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_disc), headingFont));
				discHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				discHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				discHeaderCell.setPaddingLeft(4f);
				discHeaderCell.setPaddingRight(4f);
				discHeaderCell.setPaddingTop(2f);
				discHeaderCell.setPaddingBottom(2f);
				lineTable.addCell(discHeaderCell);
				
				PdfPCell subTotalHeaderCell = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_sub_total), headingFont));
				subTotalHeaderCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				subTotalHeaderCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				subTotalHeaderCell.setPaddingLeft(4f);
				subTotalHeaderCell.setPaddingRight(4f);
				subTotalHeaderCell.setPaddingTop(2f);
				subTotalHeaderCell.setPaddingBottom(2f);
				lineTable.addCell(subTotalHeaderCell);
				
				// The header row is handed to the document on its own before any line, followed by
				// lineTable.flushContent(), the same pattern the loop repeats every 20 lines.
				lineTable.setComplete(false);
				document.add(lineTable);
				// flushContent removes the rows already written, so the next add does not write
				// them a second time; the header row is kept for later pages.
				lineTable.flushContent();

				Color line2Color = new Color(238,238,238);
				
				// Running sum of each line's getNetAmountBeforeDiscountTotal, printed later as the
				// footer subtotal instead of any total stored on the sale. Example: lines of 12000
				// and 8500 give 20500.
				double itemSubTotal = 0;
				
				int flag1 = 0;
				// Zero-based line index. It drives the hand-off every 20 lines and is incremented
				// only after the check.
				int loop = 0;
				for( Sales.Line line: sales.getLines() ){
					// flag1 starts at 0, so the first line uses Color.WHITE and every second line uses
					// (238,238,238). flag1 flips at the end of each iteration.
					line2Color = flag1 == 1? new Color(238,238,238) : Color.WHITE;

					// One-column nested table that stacks the optional bold item code above the
					// item name, so both share the first column of the line row.
					PdfPTable lineBodyTable = new PdfPTable(1);
					lineBodyTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					lineBodyTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
					lineBodyTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
					
					//itemcode
					if( app.getPrintItemCode() ){
						// A new bold 12 pt font is created for every line when item codes are
						// printed, rather than using one of the shared fonts.
						PdfPCell itemCodeCell = new PdfPCell(
								new Phrase(line.getArticle().getItemCode(), new Font(Font.TIMES_ROMAN , 12, Font.BOLD)));
						itemCodeCell.setHorizontalAlignment(Element.ALIGN_LEFT);
						itemCodeCell.setVerticalAlignment(Element.ALIGN_TOP);
						itemCodeCell.setPaddingLeft(4f);
						itemCodeCell.setPaddingRight(4f);
						itemCodeCell.setPaddingTop(2f);
						itemCodeCell.setBackgroundColor(line2Color);
						itemCodeCell.setBorder(Rectangle.NO_BORDER);
						lineBodyTable.addCell(itemCodeCell);
					}
					
					//itemname
					String itemName = line.getArticle().getDescription();
					// Team names are appended on new lines inside the same cell. Example:
					// description Coffee with both team members set prints Coffee, then "Team 1 :
					// <name>", then "Team 2 : <name>". The Team labels are fixed text, not
					// resource strings.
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
						// The note comes after any team lines and is prefixed with "*) ". It needs
						// the print-note switch and a non-empty note.
						itemName = itemName.concat("\n").concat("*) ").concat(line.getNote());
					}
					
					PdfPCell prodNameCell = new PdfPCell(new Phrase(itemName, bodyFont));
					prodNameCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					prodNameCell.setVerticalAlignment(Element.ALIGN_TOP);
					prodNameCell.setPaddingLeft(4f);
					prodNameCell.setPaddingRight(4f);
					// setPaddingTop(2f) goes only on the top cell of lineBodyTable: the item code cell when
					// it is printed, otherwise this one.
					if( !app.getPrintItemCode() ){
						prodNameCell.setPaddingTop(2f);
					}
					prodNameCell.setPaddingBottom(2f);
					// Every cell of a line gets the same background colour, so the stripe covers
					// the whole row, including the nested item table.
					prodNameCell.setBackgroundColor(line2Color);
					prodNameCell.setBorder(Rectangle.NO_BORDER);
					lineBodyTable.addCell(prodNameCell);
					
					// The nested table goes in through lineTable's default cell, so its border and
					// alignment come from that cell, not from the cells inside it.
					lineTable.addCell(lineBodyTable);
					
					//qty
					PdfPCell qtyCell = new PdfPCell(new Phrase(app.getQuantityFormat().format(line.getQuantity()), bodyFont));
					qtyCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					qtyCell.setVerticalAlignment(Element.ALIGN_TOP);
					qtyCell.setPaddingLeft(4f);
					qtyCell.setPaddingRight(4f);
					qtyCell.setPaddingTop(2f);
					qtyCell.setPaddingBottom(2f);
					qtyCell.setBackgroundColor(line2Color);
					lineTable.addCell(qtyCell);
					
					//price
					PdfPCell priceCell = new PdfPCell(new Phrase(app.getAmountFormat().format(line.getPrice()), bodyFont));
					priceCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					priceCell.setVerticalAlignment(Element.ALIGN_TOP);
					priceCell.setPaddingLeft(4f);
					priceCell.setPaddingRight(4f);
					priceCell.setPaddingTop(2f);
					priceCell.setPaddingBottom(2f);
					priceCell.setBackgroundColor(line2Color);
					lineTable.addCell(priceCell);
					
					//disc
					PdfPCell discCell = new PdfPCell(new Phrase(app.getAmountFormat().format(line.getDiscount()), bodyFont));
					discCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					discCell.setVerticalAlignment(Element.ALIGN_TOP);
					discCell.setPaddingLeft(4f);
					discCell.setPaddingRight(4f);
					discCell.setPaddingTop(2f);
					discCell.setPaddingBottom(2f);
					discCell.setBackgroundColor(line2Color);
					lineTable.addCell(discCell);
					
					//subtotal
					PdfPCell subTotalCell = new PdfPCell(new Phrase(app.getAmountFormat().format(line.getNetAmountBeforeDiscountTotal()), bodyFont));
					subTotalCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					subTotalCell.setVerticalAlignment(Element.ALIGN_TOP);
					subTotalCell.setPaddingLeft(4f);
					subTotalCell.setPaddingRight(4f);
					subTotalCell.setPaddingTop(2f);
					subTotalCell.setPaddingBottom(2f);
					subTotalCell.setBackgroundColor(line2Color);
					lineTable.addCell(subTotalCell);
					
					// Accumulated after the cells are built. Any change to the subtotal column
					// must be mirrored here, or the footer subtotal will stop matching the sum of
					// the column.
					itemSubTotal += line.getNetAmountBeforeDiscountTotal();

					// loop % 20 == 0 is already true for the first line, so rows go to document.add
					// after the 1st, 21st, 41st and later lines. With 45 lines that is three
					// hand-offs inside the loop, and lines 42 to 45 go out in the final call after
					// it. Each hand-off uses setComplete(false) and is followed by lineTable.flushContent().
					if( loop % 20 == 0 ){
						lineTable.setComplete(false);
						document.add(lineTable);
						lineTable.flushContent();
					}

					// Incremented after the flush check, so the check sees 0 for the first line.
					loop++;
					flag1 = (flag1 ^ 1); // alternate the row color
				}

				// Only this last hand-off passes true to setComplete. With no sales lines, nothing has been
				// added since the header hand-off above.
				lineTable.setComplete(true);
				document.add(lineTable);

				// The blank paragraph separates the line table from the totals.
				document.add(new Paragraph(" "));// document footer
				PdfPTable footerTable = new PdfPTable(4);
				footerTable.setWidthPercentage(100);
				// Four columns: an empty spacer, the label, ":" and the value. Widths 5:3:1:2 out
				// of 11 put the label at about 45% of the width and give the value the last 18%.
				// Each row below adds exactly four cells in that order; a different count would
				// shift every later row into the wrong columns.
				footerTable.setWidths(new float[]{5,3,1,2});
				footerTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
				footerTable.getDefaultCell().setVerticalAlignment(Element.ALIGN_TOP);
				footerTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_LEFT);
				
				//subtotal
				if( !(Math.abs(sales.getGrossAmount() - sales.getNetAmount()) < 0.0001) || 
						!(Math.abs(sales.getTax()) < 0.0001) ){
					
					// The subtotal row appears when gross and net amounts differ by at least
					// 0.0001, or when tax is non-zero. Example: gross 100000 and net 90000 show
					// it; equal amounts with zero tax hide it. The 0.0001 tolerance treats
					// floating-point residue as zero, and the same test guards the other optional
					// rows.
					PdfPCell footerFill0 = new PdfPCell(new Phrase("", totalFont));
					footerFill0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill0);
					
					PdfPCell footerFillKey0 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_sub_total_footer), totalFont));
					footerFillKey0.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey0.setPaddingTop(1f);
					footerFillKey0.setPaddingBottom(1f);
					footerFillKey0.setPaddingLeft(4f);
					footerFillKey0.setPaddingRight(4f);
					footerFillKey0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey0);
					
					PdfPCell footerFillSep0 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep0.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep0.setPadding(1f);
					footerFillSep0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep0);
					
					// The value is the itemSubTotal summed in the line loop, not a total read from
					// the sale.
					PdfPCell footerFillValue0 = new PdfPCell(new Phrase(app.getAmountFormat().format(itemSubTotal), totalFont));
					footerFillValue0.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue0.setPaddingTop(1f);
					footerFillValue0.setPaddingBottom(1f);
					footerFillValue0.setPaddingLeft(4f);
					footerFillValue0.setPaddingRight(4f);
					footerFillValue0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue0);
				}
					
				//disc
				if( !(Math.abs(sales.getDiscTotal()) < 0.0001) ){
					
					// Printed when the sale's discount total is non-zero. It appears in
					// parentheses with a minus sign, e.g. 5000 becomes "( - 5000)" with the digits
					// as the amount format writes them.
					PdfPCell footerFill00 = new PdfPCell(new Phrase("", totalFont));
					footerFill00.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill00);
					
					PdfPCell footerFillKey00 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_documet_discount), totalFont));
					footerFillKey00.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey00.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey00.setPaddingTop(1f);
					footerFillKey00.setPaddingBottom(1f);
					footerFillKey00.setPaddingLeft(4f);
					footerFillKey00.setPaddingRight(4f);
					footerFillKey00.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey00);
					
					PdfPCell footerFillSep00 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep00.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep00.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep00.setPadding(1f);
					footerFillSep00.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep00);
					
					PdfPCell footerFillValue00 = new PdfPCell(new Phrase(String.format("( - %s)", app.getAmountFormat().format(sales.getDiscTotal())), totalFont));
					footerFillValue00.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue00.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue00.setPaddingTop(1f);
					footerFillValue00.setPaddingBottom(1f);
					footerFillValue00.setPaddingLeft(4f);
					footerFillValue00.setPaddingRight(4f);
					footerFillValue00.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue00);
				}
					
				//redeem amount
				if( !(Math.abs(sales.getDiscountAmountPoint()) < 0.0001) ){
					
					// Redeem row for getDiscountAmountPoint. It is formatted in parentheses with a
					// minus sign, like the discount row, and hidden when zero within the
					// tolerance.
					PdfPCell footerFill6 = new PdfPCell(new Phrase("", totalFont));
					footerFill6.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill6);
					
					PdfPCell footerFillKey6 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_redeem_amount), totalFont));
					footerFillKey6.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey6.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey6.setPaddingTop(1f);
					footerFillKey6.setPaddingBottom(1f);
					footerFillKey6.setPaddingLeft(4f);
					footerFillKey6.setPaddingRight(4f);
					footerFillKey6.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey6);
					
					PdfPCell footerFillSep6 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep6.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep6.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep6.setPadding(1f);
					footerFillSep6.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep6);
					
					PdfPCell footerFillValue6 = new PdfPCell(new Phrase(String.format("( - %s)", app.getAmountFormat().format(sales.getDiscountAmountPoint())), totalFont));
					footerFillValue6.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue6.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue6.setPaddingTop(1f);
					footerFillValue6.setPaddingBottom(1f);
					footerFillValue6.setPaddingLeft(4f);
					footerFillValue6.setPaddingRight(4f);
					footerFillValue6.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue6);
				}
					
				//service charge
				if( !(Math.abs(sales.getServiceCharge()) < 0.0001) ){
					
					// The service charge label is the store's own text from getServiceChargeText,
					// not a resource string, so it follows the store configuration.
					PdfPCell footerFill7 = new PdfPCell(new Phrase("", totalFont));
					footerFill7.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill7);
					
					PdfPCell footerFillKey7 = new PdfPCell(new Phrase(app.getDeviceStore().getServiceChargeText(), totalFont));
					footerFillKey7.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey7.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey7.setPaddingTop(1f);
					footerFillKey7.setPaddingBottom(1f);
					footerFillKey7.setPaddingLeft(4f);
					footerFillKey7.setPaddingRight(4f);
					footerFillKey7.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey7);
					
					PdfPCell footerFillSep7 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep7.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep7.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep7.setPadding(1f);
					footerFillSep7.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep7);
					
					PdfPCell footerFillValue7 = new PdfPCell(new Phrase(app.getAmountFormat().format(sales.getServiceCharge()), totalFont));
					footerFillValue7.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue7.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue7.setPaddingTop(1f);
					footerFillValue7.setPaddingBottom(1f);
					footerFillValue7.setPaddingLeft(4f);
					footerFillValue7.setPaddingRight(4f);
					footerFillValue7.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue7);
				}
					
				//tax
				if( !(Math.abs( (sales.getTax() + sales.getServiceChargeTax() ) ) < 0.0001) ){
					
					// Tax and service charge tax are summed into one row. Example: 10000 plus 500
					// prints 10500. The row is hidden only when the sum is zero within the
					// tolerance.
					PdfPCell footerFill2 = new PdfPCell(new Phrase("", totalFont));
					footerFill2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill2);
					
					PdfPCell footerFillKey2 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_tax), totalFont));
					footerFillKey2.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey2.setPaddingTop(1f);
					footerFillKey2.setPaddingBottom(1f);
					footerFillKey2.setPaddingLeft(4f);
					footerFillKey2.setPaddingRight(4f);
					footerFillKey2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey2);
					
					PdfPCell footerFillSep2 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep2.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep2.setPadding(1f);
					footerFillSep2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep2);
					
					PdfPCell footerFillValue2 = new PdfPCell(new Phrase(app.getAmountFormat().format( (sales.getTax() + sales.getServiceChargeTax()) ), totalFont));
					footerFillValue2.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue2.setPaddingTop(1f);
					footerFillValue2.setPaddingBottom(1f);
					footerFillValue2.setPaddingLeft(4f);
					footerFillValue2.setPaddingRight(4f);
					footerFillValue2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue2);
				}
				
				//total amount
				PdfPCell footerFill3 = new PdfPCell(new Phrase("", totalFont));
				footerFill3.setBorder(Rectangle.NO_BORDER);
				footerTable.addCell(footerFill3);
				
				PdfPCell footerFillKey3 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_total_amount), totalFont));
				footerFillKey3.setHorizontalAlignment(Element.ALIGN_LEFT);
				footerFillKey3.setVerticalAlignment(Element.ALIGN_TOP);
				footerFillKey3.setPaddingTop(1f);
				footerFillKey3.setPaddingBottom(1f);
				footerFillKey3.setPaddingLeft(4f);
				footerFillKey3.setPaddingRight(4f);
				footerFillKey3.setBorder(Rectangle.NO_BORDER);
				footerTable.addCell(footerFillKey3);
				
				PdfPCell footerFillSep3 = new PdfPCell(new Phrase(":", totalFont));
				footerFillSep3.setHorizontalAlignment(Element.ALIGN_CENTER);
				footerFillSep3.setVerticalAlignment(Element.ALIGN_TOP);
				footerFillSep3.setPadding(1f);
				footerFillSep3.setBorder(Rectangle.NO_BORDER);
				footerTable.addCell(footerFillSep3);
				
				PdfPCell footerFillValue3 = new PdfPCell(new Phrase(app.getAmountFormat().format(sales.getTotalAmount()), totalFont));
				footerFillValue3.setHorizontalAlignment(Element.ALIGN_RIGHT);
				footerFillValue3.setVerticalAlignment(Element.ALIGN_TOP);
				footerFillValue3.setPaddingTop(1f);
				footerFillValue3.setPaddingBottom(1f);
				footerFillValue3.setPaddingLeft(4f);
				footerFillValue3.setPaddingRight(4f);
				footerFillValue3.setBorder(Rectangle.NO_BORDER);
				footerTable.addCell(footerFillValue3);
				
				// Read once for every payment branch. Each of the five branches below reads from
				// it, so a null payment ends in the error path for any of those types.
				Payment payment = sales.getPayment();
				
				//paid amount
				if( "T".equals(payMethod.getType()) ){//BAYAR - TUNAI
					
					// Type "T" prints the paid amount, then a change row only when the change is
					// non-zero.
					PdfPCell footerFill4 = new PdfPCell(new Phrase("", totalFont));
					footerFill4.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill4);
					
					PdfPCell footerFillKey4 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_cash), totalFont));
					footerFillKey4.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey4.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey4.setPaddingTop(1f);
					footerFillKey4.setPaddingBottom(1f);
					footerFillKey4.setPaddingLeft(4f);
					footerFillKey4.setPaddingRight(4f);
					footerFillKey4.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey4);
					
					PdfPCell footerFillSep4 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep4.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep4.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep4.setPadding(1f);
					footerFillSep4.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep4);
					
					PdfPCell footerFillValue4 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue4.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue4.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue4.setPaddingTop(1f);
					footerFillValue4.setPaddingBottom(1f);
					footerFillValue4.setPaddingLeft(4f);
					footerFillValue4.setPaddingRight(4f);
					footerFillValue4.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue4);
					
					//change amount
					if( !(Math.abs(payment.getChanges()) < 0.0001) ){
						
						// Skipped when the change is zero within 0.0001, so an exact payment shows
						// only the paid row.
						PdfPCell footerFill5 = new PdfPCell(new Phrase("", totalFont));
						footerFill5.setBorder(Rectangle.NO_BORDER);
						footerTable.addCell(footerFill5);
						
						PdfPCell footerFillKey5 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_change), totalFont));
						footerFillKey5.setHorizontalAlignment(Element.ALIGN_LEFT);
						footerFillKey5.setVerticalAlignment(Element.ALIGN_TOP);
						footerFillKey5.setPaddingTop(1f);
						footerFillKey5.setPaddingBottom(1f);
						footerFillKey5.setPaddingLeft(4f);
						footerFillKey5.setPaddingRight(4f);
						footerFillKey5.setBorder(Rectangle.NO_BORDER);
						footerTable.addCell(footerFillKey5);
						
						PdfPCell footerFillSep5 = new PdfPCell(new Phrase(":", totalFont));
						footerFillSep5.setHorizontalAlignment(Element.ALIGN_CENTER);
						footerFillSep5.setVerticalAlignment(Element.ALIGN_TOP);
						footerFillSep5.setPadding(1f);
						footerFillSep5.setBorder(Rectangle.NO_BORDER);
						footerTable.addCell(footerFillSep5);
						
						PdfPCell footerFillValue5 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getChanges()), totalFont));
						footerFillValue5.setHorizontalAlignment(Element.ALIGN_RIGHT);
						footerFillValue5.setVerticalAlignment(Element.ALIGN_TOP);
						footerFillValue5.setPaddingTop(1f);
						footerFillValue5.setPaddingBottom(1f);
						footerFillValue5.setPaddingLeft(4f);
						footerFillValue5.setPaddingRight(4f);
						footerFillValue5.setBorder(Rectangle.NO_BORDER);
						footerTable.addCell(footerFillValue5);
					}

				}else if( "C".equals(payMethod.getType()) ){//BAYAR - KARTU KREDIT/DEBIT
					
					// Type "C" prints three rows: the paid amount, the card holder name and the
					// shortened card number.
					PdfPCell footerFill0 = new PdfPCell(new Phrase("", bodyFont));
					footerFill0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill0);
					
					PdfPCell footerFillKey0 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_card), totalFont));
					footerFillKey0.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey0.setPaddingTop(1f);
					footerFillKey0.setPaddingBottom(1f);
					footerFillKey0.setPaddingLeft(4f);
					footerFillKey0.setPaddingRight(4f);
					footerFillKey0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey0);
					
					PdfPCell footerFillSep0 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep0.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep0.setPadding(1f);
					footerFillSep0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep0);
					
					PdfPCell footerFillValue0 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue0.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue0.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue0.setPaddingTop(1f);
					footerFillValue0.setPaddingBottom(1f);
					footerFillValue0.setPaddingLeft(4f);
					footerFillValue0.setPaddingRight(4f);
					footerFillValue0.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue0);
					
					//card holder name
					PdfPCell footerFill1 = new PdfPCell(new Phrase("", totalFont));
					footerFill1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill1);
					
					PdfPCell footerFillKey1 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_card_holder), totalFont));
					footerFillKey1.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey1.setPaddingTop(1f);
					footerFillKey1.setPaddingBottom(1f);
					footerFillKey1.setPaddingLeft(4f);
					footerFillKey1.setPaddingRight(4f);
					footerFillKey1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey1);
					
					PdfPCell footerFillSep1 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep1.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep1.setPadding(1f);
					footerFillSep1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep1);
					
					PdfPCell footerFillValue1 = new PdfPCell(new Phrase(payment.getCardname(), totalFont));
					footerFillValue1.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue1.setPaddingTop(1f);
					footerFillValue1.setPaddingBottom(1f);
					footerFillValue1.setPaddingLeft(4f);
					footerFillValue1.setPaddingRight(4f);
					footerFillValue1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue1);
					
					//card no
					int maxLength = payment.getCardno().length() < 4 ? payment.getCardno().length() : 4;
					String cardNumber = payment.getCardno().substring(0, maxLength);
					cardNumber = cardNumber + "-xxxx-xxxx-xxxx";
					
					PdfPCell footerFill2 = new PdfPCell(new Phrase("", totalFont));
					footerFill2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill2);
					
					PdfPCell footerFillKey2 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_card_no), totalFont));
					footerFillKey2.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey2.setPaddingTop(1f);
					footerFillKey2.setPaddingBottom(1f);
					footerFillKey2.setPaddingLeft(4f);
					footerFillKey2.setPaddingRight(4f);
					footerFillKey2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey2);
					
					PdfPCell footerFillSep2 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep2.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep2.setPadding(1f);
					footerFillSep2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep2);
					
					PdfPCell footerFillValue2 = new PdfPCell(new Phrase(cardNumber, totalFont));
					footerFillValue2.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue2.setPaddingTop(1f);
					footerFillValue2.setPaddingBottom(1f);
					footerFillValue2.setPaddingLeft(4f);
					footerFillValue2.setPaddingRight(4f);
					footerFillValue2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue2);

				}else if( "E".equals(payMethod.getType()) ){//BAYAR - E-MONEY
					
					// Type "E" prints two rows: the payment method's name and the paid amount.
					PdfPCell footerFill41 = new PdfPCell(new Phrase("", totalFont));
					footerFill41.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill41);
					
					PdfPCell footerFillKey41 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey41.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey41.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey41.setPaddingTop(1f);
					footerFillKey41.setPaddingBottom(1f);
					footerFillKey41.setPaddingLeft(4f);
					footerFillKey41.setPaddingRight(4f);
					footerFillKey41.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey41);
					
					PdfPCell footerFillSep41 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep41.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep41.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep41.setPadding(1f);
					footerFillSep41.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep41);
					
					PdfPCell footerFillValue41 = new PdfPCell(new Phrase(payMethod.getName(), totalFont));
					footerFillValue41.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue41.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue41.setPaddingTop(1f);
					footerFillValue41.setPaddingBottom(1f);
					footerFillValue41.setPaddingLeft(4f);
					footerFillValue41.setPaddingRight(4f);
					footerFillValue41.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue41);

					PdfPCell footerFill42 = new PdfPCell(new Phrase("", totalFont));
					footerFill42.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill42);
					
					PdfPCell footerFillKey42 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_e_money), totalFont));
					footerFillKey42.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey42.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey42.setPaddingTop(1f);
					footerFillKey42.setPaddingBottom(1f);
					footerFillKey42.setPaddingLeft(4f);
					footerFillKey42.setPaddingRight(4f);
					footerFillKey42.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey42);
					
					PdfPCell footerFillSep42 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep42.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep42.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep42.setPadding(1f);
					footerFillSep42.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep42);
					
					PdfPCell footerFillValue42 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue42.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue42.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue42.setPaddingTop(1f);
					footerFillValue42.setPaddingBottom(1f);
					footerFillValue42.setPaddingLeft(4f);
					footerFillValue42.setPaddingRight(4f);
					footerFillValue42.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue42);

				}else if( "CR".equals(payMethod.getType()) ){//BAYAR - KREDIT/CN
					
					// Type "CR" prints three rows: the due date in the application's date format,
					// the method name and the paid amount. A null due date would throw inside
					// format.
					PdfPCell footerFill01 = new PdfPCell(new Phrase("", totalFont));
					footerFill01.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill01);
					
					PdfPCell footerFillKey01 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_due_date), totalFont));
					footerFillKey01.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey01.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey01.setPaddingTop(1f);
					footerFillKey01.setPaddingBottom(1f);
					footerFillKey01.setPaddingLeft(4f);
					footerFillKey01.setPaddingRight(4f);
					footerFillKey01.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey01);
					
					PdfPCell footerFillSep01 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep01.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep01.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep01.setPadding(1f);
					footerFillSep01.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep01);
					
					PdfPCell footerFillValue01 = new PdfPCell(new Phrase(app.getDateFormat().format(payment.getDueDate()), totalFont));
					footerFillValue01.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue01.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue01.setPaddingTop(1f);
					footerFillValue01.setPaddingBottom(1f);
					footerFillValue01.setPaddingLeft(4f);
					footerFillValue01.setPaddingRight(4f);
					footerFillValue01.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue01);

					PdfPCell footerFill21 = new PdfPCell(new Phrase("", totalFont));
					footerFill21.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill21);
					
					PdfPCell footerFillKey21 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey21.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey21.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey21.setPaddingTop(1f);
					footerFillKey21.setPaddingBottom(1f);
					footerFillKey21.setPaddingLeft(4f);
					footerFillKey21.setPaddingRight(4f);
					footerFillKey21.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey21);
					
					PdfPCell footerFillSep21 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep21.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep21.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep21.setPadding(1f);
					footerFillSep21.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep21);
					
					PdfPCell footerFillValue21 = new PdfPCell(new Phrase(payMethod.getName(), totalFont));
					footerFillValue21.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue21.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue21.setPaddingTop(1f);
					footerFillValue21.setPaddingBottom(1f);
					footerFillValue21.setPaddingLeft(4f);
					footerFillValue21.setPaddingRight(4f);
					footerFillValue21.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue21);

					PdfPCell footerFill22 = new PdfPCell(new Phrase("", totalFont));
					footerFill22.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill22);
					
					PdfPCell footerFillKey22 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_credit), totalFont));
					footerFillKey22.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey22.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey22.setPaddingTop(1f);
					footerFillKey22.setPaddingBottom(1f);
					footerFillKey22.setPaddingLeft(4f);
					footerFillKey22.setPaddingRight(4f);
					footerFillKey22.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey22);
					
					PdfPCell footerFillSep22 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep22.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep22.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep22.setPadding(1f);
					footerFillSep22.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep22);
					
					PdfPCell footerFillValue22 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue22.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue22.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue22.setPaddingTop(1f);
					footerFillValue22.setPaddingBottom(1f);
					footerFillValue22.setPaddingLeft(4f);
					footerFillValue22.setPaddingRight(4f);
					footerFillValue22.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue22);

				}else if( "Q".equals(payMethod.getType()) ){ //BAYAR - QRIS
					// Type "Q" prints two rows: the method's name and the paid amount.
					PdfPCell footerFill1 = new PdfPCell(new Phrase("", totalFont));
					footerFill1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill1);
					
					PdfPCell footerFillKey1 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_name), totalFont));
					footerFillKey1.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey1.setPaddingTop(1f);
					footerFillKey1.setPaddingBottom(1f);
					footerFillKey1.setPaddingLeft(4f);
					footerFillKey1.setPaddingRight(4f);
					footerFillKey1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey1);
					
					PdfPCell footerFillSep1 = new PdfPCell(new Phrase(":", headingFont));
					footerFillSep1.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep1.setPadding(1f);
					footerFillSep1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep1);
					
					PdfPCell footerFillValue1 = new PdfPCell(new Phrase(payMethod.getName(), totalFont));
					footerFillValue1.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue1.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue1.setPaddingTop(1f);
					footerFillValue1.setPaddingBottom(1f);
					footerFillValue1.setPaddingLeft(4f);
					footerFillValue1.setPaddingRight(4f);
					footerFillValue1.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue1);
					
					PdfPCell footerFill2 = new PdfPCell(new Phrase("", totalFont));
					footerFill2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFill2);
					
					PdfPCell footerFillKey2 = new PdfPCell(new Phrase(context.getResources().getString(R.string.share_pdf_body_payment_qris), totalFont));
					footerFillKey2.setHorizontalAlignment(Element.ALIGN_LEFT);
					footerFillKey2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillKey2.setPaddingTop(1f);
					footerFillKey2.setPaddingBottom(1f);
					footerFillKey2.setPaddingLeft(4f);
					footerFillKey2.setPaddingRight(4f);
					footerFillKey2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillKey2);
					
					PdfPCell footerFillSep2 = new PdfPCell(new Phrase(":", totalFont));
					footerFillSep2.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerFillSep2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillSep2.setPadding(1f);
					footerFillSep2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillSep2);
					
					PdfPCell footerFillValue2 = new PdfPCell(new Phrase(app.getAmountFormat().format(payment.getPaid()), totalFont));
					footerFillValue2.setHorizontalAlignment(Element.ALIGN_RIGHT);
					footerFillValue2.setVerticalAlignment(Element.ALIGN_TOP);
					footerFillValue2.setPaddingTop(1f);
					footerFillValue2.setPaddingBottom(1f);
					footerFillValue2.setPaddingLeft(4f);
					footerFillValue2.setPaddingRight(4f);
					footerFillValue2.setBorder(Rectangle.NO_BORDER);
					footerTable.addCell(footerFillValue2);
				}
				// For a payment type other than these five, only the totals rows above reach the
				// document.
				document.add(footerTable);
				
				//earning points
				if (sales.getEarningPoint() != 0) {
					// The text is the label, a colon, two spaces and the number. Example: 15
					// points give "<label>:  15". The label is read through the application's
					// resources rather than the task's context.
					String earningPoin = app.getResources().getString(R.string.text_receipt_earn_poin) + ": ";
					earningPoin += " " + String.valueOf(sales.getEarningPoint());
					
					PdfPTable poinTable = new PdfPTable(1);
					poinTable.setWidthPercentage(100);
					poinTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					poinTable.getDefaultCell().setVerticalAlignment(1);
					poinTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
					
					PdfPCell poinCell = new PdfPCell(new Phrase(earningPoin, footerFont));
					poinCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					poinCell.setVerticalAlignment(Element.ALIGN_TOP);
					poinCell.setPaddingTop(1f);
					poinCell.setPaddingBottom(1f);
					poinCell.setPaddingLeft(4f);
					poinCell.setPaddingRight(4f);
					poinCell.setBorder(Rectangle.NO_BORDER);
					poinTable.addCell(poinCell);
								
					// The blank line is added only together with the points table, so nothing is
					// added when there are no earned points.
					document.add(new Paragraph(" "));
					document.add(poinTable);
				}
				
				//redeem poins
				if (sales.getDiscountPoint() != 0) {
					// Built the same way from getDiscountPoint, a count separate from the redeem
					// amount row in the totals table.
					String redeemPoin = app.getResources().getString(R.string.text_receipt_redeem_poin) + ": ";
					redeemPoin += " " + String.valueOf(sales.getDiscountPoint());
					
					PdfPTable poinTable = new PdfPTable(1);
					poinTable.setWidthPercentage(100);
					poinTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					poinTable.getDefaultCell().setVerticalAlignment(1);
					poinTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
					
					PdfPCell poinCell = new PdfPCell(new Phrase(redeemPoin, footerFont));
					poinCell.setHorizontalAlignment(Element.ALIGN_LEFT);
					poinCell.setVerticalAlignment(Element.ALIGN_TOP);
					poinCell.setPaddingTop(1f);
					poinCell.setPaddingBottom(1f);
					poinCell.setPaddingLeft(4f);
					poinCell.setPaddingRight(4f);
					poinCell.setBorder(Rectangle.NO_BORDER);
					poinTable.addCell(poinCell);
								
					document.add(new Paragraph(" "));
					document.add(poinTable);
				}
				
				//footer
				if( app.getReceiptFooter() != null && !app.getReceiptFooter().isEmpty() ){
					// The receipt footer text from the application is printed centred, preceded by
					// a blank line, only when it is non-null and non-empty.
					PdfPTable footerNoteTable = new PdfPTable(1);
					footerNoteTable.setWidthPercentage(100);
					footerNoteTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
					footerNoteTable.getDefaultCell().setVerticalAlignment(1);
					footerNoteTable.getDefaultCell().setHorizontalAlignment(Element.ALIGN_CENTER);
					
					PdfPCell footerNoteCell = new PdfPCell(new Phrase(app.getReceiptFooter(), footerFont));
					footerNoteCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					footerNoteCell.setVerticalAlignment(Element.ALIGN_TOP);
					footerNoteCell.setPaddingTop(1f);
					footerNoteCell.setPaddingBottom(1f);
					footerNoteCell.setPaddingLeft(4f);
					footerNoteCell.setPaddingRight(4f);
					footerNoteCell.setBorder(Rectangle.NO_BORDER);
					footerNoteTable.addCell(footerNoteCell);
					
					document.add(new Paragraph(" "));
					document.add(footerNoteTable);
				}

				// Closing the document writes out the finished PDF. The writer close after it has
				// its own try block.
				document.close();
				try {
					// A failure in this close returns null with its own message and does not reach
					// the outer catch, so no toast is shown for it.
					pdfWriter.close();
				} catch (Exception ex) {
					Log.e("ShareSalesPDF", "Error While Closing pdfWriter : " + ex.toString());
					errorMessage = "Error While Closing pdfWriter : " + ex.toString();
					return null;
				}

			} catch (Exception te) {
				// Any exception from layout, image loading or file output lands here, including
				// those from null values read above.
				te.printStackTrace();
				Log.e("ShareSalesPDF", "Error Creating Pdf");
				if (pdfOut != null) {
					try {
						// The stream is closed to release the file handle; any error from that
						// close is ignored, so the original failure is the one reported.
						pdfOut.close();
					} catch (Exception ignored) {
					}
				}
				// Toasts must be shown from the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Uses the task's context. The toast text is fixed, while errorMessage
						// carries the exception message to onPdfError.
						Toast.makeText(context, "Error Creating Pdf",
								Toast.LENGTH_SHORT).show();
					}
				});
				// Example: an exception without a message gives "Error Creating Pdf : null",
				// because string concatenation turns null into "null".
				errorMessage = "Error Creating Pdf : " + te.getMessage();
				return null;
			}
			// Reached only when generation and both closes succeeded.
			return pdfFile;
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the main thread inside execute, before the worker starts. A detached
			// fragment skips onPdfStart but still marks the task as running.
			if( listener != null ) listener.onPdfStart();
			running = true;
		}
		
		@Override
		protected void onPostExecute(java.io.File result) {
			// Runs on the main thread after doInBackground returns. A non-null file goes to
			// onPdfReady and a null result to onPdfError with the stored message.
			if( listener != null ) {
				if( result != null ){
					listener.onPdfReady(result);
				}else{
					listener.onPdfError(errorMessage);
				}
			}
			// Reset whether or not a listener was attached, so the fragment accepts the next
			// sharePdf call even when this result went undelivered.
			state = stateIdle;
			running = false;
		}

	}

	/**
	 * True only between onPreExecute and onPostExecute of the current task. The flag is set and
	 * cleared on the main thread.
	 */
	public boolean isRunning(){
		return running;
	}
}
