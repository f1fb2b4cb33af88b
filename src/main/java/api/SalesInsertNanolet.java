package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.ErrorInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import l6.a_2;
import m6.a_2.e_2;
import m6.a_2.j_2;

public class SalesInsertNanolet extends e_2 {

    @Override
    public a_2.o_2 c(j_2 session, Map<String, String> path_parameter, a_2.m_2 request) {

        iReapApplication app = session.i(0, iReapApplication.class);
        AppDatabase db = session.i(1, AppDatabase.class);
        ApiService apiService= session.i(2, ApiService.class);


        Gson gson=app.getGson();
        Map<String, String> files = new HashMap<>();
        List<ComponentLine> articles=new ArrayList<>();
        try {

            request.c(files);

            if (files.containsKey("postData")) {

                String json= files.get("postData");
                Article article = gson.fromJson(json, Article.class);


                try {
                    articles = db.componentLineDao.findByArticle(article);
                }

            catch (Exception e)
            {
                ErrorInfo error =new ErrorInfo();
                error.setCode(500);
                error.setUrl(request.getUri());
                error.setExceptionMessage("Cannot insert sales data");
                error.setInternalMessage("Cannot insert sales data");
                json=gson.toJson(error);
                return buildResponse(a_2.o_2.d_2.INTERNAL_ERROR, g(), json);

            }

                json=gson.toJson(articles);

                return buildResponse(a_2.o_2.d_2.OK, g(), json);
            }



            //error no post data
            ErrorInfo error=new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setExceptionMessage("no post data found");
            error.setInternalMessage("no post data found");
            String json=gson.toJson(error);
            return buildResponse(a_2.o_2.d_2.BAD_REQUEST, g(), json);

        } catch (IOException ie)
        {
            ErrorInfo error=new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + ie.getMessage());
            error.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + ie.getMessage());
            String json=gson.toJson(error);
            return buildResponse(a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
        } catch (a_2.p_2 re) {
            ErrorInfo error=new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage(re.getMessage());
            error.setInternalMessage(re.getMessage());
            String json=gson.toJson(error);
            return buildResponse(a_2.o_2.d_2.INTERNAL_ERROR, g(), json);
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
