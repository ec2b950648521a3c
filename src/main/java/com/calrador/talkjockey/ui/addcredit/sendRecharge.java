/*
 * Drains the local recharge table one row at a time. Each pending purchase row is read into a
 * shared RechargeModel and posted as JSON to the recharge web service. The asynchronous result
 * then either deletes the row or raises its attempt count, and the next row is read. Rows retried
 * too often are instead written to a file, uploaded as a multipart form and removed from the
 * database, and the upload task goes on to upload files found in the TalkJockey folder on external
 * storage, one per task. sendPendingReacharge must run first, since it creates the model that the
 * row reader and both tasks fill and read.
 */
package com.calrador.talkjockey.ui.addcredit;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calrador.talkjockey.R;
import com.calrador.talkjockey.TalkJockeyApplication;
import com.calrador.talkjockey.TalkJockeyDBHelper;
import com.calrador.talkjockey.model.RechargeModel;
import com.calrador.talkjockey.utils.Networking;
import com.calrador.talkjockey.utils.TalkJockeyUtils;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class sendRecharge {
    private Context mContext;
    private static final String TAG = "SendPendingRechargeTask";
    
    /**
     * Shared by getPendingPurchaseEntry and the recharge task. Each row read overwrites its
     * fields, and onPostExecute uses its row_id and request_count, so a second read before the
     * task finishes would replace the row that the task later deletes or updates.
     */
    public RechargeModel mRechargeModel;
    public SendPendingRechargeTask mPendingRechargeTask;

    public sendRecharge(Context context) {
    	mContext = context;
    }

    /**
     * One call keeps going row after row, because the task's onPostExecute reads the next row. It
     * stops when the table is empty or when a row takes the failed-file path, which reads no
     * further row.
     */
    public void sendPendingReacharge() {
        if (mPendingRechargeTask == null) {
            mPendingRechargeTask = new SendPendingRechargeTask();
        }
        mRechargeModel = new RechargeModel();
        getPendingPurchaseEntry();
    }

    /**
     * get pending purchase item from DB and prepare it for sending to server
     */
    private void getPendingPurchaseEntry() {
    	//Get pending purchases from DB, Limit 1
    	String query = "SELECT * FROM recharge ASC LIMIT 1";
    	// The query returns at most one row; with an empty table the count is 0 and nothing is
    	// sent.
    	Cursor mCursor = TalkJockeyDBHelper.getInstance().getReadableDatabase().rawQuery(query, null);
    	int count = mCursor.getCount();
    	Log.i(TAG, "cursor count :" + count);
    	if (count > 0) {
    		 try {
    			 mCursor.moveToFirst();
    			 mRechargeModel.row_id = mCursor.getInt(mCursor
    					 .getColumnIndex("row_id"));
    			 Log.i(TAG, "mRechargeModel.row_id from DB : " + mRechargeModel.row_id);
    			 mRechargeModel.request_count = mCursor.getInt(mCursor
    					 .getColumnIndex("request_count"));
    			 mRechargeModel.active_pin = mCursor.getString(mCursor
    					 .getColumnIndex("active_pin"));
    			 mRechargeModel.signature = mCursor.getString(mCursor
    					 .getColumnIndex("signature"));
    			 mRechargeModel.purchase_json = mCursor.getString(mCursor
    					 .getColumnIndex("purchase_json"));
    			 Log.e(TAG, "request_count : " + mRechargeModel.request_count);
    			 // request count limit
    			 if (mRechargeModel.request_count > 3) {
    				 // Rows read with request_count above 3 are retired instead of sent. For
    				 // example, a row stored with 0 fails four times, is saved with 4, and takes
    				 // this branch on its next read. This work runs on a plain thread and reads no
    				 // further row.
    				 new Thread() {
    					 public void run() {
    						 //store the row id in shared preferences
    						 TalkJockeyApplication.mEditor.putInt(
    								 mContext.getString(R.string.temp_row_id),
    				    			mRechargeModel.row_id);
    						 //write the failed transaction to a file and upload it
    						 prepareFileForFailedTransaction(mRechargeModel);
    						 //Deleting the unstable data.
    						 TalkJockeyDBHelper.getInstance().deletePurchaseItem(mRechargeModel.row_id);
    					 }
    				 }.start();
    			 } else {
    				 // A new task is created for each row because an AsyncTask can execute only
    				 // once; its onPostExecute calls back into this method for the next row.
    				 new SendPendingRechargeTask().execute();
    			 }

    		 } catch (Exception e) {
    			 e.printStackTrace();
    		 }
    	 }
    }

    /**
     * Crash file create @see TalkJockeyUtils.extractLogToFile 
     * @param mRechargeModelFailed RechargeModel 
     * */
    private void prepareFileForFailedTransaction(RechargeModel mRechargeModelFailed){
    	// The utility writes the model to a file, and the upload only starts when a network is
    	// available; otherwise the file is not uploaded here.
    	File failedFile = TalkJockeyUtils.extractLogToFile(mContext,mRechargeModelFailed);
    	if (Networking.isNetworkAvailable(mContext)) {
    		// With a null Activity, a failed upload skips the row-id cleanup in doInBackground.
    		// The second null argument only appears in a log line.
    		UpLoadFileAsync mFileAsync=new UpLoadFileAsync(null);
    		mFileAsync.execute(failedFile,null);
    	}
    }
    
    /**
     * Logs the server response of a file upload
     */
    private static class FileUploadResponseHandler implements ResponseHandler<Object> {

      /**
       * Reads the body into a string for the log and returns the HttpResponse itself, which is why
       * the caller can cast the result and still read its status line.
       */
      @Override
      public Object handleResponse(HttpResponse response)
          throws ClientProtocolException, IOException {
      
        HttpEntity r_entity = response.getEntity();
        String responseString = EntityUtils.toString(r_entity);
        Log.d(TAG, "Uploading of Crash file: " + responseString);
        return response;
      }

    }
    
    /**
     * This asynctask posts a pending purchase to the recharge web service
     */
    private class SendPendingRechargeTask extends AsyncTask<String, String, Integer> {
    	/**
    	 * Stays 0 when the request throws before a status arrives, and 0 is then handled as a
    	 * failed attempt.
    	 */
    	private int responseCode;
    	@Override
    	protected void onPreExecute() {  
    		
    	} 
    	
    	/**
    	 * Sends the current model's pin, signature and purchase JSON as one JSON object; the
    	 * params argument is not read.
    	 */
    	@Override
    	protected Integer doInBackground(String... params) { 
    		try {
    			// Create a new HttpClient and Post Header
    			HttpParams httpParameters = new BasicHttpParams();
    			JSONObject json = new JSONObject();
    			HttpClient httpclient = new DefaultHttpClient(httpParameters);
    
    			HttpPost httpPost = new HttpPost("https://api.recharge-service.example/service/customer/recharge");
    
    			//Json Data for purchase Request 
    			json.put("pinOrmywuNo", mRechargeModel.active_pin);
    			json.put("signature", mRechargeModel.signature  );
    			json.put("purchasedData",mRechargeModel.purchase_json );
    			httpPost.addHeader("content-type", "application/json");
                   //Http Entity 
    			httpPost.setEntity(new StringEntity(json.toString()));
    			HttpResponse response = httpclient.execute(httpPost);
    			this.responseCode = response.getStatusLine().getStatusCode();
    			Log.i(TAG, "purchase request responseCode: " + responseCode);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    		return this.responseCode;
    	}
    	
    	@Override
    	protected void onPostExecute(Integer result) {
    		//deletes the purchase when the server handled it, otherwise counts the failed attempt
    		if (this.responseCode == 200 || this.responseCode == 401) {
    			TalkJockeyDBHelper.getInstance().deletePurchaseItem(mRechargeModel.row_id);
    		} else {
    			// Any other code, including 0 after an exception, adds one attempt and writes it
    			// back so the next read of this row sees it. Both 200 and 401 end the row's
    			// retries.
    			mRechargeModel.request_count++;
    			TalkJockeyDBHelper.getInstance().updaterequestCount(
    					mRechargeModel.request_count,
    					mRechargeModel.row_id);
    		}
    		Log.e(TAG, "mRechargeModel.row_id : " + mRechargeModel.row_id);
    		Log.e(TAG, "Pending Records : " + TalkJockeyDBHelper.getInstance().getPendingRechargeCount());
    		// Re-reading the table here chains the rows: this runs on the UI thread after each
    		// response and stops once the pending count reaches 0.
    		if (TalkJockeyDBHelper.getInstance().getPendingRechargeCount() > 0) {
    			getPendingPurchaseEntry();
    		}
    	
    	}
    }  
    /**
     * Uploads one file as multipart form data and, once finished, starts another instance for the
     * first entry of the TalkJockey folder on external storage, so uploads continue one file per
     * task.
     */
    public static class UpLoadFileAsync extends AsyncTask<File, Void, Boolean> {
    	DefaultHttpClient mHttpClient;
    	private Activity context;
    	TalkJockeyUtils mTalkJockeyUtils;
    	public UpLoadFileAsync(Activity c) {
    		super();
    		context=c;
    		
    		// The client is built once per instance with HTTP/1.1, and each instance can execute
    		// only once.
    		HttpParams params = new BasicHttpParams();
    	    params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION,HttpVersion.HTTP_1_1);
    	    mHttpClient = new DefaultHttpClient(params);
    	}

        @Override
		protected Boolean doInBackground(File... params) {
          // Expects two arguments: the file to send and a second file used only in the log; a call
          // with fewer than two arguments throws here.
          File upLoadFile = params[0];
          File crash = params[1];
          if (upLoadFile == null) // No more files to upload
            return false;
          Log.e(TAG, "doInBackground , upLoadFile: " + upLoadFile
              + ", crash: " + crash);
          // Actual upload
          try {
			HttpPost httppost = new HttpPost("https://api.recharge-service.example/service/customer/???");
            MultipartEntity multipartEntity = new MultipartEntity(
                HttpMultipartMode.BROWSER_COMPATIBLE);
            // The form fields carry fixed text; only the file part varies between uploads.
            multipartEntity.addPart("Title", new StringBody("Title")); // Title
            multipartEntity.addPart("Nick", new StringBody("Nick")); // Name
            multipartEntity.addPart("Email", new StringBody("Email")); // Email
            multipartEntity.addPart("Description", new StringBody("")); // Description
            multipartEntity.addPart("file", new FileBody(upLoadFile)); // file
                                                                        // to
                                                                        // attach
            httppost.setEntity(multipartEntity);
            HttpResponse resp = (HttpResponse) mHttpClient.execute(httppost, new FileUploadResponseHandler());
            int respCode = resp.getStatusLine().getStatusCode();
            Log.i(TAG, "sending file response code: " + respCode);
            // The file is deleted only on status 200 and only if it is a regular file; with any
            // other status it stays on disk and false is returned.
            if (respCode == HttpStatus.SC_OK && upLoadFile.isFile()) {
            	boolean isFileDeleted = upLoadFile.delete(); // Purge the
            												// file after
            												// upload
            	Log.i(TAG, "Uploaded file is deleted : " + isFileDeleted);
                // With no Activity there is nothing to post to, so success returns at once; either
                // way the result is true.
                if (context == null)
                    return true;
              
                context.runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                  }
                });
                return true;
              }
          } catch (Exception e) {
            Log.e(UpLoadFileAsync.class.getName(), e.getLocalizedMessage(), e);
            // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the folder
            // scan for more files does not run after an exception.
            this.cancel(true);
            // delete the purchase item whose row id was stored before the upload
            if (context != null) {
                // The row id is read from preferences, with -1 as the default when none was
                // stored.
                final int id = TalkJockeyApplication.mPref.getInt(
                		context.getString(R.string.temp_row_id), -1);
                TalkJockeyDBHelper.getInstance().deletePurchaseItem(id);
            }
          }
          return false;
        }
		
        @Override
        protected void onPreExecute() {
          
        }
        
        @Override
        protected void onPostExecute(Boolean upLoaded) {
          // Check if by any chance some more crash files resides for upload
          File bbgDir = new File( Environment.getExternalStorageDirectory(), "/TalkJockey");
          // Only the first name returned by list() is taken. Because successful uploads delete
          // their file, a later task picks up another remaining file.
          if (bbgDir != null && bbgDir.isDirectory()) {
            String[] children = bbgDir.list();
            Log.i(TAG, "number of childrens in bbgDir : ====" + children.length);
        	if (children.length > 0) {
        	   File childFile = new File(bbgDir, children[0]);
                   if(childFile != null && childFile.isFile()) {
                	   // The same file goes into both argument slots, which meets doInBackground's
                	   // need for two arguments, and this instance's Activity is passed on.
                	   new UpLoadFileAsync(context).execute(childFile, childFile);
  	           }
             }
          }
        }
      }
}
