/*
 * Sends a verification code to a server as a form-encoded POST through ObspClient and reports the
 * outcome to a Listener. checkCode builds the body from the device uid, branding and code.
 * ObspClient later calls onSuccess, whose body is parsed into a Response, or onError, which passes
 * null. The nested HttpRequestListener adapts AndroidHttpRequest callbacks and posts at most one
 * result to the main thread through the checker's mainHandler.
 */
package com.opera.android.invitation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.AndroidHttpRequest;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ObspClient;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class UserVerificationChecker implements ObspClient.Listener {
	final Listener listener;

	/**
	 * Bound to the main looper so that HttpRequestListener can run listener callbacks on the UI
	 * thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ObspClient client;

	public UserVerificationChecker(Listener listener) {
		this.listener = listener;
		client = new ObspClient(this);
	}

	/**
	 * Produces a body shaped like uid=U&branding=B&code=C, which matches the form-urlencoded
	 * header that checkCode sends.
	 */
	private String buildPostBody(Context ctx, String deviceToken) {
		StringBuilder sb = new StringBuilder();
		sb.append("uid=").append(DeviceInfoUtils.getUid(ctx)).append('&');
		sb.append("branding=").append(DeviceInfoUtils.getBranding(ctx)).append('&');
		sb.append("code=").append(deviceToken);
		return sb.toString();
	}

	@Override
	public void onError(int errorCode, String message) {
		listener.onResult(null);
	}

	/**
	 * Returns at once, and the answer arrives later through onSuccess or onError. Headers are
	 * passed as one newline-separated string of Name:Value lines.
	 */
	public void checkCode(Context ctx, String code) {
		client.fetchWithExtra(
				// The "invitation-server-url" switch of the command line file points the check at
				// another server.
				CommandLine.getInstance().getString("invitation-server-url",
						"https://invitecode.browser.example/check"),
				"Content-Type:application/x-www-form-urlencoded\nAccept:application/json",
				buildPostBody(ctx, code));
	}

	@Override
	public void onSuccess(String response) {
		listener.onResult(Response.parse(response));
	}

	public interface Listener {
		void onResult(final Response r);
	}

	public static class Response {
		/**
		 * The fields are read in order, so when valid parses but reason is missing, valid keeps
		 * the parsed value and reason stays "invalid". Text that is not JSON keeps both defaults.
		 */
		static Response parse(String response) {
			assert response != null;
			Response r = new Response();
			try {
				JSONObject json = new JSONObject(response);
				r.valid = json.getBoolean("valid");
				r.reason = json.getString("reason");
			} catch (JSONException e) {
				// invalid format: false.
			}
			return r;
		}

		public boolean valid = false;
		public String reason = "invalid";
	}

	static class HttpRequestListener implements AndroidHttpRequest.Listener {
		UserVerificationChecker checker;

		/**
		 * Sets finished before posting, so any later callback is dropped. The listener is skipped
		 * if it is null when the post runs.
		 */
		private void deliver(final Response r) {
			if (!finished) {
				finished = true;
				checker.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (checker.listener != null) {
							checker.listener.onResult(r);
						}
					}
				});
			}
		}

		@Override
		public void onError(int code, String message) {
			deliver(null);
		}

		private boolean finished;

		@Override
		public void onResponse(int respCode, String respBody, Header[] headers) {
			// A 200 status delivers nothing here, and the result waits for onData.
			if (respCode != 200)
				deliver(null);
		}

		@Override
		public void onData(byte[] buffer, int offset, int count) {
			// Only the first chunk is parsed, because deliver sets finished and later chunks are
			// ignored.
			if (!finished) {
				deliver(Response.parse(new String(buffer, offset, count)));
			}
		}
	}
}
