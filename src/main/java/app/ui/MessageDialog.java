/*
 * Shows a simple dialog whose title and message come from string resource IDs, with one button
 * that dismisses it.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallalin.ireappro.R;

public class MessageDialog extends Dialog {

	public MessageDialog(Context context, int title, int message) {
		super(context);

		setContentView(R.layout.msgdialog);
		
		setTitle(title);
		TextView this_message = (TextView)findViewById(R.id.text_message);
		// setText with an int takes a resource ID, not a number to print.
		this_message.setText(message);

		Button btndismiss = (Button)findViewById(R.id.btndismiss);
		btndismiss.setOnClickListener( new View.OnClickListener() {

			public void onClick(View v) {
					dismiss();
			}

		});
	}
}
