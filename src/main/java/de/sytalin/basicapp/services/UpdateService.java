/*
 * Downloads and installs the core and content update archives through the system DownloadManager,
 * using the URLs that CheckForUpdateService stored in preferences. onStartCommand chooses the
 * first archive from the "type" extra, and startDownload enqueues it and keeps the returned id.
 * The receiver registered in onCreate matches completion broadcasts against those ids. It copies
 * each finished file into internal storage, unpacks it and records the version from version.txt,
 * then either starts the content download or announces completion. The coreComplete and
 * contentComplete flags are shared by onStartCommand and the receiver and track which parts are
 * done. All progress is reported through synchronous local "VBM_update_event" broadcasts.
 */
package de.sytalin.basicapp.services;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.helpers.FileHelper;
import de.sytalin.basicapp.helpers.ZipHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class UpdateService extends Service {
	/**
	 * These are internal part names for startDownload and log tags, separate from the UPDATE_*
	 * values that callers pass as "type".
	 */
	private static String TYPE_CORE = "core";
	private static String TYPE_CONTENT = "content";
	private static String TAG = "UpdateService";
	private final IBinder mBinder = new LocalBinder();
	public static String NO_UPDATE = "no_update";
	public static String UPDATE_CORE = "update_core";
	public static String UPDATE_CONTENT = "update_content";

	public static String MESSAGE_NO_UPDATE = "no_update";
	public static String MESSAGE_UPDATE_COMPLETE = "update_complete";
	public static String MESSAGE_DOWNLOAD_FAILED = "download_failed";
	public static String MESSAGE_DOWNLOAD_COMPLETE = "download_complete";

	private DownloadManager downloadManager;
	/**
	 * These ids come from DownloadManager.enqueue, and the receiver compares each completion's
	 * EXTRA_DOWNLOAD_ID against them.
	 */
	private long downloadCoreReference;
	private long downloadContentReference;
	private String configZipName;
	private String contentZipName;
	/**
	 * coreComplete and contentComplete become true only on a successful download, or up front for
	 * a part that does not need downloading, and they gate the completion messages.
	 */
	private boolean coreComplete;
	private boolean contentComplete;
	/**
	 * This is the "type" extra of the last start, repeated in download_failed broadcasts.
	 */
	private String type;

	// receives complete downloads
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {

		// The ACTION_DOWNLOAD_COMPLETE handler. The first branch handles the core id, the second
		// the content id, and any other id is only logged.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to -1 when the extra is absent.
			long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

			Log.d("UPDATESERVICE", intent.getAction() + " von " + referenceId);

			// The !coreComplete guard keeps a repeated completion for an already processed core
			// download from being unpacked twice.
			if (referenceId == downloadCoreReference && !coreComplete) {
				Bundle extras = intent.getExtras();
				DownloadManager.Query q = new DownloadManager.Query();
				q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
				Cursor c = downloadManager.query(q);

				// If the id is no longer known to DownloadManager, the cursor is empty and no
				// message is sent.
				if (c.moveToFirst()) {
					int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// checks if the downloaded file has been saved successfully
					if (status == DownloadManager.STATUS_SUCCESSFUL) {
						coreComplete = true;
						// During a core-first run contentComplete is still false here, so the
						// download_complete message then comes from the content branch.
						if (contentComplete) {
							sendMessageDownloadComplete(TYPE_CORE);
						}

						try {
							Log.d(TAG, "Download CORE auslesen nach Download!");
							ParcelFileDescriptor filedescriptor = downloadManager.openDownloadedFile(referenceId);
							// The archive is copied into VBM_Config_Path; the VBM_Core_Path
							// directory is cleared first inside moveDownloadedFile.
							File configZip = moveDownloadedFile(filedescriptor,
									getFilesDir() + getString(R.string.VBM_Core_Path),
									configZipName);

							ZipHelper.unpackZip(configZip);

							// read config-version
							File versionCore = new File(getFilesDir().getAbsolutePath()
									+ getString(R.string.VBM_Core_Path) + "version.txt");
							// The version is stored only if the archive supplied version.txt;
							// CheckForUpdateService then sends it as "actualversion" on the next
							// check.
							if (versionCore.exists()) {
								String versionCoreString = "1";
								try {
									versionCoreString = FileHelper.readFile(versionCore.getAbsolutePath());
								} catch (IOException e) {
									// An unreadable version file is recorded as "1".
									versionCoreString = "1";
									Log.e(TAG, e.getMessage());
								}
								SharedPreferences settings = PreferenceManager
										.getDefaultSharedPreferences(context);
								SharedPreferences.Editor editor = settings.edit();
								editor.putString("version_core", versionCoreString);
								editor.commit();
							}

							// remove files
							downloadManager.remove(referenceId);
							configZip.delete();

							// This chains the second part. If the check stored a content URL, the
							// content download starts now and install completion is announced from
							// the content branch. Otherwise the core alone finishes the update.
							if (!contentComplete && PreferenceManager.getDefaultSharedPreferences(context).getString("update_url_content", "").length() > 0) {
								Log.i(TAG, "Starte Download Content");
								startDownload(TYPE_CONTENT);
							} else {
								sendMessageInstallComplete(TYPE_CORE);
							}

						} catch (Exception e) {
							// Any exception while copying, unpacking or cleaning up ends in
							// download_failed, and the DownloadManager entry stays in place.
							e.printStackTrace();
							sendMessageDownloadFailed(TYPE_CORE);
						}
					} else if (status == DownloadManager.STATUS_FAILED) {
						// get reason for failed download
						int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
						Log.e("UPDATESERVICE", "Failed CORE Reason: " + reason);
						sendMessageDownloadFailed(TYPE_CORE);
						downloadManager.remove(referenceId);
					}
				}
				c.close();
			} else {
				// Mirrors the core branch for the content archive, without chaining anything
				// further.
				if (referenceId == downloadContentReference && !contentComplete) {
					Bundle extras = intent.getExtras();
					DownloadManager.Query q = new DownloadManager.Query();
					q.setFilterById(extras.getLong(DownloadManager.EXTRA_DOWNLOAD_ID));
					Cursor c = downloadManager.query(q);

					if (c.moveToFirst()) {
						int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
						// checks if the downloaded file has been saved successfully
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							contentComplete = true;
							// For content, download_complete is sent before the unpack is tried.
							sendMessageDownloadComplete(TYPE_CONTENT);

							try {
								Log.d(TAG, "Download CONTENT auslesen nach Download!");
								ParcelFileDescriptor filedescriptor = downloadManager.openDownloadedFile(referenceId);
								File configZip = moveDownloadedFile(filedescriptor,
										getFilesDir() + getString(R.string.VBM_Content_Path),
										contentZipName);
								ZipHelper.unpackZip(configZip);

								// read content-version
								File versionContent = new File(getFilesDir().getAbsolutePath()
										+ getString(R.string.VBM_Content_Path) + "version.txt");
								if (versionContent.exists()) {
									String versionContentString = "1";
									try {
										versionContentString = FileHelper.readFile(versionContent.getAbsolutePath());
									} catch (IOException e) {
										versionContentString = "1";
										Log.e(TAG, e.getMessage());
									}
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(context);
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("version_content", versionContentString);
									editor.commit();
								}

								// remove files
								downloadManager.remove(referenceId);
								configZip.delete();
								// coreComplete is true here after a content-only start or after a
								// successful core branch, so update_complete fires once both parts
								// are in place.
								if (coreComplete && contentComplete) {
									sendMessageInstallComplete(TYPE_CONTENT);
								}
							} catch (Exception e) {
								e.printStackTrace();
								sendMessageDownloadFailed(TYPE_CONTENT);
							}
						} else if (status == DownloadManager.STATUS_FAILED) {
							// get reason for failed download
							int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
							Log.e("UPDATESERVICE", "Failed CORE Reason: " + reason);
							sendMessageDownloadFailed(TYPE_CONTENT);
							downloadManager.remove(referenceId);
						}
					}
					c.close();
				} else {
					// Completions for ids this instance did not enqueue, or for parts already
					// marked complete, are ignored.
					Log.i("UPDATESERVICE", intent.getAction() + " von " + referenceId + " ignoriert");
				}
			}
		}
	};

	@Override
	public void onCreate() {

		// Deletes leftover files under the app's external Downloads directory, the place every
		// request saves to, while keeping its subdirectories.
		deleteSubDirectory(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS));
		configZipName = this.getString(R.string.VBM_Core_Name) + ".zip";
		contentZipName = this.getString(R.string.VBM_Content_Name) + ".zip";
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// listen for download-complete-notifications
		IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered once per service instance and unregistered in onDestroy, so completions are
		// only seen while the service exists.
		this.registerReceiver(downloadReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The "type" extra must be present, because equals is called on it directly.
		type = intent.getStringExtra("type");
		if (type.equals(UpdateService.UPDATE_CORE)) {
			// A core start clears both flags, so a pending content URL can still be downloaded
			// after the core.
			contentComplete = false;
			coreComplete = false;
			startDownload(TYPE_CORE);
		} else if (type.equals(UpdateService.UPDATE_CONTENT)) {
			contentComplete = false;
			// A content-only start marks the core as done in advance, which lets the content
			// branch send update_complete.
			coreComplete = true;
			startDownload(TYPE_CONTENT);
		} else {
			sendMessageNoUpdate("onStartCommand");
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {

		this.unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

	class LocalBinder extends Binder {
		UpdateService getService() {
			return UpdateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("INFO", String.format("binding service %s", this.getClass().getSimpleName()));
		return mBinder;
	}

	/**
	 * Resolves the file name, preference URL and notification title for the given part, deletes an
	 * old file of the same name, then enqueues the request and keeps its id for the receiver.
	 */
	private void startDownload(String type) {
		String filename = "";
		String url = "";
		String title = "";
		if (type.equals(TYPE_CORE)) {
			filename = configZipName;
			url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("update_url_core", "");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				url = url.replace("https://", "http://");
			}
			title = this.getString(R.string.app_name) + " Konfiguarions-Update";
		} else if (type.equals(TYPE_CONTENT)) {
			filename = contentZipName;
			url = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("update_url_content", "");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				url = url.replace("https://", "http://");
			}
			title = this.getString(R.string.app_name) + " Inhalts-Update";
		}

		// An unknown part or a missing stored URL leaves a string empty; then nothing is enqueued
		// and no broadcast is sent.
		if (filename.length() > 0 && url.length() > 0) {
			Log.d(TAG, getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename);
			File fileCheck = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + filename);
			if (fileCheck.exists()) {
				fileCheck.delete();
				Log.d(TAG, "Download gelöscht!");
			}

			DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			request.setDescription(getString(R.string.update_description));
			request.setTitle(title);
			// This saves to the same app-specific external Downloads directory that was checked
			// above and cleared in onCreate.
			request.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, filename);
			if (type.equals(TYPE_CORE)) {
				downloadCoreReference = downloadManager.enqueue(request);
				Log.i("UPDATESERVICE", "Download " + downloadCoreReference + " registriert");
			} else if (type.equals(TYPE_CONTENT)) {
				downloadContentReference = downloadManager.enqueue(request);
				Log.i("UPDATESERVICE", "Download " + downloadContentReference + " registriert");
			}
		} else {
			Log.e(TAG, "Keine Update-URL angegeben");
		}

	}

	/**
	 * Recursively deletes every file below path but leaves the directories themselves; a path that
	 * does not exist is a no-op, and the result is always true.
	 */
	private boolean deleteSubDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteSubDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return true;
	}

	private void sendMessageInstallComplete(String sender) {
		Log.d("sender", "Broadcasting message from " + sender + ": " + MESSAGE_UPDATE_COMPLETE);
		Intent intent = new Intent("VBM_update_event");
		intent.putExtra("message", MESSAGE_UPDATE_COMPLETE);
		// sendBroadcastSync delivers to the registered local receivers before returning, so they
		// react before the receiver continues, for example before the content download is started.
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
	}

	private void sendMessageDownloadComplete(String sender) {
		Log.d("sender", "Broadcasting message from " + sender + ": " + MESSAGE_DOWNLOAD_COMPLETE);
		Intent intent = new Intent("VBM_update_event");
		intent.putExtra("message", MESSAGE_DOWNLOAD_COMPLETE);
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
	}

	private void sendMessageDownloadFailed(String sender) {
		Log.d("sender", "Broadcasting message from " + sender + ": " + MESSAGE_DOWNLOAD_FAILED);
		Intent intent = new Intent("VBM_update_event");
		// Includes the start type so receivers can tell which request failed.
		intent.putExtra("type", type);
		intent.putExtra("message", MESSAGE_DOWNLOAD_FAILED);
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
	}

	private void sendMessageNoUpdate(String sender) {
		Log.d("sender", "Broadcasting message from " + sender + ": " + MESSAGE_NO_UPDATE);
		Intent intent = new Intent("VBM_update_event");
		// Uses CheckForUpdateService's constant, which is the same "no_update" string, so one
		// receiver can handle both services.
		intent.putExtra("message", CheckForUpdateService.MESSAGE_NO_UPDATE);
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(intent);
	}

	/**
	 * Copies the downloaded archive into VBM_Config_Path under filename and returns that file, or
	 * null on any exception. Before the copy, the files under to are removed; the directory itself
	 * is deleted only if no subdirectories remain.
	 */
	private File moveDownloadedFile(ParcelFileDescriptor filedescriptor, String to, String filename) {
		File source;
		File target = null;
		FileInputStream fileInputStream;
		FileOutputStream fos;

		try {
			fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(filedescriptor);

			// Creates the target directory first so that the FileOutputStream below can be opened.
			File configDirectory = new File(getFilesDir().getAbsolutePath() + getString(R.string.VBM_Config_Path));
			if (!configDirectory.exists()) {
				configDirectory.mkdirs();
			}

			// delete old files
			source = new File(to);
			deleteSubDirectory(source);
			source.delete();

			// write new files to internal storage
			target = new File(getFilesDir().getAbsolutePath() + getString(R.string.VBM_Config_Path) + filename);
			fos = new FileOutputStream(target);
			byte[] buffer = new byte[1024];
			int length = 0;
			// Copies in 1 KB chunks until read reports no more bytes.
			while ((length = fileInputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
			fileInputStream.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			// A null return makes the receiver's following unpack and cleanup steps fail inside
			// its try block, which leads to download_failed.
			target = null;
		}
		return target;
	}
}
