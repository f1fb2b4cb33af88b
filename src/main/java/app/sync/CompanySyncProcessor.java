/*
 * Refreshes the locally stored company record from the server and copies its configuration into
 * default shared preferences. start() looks up the stored company and, if there is none, closes as
 * complete without sending a request. Otherwise it GETs the company by id, and onCompanyLoaded
 * saves the result, writes the configuration values, asks the application to reload its
 * preferences and then reports completion. Request failures end the sync with a STATUS_CLOSE
 * broadcast whose message depends on the error code.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Company;
import com.rallalin.ireappro.model.Configuration;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;

import org.json.JSONObject;

public class CompanySyncProcessor extends BaseSyncProcessor {
    private SyncCallback listener;
    private final AppDatabase repositories;
    private final Context context;

    public CompanySyncProcessor(Context context, iReapApplication application) {
        super(context, application);
        this.repositories = AppDatabase.getInstance(context);
        this.context = context;
    }

    private void onCompanyLoaded(JSONObject response) {
        final Gson gson = getApplication().getGson();

        final String message = response.toString();
        // Gson maps the whole response onto Company, including its nested configuration read
        // below.
        final Company company = gson.fromJson(response.toString(), Company.class);
        repositories.companyDao.save(company);

        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_configuration), 1, 0);
        // The response must carry a configuration; a null one throws at the first getter below,
        // after the company was already saved.
        final Configuration config = company.getConfiguration();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Numeric settings are stored as strings, so readers must use getString and parse them.
        editor.putString("amountDecimalPoint", String.valueOf(config.getAmountDecimalNum()));
        editor.putString("quantityDecimalPoint", String.valueOf(config.getQuantityDecimalNum()));
        editor.putString("currency", config.getCurrency());
        editor.putString("costingMethod", config.getCostingMethod());
        editor.putString("negativeStock", config.getNegativeStock());
        editor.putString("numOfTeam", String.valueOf(config.getNumOfTeam()));
        editor.putString("negativeCashBankStock", String.valueOf(config.getNegativeCashbank()));
        // apply() updates the in-memory preferences at once, so loadPreferences below sees the new
        // values; commit() also writes them to disk synchronously.
        editor.apply();
        editor.commit();
        getApplication().loadPreferences();

        if (listener != null) {
            listener.onComplete();
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        }
    }

    /**
     * Same error mapping as the other processors, labelled with the configuration step; every
     * branch closes the sync.
     */
    private void onCompanyError(VolleyError error) {
        final ErrorInfo info = toErrorInfo(error);
        if (info.getCode() == 0) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_network), 1, 1);
        } else if(info.getCode() == 400) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_badrequest)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_configuration) + ").", 1, 1);
        } else {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.error_server)
                    + " \n(" + getContext().getString(R.string.text_sync_progress_configuration) + ").", 1, 1);
        }
    }

    @Override
    public void start() {
        sendStatusBroadcast("STATUS_SHOW", getContext().getString(R.string.text_sync_progress_company), 1, 0);
        // Runs a database query on the calling thread.
        final Company oldCompany = repositories.companyDao.getCompany();

        // With no stored company there is no id to fetch, so the sync closes as complete; the
        // listener is not called on this path.
        if(oldCompany == null) {
            sendStatusBroadcast("STATUS_CLOSE", getContext().getString(R.string.text_sync_complete), 1, 1);
        } else {
            final String url = ApiUrls.COMPANY_URL + "/" + oldCompany.getId();
            // A null body makes this a plain GET; Volley parses the reply into the JSONObject
            // passed to onCompanyLoaded.
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.GET, url, null,
                    response -> onCompanyLoaded(response),
                    error -> onCompanyError(error));
            RequestManager.getInstance().addToQueue(sr);
        }
    }

    public void setListener(SyncCallback listener) {
        this.listener = listener;
    }
}
