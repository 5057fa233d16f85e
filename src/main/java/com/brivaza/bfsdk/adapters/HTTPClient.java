/*
 * Sends HTTP requests through one Volley queue shared by all instances and reports each result to
 * a Callback. A caller builds a Request (method, headers, query parameters or an explicit query
 * string, and a body). send() then turns it into a Volley StringRequest with a fixed retry policy
 * and queues it. Success wraps the body in a Response whose status is always OK. Failure wraps the
 * VolleyError in an Error holding the HTTP status, or NO_CONNECTION when there was no reply.
 */
package com.brivaza.bfsdk.adapters;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.brivaza.bfsdk.VVPlayer;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HTTPClient
{
	private static final String TAG = "HTTPClient";

	private static RequestQueue requestQueue;

	public HTTPClient(Context context) {
		// The queue is created only by the first instance, from its Context, and later instances
		// reuse it. The cookie handler set here applies to the whole process.
		if (requestQueue == null) {
			CookieHandler.setDefault(new CookieManager());
			requestQueue = Volley.newRequestQueue(context);
		}
	}

	public void send(final Request request, final Callback callback) {
		// The Volley request is built before logging, so the logged URL already includes the query
		// string.
		final StringRequest sRequest = request.getVolleyRequest(callback);
		Log.debug(TAG, "Sending " + RequestMethod.toString(request.getMethod()) + " to " + sRequest.getUrl());
		requestQueue.add(sRequest);
	}

	/**
	 * Receives the final outcome of a send, after retries: onSuccess with the body, or onError
	 * with the failure.
	 */
	public abstract static class Callback {

		public abstract void onSuccess(Response response);
		public abstract void onError(Error error);
	}

	public static class RequestMethod {

		// Values match Volley's Request.Method
		public static final int GET = 0;
		public static final int POST = 1;
		public static final int PUT = 2;
		public static final int DELETE = 3;
		public static final int HEAD = 4;
		public static final int PATCH = 7;

		/**
		 * Codes not listed here, such as 5 or 6, give "UNKNOWN".
		 */
		public static final String toString(int method) {

			switch (method) {
				case GET:
					return "GET";
				case POST:
					return "POST";
				case PUT:
					return "PUT";
				case DELETE:
					return "DELETE";
				case HEAD:
					return "HEAD";
				case PATCH:
					return "PATCH";
				default:
					return "UNKNOWN";
			}
		}
	}

	public static class StatusCode {

		/**
		 * Not an HTTP status. Error uses it when Volley has no network response to read a code
		 * from.
		 */
		public static final int NO_CONNECTION = -1;

		public static final int OK = 200;
		public static final int CREATED = 201;
		public static final int ACCEPTED = 202;
		public static final int NO_CONTENT = 204;

		public static final int MOVED_PERMANENTLY = 301;
		public static final int FOUND = 302;
		public static final int NOT_MODIFIED = 304;

		public static final int BAD_REQUEST = 400;
		public static final int UNAUTHORIZED = 401;
		public static final int FORBIDDEN = 403;
		public static final int NOT_FOUND = 404;

		public static final int INTERNAL_SERVER_ERROR = 500;
		public static final int BAD_GATEWAY = 502;
		public static final int SERVICE_UNAVAILABLE = 503;
	}

	public static class Request
	{

		private final String url;
		private final Map<String, String> headers;
		private final Map<String, String> queryParams;

		private int method;
		private String queryString;
		private String body;

		public Request(String url) {

			this.url = url;
			this.method = RequestMethod.GET;
			// Every request starts with a User-Agent header from VVPlayer.INSTANCE.info(); calling
			// addHeader with the same key replaces it.
			this.headers = new HashMap<String, String>() {{
				this.put("User-Agent", VVPlayer.INSTANCE.info());
			}};
			this.queryParams = new HashMap<>();
			this.queryString = "";
			this.body = "";
		}

		public void addHeader(String key, String value) {
			this.headers.put(key, value);
		}

		public void setMethod(int method) {
			this.method = method;
		}

		public int getMethod() {
			return this.method;
		}

		public void addQueryParam(String key, String value) {
			this.queryParams.put(key, value);
		}

		public void setQueryString(String queryString) {
			// The "?" is added here, so pass the string without it. Once this is set, parameters
			// from addQueryParam are ignored.
			this.queryString = "?" + queryString;
		}

		public void setBody(String body) {
			this.body = body;
		}

		private StringRequest getVolleyRequest(final Callback callback) {

			com.android.volley.Response.Listener<String> successListener = new com.android.volley.Response.Listener<String>() {
				@Override
				public void onResponse(String responseBody) {
					callback.onSuccess(new Response(responseBody));
				}
			};

			com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onError(new Error(error));
				}
			};

			// Build the query string from the added parameters unless one was set explicitly
			if (this.queryString == null || this.queryString.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				// Keys and values are URL-encoded as UTF-8 in HashMap order, which is unspecified;
				// for example, {q: "a b"} becomes "?q=a+b".
				for (Map.Entry<String, String> requestQueryParam : this.queryParams.entrySet()) {
					sb.append(sb.length() == 0 ? '?' : '&');
					try {
						sb.append(URLEncoder.encode(requestQueryParam.getKey(), "UTF-8"));
						sb.append('=');
						sb.append(URLEncoder.encode(requestQueryParam.getValue(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// swallow Exception
					}
				}
				// The built string is stored in the field, so building the same Request again
				// reuses it and leaves out any parameters added later.
				this.queryString = sb.toString();
			}

			StringRequest sRequest = new StringRequest(this.method, this.url + this.queryString, successListener, errorListener) {

				@Override
				public Map<String, String> getHeaders() {
					return Request.this.headers;
				}

				@Override
				public byte[] getBody() {
					// Uses the platform default charset; the default empty body sends zero bytes.
					return Request.this.body.getBytes();
				}
			};
			int timeout = 5000;
			int maxRetries = 2;
			float backoff = 1.3f;
			// Each Volley retry grows the timeout by timeout × backoff: 5000 ms, then 11,500 ms,
			// then 26,450 ms, over at most three attempts.
			sRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backoff));

			return sRequest;
		}
	}

	public static class Response {

		private final int status;
		private final String body;

		private Response(String responseBody) {
			// Volley's success listener passes only the body, so every Response built here reports
			// OK.
			this.status = StatusCode.OK;
			this.body = responseBody;
		}

		public int getStatus() {
			return this.status;
		}

		public String getStatusString() {

			switch(this.status) {
				case StatusCode.OK:
					return "OK";
				case StatusCode.CREATED:
					return "CREATED";
				case StatusCode.ACCEPTED:
					return "ACCEPTED";
				case StatusCode.NO_CONTENT:
					return "NO_CONTENT";
				case StatusCode.MOVED_PERMANENTLY:
					return "MOVED_PERMANENTLY";
				case StatusCode.FOUND:
					return "FOUND";
				case StatusCode.NOT_MODIFIED:
					return "NOT_MODIFIED";
				case StatusCode.BAD_REQUEST:
					return "BAD_REQUEST";
				case StatusCode.UNAUTHORIZED:
					return "UNAUTHORIZED";
				case StatusCode.FORBIDDEN:
					return "FORBIDDEN";
				case StatusCode.NOT_FOUND:
					return "NOT_FOUND";
				case StatusCode.INTERNAL_SERVER_ERROR:
					return "INTERNAL_SERVER_ERROR";
				case StatusCode.BAD_GATEWAY:
					return "BAD_GATEWAY";
				case StatusCode.SERVICE_UNAVAILABLE:
					return "SERVICE_UNAVAILABLE";
				case StatusCode.NO_CONNECTION:
					return "NO_CONNECTION";
				default:
					return "OTHER";
			}
		}

		public String getBody() {
			return this.body;
		}
	}

	public static class Error {

		private final int statusCode;
		private final String data;
		private final String message;

		private Error(VolleyError volleyError) {
			// With no network response, data stays null and the status is set to NO_CONNECTION.
			if (volleyError.networkResponse != null) {
				this.data = new String(volleyError.networkResponse.data);
				this.statusCode = volleyError.networkResponse.statusCode;
			} else {
				this.data = null;
				this.statusCode = StatusCode.NO_CONNECTION;
			}
			this.message = volleyError.toString();
		}

		public int getStatusCode() {
			return this.statusCode;
		}

		public String getMessage() {
			return this.message;
		}

		public String getData() {
			return this.data;
		}
	}
}
