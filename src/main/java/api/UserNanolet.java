/*
 * Answers GET requests for users. An email query parameter is checked first and returns that user,
 * or 404 if there is none. Without an email, a path id equal to allUser, in any case, returns the
 * full user list. Every other request gets 400 with an ErrorInfo.
 */
package api;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.User;

import java.util.Map;

import app.ui.AppDatabase;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD.UriResource;

public class UserNanolet extends BaseJsonHandler {


    @Override
    public NanoHTTPD.Response get(UriResource session, Map<String, String> path_parameter, NanoHTTPD.IHTTPSession request) {
          iReapApplication app = session.initParameter(0, iReapApplication.class);
          AppDatabase db = session.initParameter(1, AppDatabase.class);

          Gson gson=app.getGson();

        // The email branch always returns, so a request carrying both an email and a path id never
        // reaches the id check.
        if (request.getParameters().containsKey("email")) {
            // Only the first value of a repeated email parameter is used.
            User user= db.userDao.getUserByEmail(request.getParameters().get("email").get(0), true);
            if (user!=null) {
                String json=gson.toJson(user);
                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);

            }

            ErrorInfo error=new ErrorInfo();
            error.setCode(404);
            error.setUrl(request.getUri());
            error.setExceptionMessage("email address not found");
            error.setInternalMessage("email address not found");

            String json=gson.toJson(error);

            return jsonResponse(NanoHTTPD.Response.Status.NOT_FOUND, getMimeType(), json);

        }

        if (path_parameter.containsKey("id")) {
            String id= path_parameter.get("id");

            //string id value
            if ("allUser".equalsIgnoreCase(id)) {
                // Matched ignoring case, so ALLUSER also works. Any other id falls through to the
                // 400 response.
                String json = gson.toJson(db.userDao.getAllUsers(false));

                return jsonResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
            }
        }

        // Shared response for requests with no email and no allUser path id.
        ErrorInfo error=new ErrorInfo();
        error.setCode(400);
        error.setUrl(request.getUri());
        error.setExceptionMessage("required parameter not supplied");
        error.setInternalMessage("required parameter not supplied");
        String json=gson.toJson(error);
        return jsonResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
    }

    @Override
    public String getMimeType() {
        return "application/json";
    }


    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }

    @Override
    public String getText() {
        return "not implemented";
    }
}
