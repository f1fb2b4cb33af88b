/*
 * Works on the sale kept in the application: onResume reads it into the sales field each time, and
 * every edit ends in refresh, which recalculates it and redraws the totals. Payment runs pay, then
 * PayMethodDialog, then onPayMethodSelected, which checks stock; it reaches proceed directly or
 * through NegativeStockDialog, and proceed either calls payCash or starts the matching payment
 * activity. saveCash either posts the sale to the server through SalesUploadFragment when points
 * were redeemed, saving locally in onSalesPosted, or saves locally at once; saved then resets the
 * application's sale and returns to SalesActivity. A tapped line is kept in selectedLine for the
 * discount callbacks, and subclasses change the flow by overriding bindExtraButtons, pay and
 * payCash.
 */
package com.rallalin.ireappro.sales;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Article;
import com.rallalin.ireappro.model.ErrorInfo;
import com.rallalin.ireappro.model.Hold;
import com.rallalin.ireappro.model.LineAdapter;
import com.rallalin.ireappro.model.LoyaltyConfig;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PayMethod;
import com.rallalin.ireappro.model.Payment;
import com.rallalin.ireappro.model.PointTrx;
import com.rallalin.ireappro.model.Sales;
import com.rallalin.ireappro.model.SalesWithPointTransaction;
import com.rallalin.ireappro.model.User;
import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.sync.SynchronizationService;

import java.util.ArrayList;
import java.util.List;

import app.discount.DiscountDialog2;
import app.discount.DiscountTotalDialog;
import app.discount.DiscountTotalListener;
import app.discount.HoldDialog;
import app.discount.HoldRecallListener;
import app.discount.PayMethodDialog;
import app.discount.PayMethodListener;
import app.discount.RecallDialog;
import app.discount.SalesEditListener;
import app.discount.SalesLineAdapter;
import app.print.BondedPrinterPrintTask;
import app.print.DelayedHoldPrintTask;
import app.print.DeviceLookupPrintTask;
import app.print.HoldDocumentPrintTask2;
import app.print.HoldPrintTask0;
import app.print.HoldPrintTask1;
import app.print.HoldPrintTask22;
import app.print.PrinterChoice;
import app.rest.RestPartnerPointFragment;
import app.rest.SalesUploadFragment;
import app.ui.AppDatabase;
import app.ui.ContinueListener;
import app.ui.DialogHelper;
import app.ui.NegativeStockDialog;

/**
 * The cart of the sale held in the application (app.getSales(), set up by SalesActivity): lines
 * from SalesLineAddActivity, line and total discounts, customer, points, hold and recall, then
 * payment by the chosen pay method (cash here, card/other in PayCardActivity, credit in
 * PayCreditSalesActivity, QRIS in QRPaymentActivity).
 */
