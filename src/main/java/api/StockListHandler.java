package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;

import app.ui.AppDatabase;

public class StockListHandler extends m6.a_2.e_2 {

    @Override
    public l6.a_2.o_2 d(m6.a_2.j_2 session, Map<String, String> files, l6.a_2.m_2 request) {
        new StringBuilder().append("handling request: ").append(request.getUri());
        iReapApplication app = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = app.getGson();
        String json = gson.toJson(database.tokenDao.findAll());
        return buildResponse(l6.a_2.o_2.d_2.OK, g(), json);
    }

    protected l6.a_2.o_2 buildResponse(l6.a_2.o_2.c_2 status, String contentType, String data) {
        l6.a_2.o_2 response = l6.a_2.o(status, contentType, new ByteArrayInputStream(data.getBytes()), data.getBytes().length);
        return response;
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
