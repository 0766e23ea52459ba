/*
 * Builds an Apache HttpClient request from a verb, the base URL joined to a path, optional query
 * parameters and an optional JSON body, runs it on a new thread, and posts the status and body
 * back to the main looper. Every public verb method funnels into request. request copies the
 * shared headers under the instance lock, lets per-call headers override them, and sets Accept to
 * the given content type. A URL that cannot be built and a server that cannot be reached both
 * reach the handler as STATUS_UNREACHABLE with the exception message as text.
 */
package com.torverex.protocol.lib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torverex.protocol.lib.helpers.ProtocolConstants;
import com.torverex.protocol.lib.helpers.ProtocolConstants.HttpMethod;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Sends HTTP requests to one base URL off the main thread and hands each answer back on the main
 * thread. Headers added with addHeader go with every later request.
 */
public class Protocol {

	/**
	 * The status a handler or broadcast gets when the server could not be reached.
	 */
	public static final int STATUS_UNREACHABLE = 0;

	/**
	 * Created lazily by getInstance. AppTest sets it back to null by reflection after each test.
	 */
	private static Protocol instance;

	/**
	 * Shared headers sent with every request, guarded by the instance lock in addHeader and
	 * request. Insertion order is the order in which they are set on a request.
	 */
	private final Map<String, String> headers = new LinkedHashMap<String, String>();
	/**
	 * Bound to the main looper, so deliver runs handlers on the main thread from whichever thread
	 * calls it.
	 */
	private final Handler mainThread = new Handler(Looper.getMainLooper());
	private String baseUrl = "";
	private boolean debug = false;

	private Protocol() {
	}

	/**
	 * Synchronized so that two first callers cannot each create an instance.
	 */
	public static synchronized Protocol getInstance() {
		if (instance == null) {
			instance = new Protocol();
		}
		return instance;
	}

	/**
	 * Read when request builds a URL on the calling thread, so a change affects only requests
	 * built after it.
	 */
	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Replaces any header of the same name.
	 */
	public synchronized void addHeader(String name, String value) {
		headers.put(name, value);
	}

