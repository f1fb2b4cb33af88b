/*
 * Abstract base activity that shows the subclass's layout, owns one spinner progress dialog and
 * offers alert helpers. onCreate sets the content view from getLayoutResId and then creates the
 * dialog, so showProgress and dismissProgress do nothing before onCreate has run. The error
 * helpers map an ErrorInfo code to one of several string resources and show it through the plain
 * or the themed alert.
 */
package app.rest;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.rallalin.ireappro.R;
import com.rallalin.ireappro.model.ErrorInfo;

public abstract class BaseActivity extends Activity {

	private ProgressDialog progressDialog;

	/**
	 * Resource id that onCreate hands to setContentView, so subclasses must return a valid layout.
	 */
	abstract protected int getLayoutResId();
	
	public void dismissProgress() {
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public void createProgress() {
		// The dialog cannot be cancelled, so only dismissProgress or onPause closes it.
		progressDialog = new ProgressDialog(this, R.style.AppBaseAlertDialogTheme);
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Waiting ...");
		progressDialog.setCancelable(false);
	}
	
	public void showProgress() {
		// The null check covers calls made before onCreate has created the dialog.
		if(progressDialog != null && !progressDialog.isShowing()) {
			progressDialog.show();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayoutResId());
		createProgress();
	}
	
	@Override
	protected void onPause() {
		// A spinner still showing at pause is closed here, so a caller that wants it after
		// resuming must call showProgress again.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onPause();
	}
	
	public void showAlert (String tag, String msg) {
		// A single neutral OK button with a null listener just closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showThemedAlert (String tag, String msg, int themeResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, themeResId);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showTitledAlert (String tag, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setNeutralButton(R.string.ok, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	public void showErrorAlert(String tag, ErrorInfo errInfo) {
		// Checks run in order and the first match wins: 0 gives the network message, 400 bad
		// request, 426 update required, 422 only together with exception message "5002" gives the
		// subscription message, and any other code, 422 with another message included, falls to
		// the generic server message.
		if(errInfo.getCode() == 0) {
			//means network error
			this.showAlert(tag, getString(R.string.error_network));
		}
		else if(errInfo.getCode() == 400) {
			this.showAlert(tag, getString(R.string.error_badrequest)); 
		}
		else if(errInfo.getCode() == 426) { //application update required
			this.showAlert(tag, getString(R.string.error_update_required));
		}
		else if(errInfo.getCode() == 422 && "5002".equals(errInfo.getExceptionMessage())) { //422=subscription expired, 5002=subscription expired
			this.showAlert(tag, getString(R.string.error_subscription_expired));
		}
		else  {
			this.showAlert(tag, getString(R.string.error_server));
		}
	}
	
	public void showThemedErrorAlert(String tag, ErrorInfo errInfo, int themeResId) {
		// Same code mapping as showErrorAlert, shown through showThemedAlert with the given theme.
		if(errInfo.getCode() == 0) {
			//means network error
			this.showThemedAlert(tag, getString(R.string.error_network), themeResId);
		}
		else if(errInfo.getCode() == 400) {
			this.showThemedAlert(tag, getString(R.string.error_badrequest), themeResId); 
		}
		else if(errInfo.getCode() == 426) { //application update required
			this.showThemedAlert(tag, getString(R.string.error_update_required), themeResId);
		}
		else if(errInfo.getCode() == 422 && "5002".equals(errInfo.getExceptionMessage())) { //422=subscription expired, 5002=subscription expired
			this.showThemedAlert(tag, getString(R.string.error_subscription_expired), themeResId);
		}
		else  {
			this.showThemedAlert(tag, getString(R.string.error_server), themeResId);
		}
	}
	
	
}
