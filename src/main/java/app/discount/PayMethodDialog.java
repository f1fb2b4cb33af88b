package app.discount;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.AppDatabase;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.PayMethod;

import java.util.List;

/**
 * Dialog that lists payment methods and reports the tapped one. Both constructors delegate to
 * setup, which sets the title (the return title or the normal payment title), fills the list
 * through PayMethodAdapter, and wires the item click. A click reads the row's displayed name,
 * looks the method up by that name in AppDatabase, closes the dialog, and passes the result to
 * PayMethodListener only when one was found.
 */
public class PayMethodDialog extends Dialog {
	private ListView list;
	private iReapApplication app;
	private AppDatabase dataManager;

	/**
	 * Payment variant: calls setup with isReturn=false, so the normal payment title is used.
	 */
	public PayMethodDialog(Context context, iReapApplication app, PayMethodListener listener, List<PayMethod> paySales) {
		super(context);
		setup(context, app, listener,  paySales, false);
		

	}

    /**
     * Shared setup for both constructors; the content view must be set before findViewById can
     * find the list and empty view.
     */
    private void setup (Context context, iReapApplication apps,final PayMethodListener listener, List<PayMethod> paySales, boolean isReturn) {
        this.app = apps;
        this.setContentView(R.layout.paymethoddialog);
        if (isReturn == true) {
            this.setTitle(context.getResources().getString(R.string.title_dialog_pay_return));
        } else {
            this.setTitle(context.getResources().getString(R.string.title_activity_payment));
        }
        dataManager = AppDatabase.getInstance(context);
        list = (ListView) this.findViewById(android.R.id.list);
        TextView emptyView = (TextView) this.findViewById(R.id.empty);
        emptyView.setText(R.string.text_nodata);
        // A null or empty list gets no adapter, so the empty view with "no data" text is shown
        // instead.
        if (paySales != null && !paySales.isEmpty()) {
            PayMethodAdapter adapter = new PayMethodAdapter(context, this.app, paySales);
            list.setAdapter(adapter);
        } else {
            list.setAdapter(null);
        }
        list.setItemsCanFocus(false);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setEmptyView(emptyView);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int arg2,
                                    long arg3) {
                // The method is found again by the row's displayed name, not by position, so it
                // comes from the database rather than from paySales.
                TextView codeField = (TextView) view
                        .findViewById(R.id.list_itemcode);
                PayMethod payMethod =  dataManager.payMethodDao.findByName(codeField.getText().toString());

                // The dialog closes before the null check, so a name with no database match closes
                // it without calling the listener.
                PayMethodDialog.this.dismiss();
                if (payMethod != null) {
                    listener.onPayMethodSelected(payMethod);
                }
            }
        });

    }

    /**
     * isReturn=true switches the title to the return payment title; the list behaves the same
     * either way.
     */
    public PayMethodDialog(Context context, iReapApplication app, PayMethodListener listener, List<PayMethod> paySales, boolean isReturn) {
        super(context);
        setup (context,  app, listener, paySales, isReturn);


    }
	
	

}
