package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PriceList;

import app.ui.AppDatabase;

import java.util.List;
import java.util.Map;

public class PriceListsHandler extends BaseNanolet {
    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> headers, l6.a_2.m_2 request) {
        iReapApplication app = session.i(0, iReapApplication.class);
        final AppDatabase db = session.i(1, AppDatabase.class);
        Gson gson = app.getGson();

        List<PriceList> priceLists = db.salesmanDeviceDao.getPriceLists();
        new StringBuilder()
                .append("num of price list: ")
                .append(priceLists.size());
        String json = gson.toJson(priceLists);
        return jsonResponse(l6.a_2.o_2.d_2.OK, g(), json);
    }
}
