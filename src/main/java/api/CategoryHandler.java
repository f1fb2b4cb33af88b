package api;

import android.util.Log;

import com.google.gson.Gson;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

import java.util.List;
import java.util.Map;

import app.ui.AppDatabase;
import l6.a_2.m_2;
import l6.a_2.o_2;
import m6.a_2.j_2;

/**
 * Serves categories as JSON, either one by numeric id or all of them.
 */
public class CategoryHandler extends BaseJsonHandler {

    private static final String TAG = "l3.d";

    @Override
    public o_2 d(j_2 session, Map<String, String> pathVariables, m_2 nanoRequest) {
        iReapApplication application = session.i(0, iReapApplication.class);
        AppDatabase database = session.i(1, AppDatabase.class);
        Gson gson = application.getGson();
        if(pathVariables.containsKey("id")){
            // get specific category
            new StringBuilder().append("get specific category with id: ").append(pathVariables.get("id"));
            String categoryId = pathVariables.get("id");
            try{
                // A non-numeric or out-of-range id answers 400. A numeric id with no matching row
                // answers 404.
                int id = Integer.parseInt(categoryId);
                Category category = database.articleDao.getCategoryById(id);
                if(category != null){
                    String jsonContent = gson.toJson(category);
                    return jsonResponse(o_2.d_2.OK, g(), jsonContent);
                } else {
                    ErrorInfo errorInfo = new ErrorInfo();
                    errorInfo.setCode(404);
                    errorInfo.setUrl(nanoRequest.getUri());
                    errorInfo.setInternalMessage("category with id" + id + " not found");
                    errorInfo.setExceptionMessage("category with id" + id + " not found");
                    String jsonContent = gson.toJson(errorInfo);
                    return jsonResponse(o_2.d_2.NOT_FOUND, g(), jsonContent);
                }
            } catch (NumberFormatException e){
                Log.e(TAG, "id parameter is not a number");
                ErrorInfo errorInfo = new ErrorInfo();
                errorInfo.setCode(400);
                errorInfo.setUrl(nanoRequest.getUri());
                errorInfo.setInternalMessage("id parameter is not a number");
                errorInfo.setExceptionMessage("id parameter is not a number");
                String jsonContent = gson.toJson(errorInfo);
                return jsonResponse(o_2.d_2.BAD_REQUEST, g(), jsonContent);
            }
        } else {
            // read all categories
            List<Category> categoryList = database.articleDao.getAllCategories();
            if(categoryList != null) {
                new StringBuilder().append("num of category: ").append(categoryList.size());
            }
            String jsonContent = gson.toJson(categoryList);
            return jsonResponse(o_2.d_2.OK, g(), jsonContent);
        }
    }
}
