/*
 * Asks a configured update server whether a newer core package or content package exists, and
 * reports the answer through a local broadcast. onStartCommand reads one flag from the start
 * intent and starts RequestTask. doInBackground runs off the main thread and sends two HTTPS GETs,
 * core first and then content. It stores the download URL of each reported update in the default
 * shared preferences for UpdateService to read, and returns one of UpdateService's result strings.
 * onPostExecute broadcasts "VBM_update_event" with that result and stops the service.
 */
package de.sytalin.basicapp.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckForUpdateService extends Service {

	/**
	 * These values travel in the "message" extra of "VBM_update_event"; MESSAGE_NO_UPDATE holds
	 * the same string as UpdateService.MESSAGE_NO_UPDATE.
	 */
	public static String MESSAGE_NO_UPDATE = "no_update";
	public static String MESSAGE_UPDATE_AVAILABLE = "update_available";

	/**
	 * Set again on each start from the intent, and read only when a no-update result is broadcast.
	 */
	private boolean showResultForNoUpdate;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// getExtras() is dereferenced directly, so the start intent must carry an extras bundle;
		// the flag falls back to false when the key is absent.
		showResultForNoUpdate = intent.getExtras().getBoolean("show_result_for_no_update", false);
		RequestTask task = new RequestTask();
		task.execute();
		// If the process is killed during a check, the system does not restart the service, so
		// that check is not retried.
		return START_NOT_STICKY;
	}

	private void sendMessageNoUpdate() {
		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("VBM_update_event");
		intent.putExtra("message", MESSAGE_NO_UPDATE);
		// show_message is added only when the starter asked for it, so receivers can stay silent
		// on routine no-update results.
		if (this.showResultForNoUpdate) {
			intent.putExtra("show_message", true);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void sendMessageUpdateAvailable(String type) {
		Log.d("sender", "Broadcasting message");
		Intent intent = new Intent("VBM_update_event");
		// type is UPDATE_CORE or UPDATE_CONTENT, the same strings UpdateService.onStartCommand
		// expects in its "type" extra.
		intent.putExtra("type", type);
		intent.putExtra("message", MESSAGE_UPDATE_AVAILABLE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	class RequestTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... uri) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response;
			String responseString = "";
			// Starts as NO_UPDATE and is raised only by a positive core or content answer.
			String result = UpdateService.NO_UPDATE;
			// UpdateService writes these keys after it installs an update; before that the
			// defaults "1", "1" and "unknown" are sent.
			String version_core = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("version_core", "1");
			String version_content = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("version_content", "1");
			String version_package = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("version_package", "unknown");

			Log.i("CHECKFORUPDATESERVICE", "Version Core: " + version_core);
			Log.i("CHECKFORUPDATESERVICE", "Version Content: " + version_content);
			Log.i("CHECKFORUPDATESERVICE", "Version Package: " + version_package);

			// encodedAuthority takes the stored value unchanged, so it may also hold a port, such
			// as "host:8443".
			String updateServer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("update_server", "www.updates.example");
			Uri.Builder builder = new Uri.Builder().scheme("https").encodedAuthority(updateServer).appendPath("de").appendPath("update")
					.appendQueryParameter("package", getPackageName()).appendQueryParameter("appversion", version_package)
					.appendQueryParameter("updatetype", "core").appendQueryParameter("actualversion", version_core);
			Uri updateUriCore = builder.build();

			builder = new Uri.Builder().scheme("https").encodedAuthority(updateServer).appendPath("de").appendPath("update")
					.appendQueryParameter("package", getPackageName()).appendQueryParameter("appversion", version_package)
					.appendQueryParameter("updatetype", "content").appendQueryParameter("actualversion", version_content);
			Uri updateUriContent = builder.build();
			
			Log.d("CHECK", updateUriCore.toString());

			try {
				response = httpclient.execute(new HttpGet(updateUriCore.toString()));
				StatusLine statusLine = response.getStatusLine();
				// Only a 200 body is kept; for other codes the entity stream is closed and the
				// IOException thrown here is caught below, so responseString stays empty.
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Close
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			JSONObject jsonResponse;

			boolean json_core_update;
			String json_core_url;
			try {
				// The expected body is {"update": bool, "url": string}; an empty string, malformed
				// JSON or a missing key all throw JSONException.
				jsonResponse = new JSONObject(responseString);
				json_core_update = jsonResponse.getBoolean("update");
				json_core_url = jsonResponse.getString("url");
			} catch (JSONException e1) {
				e1.printStackTrace();
				// the content check still runs
				json_core_update = false;
				json_core_url = "";
			}

			// The URL stored here is what UpdateService.startDownload reads under
			// "update_url_core".
			if (json_core_update) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("update_url_core", json_core_url);
				editor.commit();
				result = UpdateService.UPDATE_CORE;
			}

			/* zweiter Request */
			// the content URL of an earlier check is not downloaded again with a core update
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().remove("update_url_content").commit();
			// Reset so that a failed content request parses an empty string instead of the core
			// body again.
			responseString = "";
			try {
				response = httpclient.execute(new HttpGet(updateUriContent.toString()));
				StatusLine statusLine = response.getStatusLine();
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
				} else {
					// Close
					response.getEntity().getContent().close();
					throw new IOException(statusLine.getReasonPhrase());
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			boolean json_content_update;
			String json_content_url;
			try {
				jsonResponse = new JSONObject(responseString);
				json_content_update = jsonResponse.getBoolean("update");
				json_content_url = jsonResponse.getString("url");
			} catch (JSONException e1) {
				e1.printStackTrace();
				// A content parse failure returns at once, keeping whatever the core step decided.
				return result;
			}

			if (json_content_update) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("update_url_content", json_content_url);
				editor.commit();
				// Core wins. If both checks report updates, the result is UPDATE_CORE and both
				// URLs are stored, so UpdateService downloads the content after the core because
				// update_url_content is not empty.
				if (!result.equals(UpdateService.UPDATE_CORE)) {
					result = UpdateService.UPDATE_CONTENT;
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; each branch broadcasts exactly once and then stops the
			// service.
			if (result.equals(UpdateService.UPDATE_CONTENT) || result.equals(UpdateService.UPDATE_CORE)) {
				// ein Update ist verfügbar
				sendMessageUpdateAvailable(result);
				stopSelf();
			} else {
				// es liegt kein (neues)Update vor
				sendMessageNoUpdate();
				stopSelf();
			}

		}
	}

}
