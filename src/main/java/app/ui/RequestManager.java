/*
 * Process-wide wrapper around one Volley request queue, created once by initialize and fetched
 * with getInstance, which returns null before that. Its HTTP stack sends the bodies of POST, PUT
 * and PATCH requests in chunks. addToQueue gives most requests a single long attempt before
 * queuing them.
 */
package app.ui;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class RequestManager {


    private static RequestManager instance;
    private RequestQueue requestQueue;
    /**
     * 5 × 60 × 1000 = 300000 ms, which is five minutes per attempt.
     */
    private int timeoutMs = 5 * 60 * 1000;
    /**
     * Zero retries with a multiplier of 1.0, so a timed-out request fails after one try.
     */
    private RetryPolicy retryPolicy = new DefaultRetryPolicy( timeoutMs,
            0, 1.0f);

    private RequestManager(Context context){

        requestQueue = Volley.newRequestQueue(context, new HurlStack() {
            // Kept per thread because each network dispatcher thread runs executeRequest and then
            // createConnection for the same request.
            private final ThreadLocal<Boolean> withBody = new ThreadLocal<>();

            @Override
            public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders) throws IOException, AuthFailureError {
                int method = request.getMethod();
                // Computed before super, which opens the connection; a null body leaves streaming
                // off.
                withBody.set((method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH)
                        && request.getBody() != null);
                return super.executeRequest(request, additionalHeaders);
            }

            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection conn = super.createConnection(url);
                // A length of 0 selects the default chunk size, so request bodies stream without a
                // known content length. Only methods HurlStack writes a body for (POST, PUT, PATCH)
                // stream: a streaming GET or DELETE, which it sends without one, fails.
                if (Boolean.TRUE.equals(withBody.get())) conn.setChunkedStreamingMode(0);
                return conn;
            }
        });
    }

    public static void initialize(Context context){
        // Later calls are ignored, so the context from the first call is the one used.
        if (instance== null){
            instance = new RequestManager(context);
        }
    }


    public  <T> void addToQueue(Request<T> request){

        // add default retry policy
        if (request.getTag() != null && (request.getTag() == "espay-qr" || request.getTag() == "espay-status")){

        } else {
            request.setRetryPolicy(retryPolicy);
        }

        requestQueue.add(request);
    }

    public static RequestManager getInstance() {
        return instance;
    }

    public  RequestQueue getRequestQueue() {
        return requestQueue;
    }


}
