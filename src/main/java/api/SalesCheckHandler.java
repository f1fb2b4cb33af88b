/*
 * Checks whether a posted sale can be served from stock. It totals the quantity needed per stock
 * article across all sale lines, expands non-stock set articles into their components, and returns
 * the articles whose quantity is below that total. The sale arrives as JSON in the postData form
 * field, and set components are loaded from the local database. The result is a JSON array of
 * LineAdapter entries, empty when everything is covered; errors become ErrorInfo bodies with code
 * 400 or 500.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ArticleInSalesLine;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.LineAdapter;
import com.rallalin.ireappro.model.Sales;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;

public class SalesCheckHandler extends RouterNanoHTTPD.DefaultStreamHandler {

    /**
     * Init parameters are read by position: 0 the application, 1 the database; the service at
     * index 2 is read but not used in this method.
     */
    @Override
    public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource session, Map<String, String> files, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        ApiService apiService = session.initParameter(2, ApiService.class);
        Gson gson = app.getGson();
        Map<String, String> params = new HashMap<>();
        // underStockLines becomes the response body; totalLines holds one entry per distinct
        // article id, and both exist only for this request.
        List<LineAdapter> underStockLines = new ArrayList<>();
        List<ArticleInSalesLine> totalLines = new ArrayList<>();
        try {
            request.parseBody(params);
            if (params.containsKey("postData")) {
                String json = params.get("postData");
                new StringBuilder().append("json=").append(json);
                // Unparseable JSON throws JsonParseException here, outside the inner try, so it
                // reaches the outer handler and returns 400 rather than the generic 500.
                Sales sales = gson.fromJson(json, Sales.class);
                try {
                    // sum up the stock needed per article, sets count through their components
                    for (Sales.Line line : sales.getLines()) {
                        Article article = line.getArticle();
                        // Only non-stock sets get their bill of materials from the database; other
                        // articles keep whatever bom came in the posted JSON.
                        if (article.isNonStock() && article.isSets()) {
                            article.setBom(database.complineDao.findComponentLinesByParent(line.getArticle()));
                        }
                        double quantity = line.getQuantity();
                        // A stock article counts its own quantity, and lines with the same article
                        // id merge: lines of 2 and 3 give one total of 5. BigDecimal.valueOf keeps
                        // sums such as 0.1 + 0.2 at exactly 0.3.
                        if (!article.isNonStock()) {
                            boolean exists = false;
                            for (ArticleInSalesLine articleInSalesLine : totalLines) {
                                if (articleInSalesLine.getArticle().getId() == article.getId()) {
                                    articleInSalesLine.setQuantity(BigDecimal.valueOf(articleInSalesLine.getQuantity()).add(BigDecimal.valueOf(quantity)).doubleValue());
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                totalLines.add(new ArticleInSalesLine(article, quantity));
                            }
                        } else {
                            // is set ?
                            if (article.isSets()) {
                                List<ComponentLine> componentLines = article.getBom();
                                for (ComponentLine cl : componentLines) {
                                    if(cl.isDeleted()){
                                        continue;
                                    }
                                    boolean exists = false;
                                    for (ArticleInSalesLine articleInSalesLine : totalLines) {
                                        // Components merge with directly sold articles of the same
                                        // id, so an article sold both on its own and inside a set
                                        // is checked against one combined total.
                                        if (articleInSalesLine.getArticle().getId() == cl.getComponent().getId()) {
                                            articleInSalesLine.setQuantity(BigDecimal.valueOf(articleInSalesLine.getQuantity()).add(BigDecimal.valueOf((cl.getQuantity() * quantity))).doubleValue());
                                            exists = true;
                                            break;
                                        }
                                    }
                                    if (!exists) {
                                        totalLines.add(new ArticleInSalesLine(cl.getComponent(), quantity * cl.getQuantity()));
                                    }
                                }
                            }
                        }
                    }
                    for (ArticleInSalesLine totalLine : totalLines) {
                        // Compares against the quantity held on the article object itself, from
                        // the posted JSON or the loaded component. Only a strict shortfall is
                        // reported: stock equal to the total passes.
                        if(totalLine.getArticle().getQuantity() < totalLine.getQuantity()){
                            underStockLines.add(new LineAdapter(totalLine.getArticle(), totalLine.getQuantity()));
                        }
                    }
                } catch (Exception e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(500);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("Cannot Check sales data");
                    info.setInternalMessage("Cannot Check sales data");
                    String errorJson = gson.toJson(info);
                    return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), errorJson);
                }
            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("no post data found");
                info.setInternalMessage("no post data found");
                String json = gson.toJson(info);
                return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }
            // Reached only after a successful check; an empty array means every article in the
            // sale is covered.
            String json = gson.toJson(underStockLines);
            return buildResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
        } catch (IOException ioe) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            String json = gson.toJson(info);
            return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (NanoHTTPD.ResponseException be) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(be.getMessage());
            info.setInternalMessage(be.getMessage());
            String json = gson.toJson(info);
            return buildResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (JsonParseException jpe) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setExceptionMessage("invalid post data");
            info.setInternalMessage("invalid post data");
            String json = gson.toJson(info);
            return buildResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }

    /**
     * Sends a fixed-length body whose length comes from the same getBytes encoding as the stream.
     */
    protected NanoHTTPD.Response buildResponse(NanoHTTPD.Response.IStatus status, String contentType, String data) {
        return NanoHTTPD.newFixedLengthResponse(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
    }

    @Override
    public InputStream getData() {
        // Responses are built from strings in this handler, so a call to the stream accessor
        // throws.
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }
}
