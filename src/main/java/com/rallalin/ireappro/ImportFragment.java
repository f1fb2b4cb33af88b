/*
 * Imports a comma- or semicolon-separated price list from a URI into Article objects on a
 * background AsyncTask. Start, progress, cancellation and the final outcome are reported to the
 * host activity through ImportCallback. startImport launches an ImportTask only while state is
 * STATE_IDLE, and the task's onPostExecute or onCancelled sets it back. The task reads the source
 * twice: once to count lines, then to check the header and parse each row. Any rejected row makes
 * the import report failure, though the accepted rows are still returned.
 */
package com.rallalin.ireappro;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;

public class ImportFragment extends Fragment {
	public final int STATE_BUSY = 0;
	public final int STATE_IDLE = 1;
	
	/**
	 * Blocks a second task while one runs; only the main thread changes it, in startImport and in
	 * the task's finishing hooks.
	 */
	private int state = STATE_IDLE;
	
	private ImportTask importTask;
	private ImportCallback listener;
	private AppDatabase dataManager;
	private iReapApplication app;
	
	/**
	 * The host activity implements this, and onAttach casts it to this type; every callback runs
	 * on the main thread through the AsyncTask hooks.
	 */
	public interface ImportCallback {
		public void onImportStart();
		public void onImportProgress(ProgressMessage message);
		public void onImportCancelled();
		public void onImportFinished(boolean success, List<String> messages, List<Article> articles);
	}
	
	public ImportFragment() {
		super();
	}
	
	/**
	 * cancel(true) may interrupt the worker; the parse loop also stops at its next isCancelled
	 * check, and then onCancelled replaces onPostExecute.
	 */
	public void cancelImport() {
		if(importTask != null)
			importTask.cancel(true);
	}
	
