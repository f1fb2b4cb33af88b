/*
 * Shows an entry form for one partner record and copies values between its widgets and a Partner
 * object; the type "CUSTOMER" turns on extra fields that other types hide. onCreateView reads the
 * mode and type arguments, binds the widgets, preselects a country and fills a price list spinner.
 * The first onResume then picks the Partner to work on: the application's partner in mode 1,
 * otherwise a new one. The host calls collectPartner to check the name and write the form back
 * into that same Partner. Tapping the map frame checks location permission, asking for it if
 * needed, then opens MapsActivity; its result comes back through onActivityResult.
 */
package partner.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.rallalin.ireappro.MapsActivity;
import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Device;
import com.rallalin.ireappro.model.Partner;
import com.rallalin.ireappro.model.PriceList;
import com.rallalin.ireappro.model.Store;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.ui.AppDatabase;
import app.ui.SalesFilter;

import androidx.core.content.ContextCompat;

public class PartnerEntryFragment extends Fragment {
    /**
     * Sent with each location permission request and matched in onRequestPermissionsResult;
     * results with any other code are passed to the superclass.
     */
    private static int permissionRequestCode = 100;
    int mode = 0;
    /**
     * Replaced by the "type" argument in onCreateView; only "CUSTOMER" shows the customer panels
     * and saves ID number, store, price list and coordinates.
     */
    String type = "CUSTOMER";
    private EditText emailField;
    private EditText nameField;
    private EditText addressField;
    private EditText cityField;
    private EditText stateField;
    private Spinner countrySpinner;
    private EditText postalField;
    private EditText phoneField;
    private EditText faxField;
    private EditText idnoField;
    private EditText latField;
    private EditText lonField;

    private FrameLayout mapsFrame;
    private LinearLayout customerPanel;
    private LinearLayout idnoPanel;

    /**
     * Only a result with this code and RESULT_OK updates the coordinates in onActivityResult.
     */
    private int mapsRequestCode = 1;
    /**
     * Positions in this array are used directly as country spinner positions, both when
     * preselecting and in populateForm.
     */
    private String[] countries;
    private Spinner priceListSpinner;

    private CheckBox assignToStoreCheckBox;
    private LinearLayout openMapsPanel;
    /**
     * Null until the first onResume, so the click handlers, collectPartner and onActivityResult
     * rely on onResume having run.
     */
    private Partner partner;

    /**
     * Kept in the same order as the spinner after its leading "none" entry, so spinner position p
     * maps to priceLists.get(p - 1).
     */
    private List<PriceList> priceLists = new ArrayList<>();

