/*
 * Runs one HTTP GET off the main thread and delivers the parsed body on the main thread.
 * doInBackground appends the URL-encoded share code to the static contentUrl, reads the whole
 * response and parses it. onPostExecute, which AsyncTask runs afterwards, passes on only a
 * non-null result. Because contentUrl is static, changing it affects every task started after the
 * change.
 */
package com.aldatia.niceplayfb;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * Fetches the post content for a share code from the game's server: a JSON array whose element 0
 * is the own-wall post and element 1 the post for a friend. A failed fetch, or a body that is not
 * a JSON array, is logged and reaches no listener.
 */
public class AsyncTaskForFB extends AsyncTask<Void, Void, JSONArray> {

	/** Address of the game's share content; the share code is added as the shareCode parameter. */
	public static String contentUrl = "http://www.game-site.example/share/content";

	private final String shareCode;
	private final OnAldaTiaFBAsyncTaskListener listener;

	public AsyncTaskForFB(Activity activity, String shareCode,
			OnAldaTiaFBAsyncTaskListener listener) {
		this.shareCode = shareCode;
		this.listener = listener;
	}

	/**
	 * Starts the task on AsyncTask's default executor. An instance runs only once, and a second
	 * call throws IllegalStateException.
	 */
	public void fireInTheHole() {
		execute();
	}

	@Override
	protected JSONArray doInBackground(Void... nothing) {
		try {
			String address = contentUrl;
			if (shareCode != null)
				address += "?shareCode=" + URLEncoder.encode(shareCode, "UTF-8");
			HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
			try {
				// an answer other than 2xx throws here
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
					body.write(buffer, 0, n);
				// A body that is a JSON object rather than an array throws JSONException here, so
				// it ends as null in the catch below.
				return new JSONArray(body.toString("UTF-8"));
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			Log.e("niceplayfb", "share content for " + shareCode + " not fetched", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(JSONArray result) {
		if (result != null && listener != null)
			listener.onAldaTiaFBAsyncTaskCompletion(result);
	}

	public static interface OnAldaTiaFBAsyncTaskListener {
		public void onAldaTiaFBAsyncTaskCompletion(JSONArray result);
	}
}