	/**
	 * Returns false and starts nothing while an import is busy; the string must be a URI, since
	 * the task passes it to Uri.parse.
	 */
	public boolean startImport(String file) {
		if(state == STATE_IDLE) {
			importTask = new ImportTask();
			importTask.execute(file);
			state = STATE_BUSY;
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public void onAttach(Activity a) {
		super.onAttach(a);
		// Throws ClassCastException if the host activity does not implement ImportCallback.
		listener = (ImportCallback) a;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Keeps this fragment and its running task across activity recreation such as rotation,
		// while onDetach and onAttach move the listener to the new activity.
		setRetainInstance(true);
		
		// A retained fragment is created once, so these come from the first host activity.
		dataManager = AppDatabase.getInstance(getActivity());
		app = (iReapApplication) getActivity().getApplication();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Each task hook checks listener for null, so a result that arrives while detached is not
		// delivered later, but state still returns to idle.
		listener = null;
	}
	
	private class ImportTask extends AsyncTask<String, ProgressMessage, Boolean> {
		/**
		 * Filled on the worker thread and handed to the listener in onPostExecute; messages holds
		 * every error plus, on success, one summary line.
		 */
		private List<String> messages = new ArrayList<String>();
		private List<Article> articles = new ArrayList<Article>();
		
		@Override
		protected Boolean doInBackground(String... params) {
			// params[0] is the picked URI, a file or a content address.
			Uri file = Uri.parse(params[0]);
			BufferedReader reader = null;
			boolean fileReadError = false;
			int lineNo = 0;
			
			try {
				// The first pass only counts lines, to set the progress maximum and to catch an
				// empty file.
				reader = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(file)));
				while(reader.readLine()!=null) { lineNo++; }
			} 
			catch (FileNotFoundException e) { 
				Log.e(getClass().getSimpleName(), "file not found", e);
				messages.add(app.getResources().getString(R.string.error_filenotfound));
				fileReadError = true; 
			} catch (IOException e){
				Log.e(getClass().getSimpleName(), "io error", e);
				messages.add(app.getResources().getString(R.string.error_import_io));
				fileReadError = true;
			}finally {
				try{
					if(reader != null)
						reader.close();
				}catch(Exception ignore){}
			}
			
			if(fileReadError) { return false; }
			
			if(lineNo == 0) {
				messages.add(app.getResources().getString(R.string.error_import_emptyfile));
				return false;
			}
			
			try{
				// The URI is opened a second time for parsing, so the source must be readable
				// twice.
				reader = new BufferedReader(new InputStreamReader(app.getContentResolver().openInputStream(file)));
				
				String line;
				String[] fields;
				boolean hasHeader = false;
				// Set as soon as any line is rejected
				boolean errorFlag = false;
				int totalLines = lineNo;
				lineNo = 0;
				
				List<String> existingItemCode = new ArrayList<String>();
				List<String> existingDescription = new ArrayList<String>();

				while((line = reader.readLine())!=null){
					lineNo++;
					// split drops trailing empty strings, so "a,b,,,,,,," yields only 2 fields and
					// is then tried again with semicolons.
					fields = line.split(",");

					if(lineNo == 1) {
						// A comma header with 9 fields but wrong names fails at once; only a count
						// other than 9 leads to the semicolon attempt.
						if(fields.length == 9) {
							if("Category".equalsIgnoreCase(stripBom(fields[0])) &&
								"ItemCode".equalsIgnoreCase(fields[1]) &&
								"Description".equalsIgnoreCase(fields[2]) &&
								("Unit".equalsIgnoreCase(fields[3]) || "UnitOfMeasure".equalsIgnoreCase(fields[3]))&&
								"NormalPrice".equalsIgnoreCase(fields[4]) &&
								"PromoPrice".equalsIgnoreCase(fields[5]) && 
								"WholesalePrice".equalsIgnoreCase(fields[6]) && 
								"WholesalePromoPrice".equalsIgnoreCase(fields[7]) && 
								"Cost".equalsIgnoreCase(fields[8])) {
									hasHeader = true;
							}else{
								hasHeader = false;
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.csv_invalid_header) + "\n"
								);
								messages.add(s.toString());
								errorFlag = true;
								break;
							}
						}else{
							// Try using semi-colon instead of comma.
							String[] temp = line.split(";");
							if(temp.length == 9) {
								if("Category".equalsIgnoreCase(stripBom(temp[0])) &&
										"ItemCode".equalsIgnoreCase(temp[1]) &&
										"Description".equalsIgnoreCase(temp[2]) &&
										("Unit".equalsIgnoreCase(temp[3]) || "UnitOfMeasure".equalsIgnoreCase(temp[3]))&&
										"NormalPrice".equalsIgnoreCase(temp[4]) &&
										"PromoPrice".equalsIgnoreCase(temp[5]) && 
										"WholesalePrice".equalsIgnoreCase(temp[6]) && 
										"WholesalePromoPrice".equalsIgnoreCase(temp[7]) && 
										"Cost".equalsIgnoreCase(temp[8])) {
											hasHeader = true;
									}else{
										hasHeader = false;
										StringBuffer s = new StringBuffer(
												app.getResources().getString(R.string.csv_invalid_header) + "\n"
										);
										messages.add(s.toString());
										errorFlag = true;
										break;
									}
							}else{
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.csv_invalid_header) + "\n"
								);
								messages.add(s.toString());
								errorFlag = true;
								break;
							}
						}
					}else{
						if(hasHeader) {
							// Checked before each data row: once more than 100 error messages
							// exist, reading stops with failure, so at most 101 are shown.
							if(messages.size() > 100) { // Display only 100 errors
								errorFlag = true;
								break;
							}
							// Each row picks its separator on its own, so comma and semicolon rows
							// may be mixed.
							if(fields.length != 9) { 
								// Check for semi-colons.
								fields = line.split(";");
								if(fields.length != 9) {
									StringBuffer s = new StringBuffer(
											app.getResources().getString(R.string.error_import_invalidformat) + "\n" + 
											app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
											line
									);
									messages.add(s.toString());
									errorFlag = true;
									continue;						
								}
							}
							
							String category, itemCode, description, unit, price, promo, wprice, wpromo, costPrice;
							category 	= fields[0];
							itemCode 	= fields[1];
							description = fields[2];
							unit 		= fields[3];
							price 		= fields[4];
							promo 		= fields[5];
							wprice		= fields[6];
							wpromo		= fields[7];
							costPrice 	= fields[8];
							
							double dPrice, dPromo, dcost, dwprice, dwpromo;
							
							try{
								// Cost is parsed before the duplicate check, so a row with a bad
								// cost does not reserve its item code.
								dcost = Double.parseDouble(costPrice);
							}catch(NumberFormatException nfe){ 
								Log.e(getClass().getSimpleName(), "cost: " + costPrice);
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_costformat) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString());
								errorFlag = true;
								continue;
							}
							
