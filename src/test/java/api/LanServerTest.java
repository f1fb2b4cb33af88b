/*
 * Runs the app's LAN API service as client devices would reach it, and checks its answers and the
 * local database. Each test seeds rows through the LoggedInTest helpers or raw SQL and starts
 * ApiService the way the system would. It then calls the HTTP routes over loopback and asserts
 * status codes, bodies and the stock, points and partner rows left behind. Requests go out on a
 * single background executor while the test thread keeps idling the paused main looper, so work
 * the server posts to the main thread still runs. The After hook stops any running server and the
 * executor, which frees port 8888 for the next test.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.MultiDeviceActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.api.ApiService;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.LooperMode;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.ui.ApiUrls;
import standin.ServerStandIn;

/** The multi-device server as client devices on the LAN call it, over loopback on its port 8888. */
@LooperMode(LooperMode.Mode.PAUSED)
public class LanServerTest extends LoggedInTest {

    /**
     * The date of the test run as yyyy-MM-dd. It is used both in seeded rows and in date query
     * parameters, so the server's date filters match the seeded data.
     */
    private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    /**
     * Holds one thread, so HTTP calls run one at a time off the test thread, which must stay free
     * to advance the main looper.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    /**
     * Set by startService or by the multi-device test. It stays null in a test that never starts a
     * service.
     */
    private ApiService service;

    @After
    public void stopServer() {
        // Skipped when no service was made or it is already stopped, as after the multi-device
        // screen's stop button.
        if (service != null && service.isRunning()) service.shutdown();
        // shutdownNow interrupts a call that is still waiting on the server.
        client.shutdownNow();
    }

    /** The service as the system runs it when the screen starts it. */
    private ApiService startService() {
        // buildService(...).create() runs the service's onCreate. The server does not serve yet at
        // this point.
        service = Robolectric.buildService(ApiService.class).create().get();
        // Start id 1. The port-conflict test sends a second start with id 2 to the same instance.
        service.onStartCommand(new Intent(app, ApiService.class), 0, 1);
        return service;
    }

