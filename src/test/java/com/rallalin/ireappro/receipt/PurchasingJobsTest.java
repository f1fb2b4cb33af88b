/*
 * Runs the purchasing screens the way a user does: fromMenu clicks a main menu row, and next then
 * follows each intent a screen starts, checks its target class and builds that screen with the
 * same intent. The screens and the assertions share the db and app fields from LoggedInTest, so
 * stock is read back from the database after each save. Before each test both articles hold 10
 * units, and every stock assertion is that 10 plus what came in, minus what went out. Taps go
 * through click, which moves the clock past the screens' double-tap guard and then drains the main
 * looper.
 */
package com.rallalin.ireappro.receipt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.rallalin.ireappro.ArticleListDialog;
import com.rallalin.ireappro.LoggedInTest;
import com.rallalin.ireappro.MainActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.issue.GoodIssueActivity;
import com.rallalin.ireappro.issue.GoodIssueAddActivity;
import com.rallalin.ireappro.issue.GoodIssueLineAddActivity;
import com.rallalin.ireappro.issue.GoodIssueViewActivity;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.Category;
import com.rallalin.ireappro.model.GoodReceipt;
import com.rallalin.ireappro.model.GoodIssue;
import com.rallalin.ireappro.model.StockRequest;
import com.rallalin.ireappro.model.TransferOut;
import com.rallalin.ireappro.stockrequest.StockRequestActivity;
import com.rallalin.ireappro.stockrequest.StockRequestAddActivity;
import com.rallalin.ireappro.stockrequest.StockRequestViewActivity;
import com.rallalin.ireappro.transfer.TransferActivity;
import com.rallalin.ireappro.transfer.transfer_in.TransferInActivity;
import com.rallalin.ireappro.transfer.transfer_in.TransferInAddActivity;
import com.rallalin.ireappro.transfer.transfer_in.TransferInDetailsViewActivity;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutActivity;
import com.rallalin.ireappro.transfer.transfer_out.TransferOutAddActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.List;

import androidx.fragment.app.FragmentActivity;

import app.sync.SyncCallback;
import app.sync.SyncInvTransProcessor;
import standin.ServerStandIn;

/** Goods receipts, goods issues, stock requests and transfers through the screens the main menu opens. */
public class PurchasingJobsTest extends LoggedInTest {

    /**
     * Inserted fresh in stock() before each test, each with 10 on hand and cost 2.
     */
    private Article soap, rice;

    @Override
    protected int[] granted() {
        // The ids LoggedInTest grants the logged-in user while this class runs; they are used as
        // they stand.
        return new int[]{41, 42, 51, 52, 82, 821, 822, 83, 831, 832, 801};
    }

    @Before
    public void stock() {
        // One instant serves all five app dates, so the forms default to today and the later
        // lookups by new Date() find what the screens saved.
        Date now = new Date();
        app.setEndDate(now);
        app.setDueDate(now);
        app.setPostDate(now);
        app.setIssueDate(now);
        app.setReceivedDate(now);
        Category goods = new Category();
        goods.setName("Goods");
        // The category is inserted before the articles that refer to it.
        db.categoryDao.insert(goods);
        soap = article("S1", "Soap", goods);
        rice = article("R1", "Rice", goods);
    }

    private Article article(String code, String name, Category category) {
        Article a = new Article();
        a.setItemCode(code);
        a.setDescription(name);
        a.setCategory(category);
        a.setCurrency("IDR");
        a.setUom("pcs");
        a.setCost(2);
        a.setQuantity(10);
        db.articleDao.insert(a);
        return a;
    }

    /**
     * Re-reads the row, because a save updates the database and not the Article object held in a
     * field.
     */
    private double onHand(Article a) {
        return db.articleDao.findById(a.getId()).getQuantity();
    }

