/*
 * Builds a JSON settings object for a GET request from the app's default shared preferences. The
 * settings are two decimal-place counts, a currency, a costing method, a negative-stock policy and
 * a team count. Each preference is read in its own try block with a fallback default, and the
 * numeric ones are stored as strings and parsed to ints. The first value that cannot be read or
 * parsed ends the request with a 500 error body naming that value. Otherwise the filled
 * Configuration is serialized with the application's Gson and sent with status OK.
 */
package api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class ConfigurationNanolet extends BaseJsonHandler {

    @Override
    public NanoHTTPD.Response get(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {
        // The router hands over objects registered with this route by index. Index 0 is the
        // application, which supplies both the Gson instance and the context for the preferences.
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        AppDatabase db = session.initParameter(1, AppDatabase.class);

        Gson gson = app.getGson();

        Configuration cfg=new Configuration();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // temp keeps the raw string so an error message can show what failed to parse. It starts
        // empty so a read that throws before assignment reports an empty value.
        String temp="";
        try {
            // getString throws ClassCastException when the key holds a non-string value, which is
            // caught below. A missing key yields "0", so an unset preference gives zero decimals.
            // Example: "2" parses to 2, while "2.5" or "" throws NumberFormatException and returns
            // 500.
            temp=prefs.getString("amountDecimalPoint", "0");
            cfg.setAmountDecimalNum(Integer.valueOf(Integer.parseInt(temp)));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error money digit: " + temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }
        catch (NumberFormatException pe)
        {
            Log.e(getClass().getName(), "parse error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"parse error money digit: " + temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }
        // Reset so that a failed read of the next key does not report the previous key's value.
        temp="";
        try {
            temp=prefs.getString("quantityDecimalPoint", "0");
            cfg.setQuantityDecimalNum(Integer.valueOf(Integer.parseInt(temp)));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error qty digit: " + temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }
        catch (NumberFormatException pe)
        {
            Log.e(getClass().getName(), "parse error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error qty digit: " + temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }

        try {
            // Currency and the next two settings are kept as plain strings, so only a type
            // mismatch can fail them. The default applies when the key is absent.
            cfg.setCurrency(prefs.getString("currency", "IDR"));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error currency",500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }

        try {
            cfg.setCostingMethod(prefs.getString("costingMethod", "Standard"));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error costing method",500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }

        try {
            cfg.setNegativeStock(prefs.getString("negativeStock", "Allow"));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error negative stock",500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }


        temp="";
        try {
            // Same string-to-int pattern as the decimal settings; an absent key gives zero teams.
            temp=prefs.getString("numOfTeam", "0");
            cfg.setNumOfTeam(Integer.valueOf(Integer.parseInt(temp)));
        }
        catch (ClassCastException cl)
        {
            Log.e(getClass().getName(), "casting error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error numOfTeam : " +temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }
        catch (NumberFormatException pe) {
            Log.e(getClass().getName(), "parse error");
            ErrorInfo error=new ErrorInfo(request.getUri(),"casting error numOfTeam: " +temp,500);
            String json=gson.toJson(error);
            return jsonResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        }

        // Reached only when every read succeeded, because each failure returns early, so a partly
        // filled configuration is never sent.
        String json=gson.toJson(cfg);
        return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }
}
