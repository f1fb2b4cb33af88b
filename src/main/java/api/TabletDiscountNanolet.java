/*
 * Answers GET requests for the discount data of one article, driven by query parameters.
 * article_id is required and must match an article. price_list_id, when given, selects that
 * article's price list detail. date, when given, selects the quantity discount in force for the
 * article on that day, together with its lines. Each optional part left out stays null or empty,
 * and the three parts are wrapped in a TabletDiscount and serialized; bad or unknown input gets
 * 400 with an ErrorInfo.
 */
package api;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.PriceListDetail;
import com.rallalin.ireappro.model.TabletDiscount;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class TabletDiscountNanolet extends BaseJsonHandler {

    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    public TabletDiscountNanolet() {
    }



    @Override
    public NanoHTTPD.Response get(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {
        iReapApplication app= session.initParameter(0,iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson=app.getGson();


        Article article=null;
        // These are the values returned when the matching parameter is absent: an empty line list,
        // and null for the price detail and the discount header.
        List<DiscountByQtyLine> listDiscByQty=new ArrayList<>();
        PriceListDetail ds=null;
        DiscountByQty discByQty=null;

        if (request.getParameters().containsKey("article_id")) {
            try {
                // Only the first value of a repeated parameter is used. A non-numeric id is logged
                // and leaves article null, so the not-found branch below answers it.
                article= db.articleDao.findById(Integer.parseInt((request.getParameters().get("article_id")).get(0)));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // Both a non-numeric id such as abc and a numeric id with no matching row arrive here
            // and get a 400 response.
            if (article==null)
            {
                ErrorInfo error=new ErrorInfo();
                error.setCode(400);
                error.setUrl(request.getUri());
                error.setInternalMessage("article with id" + request.getParameters().get("article_id").get(0) +" not found");
                error.setExceptionMessage("article with id" + request.getParameters().get("article_id").get(0) +" not found");
                String json=gson.toJson(error);
                return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }

            if (request.getParameters().containsKey("price_list_id"))
            {
                PriceList pl;
                try {
                    // Parsed as a long, unlike the int article id; a non-numeric value returns 400
                    // at once.
                    pl= db.priceListDao.findById(Long.parseLong(request.getParameters().get("price_list_id").get(0)));
                } catch (NumberFormatException e) {
                    ErrorInfo error=new ErrorInfo();
                    error.setCode(400);
                    error.setUrl(request.getUri());
                    error.setInternalMessage("invalid price_list_id value, must be a number");
                    error.setExceptionMessage("invalid price_list_id value, must be a number");
                    String json=gson.toJson(error);
                    return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }
                // Runs only after a numeric price list id, using the article already confirmed
                // above.
                ds=db.priceListDetailDao.findByHeaderAndArticle(pl, article);
            }

            if (request.getParameters().containsKey("date"))
            {
                Date docDate=null;
                try {
                    docDate = sdf.parse(request.getParameters().get("date").get(0));
                } catch (ParseException e) {
                    e.printStackTrace();
                    ErrorInfo error=new ErrorInfo();
                    error.setCode(400);
                    error.setUrl(request.getUri());
                    error.setInternalMessage("invalid doc date value, must be a valid");
                    error.setExceptionMessage("invalid doc date value, must be a valid");
                    String json=gson.toJson(error);
                    return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                }

                // The header lookup uses the parsed date, and its result is passed straight on to
                // fetch its discount lines.
                discByQty= db.discountByQtyDao.findByArticle(article, docDate);
                listDiscByQty=db.discountByQtyLineDao.findLines(discByQty);


            }



        } else {
            ErrorInfo error=new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setInternalMessage("invalid article_id value, must be a valid");
            error.setExceptionMessage("invalid article_id value, must be a valid");
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }

        //populate the json response
        TabletDiscount td=new TabletDiscount(ds,discByQty,listDiscByQty);
        // Reached only with an existing article, so the response always belongs to a real article
        // even when every optional part is null.
        String json=gson.toJson(td);
        return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }
}
