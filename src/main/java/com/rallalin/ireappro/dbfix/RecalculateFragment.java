/*
 * Runs a one-off repair of the local database on an AsyncTask held by a retained, UI-less
 * fragment, and reports each step to the attached activity through RecalculateCallback. The task
 * removes duplicate inventory transactions, rewrites article stock from the computed balance, and
 * fixes or inserts mismatched monthly balances. It then splits flagged expense lines into a debit
 * and a Clearing credit, renumbers expense headers as CI documents, and runs the published special
 * queries. onAttach and onDetach swap the listener, so each callback checks it for null. status
 * blocks a second concurrent run.
 */
package com.rallalin.ireappro.dbfix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Counter;
import com.rallalin.ireappro.model.ExpenseLineTransaction;
import com.rallalin.ireappro.model.ExpenseMaster;
import com.rallalin.ireappro.model.ExpenseTransaction;
import com.rallalin.ireappro.model.InvBalance;
import com.rallalin.ireappro.model.InvTrans;
import com.rallalin.ireappro.model.ProgressMessage;
import com.rallalin.ireappro.model.SpecialQuery;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.ui.AppDatabase;

public class RecalculateFragment extends Fragment {
	
	private final static String TAG = "a";
	private iReapApplication app;
	private AppDatabase dataManager;
    private RecalculateCallback listener;
    private RecalculateTask task;

    /**
     * Used only to pass a transaction's date to deleteDuplicate as yyyy-MM-dd text.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    public final int STATUS_RUNNING = 0;
    public final int STATUS_IDLE = 1;

    /**
     * Set to running right after execute and back to idle in onPostExecute or onCancelled;
     * startRecalculation checks it, so this fragment runs at most one task at a time.
     */
    private int status;

    public RecalculateFragment() {
        status = STATUS_IDLE;
    }

    /**
     * Ignored unless idle; doInBackground never reads the "" argument.
     */
    public void startRecalculation() {
        if (status == STATUS_IDLE) {
            task = new RecalculateTask();
            task.execute("");
            status = STATUS_RUNNING;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement RecalculateCallback, or this cast throws
        // ClassCastException on attach.
        listener = (RecalculateCallback) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this fragment, its task and its status across activity recreation, while
        // onDetach and onAttach replace only the listener.
        setRetainInstance(true);
        
        dataManager = AppDatabase.getInstance(this.getActivity());
        app = (iReapApplication)getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that callbacks arriving while no activity is attached are dropped.
        listener = null;
    }

    public interface RecalculateCallback {

        void onTaskStart();
        void onFinished(boolean success, List<Article> articles, int balanceCorrect, int balanceTrimmed, int expenseCount, int docDeleted);
        void onProgress(ProgressMessage progress);
        void onCancelled();
    }

    /**
     * These fields carry counts from doInBackground to onPostExecute; articles stays null until
     * the stock check assigns it.
     */
    private class RecalculateTask extends AsyncTask<String, ProgressMessage, Boolean> {
    	
    	List<Article> articles = null;
    	List<InvBalance> invBalances = new ArrayList<InvBalance>();
    	int expenseCount = 0;
    	int docCount = 0;

        @Override
        protected Boolean doInBackground(String... params) {
        	
			// remove duplicate invtrans
			ProgressMessage checkDuplicatesProgress = new ProgressMessage();
			checkDuplicatesProgress.setMax(1);
			checkDuplicatesProgress.setProgress(0);
			checkDuplicatesProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_check_invtrans_duplicate));
			publishProgress(checkDuplicatesProgress);
			
			String logTag = TAG;
			// Each returned row is passed to deleteDuplicate with its type, its date formatted as
			// yyyy-MM-dd, its document number, line number, article id and its own id.
			List<InvTrans> removedInvTransList = dataManager.invTransDao.findDuplicates();
			if(removedInvTransList.size() > 0) {
				ProgressMessage removeDuplicatesProgress = new ProgressMessage();
				removeDuplicatesProgress.setMax(removedInvTransList.size());
				removeDuplicatesProgress.setProgress(0);
				removeDuplicatesProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_start_remove_invtrans_duplicate));
				publishProgress(removeDuplicatesProgress);
				
