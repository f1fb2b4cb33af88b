package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.ZalriRo;

import app.ui.AppDatabase;

import java.util.Map;

public class PriceDetailHandler extends BaseNanolet {
    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> headers, l6.a_2.m_2 request) {
        iReapApplication app = session.i(0, iReapApplication.class);
        final AppDatabase db = session.i(1, AppDatabase.class);
        Gson gson = app.getGson();

        if (
                request.getParameters().containsKey("article_id")
                        && request.getParameters().containsKey("price_list_id")
        ) {
            PriceList priceList = db.salesmanDeviceDao.getPriceList(Long.parseLong(request.getParameters().get("price_list_id").get(0)));
            Article article = db.categoryDao.getArticle(Integer.parseInt(request.getParameters().get("article_id").get(0)));
            ZalriRo detail = db.salesOrderDao.getDetail(priceList, article);
            if (detail != null) {
                String json = gson.toJson(detail);
                return jsonResponse(l6.a_2.o_2.d_2.OK, g(), json);

            } else {
                ErrorInfo error = new ErrorInfo();
                error.setCode(404);
                error.setUrl(request.getUri());
                error.setInternalMessage("article with id: " + headers.get("article_id") + " not found");
                error.setExceptionMessage("article with id: " + headers.get("article_id") + " not found");
                String json = gson.toJson(error);
                return jsonResponse(l6.a_2.o_2.d_2.NOT_FOUND, g(), json);
            }
        } else {
            ErrorInfo error = new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setInternalMessage("invalid page value, must be a number");
            error.setExceptionMessage("invalid page value, must be a number");
            String json = gson.toJson(error);
            return jsonResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
        }
    }
}
