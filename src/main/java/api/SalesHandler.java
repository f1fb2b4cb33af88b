/*
 * Reads sales documents as JSON over GET. A path id is treated as a document number string and
 * returns one sale or a 404. Without an id, the sales of one day are listed; the day comes from a
 * yyyy-MM-dd date query parameter or, when that is missing, from today's date on the device. An
 * optional asc parameter, true by default, is passed through to getSalesByDate as its boolean
 * argument.
 */
package api;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Sales;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class SalesHandler extends BaseJsonHandler {

    private static final String TAG = "l3.c0";
    /**
     * Shared by both date branches: it parses the client's date, and it formats and then reparses
     * today's date. It uses the default time zone.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public Response get(UriResource session, Map<String, String> pathVariables, IHTTPSession nanoRequest) {
        iReapApplication application = session.initParameter(0, iReapApplication.class);
        AppDatabase database = session.initParameter(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            // The id is not parsed as a number, so any text is accepted, and an unknown document
            // gives 404, never 400.
            String id = pathVariables.get("id");
            new StringBuilder().append("id value: ").append(id);
            // retrieve sales by id
            Sales sales = database.salesDao.findSalesByDocNum(id);
            if(sales == null){
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(404);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setExceptionMessage("sales with docnum: " + id + " not found");
                errorInfo.setInternalMessage("sales with docnum: " + id + " not found");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(Response.Status.NOT_FOUND, getMimeType(), jsonContent);
            }
            String jsonContent = gson.toJson(sales);
            return jsonResponse(Response.Status.OK, getMimeType(), jsonContent);
        } else {
            if(nanoRequest.getParameters().containsKey("date")){
                String dateValue = nanoRequest.getParameters().get("date").get(0);
                boolean asc = true;
                if(nanoRequest.getParameters().containsKey("asc")){
                    try{
                        String ascValue = nanoRequest.getParameters().get("asc").get(0);
                        // Boolean.parseBoolean yields true only for the text true in any letter
                        // case; asc=yes, asc=1 or an empty value all give false rather than an
                        // error.
                        asc = Boolean.parseBoolean(ascValue);
                    } catch (Exception e){
                        Log.e(TAG, String.valueOf(e.getMessage()), e);
                    }
                }
                try{
                    // A date that does not begin with yyyy-MM-dd answers 400. The parsed Date is
                    // midnight of that day in the default time zone.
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
                // Formatting the current time and parsing it back drops the time of day. A request
                // at 15:30 therefore queries with midnight of the same local day, the same value
                // an explicit date parameter for today would produce.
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
                    // This branch runs only if the formatter cannot read back the string it
                    // produced a few lines above.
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
