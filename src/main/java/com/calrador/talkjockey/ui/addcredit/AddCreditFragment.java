/*
 * Shows the user's credit balance and sells credit through in-app billing for the active PIN
 * stored in shared preferences. A tap on a buy button checks the cached network flags, then starts
 * a purchase flow whose result arrives in mPurchaseFinishedListener. A successful purchase is
 * posted to the recharge service by ValidateSignature. On HTTP 200 that task refreshes the balance
 * with BalanceRequest and records an analytics transaction, while the purchase is consumed in
 * parallel. When the flow fails with response 7, the inventory is queried, an owned product is
 * consumed, and the purchase is relaunched for that SKU.
 */
package com.calrador.talkjockey.ui.addcredit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.calrador.talkjockey.R;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.InAppResult;
import com.calrador.talkjockey.billing.utils.Inventory;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.ui.SipHome;
import com.calrador.talkjockey.utils.FontUtils;
import com.calrador.talkjockey.utils.MTAUtils;
import com.calrador.talkjockey.utils.TalkJockeyConstants;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Implements OnClickListener itself, so the buy, navigation, info and popup close buttons all
 * route through the one switch in onClick.
 */
public class AddCreditFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "AddCreditFragment";
	/**
	 * Static so the static updateBalance can reach the label. It holds the view from the latest
	 * onCreateView, and nothing here ever sets it back to null.
	 */
	private static TextView balance;
	/**
	 * Obtained from SipHome in onCreate, and used by rechargeNow and by the billing listeners
	 * below.
	 */
	private static InAppHelper mHelper;
	private ProgressBar progressBar;
	private ConnectivityManager conMan;
	/**
	 * Set by showAlertPopup; the close_alert_btn case in onClick dismisses it, so that case
	 * depends on the popup having been shown.
	 */
	private Dialog popup;
	public SipHome homeActivity;
	private Button callme_nums, mypins;
	private ImageButton addcredit_pop, close_alert_btn;
	private Button buy10Credit, buy50Credit, buy20Credit;
	private ProgressDialog progressDialog;
	/**
	 * Captured in rechargeNow and reused for validation and the balance fetch, so both use the PIN
	 * that was active when the purchase started.
	 */
	private String currentPin;
	private SharedPreferences mPref;
	/**
	 * Cached connectivity state, set in onCreate and refreshed in onResume; the buy buttons and
	 * validatePurchase read these instead of asking the system each time.
	 */
	boolean isWifi, is3g;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// homeActivity is the activity the purchase flow is launched from. It is cleared in
			// onDetach, and rechargeNow checks for that before launching.
			homeActivity = (SipHome) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics failures are printed and swallowed, so a tracking error never stops the
		// fragment from starting.
		try {
			Tracker track = EasyTracker.getInstance(getActivity());
			track.set("&cd", "AddCreditFragment");
			track.send(MapBuilder.createAppView().build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Log.d(TAG, "Creating IAB helper.");
		// A helper is fetched on each onCreate and stored in the static field, replacing any
		// helper from an earlier instance.
		mHelper = SipHome.startSetUpInAppHelper(getActivity().getApplicationContext());
		// One non-cancelable dialog is reused for validation and for the owned-item cleanup path;
		// the listeners below show and dismiss it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("validating purchase...");
		conMan = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
		// Both states are null-checked because a device without Wi-Fi or a cellular radio returns
		// null for that network type.
		isWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		// If the device reports no mobile network, is3g keeps its previous value, which is false
		// on a fresh instance.
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) is3g = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.isConnectedOrConnecting();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Without a parent container the fragment contributes no view; returning before inflation
		// also leaves every view field unset.
		if (container == null) return null;
		final View v = inflater.inflate(R.layout.add_credit, container, false);
		progressBar = (ProgressBar) v.findViewById(R.id.pin_progressbar);
		balance = (TextView) v.findViewById(R.id.curr_bal);
		mypins = (Button) v.findViewById(R.id.mypins);
		callme_nums = (Button) v.findViewById(R.id.callme_nums);
		addcredit_pop = (ImageButton) v.findViewById(R.id.addcredit_pop);
		buy10Credit = (Button) v.findViewById(R.id.my_cred_10);
		buy20Credit = (Button) v.findViewById(R.id.my_cred_20);
		buy50Credit = (Button) v.findViewById(R.id.my_cred_50);
		final LinearLayout addcreditView = (LinearLayout) v.findViewById(R.id.addcredit_bg);
		ViewTreeObserver vto = addcreditView.getViewTreeObserver();
		// View sizes are zero until the first layout pass, so the background bitmaps are decoded
		// in this callback, once width and height are known.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// The listener removes itself first so it runs only once. API 16 added
				// removeOnGlobalLayoutListener; older versions only have the deprecated name.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
					addcreditView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					addcreditView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				Log.i(TAG, "screen w:" + addcreditView.getWidth() + " screen h:"
						+ addcreditView.getHeight());
				setAddCreditDrawables(v);
			}
		});
		mypins.setOnClickListener(this);
		addcredit_pop.setOnClickListener(this);
		callme_nums.setOnClickListener(this);
		buy10Credit.setOnClickListener(this);
		buy20Credit.setOnClickListener(this);
		buy50Credit.setOnClickListener(this);
		// Shows the balance cached in SipHome at once; a fresh value arrives only through
		// BalanceRequest or updateBalance.
		balance.setText(SipHome.getCurBalance());
		return v;
	}

	@Override
	public void onClick(View v) {
		Tracker track = EasyTracker.getInstance(getActivity());
		switch (v.getId()) {
		// This id belongs to the popup built in showAlertPopup, which registers this fragment as
		// its click listener.
		case R.id.close_alert_btn:
			popup.dismiss();
			break;
		case R.id.addcredit_pop:
			showAlertPopup();
			break;
		case R.id.my_cred_50:
			try {
				track.set("&cd", "AddCreditFragment");
				track.send(MapBuilder.createEvent("AddCreditFragment", "Press", " Buy $50", null).build());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// With neither Wi-Fi nor mobile data flagged, the user is offered Wi-Fi settings
			// instead of a purchase. onResume refreshes the flags when they come back.
			if (!isWifi && !is3g) {
				enableWifiSettings();
			} else {
				Log.i(TAG, "recharge 50...");
				rechargeNow("com.calrador.sip.usd10");
			}
			break;
		case R.id.my_cred_20:
			try {
				track.set("&cd", "AddCreditFragment");
				track.send(MapBuilder.createEvent("AddCreditFragment", "Press", " Buy $20", null).build());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!isWifi && !is3g) {
				enableWifiSettings();
			} else {
				Log.i(TAG, "recharge 20...");
				rechargeNow("com.calrador.sip.usd5");
			}
			break;
		case R.id.my_cred_10:
			try {
				track.set("&cd", "AddCreditFragment");
				track.send(MapBuilder.createEvent("AddCreditFragment", "Press", " Buy $10", null).build());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!isWifi && !is3g) {
				enableWifiSettings();
			} else {
				Log.i(TAG, "recharge 10...");
				rechargeNow("com.calrador.sip.usd1");
			}
			break;
		case R.id.mypins:
			// Replaces this fragment in the creditfrag container and adds the transaction to the
			// back stack, so Back returns to this screen.
			Fragment f = new MyPinsFragment();
			FragmentTransaction t = getFragmentManager().beginTransaction();
			t.replace(R.id.creditfrag, f);
			t.addToBackStack("AddCredit");
			t.commit();
			break;
		case R.id.callme_nums:
			// Uses the same back-stack navigation as the PINs button, here for the call-me numbers
			// screen.
			Fragment callMeNumbers = new CallMeNumbersFragment();
			FragmentTransaction callMeTransaction = getFragmentManager().beginTransaction();
			callMeTransaction.replace(R.id.creditfrag, callMeNumbers);
			callMeTransaction.addToBackStack("AddCredit");
			callMeTransaction.commit();
			break;
		}
	}

	public void showAlertPopup() {
		// A new dialog is built on every call and stored in popup, overwriting the reference to
		// any earlier one.
		popup = new Dialog(getActivity());
		popup.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popup.setContentView(R.layout.addcredit_alert);
		popup.setCancelable(true);
		popup.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		TalkJockeyApplication app = (TalkJockeyApplication) getActivity().getApplication();
		LinearLayout dialogbg = (LinearLayout) popup.findViewById(R.id.credit_popup);
		app.setDialogBackgroundDrawable(dialogbg);
		TextView addCreditHeader = (TextView) popup.findViewById(R.id.addcredit_header);
		FontUtils.setFontTitle(addCreditHeader, getActivity());
		TextView addCreditTxt1 = (TextView) popup.findViewById(R.id.addcredit_text1);
		FontUtils.setFontText(addCreditTxt1, getActivity());
		TextView addCreditTxt2 = (TextView) popup.findViewById(R.id.addcredit_text2);
		FontUtils.setFontText(addCreditTxt2, getActivity());
		TextView addCreditTxt3 = (TextView) popup.findViewById(R.id.addcredit_text3);
		FontUtils.setFontText(addCreditTxt3, getActivity());
		TextView addCreditTxt4 = (TextView) popup.findViewById(R.id.addcredit_text4);
		FontUtils.setFontText(addCreditTxt4, getActivity());
		TextView addCreditTxt5 = (TextView) popup.findViewById(R.id.addcredit_text5);
		FontUtils.setFontText(addCreditTxt5, getActivity());
		TextView addCreditTxt6 = (TextView) popup.findViewById(R.id.addcredit_text6);
		FontUtils.setFontText(addCreditTxt6, getActivity());
		popup.setCanceledOnTouchOutside(true);
		close_alert_btn = (ImageButton) popup.findViewById(R.id.close_alert_btn);
		// The close button shares the fragment's onClick, which dismisses the dialog through the
		// popup field.
		close_alert_btn.setOnClickListener(this);
		popup.show();
	}

	public void enableWifiSettings() {
		// Asks whether to open Wi-Fi settings. Back and outside touches do not close it; only its
		// two buttons do.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		TextView lDialogTextView = new TextView(getActivity());
		// Linkify.ALL turns any links, phone numbers or addresses in the wifi_text string into
		// tappable links.
		lDialogTextView.setAutoLinkMask(Linkify.ALL);
		lDialogTextView.setPadding(10, 10, 10, 10);
		lDialogTextView.setText(getString(R.string.wifi_text));
		builder.setCustomTitle(lDialogTextView)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					}
				}).setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.create().show();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, " AddCredite onResume ");
		// Re-reading connectivity here lets a user who enabled Wi-Fi through enableWifiSettings
		// buy on return without recreating the fragment.
		isWifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		if (conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) is3g = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.isConnectedOrConnecting();
		// Only copies the cached balance into the label; no network request is made here.
		updateBalance();
	}

	private void rechargeNow(final String skuId) {
		// The purchase is tied to the active PIN from preferences; with no PIN stored, the flow
		// stops with a toast before billing is touched.
		currentPin = mPref.getString(getString(R.string.pref_active_pin_key), null);
		if (currentPin != null) {
			if (InAppHelper.isBillingSupported()) {
				// 10001 is the request code for this purchase flow, and the result is delivered to
				// mPurchaseFinishedListener. If the activity is detached or the helper is null,
				// nothing happens and no message is shown.
				if (homeActivity != null && mHelper != null) mHelper.launchPurchaseFlow(homeActivity, skuId,
						10001, mPurchaseFinishedListener);
			} else {
				Toast.makeText(getActivity(), "This device is not supporting to purchase item", Toast.LENGTH_SHORT)
						.show();
			}
		} else {
			Toast.makeText(getActivity(), "Should be active atleast one pin ", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The last successful purchase, kept for sendDataToServer after the server confirms the
	 * recharge.
	 */
	PurchaseItem jsonresponse;

	InAppHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new InAppHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(InAppResult result, PurchaseItem purchase) {
			// Failure codes are compared against the helper's response numbers; any code not
			// listed here produces no message.
			if (result.isFailure()) {
				if (result.getResponse() == -1005) {
					Toast.makeText(homeActivity, "Canceled Recharge", Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == 7) {
					progressDialog.setMessage("please wait...");
					progressDialog.show();
					mHelper.queryInventoryAsync(mGotInventoryListener);
				} else if (result.getResponse() == -1008) {
					Toast.makeText(homeActivity, "UnKnown Error.", Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1003) {
					Toast.makeText(homeActivity, "Signature verification failed for sku: " + purchase,
							Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1002) {
					Toast.makeText(homeActivity, "Failed to parse purchase data.", Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1006) {
					Toast.makeText(homeActivity, "Unknown purchase response.", Toast.LENGTH_SHORT).show();
				}
			} else {

				// The success branch consumes the purchase whatever the response value, so the
				// same SKU can be bought again.
				if (result.getResponse() == 0) {
					Log.d(TAG, "PurchaseItem successful.");
					// execute returns at once, and ValidateSignature's onPostExecute runs later on
					// the main thread, after this callback returns. So jsonresponse is already set
					// when sendDataToServer reads it.
					validatePurchase(currentPin, purchase.getSignature(), purchase.getOriginalJson());
					jsonresponse = purchase;
				}
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		}
	};

	// Called when consumption is complete
	InAppHelper.OnConsumeFinishedListener mConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener() {
		// Only reports errors; on success it just logs, because the recharge itself is handled by
		// validatePurchase.
		public void onConsumeFinished(PurchaseItem purchase, InAppResult result) {
			if (result.isFailure()) {
				if (result.getResponse() == -1010) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1007) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1001) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				Log.d(TAG, "ConsumeItem successful.");
			}
		}
	};
	/*
	 * jump start to check any products and consuming before our recharge
	 */
	InAppHelper.QueryInventoryFinishedListener mGotInventoryListener = new InAppHelper.QueryInventoryFinishedListener() {
		// Checks the three SKUs in a fixed order and consumes only the first one found; any other
		// owned products are left as they are on this pass.
		public void onQueryInventoryFinished(InAppResult result, Inventory inv) {
			if (result.isFailure()) {
				progressDialog.dismiss();
			} else {
				PurchaseItem item1 = inv.getPurchase("com.calrador.sip.usd1");
				if (item1 != null) {
					mHelper.consumeAsync(item1, ownedConsumeFinishedListener);
				} else {
					PurchaseItem item2 = inv.getPurchase("com.calrador.sip.usd5");
					if (item2 != null) {
						mHelper.consumeAsync(item2, ownedConsumeFinishedListener);
					} else {
						PurchaseItem item3 = inv.getPurchase("com.calrador.sip.usd10");
						if (item3 != null) mHelper.consumeAsync(item3, ownedConsumeFinishedListener);
					}
				}

			}
		}
	};
	InAppHelper.OnConsumeFinishedListener ownedConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(PurchaseItem purchase, InAppResult result) {
			// Dismissed first, so the dialog shown for this cleanup path closes whether
			// consumption worked or not.
			progressDialog.dismiss();
			if (result.isFailure()) {
				if (result.getResponse() == -1010) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1007) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getResponse() == -1001) {
					Toast.makeText(homeActivity, "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			} else {
				// Relaunches the purchase for the SKU just consumed, restarting the whole flow
				// from rechargeNow.
				if (purchase != null) rechargeNow(purchase.getSku());
				Log.d(TAG, "ConsumeItem successful.");
			}
		}
	};

	private void validatePurchase(String activepin, String signature, String jsonStr) {
		// Uses the cached flags. If both are false, the purchase has already been made and is
		// consumed by the caller, so the user is told to contact support.
		if (isWifi || is3g) {
			ValidateSignature recharge = new ValidateSignature(this);
			recharge.execute(activepin, signature, jsonStr);
		} else {
			showAlertDialog("No network connection. Please Contact Support Team");
		}

	}

	/**
	 * Fetches the balance for the PIN given as the first parameter and stores it in SipHome; the
	 * label is then redrawn from that cache.
	 */
	public class BalanceRequest extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			balance.setVisibility(View.GONE);
		}

		@Override
		protected String doInBackground(String... params) {
			// The default returned on any failure. The label does not use the return value, so a
			// failed request leaves the previously cached balance on screen.
			String responseString = "0.0";
			try {
				HttpClient httpclient = new DefaultHttpClient();
				HttpGet request = new HttpGet("https://api.voip-service.example/service/customer/balance?pin="
						+ URLEncoder.encode(params[0], "UTF-8"));

				HttpResponse response = httpclient.execute(request);
				int responceCode = response.getStatusLine().getStatusCode();

				if (responceCode == 200) {
					responseString = EntityUtils.toString(response.getEntity());
					// Only a 200 response updates the cached balance, and the raw response body is
					// stored as it is.
					SipHome.setCurBalance(responseString);
					Log.i("Balance Responce", " balance: " + responseString + "responceCode: "
							+ responceCode);
				}

			} catch (Exception e) {
				Log.e(TAG, "Error while getting balance:" + e);
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String json) {
			balance.setText(SipHome.getCurBalance());
			progressBar.setVisibility(View.GONE);
			balance.setVisibility(View.VISIBLE);
		}
	}

	public class ValidateSignature extends AsyncTask<String, Void, Integer> {

		/**
		 * The argument is not kept; the task reaches the fragment through the implicit outer-class
		 * reference.
		 */
		public ValidateSignature(AddCreditFragment myaccount) {
		}

		@Override
		protected void onPreExecute() {
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Because the code starts at 500, a network or JSON exception is reported to the user
			// as an internal server error.
			int responseCode = 500;
			try {
				HttpParams httpParameters = new BasicHttpParams();
				JSONObject json = new JSONObject();
				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				HttpPost httpPost = new HttpPost("https://api.voip-service.example/service/customer/recharge");

				// The body carries the active PIN, the store signature and the original purchase
				// JSON for the server to verify.
				json.put("pin", params[0]);
				json.put("signature", params[1]);
				json.put("purchasedData", params[2]);
				httpPost.addHeader("content-type", "application/json");
				httpPost.setEntity(new StringEntity(json.toString()));
				HttpResponse response = httpclient.execute(httpPost);
				responseCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "responseCode: " + responseCode);

			} catch (Exception e) {
				Log.e(TAG, ">>> Exception:+ checkPlanCode(,,)" + e);
				e.printStackTrace();
			}
			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode) {
			progressDialog.dismiss();
			// On 200 the balance is fetched again for the same PIN and the transaction goes to
			// analytics. 401 and 500 get specific messages, and any other code, such as 403, shows
			// Unknown error.
			if (responseCode == 200) {
				BalanceRequest bal = new BalanceRequest();
				bal.execute(currentPin);
				sendDataToServer();
			} else if (responseCode == 401) {
				showAlertDialog("UnAuthorized data found. Please make a valid purchase");
			} else if (responseCode == 500) {
				showAlertDialog("Internal server error. Please contact Support Team");
			} else {
				showAlertDialog("Unknown error");
			}
		}
	}

	public void showAlertDialog(String message) {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle("Alert");
		alertDialog.setMessage(message);
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.create().show();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that billing callbacks arriving after detach see null; rechargeNow checks it
		// before launching.
		this.homeActivity = null;
	}

	/**
	 * Static so code outside the fragment can push the cached balance into the label; it does
	 * nothing before the first onCreateView.
	 */
	public static void updateBalance() {
		if (balance != null) balance.setText(SipHome.getCurBalance());
	}

	private void setAddCreditDrawables(View v) {
		LinearLayout bg = (LinearLayout) v.findViewById(R.id.addcredit_bg);
		LinearLayout credit_cmn = (LinearLayout) v.findViewById(R.id.credit_cmn_header);
		// Backgrounds are decoded to the measured view size only on API 15 and below; newer
		// versions keep the layout's own backgrounds. Above API_LEVEL_10 the medium decoder is
		// used, otherwise the low one.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			if (Build.VERSION.SDK_INT > TalkJockeyConstants.API_LEVEL_10.intValue()) {
				bg.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(getResources(), R.color.white, bg.getWidth(),
						bg.getHeight()));
				credit_cmn.setBackgroundDrawable(MTAUtils.decodeBitmapMedium(getResources(),
						R.drawable.comn_trans_header, credit_cmn.getWidth(), credit_cmn.getHeight()));
			} else {
				bg.setBackgroundDrawable(MTAUtils
						.decodeBitmapLow(getResources(), R.color.white, bg.getWidth(), bg.getHeight()));
				credit_cmn.setBackgroundDrawable(MTAUtils.decodeBitmapLow(getResources(),
						R.drawable.comn_trans_header, credit_cmn.getWidth(), credit_cmn.getHeight()));
			}
		}
	}

	private void sendDataToServer() {
		try {
			EasyTracker easyTracker = EasyTracker.getInstance(getActivity());
			if (easyTracker != null) {
				// Sends a transaction with zero revenue, tax and shipping, followed by one item
				// under the same order id.
				easyTracker.send(MapBuilder.createTransaction(jsonresponse.getOrderId(), "Google-app Store", 0d, 0d,
						0d, "USD").build());

				// The price is the text after the word recharge in the SKU; for example, a SKU
				// ending in recharge5 gives 5.0. Any exception here, as with the other tracking
				// calls, is caught below, so the confirmed recharge is unaffected.
				final Double amount = Double.parseDouble(jsonresponse.getSku().substring(
						jsonresponse.getSku().indexOf("recharge"))
						.substring("recharge".length()));
				easyTracker.send(MapBuilder.createItem(jsonresponse.getOrderId(), "android." + jsonresponse.getSku(),
						jsonresponse.getSku(), "Recharge", amount, 1L, "USD").build());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