	public boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which yields false here.
		return network != null && network.isConnected();
	}

	/**
	 * Broadcasts the intent with the extras "status", "response" and "headers" (the response's
	 * headers by the names the server sent).
	 */
	public void doGet(String path, final Map<String, String> requestHeaders, Map<String, Object> params,
			String contentType, final Context context, final Intent intent) {
		request(HttpMethod.HTTP_GET, path, requestHeaders, params, null, contentType, new ProtocolResponse() {
			@Override
			public void handleResponse(HttpResponse response, int status, String body) {
				// On failure response is null and the extra is an empty map. A header name the
				// server repeats keeps only its last value.
				HashMap<String, String> responseHeaders = new HashMap<String, String>();
				if (response != null) {
					for (Header header : response.getAllHeaders()) {
						responseHeaders.put(header.getName(), header.getValue());
					}
				}
				intent.putExtra("status", status);
				intent.putExtra("response", body);
				intent.putExtra("headers", responseHeaders);
				context.sendBroadcast(intent);
			}
		});
	}

	public void doPost(String path, Map<String, Object> params, String contentType, ProtocolResponse handler) {
		// The params map becomes the JSON body. POST sends no query parameters and no per-call
		// headers.
		request(HttpMethod.HTTP_POST, path, null, null, new JSONObject(params).toString(), contentType, handler);
	}

	public void doPut(String path, JSONObject body, String contentType, ProtocolResponse handler) {
		// A null body throws NullPointerException on the calling thread before any request is
		// built.
		request(HttpMethod.HTTP_PUT, path, null, null, body.toString(), contentType, handler);
	}

	public void doDelete(String path, Map<String, Object> params, String contentType, ProtocolResponse handler) {
		// DELETE carries its params in the query string and sends no body.
		request(HttpMethod.HTTP_DELETE, path, null, params, null, contentType, handler);
	}

	private void request(final HttpMethod method, final String path, final Map<String, String> requestHeaders,
			final Map<String, Object> params, final String body, final String contentType,
			final ProtocolResponse handler) {
		final HttpRequestBase request;
		try {
			// URIBuilder rejects a malformed URL with URISyntaxException, which the catch below
			// turns into STATUS_UNREACHABLE.
			URIBuilder uri = new URIBuilder(baseUrl + path);
			if (params != null) {
				for (Map.Entry<String, Object> param : params.entrySet()) {
					// String.valueOf turns a null value into the text "null". Each entry is
					// appended as its own parameter.
					uri.addParameter(param.getKey(), String.valueOf(param.getValue()));
				}
			}
			request = newRequest(method, uri.toString());
		} catch (Exception e) {
			Log.e(ProtocolConstants.LOG_TAG, "Bad URL: " + baseUrl + path, e);
			deliver(handler, null, STATUS_UNREACHABLE, e.getMessage());
			return;
		}
		Map<String, String> allHeaders;
		synchronized (this) {
			// The map is copied under the lock so that addHeader on another thread cannot change
			// it while it is iterated.
			allHeaders = new LinkedHashMap<String, String>(headers);
		}
		if (requestHeaders != null) {
			// A per-call header replaces a shared header of the same name.
			allHeaders.putAll(requestHeaders);
		}
		for (Map.Entry<String, String> header : allHeaders.entrySet()) {
			request.setHeader(header.getKey(), header.getValue());
		}
		// Set after the loop, so it overrides any Accept header from either map.
		request.setHeader("Accept", contentType);
		if (body != null) {
			// Of the shown callers, only doPost and doPut pass a body, and both build
			// entity-enclosing requests, so the cast below holds.
			StringEntity entity = new StringEntity(body, "UTF-8");
			entity.setContentType(contentType);
			((HttpEntityEnclosingRequestBase) request).setEntity(entity);
		}
		if (debug) {
			Log.d(ProtocolConstants.LOG_TAG, method + " " + request.getURI() + (body != null ? " " + body : ""));
		}
		// One new thread per request with no pool, so answers to several requests may arrive in
		// any order.
		new Thread(new Runnable() {
			public void run() {
				HttpResponse response = null;
				int status;
				String text;
				// try-with-resources closes the response and then the client, after the body has
				// already been read into text.
				try (CloseableHttpClient client = HttpClients.createDefault();
						CloseableHttpResponse answer = client.execute(request)) {
					response = answer;
					status = answer.getStatusLine().getStatusCode();
					// A response without an entity yields empty text rather than null.
					text = answer.getEntity() == null ? "" : EntityUtils.toString(answer.getEntity(), "UTF-8");
				} catch (IOException e) {
					Log.e(ProtocolConstants.LOG_TAG, method + " " + request.getURI() + " failed", e);
					status = STATUS_UNREACHABLE;
					// String.valueOf keeps text non-null even when the exception carries no
					// message.
					text = String.valueOf(e.getMessage());
				}
				if (debug) {
					Log.d(ProtocolConstants.LOG_TAG, status + " " + text);
				}
				deliver(handler, response, status, text);
			}
		}).start();
	}

	private static HttpRequestBase newRequest(HttpMethod method, String url) {
		switch (method) {
		case HTTP_POST:
			return new HttpPost(url);
		case HTTP_PUT:
			return new HttpPut(url);
		case HTTP_DELETE:
			return new HttpDelete(url);
		default:
			// Covers HTTP_GET and any other constant not listed above.
			return new HttpGet(url);
		}
	}

	private void deliver(final ProtocolResponse handler, final HttpResponse response, final int status,
			final String text) {
		mainThread.post(new Runnable() {
			public void run() {
				// handler must be non-null. It is called on the main thread whether the request
				// succeeded or failed.
				handler.handleResponse(response, status, text);
			}
		});
	}
}
