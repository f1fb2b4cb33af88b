/*
 * Returns every price list that the DAO reports as active, serialized as one JSON array with the
 * application's Gson. It needs the application object at init index 0 and the database at index 1.
 * It reads no request parameters and has no error branch.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PriceList;

import app.ui.AppDatabase;

import java.util.List;
import java.util.Map;

public class PriceListsHandler extends BaseNanolet {
    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> headers, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        final AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();

        // An empty result serializes as "[]" and is still sent with status OK.
        List<PriceList> priceLists = db.priceListDao.listActive();
        new StringBuilder()
                .append("num of price list: ")
                .append(priceLists.size());
        String json = gson.toJson(priceLists);
        return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }
}
