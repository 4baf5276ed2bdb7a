/*
 * Receives a server request's result: the parsed JSON reply on success, or an integer result code
 * on failure.
 */
package com.pellalia.blen.utils.server;

import com.google.gson.JsonObject;

public interface ServerCallback {
	
	public static final int FAIL = 0;
	public static final int SUCCESS = 1;
	
	public void handleServerRequestCompleted(JsonObject result);
	public void handleServerRequestFail(int resultCode);
}
