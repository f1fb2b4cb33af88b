/*
 * Works like the plain sales endpoint, except that a sale fetched by document number is wrapped
 * together with the user who created it. The id path variable is a document number string. Without
 * it, the sales of the date in a yyyy-MM-dd query parameter, or of today on the device, are
 * listed, and the optional asc flag is passed to the query. Only the single-document branch adds
 * the cashier, so list responses hold bare sales objects; errors are serialized ErrorInfo objects
 * with the HTTP code in the body.
 */
package api;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesWithCashier;
import com.rallalin.ireappro.model.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class SalesWithCashierHandler extends BaseJsonHandler {

    private static final String TAG = "l3.d0";
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            String id = pathVariables.get("id");
            new StringBuilder().append("id value: ").append(id);
            // retrieve sales by id
            Sales sales = database.salesDao.findSalesByDocNum(id);
            // This null check must come before the cashier lookup, because getCreateBy is read
            // from the sale.
            if(sales == null){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(404);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setExceptionMessage("sales with docnum: " + id + " not found");
                errorInfo.setInternalMessage("sales with docnum: " + id + " not found");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
            }
            // The sale's creator value is used as an email to look up the user, with false as the
            // second argument. The result is set on the wrapper without a null check, so a creator
            // with no user record still yields 200, with no cashier data.
            User cashier = database.userDao.getUserByEmail(sales.getCreateBy(), false);
            SalesWithCashier swc = new SalesWithCashier();
            swc.setSales(sales);
            swc.setCashier(cashier);
            String jsonContent = gson.toJson(swc);
            return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
        } else {
            if(nanoRequest.getParameters().containsKey("date")){
                String dateValue = nanoRequest.getParameters().get("date").get(0);
                boolean asc = true;
                if(nanoRequest.getParameters().containsKey("asc")){
                    try{
                        String ascValue = nanoRequest.getParameters().get("asc").get(0);
                        // Any value other than true, in any letter case, sets asc to false.
                        // parseBoolean does not throw for any input.
                        asc = Boolean.parseBoolean(ascValue);
                    } catch (Exception e){
                        Log.e(TAG, String.valueOf(e.getMessage()), e);
                    }
                }
                try{
                    // Text that does not begin with a yyyy-MM-dd date answers 400.
                    Date date = dateFormat.parse(dateValue);
                    String jsonContent = gson.toJson(database.salesDao.getSalesByDate(date, asc));
                    return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
                } catch (ParseException e){
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(400);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setExceptionMessage("date parameter cannot be parsed");
                    errorInfo.setInternalMessage("date parameter cannot be parsed");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.BAD_REQUEST, getMimeType(), jsonContent);
                }
            } else {
                Date currentDate = new Date();
                // The format-then-parse round trip cuts the current time down to midnight of today
                // in the default time zone, so the query matches an explicit date parameter for
                // today.
                String currentDateStr = dateFormat.format(currentDate);
                boolean asc = true;
                if(nanoRequest.getParameters().containsKey("asc")){
                    try{
                        String ascValue = nanoRequest.getParameters().get("asc").get(0);
                        asc = Boolean.parseBoolean(ascValue);
                    } catch (Exception e){
                        Log.e(TAG, String.valueOf(e.getMessage()), e);
                    }
                }
                try{
                    currentDate = dateFormat.parse(currentDateStr);
                    String jsonContent = gson.toJson(database.salesDao.getSalesByDate(currentDate, asc));
                    return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
                } catch (ParseException e){
                    // Reached only when the formatter cannot read back the string it just
                    // formatted.
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(500);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setExceptionMessage("invalid current date calculated");
                    errorInfo.setInternalMessage("invalid current date calculated");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(Response.Status.SERVICE_UNAVAILABLE, getMimeType(), jsonContent);
                }
            }
        }
    }
}
