/*
 * Returns the lines of one quantity-discount header, selected by the header_id query parameter.
 * The header is loaded first and its lines are fetched through it. A missing or non-numeric id
 * gives 400, and an empty or null line list gives 404.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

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
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> urlParams, NanoHTTPD.IHTTPSession request) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();

        // parseId checks both that a value exists and that it is a valid long, so the
        // Long.parseLong below cannot throw.
        if(request.getParameters().containsKey("header_id") && parseId(request.getParameters().get("header_id").get(0)) != null) {
            // findLines takes the header entity, not its id, hence this extra load.
            DiscountByQty discountByQty = database.discountByQtyDao.findById(Long.parseLong(request.getParameters().get("header_id").get(0)), false);
            List<DiscountByQtyLine> lines = database.discountByQtyLineDao.findLines(discountByQty);

            // A header with no lines is reported exactly like a missing one.
            if(lines != null && !lines.isEmpty()) {
                String json = gson.toJson(lines);
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(),  json);
            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(404);
                info.setUrl(request.getUri());
                info.setInternalMessage("discount with header_id: " + request.getParameters().get("header_id").get(0) + " not found");
                info.setExceptionMessage("discount with header_id: " + request.getParameters().get("header_id").get(0) + " not found");
                String json = gson.toJson(info);
                return jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(),  json);
            }
        } else {
            // Covers both an absent header_id and one that fails parseId.
            ErrorInfo info = new ErrorInfo();
            info.setCode(400);
            info.setUrl(request.getUri());
            info.setInternalMessage("invalid page value, must be a number");
            info.setExceptionMessage("invalid page value, must be a number");
            String json = gson.toJson(info);
            return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(),  json);
        }
    }

    /**
     * Returns null instead of throwing, so callers can test validity inline: "42" gives 42, while
     * "4x", " 42" and values past Long.MAX_VALUE give null.
     */
    private static Long parseId(String value) {
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
