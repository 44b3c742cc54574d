/*
 * Installs a process-wide java.net ResponseCache that keeps successful GET bodies as files under
 * the app cache directory. initCache must run first: it stores the context that getBodyPath needs
 * and registers ImageCache as the default. URL connections then ask it for stored responses and
 * offer it new ones. Files are named by a hash of the URI, written through FileCacheRequest and
 * served back through FileCacheResponse with a synthetic 200 status line.
 */
package com.alralor.frg.util;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequestManager {
	
	private static final String LOG_TAG = HttpRequestManager.class.getSimpleName();
	private static final HttpRequestManager instance = new HttpRequestManager();
    
	private Context appContext;

	/**
	 * Ties one URI's cache file to the connection's write; abort deletes a partly written file so
	 * a later get does not serve it.
	 */
	private class FileCacheRequest extends CacheRequest {

		private final File bodyFile;
		
		private FileCacheRequest(URI uri) {
			this.bodyFile = getBodyPath(uri);
		}
		
		@Override
		public void abort() {
			if (bodyFile != null && bodyFile.exists()) {
				bodyFile.delete();
			}
		}

		@Override
		public OutputStream getBody() throws IOException {
			
			// Opens the file fresh, replacing any earlier body stored under the same name.
			return new FileOutputStream(bodyFile);
		}
	
	}
	
	private class FileCacheResponse extends CacheResponse {

		
		private final File bodyFile;
		private final Map<String,List<String>> headers;
		private FileCacheResponse(File bodyFile, Map<String,List<String>> headers) {
			this.bodyFile = bodyFile;
			this.headers = headers;
		}

		@Override
		public InputStream getBody() throws IOException {
			return new FileInputStream(bodyFile);
		}

		@Override
		public Map<String, List<String>> getHeaders() throws IOException {
			return headers;
		}
		
	}
	
	private class ImageCache extends ResponseCache {

		@Override
		public CacheResponse get(URI uri, String requestMethod, Map<String, List<String>> requestHeaders)
				throws IOException {
			
			FileCacheResponse response = null;
			
			
			//can't cache posts for now
			if (requestMethod == null || !requestMethod.equalsIgnoreCase("get")) {
				return response;
			}
			
			//check that it isn't an api call
			if (uri.getPath() != null && uri.getPath().endsWith(".do") && !HttpRequestManager.this.isUseCachedApiCalls()) {
				return response;
			}
			
			File bodyFile = getBodyPath(uri);
			
			if (bodyFile != null && bodyFile.exists()) {
				long lastModified = bodyFile.lastModified();
				
				//check if older than a week, ignore it if it is
				if (System.currentTimeMillis() - lastModified > DateUtils.WEEK_IN_MILLIS) {
					return response;
				}
				
				// Only 200 answers are stored; the connection reads the status line under the null key.
				response = new FileCacheResponse(bodyFile, Collections.singletonMap((String) null,
						Collections.singletonList("HTTP/1.1 200 OK")));
			}
			
			return response;
		}

		@Override
		public CacheRequest put(URI uri, URLConnection connection) throws IOException {
			
			CacheRequest request = null;
			
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection conn = (HttpURLConnection)connection;
				
				if ("get".equalsIgnoreCase(conn.getRequestMethod()) && conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					
					String contentType = conn.getContentType();
					// Compares only the media type before any ';', e.g. "application/json;
					// charset=utf-8" becomes "application/json"; other types, non-GET methods and
					// non-200 codes return null, so nothing is stored.
					if (contentType != null && allowedMimeTypes.contains(contentType.split(";")[0].trim())) {
						try {
							request = new FileCacheRequest(connection.getURL().toURI());
						} catch (URISyntaxException e) {
							Log.w(LOG_TAG, "Unexpected error translating URL to URI " + connection.getURL(), e);
						}
					}
				}
			}
						
			return request;
		}
		
	}
	
	public static HttpRequestManager getInstance() {
		return instance;
	}

	/**
	 * Filled once in the constructor with the four media types that put will store.
	 */
	private final Set<String> allowedMimeTypes = new HashSet<String>();
	
	private HttpRequestManager() {
		allowedMimeTypes.add("image/png");
		allowedMimeTypes.add("image/jpeg");
		allowedMimeTypes.add("application/javascript");
		allowedMimeTypes.add("application/json");
	
	}
	
	public void initCache(Context context) {
		this.appContext = context;
		
		ResponseCache.setDefault(new ImageCache());
	}
	
	/**
	 * The name is the hex form of the URI string's hashCode, e.g. a hash of -1 becomes "ffffffff".
	 * Each call also creates "cache_store" under getCacheDir, which needs appContext set by
	 * initCache before any cache traffic.
	 */
	private File getBodyPath(URI uri) {
		String fileName = Integer.toHexString(uri.toString().hashCode());
		File baseDir = new File(appContext.getCacheDir(), "cache_store");
		baseDir.mkdirs();
		return new File(baseDir, fileName);

	}
	
	/**
	 * Read by ImageCache.get on every lookup; false by default, so ".do" calls are not served from
	 * files.
	 */
	private boolean useCachedApiCalls = false;

	public boolean isUseCachedApiCalls() {
		return useCachedApiCalls;
	}

	public void setUseCachedApiCalls(boolean useCachedApiCalls) {
		this.useCachedApiCalls = useCachedApiCalls;
	}
	
}
