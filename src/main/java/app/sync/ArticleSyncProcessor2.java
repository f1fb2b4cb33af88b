/*
 * Pulls articles from the server in pages of up to 500 and merges them into the local database.
 * start() queues a gzip GET, and parseArticles turns the body into a list. A non-empty list goes
 * to ArticleSaveTask on its own thread, which inserts or updates each row and then posts the last
 * update time and id back to the server. Only after that POST succeeds does onLastPageResponse
 * call start() again, so page, callback and dateFormat are shared by the outer object and every
 * task it spawns. Every failure path ends with a STATUS_CLOSE broadcast, and success ends with the
 * callback or a completion broadcast.
 */
package app.sync;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONObject;

public class ArticleSyncProcessor2 extends BaseSyncProcessor {

    private final AppDatabase database;
    /**
     * Counts pages for this object's whole lifetime; start() bumps it before each request, so the
     * first request is page 1, and the number appears in progress and error messages.
     */
    private int page = 0;
    /**
     * Formats the last article's update time for the synctime parameter, to whole seconds in the
     * device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * When non-null, onComplete() is called instead of broadcasting the sync-complete message.
     */
    private SyncCallback callback;

    public ArticleSyncProcessor2(Context context, iReapApplication app) {
        super(context, app);
        database = AppDatabase.getInstance(context);
    }