				logTag = TAG;
				for(int i=0; i<removedInvTransList.size(); i++) {
					InvTrans invtran = removedInvTransList.get(i);
					
					ProgressMessage duplicateProgress = new ProgressMessage();
					duplicateProgress.setMax(removedInvTransList.size());
					duplicateProgress.setProgress(i+1);
					duplicateProgress.setMessage(String.format("%s: %s", invtran.getDocNum(), invtran.getArticle().getDescription()));
					publishProgress(duplicateProgress);
					
					int affected = dataManager.invTransDao.deleteDuplicate(invtran.getTransType(), 
									dateFormat.format(invtran.getDocDate()), 
									invtran.getDocNum(), 
									invtran.getLineNo(), 
									invtran.getArticle().getId(), 
									invtran.getId());
					StringBuilder b = new StringBuilder();
					b.append("affected: ").append(affected).append(" row(s)");
				}
			}
			
			// fix current stock
        	logTag = TAG;
        	
			ProgressMessage checkStockProgress = new ProgressMessage();
			checkStockProgress.setMax(1);
			checkStockProgress.setProgress(0);
			checkStockProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_check_current_stock));
			publishProgress(checkStockProgress);        	
			
			// Each returned article gets getStockBalance for its id as its quantity. This stage
			// and the duplicate removal sit outside any try, so an exception in either ends
			// doInBackground before the later stages run.
			articles = dataManager.articleDao.findMismatchedBalances();
        	if(articles.size() > 0) {
            	
    			ProgressMessage fixStockProgress = new ProgressMessage();
    			fixStockProgress.setMax(1);
    			fixStockProgress.setProgress(0);
    			fixStockProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_current_stock));
    			publishProgress(fixStockProgress);	        		
        	}
        	
        	for(int i=0; i<articles.size(); i++) {
        		Article so = articles.get(i);
        		
        		ProgressMessage articleProgress = new ProgressMessage();
				articleProgress.setMax(articles.size());
				articleProgress.setProgress(i+1);
				articleProgress.setMessage(so.getDescription());
				publishProgress(articleProgress);        		
        		
        		logTag = TAG;
        		StringBuilder sb = new StringBuilder();
				sb.append("processing unbalanced ")
						.append(so.getItemCode()).append(" ")
						.append(so.getDescription());
				// fix current stock
				double real_current_stock = dataManager.articleDao.getStockBalance(so.getId());
				// The article is reloaded by id before its quantity is overwritten, and the article is written and
				// marked unsynced, so the repaired stock is uploaded again.
				Article invInitial = dataManager.articleDao.findById(so.getId());
				invInitial.setQuantity(real_current_stock);
				dataManager.articleDao.update(invInitial);
				dataManager.articleDao.clearSyncTime(invInitial);
        	}        	
			// end fix current stock
        	
			// check invalid inventory balances
			try {
				ProgressMessage checkBalancesProgress = new ProgressMessage();
				checkBalancesProgress.setMax(1);
				checkBalancesProgress.setProgress(0);
				checkBalancesProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_check_invbal));
				publishProgress(checkBalancesProgress);
				
				// Each mismatched row holds the expected quantity. A stored balance for the same
				// article, month and year takes that quantity and is marked unsynced; otherwise a
				// new row is inserted with the current time as its create time. Its list size is
				// later reported as the corrected count.
				invBalances = dataManager.invBalDao.findMismatched();
				
				if(invBalances.size() > 0) {
					ProgressMessage fixBalancesProgress = new ProgressMessage();
					fixBalancesProgress.setMax(1);
					fixBalancesProgress.setProgress(0);
					fixBalancesProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_invbal));
					publishProgress(fixBalancesProgress);

					// fix invalid inventory balances
					for (int i = 0; i < invBalances.size(); i++) {
						InvBalance invalid = invBalances.get(i);
						
						ProgressMessage balanceProgress = new ProgressMessage();
						balanceProgress.setMax(invBalances.size());
						balanceProgress.setProgress(i+1);
						balanceProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_invbal));
						publishProgress(balanceProgress);
						
						logTag = TAG;
						StringBuilder sb = new StringBuilder();
						sb.append("processing unbalanced update ").append(invalid.getArticle())
								.append(" ").append(invalid.getArticle().getDescription())
								.append(" mon : ").append(invalid.getMon())
								.append(" year : ").append(invalid.getYear());

						InvBalance fixedInvBalance = dataManager.invBalDao.find(invalid.getArticle(),
								invalid.getMon(), invalid.getYear());

						if(fixedInvBalance != null) {

							logTag = TAG;
							StringBuilder detail = new StringBuilder();
							detail.append("update calrolia ").append(invalid.getArticle()).append(" ")
									.append(invalid.getArticle().getDescription())
									.append(" mon : ").append(invalid.getMon())
									.append(" year : ").append(invalid.getYear());
							
							fixedInvBalance.setQuantity(invalid.getQuantity());
							dataManager.invBalDao.update(fixedInvBalance);
							dataManager.invBalDao.clearSyncTime(fixedInvBalance);
						}
						else {
							logTag = TAG;
							StringBuilder detail = new StringBuilder();
							detail.append("insert calrolia ").append(invalid.getArticle()).append(" ")
									.append(invalid.getArticle().getDescription())
									.append(" mon : ").append(invalid.getMon())
									.append(" year : ").append(invalid.getYear());
							InvBalance fixInvBalance = new InvBalance(invalid.getArticle(), 
									invalid.getMon(), 
									invalid.getYear(), 
									invalid.getDocDate(),
									invalid.getQuantity());
							fixInvBalance.setCreateTime(new Date());
							dataManager.invBalDao.insert(fixInvBalance);
						}
					}
				}
			} 
			catch (Exception ex) {
				Log.e(this.getClass().getName(), String.valueOf(ex.getMessage()), ex);
			}
			// end check invalid inventory balances
			
			// fix cancelled expense lines
			try {
				// Each returned line is treated as a debit whose credit partner has the next id
				// (id + 1). The debit keeps only the debit amount and takes the partner's note.
				// The partner keeps only the credit amount, moves to the "Clearing" account and
				// loses its note. Any exception skips the remaining lines and the header
				// renumbering, which share this try.
				List<ExpenseLineTransaction> expenselines = dataManager.expenseTransactionDao.getDuplicateLineTransactions();
				for(int i=0; i<expenselines.size(); i++) {
					ExpenseLineTransaction line = expenselines.get(i);
					
					ProgressMessage expenseLineProgress = new ProgressMessage();
					expenseLineProgress.setMax(expenselines.size());
					// The message before a line reports i lines done and the one after it reports
					// i + 1, so with 2 lines the bar goes 0, 1, 1, 2.
					expenseLineProgress.setProgress(i);
					expenseLineProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_expense));
					publishProgress(expenseLineProgress);
					
					ExpenseLineTransaction debitLine = dataManager.expenseTransactionDao.getLineTransaction(line.getId());
					ExpenseLineTransaction creditLine = dataManager.expenseTransactionDao.getLineTransaction(line.getId()+1);
					debitLine.setCredit(0);
					debitLine.setDebit(line.getDebit());
					debitLine.setNote(creditLine.getNote());
					dataManager.expenseTransactionDao.updateLine(debitLine);
					
					ExpenseMaster em = dataManager.expenseMasterDao.findByName("Clearing");
					creditLine.setDebit(0);
					creditLine.setCredit(line.getCredit());
					creditLine.setAcct(em);
					creditLine.setNote("");
					dataManager.expenseTransactionDao.updateLine(creditLine);
					
					ProgressMessage expenseLineDoneProgress = new ProgressMessage();
					expenseLineDoneProgress.setMax(expenselines.size());
					expenseLineDoneProgress.setProgress(i+1);
					expenseLineDoneProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_expense));
					publishProgress(expenseLineDoneProgress);
				}
				
				ProgressMessage fixHeadersProgress = new ProgressMessage();
				fixHeadersProgress.setMax(0);
				fixHeadersProgress.setProgress(0);
				fixHeadersProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_expense_header));
				publishProgress(fixHeadersProgress);
				
				// renumber expense headers as cash in
				List<ExpenseTransaction> expensesHeader = dataManager.expenseTransactionDao.getExpenseTransactions();
				// Set before the loop, so it holds the full header count even if renumbering stops
				// early.
				expenseCount = expensesHeader.size();
				for(int i=0; i<expensesHeader.size(); i++) {
					ExpenseTransaction header = expensesHeader.get(i);
					// buildDocNumber only reads the CASHBANK counter, and the increment after the
					// update lets the next header on the same date take the next number. For
					// example, if a counter already holds lastNo 4, this header gets sequence 005,
					// the counter moves to 5, and the next header on that date gets 006.
					header.setDocNum(buildDocNumber(header.getDocDate(), "CI"));
					header.setDocDate(header.getDocDate());
					header.setType("CI");
					header.setNotes(header.getNotes());
					header.setTotalAmount(header.getTotalAmount());
					header.setTotalLine(header.getTotalLine());
					header.setCreateTime(new Date());
		        	header.setCreateBy(app.getLoggedInUser().getEmail());
					dataManager.expenseTransactionDao.updateTransaction(header);
					
					dataManager.documentCounterDao.increment("CASHBANK", header.getDocDate());
					
					ProgressMessage headerProgress = new ProgressMessage();
					headerProgress.setMax(expensesHeader.size());
					headerProgress.setProgress(i+1);
					headerProgress.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_expense_header));
					publishProgress(headerProgress);
				}
			} catch (Exception e) {
				Log.e(this.getClass().getName(), String.valueOf(e.getMessage()), e);
			}
			// end fix cancelled expense lines
            
			// execute special query
            try {
            	List<SpecialQuery> listOfQuery = dataManager.specialQueryDao.getPublished();
            	// Counted before any query runs, so queries that fail are included.
            	docCount = listOfQuery.size();
            	
            	if(listOfQuery.size() > 0) {
		            ProgressMessage special = new ProgressMessage();
		            special.setMax(listOfQuery.size());
		            special.setProgress(0);
		            special.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_special_query));
		            publishProgress(special);            		
            	}
	            
            	int i = 0;
	            // Each query has its own try, so a failure is logged and the loop goes on; i
	            // advances only on success.
	            for(SpecialQuery sq : listOfQuery) {
		            try {
		            	dataManager.specialQueryDao.executeAndComplete(sq, sq.getQuery());
						
						ProgressMessage specials = new ProgressMessage();
						specials.setMax(listOfQuery.size());
						specials.setProgress(++i);
						specials.setMessage(app.getResources().getString(R.string.recalculate_msg_fix_special_query));
						publishProgress(specials);
		            }
		            catch(Exception e2) {
		            	Log.e("Recalculate Fragment", String.valueOf(e2.getMessage()), e2);
		            }	            	            	
	            }            	
            } catch (Exception e) {
				Log.e("Recalculate Fragment", String.valueOf(e.getMessage()), e);
			}
			
            // end execute special query
            
            return Boolean.TRUE;
        }
        
        /**
         * Builds the type, the four-digit year, a two-digit month, a two-digit day and a
         * three-digit sequence. For example, type "CI", a date on 5 March and a next number of 12
         * give "CI", the year, "03", "05", "012".
         */
        public String buildDocNumber(Date docDate, String type) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(docDate);
			
			int year = calendar.get(Calendar.YEAR);
			// Calendar months start at 0, so March (2) becomes 3, which is padded to "03".
			int mon = calendar.get(Calendar.MONTH) + 1;
			int day = calendar.get(Calendar.DAY_OF_MONTH);
			
			int nextNo;

			StringBuilder docNum = new StringBuilder();
			NumberFormat twoDigitFormat = NumberFormat.getIntegerInstance();
			// With both limits set to 2, single digits get a leading zero. The three-digit format
			// keeps only the last three digits, so 1005 prints as "005".
			twoDigitFormat.setMaximumIntegerDigits(2);
			twoDigitFormat.setMinimumIntegerDigits(2);
			
			NumberFormat threeDigitFormat = NumberFormat.getIntegerInstance();
			threeDigitFormat.setMaximumIntegerDigits(3);
			threeDigitFormat.setMinimumIntegerDigits(3);
			
			// last transaction of this type on the date
			ExpenseTransaction highestSale = dataManager.expenseTransactionDao.findLatestTransaction(type, docDate);
			
			Counter counter = null;
			
			// Only "CI" and "EX" map to a counter (CASHBANK or EXPENSE); any other type leaves
			// counter null.
			if(type.equalsIgnoreCase("CI")) {
				counter = dataManager.documentCounterDao.find("CASHBANK", docDate);
			}
			else if(type.equalsIgnoreCase("EX")) {
				counter = dataManager.documentCounterDao.find("EXPENSE", docDate);
			}
			
			// If a latest transaction exists but no counter does, a counter is stored from that
			// transaction's seq and the number continues after it: seq 7 stores lastNo 7 and
			// yields 8. An existing counter yields lastNo + 1, and with no history the number is
			// 1.
			if(highestSale != null) {
				if(counter == null) {
					StringBuilder sb = new StringBuilder();
					sb.append("existing sales exist, docnum: ").append(highestSale.getDocNum());
					int seqSale = highestSale.getSeq();
					Counter fixCounter = new Counter();
					fixCounter.setLastNo(seqSale);
					if(type.equalsIgnoreCase("CI")) {
						fixCounter.setTransType("CASHBANK");
					}
					else if(type.equalsIgnoreCase("EX")) {
						fixCounter.setTransType("EXPENSE");
					}				
					fixCounter.setDocDate(docDate);
					dataManager.documentCounterDao.insert(fixCounter);
					nextNo = seqSale + 1;
				}
				else {
					int seqCounter = counter.getLastNo();
					nextNo = seqCounter + 1;
				}
			}
			else {
				if(counter != null) {
					int seqCounter = counter.getLastNo();
					nextNo = seqCounter + 1;
				}
				else {
					nextNo = 1;
				}
			}
			
			String seqText = threeDigitFormat.format(nextNo);
			
			docNum.append(type).append(year).append(twoDigitFormat.format(mon))
					.append(twoDigitFormat.format(day)).append(seqText);
			
			return docNum.toString();
		}        

        @Override
        protected void onPostExecute(Boolean result) {
            if (listener != null) {
                // The trimmed-balance count is always passed as 0, so the activity never adds its
                // "removed" line.
                listener.onFinished(result, articles, invBalances.size(), 0, expenseCount, docCount);
            }
            status = STATUS_IDLE;
        }
        
        @Override
        protected void onProgressUpdate(ProgressMessage... progresses) {
        	if(listener != null) {
        		listener.onProgress(progresses[0]);
        	}
        }
        
        @Override
        protected void onCancelled() {
        	if(listener != null) {
        		listener.onCancelled();
        	}
            status = STATUS_IDLE;
        }

        @Override
        protected void onPreExecute() {
        	// Runs on the main thread before doInBackground, so the dialog is up before the first
        	// progress message.
        	if (listener != null) {
                listener.onTaskStart();
            }
        }
    }
    
}