							// Exact, case-sensitive match; blank codes are never stored, so any
							// number of rows may leave the item code empty.
							if(existingItemCode.contains(itemCode)){ // duplicate item code found
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_import_duplicate_itemcode, itemCode) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString());
								errorFlag = true;
								continue;
							}
							
							if(itemCode != null && !itemCode.trim().isEmpty()){
								// Stored before the prices are parsed, so a row later rejected for
								// a bad price still reserves its code, and a later row with that
								// code is reported as a duplicate.
								existingItemCode.add(itemCode);
							}
							
							// A repeated description is an error only when this row has no item
							// code: after "Food,A1,Tea,...", the row "Food,,Tea,..." is rejected
							// but "Food,A2,Tea,..." passes.
							if(!existingDescription.contains(description)){
								if(description != null && !description.trim().isEmpty()){
									existingDescription.add(description);
								}
							}else if(itemCode == null || itemCode.trim().isEmpty()){
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_import_duplicate_description, description) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString());
								errorFlag = true;
								continue;
							}
							
							try{
								dPrice = Double.parseDouble(price);
							}catch(NumberFormatException nfe){
								Log.e(getClass().getSimpleName(), "price: " + price);
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_prcformat) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString());
								errorFlag = true;
								continue;
							}
							
							try {
								dPromo = Double.parseDouble(promo);
							}catch(NumberFormatException nfe){ 
								Log.e(getClass().getSimpleName(), "promo: " + promo);
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_prcformat) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString()); 
								errorFlag = true;
								continue;
							}
							
							try {
								dwprice = Double.parseDouble(wprice);
							}catch(NumberFormatException nfe){ 
								Log.e(getClass().getSimpleName(), "wholesaleprice: " + wprice);
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_prcformat) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString()); 
								errorFlag = true;
								continue;
							}
							
							try {
								dwpromo = Double.parseDouble(wpromo);
							}catch(NumberFormatException nfe){ 
								Log.e(getClass().getSimpleName(), "wholesalepromoprice: " + wpromo);
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_prcformat) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString());
								errorFlag = true;
								continue;
							}
							
							// The category is checked last, so a row rejected here has already
							// stored its item code and description.
							if(category != null && !category.trim().isEmpty()){
								// The returned Article receives the remaining parsed values before
								// it is added.
								Article item = dataManager.articleDao.readArticle(category, itemCode, description, app.getCurrencyCode(), dPrice);	
								item.setPromoPrice(dPromo);
								item.setCost(dcost);
								item.setUom(unit);	
								item.setWholesalePrice(dwprice);
								item.setWholesalePromoPrice(dwpromo);
								articles.add(item);
								
								ProgressMessage pMsg = new ProgressMessage();
								// Max counts the header too: a header plus 10 rows reports
								// progress 2 through 11 of 11, with the row's description as the
								// message.
								pMsg.setMax(totalLines);
								pMsg.setProgress(lineNo);
								pMsg.setMessage(fields[2]);
								
								publishProgress(pMsg);
								
								// Cancellation is checked only after an accepted row has been
								// published.
								if(this.isCancelled()) { break; }
							}else{ 														
								StringBuffer s = new StringBuffer(
										app.getResources().getString(R.string.error_import_emptycategory) + "\n" + 
										app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n" +
										line 
								);
								messages.add(s.toString()); 
								errorFlag = true;
							}
						}
					}
				}
				// The failure result still comes with every accepted row in articles.
				if(errorFlag) {
					return false;
				}else{
					// lineNo includes the header, so a header plus 10 rows reports 11.
					String msg = app.getResources().getString(R.string.success_import, String.valueOf(lineNo));
					messages.add(msg);
					return true;
				}
			}catch(FileNotFoundException e){
				Log.e(getClass().getSimpleName(), "file not found", e);
				messages.add(app.getResources().getString(R.string.error_filenotfound));
				return false;
			}catch(IOException e) {
				Log.e(getClass().getSimpleName(), "io error", e);
				messages.add(app.getResources().getString(R.string.error_import_io));
				return false;
			}finally{
				try{
					if(reader != null)
						reader.close();
				}catch(Exception ignore) {}
			}
		}
		
		@Override
		protected void onPostExecute(Boolean success) {
			// Runs on the main thread after a run that was not cancelled; state resets even with
			// no listener attached.
			if(listener != null) { listener.onImportFinished(success, messages, articles); }
			state = STATE_IDLE;
		}
		
		@Override
		protected void onProgressUpdate(ProgressMessage... values) {
			if(listener != null) { listener.onImportProgress(values[0]); }
		}
		
		@Override
		protected void onCancelled() {
			// Replaces onPostExecute after cancelImport; the messages and articles gathered so far
			// are not passed on.
			if(listener != null) { listener.onImportCancelled(); }
			state = STATE_IDLE;
		}
		
		@Override
		protected void onPreExecute() {
			if(listener != null) { listener.onImportStart(); }
		}
		
		private String stripBom(String str) {
			// Only the first header cell is checked, since a file saved with a byte order mark
			// starts with U+FEFF, which would stop it matching "Category".
			if(str.startsWith("\uFEFF"))
				return str.replace("\uFEFF", "");
			return str;
		}
	}
}
