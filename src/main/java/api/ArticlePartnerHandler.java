/*
 * Serves article-partner records as JSON over GET. A single record is addressed by an article id
 * and a partner id in the path; through query parameters instead, a record is found by item code
 * or a paged list is returned for one partner. When a single record is requested by path with a
 * date query parameter, the quantity discounts for that article and date are loaded and attached
 * before serialization. The application and the database come from the route's init parameters at
 * positions 0 and 1, and every error is a serialized ErrorInfo carrying the HTTP code.
 */
package api;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticlePartner;
import com.rallalin.ireappro.model.ErrorInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class ArticlePartnerHandler extends BaseJsonHandler {

    private static final String TAG = "l3.c";

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        // Both path ids are required. With only one of them, the request falls to the
        // query-parameter branch. Both must be numeric; a non-numeric one answers 400.
        if(pathVariables.containsKey("article_id") && pathVariables.containsKey("partner_id")){
            // both article and partner id are defined, must retrieve specific ArticlePartner
            ArticlePartner articlePartner;
            try{
                // Both ids are parsed inside one try, so a non-numeric value in either one gives
                // the same 400 message, which does not say which id was wrong.
                articlePartner = database.articlePartnerRepository.getArticlePartnerById(Integer.parseInt(pathVariables
                        .get("article_id")), Integer.parseInt(pathVariables.get("partner_id")));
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
            // Without a date parameter the record is returned as the repository built it, with no
            // discount lookup.
            if(nanoRequest.getParameters().containsKey("date")){
                Date docDate = null;
                try {
                    // DateFormat.parse reads from the start of the text and does not require the
                    // whole string to be consumed, so trailing characters after a valid yyyy-MM-dd
                    // prefix are accepted. Text that does not begin with a date answers 400.
                    docDate = dateFormat.parse(nanoRequest.getParameters().get("date").get(0));
                } catch (ParseException e) {
                    e.printStackTrace();
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("invalid doc date value, must be a valid");
                    errorInfo.setExceptionMessage("invalid doc date value, must be a valid");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
                }
                // Discounts are attached only when the record exists. A missing record still goes
                // on to the 404 below, even when the date was valid.
                if(articlePartner != null){
                    // article_id already parsed without error above, so this second parse cannot
                    // throw. The article is reloaded by id because findByArticle takes an Article
                    // rather than an id.
                    Article article = database.articleDao.findById(Integer.parseInt(pathVariables
                            .get("article_id")));
                    articlePartner.setDiscountByQty(database.discountByQtyDao.findByArticle(article, docDate));
                }
            }
            // The 404 message names only the article id, whichever of the two ids had no match.
            if(articlePartner != null){
                String jsonContent = gson.toJson(articlePartner);
                return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
            } else {
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(404);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("article with id: " + pathVariables
                        .get("article_id") + " not found");
                errorInfo.setExceptionMessage("article with id: " + pathVariables
                        .get("article_id") + " not found");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
            }
        } else {
            // Partner id defaults to 0 when absent, and that value is used by both the itemcode
            // lookup and the list. A non-numeric value answers 400.
            int partnerId = 0;
            // partner_id is parsed before the itemcode check, so a bad partner_id answers 400 even
            // when an itemcode is also given.
            if(nanoRequest.getParameters().containsKey("partner_id")){
                String partnerIdStr = nanoRequest.getParameters().get("partner_id").get(0);
                try{
                    partnerId = Integer.parseInt(partnerIdStr);
                } catch (NumberFormatException e){
                    Log.e(TAG, "invalid partner_id value, must be a number");
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("invalid partner_id value, must be a number");
                    errorInfo.setExceptionMessage("invalid partner_id value, must be a number");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
                }
            }
            // The itemcode lookup returns before page is parsed, so with an itemcode present an
            // invalid page value does not cause a 400. Only the first itemcode value is used.
            if(nanoRequest.getParameters().containsKey("itemcode")){
                String itemcode = nanoRequest.getParameters().get("itemcode").get(0);
                // The lookup receives both the item code and partnerId, which is 0 when no
                // partner_id was sent.
                ArticlePartner articlePartner = database.articlePartnerRepository.getArticlePartnerByItemCode(itemcode, partnerId);
                if(articlePartner != null){
                    String jsonContent = gson.toJson(articlePartner);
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
            }
            int page = 0;
            // page defaults to 0. A non-numeric value answers 400 before category, filter or the
            // search are touched.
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
            // An absent category is passed as an empty string and an absent filter as null.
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
            // Partner lists use pages of 50 with an offset of page*50, so page 2 covers rows 100
            // to 149. Pages above 42949672 overflow the int offset. Exceptions from the search are
            // not caught in this method.
            List<ArticlePartner> articlePartnerList = database.articlePartnerRepository.searchArticlePartners(partnerId, category,
                    50, page*50, filter);
            for(ArticlePartner ap : articlePartnerList){
                if(ap.getArticle().getSpecialPrice() != null){
                    ap.getArticle().setNormalPrice(ap.getArticle().getNormalPrice());
                    ap.getArticle().setPromoPrice(ap.getArticle().getPromoPrice());
                    ap.getArticle().setWholesalePrice(ap.getArticle().getWholesalePrice());
                    ap.getArticle().setWholesalePromoPrice(ap.getArticle().getWholesalePromoPrice());
                }
            }
            new StringBuilder().append("num of article partner: ").append(articlePartnerList.size());
            String jsonContent = gson.toJson(articlePartnerList);
            return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
        }
    }
}
