/*
 * Returns store records as JSON over GET. The id path variable accepts two keywords: local, for
 * the store the device belongs to, and warehouse, for the application's current warehouse. Any
 * other id must be a numeric store id, looked up in the database, and without an id all stores are
 * listed. Keywords are matched before any number parsing, and errors are serialized ErrorInfo
 * objects carrying the HTTP code.
 */
package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;

import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class StoreHandler extends BaseJsonHandler {

    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            String storeId = pathVariables.get("id");
            new StringBuilder().append("id value: ").append(storeId);
            // Keywords are compared ignoring case, so LOCAL and Warehouse also work. Both come
            // from application state rather than from the store table.
            if("local".equalsIgnoreCase(storeId)){
                // No null check follows, so a missing store is serialized by Gson as the text null
                // and sent with status 200 rather than 404.
                Store store = application.getDevice().getStore();
                String jsonContent = gson.toJson(store);
                return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
            } else if("warehouse".equalsIgnoreCase(storeId)){
                Store store = application.getCurrentWarehouse();
                String jsonContent = gson.toJson(store);
                return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
            } else {
                new StringBuilder().append("retrieving store by id: ").append(storeId);
                try{
                    // Any id that is neither keyword must be an int; abc, or a value beyond the
                    // int range, answers 400.
                    int id = Integer.parseInt(storeId);
                    Store store = database.storeDao.findById(id);
                    if(store == null){
                        ErrorInfo errorInfo = new ErrorInfo();
                        errorInfo.setCode(404);
                        errorInfo.setUrl(nanoRequest.getUri());
                        errorInfo.setExceptionMessage("store with id: " + storeId + " not found");
                        errorInfo.setInternalMessage("store with id: " + storeId + " not found");
                        String jsonContent = gson.toJson(errorInfo);
                        return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
                    }
                    String jsonContent = gson.toJson(store);
                    return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
                } catch (NumberFormatException e){
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setExceptionMessage("cannot parse parameter to required type");
                    errorInfo.setInternalMessage("cannot parse parameter to required type");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
                }
            }
        } else {
            // get all stores
            String jsonContent = gson.toJson(database.storeDao.findAll(false));
            // The full list comes from findAll(false) and is not paged.
            return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
        }
    }
}
