/*
 * Binds a list of stores to rows that show the id, name and city plus one of three panels: the
 * first device's mobile id, else the first token's code, else a link to generate a token. A click
 * on the generate link is passed to a TokenRequestListener, so the adapter makes no request
 * itself. The share button sends the first token's code through the system chooser. Rows alternate
 * between two background colors by position.
 */
package com.rallalin.ireappro.store;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.Store;

import java.util.List;

import app.ui.AppDatabase;

public class StoreListAdapter extends BaseAdapter {

    /**
     * The list is kept by reference and read on every call, so the caller must notify the adapter
     * after changing it.
     */
    private final List<Store> stores;
    private LayoutInflater inflater;
    private iReapApplication app;
    private Context context;
    private AppDatabase locator;
    private TokenRequestListener listener;

    /**
     * Implemented by the host to create a token for a store that has neither a device nor a token.
     */
    public interface TokenRequestListener {
        void onGenerateToken(Store store);
    }

    public StoreListAdapter(Context context, iReapApplication app, List<Store> stores,
                            TokenRequestListener listener) {
        this.stores = stores;
        inflater = LayoutInflater.from(context);
        this.app = app;
        this.context = context;
        locator = AppDatabase.getInstance(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return stores.size();
    }

    @Override
    public Object getItem(int position) {
        return stores.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, not the store's id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; every label, visibility and listener below is set on each
        // bind, so no state from an earlier store remains.
        if (convertView == null)
            convertView = inflater.inflate(R.layout.storepanel, null);
        final Store store = stores.get(position);
        TextView idTv = (TextView) (convertView.findViewById(R.id.store_id));
        TextView nameTv = (TextView) (convertView.findViewById(R.id.store_name));
        TextView cityTv = (TextView) (convertView.findViewById(R.id.store_city));
        LinearLayout deviceLayout = (LinearLayout) (convertView.findViewById(R.id.device_layout));
        TextView deviceTv = (TextView)(convertView.findViewById(R.id.store_device_mobileid));
        LinearLayout tokenLayout = (LinearLayout) (convertView.findViewById(R.id.token_layout));
        TextView tokenTv = (TextView)(convertView.findViewById(R.id.store_token));
        LinearLayout generateLayout = (LinearLayout) (convertView.findViewById(R.id.generate_layout));
        TextView generateTokenTv = (TextView)(convertView.findViewById(R.id.button_token));
        ImageView shareView = (ImageView) (convertView.findViewById(R.id.button_share));

        nameTv.setText(store.getName());
        cityTv.setText(store.getCity());
        idTv.setText(String.valueOf(store.getId()));
        // A device takes precedence over a token: a store with both shows only its first device's
        // mobile id.
        if (store.getDevices() != null && store.getDevices().size() > 0) {
            deviceTv.setText(store.getDevices().get(0).getMobileId());
            deviceLayout.setVisibility(View.VISIBLE);
            generateLayout.setVisibility(View.GONE);
            tokenLayout.setVisibility(View.GONE);
        }
        else if (store.getTokenList() != null && store.getTokenList().size() > 0) {
            tokenTv.setText(store.getTokenList().get(0).getCode());
            tokenLayout.setVisibility(View.VISIBLE);
            deviceLayout.setVisibility(View.GONE);
            generateLayout.setVisibility(View.GONE);
        }
        else {
            deviceLayout.setVisibility(View.GONE);
            tokenLayout.setVisibility(View.GONE);
            generateLayout.setVisibility(View.VISIBLE);
        }

        // Listeners are replaced on every bind and capture this row's final store, so a recycled
        // row acts on the store it now shows.
        generateTokenTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onGenerateToken(store);
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                // Reads the first token, so the store must have at least one token when the share
                // button is clicked.
                String text = store.getTokenList().get(0).getCode();
                i.putExtra(Intent.EXTRA_TEXT, text);
                context.startActivity(Intent.createChooser(i, "Share Store Token via "));
            }
        });


        // Odd positions use alt_row and even ones broken_white; position 3 gets alt_row and
        // position 4 gets broken_white.
        if (position % 2 != 0)
            convertView.setBackgroundColor(context.getResources().getColor(R.color.alt_row));
        else
            convertView.setBackgroundColor(context.getResources().getColor(R.color.broken_white));

        return convertView;
    }

}
