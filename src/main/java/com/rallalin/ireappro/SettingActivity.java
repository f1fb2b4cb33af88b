/*
 * Builds the app's settings screen: an activity hosts a preference fragment loaded from XML. Each
 * preference gets a summary built from a string resource named "setting_summary_" plus its key,
 * usually followed by the stored value in parentheses. While the fragment is resumed, each
 * preference change is copied into the application object (and for some keys into the SalesFilter
 * singleton) and its summary is refreshed. The chosen printer model enables or disables the logo,
 * Bluetooth-name and LAN-address preferences by looking it up in three string-array resources. The
 * activity implements ActionListener so the fragment can ask it for Bluetooth-connect permission,
 * and a granted Bluetooth request recreates the screen.
 */
package com.rallalin.ireappro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.app.ActivityCompat;

import com.rallalin.ireappro.model.InAppPurchase;
import com.rallalin.ireappro.view.BluetoothDevPreference;
import com.rallalin.ireappro.view.InformationDialogPreference;
import com.rallalin.ireappro.view.PrinterModelPreference;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.Arrays;

import app.subscription.SubscriptionExpiryChecker;
import app.ui.ActionListener;
import app.ui.AppDatabase;
import app.ui.SalesFilter;
import files.FileChooser;
import androidx.core.content.ContextCompat;

/**
 * Hosts SettingsFragment, runs a subscription expiry check shortly after creation, offers a menu
 * action that clears the stored logo path, and handles runtime permission requests for Bluetooth
 * connect and storage or media access.
 */
public class SettingActivity extends Activity implements ActionListener {

	private final String tag =getClass().getName();

