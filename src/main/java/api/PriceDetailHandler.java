/*
 * Looks up a single price-list detail row for a price list id and an article id passed as query
 * parameters, and returns it as JSON. The application object and database come from the route's
 * init parameters at indices 0 and 1. Replies are built by the base class's jsonResponse with this
 * handler's MIME type. A missing parameter or a non-numeric id gives 400, and a pair with no
 * detail row gives 404; each error is sent as a serialized ErrorInfo.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;

import app.ui.AppDatabase;

import java.util.Map;

public class PriceDetailHandler extends BaseNanolet {
    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> headers, NanoHTTPD.IHTTPSession request) {
        // Indices 0 and 1 must match the order in which the route's init parameters were supplied.
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        final AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();

        // Both parameters must be present. Only the first value of each (get(0)) is used if a
        // parameter is repeated.
        if (
                request.getParameters().containsKey("article_id")
                        && request.getParameters().containsKey("price_list_id")
        ) {
            PriceList priceList;
            Article article;
            try {
                // price_list_id is parsed as a long and article_id as an int. For example, "12a",
                // or "3000000000" for article_id (beyond int range), throws NumberFormatException
                // and ends in the 400 below.
                priceList = db.priceListDao.findById(Long.parseLong(request.getParameters().get("price_list_id").get(0)));
                article = db.articleDao.findById(Integer.parseInt(request.getParameters().get("article_id").get(0)));
            } catch (NumberFormatException e) {
                ErrorInfo error = new ErrorInfo();
                error.setCode(400);
                error.setUrl(request.getUri());
                error.setInternalMessage("invalid id value, must be a number");
                error.setExceptionMessage("invalid id value, must be a number");
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), gson.toJson(error));
            }
            // The DAO receives the loaded entities, not the raw ids. A null result means no detail
            // exists for that pair.
            PriceListDetail detail = db.priceListDetailDao.findByHeaderAndArticle(priceList, article);
            if (detail != null) {
                String json = gson.toJson(detail);
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);

            } else {
                ErrorInfo error = new ErrorInfo();
                error.setCode(404);
                error.setUrl(request.getUri());
                // The message quotes the raw article_id text exactly as received.
                error.setInternalMessage("article with id: " + request.getParameters().get("article_id").get(0) + " not found");
                error.setExceptionMessage("article with id: " + request.getParameters().get("article_id").get(0) + " not found");
                String json = gson.toJson(error);
                return jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);
            }
        } else {
            // Reached when either article_id or price_list_id is absent from the query.
            ErrorInfo error = new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setInternalMessage("invalid page value, must be a number");
            error.setExceptionMessage("invalid page value, must be a number");
            String json = gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }
}