    /**
     * Compares each menu row with the resource string of title and clicks the match; with no match
     * nothing starts and next fails on the null intent.
     */
    private <T extends Activity> T fromMenu(int title, Class<T> target) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.main_menu);
        for (int i = 0; i < menu.getCount(); i++) {
            if (main.getString(title).equals(menu.getItemAtPosition(i))) {
                menu.performItemClick(null, i, i);
            }
        }
        return next(main, target);
    }

    private <T extends Activity> T next(Activity from, Class<T> target) {
        // Each call takes one intent off the activity's queue of started intents, so calls must
        // follow the order in which the screens start them.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(target.getName(), intent.getComponent().getClassName());
        // Building with the captured intent passes its extras through to the new screen.
        return Robolectric.buildActivity(target, intent).setup().get();
    }

    /**
     * Used for every tap on a screen's own button; idling after the tap runs posted work, such as
     * a dialog being shown, before the test looks for it.
     */
    private void click(Activity activity, int id) {
        // the screens ignore a second tap within 2 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(id).performClick();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(Activity activity, int id) {
        // Runs the activity's options-item handling for id, then lets posted work finish.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Picks the article from the article list dialog the add-line button opened. */
    private void pick(Article article) {
        // Drains the looper first so the dialog opened by the add-line tap is the latest dialog.
        idle();
        ArticleListDialog dialog = (ArticleListDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by item code, not by object, so the fixture Article need not be the instance
            // the dialog lists.
            if (((Article) list.getItemAtPosition(i)).getItemCode().equals(article.getItemCode())) {
                // Calls the dialog's handler directly rather than clicking the row view.
                dialog.onArticleClick((Article) list.getItemAtPosition(i));
            }
        }
        idle();
    }

    private String latestMessage() {
        // getMessage yields a CharSequence, so it is turned into a String before comparing with
        // getString.
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void goodsReceiptWithTwoLinesIsSavedViewedAndShared() throws Exception {
        GoodReceiptActivity list = fromMenu(R.string.main_menu_goods_receipt, GoodReceiptActivity.class);
        click(list, R.id.button_add);
        GoodReceiptAddActivity add = next(list, GoodReceiptAddActivity.class);

        // Confirming a receipt with no lines shows the error alert and saves nothing.
        click(add, R.id.form_gr_add_button_confirm);
        assertEquals(add.getString(R.string.error_nogrline), latestMessage());

        // Each picked article becomes one line; soap keeps its default quantity, which the 11
        // below shows to be 1.
        click(add, R.id.button_gr_add_line);
        pick(soap);
        click(add, R.id.button_gr_add_line);
        pick(rice);
        ListView lines = add.findViewById(R.id.gr_lines_list);
        // A row click falls under the same two-second guard as the buttons, so the clock moves
        // first here too.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        // Row 1 is rice, the second line added; its quantity dialog sets 3.
        lines.performItemClick(null, 1, 1);
        Dialog quantity = ShadowDialog.getLatestDialog();
        ((EditText) quantity.findViewById(R.id.quantity)).setText("3");
        quantity.findViewById(R.id.button_save).performClick();
        click(add, R.id.form_gr_add_button_confirm);
        assertEquals(add.getString(R.string.success_gr_saved), ShadowToast.getTextOfLatestToast());

        // Soap: 10 + 1 = 11; rice: 10 + 3 = 13.
        assertEquals(11, onHand(soap), 0.001);
        assertEquals(13, onHand(rice), 0.001);
        // Only one receipt exists for today, so get(0) below is the one just saved.
        List<GoodReceipt> saved = db.grDao.getReceiptsByDateOrdered(new Date(), true);
        assertEquals(1, saved.size());

        // After saving, the add screen starts the list screen again, which is followed here.
        list = next(add, GoodReceiptActivity.class);
        ((ListView) list.findViewById(R.id.listGr)).performItemClick(null, 0, 0);
        GoodReceiptViewActivity view = next(list, GoodReceiptViewActivity.class);
        // Opening the row loads that receipt into the app, where the view reads its two lines.
        assertEquals(2, app.getGoodReceipt().getLines().size());
        share(view, saved.get(0).getDocNum());
    }

    /** A goods receipt's stock movements share its number: the sync uploads each of them. */
    @Test
    public void goodsReceiptStockMovementsAreAllUploaded() throws Exception {
        // The server runs while the upload sends, and is stopped before its stored records are
        // read.
        ServerStandIn server = standIn();
        GoodReceiptActivity list = fromMenu(R.string.main_menu_goods_receipt, GoodReceiptActivity.class);
        click(list, R.id.button_add);
        GoodReceiptAddActivity add = next(list, GoodReceiptAddActivity.class);
        // Two lines at the default quantity.
        for (Article a : new Article[]{soap, rice}) {
            click(add, R.id.button_gr_add_line);
            pick(a);
        }
        click(add, R.id.form_gr_add_button_confirm);
        // A one-element array, since the anonymous callback can only write through an effectively
        // final reference.
        boolean[] done = {false};
        SyncInvTransProcessor upload = new SyncInvTransProcessor(app, app);
        upload.setCallback(new SyncCallback() {
            @Override
            public void onComplete() {
                done[0] = true;
            }
        });
        // The upload runs apart from the test thread; until waits for the callback to set the
        // flag.
        upload.start();
        until(() -> done[0]);
        server.stop();
        // The first company record's id builds the path its uploaded stock movements are listed
        // under; two lines gave two movements sharing one document number.
        assertEquals(2, server.list(server.list("company").get(0).get("id").getAsLong() + "/invtrans").size());
    }

    /** The share menu's sheet hands plain text of the document to the chooser, and its PDF file as a PDF. */
    private void share(FragmentActivity view, String docNum) throws Exception {
        menu(view, R.id.action_share);
        // The sheet is a DialogFragment tagged "bottom sheet"; its Dialog holds the share buttons.
        Dialog sheet = ((androidx.fragment.app.DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getDialog();
        sheet.findViewById(R.id.share_text).performClick();
        idle();
        // The chooser wraps the intent it offers in EXTRA_INTENT, so subject and text are read
        // from that inner intent.
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(docNum));
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).length() > 0);

        // The menu is opened again and the sheet fetched again for the second choice instead of
        // reusing the first dialog.
        menu(view, R.id.action_share);
        sheet = ((androidx.fragment.app.DialogFragment) view.getSupportFragmentManager().findFragmentByTag("bottom sheet")).getDialog();
        sheet.findViewById(R.id.share_pdf).performClick();
        idle();
        sent = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", sent.getType());
        // The PDF is read from the cache directory under its document number; its first five
        // bytes, decoded as ISO-8859-1, must be the PDF header.
        byte[] pdf = Files.readAllBytes(new File(view.getCacheDir(), docNum + ".pdf").toPath());
        assertEquals("%PDF-", new String(pdf, 0, 5, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void goodsIssueTakesStockAndIsShared() throws Exception {
        GoodIssueActivity list = fromMenu(R.string.main_menu_goods_issue, GoodIssueActivity.class);
        click(list, R.id.button_add);
        GoodIssueAddActivity add = next(list, GoodIssueAddActivity.class);
        // Same empty-document check as the receipt, with the issue's own message.
        click(add, R.id.form_gi_add_button_confirm);
        assertEquals(add.getString(R.string.error_nogiline), latestMessage());

        // Each line is entered on its own screen by item code with a quantity of 4; saving it
        // starts a new add screen, which replaces add.
        for (Article a : new Article[]{soap, rice}) {
            click(add, R.id.button_gi_add_line);
            GoodIssueLineAddActivity line = next(add, GoodIssueLineAddActivity.class);
            ((EditText) line.findViewById(R.id.form_edit_giline_itemcode)).setText(a.getItemCode());
            ((EditText) line.findViewById(R.id.form_edit_giline_quantity)).setText("4");
            click(line, R.id.button_giline_save);
            add = next(line, GoodIssueAddActivity.class);
        }
        click(add, R.id.form_gi_add_button_confirm);
        assertEquals(add.getString(R.string.success_gi_saved), ShadowToast.getTextOfLatestToast());
        // 10 − 4 = 6 for both articles.
        assertEquals(6, onHand(soap), 0.001);
        assertEquals(6, onHand(rice), 0.001);
        GoodIssue saved = db.giDao.getIssuesByDate(new Date()).get(0);
        assertEquals(2, saved.getLines().size());
        list = next(add, GoodIssueActivity.class);
        ((ListView) list.findViewById(R.id.listGi)).performItemClick(null, 0, 0);
        share(next(list, GoodIssueViewActivity.class), saved.getDocNum());
    }

    @Test
    public void aGoodsIssueLineWithoutQuantityIsRefused() {
        GoodIssueActivity list = fromMenu(R.string.main_menu_goods_issue, GoodIssueActivity.class);
        click(list, R.id.button_add);
        GoodIssueAddActivity add = next(list, GoodIssueAddActivity.class);
        click(add, R.id.button_gi_add_line);
        GoodIssueLineAddActivity line = next(add, GoodIssueLineAddActivity.class);
        ((EditText) line.findViewById(R.id.form_edit_giline_itemcode)).setText(soap.getItemCode());
        // With only an item code filled in, saving the line is refused and the issue the app holds
        // gains no line.
        click(line, R.id.button_giline_save);
        assertEquals(line.getString(R.string.error_zero_quantity), latestMessage());
        assertTrue(app.getGoodIssue().getLines().isEmpty());
    }

    @Test
    public void stockRequestIsSavedAndShared() throws Exception {
        StockRequestActivity list = fromMenu(R.string.main_menu_stock_request, StockRequestActivity.class);
        click(list, R.id.button_add);
        StockRequestAddActivity add = next(list, StockRequestAddActivity.class);
        click(add, R.id.form_sr_add_button_confirm);
        assertEquals(add.getString(R.string.error_nosrline), latestMessage());

        // Lines are picked in the dialog, as on the receipt screen.
        click(add, R.id.button_sr_add_line);
        pick(soap);
        click(add, R.id.button_sr_add_line);
        pick(rice);
        click(add, R.id.form_sr_add_button_confirm);
        assertEquals(add.getString(R.string.success_sr_saved), ShadowToast.getTextOfLatestToast());
        StockRequest saved = db.stockRequestDao.findByDate(new Date(), true).get(0);
        assertEquals(2, saved.getLines().size());
        // A stock request moves no stock: soap stays at 10.
        assertEquals(10, onHand(soap), 0.001);
        list = next(add, StockRequestActivity.class);
        ((ListView) list.findViewById(R.id.listSR)).performItemClick(null, 0, 0);
        share(next(list, StockRequestViewActivity.class), saved.getDocNum());
    }

    @Test
    public void transferOutAgainstARequestThenTransferInAgainstIt() throws Exception {
        // Raw SQL through the DAO's database adds store 2 and a published request TR-1 from store
        // 1 to store 2 totalling 5 units.
        db.documentCounterDao.database.execSQL("INSERT INTO STORE (id, company_id, name, address, city, state, country, postal, phone, fax, status) VALUES (2, 1, 'Branch', 'a', 'c', 's', 'ID', '1', '1', '1', 'ACTIVE')");
        db.documentCounterDao.database.execSQL("INSERT INTO TRANSFERREQUEST (id, docnum, docdate, source_id, dest_id, total_quantity, total_line, status, create_time) VALUES (5, 'TR-1', '2020-01-01', 1, 2, 5, 2, 'PUBLISHED', '2020-01-01')");
        // Two request lines, 2 soap and 3 rice, bound to the articles' ids.
        db.documentCounterDao.database.execSQL("INSERT INTO TRANSFERREQUESTLINE (header_id, line_no, list_index, article_id, quantity) VALUES (5, 1, 0, ?, 2), (5, 2, 1, ?, 3)",
                new Object[]{soap.getId(), rice.getId()});

        TransferActivity transfers = fromMenu(R.string.main_menu_transfer, TransferActivity.class);
        click(transfers, R.id.btn_transfer_out);
        TransferOutActivity outList = next(transfers, TransferOutActivity.class);
        click(outList, R.id.button_to_add);
        TransferOutAddActivity out = next(outList, TransferOutAddActivity.class);
        // the request picker opens by itself on an empty transfer
        Dialog requests = ShadowDialog.getLatestDialog();
        // Confirming before choosing a request shows the no-line error while the picker stays
        // usable.
        click(out, R.id.form_tr_add_button_confirm);
        assertEquals(out.getString(R.string.error_notoline), latestMessage());
        ((ListView) requests.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        requests.findViewById(R.id.button_recall_close).performClick();
        click(out, R.id.form_tr_add_button_confirm);
        assertEquals(out.getString(R.string.transfer_out_add_success_saved), ShadowToast.getTextOfLatestToast());
        // Soap: 10 − 2 = 8; rice: 10 − 3 = 7.
        assertEquals(8, onHand(soap), 0.001);
        assertEquals(7, onHand(rice), 0.001);

        // the receiving store's device, which the sync hands the transfer out to
        db.documentCounterDao.database.execSQL("UPDATE DEVICE SET store_id = 2");
        // Gives user 7 a listing at store 2, the store the device now belongs to.
        db.documentCounterDao.database.execSQL("INSERT INTO USERLISTING (user_id, store_id, role_id) VALUES (7, 2, 3)");
        // The app's device object is dropped after its row changed store.
        app.setDevice(null);
        // The saved transfer out is still NEW and carries the request's number as its reference.
        TransferOut sent = db.transferOutDao.listByStatus("NEW").get(0);
        assertEquals("TR-1", sent.getReference());
        // The transfer screen from the start of the test is reused to open the receiving side.
        click(transfers, R.id.btn_transfer_in);
        TransferInActivity inList = next(transfers, TransferInActivity.class);
        click(inList, R.id.button_to_add);
        TransferInAddActivity in = next(inList, TransferInAddActivity.class);
        // As on the sending side, the picker opens by itself; row 0 is the transfer just sent.
        Dialog picker = ShadowDialog.getLatestDialog();
        ((ListView) picker.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        picker.findViewById(R.id.button_recall_close).performClick();
        click(in, R.id.form_tr_add_button_confirm);
        // Receiving puts the units back on the same rows: 8 + 2 = 10 and 7 + 3 = 10, and the
        // transfer out leaves status NEW.
        assertEquals(10, onHand(soap), 0.001);
        assertEquals(10, onHand(rice), 0.001);
        assertTrue(db.transferOutDao.listByStatus("NEW").isEmpty());

        assertEquals(in.getString(R.string.transfer_in_add_success_saved), ShadowToast.getTextOfLatestToast());
        inList = next(in, TransferInActivity.class);
        ((ListView) inList.findViewById(R.id.listTransferOut)).performItemClick(null, 0, 0);
        TransferInDetailsViewActivity view = next(inList, TransferInDetailsViewActivity.class);
        // Opening row 0 loads the transfer in into the app, with one line per request line.
        assertEquals(2, app.getTransferIn().getLines().size());
        share(view, app.getTransferIn().getDocNum());
    }
}
