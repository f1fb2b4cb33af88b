/*
 * Builds every server endpoint as a public static string from one server root and bundles
 * unrelated helpers: SHA-256 hex hashing for request signatures and passwords, number cleanup and
 * rounding, a preference read, device and ABI checks, a printer model table, LAN address lookup
 * and log dispatch to a service. The static initializer calls setServer before any field can be
 * read, and a later setServer call rewrites all URL fields together. The remaining helpers share
 * no state with the URLs or with each other.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Server addresses and the small helpers that go with them. Every server URL is built from one
 * setting, the server root: system property {@code ireap.server}, default this machine
 * ({@link #DEFAULT_SERVER}), changed with {@link #setServer(String)}.
 */
public class ApiUrls {

    /**
     * Used only when the ireap.server system property is absent; it ends with '/' because
     * setServer appends paths without adding one.
     */
    public static final String DEFAULT_SERVER = "http://127.0.0.1:8080/mobile-server/";

    /** Scheme prefix of the web links (web admin, forgotten password, shop). */
    public static final String baseUrl = "https://";

    /** The server root; the connectivity ping goes here. */
    public static String serverUrl;

    /**
     * Only setServer writes these fields, all in one pass. Several names are aliases that hold the
     * same string, so different names can reach one endpoint.
     */
    public static String deviceUrl, registerStoreUrl, unregisterUrl, resetUrl, TOKEN_REGISTRATION_URL,
            SECURITY_URL, SERVER_TIME_URL, LOG_URL, TOKENS, COMPANY_URL, companySearchUrl, RESELLER_URL,
            REGISTER_URL, REGISTER_EMAIL_URL, REGISTER_OTP_URL, REGISTER_OTP_EMAIL_URL,
            EMAIL_OTP_REQUEST_URL, EMAIL_OTP_SUBMIT_URL, PHONE_OTP_REQUEST_URL, PHONE_OTP_SUBMIT_URL,
            purchaseUrl, inAppPurchaseUrl, validatePurchaseUrl, xenditInvoiceUrl, VOUCHER_URL, voucherSearchUrl,
            articleSyncUrl, ARTICLE_UPDATES, categorySyncUrl, LAST_SYNC_URL, STORE_SYNC_URL,
            SYNC_CONFIRM_URL, SYNC_TIME_URL, syncTimeUrl, stockListSyncUrl, transferOutStatusUrl,
            transferSyncUrl, userUpdatesUrl, lastArticleUrl,
            ARTICLE_URL, ARTICLES, postArticleUrl, updateArticleUrl, searchArticleUrl,
            categoryUrl, postCategoryUrl, updateCategoryUrl, searchCategoryUrl,
            ATTENDANCE_URL, attendanceOutUrl, ATTENDANCE_PICTURE_URL, URL_ATTENDANCE_PICTURE,
            invBalanceUrl, INV_BALANCE, componentUrl, COUNTER_URL, counterUrl,
            PARTNER_URL, CREATE_PARTNER_URL, PARTNER_ADD_URL, PARTNER_ADD_V2, PARTNER_ADD_V3,
            UPDATE_PARTNER_URL, PARTNER_UPDATE_URL, PARTNER_UPDATE_V2, PARTNER_UPDATE_V3, PARTNER_POINT_URL,
            DISC_BY_QTY_URL, ESPAY_URL, EXPENSE_BALANCE_URL, expenseMasterUrl, expenseTransactionUrl,
            GOOD_ISSUE_URL, GOOD_RECEIPT_URL, INV_TRANS_ADD_URL, INV_TRANS_DOWNLOAD_URL, INV_TRANS_URL,
            loyaltyConfigUrl, MULTI_PRICE_STATUS_URL, PAY_METHOD_URL, POINT_TRX_URL, pointTrxUrl,
            PRICE_LIST_DETAIL_URL, PRICE_LIST_URL, SALES_ORDER_MAPPING_URL, SALES_ORDER_URL, salesOrderUrl,
            SALES_PAYMENT_URL, SALES_URL, salesUrl, SALESMAN_DEVICE_URL, SALESMAN_URL, salesmanLocationUrl,
            salesmanVisitPictureUrl, salesmanVisitUrl, SPECIAL_PRICE_URL, specialPriceUrl, specialQueryUrl,
            STOCK_LIST_URL, stockListUrl, STOCK_REQUEST_URL, STORE_CREATE_URL, STORE_SEARCH_URL,
            STORE_UPDATE_URL, STORE_URL, TRANSFER_OUT_URL, transferOutBySourceUrl, transferOutUrl,
            transferInUrl, transferListUrl, transferRequestUrl, URL_TRANSFER_REQUEST, URL_TRANSFER_IN,
            URL_INV_LISTING, URL_INV_LISTING_DOWNLOAD, usersUrl;

