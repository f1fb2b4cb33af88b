/*
 * Shows a searchable list from which the user picks one item, then closes and hands the pick to an
 * ArticleSelectionListener. When a partner with a price list is given, rows are that partner's
 * article-partner entries from articlePartnerRepository, shown through ArticlePartnerAdapter.
 * Otherwise rows are articles from articleDao, shown through ArticleAdapter. The category spinner,
 * the filter text and the endless-scroll listener all lead into loadPage, which queries 100 rows
 * at a time on the calling thread and appends them to the active adapter. A fresh search clears
 * that adapter and resets the scroll listener before loading page 0.
 */
package com.rallalin.ireappro;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.utils.EndlessScrollListener;

import java.util.ArrayList;
import java.util.List;

import app.ui.AppDatabase;
import app.ui.ArticleSelectionListener;

public class ArticleListDialog extends Dialog implements ArticlePartnerAdapter.PartnerClickListener, ArticleAdapter.ArticleClickListener {
	
	private ListView listView;
	private ArticleAdapter articleAdapter;
	private ArticlePartnerAdapter partnerAdapter;
	private Spinner categorySpinner;
	private EditText filterEdit;
	private Button clearButton;
	private ProgressBar progressBar;
	private AppDatabase dataManager;
	private iReapApplication app;
	private EndlessScrollListener scrollListener;
	// receives the selected article or article partner
	private ArticleSelectionListener selectionCallback;
	// debounces reloads while the filter text is being typed
	Handler handler = new Handler();
	/**
	 * True only while loadPage runs; reloadRunnable skips its reload while this is set.
	 */
	private boolean loading = false;
	/**
	 * Wait between a filter edit and the reload attempt it schedules.
	 */
	private long delayMillis = 100;
	/**
	 * Wall-clock time of the most recent filter change, read by reloadRunnable.
	 */
	private long lastTextChangeTime = 0;
	/**
	 * Categories in spinner order; spinner position n (n of 1 or more) maps to element n - 1,
	 * because position 0 is the all-categories entry.
	 */
	private List<Category> categories = new ArrayList<>();

    /**
     * includeNonStock and includeInactive reach only the article query, so they have no effect in
     * price-list mode; checkAvailability also needs a loaded salesman device at query time.
     */
    private boolean includeNonStock=false, includeInactive=false, checkAvailability=false;

	/**
	 * Decides the mode: non-null with a price list selects article-partner rows, anything else
	 * selects plain articles.
	 */
	private Partner partner;
	
	public ArticleListDialog(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, ArticleSelectionListener articleSelectionListener) {
		super(context, R.style.AppBaseDialogTheme);
		init(context, app, loadNonStock, loadInactiveStock, "", articleSelectionListener,null, false);
	}

	public ArticleListDialog(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, ArticleSelectionListener articleSelectionListener, Partner partner) {
		super(context, R.style.AppBaseDialogTheme);
		init(context, app, loadNonStock, loadInactiveStock, "", articleSelectionListener,partner, false);
	}

	// convenient constructor
	public ArticleListDialog(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, String searchPattern, ArticleSelectionListener articleSelectionListener) {
		super(context, R.style.AppBaseDialogTheme);
		init(context, app, loadNonStock, loadInactiveStock, searchPattern, articleSelectionListener,null, false);
	}
	
	// convenient constructor
	public ArticleListDialog(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, String searchPattern, ArticleSelectionListener articleSelectionListener, Partner partner) {
		super(context, R.style.AppBaseDialogTheme);
		init(context, app, loadNonStock, loadInactiveStock, searchPattern, articleSelectionListener,partner, false);
	}

	// convenient constructor
	public ArticleListDialog(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, String searchPattern, ArticleSelectionListener articleSelectionListener, Partner partner, boolean checkAvailability) {
		super(context, R.style.AppBaseDialogTheme);
		init(context, app, loadNonStock, loadInactiveStock, searchPattern, articleSelectionListener,partner, checkAvailability);
	}

