package com.rallalin.ireappro.transfer.transfer_out;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.iReapApplication;
import com.rallalin.ireappro.model.TransferOut;

import app.print.ReceiptPrinter2;
import app.transfer.ui2.TransferOutDetailsFragment;

/**
 * Shows the transfer out that TransferOutActivity placed in the application, and shares it as
 * plain text.
 */
public class TransferOutDetailsViewActivity extends Activity {

	private iReapApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_content_frame);
		app = (iReapApplication) getApplication();

		if (savedInstanceState == null) {
			Fragment fragment = new TransferOutDetailsFragment();
			getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.transfer_out_details_view, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_share) {
			TransferOut thisTransfer = app.getTransferOut();

			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Transfer Out " + thisTransfer.getDocNum());
			sendIntent.putExtra(Intent.EXTRA_TEXT, new ReceiptPrinter2(thisTransfer, app).transferOutPlainText());
			startActivity(Intent.createChooser(sendIntent, "Share Receipt via "));
		}
		return super.onOptionsItemSelected(item);
	}
}