    @Override
    public void start() {
        // Incremented first so the status text and any later error message name the page being
        // requested.
        page = page + 1;
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_article)+" #"+page, 1, 0);

        // maxresult=500 caps the page, and ArticleSaveTask compares list sizes against the same
        // 500, so changing one means changing the others.
        String url =
                Uri.parse(ApiUrls.ARTICLES).buildUpon()
                        .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                        .appendQueryParameter("lastupdate", "true")
                        .appendQueryParameter("maxresult", String.valueOf(500))
                        .build().toString();

        GzipStringRequest request = new GzipStringRequest(
                Request.Method.GET, url,
                response -> {
                    parseArticles(response);
                },
                //error listener
                this::handleError){
            @Override
            public Map<String, String> getHeaders()  {
                // Requests a compressed body and repeats the mobile reference from the query
                // string as the MobileIdx header.
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                headers.put("MobileIdx", SalesFilter.getInstance().getReference());
                return headers;
            }
        };

        RequestManager.getInstance().addToQueue(request);
    }

    public void setCallback(SyncCallback callback) {
        this.callback = callback;
    }

    /**
     * Malformed JSON closes the run with a server error naming the page, and a null or empty list
     * finishes the sync. Any other list is saved off the calling thread.
     */
    private void parseArticles(String response){

        Gson gson = getApplication().getGson();
        Type articleListType = new ArticleListType(this).getType();

        List<Article> articles;
        try{
            articles = gson.fromJson(response, articleListType);
        }catch (Exception e){
            Log.e("SyncArticleProcessor","parse error",e);
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)+" \n("+getContext().getString(R.string.text_sync_progress_article)+" #"+page+").", 1 , 1);
            return;
        }

        if(articles==null || articles.isEmpty()){
            if(callback!=null){
                callback.onComplete();
            }else {
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
            }
        }else{

            // A fresh single-thread executor per page; shutdown() right after execute() still lets
            // the queued task run to the end, then frees the thread.
            ExecutorService threadPool = Executors.newSingleThreadExecutor();
            ArticleSaveTask task = new ArticleSaveTask(getContext(), database, articles);
            threadPool.execute(task);
            threadPool.shutdown();
        }
    }

    /**
     * Code 0 is shown as a network error, 400 as a bad request and anything else as a server
     * error; the last two name the page.
     */
    private void handleError(VolleyError error){

        ErrorInfo info = toErrorInfo(error);
        if(info.getCode()==0){

            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        }else if(info.getCode()==400){

            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_badrequest)+" \n("+getContext().getString(R.string.text_sync_progress_article)+" #"+page+").",
                    1 , 1);
        }else{

            sendStatusBroadcast("STATUS_CLOSE",
                    getContext().getString(R.string.error_server)+" \n("+getContext().getString(R.string.text_sync_progress_article)+" #"+page+").",
                    1 , 1);
        }
    }

    /**
     * Writes one page of articles on the executor thread, then decides whether to fetch another.
     * hasMore, lastUpdate and lastId are filled during run() and read afterwards by
     * requestNextPage and onLastPageResponse.
     */
    public class ArticleSaveTask implements Runnable{

        private final Context context;
        private final AppDatabase database;
        private final List<Article> articles;

        private boolean hasMore = false;
        private Date lastUpdate = null;
        private int lastId = 0;

        public ArticleSaveTask(final Context context, final AppDatabase database, final List<Article> articles){
            this.context = context;
            this.database = database;
            this.articles = articles;
        }

        @Override
        public void run() {
            try {

                // articles is never empty here because parseArticles only schedules non-empty
                // lists, and the articles.get(0) check after the loop relies on that.
                sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_article) + " #" + page,articles.size(), 0);

                // A page of 500 or more means another page may follow; a shorter page is the last
                // one.
                hasMore = articles.size()>=500;

                int workIndex = 1;

                for(Article article : articles){

                    article.dump();

                    // Matches by id: new ids are inserted as they are, and known ones are merged
                    // into the stored row so the local choices below can be applied.
                    Article existingArticle = database.articleDao.findById(article.getId());
                    if(existingArticle == null){
                        database.articleDao.insert(article);
                    }else{
                        existingArticle.updateFrom(article);

                        // After the merge, a differing item code is replaced by the incoming one.
                        // It is trimmed unless only whitespace differs: stored "AB1" vs incoming "
                        // AB1" keeps " AB1", while stored "AB1" vs incoming " XY2 " becomes "XY2".
                        if(!existingArticle.getItemCode().equals(article.getItemCode())){
                            if(existingArticle.getItemCode().trim().equals(article.getItemCode().trim())){
                                existingArticle.setItemCode(article.getItemCode());
                            }else{
                                existingArticle.setItemCode(article.getItemCode().trim());
                            }
                        }

                        // Under the Standard costing method the server cost always overwrites the
                        // stored one; under any other method only non-stock articles take it, and
                        // stock articles keep their local cost.
                        String salesType = SalesFilter.getInstance().getCostingMethod();

                        if("Standard".equals(salesType)){
                            existingArticle.setCost(article.getCost());
                        }else{
                            if(article.isNonStock()){
                                existingArticle.setCost(article.getCost());
                            }
                        }

                        database.articleDao.update(existingArticle);
                    }

                    // Overwritten for each article, so after the loop these hold the last article
                    // in list order, which becomes the sync point.
                    lastUpdate = article.getUpdateTime();
                    lastId = article.getId();
                    sendStatusBroadcast("STATUS_SHOW", context.getString(R.string.text_sync_progress_article)+" #"+page, articles.size(), workIndex);

                    workIndex++;
                }

                // a full page whose first and last update times are equal cannot advance the sync
                requestNextPage((!Objects.equals(articles.get(0).getUpdateTime(), articles.get(articles.size()-1).getUpdateTime()) || articles.size()!=500)? true:false);
            }catch(Exception e){
                // Any database or data error ends with the same looping message as a page that
                // cannot advance.
                Log.e("ProcessArticleTask", "Error processing article ", e);
                requestNextPage(false);
            }
        }

        /**
         * A 320-article page, or a 500-article page spanning two update times, arrives here true
         * and goes on to the POST, while 500 articles sharing one time arrive false. A null
         * lastUpdate skips the POST and completes at once, and the POST's reply decides whether
         * start() runs again.
         */
        private void requestNextPage(Boolean finished){
            if(finished){

                if(lastUpdate != null){
                    String synctime = dateFormat.format( lastUpdate );

                    // Sends the sync point, the last article's update time and id, as query
                    // parameters on a POST with no body.
                    String urlLastSync =
                            Uri.parse(ApiUrls.ARTICLE_UPDATES).buildUpon()
                                    .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                                    .appendQueryParameter("objecttype", "Article")
                                    .appendQueryParameter("synctime", synctime)
                                    .appendQueryParameter("lastid", String.valueOf(lastId))
                                    .build().toString();

                    JsonObjectRequest request = new JsonObjectRequest(
                            Request.Method.POST,
                            urlLastSync,
                            null,
                            this::onLastPageResponse,
                            this::onRequestError
                    );

                    RequestManager.getInstance().addToQueue(request);

                }else{
                    if(callback!=null){
                        callback.onComplete();
                    }else {
                        sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                    }
                }
            }else{
                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.msg_looping)+" \n("+getContext().getString(R.string.text_sync_progress_article)+").", 1, 1);
            }
        }

        /**
         * Runs only after the sync point was accepted: a page of 500 or more loops back to start()
         * for the next page number, and otherwise the sync finishes.
         */
        private void onLastPageResponse(JSONObject response){
            if(hasMore){
                start();
            }else{
                if(callback!=null){
                    callback.onComplete();
                }else {
                    sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
                }
            }
        }

        /**
         * Same code mapping as handleError, but the message is tagged lastSync instead of a page
         * number.
         */
        private void onRequestError(VolleyError error){

            ErrorInfo info = toErrorInfo(error);
            if(info.getCode()==0){

                sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
            }else if(info.getCode()==400){

                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_badrequest)+" \n("+getContext().getString(R.string.text_sync_progress_article)+" lastSync).",
                        1 , 1);
            }else{

                sendStatusBroadcast("STATUS_CLOSE",
                        getContext().getString(R.string.error_server)+" \n("+getContext().getString(R.string.text_sync_progress_article)+" lastSync).",
                        1 , 1);
            }
        }
    }
}
