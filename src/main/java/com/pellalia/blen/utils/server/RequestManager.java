/*
 * Runs one blocking HTTP round trip on the calling thread, so callers must keep it off Android's
 * main thread.
 */
package com.pellalia.blen.utils.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.NameValuePair;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class RequestManager {

	/**
	 * Posts the pairs form-encoded and reads the answer as a JSON object; null on any failure.
	 */
	public static JsonObject postAndGetJSONResult(String url, ArrayList<NameValuePair> params) {
		HttpURLConnection connection = null;
		try {
			StringBuilder body = new StringBuilder();
			// Pairs are joined as name=value with '&', with both sides URL-encoded and a null
			// value sent empty: ("a","x y") and ("b",null) give a=x+y&b=.
			for (NameValuePair pair : params) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(pair.getValue() == null ? "" : pair.getValue(), "UTF-8"));
			}
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each to connect and to read; a timeout ends in the catch and gives null.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			// A reply that is not a JSON object also ends in null, as does an HTTP error status,
			// because getInputStream throws on it.
			JsonObject result = JsonParser.parseReader(reader).getAsJsonObject();
			reader.close();
			return result;
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				// Runs on success and failure alike.
				connection.disconnect();
			}
		}
	}
}
