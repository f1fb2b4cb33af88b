/*
 * Drives a document screen's share flow under Robolectric. It opens the share menu, idles the main
 * looper so the bottom sheet's fragment is attached, and clicks one of the sheet's PDF options. It
 * then polls the main looper until the screen either starts a chooser intent or shows an alert
 * dialog. The success test reads the generated file back from the activity's cache directory with
 * the PDF library's text extractor and checks page one. The failure tests store a preference
 * pointing at a plain-text file named as a PNG and expect the dialog message to carry the PDF
 * error prefix.
 */
package app.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.sales.SalesViewActivity;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutDetailsViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;


import java.io.File;
import java.io.FileOutputStream;

/** A transfer out's view shares it through the share sheet as the receipt PDF and as an A4 PDF. */
public class PdfShareTest extends PrinterTestBase {

    @Test
    public void transferOutSharedAsPdf() throws Exception {
        signIn();
        app.setTransferOut(transferOut());
        // setup() drives the activity through create, start and resume, so its options menu exists
        // for clickMenuItem.
        TransferOutDetailsViewActivity view = Robolectric.buildActivity(TransferOutDetailsViewActivity.class).setup().get();

        for (int choice : new int[]{R.id.share_pdf, R.id.share_pdf_a4}) {
            // Both options write to the same cache file name, so deleting it first makes each pass
            // read its own output rather than the previous option's file.
            new java.io.File(view.getCacheDir(), "TO-0007.pdf").delete();
            shadowOf(view).clickMenuItem(R.id.action_share);
            // Idling runs the fragment transaction that shows the bottom sheet; without it the
            // lookup by tag below finds no fragment.
            shadowOf(Looper.getMainLooper()).idle();
            ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(choice).performClick();
            // The loop keeps idling the main looper for up to 20 s so work posted by the share
            // runs. If the deadline passes, chooser stays null and the getAction call below throws
            // instead of asserting.
            long deadline = System.currentTimeMillis() + 20000;
            Intent chooser;
            while ((chooser = shadowOf(view).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            // The file name is the document number plus .pdf, and only the first page's text is
            // checked.
            String text = new PdfTextExtractor(new PdfReader(view.getCacheDir() + "/TO-0007.pdf")).getTextFromPage(1);
            // Passing the extracted text as the message shows what the page held when a check
            // fails.
            assertTrue(text, text.contains("TO-0007") && text.contains("Branch") && text.contains("Coffee beans 1 kg"));
        }
    }

    /** A logo file that is no image fails the transfer out's A4 PDF, and the screen shows why. */
    @Test
    public void transferOutA4PdfWithALogoThatIsNoImageReportsTheError() throws Exception {
        signIn();
        logoThatIsNoImage();
        app.setTransferOut(transferOut());
        TransferOutDetailsViewActivity view = Robolectric.buildActivity(TransferOutDetailsViewActivity.class).setup().get();
        String error = errorShownOnA4Share(view);
        assertTrue(error, error.startsWith("Error Creating Pdf : "));
    }

    /** A logo file that is no image fails the sale's A4 PDF, and the screen shows why. */
    @Test
    public void saleA4PdfWithALogoThatIsNoImageReportsTheError() throws Exception {
        signIn();
        logoThatIsNoImage();
        cashPayMethod();
        app.setSales(sale());
        SalesViewActivity view = Robolectric.buildActivity(SalesViewActivity.class).setup().get();
        String error = errorShownOnA4Share(view);
        assertTrue(error, error.startsWith("Error Creating Pdf : "));
    }

    /**
     * The file holds plain text under a .png name, so anything decoding it as an image fails.
     */
    private void logoThatIsNoImage() throws Exception {
        File logo = new File(app.getCacheDir(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(logo)) {
            out.write("not an image".getBytes());
        }
        // commit() writes synchronously, so a screen built right after this reads the new path.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pathLogo", logo.getPath()).commit();
    }

    /** Shares the view's document as an A4 PDF and returns the message of the dialog the screen shows once the progress dialog is gone; fails after 20 s. */
    private String errorShownOnA4Share(FragmentActivity view) throws Exception {
        shadowOf(view).clickMenuItem(R.id.action_share);
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getView().findViewById(R.id.share_pdf_a4).performClick();
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            // ProgressDialog is itself an AlertDialog subclass, so it is excluded to wait past the
            // progress dialog for the dialog that carries the message.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) {
                // String.valueOf turns a null message into "null", which then fails the caller's
                // startsWith check instead of throwing here.
                return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no error dialog");
    }
}