    /** Calls the server from another thread while the main looper runs, the body sent raw (NanoHTTPD's "postData"); answers {code, body}. */
    private String[] call(String method, String path, String postData) throws Exception {
        Future<String[]> reply = client.submit(() -> {
            // The server listens on loopback port 8888.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8888" + path).openConnection();
            c.setRequestMethod(method);
            // A null postData sends no body at all. The 400 cases for POST routes rely on this.
            if (postData != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(postData.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and blocks until the status line arrives.
            int code = c.getResponseCode();
            // For codes of 400 and up, getInputStream throws, so the body is read from the error
            // stream instead. That stream is null when the error has no body, which gives an empty
            // string.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            return new String[]{String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8)};
        });
        // Idles for at most 30 s. After that the loop stops advancing the looper, and reply.get()
        // waits for the result and rethrows any failure of the call as an ExecutionException.
        long end = System.currentTimeMillis() + 30000;
        while (!reply.isDone() && System.currentTimeMillis() < end) {
            // Each turn advances 50 ms of simulated main-looper time, then sleeps 5 ms of real
            // time so the client thread can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        return reply.get();
    }

    private String get(String path) throws Exception {
        String[] reply = call("GET", path, null);
        // The failure message carries the path and the server's body, so a failing route shows
        // what it answered.
        assertEquals(path + " " + reply[1], "200", reply[0]);
        return reply[1];
    }

    /**
     * Sells two of each article at its normal price with no discount. With A1 at 10 and B1 at 25,
     * that is 2×10 + 2×25 = 70.
     */
    private Sales sale(Article... articles) {
        Sales sales = new Sales();
        sales.setDocDate(new Date());
        sales.setType("SALES");
        sales.setNote("");
        sales.setCreateBy("sam@example.com");
        for (Article article : articles) sales.addLine(article, 2, article.getNormalPrice(), 0, "");
        // Totals are recalculated before the payment is built, because the payment copies
        // getTotalAmount().
        sales.recalculate();
        Payment payment = new Payment();
        payment.setAmount(sales.getTotalAmount());
        // Paid equals the amount, so the sale is fully settled.
        payment.setPaid(sales.getTotalAmount());
        sales.setPayment(payment);
        return sales;
    }

    @Test
    public void multiDeviceScreenStartsAndStopsTheServer() throws Exception {
        // This instance is registered for bindService, so the screen's bind receives its binder
        // and the test can later check isRunning() on the same object.
        ApiService bound = Robolectric.buildService(ApiService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApiService.class), bound.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.main_menu);
        // Finds the menu entry by its label text and clicks it, whatever its position.
        for (int i = 0; i < menu.getCount(); i++) {
            if (app.getString(R.string.main_menu_multidevice).equals(menu.getItemAtPosition(i))) shadowOf(menu).performItemClick(i);
        }
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MultiDeviceActivity.class.getName(), opened.getComponent().getClassName());
        MultiDeviceActivity screen = Robolectric.buildActivity(MultiDeviceActivity.class, opened).setup().get();
        TextView status = screen.findViewById(R.id.statusText);
        assertEquals("Server stopped", status.getText().toString());

        // the first start asks for the battery-optimisation exemption; the user grants it
        screen.findViewById(R.id.server_button).performClick();
        // Completes the battery-optimisation request with RESULT_OK. Only after this does the
        // screen start the service.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApiService.class.getName(), started.getComponent().getClassName());
        // Assigned before the asserts, so the After hook still stops the server if one of them
        // fails.
        service = bound;
        // Robolectric does not run a started service by itself, so the intent the screen sent is
        // delivered by hand.
        bound.onStartCommand(started, 0, 1);
        // Lets the status update posted to the main thread reach the TextView.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status.getText().toString().startsWith("Server running at "));
        String[] welcome = call("GET", "/", null);
        assertEquals("200", welcome[0]);
        assertFalse(welcome[1].isEmpty());

        // The same button, clicked a second time, stops the server.
        screen.findViewById(R.id.server_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(bound.isRunning());
        assertEquals("Server stopped", status.getText().toString());
    }

    /** The port was taken when the server was started: started again once the port is free, it serves. */
    @Test
    public void serverThatCouldNotStartStartsOnTheNextStart() throws Exception {
        // Holds port 8888 while the service starts, so its server cannot bind. The socket is
        // closed when the try block ends.
        try (java.net.ServerSocket taken = new java.net.ServerSocket(8888)) {
            startService();
        }
        // A second start command once the port is free must bind and serve.
        service.onStartCommand(new Intent(app, ApiService.class), 0, 2);
        assertEquals("200", call("GET", "/", null)[0]);
    }

    @Test
    public void routesAnswerFromTheLocalDatabase() throws Exception {
        article("A1", "Drinks", 10, 0, 5);
        article("B1", "Food", 25, 0, 5);
        // The three pay methods have types C, D and Q. /v1/paymethod must omit the QRIS one, while
        // /v2 includes it.
        db.documentCounterDao.database.execSQL("INSERT INTO PAYMETHOD (name, type) VALUES ('Cash', 'C'), ('Card', 'D'), ('QRIS', 'Q')");
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (email, name, type, store_id) VALUES ('ann@example.com', 'Ann', 'CUSTOMER', 1), ('bo@example.com', 'Bo', 'CUSTOMER', 1)");
        db.documentCounterDao.database.execSQL("INSERT INTO PRICELIST (name, create_time, update_time) VALUES ('Retail', ?, ?), ('Member', ?, ?)", new Object[]{today, today, today, today});
        // One order with doc_type post and one with receive. The plain sales-order listing shows
        // only the first; others=true and the process list show the second.
        for (String[] order : new String[][]{{"SO-POSTED", "post"}, {"SO-RECEIVED", "receive"}}) {
            db.documentCounterDao.database.execSQL("INSERT INTO SALESORDER (salesman_id, partner_id, type, docnum, docdate, total_quantity, gross_amount, net_amount, tax, total_amount, "
                    + "createtime, mobile_id, status, doc_type) VALUES (7, 1, 'SO', ?, ?, 1, 10, 10, 0, 10, ?, 'tablet', 'NEW', ?)", new Object[]{order[0], today, today + " 08:00:00", order[1]});
        }
        startService();

        assertTrue(get("/v1/user?email=sam@example.com").contains("\"Sam\""));
        assertTrue(get("/v1/user/allUser").contains("sam@example.com"));
        assertTrue(get("/v1/store/1").contains("Main store"));
        String articles = get("/v1/article");
        assertTrue(articles.contains("Item A1") && articles.contains("Item B1"));
        assertTrue(get("/v1/article?itemcode=B1").contains("Item B1"));
        // An unknown article id gives 404, not an empty 200.
        assertEquals("404", call("GET", "/v1/article/999", null)[0]);
        String categories = get("/v1/category");
        assertTrue(categories.contains("Drinks") && categories.contains("Food"));
        assertTrue(get("/v1/action").contains("a611"));
        String customers = get("/v4/partner?type=CUSTOMER&page=0");
        assertTrue(customers.contains("Ann") && customers.contains("Bo"));
        String payMethods = get("/v1/paymethod");
        assertTrue(payMethods.contains("Card") && !payMethods.contains("QRIS"));
        assertTrue(get("/v2/paymethod").contains("QRIS"));
        String priceLists = get("/v1/price-list/");
        assertTrue(priceLists.contains("Retail") && priceLists.contains("Member"));
        assertTrue(get("/v1/device").contains("field-device"));
        assertTrue(get("/v1/ver").contains("version"));
        get("/v1/configuration");
        String orders = get("/v1/sales-order?date=" + today);
        assertTrue(orders.contains("SO-POSTED") && !orders.contains("SO-RECEIVED"));
        assertTrue(get("/v1/sales-order?others=true&date=" + today).contains("SO-RECEIVED"));
        assertTrue(get("/v1/sales-order/SO-POSTED").contains("SO-POSTED"));
        assertEquals("404", call("GET", "/v1/sales-order/SO-NONE", null)[0]);
        String waiting = get("/v1/sales-order-process?keyword=Ann");
        assertTrue(waiting.contains("SO-RECEIVED") && !waiting.contains("SO-POSTED"));
        assertEquals("400", call("GET", "/v1/sales-order-process?page=x", null)[0]);
        assertEquals("400", call("GET", "/v1/discount-quantity?article_id=x&date=" + today, null)[0]);
    }

    @Test
    public void postedSaleIsRecordedWithItsStockAndPoints() throws Exception {
        Article drink = article("A1", "Drinks", 10, 0, 5);
        Article food = article("B1", "Food", 25, 0, 5);
        // A fixed id of 4, so the sale can be linked through findPartnerById.
        db.documentCounterDao.database.execSQL("INSERT INTO PARTNER (id, email, name, type, store_id) VALUES (4, 'ann@example.com', 'Ann', 'CUSTOMER', 1)");
        // Earns 1 point per 10 of sales, so the sale of 70 earns 7 points.
        db.documentCounterDao.database.execSQL("INSERT INTO LOYALTYCONFIG (accumulated_amount, accumulated_point, redeem_amount, redeem_point, update_time, version) VALUES (10, 1, 1, 1, ?, 1)", new Object[]{today});
        Sales sales = sale(drink, food);
        sales.setPartner(db.partnerDao.findPartnerById(4));
        // Serialised with the app's own Gson, the form the server parses.
        String json = app.getGson().toJson(sales);
        startService();

        assertEquals("400", call("POST", "/v2/postprocess", null)[0]);
        assertEquals("400", call("POST", "/v2/postprocess?mobile_id=tablet&random_value=r0", json.substring(0, 20))[0]);
        String[] posted = call("POST", "/v2/postprocess?mobile_id=tablet&random_value=r1", json);
        assertEquals(posted[1], "200", posted[0]);
        // The document number is assigned by the server and read from the sales object of the
        // reply.
        String docNum = JsonParser.parseString(posted[1]).getAsJsonObject().getAsJsonObject("sales").get("docNum").getAsString();
        // Each article started with 5 in stock, less the 2 sold, which leaves 3.
        assertEquals(3, db.articleDao.findById(drink.getId()).getQuantity(), 0.001);
        assertEquals(3, db.articleDao.findById(food.getId()).getQuantity(), 0.001);
        android.database.Cursor points = db.documentCounterDao.database.rawQuery("SELECT trxType, point FROM POINTTRX WHERE docNum = ?", new String[]{docNum});
        assertTrue(points.moveToFirst());
        assertEquals("EARN", points.getString(0));
        assertEquals(7, points.getInt(1)); // 70 of sales, one point per 10
        points.close();
        // the same client's retry of the same sale is refused
        assertEquals("500", call("POST", "/v1/postprocess?mobile_id=tablet&random_value=r1", json)[0]);
        assertEquals(3, db.articleDao.findById(drink.getId()).getQuantity(), 0.001);

        // Exactly one sale for the day, which confirms the refused retry stored nothing.
        JsonArray day = JsonParser.parseString(get("/v3/sales?date=" + today)).getAsJsonArray();
        assertEquals(1, day.size());
        assertTrue(day.toString().contains("sam@example.com"));
        assertTrue(get("/v2/sales/" + docNum).contains(docNum));
        assertEquals("404", call("GET", "/v1/sales/S-none", null)[0]);
        assertTrue(get("/v1/counter/sales/" + today).contains("1"));
    }

    @Test
    public void stockCheckNamesTheLinesShortOfStock() throws Exception {
        Article drink = article("A1", "Drinks", 10, 0, 5);
        Article food = article("B1", "Food", 25, 0, 1);
        startService();
        // B1 has 1 in stock against the 2 that sale() orders, so only its line is returned. A1,
        // with 5 in stock, is not.
        JsonArray shortLines = JsonParser.parseString(call("POST", "/v1/lineadapterprocess", app.getGson().toJson(sale(drink, food)))[1]).getAsJsonArray();
        assertEquals(1, shortLines.size());
        assertTrue(shortLines.toString().contains("B1"));
        assertEquals("400", call("POST", "/v1/lineadapterprocess", null)[0]);
    }

    @Test
    public void heldOrdersAreSavedListedLockedAndDeleted() throws Exception {
        Article drink = article("A1", "Drinks", 10, 0, 5);
        startService();
        for (String docNum : new String[]{"H1", "H2"}) {
            com.rallalin.ireappro.model.Hold hold = new com.rallalin.ireappro.model.Hold();
            hold.setDocNum(docNum);
            // The hold date is parsed from today's string, so it matches the date segment in the
            // order URLs.
            hold.setDocDate(new SimpleDateFormat("yyyy-MM-dd").parse(today));
            hold.setCreateTime(new Date());
            hold.setType("SALES");
            hold.addLine(drink, 1, 10, 0, 0);
            assertEquals("200", call("POST", "/v1/order", app.getGson().toJson(hold))[0]);
        }
        assertEquals(2, JsonParser.parseString(get("/v1/order?date=" + today)).getAsJsonArray().size());
        assertEquals("200", call("PUT", "/v1/order/" + today + "/H1?lock=true", null)[0]);
        assertTrue(get("/v1/order/" + today + "/H1").contains("\"lock\":1"));
        assertEquals("200", call("PUT", "/v1/order/" + today + "/H1?lock=false", null)[0]);
        assertTrue(get("/v1/order/" + today + "/H1").contains("\"lock\":0"));
        assertEquals("200", call("DELETE", "/v1/order/" + today + "/H2", null)[0]);
        // A deleted hold is gone: reading it gives 404.
        assertEquals("404", call("GET", "/v1/order/" + today + "/H2", null)[0]);
        // A date segment that does not parse gives 400.
        assertEquals("400", call("DELETE", "/v1/order/not-a-date/H1", null)[0]);
        assertEquals("400", call("POST", "/v1/order", null)[0]);
    }

    @Test
    public void partnerCreateAndUpdateGoThroughTheServer() throws Exception {
        ServerStandIn server = standIn();
        try {
            startService();
            String[] created = call("POST", "/v4/partner", "{\"name\":\"Ann\",\"email\":\"ann@example.com\",\"phone\":\"0811\",\"type\":\"CUSTOMER\"}");
            assertEquals(created[1], "200", created[0]);
            JsonObject partner = JsonParser.parseString(created[1]).getAsJsonObject();
            int id = partner.get("id").getAsInt();
            assertEquals("Ann", db.partnerDao.findPartnerById(id).getName());
            // a second partner with the same phone is refused by the server
            assertTrue(call("POST", "/v4/partner", "{\"name\":\"Bo\",\"email\":\"bo@example.com\",\"phone\":\"0811\",\"type\":\"CUSTOMER\"}")[1].contains("\"1000\""));
            partner.addProperty("name", "Ann Lee");
            assertEquals("200", call("POST", "/v4/partner/update", partner.toString())[0]);
            assertEquals("Ann Lee", db.partnerDao.findPartnerById(id).getName());
            assertTrue(get("/v4/partner?type=CUSTOMER&page=0").contains("Ann Lee"));
            // a supplier stays a supplier through an update
            JsonObject supplier = JsonParser.parseString(call("POST", "/v4/partner", "{\"name\":\"Cy\",\"email\":\"cy@example.com\",\"phone\":\"0822\",\"type\":\"SUPPLIER\"}")[1]).getAsJsonObject();
            assertEquals("200", call("POST", "/v4/partner/update", supplier.toString())[0]);
            assertEquals("SUPPLIER", db.partnerDao.findPartnerById(supplier.get("id").getAsInt()).getType());
        } finally {
            server.stop();
            ApiUrls.setServer(ApiUrls.DEFAULT_SERVER);
        }
    }
}
