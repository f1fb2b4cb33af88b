package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutDetailsViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A transfer out's view shares it through the share sheet as the receipt PDF and as an A4 PDF. */
public class PdfShareTest extends PrinterTestBase {

    @Test
    public void transferOutSharedAsPdf() throws Exception {
        signIn();
        app.setTransferOut(transferOut());
        TransferOutDetailsViewActivity view = Robolectric.buildActivity(TransferOutDetailsViewActivity.class).setup().get();

        for (int choice : new int[]{R.id.share_pdf, R.id.share_pdf_a4}) {
            new java.io.File(view.getCacheDir(), "TO-0007.pdf").delete();
            shadowOf(view).clickMenuItem(R.id.action_share);
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(choice).performClick();
            long deadline = System.currentTimeMillis() + 20000;
            Intent chooser;
            while ((chooser = shadowOf(view).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            String text = new PdfTextExtractor(new PdfReader(view.getCacheDir() + "/TO-0007.pdf")).getTextFromPage(1);
            assertTrue(text, text.contains("TO-0007") && text.contains("Branch") && text.contains("Coffee beans 1 kg"));
        }
    }
}