	/**
	 * Request codes passed to ActivityCompat.requestPermissions; onRequestPermissionsResult acts
	 * only on code 1, and every other code, including 2, goes to the superclass.
	 */
	private static int bluetoothRequestCode = 1;
	private static int storageRequestCode = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		app = (iReapApplication) getApplication();
		// After a recreate the FragmentManager restores the fragment that is already there, so it
		// is added only on a fresh start; adding it again would stack a second copy in the
		// container.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new SettingsFragment()).commit();
		}

		// The latest purchase record is dereferenced directly, so the database must hold at least
		// one row when this screen opens.
		InAppPurchase inAppPurchase = AppDatabase.getInstance(this).srDao.findLatest();
		// A Handler built with no arguments uses the current thread's Looper, which is the main
		// thread in onCreate, so the checker runs on the UI thread about 100 ms after creation
		// with the stored active-until value.
		new Handler().postDelayed(new SubscriptionExpiryChecker(inAppPurchase.getActiveUntil(), this), 100L);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.setting, menu);
		// Returning true is what makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		if(id == R.id.action_clear_logo){
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			// Removing the key, rather than storing an empty string, lets each later read of
			// "pathLogo" fall back to its default.
			editor.remove("pathLogo");
			// apply() updates the in-memory preferences at once and writes to disk in the
			// background, so the recreated fragment already sees the key removed.
			editor.apply();
			try{
			// Recreating rebuilds the fragment, so the logo preference summary goes back to its
			// default text.
			SettingActivity.this.recreate();}
			catch(Exception e){e.printStackTrace();}
		}
		
		// Every item, the clear-logo action included, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private iReapApplication app = null;
	
	/**
	 * Loads the preference XML, fills the summaries, reacts to preference changes, and runs the
	 * logo picking flow: permission check, file chooser, then validation and storage of the chosen
	 * path.
	 */
	public static class SettingsFragment extends PreferenceFragment
			implements SharedPreferences.OnSharedPreferenceChangeListener, FileChooser.Listener{
		/**
		 * Set in onCreate; it receives every value copied out by onSharedPreferenceChanged and
		 * supplies the default logo summary text.
		 */
		iReapApplication app = null;
		/**
		 * Set in onAttach and cleared in onDetach, so it is null whenever the fragment is
		 * detached; callers check for null before using it.
		 */
		private ActionListener listener;

		/**
		 * Shadows the activity's static field of the same name inside this class. Requests made
		 * with it go through getActivity(), so their results arrive at
		 * SettingActivity.onRequestPermissionsResult, which passes them to the superclass.
		 */
		private final int storageRequestCode = 6000;

		/**
		 * Filled again from resources on every printer-model check instead of being read once and
		 * cached.
		 */
		private String[] printerModelLogoList = null;
		private String[] cachedArray = null;
		private String[] bluetoothPrinterList = null;
		private String[] lanPrinterList = null;
		/**
		 * Looked up in onCreate before updateSummaries runs, because the printer-model branches
		 * enable and disable them and need them to be non-null.
		 */
		Preference pathLogoPref;
		Preference bluetoothNamePref;
		Preference printerAddressPref;

		/**
		 * Shows a dialog with a title, a message and one OK button; the null listener makes OK
		 * only dismiss it.
		 */
		private void showAlert(String msgTag,String title,
				String msg) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(
					getActivity());
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setNeutralButton(R.string.ok, null);
			
			StringBuilder sb = new StringBuilder();
			sb.append("Showing alert dialog: ");
			sb.append(msg);
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		
		/**
		 * The fragment passes itself as the listener, so the path the user picks comes back
		 * through onFileSelected.
		 */
		private void openFileChooser(){
			FileChooser fc = new FileChooser(getActivity(), "FileOpen",
					SettingsFragment.this);
			fc.startPath = "";
			fc.show();
		}

		/**
		 * Used below API 33. If READ_EXTERNAL_STORAGE is already granted, the chooser opens at
		 * once. If it is not, the request is made directly when the platform says a rationale
		 * should be shown; otherwise this app's own rationale dialog is shown first and the
		 * request is made only when the user presses OK.
		 */
		private void openFileWithStorageCheck(){		
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				final String[] permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						getActivity(),
						Manifest.permission.READ_EXTERNAL_STORAGE)) {
					showPermissionRationale(
							getString(R.string.text_request_access_storage),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat
											.requestPermissions(
													getActivity(),
													permissions,
													storageRequestCode);
								}
							});
				} else {
					ActivityCompat.requestPermissions(getActivity(),
							permissions, storageRequestCode);
				}
			} else {
				openFileChooser();
			}
		}

		/**
		 * The API 33+ counterpart of openFileWithStorageCheck. It checks READ_MEDIA_IMAGES and
		 * follows the same branches and request code.
		 */
		private void openFileWithMediaCheck() {
			if (ContextCompat.checkSelfPermission(getActivity(),
					Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
				final String[] permissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
				if (!ActivityCompat.shouldShowRequestPermissionRationale(
						getActivity(),
						Manifest.permission.READ_MEDIA_IMAGES)) {
					showPermissionRationale(
							getString(R.string.text_request_access_storage),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat
											.requestPermissions(
													getActivity(),
													permissions,
													storageRequestCode);
								}
							});
				} else {
					ActivityCompat.requestPermissions(getActivity(),
							permissions, storageRequestCode);
				}
			} else {
				openFileChooser();
			}
		}

		
		/**
		 * Walks the tree depth first: the screen and any categories are PreferenceGroups and are
		 * recursed into, and each leaf gets updateSummary. For example, screen, then category,
		 * then a ListPreference ends in one updateSummary call for the list.
		 */
		private void updateSummaries(Preference pref) {
			if (pref instanceof PreferenceGroup) {
				PreferenceGroup group = (PreferenceGroup) pref;
				for (int i = 0; i < group.getPreferenceCount(); ++i)
					updateSummaries(group.getPreference(i));
			} else {
				updateSummary(pref);
			}
		}
		/**
		 * The Cancel button has a null listener, so cancelling only dismisses the dialog and makes
		 * no permission request.
		 */
		private void showPermissionRationale(String message,
				DialogInterface.OnClickListener onClickListener) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
					.setMessage(message).setPositiveButton(R.string.ok, onClickListener)
					.setNegativeButton(R.string.cancel, null).create().show();
		}
		/**
		 * Finds the base summary by resource name, for example key "currency" looks up string
		 * "setting_summary_currency". getIdentifier returns 0 when no such string exists, and then
		 * the preference keeps the summary from its XML. The type checks that follow are separate
		 * ifs, not else-ifs, so a preference can pass through more than one of them, and the
		 * pathLogo check runs last.
		 */
		private void updateSummary(Preference pref) {
			String packageName =  getActivity().getPackageName(); 
			String summaryKey = "setting_summary_" + pref.getKey();
			int stringIdentifier = getResources().getIdentifier(summaryKey,
					"string", packageName);
			if (stringIdentifier == 0) {
				Log.e(getClass().getName(),
						"String identifier not found: " + summaryKey);
				return;
			}
			String summary = getString(stringIdentifier);

			
			// A list shows "base summary (selected value)". For the printerModel key it also gates
			// the three dependent preferences: each is enabled only if the selected value appears
			// in its array, so a null value, with nothing chosen yet, disables all three.
			if (pref instanceof ListPreference) {
				ListPreference listPref = (ListPreference) pref;
				pref.setSummary(summary + " ("
						+ listPref.getValue() + ")");	
				if(pref.getKey().equals("printerModel")){
					printerModelLogoList = getResources().getStringArray(R.array.PrinterModelLogo);
					if(Arrays.asList(printerModelLogoList).contains(listPref.getValue())){
						pathLogoPref.setEnabled(true);
						}else{
						pathLogoPref.setEnabled(false);
						}
					bluetoothPrinterList = getResources().getStringArray(R.array.PrinterWithBluetooth);
					if(Arrays.asList(bluetoothPrinterList).contains(listPref.getValue())){
						bluetoothNamePref.setEnabled(true);
						}else{
						bluetoothNamePref.setEnabled(false);
						}
					lanPrinterList = getResources().getStringArray(R.array.PrinterWithLAN);
					if(Arrays.asList(lanPrinterList).contains(listPref.getValue())){
						printerAddressPref.setEnabled(true);
						}else{
						printerAddressPref.setEnabled(false);
						}
					}
				}
			// Titles containing "assword" are skipped so their stored text never appears as a
			// summary. An empty value shows only the base summary.
			if (pref instanceof EditTextPreference) {
				EditTextPreference textPref = (EditTextPreference) pref;
				
				if(!pref.getTitle().toString().contains("assword"))
				{
					if(textPref.getText().isEmpty()){
						pref.setSummary(summary);
					}else{
						// For these store and receipt text keys the summary is the entered text
						// alone. Any other text preference shows "base summary (text)".
						if ("storeTax".equals(pref.getKey())
								|| "receiptTitle".equals(pref.getKey())
								|| "billTitle".equals(pref.getKey())
								|| "receiptFooter".equals(pref.getKey())
								|| "storeName".equals(pref.getKey())
								|| "storeStreet".equals(pref.getKey())
								|| "storeCity".equals(pref.getKey())
								|| "storeState".equals(pref.getKey())
								|| "storeCountry".equals(pref.getKey())
								|| "storePhone".equals(pref.getKey())) {
							pref.setSummary(textPref.getText());

						} else {
							pref.setSummary(summary + " (" + textPref.getText() + ")");
						}
					}
				}
			}
			if (pref instanceof MultiSelectListPreference) {
				EditTextPreference textPref = (EditTextPreference) pref;
				pref.setSummary(summary + " ("
						+ textPref.getText() + ")");	
				}

			// The Bluetooth preference shows both stored name and address, for example "base
			// (MyPrinter 00:11:22:33:44:55)"; the defaults are used when the keys were never
			// written.
			if (pref instanceof BluetoothDevPreference) {
				SharedPreferences sp = getPreferenceScreen()
						.getSharedPreferences();
				String btName = sp.getString("printerBTName", "T9 BT Printer");
				String btAddr = sp.getString("printerBTAddress", "");
				StringBuilder sb = new StringBuilder();
				sb.append("BTNAME=");
				sb.append(btName);
				sb.append("BTADDR=");
				sb.append(btAddr);
				pref.setSummary(summary + " (" + btName + " " + btAddr + ")");
			}
			// The custom printer-model preference reads the stored model, "NONE" if unset, and
			// applies the same three-array enable rules as the ListPreference branch.
			if (pref instanceof PrinterModelPreference) {
				SharedPreferences sp = getPreferenceScreen()
						.getSharedPreferences();
				String prnModel = sp.getString("printerModel", "NONE");
				StringBuilder sb = new StringBuilder();
				sb.append("Printer Model=");
				sb.append(prnModel);
				pref.setSummary(summary + " (" + prnModel + ")");
				printerModelLogoList = getResources().getStringArray(R.array.PrinterModelLogo);
				if(Arrays.asList(printerModelLogoList).contains(prnModel)){
					pathLogoPref.setEnabled(true);
					}else{
					pathLogoPref.setEnabled(false);
					}
				bluetoothPrinterList = getResources().getStringArray(R.array.PrinterWithBluetooth);
				if(Arrays.asList(bluetoothPrinterList).contains(prnModel)){
					bluetoothNamePref.setEnabled(true);
					}else{
					bluetoothNamePref.setEnabled(false);
					}
				lanPrinterList = getResources().getStringArray(R.array.PrinterWithLAN);
				if(Arrays.asList(lanPrinterList).contains(prnModel)){
					printerAddressPref.setEnabled(true);
					}else{
					printerAddressPref.setEnabled(false);
					}
				}
			// This check runs for any preference type with this key after the branches above, so
			// for "pathLogo" it decides the final summary: the stored path, or the default prompt
			// text when the path is empty or missing.
			if(pref.getKey().equals("pathLogo")){
				SharedPreferences sp = getPreferenceManager().getSharedPreferences();
				String path = sp.getString("pathLogo", "");		
				if(path == null || path.isEmpty()){
					pref.setSummary(app.getResources().getString(R.string.setting_summary_pathLogo));
					}else{
					pref.setSummary(path);
					}
				}			

			// Information dialogs show the stored string for a few known keys, with "0" if unset.
			// Any other key of this type shows only the base summary.
			if (pref instanceof InformationDialogPreference) {
				if ("amountDecimalPoint".equals(pref.getKey())) {
					
					pref.setSummary(summary + " (" + getPreferenceScreen()
							.getSharedPreferences().getString("amountDecimalPoint", "0") + ")");
				} else if ("quantityDecimalPoint".equals(pref.getKey())) {
					
					pref.setSummary(summary + " (" + getPreferenceScreen()
							.getSharedPreferences().getString("quantityDecimalPoint", "0") + ")");
				} else if ("currency".equals(pref.getKey())) {
					pref.setSummary(summary + " (" + getPreferenceScreen()
							.getSharedPreferences().getString("currency", "0") + ")");
				} else if ("costingMethod".equals(pref.getKey())) {
					pref.setSummary(summary + " ("
							+ getPreferenceScreen().getSharedPreferences()
									.getString("costingMethod", "0") + ")");
				
				} else if ("negativeStock".equals(pref.getKey())) {
					pref.setSummary(summary + " (" + getPreferenceScreen()
							.getSharedPreferences().getString("negativeStock", "0") + ")");
				} else if ("numOfTeam".equals(pref.getKey())) {
					pref.setSummary(summary + " (" + getPreferenceScreen()
							.getSharedPreferences().getString("numOfTeam", "0") + ")");
				} else {
					pref.setSummary(summary);	
				}
			}
		}
		
		/**
		 * Called by FileChooser with the picked path. A blank path only resets the summary. A path
		 * that does not point to an existing regular file also only resets it, and nothing is
		 * stored in either case.
		 */
		@Override
		public void onFileSelected(String chosenDir) {

			StringBuilder sb = new StringBuilder();
			sb.append("chosenDir: ");
			sb.append(chosenDir);
			Preference logoPref = findPreference("pathLogo");
			if(chosenDir == null || chosenDir.trim().isEmpty()){
				logoPref.setSummary(getResources().getString(R.string.setting_summary_pathLogo));
				}else{
				File logoFile = new File(chosenDir);
				if(logoFile.exists() && logoFile.isFile()){
					// The suffix test is case-sensitive: only ".jpg", ".JPG" and ".JPEG" pass, so
					// for example "logo.jpeg" or "logo.png" gets the format alert and the default
					// summary.
					if (chosenDir.endsWith(".jpg") || chosenDir.endsWith(".JPG") || chosenDir.endsWith(".JPEG")) {
						logoPref.setSummary(chosenDir);
						SharedPreferences sp = PreferenceManager
								.getDefaultSharedPreferences(getActivity());
						SharedPreferences.Editor spEdit = sp.edit();
						// The path is saved before the image is decoded, so a logo wider than 360
						// pixels stays stored and the alert below only warns. If decoding fails,
						// decodeStream returns null, and the exception from getWidth is caught and
						// logged.
						spEdit.putString("pathLogo", chosenDir).commit();
						spEdit.apply();
							try(FileInputStream logoStream = new FileInputStream(chosenDir)){
								Bitmap testBmp = BitmapFactory.decodeStream(logoStream, null, null);
								int imageWidth = testBmp.getWidth();
								if (imageWidth > 360 ) {
									showAlert("SettingActivity",getResources().getString(R.string.setting_title_dialog_pathLogo),getResources().getString(R.string.setting_message_dialog_sizeLogo));
									}
								} catch (Exception e) {
								Log.e("SettingActivity",e.getMessage());
								}

					} else {
						showAlert("SettingActivity",getResources().getString(R.string.setting_title_dialog_pathLogo),getResources().getString(R.string.setting_message_dialog_formatLogo));
						logoPref.setSummary(getResources().getString(R.string.setting_summary_pathLogo));
					}
				} else {
					logoPref.setSummary(getResources().getString(R.string.setting_summary_pathLogo));
					}
				}
			}
		
   /**
    * The host activity must implement ActionListener; otherwise this cast throws when the fragment
    * attaches.
    */
   @Override  
	    public void onAttach(Activity act) {  
	        super.onAttach(act);  
	        listener = (ActionListener) act;  
	    }  
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// This must come first: findPreference returns null until the XML has been added.
			addPreferencesFromResource(R.xml.preferences);

			app = (iReapApplication) getActivity().getApplication();
			pathLogoPref = findPreference("pathLogo");
			printerAddressPref = findPreference("printerAddress");
			bluetoothNamePref = findPreference("printerBTName");
			// Runs after the three preference fields are set, because the printer-model summary
			// logic enables and disables them.
			updateSummaries(getPreferenceScreen());

			pathLogoPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					// API 33 (TIRAMISU) and above read images through READ_MEDIA_IMAGES; older
					// versions need READ_EXTERNAL_STORAGE. Returning true marks the click as
					// handled.
					if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU ){
						SettingsFragment.this.openFileWithMediaCheck();
                    }
					else {SettingsFragment.this.openFileWithStorageCheck();}
					return true;
				}
			});

			
		}
		
		@Override  
	    public void onDetach() {  
	        super.onDetach();  
	        // Cleared so that no callback reaches an activity the fragment has left.
	        listener = null;  
	    }  

		@Override
		public void onPause() {
			super.onPause();
			// Change callbacks are received only between onResume and onPause. A change written
			// while the screen is not visible is not copied into the application object here.
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onResume() {
			super.onResume();
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
		}

		/**
		 * Copies one changed setting into the application object or SalesFilter and refreshes its
		 * summary. The if blocks are independent, and each compares against the possibly rewritten
		 * key.
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

			String keyHolder = key;
			Log.v(getClass().getName(),"shared preference key: " + key);
			// An address change is handled as a name change so the combined "name address" summary
			// and both app fields are refreshed together.
			if ("printerBTAddress".equals(keyHolder)){
					keyHolder = "printerBTName";
				}

			// This runs before the summary lookup, so the Bluetooth permission request is made
			// even if the key has no summary string.
			if (keyHolder.equals("requestBT")){
				if (listener != null)
					listener.onBluetoothPermissionNeeded();
				}
			String packageName = getActivity().getPackageName();
			String summaryKey = "setting_summary_" + keyHolder;
			int stringIdentifier = getResources().getIdentifier(summaryKey,
					"string", packageName);
			// A key without a "setting_summary_" string returns here before any branch below, so
			// its value is never copied into the application object.
			if (stringIdentifier == 0) {
				Log.e(getClass().getName(),
						"String identifier not found: " + summaryKey);
				return;
			}
			String summary = getString(stringIdentifier);
			
			if ("storeName".equals(keyHolder)) {
				// The default "Store 01" applies only if the key is missing. A stored empty name
				// is passed to the app as is and shows the base summary.
				String name = getPreferenceManager().getSharedPreferences().getString(keyHolder, "Store 01");
				app.setStoreName(name);
				Preference pref = findPreference(keyHolder);
				if ("".equals(name))
					pref.setSummary(summary);
				else
					pref.setSummary(name);
			}
			
			if ("amountDecimalPoint".equals(keyHolder)) {
				Long decimalPlaces = new Long(0);
				try {
					// getString throws ClassCastException if the stored value is not a String, and
					// parseLong throws NumberFormatException on text such as "two". In both cases
					// the value stays 0.
					decimalPlaces = Long
							.parseLong(getPreferenceManager()
									.getSharedPreferences().getString("amountDecimalPoint",
											"0"));
				} catch (ClassCastException e) {
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "parse error");
				}
				// The minimum and maximum fraction digits are set to the same value, so every
				// amount shows exactly that many decimals. With "2", 1234.5 formats as "1,234.50"
				// in an English locale. The same count is given to SalesFilter.
				DecimalFormat format = new DecimalFormat();
				format.setMaximumFractionDigits(decimalPlaces.intValue());
				format.setMinimumFractionDigits(decimalPlaces.intValue());
				app.setAmountFormat(format);
				SalesFilter.getInstance().setAmountDigit(decimalPlaces.intValue());

				String value = summary + " (" + decimalPlaces + ")";
				Preference pref = findPreference(keyHolder);
				pref.setSummary(value);
			}			

			if ("quantityDecimalPoint".equals(keyHolder)) {
				Long decimalPlaces = new Long(0);
				try {
					decimalPlaces = Long
							.parseLong(getPreferenceManager()
									.getSharedPreferences().getString("quantityDecimalPoint",
											"0"));
				} catch (ClassCastException e) {
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "parse error");
				}
				// Same rule as for amounts: with "3", a quantity of 2 formats as "2.000". The
				// format goes to the app's quantity field and the count to SalesFilter.
				DecimalFormat format = new DecimalFormat();
				format.setMaximumFractionDigits(decimalPlaces.intValue());
				format.setMinimumFractionDigits(decimalPlaces.intValue());
				app.setQuantityFormat(format);
				SalesFilter.getInstance().setQuantityDigit(decimalPlaces.intValue());
				
				String value = summary + " (" + decimalPlaces + ")";
				Preference pref = findPreference(keyHolder);
				pref.setSummary(value);
			}

			
			if ("currency".equals(keyHolder)) {
				Log.v(getClass().getName(),"Currency setting changed!");
				// The stored code is passed through unchecked, and "IDR" is used only if the key
				// is missing.
				String currencyCode = getPreferenceManager().getSharedPreferences().getString(keyHolder, "IDR");
				app.setCurrencyCode(currencyCode);
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of currency setting to " + currencyCode);
				pref.setSummary(summary + " (" + currencyCode + ")");
			}


			if ("costingMethod".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Costing method setting changed!");
				String costingMethod = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "Standard");
				// The method name goes to the SalesFilter singleton, not to the application
				// object.
				SalesFilter.getInstance().setCostingMethod(costingMethod);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of costing method setting to "
								+ costingMethod);
				pref.setSummary(summary + " (" + costingMethod + ")");
			}			
			if ("taxRate".equals(keyHolder)) {
				Float taxRate = new Float(0);
				try {
					taxRate = Float
							.parseFloat(getPreferenceManager()
									.getSharedPreferences().getString(keyHolder,
											"0"));
				} catch (ClassCastException e) {
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "numberformat error");
				}
				// The percentage is stored as a fraction: "10" parses to 10.0 and is saved as 0.1.
				// The summary shows the parsed float, "10.0", and unparsable text leaves 0.0.
				app.setTaxRate(taxRate / 100);

				String value = summary + " (" + taxRate + ")";
				Preference pref = findPreference(keyHolder);
				pref.setSummary(value);
			}
			if ("printerAddress".equals(keyHolder)) {
				String printerAddress = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "0.0.0.0");
				app.setPrinterAddress(printerAddress);
				Preference pref = findPreference(keyHolder);
				pref.setSummary(summary + " (" + printerAddress + ")");
			}
			if ("printerAddress".equals(keyHolder)) {
				String printerAddress = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "0.0.0.0");
				app.setPrinterAddress(printerAddress);
				Preference pref = findPreference(keyHolder);
				pref.setSummary(summary + " (" + printerAddress + ")");
			}
			// Same enable rules as in updateSummary, but a model that supports a logo also shows
			// an alert. The alert appears only when the user changes the model, not when the
			// screen first loads.
			if ("printerModel".equals(keyHolder)) {
				String printerModel = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "NONE");
				app.setPrinterModel(printerModel);
				Preference pref = findPreference(keyHolder);
				pref.setSummary(summary + " (" + printerModel + ")");
				printerModelLogoList = getResources().getStringArray(R.array.PrinterModelLogo);
				if(Arrays.asList(printerModelLogoList).contains(printerModel)){
					showAlert("SettingActivity",getResources().getString(R.string.setting_title_dialog_pathLogo),getResources().getString(R.string.setting_message_dialog_pathLogo));
					pathLogoPref.setEnabled(true);
					}else{
					pathLogoPref.setEnabled(false);
					}
				bluetoothPrinterList = getResources().getStringArray(R.array.PrinterWithBluetooth);
				if(Arrays.asList(bluetoothPrinterList).contains(printerModel)){
					bluetoothNamePref.setEnabled(true);
					}else{
					bluetoothNamePref.setEnabled(false);
					}
				lanPrinterList = getResources().getStringArray(R.array.PrinterWithLAN);
				if(Arrays.asList(lanPrinterList).contains(printerModel)){
					printerAddressPref.setEnabled(true);
					}else{
					printerAddressPref.setEnabled(false);
					}
				}
			// Reached for changes to either printerBTName or printerBTAddress; it pushes both
			// values, so the app always holds a matching pair.
			if ("printerBTName".equals(keyHolder)) {
				String prnBTName = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "T9 BT Printer");
				String prnBTAddress = getPreferenceManager()
						.getSharedPreferences().getString("printerBTAddress", "");
				StringBuilder sb = new StringBuilder();
				sb.append("BTNAME=");
				sb.append(prnBTName);
				sb.append("BTADDR=");
				sb.append(prnBTAddress);
				app.setPrinterBluetoothName(prnBTName);
				app.setPrinterBluetoothAddress(prnBTAddress);
				Preference pref = findPreference(keyHolder);
				pref.setSummary(summary + " (" + prnBTName + " " + prnBTAddress + ")");
			}						
			if ("negativeStock".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Negative Stock setting changed!");
				// The policy text is passed through as stored, and "Allow" is used only when the
				// key is missing.
				String policy = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "Allow");
				app.setNegativeStockPolicy(policy);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of negative stock setting to "
								+ policy);
				pref.setSummary(summary + " (" + policy + ")");
			}

			if ("numOfTeam".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Num of Team setting changed!");
				int numOfTeam = 0;
				// A team count that fails to parse leaves 0, and 0 is then passed to the app.
				try {
				numOfTeam = Integer.parseInt(getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "0"));
				} catch (ClassCastException e) {
					Log.e(getClass().getName(), "casting error");
				} catch (NumberFormatException e) {
					Log.e(getClass().getName(), "parse error");
				}
				app.setTeamCount(numOfTeam);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of num of team setting to "
								+ numOfTeam);
				pref.setSummary(summary + " (" + String.valueOf(numOfTeam) + ")");
			}

			if ("receiptTitle".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Receipt Title setting changed!");
				String title = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				// An empty title is passed to the app as is, and only the summary falls back to
				// the base text.
				app.setPrintHeaderTitle(title);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of receipt title setting to "
								+ title);
				if("".equals(title))
					pref.setSummary(summary);
				else
					pref.setSummary(title);
			}

			if ("billTitle".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Billing Title setting changed!");
				String title = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				// Same empty-value rule as the receipt title: the app receives "", and the summary
				// shows the base text.
				app.setBillTitle(title);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of billing title setting to "
								+ title);
				if("".equals(title))
					pref.setSummary(summary);
				else
					pref.setSummary(title);
			}
			if ("receiptFooter".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Receipt Footer setting changed!");
				String footer = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				// The footer text goes to the app unchanged, and an empty footer shows the base
				// summary.
				app.setReceiptFooter(footer);
 
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),
						"Updating summary of receipt footer setting to "
								+ footer);
				if("".equals(footer))
					pref.setSummary(summary);
				else
					pref.setSummary(footer);
			}
			// Boolean switches update only the app and leave their summaries alone. Since the key
			// was just written, the default argument matters only if it was removed. Like every
			// branch, these run only when a "setting_summary_" string exists for the key.
			if ("printItemCode".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Print Item Code setting changed!");
				boolean printItemCode = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintItemCode(printItemCode);
			}
			if ("printStoreTax".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Print store tax setting changed!");
				boolean printStoreTax = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintStoreTax(printStoreTax);
			}
			
			if ("printStoreAddress".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Print store address setting changed!");
				boolean printStoreAddress = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintStoreAddress(printStoreAddress);
			}
			
			if ("printNote".equals(keyHolder)) {
				Log.v(getClass().getName(),"Print Note setting changed!");
				boolean printNote = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, false);
				app.setPrintNote(printNote);
			}
			if ("printLogo".equals(keyHolder)) {
				Log.v(getClass().getName(),"Print Logo setting changed!");
				boolean printLogo = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintLogo(printLogo);
			}
			if ("printCustomerAddress".equals(keyHolder)) {
				Log.v(getClass().getName(),
						"Print Customer Address setting changed!");
				boolean printAddress = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, false);
				app.setPrintCustomerAddress(printAddress);
			}

			// The store tax, street, city, state, country and phone blocks below all follow one
			// pattern: copy the text to the app, and show it as the summary, or the base summary
			// when it is empty.
			if ("storeTax".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store tax id setting changed!");
				String tax = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStoreTax(tax);
				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store tax id setting to " + tax);
				if("".equals(tax))
					pref.setSummary(summary);
				else
					pref.setSummary(tax);
			}
			if ("storeStreet".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store street address setting changed!");
				String street = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStoreStreet(street);

				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store street address setting to " + street);
				if("".equals(street))
					pref.setSummary(summary);
				else
					pref.setSummary(street);
			}
			if ("storeCity".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store city name setting changed!");
				String city = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStoreCity(city);

				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store city name setting to " + city);
				if("".equals(city))
					pref.setSummary(summary);
				else
					pref.setSummary(city);
			}
			if ("storeState".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store state name setting changed!");
				String state = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStoreState(state);

				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store state name setting to " + state);
				if("".equals(state))
					pref.setSummary(summary);
				else
					pref.setSummary(state);
			}
			if ("storeCountry".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store country name setting changed!");
				String country = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStoreCountry(country);

				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store country name setting to " + country);
				if("".equals(country))
					pref.setSummary(summary);
				else
					pref.setSummary(country);
			}
			if ("storePhone".equals(keyHolder)) {
				Log.v(getClass().getName(),"Store phone no setting changed!");
				String phone = getPreferenceManager()
						.getSharedPreferences().getString(keyHolder, "");
				app.setStorePhone(phone);

				Preference pref = findPreference(keyHolder);
				Log.v(getClass().getName(),"Updating summary of store phone no setting to " + phone);
				if("".equals(phone))
					pref.setSummary(summary);
				else
					pref.setSummary(phone);
			}

			if ("printSalesTeam".equals(keyHolder)) {
				Log.v(getClass().getName(),"Print Sales Team setting changed!");
				boolean printSalesTeam = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintSalesTeam(printSalesTeam);
			}

			if ("printedDate".equals(keyHolder)) {
				Log.v(getClass().getName(),"Printed Date setting changed!");
				boolean printDate = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintedDate(printDate);
			}

			if ("printTaxPerItem".equals(keyHolder)) {
				Log.v(getClass().getName(),"Printed tax per item setting changed!");
				boolean printTax = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintTaxPerItem(printTax);
			}
			
			// The default here is false, unlike most print switches, which default to true.
			if ("qtyPopUp".equals(keyHolder)) {
				Log.v(getClass().getName(),"Qty Pop Up setting changed!");
				boolean qtyPopUp = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, false);
				app.setQtyPopUp(qtyPopUp);
			}

			if ("printUserLogin".equals(keyHolder)) {
				Log.v(getClass().getName(),"Print Logo setting changed!");
				boolean printLogo = getPreferenceManager()
						.getSharedPreferences().getBoolean(keyHolder, true);
				app.setPrintUserLogin(printLogo);
			}	
			
		}
		
   }

	
	/**
	 * Requests the storage or media permission for the running API level, and only when it is not
	 * already held.
	 */
	@Override
	public void onStoragePermissionNeeded() {
		if (!hasStoragePermission()) {
			requestStoragePermission();
		}
	}

	/**
	 * BLUETOOTH_CONNECT is a runtime permission only from API 31 (S). Below that, nothing is
	 * requested.
	 */
	@Override
	public void onBluetoothPermissionNeeded() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
			if (!hasBluetoothConnectPermission()) {
				requestBluetoothConnectPermission();
			}
		}
	}

	/**
	 * Returns true below API 31, where connecting needs no runtime grant.
	 */
	private boolean hasBluetoothConnectPermission() {
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S) {
			return ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
		}
		return true;
	}

	/**
	 * Checks READ_MEDIA_IMAGES from API 33 and READ_EXTERNAL_STORAGE below it, the same split the
	 * fragment uses when opening the logo chooser.
	 */
	private boolean hasStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			return ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_MEDIA_IMAGES)
					== PackageManager.PERMISSION_GRANTED;
		}
		else {
			return ContextCompat.checkSelfPermission(SettingActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED;
		}
	}

	/**
	 * Uses code 1, the only code onRequestPermissionsResult handles itself.
	 */
	private void requestBluetoothConnectPermission() {
		ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, bluetoothRequestCode);
	}

	private void requestStoragePermission() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// Uses code 2, which onRequestPermissionsResult passes to the superclass.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storageRequestCode);
		} else {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storageRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The permission is checked again rather than read from grantResults, and the activity is
		// recreated only if it is now granted. A denial leaves the screen as it is.
		if (requestCode == bluetoothRequestCode){
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
					== PackageManager.PERMISSION_GRANTED){

				recreate();
			}

		}
			else super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
}
