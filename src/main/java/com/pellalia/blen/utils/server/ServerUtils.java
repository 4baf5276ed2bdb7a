/*
 * Posts name/value pairs to one fixed JSON endpoint on a background AsyncTask and reports the
 * reply to a ServerCallback on the UI thread. Each static entry point builds a fresh
 * ServerRequestTask through a throwaway outer instance, sets its callback, fills a pair list whose
 * "mode" value carries one of the numeric request codes, and executes it. getNotices,
 * getNoticeCount and getVersion also show the shared progress overlay from ViewUtil before
 * sending, while onPostExecute hides it after every request. A null reply, or one whose "code"
 * equals FAIL, goes to handleServerRequestFail; anything else goes to
 * handleServerRequestCompleted.
 */
package com.pellalia.blen.utils.server;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.pellalia.blen.BLENApplication;
import com.pellalia.blen.views.ViewUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ServerUtils {

	public enum USERTYPE {
		IPHONE,
		ANDROID
	}
	
	/**
	 * The callback field must be set before execute, since onPostExecute reads it; only the first
	 * list passed to execute is sent.
	 */
	public class ServerRequestTask extends AsyncTask<ArrayList<NameValuePair>, Void, JsonObject> {
		
		private ServerCallback callback;
		
		@Override
		protected JsonObject doInBackground(ArrayList<NameValuePair>... params) {
			// Runs off the UI thread; a null result here is reported as a failure in
			// onPostExecute.
			return RequestManager.postAndGetJSONResult(URL, params[0]);
		}

		@Override
		protected void onPostExecute(JsonObject obj) {
			super.onPostExecute(obj);
			
			// Runs for every request, including those that never showed the overlay; hideProgress
			// swallows the error when nothing is shown.
			ViewUtil.hideProgress(getCurrentAct());
			
			// With no callback, the reply is dropped after the overlay is hidden.
			if (callback != null) {
				if (obj == null) {
					callback.handleServerRequestFail(ServerCallback.FAIL);
				} else {
					// The reply needs an integer "code" member: for example code 0 calls the fail
					// handler with 0, while 1 or any other value passes the whole object to the
					// completed handler.
					int code = obj.get("code").getAsInt();
					
					if (code == ServerCallback.FAIL) {
						callback.handleServerRequestFail(code);
					} else {
						callback.handleServerRequestCompleted(obj);
					}
				}
			}
		}
	}
	
	/**
	 * ServerRequestTask is a non-static inner class, so it can only be created through an
	 * enclosing ServerUtils instance.
	 */
	private ServerRequestTask getSRTask() {
		return new ServerRequestTask();
	}
	
	/**
	 * Request codes sent as the "mode" value; of these, 3003, 3007, 1011, 1012 and 1021 are used
	 * in this class.
	 */
	public static final int BLEN_ADD_USER 							= 3001;
	public static final int BLEN_UPDATE_USE_PUSH 					= 3002;
	public static final int BLEN_UPDATE_USE_PUSH_FROMMASTER 		= 3007;
	public static final int BLEN_SEND_PUSH 							= 3003;
	public static final int BLEN_DELETE_USER 						= 3004;
	public static final int BLEN_UPDATE_LANG 						= 3005;
	
	public static final int BLEN_UPDATE_MODULE_PUSH 				= 3006;
	
	
	public static final int NOTICES									= 1011;
	public static final int VERSION									= 1012;
	public static final int NOTICE_COUNT							= 1021;
	
	
	
	private static final String URL = "http://api.example/JsonApi.action";
	
	/**
	 * May be null, in which case showProgress does nothing.
	 */
	private static Activity getCurrentAct() {
		return BLENApplication.getApp().getCurrentActivity();
	}
	
	public static void getNotices(ServerCallback callback) {
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		
		ViewUtil.showProgress(getCurrentAct());
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", NOTICES+"");
		nameValuePairs.add(mode);
		
		task.execute(nameValuePairs);
	}
	
	public static void getNoticeCount(ServerCallback callback) {
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		
		ViewUtil.showProgress(getCurrentAct());
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", NOTICE_COUNT+"");
		nameValuePairs.add(mode);
		
		task.execute(nameValuePairs);
	}
	
	public static void getVersion(ServerCallback callback) {
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		
		ViewUtil.showProgress(getCurrentAct());
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", VERSION+"");
		nameValuePairs.add(mode);
		
		task.execute(nameValuePairs);
	}
	
	/**
	 * Sends the caller's pairs unchanged and shows no overlay; no "mode" pair is added here.
	 */
	public static void requestServer(ArrayList<NameValuePair> nameValuePairs, ServerCallback callback) {
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		task.execute(nameValuePairs);
	}
	
	public static void updateUsePushFromMaster(ServerCallback callback, 
			String blenPhoneAddr,
			String blenModuleAddr) 
	{
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", BLEN_UPDATE_USE_PUSH_FROMMASTER+"");
		// Appending "" turns a null address into the text "null" instead of throwing.
		BasicNameValuePair phoneAddr = new BasicNameValuePair("blenPhoneAddr", blenPhoneAddr+"");
		BasicNameValuePair moduleAddr = new BasicNameValuePair("blenModuleAddr", blenModuleAddr+"");
		nameValuePairs.add(mode);
		nameValuePairs.add(phoneAddr);
		nameValuePairs.add(moduleAddr);
		task.execute(nameValuePairs);
	}
	
	/**
	 * The module address comes before the phone address here, the reverse of
	 * updateUsePushFromMaster.
	 */
	public static void sendNotification(ServerCallback callback, 
			String blenModuleAddr,
			String blenPhoneAddr,
			String blenUserNickName) 
	{
		ServerUtils su = new ServerUtils();
		ServerRequestTask task = su.getSRTask();
		task.callback = callback;
		
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		BasicNameValuePair mode = new BasicNameValuePair("mode", BLEN_SEND_PUSH+"");
		BasicNameValuePair phoneAddr = new BasicNameValuePair("blenPhoneAddr", blenPhoneAddr+"");
		BasicNameValuePair moduleAddr = new BasicNameValuePair("blenModuleAddr", blenModuleAddr+"");
		BasicNameValuePair nickname = new BasicNameValuePair("blenUserNickName", blenUserNickName+"");
		nameValuePairs.add(mode);
		nameValuePairs.add(phoneAddr);
		nameValuePairs.add(moduleAddr);
		nameValuePairs.add(nickname);
		task.execute(nameValuePairs);
	}
	
	
	
	
	
}
