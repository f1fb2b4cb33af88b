package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Store;

import java.util.Map;

import app.ui.AppDatabase;
import l6.a_2.m_2;
import l6.a_2.o_2;
import m6.a_2.j_2;

/**
 * Serves stores as JSON by numeric id, by the keywords "local" or "warehouse", or all stores when
 * no id is given.
 */
public class StoreHandler extends BaseJsonHandler {

    @Override
    public o_2 d(j_2 session, Map<String, String> pathVariables, m_2 nanoRequest) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            String storeId = pathVariables.get("id");
            new StringBuilder().append("id value: ").append(storeId);
            // Keywords are matched ignoring case and are checked before numeric parsing, so
            // "LOCAL" reaches the device's store and never the 400 branch.
            if("local".equalsIgnoreCase(storeId)){
                // The keyword branches have no null check, so a null store is sent as the literal
                // null with status 200.
                Store store = application.getDevice().getStore();
                String jsonContent = gson.toJson(store);
                return jsonResponse(o_2.d_2.OK, g(), jsonContent);
            } else if("warehouse".equalsIgnoreCase(storeId)){
                Store store = application.getCurrentWarehouse();
                String jsonContent = gson.toJson(store);
                return jsonResponse(o_2.d_2.OK, g(), jsonContent);
            } else {
                new StringBuilder().append("retrieving store by id: ").append(storeId);
                try{
                    // Any other id must parse as an int, or the request gets 400. A numeric id
                    // with no matching row gets 404.
                    int id = Integer.parseInt(storeId);
                    Store store = database.discountByQtyDao.getStoreById(id);
                    if(store == null){
                        ErrorInfo errorInfo = new ErrorInfo();
                        errorInfo.setCode(404);
                        errorInfo.setUrl(nanoRequest.getUri());
                        errorInfo.setExceptionMessage("store with id: " + storeId + " not found");
                        errorInfo.setInternalMessage("store with id: " + storeId + " not found");
                        String jsonContent = gson.toJson(errorInfo);
                        return jsonResponse(o_2.d_2.NOT_FOUND, g(), jsonContent);
                    }
                    String jsonContent = gson.toJson(store);
                    return jsonResponse(o_2.d_2.OK, g(), jsonContent);
                } catch (NumberFormatException e){
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setExceptionMessage("cannot parse parameter to required type");
                    errorInfo.setInternalMessage("cannot parse parameter to required type");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(o_2.d_2.BAD_REQUEST, g(), jsonContent);
                }
            }
        } else {
            // get all stores
            String jsonContent = gson.toJson(database.discountByQtyDao.getStores(false));
            return jsonResponse(o_2.d_2.OK, g(), jsonContent);
        }
    }
}