    /**
     * True only when both coarse and fine location are granted; if either one is missing, the map
     * click asks for both again.
     */
    private boolean hasLocationPermission() {
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Linear case-insensitive scan, used to test whether the store's country appears in the
     * countries array.
     */
    private boolean containsIgnoreCase(List<String> list, String soughtFor) {
        for (String current : list) {
            if (current.equalsIgnoreCase(soughtFor)) {
                return true;
            }
        }
        return false;
    }

    /**
     * When the system says a rationale is due for fine location, a dialog that cannot be dismissed
     * asks first, and only its accept button requests the permissions; cancel does nothing.
     * Otherwise a toast is shown and the request is made at once. From API level M the fragment's
     * own requestPermissions is used, so the answer reaches this fragment's
     * onRequestPermissionsResult.
     */
    private void requestLocationPermission() {
        final String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        if(ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(getResources().getString(R.string.partner_permission_location_title));
            builder.setMessage(getResources().getString(R.string.partner_permission_location_message));
            builder.setCancelable(false);
            builder.setNegativeButton(R.string.partner_permission_location_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.setPositiveButton(R.string.partner_permission_location_accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(permissions, permissionRequestCode);
                    }
                    else {
                        ActivityCompat.requestPermissions(getActivity(), permissions, permissionRequestCode);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            Toast.makeText(getActivity(), getResources().getString(R.string.partner_permission_location_dontallow), Toast.LENGTH_SHORT).show();
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(permissions, permissionRequestCode);
            }
            else {
                ActivityCompat.requestPermissions(getActivity(), permissions, permissionRequestCode);
            }
        }
    }

    /**
     * Puts mode and type in the arguments bundle, which onCreateView reads back; fragment
     * arguments survive recreation, unlike plain fields.
     */
    public static PartnerEntryFragment newInstance(int mode, String type) {
        PartnerEntryFragment frag = new PartnerEntryFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        args.putString("type", type);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Overwrites every partner field from the widgets, trimming only the phone. The extra steps
     * run only for customers; for other types the ID number is blanked and the store cleared.
     */
    public void readFormIntoPartner() {
        partner.setEmail(emailField.getText().toString());
        partner.setName(nameField.getText().toString());
        partner.setAddress(addressField.getText().toString());
        partner.setCity(cityField.getText().toString());
        partner.setState(stateField.getText().toString());
        partner.setCountry(countrySpinner.getSelectedItem().toString());
        partner.setPostal(postalField.getText().toString());
        partner.setPhone(phoneField.getText().toString().trim());
        partner.setFax(faxField.getText().toString());
        if(type.equals("CUSTOMER")) {
            partner.setIdno(idnoField.getText().toString());
            if(assignToStoreCheckBox.isChecked()) {
                // The store comes from the device whose mobile id matches the SalesFilter
                // reference, then is loaded again by that device's store id.
                AppDatabase db = AppDatabase.getInstance(getActivity());
                Device device = db.deviceDao.findByMobileId(SalesFilter.getInstance().getReference());
                Store store = db.storeDao.findById(device.getStore().getId());
                partner.setStore(store);
            }
            else {
                partner.setStore(null);
            }
            // spinner position 0 is the "none" entry
            if(priceListSpinner.getSelectedItemPosition() > 0) {
                partner.setPriceList(priceLists.get(priceListSpinner.getSelectedItemPosition()-1));
            }
            else {
                partner.setPriceList(null);
            }
            try {
                // Empty text counts as 0, so "" gives 0.0 and "-6.2" gives -6.2. If text does not
                // parse, the catch only prints the trace and keeps the old values. If lat parses
                // but lon does not, lat is already updated.
                partner.setLat(Double.parseDouble(latField.getText().toString().isEmpty()?"0":latField.getText().toString()));
                partner.setLon(Double.parseDouble(lonField.getText().toString().isEmpty()?"0":lonField.getText().toString()));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            partner.setIdno("");
            partner.setStore(null);
        }
    }

    /**
     * On an empty name, isNameValid shows a toast and this returns null without touching partner.
     * Otherwise it returns the held Partner itself, filled and stamped with the current type.
     */
    public Partner collectPartner() {
        if(this.isNameValid()) {
            readFormIntoPartner();
            partner.setType(type);
            return partner;
        }
        return null;
    }

    /**
     * Does nothing while partner is null.
     */
    public void populateForm() {
        if(partner != null) {
            emailField.setText(partner.getEmail());
            nameField.setText(partner.getName());
            addressField.setText(partner.getAddress());
            cityField.setText(partner.getCity());
            stateField.setText(partner.getState());
            // set country spinner
            int pos = 0;
            // Exact, case-sensitive match; a country not in the array falls back to position 0.
            while(pos < countries.length) {
                if(countries[pos].equals(partner.getCountry())) break;
                ++pos;
            }
            if(pos == countries.length) pos = 0;
            countrySpinner.setSelection(pos);

            postalField.setText(partner.getPostal());
            phoneField.setText(partner.getPhone());
            faxField.setText(partner.getFax());
            idnoField.setText(partner.getIdno());
            // String.valueOf writes 0 as "0.0", which readFormIntoPartner parses back to the same
            // value.
            latField.setText(String.valueOf(partner.getLat()));
            lonField.setText(String.valueOf(partner.getLon()));

            if(partner.getStore() != null) {
                assignToStoreCheckBox.setChecked(true);
            }
            else {
                assignToStoreCheckBox.setChecked(false);
            }
            // Position stays 0 ("none") unless the partner's price list id matches an active list.
            // For example, a match at index 2 selects position 3. A price list that is not in the
            // active set also shows as none.
            pos = 0;
            for (int i = 0; i < priceLists.size(); i++) {
                long id = priceLists.get(i).getId();
                if (partner.getPriceList() != null && id == partner.getPriceList().getId()) {
                    pos = i + 1;
                    break;
                }
            }
            priceListSpinner.setSelection(pos);
        }
    }

    /**
     * Coordinates reset to "0" rather than empty, which parses to 0 in readFormIntoPartner. The
     * country spinner and the partner object are left unchanged.
     */
    public void clearForm() {
        emailField.setText("");
        nameField.setText("");
        addressField.setText("");
        cityField.setText("");
        stateField.setText("");
        postalField.setText("");
        phoneField.setText("");
        faxField.setText("");
        idnoField.setText("");
        latField.setText("0");
        lonField.setText("0");
        assignToStoreCheckBox.setChecked(false);
        priceListSpinner.setSelection(0);
    }

    /**
     * Exceptions from startActivity, such as no app able to handle the uri, are caught and
     * printed, so the fragment keeps running.
     */
    public void openMapUrl(Uri uri) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(uri);
        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        i.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        try {
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only an empty string fails; a name of spaces passes.
     */
    public boolean isNameValid() {
        if(nameField.getText().toString().isEmpty()) {
            Toast toast = Toast.makeText(getActivity(), R.string.error_partner_empty_name, Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        return true;
    }

    /**
     * Missing extras default to 0. Both the partner and the read-only fields are updated, so a
     * later readFormIntoPartner parses back the same coordinates.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == mapsRequestCode) {
            if(resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    partner.setLat(data.getDoubleExtra("lat", 0));
                    partner.setLon(data.getDoubleExtra("lon", 0));
                    latField.setText(String.valueOf(data.getDoubleExtra("lat", 0)));
                    lonField.setText(String.valueOf(data.getDoubleExtra("lon", 0)));
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mode = getArguments().getInt("mode");
        type = getArguments().getString("type");
        View rootView = inflater.inflate(R.layout.activity_partner_entry, container, false);
        emailField = rootView.findViewById(R.id.form_partner_email);
        nameField = rootView.findViewById(R.id.form_partner_name);
        addressField = rootView.findViewById(R.id.form_partner_address);
        cityField = rootView.findViewById(R.id.form_partner_city);
        stateField = rootView.findViewById(R.id.form_partner_state);
        countrySpinner = rootView.findViewById(R.id.form_partner_country);
        postalField = rootView.findViewById(R.id.form_partner_postal);
        phoneField = rootView.findViewById(R.id.form_partner_phone);
        faxField = rootView.findViewById(R.id.form_partner_fax);
        idnoField = rootView.findViewById(R.id.form_partner_idno);
        mapsFrame = rootView.findViewById(R.id.maps);
        latField = rootView.findViewById(R.id.form_partner_lat);
        lonField = rootView.findViewById(R.id.form_partner_lon);
        customerPanel = rootView.findViewById(R.id.panel_customer);
        idnoPanel = rootView.findViewById(R.id.panel_idno);
        assignToStoreCheckBox = rootView.findViewById(R.id.assign_to_store);
        openMapsPanel = rootView.findViewById(R.id.open_maps);

        countries = getResources().getStringArray(R.array.countries_array);
        priceListSpinner = rootView.findViewById(R.id.form_partner_pricelist);

        // set country spinner
        if(savedInstanceState == null) {
            iReapApplication application = (iReapApplication) getActivity().getApplication();
            List<String> countriesList = Arrays.asList(countries);
            // Falls back to "Indonesia" when the store country is null, empty or not in the array.
            // If that entry is also missing, the spinner keeps its default.
            if(application.getStoreCountry() == null || application.getStoreCountry().isEmpty() || !containsIgnoreCase(countriesList, application.getStoreCountry().trim())) {
                int pos = 0;
                while(pos < countries.length) {
                    if("Indonesia".equals(countries[pos])) {
                        countrySpinner.setSelection(pos);
                        break;
                    }
                    ++pos;
                }
            }
            else {
                for (int i = 0; i < countries.length; i++) {
                    // Trimmed, case-insensitive comparison, matching the containsIgnoreCase check
                    // above. For example, " indonesia " selects "Indonesia".
                    if (application.getStoreCountry().trim().toLowerCase().equals(countries[i].toLowerCase())) {
                        countrySpinner.setSelection(i);
                        break;
                    }
                }
            }
        }

        if(type.equals("CUSTOMER")) {
            customerPanel.setVisibility(View.VISIBLE);
            idnoPanel.setVisibility(View.VISIBLE);
        }
        else {
            customerPanel.setVisibility(View.GONE);
            idnoPanel.setVisibility(View.GONE);
        }
        // The coordinate fields cannot be typed into, so they only change through the map result,
        // populateForm or clearForm.
        latField.setFocusable(false);
        latField.setClickable(false);
        latField.setLongClickable(false);
        lonField.setFocusable(false);
        lonField.setClickable(false);
        lonField.setLongClickable(false);
        mapsFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the picker centred on the partner's current coordinates; the result is
                // matched by mapsRequestCode.
                if(hasLocationPermission()) {
                    Intent intent = new Intent(getActivity(), MapsActivity.class);
                    intent.putExtra("lat", partner.getLat());
                    intent.putExtra("lon", partner.getLon());
                    startActivityForResult(intent, mapsRequestCode);
                }
                else {
                    requestLocationPermission();
                }
            }
        });
        openMapsPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale.
                // %f gives six decimals, so -6.2 and 106.8 become "-6.200000,106.800000".
                String url = String.format(Locale.ENGLISH, "https://maps.google.com/?q=%f,%f", partner.getLat(), partner.getLon());
                openMapUrl(Uri.parse(url));
            }
        });

        // Loaded again on each onCreateView, which keeps priceLists in step with the spinner
        // adapter built from it.
        AppDatabase db = AppDatabase.getInstance(getActivity());
        priceLists = db.priceListDao.listActive();
        List<String> priceListNames = new ArrayList<>();
        // The "none" entry at index 0 is what shifts every price list one spinner position later.
        priceListNames.add(getResources().getString(R.string.article_dialog_none_pricelist));
        for (PriceList priceList : priceLists) {
            priceListNames.add(priceList.getName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, priceListNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        priceListSpinner.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == permissionRequestCode) {
            // Needs exactly two results with the first granted; that is fine location, the first
            // permission in the request. It then opens the map if either permission now checks as
            // granted. Any other outcome shows the "don't allow" toast.
            if(grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(getActivity(), MapsActivity.class);
                    intent.putExtra("lat", partner.getLat());
                    intent.putExtra("lon", partner.getLon());
                    startActivityForResult(intent, mapsRequestCode);
                }
            }
            else {
                Toast.makeText(getActivity(), getResources().getString(R.string.partner_permission_location_dontallow), Toast.LENGTH_SHORT).show();
            }
        }
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        // Mode 1 edits the partner held by the application and fills the form on the first resume.
        // Any other mode starts a fresh Partner on the first resume only, so a map result stored
        // by onActivityResult is kept.
        if(partner == null && mode == 1) {
            iReapApplication application = (iReapApplication) getActivity().getApplication();
            partner = application.getPartner();
            Log.v(getClass().getName(), "updating partner id: " + partner.getId());
            populateForm();
        }
        else if(partner == null) {
            partner = new Partner();
        }
        // Runs on every resume and moves focus back to the email field.
        emailField.requestFocus();

        // Decided again on each resume, so a new partner at 0,0 hides the external-map link. After
        // MapsActivity returns non-zero coordinates through onActivityResult, the next resume
        // shows it.
        if (partner.getLat() == 0 && partner.getLon() == 0)
            openMapsPanel.setVisibility(View.GONE);
        else
            openMapsPanel.setVisibility(View.VISIBLE);

        super.onResume();
    }
}
