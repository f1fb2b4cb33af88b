/*
 * Starts an embedded HTTP server on port 8888 and maps each REST path to the handler class that
 * serves it. Every route carries the application and the database as positional init parameters,
 * and many also carry the API service. Handlers read them back with initParameter(0), (1) and (2),
 * so the order given here is the contract. Path segments written as :name become entries in the
 * URL-parameter map a handler receives, which is how id, date and docnum reach the handlers.
 */
package api;

import fi.iki.elonen.router.RouterNanoHTTPD;

import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;

import app.ui.AppDatabase;

public class AppRouter extends RouterNanoHTTPD {

    /**
     * Passed at init-parameter index 0 on every route; the handlers shown take their Gson instance
     * from it.
     */
    private final iReapApplication application;
    /**
     * Passed at index 1 on every route; it is the DAO source the handlers query.
     */
    private final AppDatabase database;
    /**
     * Passed at index 2 only on the routes that list it. OrderHandler uses it as the Android
     * Context for starting the sync service, so a handler that reads index 2 needs a route that
     * supplies it.
     */
    private final ApiService apiService;

    public AppRouter(iReapApplication application, AppDatabase db, ApiService apiService) {
        // Binds to port 8888 only; this class never calls start, so the server does not listen
        // until its owner does.
        super(8888);

        this.application = application;
        this.database = db;
        this.apiService = apiService;

        // Runs after the fields are assigned because every addRoute call below reads them; calling
        // it earlier would register routes with null init parameters.
        addMappings();
    }

    @Override
    public void addMappings() {
        // Lets the base router register its own defaults before the application routes are added.
        super.addMappings();
        // Where a bare path and a :id path share a handler class, the two cases differ inside it
        // only by whether the URL-parameter map holds id.
        addRoute("/", WelcomeHandler.class, application, database);
        addRoute("/v1/user", UserNanolet.class, application, database);
        addRoute("/v1/user/:id", UserNanolet.class, application, database);
        addRoute("/v1/store", StoreHandler.class, application, database);
        addRoute("/v1/store/:id", StoreHandler.class, application, database);
        addRoute("/v1/article", ArticleHandler.class, application, database);
        addRoute("/v1/article/:id", ArticleHandler.class, application, database);
        addRoute("/v1/category", CategoryHandler.class, application, database);
        addRoute("/v1/category/:id", CategoryHandler.class, application, database);
        addRoute("/v1/configuration", ConfigurationNanolet.class, application, database);
        addRoute("/v1/sales", SalesHandler2.class, application, database);
        addRoute("/v1/sales/:id", SalesHandler2.class, application, database);
        addRoute("/v1/counter/:object/:date", CounterNanolet.class, application, database);
        addRoute("/v1/action", ActionNanolet.class, application, database);
        addRoute("/v1/partner", PartnerHandler.class, application, database, apiService);
        addRoute("/v1/partner/update",  PartnerHandler.class, application, database, apiService);
        addRoute("/v1/postprocess",  SalesPostHandler.class, application, database, apiService);
        addRoute("/v1/order", OrderHandler.class, application, database, apiService);
        // Matches /v1/order/<date>/<docnum>; OrderHandler treats the presence of both keys as
        // selecting one hold, and the bare /v1/order as the list or insert form.
        addRoute("/v1/order/:date/:docnum", OrderHandler.class, application, database, apiService);
        addRoute("/v1/ver", VersionNanolet.class, application, database, apiService);
        addRoute("/v1/lineadapterprocess", SalesCheckHandler.class, application, database, apiService);
        addRoute("/v1/componentline", SalesInsertNanolet.class, application, database, apiService);
        addRoute("/v1/paymethod", PayMethodNanolet.class, application, database, apiService);
        addRoute("/v1/paymethod/:name", PayMethodNanolet.class, application, database, apiService);
        addRoute("/v2/paymethod", PayMethodListNanolet.class, application, database, apiService);
        addRoute("/v2/paymethod/:name", PayMethodListNanolet.class, application, database, apiService);
        // Version prefixes give one resource different handler classes, e.g. /v1/sales reaches
        // SalesHandler2 while /v2/sales reaches SalesHandler.
        addRoute("/v2/sales", SalesHandler.class, application, database);
        addRoute("/v2/sales/:id", SalesHandler.class, application, database);
        addRoute("/v2/partner", PartnerNanoletV2.class, application, database, apiService);
        addRoute("/v2/partner/update",  PartnerNanoletV2.class, application, database, apiService);
        addRoute("/v3/partner", PartnerNanoletV3.class, application, database, apiService);
        addRoute("/v3/partner/update",  PartnerNanoletV3.class, application, database, apiService);
        addRoute("/v1/article-partner/:article_id/:partner_id", ArticlePartnerHandler.class, application, database, apiService);
        addRoute("/v1/article-partner/", ArticlePartnerHandler.class, application, database, apiService);
        addRoute("/v1/price-list/", PriceListsHandler.class, application, database, apiService);
        addRoute("/v4/partner", PartnerNanolet.class, application, database, apiService);
        addRoute("/v4/partner/update",  PartnerNanolet.class, application, database, apiService);
        addRoute("/v1/price-list-detail",  PriceDetailHandler.class, application, database, apiService);

        addRoute("/v1/discount-quantity", DiscountQuantityHandler.class, application, database, apiService);
        addRoute("/v1/discount-quantity-line", DiscountQuantityLineHandler.class, application, database, apiService);
        addRoute("/v1/tablet-discount", TabletDiscountNanolet.class, application, database, apiService);
        addRoute("/v1/device", MobileIdNanolet.class, application, database, apiService);
        addRoute("/v1/loyalty-config", StockListHandler.class, application, database, apiService);

        addRoute("/v2/postprocess", SalesWithCashierPostHandler.class, application, database, apiService);
        addRoute("/v3/sales", SalesWithCashierHandler.class, application, database);
        addRoute("/v3/sales/:id", SalesWithCashierHandler.class, application, database);
        addRoute("/v1/sales-order", SalesOrderHandler.class, application, database);
        addRoute("/v1/sales-order/:id", SalesOrderHandler.class, application, database, apiService);
        addRoute("/v1/sales-order-process", SalesOrderProcessHandler.class, application, database, apiService);
    }
}
