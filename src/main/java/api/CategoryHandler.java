/*
 * Returns categories as JSON over GET: one category when a numeric id path variable is given, and
 * otherwise every category, with no paging. The application and the database come from the route's
 * init parameters at positions 0 and 1, and failures are sent as a serialized ErrorInfo whose code
 * equals the HTTP status.
 */
package api;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class CategoryHandler extends BaseJsonHandler {

    private static final String TAG = "l3.d";

    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            // get specific category
            new StringBuilder().append("get specific category with id: ").append(pathVariables.get("id"));
            String categoryId = pathVariables.get("id");
            try{
                // A non-numeric or out-of-range id, for example abc or 99999999999, lands in the
                // catch below and answers 400. Only NumberFormatException is caught, so errors
                // from findById are not handled here.
                int id = Integer.parseInt(categoryId);
                Category category = database.categoryDao.findById(id);
                if(category != null){
                    String jsonContent = gson.toJson(category);
                    return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
                } else {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(404);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("category with id" + id + " not found");
                    errorInfo.setExceptionMessage("category with id" + id + " not found");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
                }
            } catch (NumberFormatException e){
                Log.e(TAG, "id parameter is not a number");
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(400);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("id parameter is not a number");
                errorInfo.setExceptionMessage("id parameter is not a number");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
            }
        } else {
            // read all categories
            List<Category> categoryList = database.categoryDao.findAll();
            // findAll may return null, and this check only guards the size call. Gson serializes a
            // null list as the text null, which is still sent with status 200.
            if(categoryList != null) {
                new StringBuilder().append("num of category: ").append(categoryList.size());
            }
            String jsonContent = gson.toJson(categoryList);
            return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
        }
    }
}
