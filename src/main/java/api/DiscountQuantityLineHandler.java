package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DiscountByQty;
import com.rallalin.ireappro.model.DiscountByQtyLine;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.AppDatabase;
import java.util.List;
import java.util.Map;

public class DiscountQuantityLineHandler extends BaseJsonHandler {

    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> urlParams, l6.a_2.m_2 request) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();

        if(request.getParameters().containsKey("header_id")) {
            DiscountByQty discountByQty = database.salesmanLocationHistoryDao.loadDiscountByQty(Long.parseLong(request.getParameters().get("header_id").get(0)), false);
            List<DiscountByQtyLine> lines = database.salesmanScheduleDao.getDiscountLines(discountByQty);

            if(lines != null && !lines.isEmpty()) {
                String json = gson.toJson(lines);
                return jsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(404);
                info.setUrl(request.getUri());
                info.setInternalMessage("article with id: " + urlParams.get("article_id") + " not found");
                info.setExceptionMessage("article with id: " + urlParams.get("article_id") + " not found");
                String json = gson.toJson(info);
                return jsonResponse(l6.a_2.o_2.d_2.NOT_FOUND, g(),  json);
            }
        } else {
            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setInternalMessage("invalid page value, must be a number");
            info.setExceptionMessage("invalid page value, must be a number");
            String json = gson.toJson(info);
            return jsonResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(),  json);
        }
    }
}
