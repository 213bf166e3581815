/*
 * Sends form fields as a URL-encoded POST to the scores server and parses the reply body as one
 * JSON object. The address comes from the system property hexlines.server, with a built-in
 * default. An encoding, protocol, I/O or JSON error is printed and turns into a null return, so
 * callers must check for null.
 */
package com.ixlevio.hexlines;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
	
	public JSONObject post(List<NameValuePair> postvalues) {
		JSONObject jsonObject = null;
		try {
			// A new client is built for each call, and the class keeps no state between posts.
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpPost httpPost = new HttpPost(System.getProperty("hexlines.server", "https://scores.example/uhsc.php"));
			HttpEntity content = new UrlEncodedFormEntity(postvalues);
			httpPost.setEntity(content);

			HttpResponse httpResponse = httpClient.execute(httpPost);
			HttpEntity responseEntity = httpResponse.getEntity();
			String responseStr = EntityUtils.toString(responseEntity);
			
			jsonObject = new JSONObject(responseStr);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
}