public class SalesAddActivity extends Activity implements SalesEditListener, DiscountTotalListener,
        HoldRecallListener, PayMethodListener, RedeemPointDialog.RedeemPointCallback,
        RestPartnerPointFragment.RestPointCallback, ContinueListener, SalesUploadFragment.SalesCallback {

    protected iReapApplication app;
    protected AppDatabase db;
    /**
     * The same object as app.getSales(), read again in every onResume; all edits change it in
     * place.
     */
    protected Sales sales;
    private ListView linesList;
    private SalesLineAdapter adapter;
    /**
     * Set when a line is tapped and read by the three DiscountDialog2 callbacks; they do nothing
     * while it is null.
     */
    private Sales.Line selectedLine;
    private TextView totalText, totalQtyText, discountTotalText, customerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_add);
        app = (iReapApplication) getApplication();
        db = AppDatabase.getInstance(this);

        totalText = (TextView) findViewById(R.id.form_sales_add_total);
        totalQtyText = (TextView) findViewById(R.id.form_sales_add_total_qty);
        discountTotalText = (TextView) findViewById(R.id.txt_discount_total);
        customerText = (TextView) findViewById(R.id.text_customer);
        linesList = (ListView) findViewById(R.id.sales_lines_list);
        linesList.setEmptyView(findViewById(R.id.empty));
        linesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps past the last sale line are ignored.
                if (position >= sales.getLines().size()) return;
                selectedLine = sales.getLines().get(position);
                // Gets the result of the same permission check that guards the total discount
                // button; the dialog answers through onSalesUpdated, onDiscountChanged or
                // onTotalsChanged.
                new DiscountDialog2(SalesAddActivity.this, app, selectedLine, isGranted(612), SalesAddActivity.this).show();
            }
        });
        linesList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // A long press asks for confirmation, showing the article's description, then
                // removes the line at that position and refreshes the totals.
                new AlertDialog.Builder(SalesAddActivity.this)
                        .setMessage(sales.getLines().get(position).getArticle().getDescription())
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sales.removeLine(position);
                                refresh();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null).show();
                return true;
            }
        });

        findViewById(R.id.button_sales_add_line).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(SalesAddActivity.this, SalesLineAddActivity.class));
            }
        });
        findViewById(R.id.button_sales_customer).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(SalesAddActivity.this, CustomerActivity.class);
                intent.putExtra("lookup", true);
                // Request code 1; onActivityResult reads the chosen partner's "id" extra.
                startActivityForResult(intent, 1);
            }
        });
        findViewById(R.id.button_discount_total).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without the permission only an alert is shown and the discount dialog never
                // opens.
                if (isGranted(612)) {
                    new DiscountTotalDialog(SalesAddActivity.this, app, sales, SalesAddActivity.this).show();
                } else {
                    DialogHelper.showAlert(getString(R.string.error_permission_title), getString(R.string.error_permission), SalesAddActivity.this);
                }
            }
        });
        findViewById(R.id.button_pay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Goes through the overridable pay(), so ReturnAddActivity's version runs on the
                // return screen.
                pay();
            }
        });
        // Runs after the shared buttons are bound and before the fragments are added; a subclass's
        // own onCreate code runs only after all of this.
        bindExtraButtons();

        // Each fragment is added only when its tag is not yet present; the point button and
        // saveCash find them by these tags.
        if (getFragmentManager().findFragmentByTag("PartnerPoint") == null) {
            getFragmentManager().beginTransaction()
                    .add(RestPartnerPointFragment.newInstance("PartnerPoint"), "PartnerPoint").commit();
        }
        if (getFragmentManager().findFragmentByTag("SalesPost") == null) {
            getFragmentManager().beginTransaction()
                    .add(SalesUploadFragment.newInstance("SalesPost"), "SalesPost").commit();
        }
    }

    /**
     * Hold, recall and points belong to sales only; ReturnAddActivity binds its reference button
     * instead.
     */
    protected void bindExtraButtons() {
        findViewById(R.id.button_hold).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty cart cannot be held; HoldDialog answers through onHold.
                if (sales.getLines().isEmpty()) {
                    Toast.makeText(SalesAddActivity.this, R.string.error_nosalesline, Toast.LENGTH_SHORT).show();
                    return;
                }
                new HoldDialog(SalesAddActivity.this, sales.getDocDate(), sales.getHoldNo(), SalesAddActivity.this).show();
            }
        });
        findViewById(R.id.button_recall).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only holds stored under the sale's document date are offered; the choice comes
                // back in onRecall.
                new RecallDialog(SalesAddActivity.this, app, db.holdDao.findHoldsByDate(sales.getDocDate()), SalesAddActivity.this).show();
            }
        });
        findViewById(R.id.button_point).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                LoyaltyConfig config = db.loyaltyConfigDao.loadConfig();
                // Points need a customer on the sale and a loyalty configuration that exists and
                // is not deleted.
                if (sales.getPartner() == null || config == null || config.isDeleted()) {
                    Toast.makeText(SalesAddActivity.this, R.string.msg_customer_not_null, Toast.LENGTH_SHORT).show();
                    return;
                }
                RestPartnerPointFragment f = (RestPartnerPointFragment) getFragmentManager().findFragmentByTag("PartnerPoint");
                if (f != null) {
                    // The points arrive asynchronously in onPointsResult.
                    f.fetchPoints(sales.getPartner());
                }
            }
        });
    }

    protected boolean isGranted(int permission) {
        // The permission is checked for the logged-in user in the device's store.
        return db.securityDao.hasActionPermission(app.getLoggedInUser(), app.getDevice().getStore(), permission);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, so lines added on other screens and a sale replaced in the
        // application both show when this screen returns.
        sales = app.getSales();
        // With no sale in the application the screen closes at once, before any view uses it.
        if (sales == null) {
            Toast.makeText(this, R.string.please_recreate_sales, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.form_sales_add_date)).setText(app.getDateFormat().format(sales.getDocDate()));
        ((TextView) findViewById(R.id.form_sales_add_no)).setText(sales.getDocNum());
        // A new adapter is made because sales may now be a different object from the one the old
        // adapter held.
        adapter = new SalesLineAdapter(this, app, sales);
        linesList.setAdapter(adapter);
        refresh();
    }

    protected void refresh() {
        // Totals are recalculated before they are read for the texts below.
        sales.recalculate();
        adapter.notifyDataSetChanged();
        totalText.setText(app.getCurrencyCode() + " " + app.getAmountFormat().format(sales.getTotalAmount()));
        totalQtyText.setText("(" + app.getQuantityFormat().format(sales.getTotalQuantity()) + ")");
        discountTotalText.setText(app.getAmountFormat().format(sales.getDiscTotal()));
        customerText.setText(sales.getPartner() == null ? "" : sales.getPartner().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Android delivers this result before onResume, so the partner set here shows after
        // onResume's refresh.
        if (requestCode == 1 && resultCode == RESULT_OK && data != null && data.hasExtra("id")) {
            Partner p = db.partnerDao.findPartnerById(data.getIntExtra("id", 0));
            // The partner is set on the application's sale, which onResume then reads into sales.
            if (p != null && app.getSales() != null) {
                app.getSales().setPartner(p);
            }
        }
    }

    // The pay method list: cash first, then the active non-cash methods.
    protected List<PayMethod> payMethods() {
        List<PayMethod> methods = new ArrayList<PayMethod>();
        // Cash is looked up by the name "CASH"; when it is missing the list holds only the active
        // methods.
        PayMethod cash = db.payMethodDao.findByName("CASH");
        if (cash != null) {
            methods.add(cash);
        }
        methods.addAll(db.payMethodDao.getActive());
        return methods;
    }

    protected void pay() {
        if (sales.getLines().isEmpty()) {
            Toast.makeText(this, R.string.error_nosalesline, Toast.LENGTH_SHORT).show();
            return;
        }
        // Passes false where ReturnAddActivity passes true.
        new PayMethodDialog(this, app, this, payMethods(), false).show();
    }

    /**
     * Lines selling more than is on hand: the store's negative-stock policy warns (continue or
     * cancel), blocks (cancel only) or allows the sale.
     */
    @Override
    public void onPayMethodSelected(PayMethod payMethod) {
        List<LineAdapter> negative = new ArrayList<LineAdapter>();
        for (Sales.Line line : sales.getLines()) {
            // Non-stock articles are skipped; an article with 2 on hand on a line of 5 is listed
            // as short.
            if (!line.getArticle().isNonStock() && line.getArticle().getQuantity() < line.getQuantity()) {
                negative.add(new LineAdapter(line));
            }
        }
        // Policy "Warning" opens the dialog in mode 1 and "Block" in mode 0; no shortage or any
        // other policy goes straight to proceed. This activity is the dialog's ContinueListener,
        // whose proceed takes the pay method's name.
        if (!negative.isEmpty() && "Warning".equals(app.getNegativeStockPolicy())) {
            new NegativeStockDialog(this, app, negative, 1, payMethod.getName(), this).show();
        } else if (!negative.isEmpty() && "Block".equals(app.getNegativeStockPolicy())) {
            new NegativeStockDialog(this, app, negative, 0, payMethod.getName(), this).show();
        } else {
            proceed(payMethod.getName());
        }
    }

    @Override
    public void proceed(String paymentType) {
        // proceed gets only a name, so the method is looked up again and also stored in the
        // application as the secondary pay method.
        PayMethod payMethod = db.payMethodDao.findByName(paymentType);
        app.setSecondaryPayMethod(payMethod);
        Intent intent;
        // Type "T" pays here through payCash; "Q", "CR" and any other type each start their own
        // payment screen.
        if ("T".equals(payMethod.getType())) {
            payCash(payMethod);
            return;
        } else if ("Q".equals(payMethod.getType())) {
            intent = new Intent(this, QRPaymentActivity.class);
        } else if ("CR".equals(payMethod.getType())) {
            intent = new Intent(this, PayCreditSalesActivity.class);
        } else {
            intent = new Intent(this, PayCardActivity.class);
        }
        // The sale's type travels to the payment screen, along with the "navigation" extra when
        // this screen received one.
        intent.putExtra("type", sales.getType());
        if (getIntent().hasExtra("navigation")) {
            intent.putExtra("navigation", getIntent().getStringExtra("navigation"));
        }
        startActivity(intent);
    }

    /**
     * Cash: the amount paid must cover the total; the change is recorded on the payment.
     */
    protected void payCash(final PayMethod payMethod) {
        final EditText paidField = new EditText(this);
        paidField.setId(R.id.form_paycash_amountpaid);
        paidField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The field starts with the formatted total, so accepting it as is pays the exact amount.
        paidField.setText(app.getAmountFormat().format(sales.getTotalAmount()));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.title_activity_payment) + " " + payMethod.getName())
                .setView(paidField)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        double paid;
                        try {
                            // On a parse failure the dialog has already closed, so payment must be
                            // started again.
                            paid = app.parseMoney(paidField.getText().toString());
                        } catch (Exception e) {
                            Toast.makeText(SalesAddActivity.this, R.string.error_prcformat, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Less than the total is refused unless the gap is under 0.0001: on a
                        // total of 10.00, 9.99995 passes and 9.99 is refused.
                        if (paid < sales.getTotalAmount() && Math.abs(sales.getTotalAmount() - paid) >= 0.0001) {
                            Toast.makeText(SalesAddActivity.this, R.string.error_amountpaid, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        saveCash(payMethod, paid);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    protected void saveCash(PayMethod payMethod, double paid) {
        Payment payment = new Payment();
        payment.setType(payMethod.getName());
        payment.setSales(sales);
        payment.setPaid(paid);
        payment.setAmount(sales.getTotalAmount());
        // Paying 50 on a total of 42.50 records a change of 7.50; saved shows this value.
        payment.setChanges(paid - sales.getTotalAmount());
        sales.setPayment(payment);
        sales.setCreateBy(app.getLoggedInUser().getEmail());
        sales.setUpdateBy(app.getLoggedInUser().getEmail());
        // Redeemed points are taken on the server first; the sale is saved once it accepts them.
        LoyaltyConfig config = db.loyaltyConfigDao.loadConfig();
        // Only with redeemed points and an active loyalty configuration does the sale go to the
        // server first; redeeming 100 points writes a REDEEM transaction of -100, and the
        // configuration's version is stored on the sale.
        if (sales.getDiscountPoint() != 0 && config != null && !config.isDeleted()) {
            PointTrx trx = new PointTrx();
            trx.setTrxDate(sales.getDocDate());
            trx.setDocNum(sales.getDocNum());
            trx.setCreateBy(sales.getCreateBy());
            trx.setCreateTime(sales.getCreateTime());
            trx.setTrxType("REDEEM");
            trx.setPoint(sales.getDiscountPoint() * -1);
            sales.setVersionLoyaltyConfig(config.getVersion());
            ((SalesUploadFragment) getFragmentManager().findFragmentByTag("SalesPost")).postSales(sales, trx);
            // The local save is left to onSalesPosted, after the server has answered.
            return;
        }
        try {
            // On failure only a message is shown and the cart stays, so payment can be tried
            // again.
            db.salesDao.addSales(sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());
        } catch (Exception e) {
            Toast.makeText(this, "Failed saving sales data", Toast.LENGTH_SHORT).show();
            return;
        }
        saved();
    }

    @Override
    public void onSalesPosted(ErrorInfo error, SalesWithPointTransaction transaction) {
        // When the server refuses, the error is shown and nothing is saved locally.
        if (error != null) {
            DialogHelper.showAlert(getString(R.string.app_name), String.valueOf(error.getExceptionMessage()), this);
            return;
        }
        try {
            db.salesDao.addSales(sales, app.getDevice().getMobileId(), app.getDeviceIdentifier());
            // The sale is marked synced straight after saving because the server already holds it.
            db.salesDao.markSynced(sales);
        } catch (Exception e) {
            Toast.makeText(this, "Failed saving sales data", Toast.LENGTH_SHORT).show();
            return;
        }
        saved();
    }

    private void saved() {
        Toast.makeText(this, getString(R.string.success_sales_saved) + " "
                + getString(R.string.text_receipt_change) + ": " + app.getAmountFormat().format(sales.getPayment().getChanges()), Toast.LENGTH_LONG).show();
        // Asks the synchronization service to send this specific transaction.
        Intent sync = new Intent(this, SynchronizationService.class);
        sync.putExtra("SYNC_SPECIFIC_KEY", "SPECIFIC_TRX");
        startService(sync);

        // The application's sale, item count and sales order state are reset, so the next sale
        // starts empty.
        app.setItemCount(0);
        app.setSales(new Sales());
        app.setCurrentSalesOrder(null);
        app.getSalesOrderMappings().clear();
        Intent i = new Intent(this, SalesActivity.class);
        i.putExtra("Origin", "Sales");
        // CLEAR_TOP brings the existing SalesActivity forward and closes the screens above it.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    // Line edits from DiscountDialog2: price is the net unit price chosen in the dialog. A line of
    // a price list keeps the list's price; any other line takes the list price of its price type.
    @Override
    public void onSalesUpdated(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) return;
        // The line keeps its current price and the price type is reset to 0; a price of 50 cut to
        // 45 for 3 gives a discount of 15.
        updateLine(selectedLine.getPrice(), (selectedLine.getPrice() - price) * qty, qty, 0, note, team1, team2, discountType, discountVersion);
    }

    @Override
    public void onDiscountChanged(double price, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) return;
        // The base is the retail or the wholesale price, by price type; a base of 100 sold at 90
        // for 2 gives a discount of 20.
        double listPrice = priceType == Article.RETAIL_PRICE ? selectedLine.getArticle().getNormalPrice() : selectedLine.getArticle().getWholesalePrice();
        updateLine(listPrice, (listPrice - price) * qty, qty, priceType, note, team1, team2, discountType, discountVersion);
    }

    @Override
    public void onTotalsChanged(double price, double revisedPrice, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        if (selectedLine == null) return;
        // The revised price is the base here; the discount is (revisedPrice - price) * qty.
        updateLine(revisedPrice, (revisedPrice - price) * qty, qty, priceType, note, team1, team2, discountType, discountVersion);
    }

    private void updateLine(double price, double discount, double qty, int priceType, String note, User team1, User team2, String discountType, long discountVersion) {
        // Every field of the line is overwritten, then refresh recalculates the sale.
        selectedLine.setQuantity(qty);
        selectedLine.setPrice(price);
        selectedLine.setDiscount(discount);
        selectedLine.setNote(note);
        selectedLine.setPricetype(priceType);
        selectedLine.setTeam1(team1);
        selectedLine.setTeam2(team2);
        selectedLine.setDiscountLineType(discountType);
        selectedLine.setDiscountVersion(discountVersion);
        refresh();
    }

    @Override
    public void onGridArticleSelected(Article article) {
    }

    @Override
    public void applyDiscount(double percent, double discAmount, String discBasis) {
        // Stores the percentage, the basis and the amount as given; refresh applies them.
        sales.setDiscTotalPercentage(percent);
        sales.setDiscountTotalBasis(discBasis);
        sales.setDiscTotal(discAmount);
        refresh();
    }

    @Override
    public void onHold(String holdKey, boolean isEdit, boolean print, int numberOfCopies, int printType) {
        Hold hold = new Hold();
        hold.setType(sales.getType());
        // The hold key is trimmed and becomes the hold's document number; onRecall looks holds up
        // by this key and the sale date.
        hold.setDocNum(holdKey.trim());
        hold.setDocDate(sales.getDocDate());
        hold.setCreateTime(new java.util.Date());
        hold.setPartner(sales.getPartner());
        hold.setNote(sales.getNote());
        for (Sales.Line line : sales.getLines()) {
            hold.addLine(new Hold.Line(hold, line));
        }
        hold.setDiscTotal(sales.getDiscTotal());
        try {
            // If storing fails the cart is left untouched.
            db.holdDao.replace(sales.getDocDate(), hold);
        } catch (Exception e) {
            Toast.makeText(this, "Failed saving hold data", Toast.LENGTH_SHORT).show();
            return;
        }
        if (print) {
            // Printing runs before the cart is cleared because printHold copies the current cart.
            printHold(hold, numberOfCopies, printType);
        }
        // Only the cart's contents, customer, hold number and discounts are cleared; the document
        // number and date stay.
        sales.getLines().clear();
        sales.setPartner(null);
        sales.setHoldNo(null);
        sales.setDiscTotal(0);
        sales.setDiscountPoint(0);
        sales.setDiscountAmountPoint(0);
        Toast.makeText(this, R.string.button_text_hold, Toast.LENGTH_SHORT).show();
        refresh();
    }

    /**
     * Print type 1 is the held order, 2 the bill of the cart; the print services print either, from
     * the application. The Bluetooth models print the held order's slip, on the hold task of their
     * paper width (32 columns for 58 mm, 48 for 80 mm) or of their printer family.
     */
    private void printHold(Hold hold, int copies, int printType) {
        Sales bill = new Sales();
        bill.copy(sales);
        // The bill gets its own list, so clearing sales' lines in onHold after this call does not
        // empty the bill.
        bill.setLines(new ArrayList<Sales.Line>(sales.getLines()));
        bill.setHoldNo(hold.getDocNum());
        // The held order and the bill go to the application, where the print services read them.
        app.setHeldOrder(hold);
        app.setPendingSales(bill);
        Class<?> service = PrinterChoice.service(app);
        if (service != null) {
            // When a print service is configured it prints, with the print type and copy count as
            // extras, and no Bluetooth task runs.
            startService(new Intent(this, service).putExtra("PrintServiceObjType", printType).putExtra("PrintServiceNumCopy", copies));
            return;
        }
        BluetoothDevice device = PrinterChoice.pairedPrinter(app);
        // The printer model name picks which print task runs; each task gets the copy count
        // through its own setter.
        switch (app.getPrinterModel()) {
            case "BellaV ZCS05 Bluetooth":
                HoldPrintTask0 task31 = new HoldPrintTask0(device, this, hold, app);
                task31.setRetryCount(copies);
                task31.execute();
                return;
            case "BellaV SZZCS Bluetooth": case "BellaV EP-58A Bluetooth": case "BellaV ZCS103 Bluetooth":
            case "BellaV ZCS05_v2 Bluetooth": case "Gowel MP-228N Bluetooth": case "Gowel 745 Bluetooth":
            case "Panda PRJ 58B Bluetooth": case "Panda PRJ 58D Bluetooth": case "BellaV Z58 Bluetooth":
            case "Other 58 mm Bluetooth": case "VSC MP-58X Bluetooth":
                HoldPrintTask1 task32 = new HoldPrintTask1(device, this, hold, app);
                task32.setRetryCount(copies);
                task32.execute();
                return;
            case "BellaV EP-80AI Bluetooth": case "Panda PRJ-R80B Bluetooth": case "Panda PRJ-80AT-BT":
            case "BellaV Z80 Bluetooth": case "Other 80 mm Bluetooth":
                HoldPrintTask22 task48 = new HoldPrintTask22(device, this, hold, app);
                task48.setRetryCount(copies);
                task48.execute();
                return;
            case "Enibit JZ-SPT12BT Bluetooth": case "Enibit P 58-B Bluetooth":
                DelayedHoldPrintTask instance = new DelayedHoldPrintTask(device, this, hold, app);
                instance.setRetries(copies);
                instance.execute();
                return;
            case "Star mPOP Bluetooth":
                DeviceLookupPrintTask star = new DeviceLookupPrintTask(app, this, hold);
                star.setCopies(copies);
                star.execute();
                return;
            case "BlueBamboo P25 Bluetooth":
                BondedPrinterPrintTask p25 = new BondedPrinterPrintTask(app, this, hold);
                p25.setRetryCount(copies);
                p25.execute();
                return;
            case "SPRT T9 Bluetooth":
                HoldDocumentPrintTask2 t9 = new HoldDocumentPrintTask2(app, this, hold);
                t9.setCopies(copies);
                t9.execute();
                return;
            default:
                // A model not listed here gets only a message that no printer is set.
                DialogHelper.showMessage(getString(R.string.error_noprinter), this);
        }
    }

    @Override
    public void onRecall(String holdKey) {
        Hold hold = db.holdDao.findHold(sales.getDocDate(), holdKey);
        // An unknown key leaves the cart as it is.
        if (hold == null) return;
        // The cart is replaced by the hold's lines, customer, hold number and total discount;
        // redeemed points are reset to 0.
        sales.getLines().clear();
        for (Hold.Line line : hold.getLines()) {
            sales.addLine(new Sales.Line(line));
        }
        sales.setPartner(hold.getPartner());
        sales.setHoldNo(hold.getDocNum());
        sales.setDiscTotal(hold.getDiscTotal());
        sales.setDiscountPoint(0);
        sales.setDiscountAmountPoint(0);
        refresh();
    }

    @Override
    public void onImportStart(String tag) {
    }

    @Override
    public void onPointsResult(ErrorInfo error, Partner result) {
        // An error or a missing partner shows an alert, with an empty message when there is no
        // error.
        if (error != null || result == null) {
            DialogHelper.showAlert(getString(R.string.app_name), error == null ? "" : String.valueOf(error.getExceptionMessage()), this);
            return;
        }
        LoyaltyConfig config = db.loyaltyConfigDao.loadConfig();
        RedeemPointDialog dialog = new RedeemPointDialog();
        Bundle args = new Bundle();
        // The dialog gets the customer's points, the redeem rules and the sale total; the chosen
        // redemption comes back through redeem.
        args.putInt("availablePoint", result.getPoint());
        args.putInt("redeemPoint", config.getRedeemPoint());
        args.putDouble("redeemAmount", config.getRedeemAmount());
        args.putString("name", result.getName());
        args.putDouble("totalAmount", sales.getTotalAmount());
        dialog.setArguments(args);
        dialog.show(getFragmentManager(), "redeem");
    }

    @Override
    public void redeem(int redeemedPoint, double redeemedAmount) {
        // Kept on the sale; saveCash later posts these points as a REDEEM transaction.
        sales.setDiscountPoint(redeemedPoint);
        sales.setDiscountAmountPoint(redeemedAmount);
        refresh();
    }

    @Override
    public void showMessage(String message) {
        // Shows any message handed to this activity as a short toast.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
