package api;

import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.iReapApplication;

import app.ui.AppDatabase;

public class AppRouter extends m6.a_2 {

    private final iReapApplication application;
    private final AppDatabase database;
    private final ApiService apiService;

    public AppRouter(iReapApplication application, AppDatabase db, ApiService apiService) {
        super(8888);

        this.application = application;
        this.database = db;
        this.apiService = apiService;

        B();
    }

    @Override
    public void B() {
        super.B();
        C("/", WelcomeHandler.class, application, database);
        C("/v1/user", UserNanolet.class, application, database);
        C("/v1/user/:id", UserNanolet.class, application, database);
        C("/v1/store", StoreHandler.class, application, database);
        C("/v1/store/:id", StoreHandler.class, application, database);
        C("/v1/article", ArticleHandler.class, application, database);
        C("/v1/article/:id", ArticleHandler.class, application, database);
        C("/v1/category", CategoryHandler.class, application, database);
        C("/v1/category/:id", CategoryHandler.class, application, database);
        C("/v1/configuration", ConfigurationNanolet.class, application, database);
        C("/v1/sales", SalesHandler2.class, application, database);
        C("/v1/sales/:id", SalesHandler2.class, application, database);
        C("/v1/counter/:object/:date", CounterNanolet.class, application, database);
        C("/v1/action", ActionNanolet.class, application, database);
        C("/v1/partner", PartnerHandler.class, application, database, apiService);
        C("/v1/partner/update",  PartnerHandler.class, application, database, apiService);
        C("/v1/postprocess",  SalesPostHandler.class, application, database, apiService);
        C("/v1/order", OrderHandler.class, application, database, apiService);
        C("/v1/order/:date/:docnum", OrderHandler.class, application, database, apiService);
        C("/v1/ver", VersionNanolet.class, application, database, apiService);
        C("/v1/lineadapterprocess", SalesCheckHandler.class, application, database, apiService);
        C("/v1/componentline", SalesInsertNanolet.class, application, database, apiService);
        C("/v1/paymethod", PayMethodNanolet.class, application, database, apiService);
        C("/v1/paymethod/:name", PayMethodNanolet.class, application, database, apiService);
        C("/v2/paymethod", PayMethodListNanolet.class, application, database, apiService);
        C("/v2/paymethod/:name", PayMethodListNanolet.class, application, database, apiService);
        C("/v2/sales", SalesHandler.class, application, database);
        C("/v2/sales/:id", SalesHandler.class, application, database);
        C("/v2/partner", PartnerNanoletV2.class, application, database, apiService);
        C("/v2/partner/update",  PartnerNanoletV2.class, application, database, apiService);
        C("/v3/partner", PartnerNanoletV3.class, application, database, apiService);
        C("/v3/partner/update",  PartnerNanoletV3.class, application, database, apiService);
        C("/v1/article-partner/:article_id/:partner_id", ArticlePartnerHandler.class, application, database, apiService);
        C("/v1/article-partner/", ArticlePartnerHandler.class, application, database, apiService);
        C("/v1/price-list/", PriceListsHandler.class, application, database, apiService);
        C("/v4/partner", PartnerNanolet.class, application, database, apiService);
        C("/v4/partner/update",  PartnerNanolet.class, application, database, apiService);
        C("/v1/price-list-detail",  PriceDetailHandler.class, application, database, apiService);

        C("/v1/discount-quantity", DiscountQuantityHandler.class, application, database, apiService);
        C("/v1/discount-quantity-line", DiscountQuantityLineHandler.class, application, database, apiService);
        C("/v1/tablet-discount", TabletDiscountNanolet.class, application, database, apiService);
        C("/v1/device", MobileIdNanolet.class, application, database, apiService);
        C("/v1/loyalty-config", StockListHandler.class, application, database, apiService);

        C("/v2/postprocess", SalesWithCashierPostHandler.class, application, database, apiService);
        C("/v3/sales", SalesWithCashierHandler.class, application, database);
        C("/v3/sales/:id", SalesWithCashierHandler.class, application, database);
        C("/v1/sales-order", SalesOrderHandler.class, application, database);
        C("/v1/sales-order/:id", SalesOrderHandler.class, application, database, apiService);
        C("/v1/sales-order-process", SalesOrderProcessHandler.class, application, database, apiService);
    }
}
