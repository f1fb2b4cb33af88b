/*
 * Before each test, sets up a Robolectric environment where the application has a store name, a
 * quantity format and a granted Bluetooth permission, and the default adapter is enabled with one
 * bonded device at ADDRESS. A daemon thread copies every byte written to that device's socket into
 * a shared buffer. printedUpTo polls that buffer as text while idling the main looper, so a
 * subclass starts a print and then waits for a marker string. Helpers put a signed-in session,
 * store and device rows, or a cash pay method in place. Static builders return a sample sale and
 * transfer out for tests to hand to the application.
 */
package app.print;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.model.TransferOutLine;
import com.rallalin.ireappro.model.User;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.ui.AppDatabase;
import app.ui.SalesFilter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * A paired Bluetooth printer on Robolectric's shadows, the application as a login leaves it, and
 * the bytes the printer receives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {

    // a Star Micronics address: StarIO only opens printers of its maker
    protected static final String ADDRESS = "00:11:62:33:44:55";
    /**
     * Set in pairPrinter from Robolectric's application; subclasses set the state under test on
     * it.
     */
    protected iReapApplication app;
    protected BluetoothDevice device;
    /**
     * Filled by the reader thread and read by printedUpTo, both holding its lock. It is never
     * cleared, so each check sees everything sent so far in the test.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    @Before
    public void pairPrinter() throws Exception {
        app = (iReapApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        app.setStoreName("Main store");
        // #,##0 groups thousands, so a quantity of 1234 prints as 1,234 and 43 stays 43.
        app.setQuantityFormat(new DecimalFormat("#,##0"));
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setName("Printer");
        java.util.Set<BluetoothDevice> bonded = new java.util.HashSet<>();
        bonded.add(device);
        // The set holds only this one device, so a bonded-device list shows a single printer.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bonded);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the shadow device hands out one socket; the printer's bytes arrive at its sink
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The sink is taken before any print starts, so the reader is already waiting when the
        // code under test writes.
        final InputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                // The loop ends when read reports end of stream with -1, which happens once the
                // writing side closes.
                for (int n; (n = sink.read(buffer)) > 0; ) {
                    synchronized (received) {
                        // Only n bytes are copied, the part of the buffer this read filled.
                        received.write(buffer, 0, n);
                    }
                }
            } catch (Exception ended) {
                // the printer closed the connection
            }
        });
        // It is a daemon, so a reader still blocked on the sink does not keep the JVM alive after
        // the tests end.
        reader.setDaemon(true);
        reader.start();
    }

    /** A signed-in cashier on a device of the main store, as the document screens read them. */
    protected void signIn() {
        User user = new User();
        user.setFirstName("Ann");
        user.setEmail("ann@example.com");
        app.setLoggedInUser(user);
        Store store = new Store();
        store.setName("Main store");
        Device terminal = new Device();
        terminal.setStore(store);
        app.setDevice(terminal);
    }

    /** This device ("field-device") stored as a device of store 1, "Main store". */
    protected void deviceInMainStore() {
        // The reference matches the mobileid of the DEVICE row written below.
        SalesFilter.getInstance().setReference("field-device");
        // Writes fixed rows through the raw database behind a DAO. INSERT OR REPLACE lets the
        // helper run again on the same database without a key clash.
        SQLiteDatabase db = AppDatabase.getInstance(app).documentCounterDao.database;
        db.execSQL("INSERT OR REPLACE INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) VALUES (1, 1, 'Main store', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')");
        db.execSQL("INSERT OR REPLACE INTO DEVICE (id, mobileid, store_id, company_id) VALUES (1, 'field-device', 1, 1)");
    }

    /** A CASH pay method stored, as a sale's view needs to show the sale; returns it. */
    protected PayMethod cashPayMethod() {
        PayMethod cash = new PayMethod();
        cash.setName("CASH");
        cash.setType("T");
        AppDatabase.getInstance(app).payMethodDao.insert(cash);
        return cash;
    }

    /** What the printer got once it contains end, as ISO-8859-1 text; fails after 10 s. */
    protected String printedUpTo(String end) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first lets main-thread work posted by the print code run before each check.
            shadowOf(Looper.getMainLooper()).idle();
            String text;
            synchronized (received) {
                // ISO-8859-1 maps each byte to exactly one char, so printer control bytes survive
                // as characters and can be matched in the text.
                text = new String(received.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            if (text.contains(end)) return text;
            // On timeout the message carries everything received, so a failure shows what did
            // arrive.
            if (System.currentTimeMillis() > deadline) throw new AssertionError("printer got: " + text);
            Thread.sleep(20);
        }
    }

    /** The article of the test sale, sales order and transfer in: A-100, "Coffee beans 1 kg", sold by the bag. */
    protected static Article coffeeBeans() {
        Article article = new Article();
        article.setItemCode("A-100");
        article.setDescription("Coffee beans 1 kg");
        article.setUom("bag");
        return article;
    }

    /**
     * The figures agree: 3 bags at 15000 make 45000 for gross, net and total, and 50000 paid
     * leaves 5000 change.
     */
    protected static Sales sale() {
        Article article = coffeeBeans();
        Sales.Line line = new Sales.Line();
        line.setArticle(article);
        line.setQuantity(3);
        line.setPrice(15000);
        List<Sales.Line> lines = new ArrayList<>();
        lines.add(line);
        Payment payment = new Payment();
        payment.setPaid(50000);
        payment.setChanges(5000);
        Sales sale = new Sales();
        sale.setDocNum("S-0042");
        sale.setDocDate(new Date());
        sale.setLines(lines);
        sale.setTotalQuantity(3);
        sale.setGrossAmount(45000);
        sale.setNetAmount(45000);
        sale.setTotalAmount(45000);
        sale.setPayment(payment);
        return sale;
    }

    protected static TransferOut transferOut() {
        TransferOut doc = new TransferOut();
        doc.setDocNum("TO-0007");
        doc.setDocDate(new Date());
        Store destination = new Store();
        destination.setName("Branch");
        doc.setDestinationStore(destination);
        List<TransferOutLine> lines = new ArrayList<>();
        lines.add(line("A-100", "Coffee beans 1 kg", "bag", 3));
        lines.add(line("B-200", "Paper cups", "pcs", 40));
        doc.setLines(lines);
        // 43 is the sum of the two lines' quantities, 3 + 40.
        doc.setTotalQuantity(43);
        return doc;
    }

    /**
     * Each line gets its own new Article, so no two lines share an article object.
     */
    private static TransferOutLine line(String code, String description, String uom, double quantity) {
        Article article = new Article();
        article.setItemCode(code);
        article.setDescription(description);
        article.setUom(uom);
        TransferOutLine line = new TransferOutLine();
        line.setArticle(article);
        line.setQuantity(quantity);
        return line;
    }
}
