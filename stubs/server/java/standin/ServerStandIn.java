package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import app.ui.ApiUrls;

/**
 * Stand-in for the app's server (the maker's backend can't be had): the JDK's HTTP server plus
 * Gson, state in memory. It answers the paths of app.ui.ApiUrls under /mobile-server/ for real:
 * companies, stores, devices, users, activation tokens and OTPs are made and checked here; server
 * time is this machine's clock. Subscriptions, trials, vouchers and purchases are always refused
 * (a trial is answered with no days granted).
 * Any other path is a plain per-company list of the posted JSON objects: POST/PUT store each
 * (server id, server update time; one naming a server id given here updates that one), GET serves them back (filters: lastupdate after the device's
 * LastSync confirmation of that object type, maxresult/max/size, page, bydest/bysource store;
 * a page {content,last,totalElements,totalPages} where the caller pages), DELETE removes by id.
 * More endpoints: add a route.
 * Run: see README ("server stand-in"); tests call start(0) and ApiUrls.setServer(url()).
 */
public class ServerStandIn {

    public static final String ROOT = "/mobile-server/";

    /** One request: method, path below ROOT, query, body (JSON or null). */
    public static class Call {
        public String method, path, url;
        /** The caller takes a gzip body: the sync downloads. */
        public boolean gzip;
        public Map<String, String> query = new HashMap<>();
        public JsonElement body;

        public String param(String name) { return query.get(name); }

        public JsonObject obj() { return body == null || !body.isJsonObject() ? new JsonObject() : body.getAsJsonObject(); }
    }

    /** An answer with an HTTP status; thrown for errors (body: the app's ErrorInfo). */
    public static class Fail extends RuntimeException {
        final int status;

        public Fail(int status, String message) { super(message); this.status = status; }
    }

    public interface Route { JsonElement answer(Call call); }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Route> routes = new LinkedHashMap<>();
    /** Entity lists: key "entity" (global) or "companyId/entity". */
    private final Map<String, List<JsonObject>> data = new HashMap<>();
    /** Issued OTPs by e-mail or phone. */
    public final Map<String, String> otps = new HashMap<>();
    private final Map<String, JsonObject> otpRequests = new HashMap<>();
    /** Uploaded pictures by path. */
    public final Map<String, byte[]> files = new HashMap<>();
    private long nextId = 1;
    /** LastSync object type of the downloads, by path. */
    private static final Map<String, String> OBJECT_TYPES = Map.ofEntries(Map.entry("article", "Article"),
            Map.entry("category", "Category"), Map.entry("component", "Component"), Map.entry("discbyqty", "DiscByQty"),
            Map.entry("partner", "Partner"), Map.entry("specialprice", "SpecialPrice"), Map.entry("stocklist", "StockList"),
            Map.entry("store", "Store"), Map.entry("pricelist", "PriceList"), Map.entry("transferout/bydest", "TO"),
            Map.entry("transferout/bysource", "TOStatus"), Map.entry("transferrequest", "TR"), Map.entry("user", "User"),
            Map.entry("pricelistdetail", "PriceListLine"));
    private HttpServer server;

