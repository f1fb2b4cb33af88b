package api;

import com.google.gson.Gson;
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

public class SalesCheckHandler extends m6.a_2.e_2 {

    @Override
    public l6.a_2.o_2 c(m6.a_2.j_2 session, Map<String, String> files, l6.a_2.m_2 request) {
        iReapApplication app = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        ApiService apiService = session.i(2, ApiService.class);
        Gson gson = app.getGson();
        Map<String, String> params = new HashMap<>();
        List<LineAdapter> underStockLines = new ArrayList<>();
        List<ArticleInSalesLine> totalLines = new ArrayList<>();
        try {
            request.c(params);
            if (params.containsKey("postData")) {
                String json = params.get("postData");
                new StringBuilder().append("json=").append(json);
                Sales sales = gson.fromJson(json, Sales.class);
                try {
                    // sum up the stock needed per article, sets count through their components
                    for (Sales.Line line : sales.getLines()) {
                        Article article = line.getArticle();
                        if (article.isNonStock() && article.isSets()) {
                            article.setBom(database.giDao.findBom(line.getArticle()));
                        }
                        double quantity = line.getQuantity();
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
                    return buildResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), errorJson);
                }
            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("no post data found");
                info.setInternalMessage("no post data found");
                String json = gson.toJson(info);
                return buildResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
            }
            String json = gson.toJson(underStockLines);
            return buildResponse(l6.a_2.o_2.d_2.OK, g(), json);
        } catch (IOException ioe) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            String json = gson.toJson(info);
            return buildResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        } catch (l6.a_2.p_2 be) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(be.getMessage());
            info.setInternalMessage(be.getMessage());
            String json = gson.toJson(info);
            return buildResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        }
    }

    protected l6.a_2.o_2 buildResponse(l6.a_2.o_2.c_2 status, String contentType, String data) {
        l6.a_2.o_2 response = l6.a_2.o(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
        return response;
    }

    @Override
    public InputStream f() {
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String g() {
        return "application/json";
    }

    @Override
    public l6.a_2.o_2.c_2 h() {
        return l6.a_2.o_2.d_2.OK;
    }
}
