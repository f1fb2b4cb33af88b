package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallalin.ireappro.R;

/**
 * Shows a message given as text, with one button that closes it.
 */
public class WhatsNewDialog extends Dialog {

	public WhatsNewDialog(Context context, String message) {
		super(context);
		setContentView(R.layout.msgdialog);
		((TextView) findViewById(R.id.text_message)).setText(message);
		((Button) findViewById(R.id.btndismiss)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
