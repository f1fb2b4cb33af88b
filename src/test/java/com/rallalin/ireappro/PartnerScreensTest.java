/*
 * Tests of the customer and supplier screens. Adding or editing a partner sends it to the server
 * and then stores it locally, and a list in lookup mode returns the tapped partner's id. On the
 * form, the map frame opens the location picker, while its panel opens an outside maps link. Saves
 * are awaited by polling the local table with until(). Map taps go in as real touch events through
 * the form, so the form's own touch handling decides what opens.
 */
package com.rallalin.ireappro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.partner.CustomerActivity;
import com.rallalin.ireappro.partner.CustomerAddActivity;
import com.rallalin.ireappro.partner.CustomerEditActivity;
import com.rallalin.ireappro.partner.SupplierActivity;
import com.rallalin.ireappro.partner.SupplierAddActivity;
import com.rallalin.ireappro.partner.SupplierEditActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** Customers and suppliers: added and edited online, stored locally; a location picked on the map. */
public class PartnerScreensTest extends MasterDataTest {

    /**
     * Fills in the name and phone, saves, and waits until a partner with that name and type is
     * stored locally, where the save ends.
     */
    private void enter(Activity screen, String name, String phone, String type) throws Exception {
        type(screen, R.id.form_partner_name, name);
        type(screen, R.id.form_partner_phone, phone);
        click(screen, R.id.button_partner_save);
        until(() -> local(name, type) != null);
    }

    /**
     * Null while no partner of that name and type is stored.
     */
    private Partner local(String name, String type) {
        return db.partnerDao.findPartnerByName(name, type);
    }

