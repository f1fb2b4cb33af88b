/*
 * Shows an in-memory list of Partner records as rows with name, email, id, location, phone, fax
 * and ID number. getView reuses recycled rows, so it sets or hides every optional field again on
 * each bind. When showStatus is on, each row can also show two badges: one for a nonzero id and
 * one for a name that another entry shares. A tap on a row calls the PartnerClickListener with the
 * Partner shown in that row.
 */
package com.rallalin.ireappro.partner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Partner;

import java.util.ArrayList;
import java.util.List;

public class PartnerListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<Partner> partners = new ArrayList<Partner>();
    private iReapApplication app;
    private Context context;
    private boolean showStatus = false;
    /**
     * The click handler calls this without a null check, so it must be non-null before rows are
     * tapped.
     */
    private PartnerClickListener listener;

    public interface PartnerClickListener {
        void onPartnerClick(Partner partner);
    }

    public PartnerListAdapter(Context context, iReapApplication app, PartnerClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Compares this partner's name with every other entry using equals, skipping its own position.
     * That is O(n) per call, so O(n²) when all rows are bound. A null name never counts as a
     * duplicate: with names A, B, A, positions 0 and 2 return true and position 1 returns false.
     */
    private boolean hasDuplicateName(int position) {
        Partner thisPartner = partners.get(position);
        String name = thisPartner.getName();

        boolean returnValue = false;

        for (int i = 0; i < partners.size(); i++) {
            Partner compPartner = partners.get(i);
            if (name != null && name.equals(compPartner.getName()) && position != i) {
                returnValue = true;
                break;
            }
        }

        return returnValue;
    }


    /**
     * Appends rather than replaces, so adding the same list twice shows each partner twice.
     */
    public void addPartners(List<Partner> partners) {
        this.partners.addAll(partners);
        notifyDataSetChanged();
    }

    public void clearPartners() {
        this.partners.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return partners.size();
    }

    @Override
    public Object getItem(int position) {
        return partners.get(position);
    }

    /**
     * The position doubles as the id, so ids shift when the list is cleared or rebuilt.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        View v = convertView;
        // A recycled view still holds the previous partner's text and visibility, which the code
        // below overwrites.
        if (v == null) {
            v = inflater.inflate(R.layout.partnerpanel, null);
        }

        TextView txtName = (TextView) v.findViewById(R.id.partner_name);
        TextView txtEmail = (TextView) v.findViewById(R.id.partner_email);
        TextView txtId = (TextView) v.findViewById(R.id.partner_id);
        TextView txtCity = (TextView) v.findViewById(R.id.partner_city);
        TextView txtCountry = (TextView) v.findViewById(R.id.partner_country);
        TextView txtPhone = (TextView) v.findViewById(R.id.partner_phone);
        TextView txtFax = (TextView) v.findViewById(R.id.partner_fax);
        TextView txtListStatus = (TextView) v.findViewById(R.id.list_status);
        TextView txtListStatus2 = (TextView) v.findViewById(R.id.list_status2);
        TextView txtIdNo = (TextView) v.findViewById(R.id.text_id_no);
        LinearLayout layoutPhone = (LinearLayout) v.findViewById(R.id.layout_phone);
        LinearLayout layoutFax = (LinearLayout) v.findViewById(R.id.layout_fax);
        LinearLayout partnerPanel = (LinearLayout) v.findViewById(R.id.partner_panel);
        LinearLayout layoutIdNo = (LinearLayout) v.findViewById(R.id.layout_id_no);

        final Partner partner = partners.get(position);
        txtName.setText(partner.getName());


        // For email
        if (partner.getEmail() != null && !partner.getEmail().isEmpty()) {
            txtEmail.setText(partner.getEmail());
        } else {
            txtEmail.setText(com.rallalin.ireappro.R.string.text_partner_noemail);
        }

        txtId.setText(String.valueOf(partner.getId()));

        // Let's check for city and State
        if (partner.getState() != null && !partner.getState().isEmpty()) {
            if (partner.getCity() != null && !partner.getCity().isEmpty()){
                txtCity.setText(partner.getCity() + ", " + partner.getState());
            } else {
                txtCity.setText(partner.getState());
            }

        } else  {
            if (partner.getCity() != null && !partner.getCity().isEmpty()) {
                txtCity.setText(partner.getCity());
            } else {
                txtCity.setText("");
            }

        }
        txtCountry.setText(partner.getCountry());
        txtPhone.setText(partner.getPhone());
        txtFax.setText(partner.getFax());

        //phone
        if (partner.getPhone() != null && !partner.getPhone().isEmpty()) {
            layoutPhone.setVisibility(View.VISIBLE);
        } else {
            layoutPhone.setVisibility(View.GONE);
        }
        // fax
        if (partner.getFax() != null && !partner.getFax().isEmpty()) {
            layoutFax.setVisibility(View.VISIBLE);
        } else {
            layoutFax.setVisibility(View.GONE);
        }


        // The first badge appears when the id is nonzero, the second when the name is duplicated.
        // Both are hidden when showStatus is off.
        if (showStatus) {
            boolean hasDuplicate = hasDuplicateName(position);
            if (partner.getId() != 0) {
                txtListStatus.setVisibility(View.VISIBLE);
            } else {
                txtListStatus.setVisibility(View.GONE);
            }

            if (hasDuplicate) {
                txtListStatus2.setVisibility(View.VISIBLE);
            } else {
                txtListStatus2.setVisibility(View.GONE);
            }

        } else {
            txtListStatus.setVisibility(View.GONE);
            txtListStatus2.setVisibility(View.GONE);
        }

        // Row colours alternate by position: rows 0, 2, 4 get broken_white and odd rows get
        // alt_row.
        if (position % 2 != 0) {
            v.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            v.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }

        // add on click for getting the details
        partnerPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPartnerClick(partner);
            }
        });

        // A blank or whitespace-only ID number hides the section, and its text is set only when
        // the section is shown.
        if (partner.getIdno() != null && !partner.getIdno().trim().isEmpty()) {
            layoutIdNo.setVisibility(View.VISIBLE);
            txtIdNo.setText(partner.getIdno());
        } else {
            layoutIdNo.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Stores the caller's list itself, so later addPartners or clearPartners calls change that
     * list too. Observers are not notified here.
     */
    public void setPartners(List<Partner> partners) {
        this.partners = partners;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }
}
