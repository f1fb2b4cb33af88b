/*
 * Shows a list of quantity-discount lines in a popup beside an anchor view. The constructor
 * inflates the tooltip layout once; showAt attaches a fresh DiscountLineAdapter, configures the
 * popup, measures its content and shows it, and the handler dismisses it on message 100.
 */
package app.ui.discount;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.DiscountByQtyLine;

import java.util.ArrayList;
import java.util.List;

public class DiscountTooltip {
	
	private PopupWindow popup;
	private View tooltipView;
	private Context context;
	private LayoutInflater inflater;
	private iReapApplication app;
	private ListView listView;
	private List<DiscountByQtyLine> discounts = new ArrayList<DiscountByQtyLine>();
	
	public DiscountTooltip(Context context, iReapApplication app, List<DiscountByQtyLine> discounts) {
		this.context = context;
		this.popup = new PopupWindow(context);
		this.app = app;
		this.discounts = discounts;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.tooltipView = inflater.inflate(R.layout.tooltip_layout, null);
	}
	
	public void showAt(View anchor) {
		this.listView = (ListView)this.tooltipView.findViewById(R.id.listView);
		// A new adapter is built on each call and wraps the same discounts list passed to the
		// constructor.
		DiscountLineAdapter adapter = new DiscountLineAdapter(context, this.app, this.discounts);
		this.listView.setAdapter(adapter);
		this.popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		this.popup.setOutsideTouchable(true);
		this.popup.setTouchable(true);
		this.popup.setFocusable(true);
		this.popup.setBackgroundDrawable(new BitmapDrawable());
		this.popup.setContentView(this.tooltipView);
		
		int[] location = new int[2];
		
		anchor.getLocationOnScreen(location);
		
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());	
		
		// The content is measured before showing so that its width is known for placement.
		this.tooltipView.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		int rootHeight = this.tooltipView.getMeasuredHeight();
		int rootWidth = this.tooltipView.getMeasuredWidth();
		
		// xPos puts the popup's right edge at the anchor's horizontal center: an anchor at x 400,
		// 100 wide, with content 300 wide, gives 450 - 300 = 150.
		int xPos = anchorRect.centerX() - rootWidth;
		int yPos = anchorRect.height() / 2;
		
		// the vertical position is a fixed offset
		this.popup.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, 200);
	}
	
	// message 100 dismisses the tooltip
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		
		@Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
            	// Dismissing only while showing makes a repeated message 100 harmless.
            	if (popup != null && popup.isShowing()) {
            		popup.dismiss();
            	}
            }
        }
    };
    
    /**
     * True only while the popup exists and is on screen.
     */
    public boolean isShowing() {
		return popup != null && popup.isShowing();
	}
}