    /** A finger's tap at (x, y) of the form's map frame, handed to the form as the screen hands it. */
    private void tapMaps(Activity screen, int x, int y) {
        // Events go to the frame's parent with the frame's position added, so (10, 10) means ten
        // pixels right of and below the frame's top-left corner.
        View frame = screen.findViewById(R.id.maps);
        ViewGroup form = (ViewGroup) frame.getParent();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make one tap.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            form.dispatchTouchEvent(MotionEvent.obtain(now, now, action, frame.getLeft() + x, frame.getTop() + y, 0));
        }
        // Runs what the tap posted on the paused main looper.
        idle();
    }

    @Test
    public void addAndEditCustomersWithAMapLocation() throws Exception {
        CustomerAddActivity add = start(CustomerAddActivity.class);
        // Location permissions are granted after the screen starts but before the tap.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tapMaps(add, 10, 10);
        // The tap starts MapsActivity for a result; answering it with lat and lon extras supplies
        // the picked point.
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MapsActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", -6.59).putExtra("lon", 106.8));
        enter(add, "Budi", "0811", "CUSTOMER");
        enter(add, "Sari", "0812", "CUSTOMER");
        // Budi was entered after the map result, so Budi carries -6.59; Sari, entered next on the
        // same form, is not checked.
        assertEquals(-6.59, local("Budi", "CUSTOMER").getLat(), 1e-9);
        assertEquals(2, db.partnerDao.searchPartners("CUSTOMER", 1, 100, 0, "").size());

        // Mistakes: no name, and a phone another customer has (the server refuses it).
        click(add, R.id.button_partner_save);
        // An empty name is rejected with a toast, and the save goes no further.
        assertEquals(add.getString(R.string.error_partner_empty_name), latestToast());
        // Phone 0811 already belongs to Budi, so the server refuses it and an alert shows
        // msg_partner_phone_is_existing.
        type(add, R.id.form_partner_name, "Budi 2");
        type(add, R.id.form_partner_phone, "0811");
        click(add, R.id.button_partner_save);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && add.getString(R.string.msg_partner_phone_is_existing).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // The server still holds only the two customers.
        assertEquals(2, onServer("partner").size());

        // The list, and its lookup mode as sales open it: a tap returns the customer's id.
        Intent lookup = new Intent(app, CustomerActivity.class).putExtra("lookup", true);
        // Lookup mode comes from the boolean extra "lookup".
        CustomerActivity picker = start(CustomerActivity.class, lookup);
        ListView rows = (ListView) picker.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        // The row view is built straight from the adapter and its partner_panel clicked; the check
        // below expects row 0 to be Budi.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.partner_panel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result carries the partner's local id in the int extra "id"; 0 is only the default
        // read back when the extra is absent.
        assertEquals(local("Budi", "CUSTOMER").getId(), shadowOf(picker).getResultIntent().getIntExtra("id", 0));

        CustomerActivity list = start(CustomerActivity.class);
        rows = (ListView) list.findViewById(R.id.listView);
        // In the plain list, a tap on row 1, Sari, opens the edit screen instead of returning a
        // result.
        rows.getAdapter().getView(1, null, rows).findViewById(R.id.partner_panel).performClick();
        CustomerEditActivity edit = start(CustomerEditActivity.class, shadowOf(list).getNextStartedActivity());
        type(edit, R.id.form_partner_city, "Bogor");
        click(edit, R.id.button_partner_save);
        // Waits until the local row shows the new city. The server count stays at 2, so the edit
        // changed Sari and added no partner.
        until(() -> "Bogor".equals(local("Sari", "CUSTOMER").getCity()));
        assertEquals(2, onServer("partner").size());
    }

    @Test
    public void aCustomersMapFrameOpensThePickerAndItsPanelTheLink() {
        // Budi exists only in memory, with a location, and reaches the edit screen through
        // app.setPartner().
        Partner budi = new Partner();
        budi.setName("Budi");
        budi.setType("CUSTOMER");
        budi.setLat(-6.59);
        budi.setLon(106.8);
        app.setPartner(budi);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        CustomerEditActivity edit = start(CustomerEditActivity.class);
        tapMaps(edit, 10, 10);
        assertEquals(MapsActivity.class.getName(), shadowOf(edit).getNextStartedActivityForResult().intent.getComponent().getClassName());
        View panel = edit.findViewById(R.id.open_maps);
        // Taps the panel's centre, measured from the panel's parent; this tap opens a view link
        // instead of the picker.
        tapMaps(edit, panel.getLeft() + panel.getWidth() / 2, panel.getTop() + panel.getHeight() / 2);
        Intent link = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The link writes lat and lon with six decimals: -6.59 and 106.8 become
        // -6.590000,106.800000.
        assertEquals("https://maps.google.com/?q=-6.590000,106.800000", link.getDataString());
    }

    @Test
    public void aMapPickKeepsTheFieldsTypedBeforeIt() {
        Partner budi = new Partner();
        budi.setName("Budi");
        budi.setType("CUSTOMER");
        app.setPartner(budi);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The controller is kept so the screen can be paused and resumed around the result, as it
        // is when the picker covers it.
        ActivityController<CustomerEditActivity> screen = Robolectric.buildActivity(CustomerEditActivity.class).setup();
        CustomerEditActivity edit = screen.get();
        type(edit, R.id.form_partner_city, "Bogor");
        tapMaps(edit, 10, 10);
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        screen.pause();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", -6.59).putExtra("lon", 106.8));
        screen.resume();
        // The city typed before the pick is still in its field after the result and the resume.
        assertEquals("Bogor", ((TextView) edit.findViewById(R.id.form_partner_city)).getText().toString());
    }

    @Test
    public void addAndEditSuppliers() throws Exception {
        SupplierAddActivity add = start(SupplierAddActivity.class);
        enter(add, "PT Sumber", "021", "SUPPLIER");
        enter(add, "CV Makmur", "022", "SUPPLIER");
        assertEquals(2, db.partnerDao.searchPartners("SUPPLIER", 1, 100, 0, "").size());

        // The edit screen edits whichever partner is set on the application.
        app.setPartner(local("CV Makmur", "SUPPLIER"));
        SupplierEditActivity edit = start(SupplierEditActivity.class);
        type(edit, R.id.form_partner_name, "CV Makmur Jaya");
        click(edit, R.id.button_partner_save);
        until(() -> local("CV Makmur Jaya", "SUPPLIER") != null);
        List<JsonObject> onServer = onServer("partner");
        // The server's second partner, CV Makmur, now carries the new name.
        assertEquals("CV Makmur Jaya", onServer.get(1).get("name").getAsString());

        // The list in lookup mode, as goods receipt opens it: a tap returns the supplier's id.
        SupplierActivity picker = start(SupplierActivity.class, new Intent(app, SupplierActivity.class).putExtra("lookup", true));
        ListView rows = (ListView) picker.findViewById(R.id.listView);
        assertEquals(2, rows.getAdapter().getCount());
        // Row 0 is expected to be CV Makmur Jaya, whose id is checked below.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.partner_panel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(local("CV Makmur Jaya", "SUPPLIER").getId(), shadowOf(picker).getResultIntent().getIntExtra("id", 0));
    }
}

