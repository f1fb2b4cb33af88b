/*
 * Dialog that creates a category from a typed name after checking that the name is free both in
 * the local database and on the server. A tap on Add trims the name and rejects it if it is empty
 * or already stored locally; checkDuplicateName then sends a signed GET search. A 404 or a null
 * parse of that reply leads to submitCategory, which POSTs the category and stores the server's
 * reply locally before dismissing the dialog and notifying the listener. The running flag, set by
 * showProgress and cleared by hideProgress, makes Add and Cancel refuse taps while a request is
 * outstanding.
 */
package app.ui.category;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.ErrorInfo;

import app.ui.ApiUrls;
import app.ui.AppDatabase;
import app.ui.RequestManager;
import app.ui.SalesFilter;

import org.json.JSONException;
import org.json.JSONObject;

public class AddCategoryDialog extends Dialog implements View.OnClickListener
{
    private EditText nameInput;
    private Button addButton;
    private Button cancelButton;
    private ProgressBar progressBar;
    /**
     * True from the moment the search request is queued until a callback calls hideProgress;
     * onClick reads it to refuse Add and Cancel in the meantime.
     */
    private boolean running = false;
    private Context context;
    private AppDatabase database;
    private iReapApplication app;
    /**
     * Called once a category has been created on the server and saved locally.
     */
    private CategoryAddedListener listener;

    public AddCategoryDialog(Context context,
                             iReapApplication app,
                             CategoryAddedListener listener)
    {
        super(context, R.style.AppBaseDialogTheme);
        this.context = context;
        this.listener = listener;
        this.app = app;
        database = AppDatabase.getInstance(context);
        // The layout must be set before bindViews, because findViewById only finds the views once
        // the layout is inflated; the click listeners below then need the bound buttons.
        setContentView(R.layout.dialog_add_category);
        setTitle(R.string.title_activity_category_add);
        bindViews();
        addButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * Posts the category as JSON and saves the server's reply in the local categoryDao. Every
     * outcome ends with hideProgress.
     */
    private void submitCategory(Category category)
    {
        // The category is turned into JSON text with the application's Gson, then parsed below
        // into the JSONObject that JsonObjectRequest takes as its body.
        String data = app.getGson().toJson(category);
        String unsigned = ApiUrls.categoryUrl;
        // The xcode value is computed from the category URL carrying mobileid and userid. The
        // final URL repeats those two parameters in the same order and then appends xcode, so a
        // change made to one builder has to be made to the other as well, or the two URLs will
        // differ.
        String xcode = ApiUrls.computeXCode(Uri.parse(unsigned).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()))
                .build()
                .toString());
        String url = Uri.parse(unsigned).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("userid", String.valueOf(app.getLoggedInUser().getId()))
                .appendQueryParameter("xcode", xcode)
                .build()
                .toString();
        // create a json object
        JSONObject params = null;
        try
        {
            params = new JSONObject(data);
        }
        catch (JSONException e)
        {
            // If the Gson output cannot be parsed, the request is never sent; the progress is
            // cleared and no message is shown.
            Log.e("AddCategoryDialog", "error creating JSONObject from: " + data);
            ErrorInfo error = new ErrorInfo();
            error.setCode(2);
            error.setUrl("");
            error.setExceptionMessage("error preparing request object");
            error.setInternalMessage("error preparing request object");
            hideProgress();
            return;
        }

