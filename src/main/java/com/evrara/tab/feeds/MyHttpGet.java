/*
 * Performs HTTP GET and POST requests through one Apache DefaultHttpClient with a 9 s connect
 * timeout and a 60 s socket timeout, sharing the application-wide cookie store through a single
 * HttpContext. getUrl retries executeHttpGet, which aborts the previous GET before issuing a new
 * one and copies the server's session cookie into the application. The string helpers read a whole
 * response body and return null on any failure.
 */
package com.evrara.tab.feeds;

import com.evrara.tab.SkApplication;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class MyHttpGet {
	DefaultHttpClient client;
	HttpContext localContext = new BasicHttpContext();
	/**
	 * Holds the most recent GET so the next one can abort it. A stream returned earlier by this
	 * instance can no longer be relied on once another GET starts, so callers must finish reading
	 * before the next request.
	 */
	HttpGet lastMethod;
	private final String TAG = getClass().getSimpleName();
	private static final boolean DEBUG = false;
	
	public MyHttpGet()
	{
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 9000); //time in milliseconds
		HttpConnectionParams.setSoTimeout(params, 60000);		
		client = new DefaultHttpClient(params);
	}
	
	/**
	 * Makes at most three attempts. count is raised before each one, and the third failure leaves
	 * count at 3, which is not below numRetry, so that exception is rethrown to the caller.
	 * Synchronized, so calls on one instance run one at a time and cannot abort each other's
	 * request.
	 */
	public synchronized InputStream getUrl(String Url) throws Exception
	{
		int numRetry = 3;
		int count = 0;
		while(count <= numRetry)
		{
			try{
				count++;
				return executeHttpGet(Url);
			}catch(Exception e)
			{
				if(count < numRetry)
				{
					System.out.println(e.getMessage());
					continue;
				}
				else
				{
					System.out.println("could not succeed with retry...");
					throw e;
				}
			}			
		}		
		return null;
	}

	public InputStream executeHttpGet(String Url) throws Exception {

		// The last response's stream may still be open: drop its connection, as Android's client did
		if (lastMethod != null)
			lastMethod.abort();
		HttpGet method = lastMethod = new HttpGet();
		method.setURI(new URI(Url));
		method.setHeader("user-agent", "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
		// Set on every request so cookies sent by the server land in the shared SkApplication
		// store that is read just below.
		localContext.setAttribute(ClientContext.COOKIE_STORE, SkApplication.cookieStore);
		
		HttpResponse response = client.execute(method, localContext);
		
		List<Cookie> cookies = SkApplication.cookieStore.getCookies();
		
		// Remember the session id handed out by the server
		for(int i = 0; i < cookies.size(); i ++)
		{
			// If several cookies carry the session name, the last one in the list wins.
			if (cookies.get(i).getName().equals(SkApplication.SESSION_COOKIE_NAME))
			{
				SkApplication.profileSessionId = cookies.get(i).getValue();
			}
		} 		
		
		return response.getEntity().getContent();
	}
	
	/**
	 * readLine drops line breaks, so a body of "a\nb" comes back as "ab"; any fetch or read error
	 * returns null.
	 */
	public String getUrlToString(String url){
		
		try
		{
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(getUrl(url)));
			
		    StringBuilder builder = new StringBuilder();
		    String line = null;
	        
		    while ((line = reader.readLine()) != null) {
		        builder.append(line);
		    }
		
		    return builder.toString();
		    
		}
		catch (Exception e)
		{
			return null;
		}
		
	}
	
	/**
	 * Unlike a GET, a POST is made once, neither aborts nor replaces lastMethod, and leaves
	 * profileSessionId untouched, though the cookie store still collects its cookies.
	 */
	public InputStream postUrl(String Url, List<NameValuePair> nameValuePairs) throws Exception {

		HttpPost method = new HttpPost();
		method.setURI(new URI(Url));
		method.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		localContext.setAttribute(ClientContext.COOKIE_STORE, SkApplication.cookieStore);
		HttpResponse response = client.execute(method, localContext);

		return response.getEntity().getContent();
	}
	
	/**
	 * Joins lines and returns null on error the same way as getUrlToString.
	 */
	public String postUrlToString(String url, List<NameValuePair> nameValuePairs){
		
		try
		{
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(postUrl(url, nameValuePairs)));
			
		    StringBuilder builder = new StringBuilder();
		    String line = null;
	        
		    while ((line = reader.readLine()) != null) {
		        builder.append(line);
		    }
		
		    return builder.toString();
		    
		}
		catch (Exception e)
		{
			return null;
		}
		
	}
	
}
