package com.dorrovio.ereturn.net;

import com.dorrovio.ereturn.App;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps a single shared AsyncHttpClient. Every request first checks the token's age. If the token
 * has expired, it logs in again with the stored credentials, saves the new token, and only then
 * sends the original request. A failed log-in sends it too, so that the caller's handler hears the
 * server's answer.
 */
public final class HttpUtils {

	private static HttpUtils httpUtils;
	private static AsyncHttpClient mAsyncHttpClient;

	/**
	 * The client is created together with the instance on the first call, and is reused for every
	 * later call.
	 */
	public static HttpUtils getInstance() {
		if (httpUtils == null) {
			httpUtils = new HttpUtils();
			mAsyncHttpClient = new AsyncHttpClient();
		}
		return httpUtils;
	}

	public void httpGet(final String url, final TextHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				// The original request is sent only from this success callback, which a failed
				// refresh reaches too (RefreshHandler), so it waits until the refresh has answered.
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.get(url, handler);
				}
			});
		} else {
			mAsyncHttpClient.get(url, handler);
		}
	}

	public void httpGetWebServiceJson(final String url,
			final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.get(url, handler);
				}
			});
		} else {
			mAsyncHttpClient.get(url, handler);
		}
	}

	public void httpGetWebServiceJson(final String url,
			final RequestParams params, final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.get(url, params, handler);
				}
			});
		} else {
			mAsyncHttpClient.get(url, params, handler);
		}
	}

	public void httpPostWebServiceJson(final String url,
			final RequestParams params, final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.post(url, params, handler);
				}
			});
		} else {
			mAsyncHttpClient.post(url, params, handler);
		}
	}

	public void httpPutWebServiceJson(final String url, final RequestParams params,
			final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.put(url, params, handler);
				}
			});
		} else {
			mAsyncHttpClient.put(url, params, handler);
		}
	}

	public void httpPutWebServiceJson(final String url,
			final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.put(url, handler);
				}
			});
		} else {
			mAsyncHttpClient.put(url, handler);
		}
	}

	public void httpDeleteWebServiceJson(final String url,
			final JsonHttpResponseHandler handler) {
		if (isTokenOverdue() == true) {
			// token过期，再次发出请求刷新token
			refresh_token(new RefreshHandler() {
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					System.out.println("Success");
					saveToken(response);
					mAsyncHttpClient.delete(url, handler);
				}
			});
		} else {
			mAsyncHttpClient.delete(url, handler);
		}
	}

	/**
	 * A header added here stays on the shared client and is sent with every later request.
	 */
	public void addHeader(String header, String value) {
		mAsyncHttpClient.addHeader(header, value);
	}

	/**
	 * A failed refresh goes on as a success with an empty reply, which saves nothing and sends the
	 * waiting request.
	 */
	private static class RefreshHandler extends JsonHttpResponseHandler {
		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable,
				JSONObject errorResponse) {
			onSuccess(statusCode, headers, new JSONObject());
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString,
				Throwable throwable) {
			onSuccess(statusCode, headers, new JSONObject());
		}
	}

	/**
	 * Logs in again with the password grant, using the telephone and password kept in App, and
	 * posts to the login URL.
	 */
	private void refresh_token(JsonHttpResponseHandler handler) {
		System.out.println("Refresh_Token");
		RequestParams params = new RequestParams();
		params.put("grant_type", "password");
		params.put("telephone", App.getInstance().getUsername());
		params.put("password", App.getInstance().getPassword());
		mAsyncHttpClient.post(URLTools.URL_Login, params, handler);
	}

	/**
	 * A token counts as expired once 86400 seconds have passed since created_at. For example, if
	 * created_at is 1000, the token is valid while now < 87400. When getLogin() is below 1 the
	 * token is never treated as overdue. created_at must parse as a long number of seconds.
	 */
	private boolean isTokenOverdue() {
		// token maximal lifetime is 24 hours which is 86400 seconds,use seconds
		// to compute
		boolean tokenOverdue = false;
		// Converted to seconds so it can be compared with created_at.
		long current_time = System.currentTimeMillis() / 1000;
		if (App.getInstance().getLogin() >= 1) {
			if (current_time < 86400 + Long.parseLong(App.getInstance().getTokenCreatedAt())) {
				System.out.println("tokenIsNotOverdue");
				tokenOverdue = false;
			} else {
				System.out.println("tokenIsOverdue");
				tokenOverdue = true;
			}
		} else {
			tokenOverdue = false;
		}
		return tokenOverdue;
	}

	/**
	 * Each field is stored only if its key is present. A missing key leaves the previous value in
	 * place.
	 */
	private void saveToken(JSONObject response) {
		if (response.has("access_token")) {
			try {
				App.getInstance().setAccessToken(response.getString("access_token"));
				// The waiting request goes out with the client's header, so it gets the new token too.
				addHeader("Authorization", "Bearer " + response.getString("access_token"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (response.has("created_at")) {
			try {
				App.getInstance().setTokenCreatedAt(response.getString("created_at"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
