package com.dralavo.networklib.http;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Objects;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class NetworkRequest implements CustomMultipartEntity.ProgressListener {
	
	public enum RequestMethod {
		GET, POST
	};
	
	/**
	 * This is the simple name of the runtime class, so subclasses log under their own name.
	 */
	private final String tag = getClass().getSimpleName();
	
	private String baseUrl = "";
	private Handler handler;

	/**
	 * Creates a request with the given base URL
	 * @param baseUrl	Base URL (ex. "http://www.example/api")
	 */
	public NetworkRequest(String baseUrl) {
		this(baseUrl, null);
	}
	
	/**
	 * Creates a request with the given base URL and handler
	 * @param baseUrl	Base URL (ex. "http://www.example/api")
	 * @param handler	Handler that receives the progress messages.
	 */
	public NetworkRequest(String baseUrl, Handler handler) {
		this.baseUrl = baseUrl;
		this.handler = handler;
	}
	
	/**
	 * Convenience method for converting a bundle into a query string
	 * @param params		bundle of parameters
	 * @return				query string with "/?" pre-pended.
	 */
	private static String buildQueryString(final Bundle params) {
		// Null params give an empty string. An empty bundle gives just "/?", since there is no "&"
		// to strip.
		String queryString = "";
		
		try{
			
			if(params != null) {
				StringBuilder builder = new StringBuilder("/?");
				
				for (String key : params.keySet()) {
					// Only values are URL-encoded; keys go in as they are. For example, {q="a b"}
					// becomes "/?q=a+b". Bundle key order is not guaranteed.
					builder.append(key).append("=")
					.append(URLEncoder.encode(Objects.toString(params.get(key), ""), "UTF-8")).append("&");
				}
				
				// Strip the trailing "&", if any parameter was appended
				int lastAmpersand = builder.lastIndexOf("&");
				if(lastAmpersand >= 0)
					builder.replace(lastAmpersand, builder.length(), "");
				
				queryString = builder.toString();
			}
			
		}catch(UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return queryString;
	}
	
	
	/**
	 * readLine drops line breaks, so a multi-line body comes back joined with no separator. Bytes
	 * are decoded with the platform default charset.
	 */
	private static String readStream(final InputStream stream) throws IOException {
		StringBuilder sb = new StringBuilder();
		String line;
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream), 1024);
		
		while((line = reader.readLine()) != null) {
			sb.append(line);
		}
		
		stream.close();
		
		return sb.toString();
	}
	
	private CustomMultipartEntity buildMultipartEntity(final Bundle params) throws UnsupportedEncodingException {
		CustomMultipartEntity multipartEntity = null;
		
		// Null params give a null entity, and the POST is then sent without a body.
		if(params != null) {
			// This request is the listener, so upload progress reaches the handler as what = 2
			// messages.
			multipartEntity = new CustomMultipartEntity(this);
			
			for(String key:params.keySet()) {
				Object value = params.get(key);
				
				// Only String and Bitmap values become parts. Values of other types are skipped
				// silently.
				if(value instanceof String) {
					multipartEntity.addPart(key, new StringBody((String)value));
				}else if(value instanceof Bitmap) {
					multipartEntity.addPart(key, new BitmapBody((Bitmap)value));
				}
			}
		}
		
		return multipartEntity;
	}
	
	/**
	 * 
	 * @param methodPath	Name of the handler the make the request on the server.
	 * @param params		Parameters of the request.
	 * @param requestMethod	GET or POST request method
	 * @param cookie		Set the cookie information to do a request
	 * @param log			Print out data to the log.
	 * @return				Results of the request. If there is a cookie returned, a
	 * 		bundle set key[cookie]
	 * @throws IOException
	 */
	public Bundle request(final String methodPath, final Bundle params, 
			RequestMethod requestMethod, String cookie, boolean log) throws IOException {
				
		// Declared outside the try so the finally block can release it.
		CustomMultipartEntity multipartEntity = null;
		
		Bundle bundle = new Bundle();
		HttpClient httpClient = null;
		
		try{
			
			String url = baseUrl + methodPath;
			
			httpClient = new DefaultHttpClient();
			
			HttpResponse httpResponse;
			
			// Any other value, null included, takes the POST branch.
			if(requestMethod == RequestMethod.GET) {
				url += buildQueryString(params);
				if(log) Log.d(tag, url);
				
				HttpGet httpGet = new HttpGet(url);
				httpGet.setHeader("User-Agent", "Android");
				
				if(cookie != null)
					httpGet.setHeader("Cookie", cookie);
				
				if(log) {
					Header[] headers = httpGet.getAllHeaders();
					Log.d(tag, "header size: " + headers.length);
					for(Header header:headers) {
						// Keep the cookie value out of the log
						Log.d(tag, "Cookie".equalsIgnoreCase(header.getName()) ? "Cookie: ***" : header.toString()); 
					}
				}
				
				httpResponse = httpClient.execute(httpGet);
				
			}else {
				if(log) Log.d(tag, "POST request to " + url);
				
				HttpPost httpPost = new HttpPost(url);
				multipartEntity = buildMultipartEntity(params);
				
				if(multipartEntity != null)
					httpPost.setEntity(multipartEntity);
				httpPost.setHeader("User-Agent", "Android");
				
				if(cookie != null)
					httpPost.setHeader("Cookie", cookie);
				
				if(log) {
					Header[] headers = httpPost.getAllHeaders();
					
					for(Header header:headers) {
						// Keep the cookie value out of the log
						Log.d(tag, "Cookie".equalsIgnoreCase(header.getName()) ? "Cookie: ***" : header.toString()); 
					}
				}
				
				// Report the content length of the request to the handler.
				if(handler != null && multipartEntity != null) {
					// what = 1 carries the total length. It is sent before execute, so it comes
					// before any progress messages.
					Message msg = Message.obtain();

					msg.what = 1;
					Bundle bun = new Bundle();
					bun.putLong("content_length", multipartEntity.getContentLength());
					msg.setData(bun);
					handler.sendMessage(msg);
				}
				
				httpResponse = httpClient.execute(httpPost);
			}
			
			// Get the response text and put it in a bundle
			
			int responseCode = httpResponse.getStatusLine().getStatusCode();
			
			if(handler!=null) {
				// what = 3 marks that the status line has arrived. The body has not been read yet.
				handler.sendEmptyMessage(3);
			}
			
			Log.d(tag, "status code: " + responseCode);
			
			bundle.putInt("response_code", responseCode);
			// The body must be read inside the try, because the finally block shuts the connection
			// manager down.
			// A response without a body, such as 204 No Content, has no entity and gives "".
			bundle.putString("response_text", httpResponse.getEntity() == null ? ""
					: readStream(httpResponse.getEntity().getContent()));
			bundle.putString("request_url", url);
			
			// Only the last Set-Cookie header is kept.
			Header header = httpResponse.getLastHeader("set-cookie");
			
			if(header != null) {
				bundle.putString("cookie", header.getValue());
			}
			
		}finally{
			
			if(multipartEntity != null)
				multipartEntity.consumeContent();
			
			// Each call makes its own client, so shutting down its manager closes every connection
			// this request opened.
			httpClient.getConnectionManager().shutdown();
			
			Log.d(tag, "connection shutdown");
		}
		
		return bundle;
	}
	
	public void setBaseUrl(String path) {
		baseUrl = path;
	}
	
	/**
	 * ProgressListener that will post back how many bytes have been transfered
	 * @param progress	Number of bytes transfered
	 */
	@Override
	public void transferred(long progress) {
		// This is called on the uploading thread for every write. The handler delivers the message
		// on its own looper.
		if(handler != null) {
			Message msg = Message.obtain();
			
			msg.what = 2;
			Bundle bun = new Bundle();
			bun.putLong("transferred", progress);
			msg.setData(bun);
			handler.sendMessage(msg);
		}
	}
}
