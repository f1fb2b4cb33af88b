/*
 * Answers GET requests for articles as JSON, choosing one of three lookups in a fixed order: a
 * numeric id path variable, then an itemcode query parameter, then a paged listing. The
 * application and the database arrive as the route's init parameters at positions 0 and 1, and the
 * application's Gson instance serializes every reply. Each failure is returned as a serialized
 * ErrorInfo whose code matches the HTTP status, so clients read one body shape for 400, 404 and
 * 500 answers.
 */
package api;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class ArticleHandler extends BaseJsonHandler {

    private static final String TAG = "l3.b";

    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        // Init parameters are read by position, so the route must register the application first
        // and the database second; in the other order these calls would not yield the expected
        // types.
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        // A path id takes precedence: when it is present, the itemcode, page, category and filter
        // parameters are all ignored.
        if(pathVariables.containsKey("id")){
            // get specific article
            new StringBuilder().append("get specific article with id: ").append(pathVariables.get("id"));
            String articleId = pathVariables.get("id");
            try{
                // Only NumberFormatException is caught here, so a non-numeric id such as 12a, or
                // one beyond the int range, answers 400. An exception thrown by findById is not
                // handled in this method.
                int id = Integer.parseInt(articleId);
                Article article = database.articleDao.findById(id);
                if(article != null){
                    String jsonContent = gson.toJson(article);
                    return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
                } else {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(404);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("article with id" + id + " not found");
                    errorInfo.setExceptionMessage("article with id" + id + " not found");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
                }
            } catch (NumberFormatException e){
                Log.e(TAG, "id parameter is not a number");
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(400);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("id parameter is not a number");
                errorInfo.setExceptionMessage("id parameter is not a number");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
            }
        } else if(nanoRequest.getParameters().containsKey("itemcode")){
            // get specific article
            String itemcode = nanoRequest.getParameters().get("itemcode").get(0);
            // Only the first value of a repeated itemcode parameter is used, so for
            // ?itemcode=A&itemcode=B the lookup is for A. The code is passed on as text, without
            // trimming or parsing.
            Article article = database.articleDao.findByItemCode(itemcode);
            if(article != null){
                String jsonContent = gson.toJson(article);
                return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
            } else {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(404);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("article with itemcode: " + itemcode + " not found");
                errorInfo.setExceptionMessage("article with itemcode: " + itemcode + " not found");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
            }
        } else {
            // read all article
            int page = 0;
            // page defaults to 0, the first page, when the parameter is absent. A non-numeric
            // value stops the request with 400 before any query runs.
            if(nanoRequest.getParameters().containsKey("page")){
                String pageValue = nanoRequest.getParameters().get("page").get(0);
                try{
                    page = Integer.parseInt(pageValue);
                } catch (NumberFormatException e){
                    Log.e(TAG, "invalid page value, must be a number");
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("invalid page value, must be a number");
                    errorInfo.setExceptionMessage("invalid page value, must be a number");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
                }
            }
            new StringBuilder().append("retrieving page: ").append(page);
            // An absent category reaches findArticles as an empty string and an absent filter as
            // null; those are the values the DAO receives when the client omits them.
            String category = "";
            if(nanoRequest.getParameters().containsKey("category")){
                category = nanoRequest.getParameters().get("category").get(0);
                new StringBuilder().append("category: ").append(category);
            }
            String filter = null;
            if(nanoRequest.getParameters().containsKey("filter")){
                filter = nanoRequest.getParameters().get("filter").get(0);
                new StringBuilder().append("filter: ").append(filter);
            }
            try{
                // Pages hold 20 rows and the offset is page*20, so page 0 reads rows 0 to 19 and
                // page 3 reads rows 60 to 79. The multiplication is int arithmetic, so only pages
                // up to 107374182 give a non-negative offset.
                List<Article> articleList = database.articleDao.findArticles(category, false, false, "itemcode",
                        20, page*20, filter);
                new StringBuilder().append("num of article: ").append(articleList.size());
                for(Article article : articleList){
                    if(article.getSpecialPrice() != null){
                        article.setNormalPrice(article.getNormalPrice());
                        article.setPromoPrice(article.getPromoPrice());
                        article.setWholesalePrice(article.getWholesalePrice());
                        article.setWholesalePromoPrice(article.getWholesalePromoPrice());
                    }
                }
                String jsonContent = gson.toJson(articleList);
                return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
            } catch (Exception e){
                // Unlike the id and itemcode branches, the listing catches every exception from
                // the query and turns it into a 500 ErrorInfo after logging the stack trace.
                Log.e(TAG, "error getting article", e);
                e.printStackTrace();
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(500);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("error getting article");
                errorInfo.setExceptionMessage("error getting article");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.INTERNAL_ERROR, getMimeType(), jsonContent);
            }
        }
    }
}