    public ServerStandIn() {
        route("GET ", c -> new JsonObject());
        route("GET time", c -> { JsonObject o = new JsonObject(); o.addProperty("time", System.currentTimeMillis()); return o; });
        route("GET device", c -> c.gzip ? companyDevices(c) : find("device", "mobileId", c.param("mobileid"), "device not found"));
        route("PUT device", this::activate);
        route("POST device/register", this::issueToken);
        route("POST device/unregister", this::unregister);
        route("POST device/fcmtoken", c -> save(companyKey(c, "fcmtoken"), c.obj()));
        route("GET security", c -> security());
        route("POST log", c -> save("log", c.obj()));
        route("GET company/search", c -> find("company", "name", c.param("name"), "company not found"));
        route("GET reseller", c -> find("reseller", "email", c.param("email"), "reseller not found"));
        route("POST company/register", c -> register(c, null));
        route("POST company/register/email", c -> register(c, null));
        route("POST company/register/otp", c -> register(c, c.param("otp")));
        route("POST company/register/otpemail", c -> register(c, c.param("otp")));
        route("POST otp/email/request", c -> otpRequest(c.obj(), "email"));
        route("POST otp/phone/request", c -> otpRequest(c.obj(), "phone"));
        route("POST otp/email/submit", this::otpSend);
        route("POST otp/phone/submit", this::otpSend);
        route("GET user/find", c -> c.param("mobileid") != null ? find(companyKey(c, "user"), "email", c.param("email"), "user not found") : anyUser(c.param("email")));
        route("GET user/confirm", this::confirmUser);
        route("PUT user", c -> upload(companyKey(c, "user"), c.obj(), text(c.obj(), "id")));
        route("GET store/search", c -> find(companyKey(c, "store"), "name", c.param("name"), "store not found"));
        route("PUT store", c -> upload(companyKey(c, "store"), c.obj(), text(c.obj(), "id")));
        // licence side: nothing is ever granted
        route("GET category/search", c -> find(companyKey(c, "category"), "name", c.param("name"), "category not found"));
        route("GET article/search", c -> find(companyKey(c, "article"), "itemCode", c.param("itemcode"), "article not found"));
        route("POST partner", this::addPartner);
        route("POST device/reset", c -> { list(companyKey(c, "lastsync")).removeIf(o -> text(o, "mobileId").equals(c.param("mobileid"))); return new JsonObject(); });
        // a partner's update keeps its id; an unknown id is refused (404)
        route("PUT partner", c -> upload(companyKey(c, "partner"), c.obj(), text(find(companyKey(c, "partner"), "id", text(c.obj(), "id"), "partner not found"), "id")));
        route("POST lastsync", this::lastSync);
        route("POST attendance", this::attendance);
        route("POST lastsync/beginsync", c -> { c.query.put("objecttype", "Article"); c.query.put("synctime", now()); return lastSync(c); });
        route("GET loyaltyconfig", this::loyaltyConfig);
        route("GET multiprice", c -> { JsonObject o = new JsonObject(); o.addProperty("result", !list(companyKey(c, "pricelist")).isEmpty()); return o; });
        route("GET purchase", c -> new JsonArray());
        route("POST purchase", this::trial);
        route("POST purchase/xendit", c -> { throw new Fail(400, "no payment taken"); });
        route("POST purchase/inapp", c -> { throw new Fail(400, "no subscription granted"); });
        route("GET purchase/validate", c -> { throw new Fail(400, "purchase not valid"); });
        route("GET voucher/search", c -> { throw new Fail(404, "voucher not found"); });
        route("PUT voucher", c -> { throw new Fail(400, "voucher not valid"); });
        // sales: lookup by document number, uploads with their point transaction, point balances
        route("GET sales/getbydocnum", this::salesByDocNum);
        route("POST pointtrx", this::pointTrx);
        route("GET partner/point", this::partnerPoint);
        // QRIS (ESPAY): an order code, a QR for the sale, its status; the payer's side marks it paid
        route("POST espay/getcode", c -> { JsonObject o = new JsonObject(); o.addProperty("code", randomCode(6)); return o; });
        route("POST espay/qr", this::qr);
        route("POST espay/qrstatus", c -> find(companyKey(c, "espay"), "orderId", c.obj().get("docNum").getAsString(), "transaction not found"));
        route("POST espay/pay", this::payQr);
        // a transfer request by its number between two stores (the sync's lookup of its server id)
        route("GET transferrequest/get", this::transferRequest);
    }

    /** Adds or replaces a route, key "METHOD path" (path below ROOT, no query). */
    public void route(String key, Route route) { routes.put(key, route); }

    public synchronized List<JsonObject> list(String key) { return data.computeIfAbsent(key, k -> new ArrayList<>()); }

