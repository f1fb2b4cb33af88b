package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;

import java.util.Map;

import app.ui.AppDatabase;
import l6.a_2;
import m6.a_2.j_2;

public class UserNanolet extends BaseJsonHandler {


    @Override
    public a_2.o_2 d(j_2 session, Map<String, String> path_parameter, a_2.m_2 request) {
          iReapApplication app = session.i(0, iReapApplication.class);
          AppDatabase db = session.i(1, AppDatabase.class);

          Gson gson=app.getGson();

        if (request.getParameters().containsKey("email")) {
            User user= db.userDao.findByEmail(request.getParameters().get("email").get(0), true);
            if (user!=null) {
                String json=gson.toJson(user);
                return jsonResponse(a_2.o_2.d_2.OK, g(), json);

            }

            ErrorInfo error=new ErrorInfo();
            error.setCode(404);
            error.setUrl(request.getUri());
            error.setExceptionMessage("email address not found");
            error.setInternalMessage("email address not found");

            String json=gson.toJson(error);

            return jsonResponse(a_2.o_2.d_2.NOT_FOUND, g(), json);

        }

        if (path_parameter.containsKey("id")) {
            String id= path_parameter.get("id");

            //string id value
            if ("allUser".equalsIgnoreCase(id)) {
                String json = gson.toJson(db.userDao.findAll(false));

                return jsonResponse(a_2.o_2.d_2.OK, g(), json);
            }
        }

        ErrorInfo error=new ErrorInfo();
        error.setCode(400);
        error.setUrl(request.getUri());
        error.setExceptionMessage("required parameter not supplied");
        error.setInternalMessage("required parameter not supplied");
        String json=gson.toJson(error);
        return jsonResponse(a_2.o_2.d_2.BAD_REQUEST, g(), json);
    }

    @Override
    public String g() {
        return "application/json";
    }


    @Override
    public a_2.o_2.c_2 h() {
        return a_2.o_2.d_2.OK;
    }

    @Override
    public String i() {
        return "not implemented";
    }
}