    static {
        // Runs once at class load, so no URL field is null when first read. Setting the property
        // after the class has loaded has no effect until setServer is called again.
        setServer(System.getProperty("ireap.server", DEFAULT_SERVER));
    }

    /** Points every URL at the server root {@code server} (ends with '/'). */
    public static void setServer(String server) {
        // No separator is inserted: a root ending in "api" instead of "api/" would give
        // "apidevice", so the caller must supply the trailing '/'.
        serverUrl = server;
        deviceUrl = server + "device";
        registerStoreUrl = server + "device/register";
        unregisterUrl = server + "device/unregister";
        resetUrl = server + "device/reset";
        TOKEN_REGISTRATION_URL = server + "device/fcmtoken";
        SECURITY_URL = server + "security";
        SERVER_TIME_URL = server + "time";
        LOG_URL = server + "log";
        TOKENS = server + "token";
        COMPANY_URL = server + "company";
        companySearchUrl = server + "company/search";
        RESELLER_URL = server + "reseller";
        REGISTER_URL = server + "company/register";
        REGISTER_EMAIL_URL = server + "company/register/email";
        REGISTER_OTP_URL = server + "company/register/otp";
        REGISTER_OTP_EMAIL_URL = server + "company/register/otpemail";
        EMAIL_OTP_REQUEST_URL = server + "otp/email/request";
        EMAIL_OTP_SUBMIT_URL = server + "otp/email/submit";
        PHONE_OTP_REQUEST_URL = server + "otp/phone/request";
        PHONE_OTP_SUBMIT_URL = server + "otp/phone/submit";
        purchaseUrl = server + "purchase";
        inAppPurchaseUrl = server + "purchase/inapp";
        validatePurchaseUrl = server + "purchase/validate";
        xenditInvoiceUrl = server + "purchase/xendit";
        VOUCHER_URL = server + "voucher";
        voucherSearchUrl = server + "voucher/search";
        // A chained assignment gives all thirteen names the single "lastsync" endpoint, so
        // changing this suffix moves every one of them.
        articleSyncUrl = ARTICLE_UPDATES = categorySyncUrl = LAST_SYNC_URL = STORE_SYNC_URL = SYNC_CONFIRM_URL
                = SYNC_TIME_URL = syncTimeUrl = stockListSyncUrl = transferOutStatusUrl = transferSyncUrl
                = userUpdatesUrl = lastArticleUrl = server + "lastsync";
        // ARTICLE_URL is the paged form ("article/page"), while the next line's three names share
        // the plain "article" endpoint.
        ARTICLE_URL = server + "article/page";
        ARTICLES = postArticleUrl = updateArticleUrl = server + "article";
        searchArticleUrl = server + "article/search";
        categoryUrl = postCategoryUrl = updateCategoryUrl = server + "category";
        searchCategoryUrl = server + "category/search";
        ATTENDANCE_URL = server + "attendance";
        attendanceOutUrl = server + "attendance/out";
        ATTENDANCE_PICTURE_URL = URL_ATTENDANCE_PICTURE = server + "attendance/picture";
        invBalanceUrl = server + "invbalance/page";
        INV_BALANCE = server + "invbalance";
        componentUrl = server + "component";
        COUNTER_URL = counterUrl = server + "counter";
        // Nine partner names, including the V2 and V3 variants, all resolve to the same "partner"
        // endpoint.
        PARTNER_URL = CREATE_PARTNER_URL = PARTNER_ADD_URL = PARTNER_ADD_V2 = PARTNER_ADD_V3 = UPDATE_PARTNER_URL
                = PARTNER_UPDATE_URL = PARTNER_UPDATE_V2 = PARTNER_UPDATE_V3 = server + "partner";
        PARTNER_POINT_URL = server + "partner/point";
        DISC_BY_QTY_URL = server + "discbyqty";
        ESPAY_URL = server + "espay";
        EXPENSE_BALANCE_URL = server + "expensebalance";
        expenseMasterUrl = server + "expensemaster";
        expenseTransactionUrl = server + "expensetransaction";
        GOOD_ISSUE_URL = server + "goodissue";
        GOOD_RECEIPT_URL = server + "goodreceipt";
        INV_TRANS_ADD_URL = INV_TRANS_URL = server + "invtrans";
        INV_TRANS_DOWNLOAD_URL = server + "invtrans/page";
        loyaltyConfigUrl = server + "loyaltyconfig";
        MULTI_PRICE_STATUS_URL = server + "multiprice";
        PAY_METHOD_URL = server + "paymethod";
        POINT_TRX_URL = pointTrxUrl = server + "pointtrx";
        PRICE_LIST_DETAIL_URL = server + "pricelistdetail";
        PRICE_LIST_URL = server + "pricelist";
        SALES_ORDER_MAPPING_URL = server + "salesorder/mapping";
        SALES_ORDER_URL = salesOrderUrl = server + "salesorder";
        SALES_PAYMENT_URL = SALES_URL = salesUrl = server + "sales";
        SALESMAN_DEVICE_URL = server + "salesmandevice";
        SALESMAN_URL = server + "salesman";
        salesmanLocationUrl = server + "salesmanlocation";
        salesmanVisitPictureUrl = server + "salesmanvisit/picture";
        salesmanVisitUrl = server + "salesmanvisit";
        SPECIAL_PRICE_URL = specialPriceUrl = server + "specialprice";
        specialQueryUrl = server + "specialquery";
        STOCK_LIST_URL = stockListUrl = server + "stocklist";
        STOCK_REQUEST_URL = server + "stockrequest";
        STORE_CREATE_URL = STORE_UPDATE_URL = STORE_URL = server + "store";
        STORE_SEARCH_URL = server + "store/search";
        TRANSFER_OUT_URL = transferOutUrl = server + "transferout";
        transferOutBySourceUrl = server + "transferout/bysource";
        // Four transfer names share "transferrequest"; only URL_TRANSFER_IN goes to "transferin".
        transferInUrl = transferListUrl = transferRequestUrl = URL_TRANSFER_REQUEST = server + "transferrequest";
        URL_TRANSFER_IN = server + "transferin";
        URL_INV_LISTING = server + "invlisting";
        URL_INV_LISTING_DOWNLOAD = server + "invlisting/page";
        usersUrl = server + "user";
    }

