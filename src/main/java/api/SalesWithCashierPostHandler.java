/*
 * Stores a sale posted as JSON in the form field postData, then returns it together with the
 * cashier record for its creator. Set-article lines get their component lines and package cost
 * from the database before recalculation. If points are redeemed under a live loyalty config, the
 * sale and a REDEEM point transaction are posted to a remote service first, and the local sale is
 * stored and marked synced only if that succeeds. Otherwise the sale is stored and a sync service
 * is started. The gson and pointTrx fields link post to postPointTrx, which relies on post having
 * set them.
 */
package api;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.router.RouterNanoHTTPD;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.ComponentLine;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesWithCashier;
import com.rallalin.ireappro.model.SalesWithPointTransaction;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.sync.SynchronizationService;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesWithCashierPostHandler extends RouterNanoHTTPD.DefaultStreamHandler {
    private static final String TAG = "l3.v";
    /**
     * Set from the application at the start of each post. postPointTrx depends on it being set
     * before it runs.
     */
    private Gson gson;
    /**
     * The redeem transaction from the latest post that spent points. postPointTrx reads its
     * document number when logging a conversion error.
     */
    private PointTrx pointTrx;

    @Override
    public NanoHTTPD.Response post(RouterNanoHTTPD.UriResource session, Map<String, String> headers, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        final AppDatabase db = session.initParameter(1, AppDatabase.class);
        // Init index 2 supplies the service that serves as the Context for starting
        // synchronization.
        final Context context = session.initParameter(2, ApiService.class);
        gson = app.getGson();

        Map<String, String> body = new HashMap<>();
        try {
            // Fills body with form fields. IOException and ResponseException from here are
            // answered with 500 by the outer catches.
            request.parseBody(body);
            if (!body.containsKey("postData")) {
                ErrorInfo error = new ErrorInfo();
                error.setCode(400);
                error.setUrl(request.getUri());
                error.setExceptionMessage("no post data found");
                error.setInternalMessage("no post data found");
                String json = gson.toJson(error);
                return newResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
            }

            String json = body.get("postData");
            new StringBuilder()
                    .append("json=")
                    .append(json);
            // Invalid JSON raises JsonParseException and is answered with 400. An empty postData
            // gives a null sale, which fails in the block below and becomes a 500.
            final Sales sales = gson.fromJson(json, Sales.class);

            String mobileId = null;
            String randomValue = null;

            // Both query values are optional and stay null when absent; addSales receives them as
            // they are.
            if (request.getParameters().containsKey("random_value")
            ) {
                randomValue = request.getParameters().get("random_value").get(0);
            }
            if (request.getParameters().containsKey("mobile_id")
            ) {
                mobileId = request.getParameters().get("mobile_id").get(0);
            }

            try {
                // Each line whose article is both non-stock and a set gets its component lines and
                // the package cost as its line cost. This must happen before recalculate so the
                // totals use these values.
                for (int i = 0; i < sales.getLines().size(); i++) {
                    if (sales.getLines().get(i).getArticle().isNonStock() && sales.getLines().get(i).getArticle().isSets()) {
                        List<ComponentLine> boms = db.complineDao.findComponentLinesByParent(sales.getLines().get(i).getArticle());
                        sales.getLines().get(i).getArticle().setBom(boms);
                        sales.getLines().get(i).setCost(sales.getLines().get(i).getArticle().getPackageCost());
                    }
                }
                sales.recalculate();

                LoyaltyConfig config = db.loyaltyConfigDao.loadConfig();
                // All three conditions are required: nonzero discount points, a config that
                // exists, and a config not deleted. Failing any one sends the sale down the
                // store-and-sync branch.
                if (sales.getDiscountPoint() != 0 && config != null && !config.isDeleted()) {
                    pointTrx = new PointTrx();
                    pointTrx.setTrxDate(sales.getDocDate());
                    pointTrx.setDocNum(sales.getDocNum());
                    pointTrx.setCreateBy(sales.getCreateBy());
                    pointTrx.setCreateTime(sales.getCreateTime());
                    pointTrx.setTrxType("REDEEM");
                    // A redemption is stored as negative points; for example, 30 discount points
                    // become -30.
                    pointTrx.setPoint(sales.getDiscountPoint() * -1);
                    // The config version is set on the sale before it is posted and stored.
                    sales.setVersionLoyaltyConfig(config.getVersion());

                    SalesWithPointTransaction data = new SalesWithPointTransaction();
                    data.setPointTrx(pointTrx);
                    // a held sale is sent as a copy without its hold number
                    if (sales.getHoldNo() != null && !sales.getHoldNo().isEmpty()) {
                        Sales salesCopy = new Sales();
                        salesCopy.copy(sales);
                        salesCopy.setHoldNo(null);
                        data.setSales(salesCopy);
                    } else {
                        data.setSales(sales);
                    }
                    // Blocks the request thread while the remote call runs.
                    final boolean successful = postPointTrx(data);
                    // When the remote call fails, the sale is not stored and the reply is 400.
                    if (!successful) {
                        ErrorInfo error = new ErrorInfo();
                        error.setCode(400);
                        error.setUrl(request.getUri());
                        error.setExceptionMessage("Cannot post point transaction");
                        error.setInternalMessage("Cannot post point transaction");
                        json = gson.toJson(error);
                        return newResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
                    }
                    db.salesDao.addSales(sales, mobileId, randomValue);
                    // Marked synced because the remote service already holds this sale.
                    db.salesDao.markSynced(sales);
                } else {
                    // Stored unsynced, then a sync service is started with the SPECIFIC_TRX key.
                    db.salesDao.addSales(sales, mobileId, randomValue);
                    try {
                        final Intent sync = new Intent(context, SynchronizationService.class);
                        sync.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
                        context.startService(sync);
                    } catch (Exception se) {
                        Log.e(TAG, String.valueOf(se.getMessage()));
                    }
                }
            } catch (Exception e) {
                ErrorInfo error = new ErrorInfo();
                error.setCode(500);
                error.setUrl(request.getUri());
                error.setExceptionMessage("Cannot insert sales data");
                error.setInternalMessage("Cannot insert sales data");
                json = gson.toJson(error);
                return newResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
            }

            // The cashier is found by the sale's createBy value taken as an email. This call is
            // outside the inner try, so an exception here is not converted to an ErrorInfo by the
            // catches below.
            User cashier = db.userDao.getUserByEmail(sales.getCreateBy(), false);
            SalesWithCashier dataCashier = new SalesWithCashier();
            dataCashier.setSales(sales);
            dataCashier.setCashier(cashier);

            // The reply wraps the recalculated sale and the cashier record in one object.
            json = gson.toJson(dataCashier);
            return newResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
        } catch (IOException ioe) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            error.setInternalMessage("SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
            String json = gson.toJson(error);
            return newResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (NanoHTTPD.ResponseException rbe) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(500);
            error.setUrl(request.getUri());
            error.setExceptionMessage(rbe.getMessage());
            error.setInternalMessage(rbe.getMessage());
            String json = gson.toJson(error);
            return newResponse(NanoHTTPD.Response.Status.INTERNAL_ERROR, getMimeType(), json);
        } catch (JsonParseException jpe) {
            ErrorInfo error = new ErrorInfo();
            error.setCode(400);
            error.setUrl(request.getUri());
            error.setExceptionMessage("invalid post data");
            error.setInternalMessage("invalid post data");
            String json = gson.toJson(error);
            return newResponse(NanoHTTPD.Response.Status.BAD_REQUEST, getMimeType(), json);
        }
    }

    @Override
    public NanoHTTPD.Response get(RouterNanoHTTPD.UriResource session, Map<String, String> headers, NanoHTTPD.IHTTPSession request) {
        iReapApplication app = session.initParameter(0, iReapApplication.class);
        final AppDatabase db = session.initParameter(1, AppDatabase.class);
        Gson gson = app.getGson();

        Sales sales = new Sales();
        sales.setDocNum("0001");
        sales.setDocDate(new Date());

        String json = gson.toJson(sales);
        return newResponse(NanoHTTPD.Response.Status.OK, getMimeType(), json);
    }

    protected NanoHTTPD.Response newResponse(NanoHTTPD.Response.IStatus status, String mimeType, String json) {
        // The content length is the encoded byte count, which differs from the char count for
        // non-ASCII text; for example, "é" is two bytes in UTF-8.
        return NanoHTTPD.newFixedLengthResponse(status, mimeType, new ByteArrayInputStream(json.getBytes()), json.getBytes().length);
    }

    // Posts the redeemed points synchronously; false when the request fails.
    public boolean postPointTrx(SalesWithPointTransaction data) {
        // The payload is logged at error level before sending.
        String json = gson.toJson(data);
        Log.e(TAG, json);
        final Uri.Builder builder = Uri.parse(ApiUrls.POINT_TRX_URL).buildUpon();
        // XCode is derived from the URL after mobileid is added, so it covers the full query
        // string.
        builder.appendQueryParameter("mobileid", SalesFilter.getInstance().getReference());
        String url = builder.build().toString();
        final String xCode = ApiUrls.computeXCode(url);

        JSONObject requestBody = null;
        try {
            // On a JSONException, requestBody remains null and the POST is still queued.
            requestBody = new JSONObject(json);

        } catch (JSONException e1) {
            Log.e(TAG, "error creating JSONObject from: " + json);
            Log.e(TAG, "error processing point trx no: " + pointTrx.getDocNum());
        }
        // One future acts as both listeners, so get() either returns the reply or throws
        // ExecutionException for a request error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestBody, future, future) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("XCode", xCode);
                return headers;
            }
        };
        RequestManager.getInstance().addToQueue(request);
        try {
            // This waits with no timeout. Any successful reply returns true without its content
            // being examined.
            JSONObject response = future.get();

            return true;
        } catch (InterruptedException e) {
            return false;
        } catch (ExecutionException e) {
            return false;
        }
    }

    @Override
    public InputStream getData() {
        // Replies are built directly in newResponse, so this stream path is not used.
        throw new IllegalStateException("this method should not be called in a text based nanolet");
    }

    @Override
    public String getMimeType() {
        // This MIME type is used for every reply, both success and error.
        return "application/json";
    }

    @Override
    public NanoHTTPD.Response.IStatus getStatus() {
        return NanoHTTPD.Response.Status.OK;
    }
}