	/**
	 * Every constructor ends here; searchPattern is put back into the filter on each category
	 * selection, and partner2 fixes the display mode for the dialog's lifetime. findViews must
	 * follow setContentView because it needs the inflated layout.
	 */
	private void init(Context context, iReapApplication app, boolean loadNonStock, boolean loadInactiveStock, final String searchPattern, final ArticleSelectionListener articleSelectionListener, final Partner partner2, boolean checkAvailability) {
		this.app = app;
		this.partner = partner2;
		this.includeNonStock = loadNonStock;
		this.includeInactive = loadInactiveStock;
		this.selectionCallback = articleSelectionListener;
        this.checkAvailability = checkAvailability;
		setContentView(R.layout.articlelist_dialog);
		setTitle(context.getResources().getString(R.string.article_dialog_choose_item));
		findViews();
		dataManager = AppDatabase.getInstance(context);
		// Categories are read once, so any added later appear only in a newly built dialog.
		categories = dataManager.categoryDao.findAll();
		List<String> categoryStrings = new ArrayList<>();
		categoryStrings.add(context.getResources().getString(R.string.article_dialog_all_categories));
		for (Category c : categories) {
			categoryStrings.add(c.getName());
		}
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, categoryStrings);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		categorySpinner.setAdapter(spinnerArrayAdapter);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Clearing and then appending resets the filter to searchPattern for the new
				// category.
				filterEdit.setText("");
				filterEdit.append(searchPattern);
				// refresh when a spinner item is selected
					if (partner2!=null && partner2.getPriceList() != null) {
						partnerAdapter.clearPartners();
					} else {
						articleAdapter.clearArticles();
					}
					// Resetting lets the scroll listener count pages from the start again,
					// matching the now empty adapter.
					scrollListener.reset();
					loadPage(0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// not implemented			
			}
		});
		TextView emptyText = (TextView) findViewById(R.id.empty);
		emptyText.setText(R.string.text_nodata);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setEmptyView(emptyText);		// Retain an instance so that you can call `reset()` for fresh searches
		scrollListener = new EndlessScrollListener() {
			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// Triggered only when new data needs to be appended to the list
				loadPage(page -1 ); // as we count from 0, but the callback from 1...
				// For example, callback page 3 becomes loadPage(2), which reads from offset 200.
				return true;
			}
		};
		// Attach the listener to the AdapterView
		listView.setOnScrollListener(scrollListener);
		articleAdapter = new ArticleAdapter(context,app,this);
		partnerAdapter = new ArticlePartnerAdapter(context,app,this);
		// Only one adapter is attached; the other is built but stays empty.
		if (partner2!=null && partner2.getPriceList() != null) {
			listView.setAdapter(partnerAdapter);	
		} else {
			listView.setAdapter(articleAdapter);	
		}
		filterEdit.addTextChangedListener(new TextWatcher() {
			// Starts true, so no reload is scheduled until an edit actually changes characters.
			boolean wasCleared = true;
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// before and count both zero means nothing was removed or inserted, as when an
				// already empty field is set to empty.
				if (before==0 && count==0) {
					wasCleared = true;
				} else {
					wasCleared = false;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Recorded on every change, including ignored ones, so reloadRunnable measures
				// from the latest edit.
				lastTextChangeTime = System.currentTimeMillis();
				if (wasCleared) {
					// no characters were removed or inserted, don't do anything
				} else {
					// Each qualifying edit posts its own runnable and none are cancelled, so
					// typing three characters quickly queues three reload attempts.
					handler.postDelayed(reloadRunnable, delayMillis);
				}
			}
		});
		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Emptying a non-empty field counts as an edit, so this triggers the delayed
				// reload with no filter.
				filterEdit.setText("");	
			}
		});
	}

	private Runnable reloadRunnable = new Runnable() {
		@Override
		public void run() {
			// With delayMillis 100 the threshold is lastTextChangeTime - 400; after an edit at
			// 10,000 ms, the check passes once the clock exceeds 9,600 ms.
			if (System.currentTimeMillis() > (lastTextChangeTime + delayMillis - 500)) {
				// While a page is loading, this attempt is dropped rather than retried.
				if (!loading) {
					if (partner!=null && partner.getPriceList() != null) {
						partnerAdapter.clearPartners();
					} else {
						articleAdapter.clearArticles();	
					}
					scrollListener.reset();
					loadPage(0);
				}
			}
		}
	};

	private void findViews() {
		categorySpinner = (Spinner) findViewById(R.id.spinner1);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		listView = (ListView) findViewById(android.R.id.list);
		filterEdit = (EditText) findViewById(R.id.list_filter);
		clearButton = (Button) findViewById(R.id.button_clear);
	}
	@Override
	public void onArticleClick(Article article) {
		dismiss();
		selectionCallback.onArticleSelected(article);
	}
	@Override
	public void onPartnerClicked(ArticlePartner partner) {
		dismiss();
		selectionCallback.onPartnerSelected(partner);
	}
	/**
	 * The offset is 100 * page with a limit of 100, so page 0 covers rows 0–99 and page 2 covers
	 * rows 200–299. The filter text is trimmed, and availability checking applies only when
	 * checkAvailability is set and app.loadSalesmanDevice() returns non-null.
	 */
	private void loadPage(int page) {
		showProgress();
		final List<Article> articles = new ArrayList<>();
		final List<ArticlePartner> partners = new ArrayList<>();
		if (partner!=null && partner.getPriceList() != null) {
			if (categorySpinner.getSelectedItemPosition() == 0) {
				// no category selected
				partners.addAll(dataManager.articlePartnerRepository.searchWholesaleArticlePartners(this.partner.getId(), 100, 100 * page,filterEdit.getText().toString().trim(),checkAvailability && app.loadSalesmanDevice()!=null));
			} else {
				// Spinner position 2 selects categories.get(1), and the category is passed by
				// name.
				partners.addAll(dataManager.articlePartnerRepository.searchArticlePartnersByCategory(this.partner.getId(), categories.get(categorySpinner.getSelectedItemPosition() - 1).getName(), 100, 100 * page,filterEdit.getText().toString().trim(),checkAvailability && app.loadSalesmanDevice()!=null));
			}
			partnerAdapter.addPartners(partners);
		} else {
			// Position 0 passes null as the category to findArticles.
			if (categorySpinner.getSelectedItemPosition() == 0) {
				// no category selected
				articles.addAll(dataManager.articleDao.findArticles(null, this.includeNonStock, this.includeInactive, "itemcode", 100, 100 * page,filterEdit.getText().toString().trim(),checkAvailability && app.loadSalesmanDevice()!=null));
			} else {
				articles.addAll(dataManager.articleDao.findArticles(categories.get(categorySpinner.getSelectedItemPosition() - 1).getName(), this.includeNonStock, this.includeInactive, "itemcode", 100, 100 * page,filterEdit.getText().toString().trim(),checkAvailability && app.loadSalesmanDevice()!=null));
			}
			articleAdapter.addArticles(articles);
		}
		// Runs only after the synchronous queries return, so loading is true just for the duration
		// of this call.
		hideProgress();
	}
	private void hideProgress() {
		loading = false;
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * loading and progress visibility always change together here and in hideProgress.
	 */
	private void showProgress() {
		loading = true;
		progressBar.setVisibility(View.VISIBLE);
	}
}
