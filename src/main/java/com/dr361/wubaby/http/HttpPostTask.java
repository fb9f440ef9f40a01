/*
 * Sends form fields as a UTF-8 url-encoded POST on its own thread and reports the outcome to a
 * callback. The target is the wubaby.server system property, or CommonData.SERVER when that is
 * unset, followed by the api path. Callbacks run on this background thread, not on the thread that
 * started the task.
 */
package com.dr361.wubaby.http;

import android.util.Log;

import com.dr361.wubaby.data.CommonData;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpPostTask extends Thread {
	
	private String api;
	private List<NameValuePair> data;
	private HttpPostCallback cb;
	
	public HttpPostTask(String api, List<NameValuePair> data, HttpPostCallback hpcb){
		super();
		this.api = api;
		this.data = data;
		this.cb = hpcb;
	}
	
	@Override
	public void run(){
		
		HttpPost	post = new HttpPost(System.getProperty("wubaby.server", CommonData.SERVER) + api);
		HttpClient	client = new DefaultHttpClient();
		
		try {
			// Logs only the field names, never their values.
			for(NameValuePair pair :  data){
				Log.d("HealthApp", "post field " + pair.getName());
			}
			post.setEntity(new UrlEncodedFormEntity(data, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
			Log.e("HealthApp", "prepare to post", e);
			cb.onError(e.toString());
			return;
		}
			
		try {
			Log.e("HealthApp", "Before HTTP post...");
			HttpResponse response = client.execute(post);
			Log.e("HealthApp", "After HTTP post...");
			final int status = response.getStatusLine().getStatusCode();
			Log.d("HealthApp", "response code is "+ status);
			// Only status 200 counts as success; a 204 is reported as the error "response code
			// 204".
			if(status == 200) {
				final String result = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
				Log.d("HealthApp","response data is " + result);
				cb.onCompleted(result);
			} else {
				cb.onError("response code " + status);
			}
		} catch (Exception e) {
			Log.e("HealthApp", "execute post", e);
			cb.onError(e.toString());
			return;
		} finally{
			// Each run owns its client, so its connections are released here on every path.
			client.getConnectionManager().shutdown();
		}
		
	}
	
}
