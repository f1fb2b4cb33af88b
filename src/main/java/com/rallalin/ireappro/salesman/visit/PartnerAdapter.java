/*
 * Shows a list of partners in a RecyclerView, one card per Partner, and reports the tapped partner
 * through OnPartnerClickListener. onCreateViewHolder inflates the item layout, and
 * PartnerViewHolder looks up its views once. onBindViewHolder then fills those views from
 * partners.get(position) and hides the phone, fax and ID rows when their values are null or empty.
 * The list passed to the constructor is read on every bind and count, so changes to it must be
 * followed by a notify call on the adapter.
 */
package com.rallalin.ireappro.salesman.visit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.Partner;

import java.util.List;

public class PartnerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Called with the bound Partner when its panel is tapped; a null listener makes any tap throw.
     */
    private OnPartnerClickListener listener;
    /**
     * Used here to read the row background colors.
     */
    private Context context;
    private LayoutInflater inflater;
    private List<Partner> partners;

    /**
     * The arguments are stored as given; partners is kept by reference, not copied.
     */
    public PartnerAdapter(Context context, List<Partner> partners, OnPartnerClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.partners = partners;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        PartnerViewHolder partnerViewHolder = (PartnerViewHolder) holder;
        final Partner partner = partners.get(position);
        partnerViewHolder.nameText.setText(partner.getName());
        // A null or empty email shows the text_partner_noemail string instead of a blank.
        if (partner.getEmail() != null && !partner.getEmail().isEmpty()) {
            partnerViewHolder.emailText.setText(partner.getEmail());
        } else {
            partnerViewHolder.emailText.setText(R.string.text_partner_noemail);
        }
        // Builds the location line from city and state. When both are present the text is "City,
        // State", and when only one is present it is that value alone. When neither is present the
        // text is cleared, so a reused holder does not keep an old location.
        if (partner.getState() != null && !partner.getState().isEmpty()) {
            if (partner.getCity() != null && !partner.getCity().isEmpty()) {
                partnerViewHolder.cityText.setText(partner.getCity() + ", " + partner.getState());
            } else {
                partnerViewHolder.cityText.setText(partner.getState());
            }
        } else if (partner.getCity() != null && !partner.getCity().isEmpty()) {
            partnerViewHolder.cityText.setText(partner.getCity());
        } else {
            partnerViewHolder.cityText.setText("");
        }
        // Phone and fax text are set even when empty; the visibility checks below decide whether
        // their rows are shown.
        partnerViewHolder.countryText.setText(partner.getCountry());
        partnerViewHolder.phoneText.setText(partner.getPhone());
        partnerViewHolder.faxText.setText(partner.getFax());
        if (partner.getPhone() != null && !partner.getPhone().isEmpty()) {
            partnerViewHolder.phoneLayout.setVisibility(View.VISIBLE);
        } else {
            partnerViewHolder.phoneLayout.setVisibility(View.GONE);
        }
        if (partner.getFax() != null && !partner.getFax().isEmpty()) {
            partnerViewHolder.faxLayout.setVisibility(View.VISIBLE);
        } else {
            partnerViewHolder.faxLayout.setVisibility(View.GONE);
        }
        // Odd positions get alt_row and even ones broken_white, so rows alternate. Both branches
        // set a color, so a reused holder never keeps the wrong shade.
        if (position % 2 != 0) {
            partnerViewHolder.panelLayout.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        } else {
            partnerViewHolder.panelLayout.setBackgroundColor(context.getResources().getColor(R.color.broken_white));
        }
        // A new listener is set on every bind and captures this position's partner, so a reused
        // holder reports the partner it now shows.
        partnerViewHolder.panelLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onPartnerClick(partner);
            }
        });
        // Unlike the other fields, the ID is trimmed before the empty check, so an ID of only
        // spaces hides the row.
        if(partner.getIdno() != null && !partner.getIdno().trim().isEmpty()) {
        	partnerViewHolder.idNoLayout.setVisibility(View.VISIBLE);
        	partnerViewHolder.idNoText.setText(partner.getIdno());
        }
        else {
        	partnerViewHolder.idNoLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // infalte the item Layout
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.choose_partner_visit_adapter, viewGroup, false);
        PartnerViewHolder vh = new PartnerViewHolder(v); // pass the view to View Holder
        return vh;
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

    /**
     * Returning the position makes each row its own view type, so a holder is only reused for the
     * same position; onCreateViewHolder does not read viewType.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    /**
     * Holds the item's views, found once by id, so onBindViewHolder does not search the layout on
     * each bind.
     */
    public static class PartnerViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView emailText;
        TextView cityText;
        TextView countryText;
        TextView phoneText;
        TextView faxText;
        TextView idNoText;
        LinearLayout phoneLayout;
        LinearLayout faxLayout;
        LinearLayout panelLayout;
        LinearLayout idNoLayout;

        public PartnerViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.partner_name);
            emailText = (TextView) itemView.findViewById(R.id.partner_email);
            cityText = (TextView) itemView.findViewById(R.id.partner_city);
            countryText = (TextView) itemView.findViewById(R.id.partner_country);
            phoneText = (TextView) itemView.findViewById(R.id.partner_phone);
            faxText = (TextView) itemView.findViewById(R.id.partner_fax);
            idNoText = (TextView) itemView.findViewById(R.id.text_id_no);
            phoneLayout = (LinearLayout) itemView.findViewById(R.id.layout_phone);
            faxLayout = (LinearLayout) itemView.findViewById(R.id.layout_fax);
            panelLayout = (LinearLayout) itemView.findViewById(R.id.partner_panel);
            idNoLayout = (LinearLayout) itemView.findViewById(R.id.layout_id_no);
        }
    }

    public interface OnPartnerClickListener {
        void onPartnerClick(Partner partner);
    }
}
