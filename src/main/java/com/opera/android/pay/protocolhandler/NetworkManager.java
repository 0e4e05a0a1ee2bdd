/*
 * Posts form-encoded data over HttpURLConnection and returns the response body as a string.
 * openConnection chooses a proxy through ProxyUtils and sets the timeouts. post sends the data as
 * one requestData field and reads the reply. Each construction installs a process-wide default
 * HostnameVerifier that delegates to the platform verifier captured at class load. Failures are
 * caught and produce null rather than an exception.
 */
package com.opera.android.pay.protocolhandler;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class NetworkManager{
	
	// platform verifier, captured before any replacement is installed
	private static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
	
	@SuppressWarnings("deprecation")
	private HttpURLConnection openConnection(String url){
		HttpURLConnection urlConnection = null;
		try {
			URL paramUrl = new URL(url);
			// The proxy is chosen for a fixed http URI rather than for url, so every request gets
			// the same proxy decision.
			Proxy proxy = ProxyUtils.selectProxy(SystemUtil.getActivity(), new URI("http://www.drarino.com"));
			
			if (proxy != null) {
				urlConnection = (HttpURLConnection) paramUrl.openConnection(proxy);
			} else {
				urlConnection = (HttpURLConnection) paramUrl.openConnection();
			}
			
			// 30 * 1000 ms gives 30 seconds each for connecting and for reading.
			urlConnection.setConnectTimeout(30 * 1000);
			urlConnection.setReadTimeout(30 * 1000);
		} catch (Exception e) {
		}
		// null when the URL is malformed or opening fails; post then throws inside its try and
		// returns null.
		return urlConnection;
	}
	
	private void installHostnameVerifier()    
	{
		// The wrapper delegates to the captured platform verifier, so repeated constructions only
		// swap in an equivalent object.
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return DEFAULT_HOSTNAME_VERIFIER.verify(hostname, session);
			}
		});
	}
	
	public NetworkManager(){
		installHostnameVerifier();
	}
	
	@SuppressWarnings("deprecation")
	public String post(String requestData, String url){
		String response = null;
		HttpURLConnection urlConnection = openConnection(url);
		try {
			List<BasicNameValuePair> postData= new ArrayList<BasicNameValuePair>();
			// Example: {"action":"update"} is sent as
			// requestData=%7B%22action%22%3A%22update%22%7D.
			postData.add(new BasicNameValuePair("requestData", requestData));
			
	        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "utf-8");
	        urlConnection.setDoOutput(true);
	        urlConnection.addRequestProperty("Content-type", "application/x-www-form-urlencoded" + ";charset="  + "utf-8");
	        urlConnection.connect();
	        OutputStream outputStream = urlConnection.getOutputStream();
	        // The body must be fully written before getInputStream, which completes the request
	        // and opens the response.
	        entity.writeTo(outputStream);
	        outputStream.flush();
	        
            InputStream inputStream = urlConnection.getInputStream();
            response = IOUtils.readToString(inputStream);
		} catch(Exception e) {
		} finally {
			// Runs on success and failure alike, releasing the connection.
			if(urlConnection != null){
				urlConnection.disconnect();
			}
		}
		return response;
	}
}
