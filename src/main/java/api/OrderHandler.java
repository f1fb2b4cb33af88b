package api;

import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.ui.AppDatabase;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderHandler extends m6.a_2.e_2 {
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public l6.a_2.o_2 b(m6.a_2.j_2 session, Map<String, String> context, l6.a_2.m_2 request) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(context.containsKey("date") && context.containsKey("docnum")) {

                try {
                    Hold hold = database.salesLineDao.findHold(dateFormat.parse(context.get("date")), context.get("docnum"));
                    if(hold == null) {
                        ErrorInfo info = new ErrorInfo();
                        info.setCode(404);
                        info.setUrl(request.getUri());
                        info.setExceptionMessage("hold with docnum: " + context.get("docnum") + " not found");
                        info.setInternalMessage("hold with docnum: " + context.get("docnum") + " not found");
                        String json = gson.toJson(info);
                        return buildJsonResponse(l6.a_2.o_2.d_2.NOT_FOUND, g(), json);
                    } else {
                        database.salesLineDao.deleteHold(hold);
                        JsonObject info = new JsonObject();
                        info.addProperty("status", hold.getDocNum() + " delete successfully");
                        String json = info.toString();

                        return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
                    }
                } catch (ParseException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(500);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("invalid current date calculated");
                    info.setInternalMessage("invalid current date calculated");
                    String json = gson.toJson(info);
                    return buildJsonResponse(l6.a_2.o_2.d_2.SERVICE_UNAVAILABLE, g(), json);
                }
        } else {

            ErrorInfo info = new ErrorInfo();
            info.setCode(404);
            info.setUrl(request.getUri());
            info.setExceptionMessage("hold not found");
            info.setInternalMessage("hold not found");
            String json = gson.toJson(info);
            return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(), json);
        }

    }

    @Override
    public l6.a_2.o_2 c(m6.a_2.j_2 session, Map<String, String> context, l6.a_2.m_2 request) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        ApiService apiService = session.i(2, ApiService.class);
        Gson gson = application.getGson();

        Map<String, String> map = new HashMap<String, String>();
        try {
            request.c(map);

            if(map.containsKey("postData")) {

                String json = map.get("postData");

                Hold hold = gson.fromJson(json, Hold.class);

                try {
                    if (context.containsKey("date") && context.containsKey("docnum")) {
                        database.salesLineDao.updateHold(dateFormat.parse(context.get("date")),hold);
                    } else {
                        database.salesLineDao.insertHold(hold);
                    }

                    Intent msgIntent = new Intent(apiService, SynchronizationService.class);
                    msgIntent.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                    apiService.startService(msgIntent);

                } catch (Exception e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(500);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("Cannot insert sales data");
                    info.setInternalMessage("Cannot insert sales data");
                    json = gson.toJson(info);
                    return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
                }

                if(hold == null) {
                    hold = new Hold();
                    hold.setDocNum("0001");
                    hold.setDocDate(new Date());
                }

                json = gson.toJson(hold);

                return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);

            } else {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("no post data found");
                info.setInternalMessage("no post data found");
                String json = gson.toJson(info);
                return buildJsonResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
            }
        } catch (IOException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        } catch (l6.a_2.p_2 e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(e.getMessage());
            info.setInternalMessage(e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        }



    }

    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> context, l6.a_2.m_2 request) {

        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();

        if(context.containsKey("date") && context.containsKey("docnum")) {
            try {
                Hold hold = database.salesLineDao.findHold(dateFormat.parse(context.get("date")), context.get("docnum"));
                if(hold == null) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(404);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("hold with docnum: " + context.get("docnum") + " not found");
                    info.setInternalMessage("hold with docnum: " + context.get("docnum") + " not found");
                    String json = gson.toJson(info);
                    return buildJsonResponse(l6.a_2.o_2.d_2.NOT_FOUND, g(), json);
                } else {
                    String json = gson.toJson(hold);
                    return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
                }
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(500);
                info.setUrl(request.getUri());
                info.setExceptionMessage("invalid current date calculated");
                info.setInternalMessage("invalid current date calculated");
                String json = gson.toJson(info);
                return buildJsonResponse(l6.a_2.o_2.d_2.SERVICE_UNAVAILABLE, g(), json);
            }
        } else if(request.getParameters().containsKey("date")) {
            try {
                List<Hold> holds = database.salesLineDao.getHoldsByDate(dateFormat.parse(request.getParameters().get("date").get(0)));
                String json = gson.toJson(holds);
                return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(400);
                info.setUrl(request.getUri());
                info.setExceptionMessage("date parameter cannot be parsed");
                info.setInternalMessage("date parameter cannot be parsed");
                String json = gson.toJson(info);
                return buildJsonResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
            }
        } else {

            // today's date with the time part cut off
            Date current_date = new Date();
            String current_date_str = dateFormat.format(current_date);
            try {
                Date doc_date = dateFormat.parse(current_date_str);
                List<Hold> holds = database.salesLineDao.getHoldsByDate(doc_date);
                String json = gson.toJson(holds);
                return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
            } catch (ParseException e) {
                ErrorInfo info = new ErrorInfo();
                info.setCode(500);
                info.setUrl(request.getUri());
                info.setExceptionMessage("invalid current date calculated");
                info.setInternalMessage("invalid current date calculated");
                String json = gson.toJson(info);
                return buildJsonResponse(l6.a_2.o_2.d_2.SERVICE_UNAVAILABLE, g(), json);
            }
        }
    }

    @Override
    public l6.a_2.o_2 e(m6.a_2.j_2 session, Map<String, String> context, l6.a_2.m_2 request) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();

        try {
            if (context.containsKey("date") && context.containsKey("docnum")) {
                try {
                    database.salesLineDao.lockHold(dateFormat.parse(context.get("date")), context.get("docnum"), Boolean.valueOf(request.getParameters().get("lock").get(0)));
                    JsonObject info = new JsonObject();
                    info.addProperty("lock", request.getParameters().get("lock").get(0));
                    String json = info.toString();
                    return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
                } catch (ParseException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(500);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("invalid current date calculated");
                    info.setInternalMessage("invalid current date calculated");
                    String json = gson.toJson(info);
                    return buildJsonResponse(l6.a_2.o_2.d_2.SERVICE_UNAVAILABLE, g(), json);
                }
            } else if (request.getParameters().containsKey("id")) {
                try {
                    database.salesLineDao.lockHoldById(Integer.parseInt(request.getParameters().get("id").get(0)), Boolean.valueOf(request.getParameters().get("lock").get(0)));
                    JsonObject info = new JsonObject();
                    info.addProperty("lock", request.getParameters().get("lock").get(0));
                    String json = info.toString();
                    return buildJsonResponse(l6.a_2.o_2.d_2.OK, g(),  json);
                } catch (ParseException e) {
                    ErrorInfo info = new ErrorInfo();
                    info.setCode(400);
                    info.setUrl(request.getUri());
                    info.setExceptionMessage("date parameter cannot be parsed");
                    info.setInternalMessage("date parameter cannot be parsed");
                    String json = gson.toJson(info);
                    return buildJsonResponse(l6.a_2.o_2.d_2.BAD_REQUEST, g(), json);
                }
            } else {

                ErrorInfo info = new ErrorInfo();
                info.setCode(404);
                info.setUrl(request.getUri());
                info.setExceptionMessage("hold not found");
                info.setInternalMessage("hold not found");
                String json = gson.toJson(info);
                return buildJsonResponse(l6.a_2.o_2.d_2.NOT_FOUND, g(), json);

            }
        } catch (IOException e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            info.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);

        } catch (l6.a_2.p_2 e) {
            ErrorInfo info = new ErrorInfo();
            info.setCode(500);
            info.setUrl(request.getUri());
            info.setExceptionMessage(e.getMessage());
            info.setInternalMessage(e.getMessage());
            String json = gson.toJson(info);
            return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        } catch (Exception e) {
            e.printStackTrace();
            JsonObject info = new JsonObject();
            info.addProperty("errorMessage", e.getMessage());
            String json = info.toString();
            return buildJsonResponse(l6.a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        }
    }

    protected l6.a_2.o_2 buildJsonResponse(l6.a_2.o_2.c_2 statusCode, String mimeType, String json) {
        return l6.a_2.o(statusCode, mimeType, new ByteArrayInputStream(json.getBytes()), json.getBytes().length);
    }

    @Override
    public InputStream f() {
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String g() {
        return "application/json";
    }

    @Override
    public l6.a_2.o_2.c_2 h() {
        return l6.a_2.o_2.d_2.OK;
    }
}
