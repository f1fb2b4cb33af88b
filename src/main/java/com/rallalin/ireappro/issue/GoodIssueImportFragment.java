package com.rallalin.ireappro.issue;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.ProgressMessage;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import app.ui.ApiUrls;
import app.ui.AppDatabase;

/**
 * Retained headless fragment that runs one CSV import of item codes and quantities into the
 * application's current GoodIssue and reports back through ImportListener.
 */
public class GoodIssueImportFragment extends Fragment {

	public final int RUNNING = 0;
	public final int IDLE = 1;
	
	private ImportTask importTask;
	
	private int state = IDLE;

	private AppDatabase dataStore;
	private iReapApplication app;
	
	public void cancelImport() {
		if(importTask != null) {
			importTask.cancel(true);
		}
	}
	
	/**
	 * Only one import runs at a time. Returns false without starting if one is already running;
	 * state goes back to IDLE in onPostExecute or onCancelled.
	 */
	public boolean startImport(Uri uri, String filename) {
		if(state == IDLE) {
			importTask = new ImportTask(app.getGoodIssue(), uri, filename);
			importTask.execute();
			state = RUNNING;
			return true;
		}
		else {
			return false;
		}
	}
	
	private ImportListener listener;
	
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host activity must implement ImportListener, or this cast throws ClassCastException.
		listener = (ImportListener) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, so the running task carries on. The
		// listener is reattached in onAttach and is null in between, so every callback checks for
		// null.
		setRetainInstance(true);

		dataStore = AppDatabase.getInstance(getActivity());