    /** Stores (or replaces, same id) an object in a list; gives it an id when it has none. */
    public synchronized JsonObject save(String key, JsonObject item) {
        List<JsonObject> items = list(key);
        if (!item.has("id") || item.get("id").getAsLong() == 0) {
            item.addProperty("id", nextId++);
        }
        items.removeIf(o -> o.has("id") && o.get("id").getAsLong() == item.get("id").getAsLong());
        items.add(item);
        return item;
    }

    public synchronized JsonObject find(String key, String field, String value, String notFound) {
        for (JsonObject o : list(key)) {
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(String.valueOf(value))) {
                return o;
            }
        }
        throw new Fail(404, notFound);
    }

    /** The calling device's company id ("mobileid" query), or throws 404. */
    public synchronized long companyId(Call c) {
        return find("device", "mobileId", c.param("mobileid"), "device not found").getAsJsonObject("company").get("id").getAsLong();
    }

    private String companyKey(Call c, String entity) { return companyId(c) + "/" + entity; }

    private JsonElement register(Call c, String otp) {
        return register(c.obj(), c.param("email"), otp);
    }

    /** Registers company, store, admin and device; with an otp, checks it against the one sent. */
    public synchronized JsonObject register(JsonObject rc, String email, String otp) {
        JsonObject admin = rc.getAsJsonObject("admin");
        if (otp != null) {
            String sentTo = email != null ? email : admin.get("email").getAsString();
            if (!otp.equals(otps.get(sentTo)) && !otp.equals(otps.get(admin.has("phone") ? admin.get("phone").getAsString() : ""))) {
                throw new Fail(400, "invalid otp");
            }
        }
        String name = rc.getAsJsonObject("company").get("name").getAsString();
        for (JsonObject o : list("company")) {
            if (o.get("name").getAsString().equalsIgnoreCase(name)) throw new Fail(409, "company name already used");
        }
        for (JsonObject d : list("device")) {
            if (d.get("mobileId").getAsString().equals(rc.getAsJsonObject("device").get("mobileId").getAsString())) {
                throw new Fail(409, "device already registered");
            }
        }
        JsonObject company = rc.getAsJsonObject("company");
        company.add("configuration", rc.get("configuration"));
        company.addProperty("status", "NEW");
        save("company", company);
        String key = company.get("id").getAsLong() + "/";
        JsonObject store = save(key + "store", rc.getAsJsonObject("store"));
        store.add("company", company);
        JsonObject listing = new JsonObject();
        listing.add("store", store);
        listing.add("role", JsonParser.parseString("{id:1,name:'Admin'}"));
        admin.add("listing", new JsonArray());
        admin.getAsJsonArray("listing").add(listing);
        admin.addProperty("admin", true);
        admin.addProperty("status", "NEW");
        save(key + "user", admin);
        JsonObject device = rc.getAsJsonObject("device");
        device.add("company", company);
        device.add("store", store);
        save("device", device);
        System.out.println("stand-in: confirm " + admin.get("email").getAsString() + " at " + ROOT
                + "user/confirm?email=" + admin.get("email").getAsString());
        return rc;
    }

    /** A user of any company with that email. */
    public synchronized JsonObject anyUser(String email) {
        for (Map.Entry<String, List<JsonObject>> e : data.entrySet()) {
            if (!e.getKey().endsWith("/user")) continue;
            for (JsonObject u : e.getValue()) {
                if (u.get("email").getAsString().equalsIgnoreCase(email)) return u;
            }
        }
        throw new Fail(404, "user not found");
    }

    /** The link of the confirmation mail: the user may log in from now on. */
    private synchronized JsonElement confirmUser(Call c) {
        JsonObject user = anyUser(c.param("email"));
        user.addProperty("status", "CONFIRMED");
        return user;
    }

    /** The devices of the caller's company (the sync's device list). */
    private synchronized JsonElement companyDevices(Call c) {
        JsonArray devices = new JsonArray();
        long company = companyId(c);
        for (JsonObject d : list("device")) {
            if (d.getAsJsonObject("company").get("id").getAsLong() == company) devices.add(d);
        }
        return devices;
    }

    private synchronized JsonElement issueToken(Call c) {
        long company = companyId(c);
        long storeId = c.obj().getAsJsonObject("store").get("id").getAsLong();
        JsonObject store = null;
        for (JsonObject s : list(company + "/store")) {
            if (s.get("id").getAsLong() == storeId) store = s;
        }
        if (store == null) throw new Fail(404, "store not found");
        return token(store);
    }

    /** Issues a 6-character activation token for a store. */
    public synchronized JsonObject token(JsonObject store) {
        JsonObject token = new JsonObject();
        token.addProperty("code", randomCode(6));
        token.add("store", store);
        return save("token", token);
    }

    private String randomCode(int length) {
        String code = "";
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        for (int i = 0; i < length; i++) code += letters.charAt(random.nextInt(letters.length()));
        return code;
    }

    /** Activation: the device joins the store of a 6-character token, which is then used up. */
    private synchronized JsonElement activate(Call c) {
        String code = c.obj().has("code") ? c.obj().get("code").getAsString() : "";
        JsonObject token = find("token", "code", code.toUpperCase(), "invalid token");
        list("token").remove(token);
        JsonObject store = token.getAsJsonObject("store");
        list("device").removeIf(d -> d.get("mobileId").getAsString().equals(c.param("mobileid")));
        JsonObject device = new JsonObject();
        device.addProperty("mobileId", c.param("mobileid"));
        device.add("company", store.get("company"));
        device.add("store", store);
        return save("device", device);
    }

    /** A trial gets no days: it is answered as active until the day before it began. Other purchases are refused. */
    private JsonElement trial(Call c) {
        JsonObject p = c.obj();
        if (!p.has("orderId") || !"TRIAL".equals(p.get("orderId").getAsString())) throw new Fail(400, "no subscription granted");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            p.addProperty("activeUntil", format.format(new Date(format.parse(p.get("purchaseDate").getAsString()).getTime() - 86400000L)));
        } catch (ParseException e) {
            throw new Fail(400, "invalid purchase date");
        }
        return p;
    }

    private synchronized JsonElement unregister(Call c) {
        JsonObject device = find("device", "mobileId", c.param("mobileid"), "device not found");
        if (!ApiUrls.computeXCode(c.url).equals(c.param("xcode"))) throw new Fail(403, "invalid xcode");
        list("device").remove(device);
        return new JsonObject();
    }

    private synchronized JsonElement otpRequest(JsonObject req, String field) {
        if (!req.has(field)) throw new Fail(400, field + " missing");
        String key = Long.toHexString(random.nextLong());
        req.addProperty("requestKey", key);
        otpRequests.put(key, req);
        return req;
    }

    /** Sends (prints) the OTP for a request key issued before. */
    private synchronized JsonElement otpSend(Call c) {
        JsonObject req = otpRequests.remove(c.obj().has("requestKey") ? c.obj().get("requestKey").getAsString() : "");
        if (req == null) throw new Fail(400, "invalid request key");
        String to = req.has("email") ? req.get("email").getAsString() : req.get("phone").getAsString();
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(to, otp);
        System.out.println("stand-in: OTP for " + to + ": " + otp);
        return new JsonObject();
    }

    /** A new partner; a phone number another partner of the company already has is refused (422, "1000"). */
    private synchronized JsonElement addPartner(Call c) {
        JsonObject partner = c.obj();
        String phone = partner.has("phone") && !partner.get("phone").isJsonNull() ? partner.get("phone").getAsString().trim() : "";
        for (JsonObject o : list(companyKey(c, "partner"))) {
            if (!phone.isEmpty() && o.has("phone") && !o.get("phone").isJsonNull() && phone.equals(o.get("phone").getAsString().trim())) {
                throw new Fail(422, "1000");
            }
        }
        return upload(companyKey(c, "partner"), partner, null);
    }

    /** Roles and actions: one action per permission id the app checks; Admin holds them all. */
    private JsonElement security() {
        int[] ids = {9, 31, 32, 33, 34, 41, 42, 61, 62, 82, 83, 211, 213, 214, 221, 222, 223, 311, 312, 313, 321, 323,
                331, 332, 333, 341, 342, 343, 411, 611, 612, 711, 712, 713, 714, 715, 716, 717, 718, 719, 720, 721, 722, 723, 801, 821,
                822, 823, 831, 832, 833};
        JsonObject sec = new JsonObject();
        JsonArray actions = new JsonArray(), roleActions = new JsonArray(), roles = new JsonArray();
        JsonObject admin = new JsonObject();
        admin.addProperty("id", 1);
        admin.addProperty("name", "Admin");
        roles.add(admin);
        for (int id : ids) {
            JsonObject action = new JsonObject();
            action.addProperty("id", id);
            action.addProperty("name", "action " + id);
            actions.add(action);
            JsonObject ra = new JsonObject();
            ra.addProperty("id", id);
            ra.add("action", action);
            ra.add("role", admin);
            roleActions.add(ra);
        }
        sec.add("actions", actions);
        sec.add("roleActions", roleActions);
        sec.add("roles", roles);
        return sec;
    }

    /**
     * The last uploaded sale with that document number and its payment (SalesPaymentDTO); each
     * line carries as returQty the (negative) quantities of the uploaded RETURN lines that refer to it.
     */
    private synchronized JsonElement salesByDocNum(Call c) {
        List<JsonObject> sales = list(companyKey(c, "sales"));
        for (int i = sales.size() - 1; i >= 0; i--) {
            JsonObject s = sales.get(i);
            if (s.has("docNum") && s.get("docNum").getAsString().equalsIgnoreCase(String.valueOf(c.param("docnum")))) {
                s = s.deepCopy();
                for (JsonElement line : s.getAsJsonArray("lines")) {
                    double returned = 0;
                    for (JsonObject r : sales) {
                        if (!text(r, "type").equals("RETURN")) continue;
                        for (JsonElement rl : r.getAsJsonArray("lines")) {
                            if (text(rl.getAsJsonObject(), "salesRef").equals(text(s, "docNum"))
                                    && text(rl.getAsJsonObject(), "lineRef").equals(text(line.getAsJsonObject(), "lineNo"))) {
                                returned += rl.getAsJsonObject().get("quantity").getAsDouble();
                            }
                        }
                    }
                    line.getAsJsonObject().addProperty("returQty", returned);
                }
                JsonObject dto = new JsonObject();
                dto.add("sales", s);
                dto.add("payment", s.get("payment"));
                return dto;
            }
        }
        throw new Fail(404, "sales not found");
    }

    /** The transfer request with that number between those stores (the query names no device: store ids are unique here). */
    private synchronized JsonElement transferRequest(Call c) {
        for (Map.Entry<String, List<JsonObject>> e : data.entrySet()) {
            if (!e.getKey().endsWith("/transferrequest")) continue;
            for (JsonObject r : e.getValue()) {
                if (text(r, "docNum").equals(c.param("docnum")) && text(r.getAsJsonObject("sourceStore"), "id").equals(c.param("sourceid"))
                        && text(r.getAsJsonObject("destinationStore"), "id").equals(c.param("destid"))) return r;
            }
        }
        throw new Fail(404, "transfer request not found");
    }

    /** The partner's points: its own plus every stored point transaction of a sale made to it. */
    private synchronized int points(String key, long partnerId) {
        JsonObject partner = find(key + "partner", "id", String.valueOf(partnerId), "partner not found");
        int points = partner.has("point") ? partner.get("point").getAsInt() : 0;
        for (JsonObject trx : list(key + "pointtrx")) {
            for (JsonObject s : list(key + "sales")) {
                if (s.get("docNum").getAsString().equals(trx.get("docNum").getAsString()) && s.has("partner")
                        && s.getAsJsonObject("partner").get("id").getAsLong() == partnerId) {
                    points += trx.get("point").getAsInt();
                    break;
                }
            }
        }
        return points;
    }

    private synchronized JsonElement partnerPoint(Call c) {
        String key = companyId(c) + "/";
        long partnerId = Long.parseLong(c.param("partnerid"));
        JsonObject partner = find(key + "partner", "id", String.valueOf(partnerId), "partner not found").deepCopy();
        partner.addProperty("point", points(key, partnerId));
        return partner;
    }

    /** A point transaction alone (sync), or a sale with its point transaction; a redemption needs the points. */
    private synchronized JsonElement pointTrx(Call c) {
        String key = companyId(c) + "/";
        JsonObject body = c.obj();
        JsonObject trx = body.has("sales") ? body.getAsJsonObject("pointTrx") : body;
        if (body.has("sales")) {
            JsonObject sales = body.getAsJsonObject("sales");
            if (trx != null && trx.get("point").getAsInt() < 0 && sales.has("partner")
                    && points(key, sales.getAsJsonObject("partner").get("id").getAsLong()) + trx.get("point").getAsInt() < 0) {
                throw new Fail(400, "not enough points");
            }
            save(key + "sales", sales);
        }
        if (trx != null) {
            list(key + "pointtrx").removeIf(o -> o.get("docNum").getAsString().equals(trx.get("docNum").getAsString())
                    && o.get("trxType").getAsString().equals(trx.get("trxType").getAsString()));
            save(key + "pointtrx", trx);
        }
        return body;
    }

    /** A QR for the sale's order id (its docNum) and what the customer owes (its total amount), waiting ("IP") until paid. */
    private synchronized JsonElement qr(Call c) {
        JsonObject sales = c.obj();
        String orderId = sales.get("docNum").getAsString();
        double amount = sales.get("totalAmount").getAsDouble();
        if (amount <= 0) throw new Fail(400, "amount must be more than zero");
        for (JsonObject o : list(companyKey(c, "espay"))) {
            if (o.get("orderId").getAsString().equalsIgnoreCase(orderId) && o.get("status").getAsString().equals("IP")) return o;
        }
        JsonObject trx = new JsonObject();
        trx.addProperty("orderId", orderId);
        trx.addProperty("trxId", Long.toHexString(random.nextLong()));
        trx.addProperty("amount", amount);
        trx.addProperty("qrcode", qrImage("QRIS|" + orderId + "|" + amount + "|" + trx.get("trxId").getAsString()));
        trx.addProperty("errorCode", "0000");
        trx.addProperty("status", "IP");
        System.out.println("stand-in: pay QRIS " + orderId + " at " + ROOT + "espay/pay?trxid=" + trx.get("trxId").getAsString());
        return save(companyKey(c, "espay"), trx);
    }

    /** The QR of the payload as a PNG data URI, the form the payment screen draws. */
    private static String qrImage(String payload) {
        try {
            com.google.zxing.common.BitMatrix m = new com.google.zxing.qrcode.QRCodeWriter().encode(payload, com.google.zxing.BarcodeFormat.QR_CODE, 200, 200);
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(m.getWidth(), m.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < m.getWidth(); x++) for (int y = 0; y < m.getHeight(); y++) image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(image, "png", png);
            return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(png.toByteArray());
        } catch (Exception e) {
            throw new Fail(500, "qr image: " + e.getMessage());
        }
    }

    /** The payer's bank: pays the transaction (status "S"). */
    public synchronized JsonElement payQr(Call c) {
        for (Map.Entry<String, List<JsonObject>> e : data.entrySet()) {
            if (!e.getKey().endsWith("/espay")) continue;
            for (JsonObject trx : e.getValue()) {
                if (trx.get("trxId").getAsString().equals(c.param("trxid"))) {
                    trx.addProperty("status", "S");
                    return trx;
                }
            }
        }
        throw new Fail(404, "transaction not found");
    }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()); }

    private static String text(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    /** A device confirms what it has downloaded of one object type: up to syncTime, then lastId. */
    private synchronized JsonElement lastSync(Call c) {
        List<JsonObject> marks = list(companyKey(c, "lastsync"));
        marks.removeIf(o -> text(o, "mobileId").equals(c.param("mobileid")) && text(o, "objectType").equals(c.param("objecttype")));
        JsonObject mark = new JsonObject();
        mark.addProperty("mobileId", c.param("mobileid"));
        mark.addProperty("objectType", c.param("objecttype"));
        mark.addProperty("syncTime", c.param("synctime"));
        mark.addProperty("lastId", c.param("lastid") == null ? 0 : Long.parseLong(c.param("lastid")));
        return save(companyKey(c, "lastsync"), mark);
    }

    /** An attendance of one of the company's users (else 400). */
    private synchronized JsonElement attendance(Call c) {
        JsonObject user = c.obj().has("user") ? c.obj().getAsJsonObject("user") : new JsonObject();
        for (JsonObject u : list(companyKey(c, "user"))) {
            if (text(u, "email").equalsIgnoreCase(text(user, "email"))) return upload(companyKey(c, "attendance"), c.obj(), null);
        }
        throw new Fail(400, "unknown user");
    }

    /** The company's loyalty configuration and its history, each the latest posted or null. */
    private synchronized JsonElement loyaltyConfig(Call c) {
        JsonObject o = new JsonObject();
        for (String entity : new String[]{"loyaltyConfig", "historyLoyaltyConfig"}) {
            List<JsonObject> items = list(companyKey(c, entity.toLowerCase()));
            o.add(entity, items.isEmpty() ? null : items.get(items.size() - 1));
        }
        return o;
    }

    /** Whether o comes after the device's confirmed (syncTime, lastId) of that object type. */
    private boolean after(JsonObject o, Call c, String objectType) {
        for (JsonObject mark : list(companyKey(c, "lastsync"))) {
            if (text(mark, "mobileId").equals(c.param("mobileid")) && text(mark, "objectType").equals(objectType)) {
                int cmp = text(o, "updateTime").compareTo(text(mark, "syncTime"));
                return cmp > 0 || cmp == 0 && o.get("id").getAsLong() > mark.get("lastId").getAsLong();
            }
        }
        return true;
    }

    /** The store of the calling device. */
    private long deviceStore(Call c) {
        return find("device", "mobileId", c.param("mobileid"), "device not found").getAsJsonObject("store").get("id").getAsLong();
    }

    /** An upload: the id in the path, or a record held here (its server id in the body), is updated, else a new server id; stamped with server time. */
    private synchronized JsonObject upload(String key, JsonObject item, String pathId) {
        long id = pathId != null ? Long.parseLong(pathId) : 0;
        for (JsonObject o : list(key)) {
            if (id == 0 && text(o, "id").equals(text(item, "id"))) id = o.get("id").getAsLong();
        }
        item.addProperty("id", id);
        item.addProperty("updateTime", now());
        JsonObject saved = save(key, item);
        saved.addProperty("idServer", saved.get("id").getAsLong());
        return saved;
    }

    /** Any other path: the calling company's list of that entity. */
    private synchronized JsonElement generic(Call c) {
        String entity = c.path, suffix = "", pathId = null;
        int slash = entity.lastIndexOf('/');
        if (slash > 0 && entity.substring(slash + 1).matches("\\d+")) {
            pathId = entity.substring(slash + 1);
            entity = entity.substring(0, slash);
        }
        for (String s : new String[]{"/bypage", "/page", "/bydest", "/bysource"}) {
            if (entity.endsWith(s)) {
                suffix = s;
                entity = entity.substring(0, entity.length() - s.length());
            }
        }
        String key = c.param("mobileid") != null ? companyKey(c, entity) : entity;
        switch (c.method) {
            case "GET":
                List<JsonObject> items = new ArrayList<>(list(key));
                if (pathId != null) return find(key, "id", pathId, entity + " not found");
                if (suffix.equals("/bydest") || suffix.equals("/bysource")) {
                    long store = deviceStore(c);
                    String side = suffix.equals("/bydest") ? "destinationStore" : "sourceStore";
                    items.removeIf(o -> !o.has(side) || o.getAsJsonObject(side).get("id").getAsLong() != store);
                }
                boolean incremental = "true".equals(c.param("lastupdate"));
                if (incremental) {
                    String objectType = OBJECT_TYPES.get(entity + suffix);
                    items.removeIf(o -> !after(o, c, objectType));
                    items.sort(Comparator.comparing((JsonObject o) -> text(o, "updateTime")).thenComparingLong(o -> o.get("id").getAsLong()));
                }
                String max = c.param("maxresult") != null ? c.param("maxresult") : c.param("max") != null ? c.param("max") : c.param("size");
                int total = items.size(), limit = max == null ? Math.max(total, 1) : Integer.parseInt(max);
                int pageNo = c.param("page") == null ? 0 : Integer.parseInt(c.param("page"));
                List<JsonObject> slice = items.subList(Math.min(total, pageNo * limit), Math.min(total, (pageNo + 1) * limit));
                JsonArray content = gson.toJsonTree(slice).getAsJsonArray();
                if (!suffix.equals("/page") && !suffix.equals("/bypage") && (c.param("page") == null || entity.equals("specialprice"))) return content;
                JsonObject p = new JsonObject();
                p.add("content", content);
                p.addProperty("last", (pageNo + 1) * limit >= total);
                p.addProperty("totalElements", total);
                p.addProperty("totalPages", (total + limit - 1) / limit);
                return p;
            case "DELETE":
                String id = pathId != null ? pathId : c.param("id") != null ? c.param("id") : text(c.obj(), "id");
                list(key).removeIf(o -> text(o, "id").equals(id));
                return new JsonObject();
            default:
                if (c.body != null && c.body.isJsonArray()) {
                    for (JsonElement e : c.body.getAsJsonArray()) upload(key, e.getAsJsonObject(), null);
                    return new JsonObject();
                }
                if (c.body == null && c.query.containsKey("file")) {
                    // a picture: stored under its path, the answer names where
                    JsonObject picture = new JsonObject();
                    for (String field : new String[]{"pictureUrl", "checkInPictUrl", "checkOutPictUrl"}) picture.addProperty(field, c.url);
                    return picture;
                }
                // An update (PUT) names the entity by the id in its body when the path has none.
                if (pathId == null && c.method.equals("PUT") && text(c.obj(), "id").matches("[1-9]\\d*")) pathId = text(c.obj(), "id");
                return upload(key, c.obj(), pathId);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Call c = new Call();
        c.method = ex.getRequestMethod();
        c.url = ex.getRequestURI().toString();
        c.gzip = String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip");
        c.path = ex.getRequestURI().getPath().substring(Math.min(ROOT.length(), ex.getRequestURI().getPath().length()));
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) c.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        int status = 200;
        JsonElement answer;
        try (InputStream in = ex.getRequestBody()) {
            byte[] bytes = in.readAllBytes();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/")) {
                files.put(c.path, bytes);
                c.query.put("file", c.path);
            }
            String body = type.startsWith("multipart/") ? "" : new String(bytes, StandardCharsets.UTF_8);
            c.body = body.isBlank() ? null : JsonParser.parseString(body);
            Route route = routes.get(c.method + " " + c.path);
            answer = route != null ? route.answer(c) : generic(c);
        } catch (Fail f) {
            status = f.status;
            answer = error(status, f.getMessage(), ex);
        } catch (RuntimeException e) {
            status = 400;
            answer = error(status, String.valueOf(e), ex);
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (c.gzip) {
            java.io.ByteArrayOutputStream zipped = new java.io.ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
                gz.write(out);
            }
            out = zipped.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject error(int code, String message, HttpExchange ex) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("exceptionMessage", message);
        e.addProperty("internalMessage", message);
        e.addProperty("url", ex.getRequestURI().toString());
        return e;
    }

    /** Starts listening on 127.0.0.1 (port 0: a free one). */
    public ServerStandIn start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    /** The server root, for ApiUrls.setServer. */
    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + ROOT; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        ServerStandIn s = new ServerStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("server stand-in listening at " + s.url());
    }
}
