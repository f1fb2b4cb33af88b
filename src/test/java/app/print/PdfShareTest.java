package app.print;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Store;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.utils.BluetoothPrintJob;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Sharing a transfer out as an A4 PDF, built by the retained PDF fragment of its screen. */
public class PdfShareTest extends PrinterTestBase {

    public static class Host extends Activity implements BluetoothPrintJob.PdfShareListener {
        File pdf;
        String error;

        public void onPdfStarted() { }

        public void onSuccess(File pdfFile) { pdf = pdfFile; }

        public void onError(String errorMessage) { error = errorMessage; }
    }

    @Test
    public void transferOutSharedAsPdf() throws Exception {
        User user = new User();
        user.setFirstName("Ann");
        app.setLoggedInUser(user);
        Store store = new Store();
        store.setName("Main store");
        Device device = new Device();
        device.setStore(store);
        app.setDevice(device);
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        BluetoothPrintJob fragment = new BluetoothPrintJob();
        host.getFragmentManager().beginTransaction().add(fragment, "ShareToPDFA4").commitNow();

        assertTrue(fragment.sharePdf(transferOut(), host, ""));
        long deadline = System.currentTimeMillis() + 20000;
        while (host.pdf == null && host.error == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(host.error, host.pdf);
        String text = new PdfTextExtractor(new PdfReader(host.pdf.getPath())).getTextFromPage(1);
        assertTrue(text, text.contains("TO-0007") && text.contains("Branch") && text.contains("Coffee beans 1 kg"));
    }
}