		app = (iReapApplication) getActivity().getApplication();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	private class ImportTask extends AsyncTask<Void, ProgressMessage, Boolean> {
		
		private GoodIssue issue;
		private List<Article> articles = new ArrayList<Article>();
		private List<String> messages = new ArrayList<String>();
		private String fileName;
		private Uri uri;
		
		public ImportTask(GoodIssue issue, Uri uri, String filename) {
			this.issue = issue;
			this.fileName = filename;
			this.uri = uri;
		}
		
		private String stripBom(String token) {
			if(token.startsWith("\uFEFF") ) {
			    return token.replace("\uFEFF","");
			}
			return token;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Existing lines are cleared first, so an import replaces the issue's content. Rows
			// accepted before an error stay in the issue even when the import fails.
			issue.getLines().clear();
			issue.recalculate();

			boolean error = false;
			int lineno = 0;
			
			BufferedReader reader = null;

			try {
				InputStream is = app.getContentResolver().openInputStream(uri);
				reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				String l;
				lineno = 0;
				// The first pass only counts lines. The count caps the file size and gives the
				// progress maximum.
				while((l = reader.readLine()) != null) {
					lineno++;
				}
				
				// The count includes the header, so 1001 allows a header plus 1000 rows.
				if(lineno > 1001) {
					error = true;
					messages.add(app.getResources().getString(R.string.error_grload_toomanyrows));
				}
			}
			catch(FileNotFoundException e) {
				Log.e(getClass().getSimpleName(), "file not found", e);
				messages.add(app.getResources().getString(R.string.error_filenotfound));
				error = true;
			}
			catch(IOException e) {
				Log.e(getClass().getSimpleName(), "io error", e);
				messages.add(app.getResources().getString(R.string.error_import_io));
				error = true;
			}
			finally {
				if(reader != null) {
					try{ reader.close(); } catch(Exception e) {}
				}

				reader = null;
			}
			
			if(error) {
				return Boolean.FALSE;
			}

			int lineCount = lineno;
			
			if(lineCount == 0) {
				messages.add(app.getResources().getString(R.string.error_import_emptyfile));
				return Boolean.FALSE;
			}

			try {
				InputStream is = app.getContentResolver().openInputStream(uri);
				reader = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
				String line;
				lineno = 0;
				// set once any line was rejected; the import then ends unsuccessful
				boolean hasError = false;
				List<String> invalidRecs = new ArrayList<String>();
				List<String> itemCodesCache = new ArrayList<String>();

				while((line = reader.readLine()) != null) {
					lineno++;
					// Java's split drops trailing empty fields, so "A1,5," still yields 2 tokens
					// and is accepted.
					String[] tokens = line.split(",");

					// This adds at least 10 ms per line, so 1000 rows take at least 10 seconds.
					try { Thread.sleep(10); } catch(InterruptedException e) {e.printStackTrace(); }

					// The header may use comma or semicolon, and names are compared
					// case-insensitively. A byte order mark is stripped only from the first header
					// field.
					if(lineno == 1) {
						if(tokens.length != 2) {
							int colCount = tokens.length;
							tokens = line.split(";");

							if(tokens.length != 2) {
								StringBuffer buffer = new StringBuffer();
								// error
								buffer.append(app.getResources().getString(R.string.error_giload_invalid_columncount, String.valueOf(colCount)) + "\n");

								messages.add(buffer.toString());
								hasError = true;
								break;
							}
							else {
								String code = stripBom(tokens[0]);

								if(!"ItemCode".equalsIgnoreCase(code)) {
									StringBuffer buffer = new StringBuffer();

									buffer.append(app.getResources().getString(R.string.error_giload_invalid_columnheader_1, code) + "\n");

									messages.add(buffer.toString());
									hasError = true;
									break;
								}

								if(!"Quantity".equalsIgnoreCase(tokens[1])) {
									StringBuffer buffer = new StringBuffer();

									buffer.append(app.getResources().getString(R.string.error_giload_invalid_columnheader_2, tokens[1]) + "\n");

									messages.add(buffer.toString());
									hasError = true;
									break;
								}

								if(!hasError) {
									continue;
								}
							}
						}
						else {
							String code = stripBom(tokens[0]);

							if(!"ItemCode".equalsIgnoreCase(code)) {
								StringBuffer buffer = new StringBuffer();

								buffer.append(app.getResources().getString(R.string.error_giload_invalid_columnheader_1, code) + "\n");

								messages.add(buffer.toString());
								hasError = true;
								break;
							}

							if(!"Quantity".equalsIgnoreCase(tokens[1])) {
								StringBuffer buffer = new StringBuffer();

								buffer.append(app.getResources().getString(R.string.error_giload_invalid_columnheader_2, tokens[1]) + "\n");

								messages.add(buffer.toString());
								hasError = true;
								break;
							}

							if(!hasError) {
								continue;
							}
						}
					}
					
					// Rejected rows don't stop parsing. Once more than 100 messages have piled up,
					// the loop stops and the import fails.
					if(hasError && messages.size() > 100) {
						break;
					}
					
					// Each row is tried with comma first, then semicolon. The reported column
					// count is the comma count.
					if(tokens.length != 2) {
						int colCount = tokens.length;
						tokens = line.split(";");

						if(tokens.length != 2) {
							StringBuffer buffer = new StringBuffer();

							// error
							buffer.append(app.getResources().getString(R.string.error_giload_invalid_columncount, String.valueOf(colCount)) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlineno, String.valueOf(lineno)) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlinecontent, line) + "\n");

							messages.add(buffer.toString());
							hasError = true;

							continue;
						}
					}

					String code = tokens[0];
					String qty = tokens[1];

					Article category = null;

					category = dataStore.articleDao.findByItemCode(code);

					if(category == null) {
						// error - invalid product code
						StringBuffer buffer = new StringBuffer();

						buffer.append(app.getResources().getString(R.string.error_giload_invalid_product, code) + "\n");
						buffer.append(app.getResources().getString(R.string.error_giload_showlineno, String.valueOf(lineno)) + "\n");
						buffer.append(app.getResources().getString(R.string.error_giload_showlinecontent, line) + "\n");

						messages.add(buffer.toString());
						hasError = true;
					}
					else {
						double _qty = 0;
						try {
							
							// The check runs after rounding to the quantity format's fraction
							// digits, so a quantity that rounds to zero is rejected.
							_qty = ApiUrls.round(Double.parseDouble(qty),  app.getQuantityFormat().getMaximumFractionDigits());
							if(_qty <= 0) {
								StringBuffer buffer = new StringBuffer();

								// error
								buffer.append(app.getResources().getString(R.string.error_giload_negative_qty) + "\n");
								buffer.append(app.getResources().getString(R.string.error_giload_showlineno, String.valueOf(lineno)) + "\n");
								buffer.append(app.getResources().getString(R.string.error_giload_showlinecontent, line) + "\n");

								messages.add(buffer.toString());
								hasError = true;

								continue;
							}
						}
						catch(NumberFormatException e) {
							Log.e(getClass().getSimpleName(), "qty: " + qty);
							StringBuffer buffer = new StringBuffer();

							// error
							buffer.append(app.getResources().getString(R.string.error_qtyformat) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlineno, String.valueOf(lineno)) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlinecontent, line) + "\n");

							messages.add(buffer.toString());
							hasError = true;
							continue;
						}
						
						// Codes are compared exactly, with no trimming or case folding. Only the
						// first occurrence is added; later ones are reported. The duplicate check
						// runs after quantity validation, so a duplicate row with a bad quantity
						// reports the quantity error.
						if(itemCodesCache.contains(code)) {
							// error
							StringBuffer buffer = new StringBuffer();

							buffer.append(app.getResources().getString(R.string.error_import_duplicate_itemcode, code) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlineno, String.valueOf(lineno)) + "\n");
							buffer.append(app.getResources().getString(R.string.error_giload_showlinecontent, line) + "\n");

							messages.add(buffer.toString());
							hasError = true;
						}
						else {
							if(code != null && !code.trim().isEmpty()) {
								itemCodesCache.add(code);
							}
							issue.addLine(category, _qty, category.getEffectivePrice(), category.getCost(), "");

							ProgressMessage message = new ProgressMessage();
							// The maximum is the first-pass line count, header included.
							message.setMax(lineCount);
							message.setProgress(lineno);
							message.setMessage(tokens[0]);
							publishProgress(message);

							// Cancellation is checked only after a row is added.
							if(isCancelled())
								break;
						}
					}
				}
				
				if(!hasError) {
					// The reported count is lineno, which includes the header line.
					String msg = app.getResources().getString(R.string.success_import, String.valueOf(lineno));
					messages.add(msg);
					return Boolean.TRUE;
				}
				else {
					return Boolean.FALSE;
				}
			}
			catch(FileNotFoundException e) {
				Log.e(getClass().getSimpleName(), "file not found", e);
				messages.add(app.getResources().getString(R.string.error_filenotfound));
			}
			catch(IOException e) {
				Log.e(getClass().getSimpleName(), "io error", e);
				messages.add(app.getResources().getString(R.string.error_import_io));
			}
			finally {
				if(reader != null) {
					try{ reader.close(); } catch(Exception e) {}
				}

				reader = null;
			}
			
			return Boolean.FALSE;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(listener != null) {
				listener.onImportFinished(result, messages);
			}
			
			state = IDLE;
		}
		
		@Override
		protected void onProgressUpdate(ProgressMessage... values) {

			if(listener != null) {
				listener.onProgress(values[0]);
			}
		}
		
		@Override
		protected void onCancelled() {
			if(listener != null) {
				listener.onImportCancelled();
			}
			state = IDLE;
		}
		
		@Override
		protected void onPreExecute() {
			if(listener != null) {
				listener.onImportStarted(fileName);
			}
		}
	}
	
	public interface ImportListener {
		public void onImportStarted(String filename);
		public void onImportFinished(boolean completed, List<String> messages);
		public void onImportCancelled();
		public void onProgress(ProgressMessage progress);
	}
}
