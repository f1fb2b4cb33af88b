/*
 * Answers GET requests about quantity discounts, choosing a mode by which query parameters are
 * present. With article_id and date, it loads the article and returns the discount that applies to
 * it on that date, or {} when there is none. With only date, it returns whether any discount is
 * active then; without date, it answers 400. Each rejection built here is a serialised ErrorInfo
 * with a matching HTTP status.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.AppDatabase;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class DiscountQuantityHandler extends BaseJsonHandler {

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> urlParams, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        // Created per call, so concurrent requests never share one SimpleDateFormat, which is not
        // thread-safe. Parsing is lenient: out-of-range fields roll over, and text after a valid
        // date is ignored rather than rejected.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        // Only the first value of each parameter is used when it is repeated.
        if(request.getParameters().containsKey("article_id") && request.getParameters().containsKey("date")) {
            Date doc_date;
            try {
                doc_date = dateFormat.parse(request.getParameters().get("date").get(0));
            } catch (ParseException e) {
                e.printStackTrace();
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid doc date value, must be a valid");
                info.setExceptionMessage("invalid doc date value, must be a valid");
                String json = gson.toJson(info);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(),  json);
            }

            int article_id;
            try {
                // A non-numeric value, or one beyond int range such as 3000000000, is rejected
                // with 400 before any database access.
                article_id = Integer.parseInt(request.getParameters().get("article_id").get(0));
            } catch (NumberFormatException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid article_id value, must be a number");
                info.setExceptionMessage("invalid article_id value, must be a number");
                String json = gson.toJson(info);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(),  json);
            }
            // The discount lookup takes the article entity, not the raw id, hence this load first.
            Article article = database.articleDao.findById(article_id);

            // The parsed date is midnight local time of the given day, so any matching against a
            // time of day is left to the DAO.
            DiscountByQty discountByQty = database.discountByQtyDao.findByArticle(article, doc_date);

            if(discountByQty != null) {

                String json = gson.toJson(discountByQty);
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
            } else {
                // Having no discount is still a success: an empty object with 200, not a 404.
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  "{}");
            }
        } else if(request.getParameters().containsKey("date")){
            Date doc_date;
            try {
                doc_date = dateFormat.parse(request.getParameters().get("date").get(0));
            } catch (ParseException e) {
                e.printStackTrace();
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setInternalMessage("invalid doc date value, must be a valid");
                info.setExceptionMessage("invalid doc date value, must be a valid");
                String json = gson.toJson(info);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(),  json);
            }
            // Reached only when article_id is absent; the answer is a single flag such as
            // {"is_active":true}.
            boolean is_active = database.discountByQtyDao.hasActive(doc_date);
            JsonObject info = new JsonObject();
            info.addProperty("is_active", is_active);
            String json = info.toString();
            return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
        } else {
            // Reached only when date is absent; the message names article_id if it was sent, and
            // otherwise stays empty.
            String internalMessage = "";
            String exceptionMessage = "";
            if(request.getParameters().containsKey("article_id")) {
                exceptionMessage = internalMessage = "invalid article_id value, must be a number";
            }
            if(request.getParameters().containsKey("date")) {
                internalMessage = "invalid date value, must be a valid";
                exceptionMessage = "invalid date value, must be a valid";
            }
            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setInternalMessage(internalMessage);
            info.setExceptionMessage(exceptionMessage);
            String json = gson.toJson(info);
            return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(),  json);
        }



    }
}
