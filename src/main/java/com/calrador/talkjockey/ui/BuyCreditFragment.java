/*
 * Shows three credit amounts in a list and runs an in-app purchase for the row tapped. After a
 * successful purchase it sends the purchase's signature and JSON to a recharge endpoint through
 * ValidateSignature, or stores them in the local recharge table when neither network flag is set,
 * and then consumes the item so it can be bought again. The flags isWifi and is3g are read in
 * onCreate and refreshed in onResume, and they decide between sending and storing. A 200 reply
 * starts BalanceRequest, which fetches the balance and writes it to this screen, SliderActivity,
 * DialerFragment and shared preferences.
 */
package com.calrador.talkjockey.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.billing.utils.InAppHelper;
import com.calrador.talkjockey.billing.utils.InAppResult;
import com.calrador.talkjockey.billing.utils.Inventory;
import com.calrador.talkjockey.billing.utils.PurchaseItem;
import com.calrador.talkjockey.model.RechargeModel;
import com.calrador.talkjockey.slidingmenu.ui.SliderActivity;
import com.calrador.talkjockey.ui.addcredit.sendRecharge;
import com.calrador.talkjockey.ui.dialpad.DialerFragment;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BuyCreditFragment extends Fragment implements AdapterView.OnItemClickListener
{
	private static final String TAG = "BuyCreditFragment";

	/**
	 * Static, so every instance shares one helper, and each onCreate replaces it with the one
	 * SliderActivity.startSetUpInAppHelper returns. rechargeNow silently skips the purchase while
	 * it is null, and the listeners below call it without a null check.
	 */
	private static InAppHelper mHelper;

	BuyCreditAdapter adapter;
	LayoutInflater lInflater;

	/**
	 * Row labels only. Index 0, 1 and 2 must stay in step with the SKU that onItemClick picks for
	 * the same position, so reordering one without the other would sell the wrong amount.
	 */
	ArrayList<String> prices;

	ListView lv;
	/**
	 * Static so the static setBalance can reach it from other screens. It holds the label from the
	 * most recent onCreateView and stays null until a view is created.
	 */
	public static TextView balance_txt;

	private ProgressDialog progressDialog;

	private ConnectivityManager mConnectivityManager;
	/**
	 * Both start false and stay false when getNetworkInfo returns null for that type.
	 * validatePurchase sends to the server only when at least one is true.
	 */
	boolean isWifi;
	boolean is3g;

	private RechargeModel mRechargeModel;

	private sendRecharge mSendRecharge;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mHelper = SliderActivity.startSetUpInAppHelper(getActivity().getApplicationContext());
		// A single non-cancelable dialog shared by ValidateSignature and the inventory recovery
		// path. Each path that shows it must dismiss it, because the user cannot close it.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Please wait...");

		mConnectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The null check covers devices that have no network of that type, which leaves the
		// matching flag false.
		if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
		{
			isWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		}
		if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
		{
			is3g = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}

		mRechargeModel = new RechargeModel();
		mSendRecharge = new sendRecharge(getActivity());
		// resends the purchases kept in the recharge table while the server could not be reached
		if (isWifi || is3g)
			mSendRecharge.sendPendingReacharge();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.buy_credit, container, false);
		lInflater = inflater;
		// The list is rebuilt on each view creation, so the adapter always sees exactly three
		// entries.
		prices = new ArrayList<String>();
		prices.add("0.99");
		prices.add("4.99");
		prices.add("9.99");
		lv = (ListView) v.findViewById(R.id.buy_credit_lv);
		balance_txt = (TextView) v.findViewById(R.id.balance_txt);
		// Falls back to "0.00" when no balance has been stored. BalanceRequest writes the same
		// preference key after each successful fetch.
		balance_txt.setText("$" + TalkJockeyApplication.mPref.getString(getString(R.string.balance), "0.00"));
		adapter = new BuyCreditAdapter();
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(TAG, "onActivityResult method called...");
	}

	/**
	 * Do Recharge using PurchaseItem dialog
	 * 
	 * @param skuId
	 */
	private void rechargeNow(String skuId)
	{

		// Checks billing support before anything else. With support but a null helper the tap does
		// nothing and shows no message. Request code 10001 travels with the purchase flow.
		if (InAppHelper.isBillingSupported())
		{
			if (mHelper != null)
				mHelper.launchPurchaseFlow(getActivity(), skuId, 10001, mPurchaseFinishedListener);
		}
		else
		{
			Toast.makeText(getActivity(), "device not support", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * called callback function for PurchasedItem
	 */
	InAppHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new InAppHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(InAppResult result, PurchaseItem purchase)
		{
			// Every failure returns here before any consume call. A failure code outside the
			// listed ones shows nothing. Code 7 starts a recovery: it shows the dialog and queries
			// the inventory, and mGotInventoryListener then consumes an owned credit item and
			// relaunches its purchase.
			if (result.isFailure())
			{
				if (result.getResponse() == -1005)
				{
					Toast.makeText(getActivity(), "Canceled Recharge", Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == 7)
				{
					progressDialog.setMessage(getString(R.string.login_wait));
					progressDialog.show();
					mHelper.queryInventoryAsync(mGotInventoryListener);
				}
				else if (result.getResponse() == -1008)
				{
					Toast.makeText(getActivity(), "UnKnown Error.", Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1003)
				{
					Toast.makeText(getActivity(), "Signature verification failed: " + purchase, Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1002)
				{
					Toast.makeText(getActivity(), "Failed to parse purchase data.", Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1006)
				{
					Toast.makeText(getActivity(), "Unknown purchase response.", Toast.LENGTH_SHORT).show();
				}
				return;
			}
			else
			{
				// Only response 0 reports the purchase, but consumeAsync below runs for any
				// non-failure result. Purchase is dereferenced here, so a success result is
				// expected to carry it.
				if (result.getResponse() == 0)
				{
					Log.e(TAG, "PurchaseItem successful.");
					Log.e(TAG, "PurchaseItem status : " + purchase.getPurchaseState());

					validatePurchase(purchase.getSignature(), purchase.getOriginalJson());
					Log.i(TAG, purchase.getOriginalJson().toString());
				}
				Log.e(TAG, "========== Consume async Called ===========");
				// Consumption starts right after validatePurchase returns. validatePurchase only
				// starts a task or writes a row, so consuming does not wait for the server's
				// reply.
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			}

		}
	};

	/**
	 * Handles consumption after a fresh purchase. On three failure codes it shows the helper's
	 * message, other failures are only logged, and success is only logged.
	 */
	InAppHelper.OnConsumeFinishedListener mConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener()
	{

		@Override
		public void onConsumeFinished(PurchaseItem purchase, InAppResult result)
		{

			Log.v(TAG, "mConsumeFinishedListener result :" + result);
			Log.v(TAG, "mConsumeFinishedListener purchase :" + purchase);
			if (result.isFailure())
			{
				Log.e(TAG, "ConsumeItem Failed.");
				if (result.getResponse() == -1010)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();

				}
				else if (result.getResponse() == -1007)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1001)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}

			}
			else
			{
				Log.i(TAG, "ConsumeItem successful.");
			}
		}
	};
	/**
	 * Checks the owned items in the same order as the rows ($0.99, $4.99, $9.99) and consumes only
	 * the first one it finds. ownedConsumeFinishedListener then dismisses the dialog. When the
	 * query fails or nothing is owned, the dialog is dismissed here instead, so every outcome
	 * closes it.
	 */
	InAppHelper.QueryInventoryFinishedListener mGotInventoryListener = new InAppHelper.QueryInventoryFinishedListener()
	{

		@Override
		public void onQueryInventoryFinished(InAppResult result, Inventory inv)
		{
			Log.v(TAG, "mGotInventoryListener result :" + result.getResponse());
			Log.v(TAG, "mGotInventoryListener inv :" + inv);

			if (result.isFailure())
			{
				progressDialog.dismiss();
			}
			else
			{
				PurchaseItem pi1 = inv.getPurchase("com.calrador.sip.usd1");
				if (pi1 != null)
				{
					mHelper.consumeAsync(pi1, ownedConsumeFinishedListener);
				}
				else
				{
					PurchaseItem pi5 = inv.getPurchase("com.calrador.sip.usd5");
					if (pi5 != null)
					{
						mHelper.consumeAsync(pi5, ownedConsumeFinishedListener);
					}
					else
					{
						PurchaseItem pi10 = inv.getPurchase("com.calrador.sip.usd10");
						if (pi10 != null)
						{
							mHelper.consumeAsync(pi10, ownedConsumeFinishedListener);
						}
						else
						{
							progressDialog.dismiss();
						}
					}
				}
			}

		}
	};

	/**
	 * Dismisses the dialog before checking the result, so it closes on both outcomes. On success
	 * it starts a new purchase of the SKU just consumed, which can differ from the row the user
	 * tapped when a different credit item was the first one owned.
	 */
	InAppHelper.OnConsumeFinishedListener ownedConsumeFinishedListener = new InAppHelper.OnConsumeFinishedListener()
	{

		@Override
		public void onConsumeFinished(PurchaseItem purchase, InAppResult result)
		{
			Log.v(TAG, "ownedConsumeFinishedListener result :" + result.getResponse());
			Log.v(TAG, "ownedConsumeFinishedListener purchase :" + purchase);
			progressDialog.dismiss();

			if (result.isFailure())
			{
				if (result.getResponse() == -1010)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();

				}
				else if (result.getResponse() == -1007)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
				else if (result.getResponse() == -1001)
				{
					Toast.makeText(getActivity(), "" + result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
			else
			{
				if (purchase != null)
				{
					rechargeNow(purchase.getSku());
				}
				Log.d(TAG, "ConsumeItem successful.");
			}
		}
	};

	// if PurchaseItem is Valid, Sending data to server.
	private void validatePurchase(String signature, String purchase_json)
	{
		// With neither Wi-Fi nor mobile connected the purchase is kept in the recharge table and
		// sent by sendRecharge when the screen next opens with a network.
		if (isWifi || is3g)
		{ // Recharge using In App PurchaseItem
			// The task reads the signature as params[0] and the JSON as params[1], so the argument
			// order matters.
			ValidateSignature recharge = new ValidateSignature(BuyCreditFragment.this);
			recharge.execute(signature, purchase_json);
		}
		else
		{
			savePurchaseDataInDB(signature, purchase_json);
		}
	}

	/**
	 * Called when Return to this Activity
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshes the flags on each return, so a purchase made after a network change is routed
		// by the current state. A type whose NetworkInfo has become null keeps its previous value.
		if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null)
		{
			isWifi = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		}
		if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null)
		{
			is3g = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Log.v(TAG, "position : " + position);
		// Position 0 buys the $0.99 SKU, 1 the $4.99 and 2 the $9.99, matching the order of
		// prices. Any other position is ignored.
		switch (position)
		{
			case 0:
				rechargeNow("com.calrador.sip.usd1");
				break;

			case 1:
				rechargeNow("com.calrador.sip.usd5");
				break;

			case 2:
				rechargeNow("com.calrador.sip.usd10");
				break;

			default:
				break;
		}
	}

	public class MyValues
	{
	}

	// saves purchase data in the local sqlite db
	private void savePurchaseDataInDB(String signature, String purchase_json)
	{
		// The same RechargeModel instance is overwritten on each call before being handed to
		// inserReacharge. The row is tied to the phone number from TalkJockeyUtils, and
		// sendRecharge later reads these rows to resend them.
		mRechargeModel.active_pin = TalkJockeyUtils.getPhoneNumber(getActivity());
		mRechargeModel.signature = signature;
		mRechargeModel.purchase_json = purchase_json;
		TalkJockeyDBHelper.getInstance().inserReacharge(mRechargeModel);
	}

	/**
	 * adapter class for display PurchaseItem list
	 */
	public class BuyCreditAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// Row count follows prices, so the list shows three rows.
			return prices.size();
		}

		@Override
		public Object getItem(int position)
		{

			return prices;
		}

		@Override
		public long getItemId(int position)
		{

			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Each call inflates a new row and labels it from prices, so position 1 shows "Buy
			// $4.99".
			View v = lInflater.inflate(R.layout.buy_credit_rowlist, parent, false);
			TextView priceText = (TextView) v.findViewById(R.id.buy_rate_id);

			priceText.setText("Buy $" + prices.get(position));

			return v;
		}
	}

	/**
	 * Send server request for validating purchase by given signature and data
	 * 
	 */
	private class ValidateSignature extends AsyncTask<String, String, Integer>
	{

		String phone_number, sign;
		String purchaseJson;
		/**
		 * Starts at 500, so an exception before any reply reaches onPostExecute as 500, which
		 * stores the purchase and shows the server-error alert.
		 */
		int responseCode = 500;

		public ValidateSignature(BuyCreditFragment buyCreditFragment)
		{
		}

		@Override
		protected void onPreExecute()
		{
			// The dialog stays up until onPostExecute dismisses it, whatever the status code.
			progressDialog.show();
		}

		@Override
		protected Integer doInBackground(String... params)
		{
			try
			{
				phone_number = TalkJockeyUtils.getPhoneNumber(getActivity());

				sign = params[0];
				Log.e(TAG, "Signature : " + sign);

				purchaseJson = params[1];

				HttpParams httpParameters = new BasicHttpParams();

				JSONObject json = new JSONObject();

				HttpClient httpclient = new DefaultHttpClient(httpParameters);
				// The body is one JSON object with phoneNo, signature and purchasedData.
				// purchasedData holds the purchase JSON as a string value, not as a nested object.
				HttpPost httpPost = new HttpPost("https://api.callservice.example/service/customer/recharge");

				json.put("phoneNo", phone_number);
				json.put("signature", sign);
				json.put("purchasedData", purchaseJson);

				httpPost.addHeader("content-type", "application/json");
				httpPost.setEntity(new StringEntity(json.toString()));

				HttpResponse response = httpclient.execute(httpPost);
				// Only the status code is kept, and the response body is not read.
				responseCode = response.getStatusLine().getStatusCode();
				Log.i(TAG, "purchase request responseCode: " + responseCode);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return responseCode;
		}

		@Override
		protected void onPostExecute(Integer responseCode)
		{
			Log.e(TAG, "purchase request responseCode: " + responseCode);
			progressDialog.dismiss();

			// 200 triggers a balance refresh. 401 is ignored with no message, and every other code
			// keeps the purchase in the recharge table and shows an alert.
			if (responseCode == 200)
			{
				// Runs only after a 200 reply, so the shown balance updates after the server has
				// accepted the purchase.
				BalanceRequest bal = new BalanceRequest();
				bal.execute();
			}
			else if (responseCode == 401)
			{
			}
			else if (responseCode == 500)
			{
				savePurchaseDataInDB(sign, purchaseJson);
				showAlertDialog("Internal server error occured.");
			}
			else
			{
				savePurchaseDataInDB(sign, purchaseJson);
				showAlertDialog("Unknown error occured.");
			}
		}
	}

	/**
	 * Show alert dialog with message
	 * 
	 * @param message
	 */
	public void showAlertDialog(String message)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
		alertDialog.setTitle(getString(R.string.app_name));
		alertDialog.setMessage(message);

		alertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});

		alertDialog.create().show();
	}

	// set balance after successful recharge
	public static void setBalance(String balance)
	{
		// Does nothing until a view has been created. This path writes "$ " with a space, while
		// onCreateView and BalanceRequest write "$" with none.
		if (balance_txt != null)
		{
			balance_txt.setText("$ " + balance);
		}
	}

	public class BalanceRequest extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
		}

		@Override
		protected String doInBackground(String... params)
		{
			String responseString = null;
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
				// phoneNo and hash are URL-encoded as UTF-8 and appended as the query string of
				// the GET request below.
				nameValuePairs.add(new BasicNameValuePair("phoneNo", TalkJockeyUtils.getPhoneNumber(getActivity())));
				nameValuePairs.add(new BasicNameValuePair("hash", TalkJockeyUtils.gethashCode(getActivity())));

				String query = URLEncodedUtils.format(nameValuePairs, "utf-8");
				Log.e(TAG, "====Requesting balance URL : https://api.callservice.example/service/customer/balance");

				HttpGet request = new HttpGet("https://api.callservice.example/service/customer/balance?" + query);
				HttpResponse response = httpclient.execute(request);
				int responceCode = response.getStatusLine().getStatusCode();
				// The body is read for every status code, so a non-200 reply's body also reaches
				// onPostExecute. Any exception leaves the result null.
				responseString = EntityUtils.toString(response.getEntity());
				Log.e("Balance Responce", " =====balance: " + responseString + "responceCode: " + responceCode);

				if (responceCode == 200)
				{
					Log.e("Balance Responce", " balance: " + responseString + "responceCode: " + responceCode);
				}
			}
			catch (Exception e)
			{
				Log.e(TAG, "Error while getting balance:" + e);
			}
			return responseString;
		}

		@Override
		protected void onPostExecute(String balance)
		{
			// A null reply changes nothing. Otherwise bal stays "0.00" when the body is not JSON
			// or has no balance key, and that value is still written everywhere below. For
			// example, {"balance":"3.50"} shows "$3.50".
			String bal = "0.00";
			if (balance != null)
			{
				try
				{
					bal = new JSONObject(balance).getString("balance").toString();
					Log.e(TAG, "====bal" + bal);
				}
				catch (Exception e)
				{
				}

				if (balance_txt != null)
				{
					balance_txt.setText("$" + bal);
				}
				SliderActivity.setbalance(bal);
				DialerFragment.setBalance(bal);
				// commit writes under the same key that onCreateView reads, so the next view opens
				// with this value.
				TalkJockeyApplication.mEditor.putString(getString(R.string.balance), bal).commit();
			}
		}
	}
}