    /**
     * The xcode signature of a URL: SHA-256 (hex) of its path and query, without any xcode
     * parameter, so it does not depend on the host the URL names.
     */
    public static String computeXCode(String url) {
        // URI.create throws IllegalArgumentException for a malformed string. Raw path and query
        // keep their percent-encoding, so the signing side must encode exactly the same way to get
        // the same hash.
        URI uri = URI.create(url);
        // Removes each xcode parameter, plus the '&' in front of it. For query "x=1&xcode=abc&y=2"
        // this gives "x=1&y=2". For "xcode=abc&y=2" it gives "&y=2", whose leading '&'
        // replaceFirst strips. A parameter such as "myxcode" is kept because of the (^|&) anchor.
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery()
                .replaceAll("(^|&)xcode=[^&]*", "").replaceFirst("^&", "");
        // With no query left, only the path is hashed. So path "/a/b" with query "xcode=abc"
        // hashes "/a/b", and the result is the same as for the bare path.
        return sha256(uri.getRawPath() + (query.isEmpty() ? "" : "?" + query));
    }

    /** The stored form of a password: SHA-256, hex. */
    public static String hashPassword(String password) {
        return sha256(password);
    }

    private static String sha256(String text) {
        try {
            // A null text throws NullPointerException here, which the catch below turns into
            // IllegalStateException. hashPassword(null) therefore fails with that type.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Formatter prints a negative byte as its unsigned value, so 0xFF becomes "ff".
                // The result is always 64 lowercase hex characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // SHA-256 is a required algorithm on the platform, so this mostly rethrows the checked
            // lookup exception as an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    /** Device maker, model and Android version, appended to log lines. */
    public static String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + ", sdk " + Build.VERSION.SDK_INT;
    }

    /** Posts one log line to the server (LOG_URL) through SubmitLogIntentService. */
    public static void sendLog(Context context, String mobileId, String type, String text) {
        // startService only hands the intent over and returns at once. The three extra keys below
        // are the contract with the receiving service.
        Intent intent = new Intent(context, com.rallalin.ireappro.SubmitLogIntentService.class);
        intent.putExtra("KeyMobileId", mobileId);
        intent.putExtra("KeyLogType", type);
        intent.putExtra("KeyLogText", text);
        context.startService(intent);
    }

    /** A typed number without blanks, ready for the application's number formats. */
    public static String normalizeNumber(String text) {
        // Java's \s does not match the no-break space U+00A0, which grouped numbers may contain,
        // so it is listed explicitly. "1 234 567" becomes "1234567", and null becomes "".
        return text == null ? "" : text.replaceAll("[\\s\\u00a0]", "");
    }

    public static double round(double value, int digits) {
        // BigDecimal.valueOf starts from the double's shortest decimal string, so round(2.675, 2)
        // gives 2.68 and not the 2.67 the binary value would suggest. HALF_UP rounds away from
        // zero: round(-2.5, 0) gives -3.0.
        return BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /** Number of sales teams set in the preferences (string preference numOfTeam). */
    public static int getNumOfTeam(Context context) {
        try {
            // A missing preference falls back to "0", and a non-numeric string such as "" or "two"
            // also yields 0 through the catch.
            return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("numOfTeam", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Reads the same numOfTeam preference and returns the same value as getNumOfTeam.
     */
    public static int getDiscountMode(Context context) { return getNumOfTeam(context); }

    /** Whether the Epson printer library, built for ARM only, runs on this device. */
    public static boolean isEpsonArchSupported() {
        // Matches ABI names such as "armeabi-v7a" and "arm64-v8a". A device listing only x86 ABIs
        // gets false.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method and the five one-liners below it all return the result of isEpsonArchSupported.
     */
    public static boolean isArcEnabled() { return isEpsonArchSupported(); }

    public static boolean isArcSupported() { return isEpsonArchSupported(); }

    public static boolean isEpsonArcEnabled() { return isEpsonArchSupported(); }

    public static boolean isEpsonArcSupported() { return isEpsonArchSupported(); }

    public static boolean isEpsonSupported() { return isEpsonArchSupported(); }

    public static boolean isSupported() { return isEpsonArchSupported(); }

    /** Epson printer model name (as in the printerModel preference) to its printer series. */
    public static Map<String, Integer> getPrinterSeries() {
        Map<String, Integer> series = new HashMap<>();
        // The index of each inner array is the series number: the "TM-T82" group is index 3, so
        // "TM-T82X" maps to 3, and "P20 Bluetooth" maps to 7.
        String[][] models = {{"TM-T20", "TM-T20II"}, {"TM-T70", "TM-T70II"}, {"TM-T81II"},
                {"TM-T82", "TM-T82II", "TM-T82III", "TM-T82X"}, {"TM-T88V"}, {"TM-T90II"},
                {"TM-U220", "TM-U220 Type D"}, {"P20 Bluetooth"}};
        for (int i = 0; i < models.length; i++) {
            for (String model : models[i]) {
                series.put(model, i);
                // Each model is stored both bare and with the "EPSON " prefix, so either form of
                // the printerModel preference finds the same series. A new map is built on every
                // call.
                series.put("EPSON " + model, i);
            }
        }
        return series;
    }

    /** This device's LAN address, where the multi-device server listens; "" when offline. */
    public static String getServerAddress(boolean useIPv4) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    // The first non-loopback address of the requested family wins, in interface
                    // enumeration order. Passing false selects non-IPv4 addresses, that is IPv6.
                    if (!address.isLoopbackAddress() && (address instanceof Inet4Address) == useIPv4) {
                        String host = address.getHostAddress();
                        // IPv6 host strings can carry a "%zone" suffix, and only the part before
                        // '%' is returned.
                        int zone = host.indexOf('%');
                        return zone < 0 ? host : host.substring(0, zone);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces is logged and ends in the empty-string result,
            // the same as when no address matches.
            android.util.Log.e("ApiUrls", "no network address", e);
        }
        return "";
    }
}
