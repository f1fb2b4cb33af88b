/*
 * Shows a titled, non-cancelable list of text lines, each followed by a thin divider, closed only
 * through its dismiss button.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.ireappro.R;

import java.util.List;

public class InfoListDialog extends Dialog implements View.OnClickListener {
	private Context context;

	public InfoListDialog(Context context, String title, List<String> result) {
		super(context);
		this.context = context;
		setContentView(R.layout.infolist);
		setTitle(title);
		// Not cancelable, so a back press or an outside touch does not close it; the dismiss
		// button is the way out.
		setCancelable(false);
		
		Button btnclose = (Button) findViewById(R.id.button_dismiss);
		btnclose.setOnClickListener(this);
		LinearLayout layout = (LinearLayout) findViewById(R.id.infolayout);
		
		// Every entry, the last included, gets a full-width 1-pixel divider below it; an empty
		// list shows only the button.
		for(String entry : result) {
			TextView text = new TextView(context);
			text.setText(entry);
			layout.addView(text);
			
			LinearLayout borderline = new LinearLayout(context);
			LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
			borderline.setLayoutParams(lparam);
			borderline.setBackgroundResource(R.color.blue_dark);
			
			layout.addView(borderline);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_dismiss:
			dismiss();
			break;
		default:
			break;
		}
	}

}