        // POST with the JSON body; Volley reports the outcome to one of the two listeners below.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, params,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try {
                            // The reply is read as the saved Category, so the object stored
                            // locally and passed to the listener is the server's version, not the
                            // object that was sent.
                            Category category = app.getGson().fromJson(response.toString(), Category.class);
                            if (category != null)
                            {
                                // The steps run in this order: local insert, confirmation toast,
                                // dismiss, then the listener. A null parse skips all four and
                                // leaves the dialog open with the progress cleared.
                                database.categoryDao.insert(category);
                                String message = context.getResources().getString(R.string.success_category_saved, category.getName());
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                dismiss();
                                listener.onCategoryAdded(category);
                            }
                            // stop waiting indicator
                            hideProgress();
                        }
                        catch (Exception exception)
                        {
                            // Any exception while parsing or saving, including one from the local
                            // insert, lands here and is shown as a server error.
                            Log.e("AddCategoryDialog", "error parsing json result: " + response.toString());
                            ErrorInfo error = new ErrorInfo();
                            error.setCode(1);
                            error.setExceptionMessage("Invalid response, error parsing result");
                            error.setInternalMessage("Invalid response, error parsing result");
                            error.setUrl("");
                            Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // A null networkResponse means no HTTP reply came back at all, so it is
                        // shown as a network error; otherwise the status code picks the message.
                        NetworkResponse response = error.networkResponse;
                        if (response == null)
                            Toast.makeText(context, context.getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                        else {
                            // A 404 on the POST is reported as a server error.
                            if (response.statusCode == 404) // not found
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            } else if (response.statusCode == 400) // bad request
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_badrequest), Toast.LENGTH_SHORT).show();
                            }
                            else if (response.statusCode == 426) // update required
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_update_required), Toast.LENGTH_SHORT).show();
                            }
                            else if (response.statusCode == 422) // subscription expired
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_subscription_expired), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs on every error path so that Add and Cancel work again.
                        hideProgress();
                    }
                }
        );
        RequestManager.getInstance().addToQueue(request);

    }

    /**
     * Asks the server whether a category with this name exists. A found category stops the flow
     * with a duplicate message, while a 404 or a null parse goes on to submitCategory.
     */
    private void checkDuplicateName(String name)
    {
        // first check if category name is already taken
        String unsigned = ApiUrls.searchCategoryUrl;
        // Here the signature is computed from a URL carrying mobileid and name, without userid;
        // the final URL must carry the same two parameters before xcode.
        String xcode = Uri.parse(unsigned).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("name", name)
                .build()
                .toString();
        xcode = ApiUrls.computeXCode(xcode);
        String url = Uri.parse(unsigned).buildUpon()
                .appendQueryParameter("mobileid", SalesFilter.getInstance().getReference())
                .appendQueryParameter("name", name)
                .appendQueryParameter("xcode", xcode)
                .build()
                .toString();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            Category category = app.getGson().fromJson(response.toString(), Category.class);
                            if (category != null)
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
                                hideProgress();
                            }
                            else
                            {
                                // category is unique, submit to server
                                Category cat = new Category();
                                cat.setName(nameInput.getText().toString().trim());
                                submitCategory(cat);
                            }
                        }
                        catch (Exception exception)
                        {
                            Log.e("AddCategoryDialog", "error parsing json result: " + response.toString());
                            ErrorInfo error = new ErrorInfo();
                            error.setCode(1);
                            error.setExceptionMessage("Invalid response, error parsing result");
                            error.setInternalMessage("Invalid response, error parsing result");
                            error.setUrl("");
                            Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            hideProgress();
                        }
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        NetworkResponse response = error.networkResponse;
                        if (response == null)
                            Toast.makeText(context, context.getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                        else {
                            // A 404 from the search means the name is free. The return skips the
                            // hideProgress below, so the progress stays shown and running stays
                            // true until the callbacks of submitCategory clear them.
                            if (response.statusCode == 404) // not found
                            {
                                Category category = new Category();
                                category.setName(nameInput.getText().toString().trim());
                                submitCategory(category);
                                return;
                            } else if (response.statusCode == 400) // bad request
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_badrequest), Toast.LENGTH_SHORT).show();
                            }
                            else if (response.statusCode == 426) // update required
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_update_required), Toast.LENGTH_SHORT).show();
                            }
                            else if (response.statusCode == 422) // subscription expired
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_subscription_expired), Toast.LENGTH_SHORT).show();
                            }
                            else
                            {
                                Toast.makeText(context, context.getResources().getString(R.string.error_server), Toast.LENGTH_SHORT).show();
                            }
                        }
                        hideProgress();
                    }
                }
        );
        RequestManager.getInstance().addToQueue(request);
        // Progress is shown only after the request is queued; from here until a callback runs,
        // running is true.
        showProgress();
    }

    private void bindViews()
    {
        nameInput = findViewById(R.id.category_name);
        addButton = findViewById(R.id.button_category_add);
        cancelButton = findViewById(R.id.button_category_cancel);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Clears the running flag and hides the spinner; INVISIBLE keeps the spinner's space in the
     * layout.
     */
    private void hideProgress()
    {
        running = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    private void showProgress()
    {
        running = true;
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.button_category_add:
                // While running is true, both buttons only show the is-running message, so no
                // second search or post can start and the dialog cannot close mid-request.
                if (! running)
                {
                    // Names are trimmed before every check: "  Food " is looked up and sent as
                    // "Food", and a name made only of spaces is rejected as empty.
                    if (nameInput.getText().toString().trim().isEmpty())
                    {
                        Toast.makeText(context, R.string.error_empty_category_name, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Category category = new Category();
                        category.setName(nameInput.getText().toString().trim());
                        // check if duplicate category
                        if (database.categoryDao.findByName(category.getName()) != null) {
                            // A local match stops here, with no network call and no change to the
                            // progress.
                            Toast.makeText(context, context.getResources().getString(R.string.error_duplicate_category_name), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // check duplication on server
                        checkDuplicateName(category.getName());
                    }
                }
                else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.dialog_category_isrunning), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.button_category_cancel:
                if (! running)
                    dismiss();
                else
                {
                    Toast.makeText(context, context.getResources().getString(R.string.dialog_category_isrunning), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
