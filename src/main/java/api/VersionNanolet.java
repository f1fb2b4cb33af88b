package api;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Map;

import l6.a_2;
import m6.a_2.e_2;
import m6.a_2.j_2;

public class VersionNanolet extends e_2 {
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public VersionNanolet() {
    }

    @Override
    public a_2.o_2 d(j_2 session, Map<String, String> path_parameter, a_2.m_2 request) {
        iReapApplication app= session.i(0,iReapApplication.class);
        Gson gson=app.getGson();

        try {
            String version = "";
            try {
                PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
                JsonObject jsonObject=new JsonObject();
                jsonObject.addProperty("versionCode",pInfo.versionCode);
                jsonObject.addProperty("versionName",pInfo.versionName);
                version=jsonObject.toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            return buildResponse(a_2.o_2.d_2.OK, g(), version);

        } catch (Exception e) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage("invalid current date calculated");
            error.setInternalMessage("invalid current date calculated");

            String json = gson.toJson(error);

            return buildResponse(a_2.o_2.d_2.SERVICE_UNAVAILABLE, g(), json);
        }

    }

    protected a_2.o_2 buildResponse(a_2.o_2.c_2 statusCode, String mimeType, String text) {
        return a_2.o(statusCode, mimeType, new ByteArrayInputStream(text.getBytes()), text.getBytes().length);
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
    public a_2.o_2.c_2 h() {
        return a_2.o_2.d_2.OK;
    }
}
