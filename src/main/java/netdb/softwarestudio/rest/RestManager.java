/*
 * Sends HTTP GET, POST, PUT and DELETE requests off the caller's thread and hands each outcome to
 * a RestToolCallbackDelegate. GET, PUT and DELETE first append the parameter map to the URI as a
 * query string, while POST and PUT turn an object into a JSON body with the shared ObjectMapper. A
 * 2xx response body is rewritten, passed through Escape.unescape, and read into the requested
 * class, while a non-2xx status or any exception goes to fail. With a null return class, POST, PUT
 * and DELETE report only the status code.
 */
package netdb.softwarestudio.rest;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Static-only helper. Each call starts its own thread and DefaultHttpClient, returns at once,
 * reports through the callback from that thread, and then shuts that client down.
 */
public class RestManager {
	
	/**
	 * Shared by every request thread: it turns request objects into JSON and maps response JSON
	 * onto the requested class.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();
	/**
	 * Builds the parser that objectMapper reads each rewritten response string from.
	 */
	private static JsonFactory jsonFactory = new JsonFactory();
	
	/**
	 * Private, so the class is reached only through its static methods.
	 */
	private RestManager() {
		
	}
	
	/**
	 * Turns the value into a string first with String.valueOf, so numbers and other objects are
	 * encoded in their toString form.
	 */
	private static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Returns before the request is sent, and the result reaches the callback later as an instance
	 * of mappingClass or as a fail string.
	 */
	public static <T>
		void getObject (final String URI, final Map<String, Object> parameters, final Class<T> mappingClass, final RestToolCallbackDelegate callback) {
		
		new Thread() {
			public void run() {
				String URL = URI;
				Object[] keys = null;
				
				if (parameters != null)
					keys = parameters.keySet().toArray();
				
				// Null or empty parameters leave URI unchanged. Otherwise keys, as given, and
				// values, form-encoded as UTF-8, are joined in the map's iteration order. For
				// example, {a=1, b=x y&z} gives URI?a=1&b=x+y%26z, and a null value becomes "null".
				if (keys != null && keys.length > 0) {
					URL += "?";
					for (int i = 0 ; i < keys.length ; i++) {
						String key = (String) keys[i];
						if (i == 0)
							URL += key + "=" + encode(parameters.get(key));
						else
							URL += "&" + key + "=" + encode(parameters.get(key));
					}
				}

		        // Asks for a JSON reply, and no body is attached to the GET.
		        HttpGet request = new HttpGet(URL);
		        request.addHeader("Accept", "application/json");
		        // A new client for each call, shut down in the finally block whether the request
		        // succeeds, fails or throws.
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        
				try {
					
					HttpResponse httpResponse = httpClient.execute(request);
					
		    		JsonParser jp;				
		    		
					// Integer division accepts the whole 2xx range: 204 / 100 is 2, while 301 /
					// 100 is 3 and sends the body text to fail.
					if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
						// Each %0A becomes a backslash followed by n, and each %22 becomes a
						// backslash followed by %22. The replacement strings escape the backslash
						// for both Java and the regex replacement syntax.
						String retSrc = EntityUtils.toString(httpResponse.getEntity())
								           .replaceAll("%0A", "\\\\\\n").replaceAll("%22", "\\\\\\%22");			
						
				    	// Escape runs after the rewrite, so its input already holds those
				    	// backslash forms.
				    	retSrc = Escape.unescape(retSrc);
						jp = jsonFactory.createJsonParser(retSrc);
						// A body that does not fit mappingClass throws here and is reported
						// through fail instead of success.
						T result = objectMapper.readValue(jp, mappingClass);
						callback.success(result);
					}
					
					else
						callback.fail(EntityUtils.toString(httpResponse.getEntity()));
	
				} catch (Exception e) {
					// Only getObject prints the trace; the callback gets the exception's toString,
					// which holds its class name and message.
					e.printStackTrace();
					// An exception thrown by callback.success itself is also caught here, so fail
					// can run after success.
					callback.fail(e.toString());
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	/**
	 * Posts the object as JSON to URI with no query string; returnMappingClass decides whether a
	 * parsed body or only the status code reaches success.
	 */
	public static <T, E>
		void postObject (final String URI, final Object object, final Class<T> postMappingClass, final Class<E> returnMappingClass, final RestToolCallbackDelegate callback) {
		
		new Thread() {
			public void run() {
		        HttpPost request = new HttpPost(URI);
		        request.addHeader("Content-Type", "application/json;charset=UTF-8");
		        DefaultHttpClient httpClient = new DefaultHttpClient();
				
		        try {
		        	// If the object cannot be turned into JSON, the exception is caught below and
		        	// reported through fail before any request is sent.
		        	String objData = objectMapper.writeValueAsString(object);
					request.setEntity(new StringEntity(objData, "UTF-8"));		        

					HttpResponse httpResponse = httpClient.execute(request);
		    		
		    		String retSrc = null;
		    		
		    		// With no return class, the body of a 2xx reply is never read, and success
		    		// gets the code as text, for example "201".
		    		if (returnMappingClass == null) {
		    			if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        		retSrc = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			        		callback.success(retSrc);
		        		}
		        		else
		        			callback.fail(EntityUtils.toString(httpResponse.getEntity()));
		        		// Returning here still runs the finally block, so the client is shut down
		        		// on this path too.
		        		return;
		        	}
		    		
		    		JsonParser jp;
		    		
		        	// From here the reply is handled as in getObject, with returnMappingClass as
		        	// the target type.
		        	if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        	retSrc = EntityUtils.toString(httpResponse.getEntity()).replaceAll("%0A", "\\\\\\n").replaceAll("%22", "\\\\\\%22");
			    		retSrc = Escape.unescape(retSrc);
			    		jp = jsonFactory.createJsonParser(retSrc);
						E result = objectMapper.readValue(jp, returnMappingClass);
						callback.success(result);
		    		}
		    		else
		    			callback.fail(EntityUtils.toString(httpResponse.getEntity()));

				} catch (Exception e) {
					// No stack trace is printed here; only the callback learns of the error.
					callback.fail(e.toString());
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	/**
	 * Combines getObject's query-string building with postObject's JSON body, then handles the
	 * reply as postObject does.
	 */
	public static <T, E>
		void putObject (final String URI, final Map<String, Object> parameters, final Object object, final Class<T> putMappingClass, final Class<E> returnMappingClass, final RestToolCallbackDelegate callback) {
		new Thread() {
			public void run() {	
				String URL = URI;
				Object[] keys = null;
				
				if (parameters != null)
					keys = parameters.keySet().toArray();
				
				// Same query-string rule as getObject: null or empty parameters leave URI
				// unchanged.
				if (keys != null && keys.length > 0) {
					URL += "?";
					for (int i = 0 ; i < keys.length ; i++) {
						String key = (String) keys[i];
						if (i == 0)
							URL += key + "=" + encode(parameters.get(key));
						else
							URL += "&" + key + "=" + encode(parameters.get(key));
					}
				}
		        HttpPut request = new HttpPut(URL);
		        request.addHeader("Content-Type", "application/json;charset=UTF-8");
		        DefaultHttpClient httpClient = new DefaultHttpClient();
		        
				try {
					// The body is built after the URL, so a failure here is still reported through
					// fail and the client is still shut down.
					String objData = objectMapper.writeValueAsString(object);
					request.setEntity(new StringEntity(objData, "UTF-8"));
					HttpResponse httpResponse = httpClient.execute(request);
					
		    		JsonParser jp;
		    		
		    		String retSrc = null;
		    		
		    		if (returnMappingClass == null) {
		    			if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        		retSrc = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			        		callback.success(retSrc);
		        		}
		        		else
		        			callback.fail(EntityUtils.toString(httpResponse.getEntity()));
		        		return;
		        	}
		    		
		        	if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        	retSrc = EntityUtils.toString(httpResponse.getEntity())
			                    .replaceAll("%0A", "\\\\\\n").replaceAll("%22", "\\\\\\%22");
			    		retSrc = Escape.unescape(retSrc);
			    		jp = jsonFactory.createJsonParser(retSrc);
						E result = objectMapper.readValue(jp, returnMappingClass);
						callback.success(result);
		    		}
		    		else
		    			callback.fail(EntityUtils.toString(httpResponse.getEntity()));
	
				} catch (Exception e) {
					callback.fail(e.toString());
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
	
	/**
	 * Sends a DELETE with the parameters as a query string and no body, then handles the reply as
	 * postObject does.
	 */
	public static <E>
		void deleteObject (final String URI, final Map<String, Object> parameters, final Class<E> returnMappingClass, final RestToolCallbackDelegate callback) {
		new Thread() {
			public void run() {
				
				String URL = URI;
				Object[] keys = null;
				
				if (parameters != null)
					keys = parameters.keySet().toArray();
				
				if (keys != null && keys.length > 0) {
					URL += "?";
					for (int i = 0 ; i < keys.length ; i++) {
						String key = (String) keys[i];
						if (i == 0)
							URL += key + "=" + encode(parameters.get(key));
						else
							URL += "&" + key + "=" + encode(parameters.get(key));
					}
				}
				HttpDelete request = new HttpDelete(URL);
				request.addHeader("Content-Type", "application/json;charset=UTF-8");
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(request);
					
		    		String retSrc = null;		    		
		    		JsonParser jp;
	    		
		    		// A null returnMappingClass makes success receive the status as text, for
		    		// example "204".
		    		if (returnMappingClass == null) {
		    			if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        		retSrc = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			        		callback.success(retSrc);
		        		}
		        		else
		        			callback.fail(EntityUtils.toString(httpResponse.getEntity()));
		        		return;
		        	}
		        	
		        	if (httpResponse.getStatusLine().getStatusCode() / 100 == 2) {
			        	retSrc = EntityUtils.toString(httpResponse.getEntity()).replaceAll("%0A", "\\\\\\n").replaceAll("%22", "\\\\\\%22");
			    		retSrc = Escape.unescape(retSrc);
			    		jp = jsonFactory.createJsonParser(retSrc);
						E result = objectMapper.readValue(jp, returnMappingClass);
						callback.success(result);
		    		}
		    		else
		    			callback.fail(EntityUtils.toString(httpResponse.getEntity()));
				} catch (Exception e) {
					callback.fail(e.toString());
				} finally {
					// Runs on every path, including the early return above.
					httpClient.getConnectionManager().shutdown();
				}
			}
		}.start();
	}
}
