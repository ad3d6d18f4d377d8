/*
 * Runs a Play licensing check for one activity under a StrictPolicy and reacts only to its
 * outcome. An allowed licence is only logged, while a refusal and an application error both lead
 * to the same blocking dialog. The checker is kept so the owner can reach it through
 * getLicenseChecker after checkLicense has run.
 */
package de.sytalin.basicapp.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.StrictPolicy;

import de.torsafen.renoapp.R;

/**
 * Checks the app's licence with the licence server. A refusal shows a dialog that can't be
 * cancelled; its OK closes the activity.
 */
public class LicenseHelper {

	private static String TAG = "LicenseHelper";

	/** The app's public licence key from the publisher's console; none is set here. */
	private static String BASE64_PUBLIC_KEY = "YOUR_LICENSE_KEY";

	private final Activity activity;
	private LicenseChecker licenseChecker;

	public LicenseHelper(Activity activity) {
		this.activity = activity;
	}

	public void checkLicense() {
		// Each call builds a new checker and replaces the stored one.
		licenseChecker = new LicenseChecker(activity, new StrictPolicy(), BASE64_PUBLIC_KEY);
		licenseChecker.checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				Log.i(TAG, "Lizenz gueltig");
			}

			@Override
			public void dontAllow(int reason) {
				showRefusal();
			}

			@Override
			public void applicationError(int errorCode) {
				// An application error is logged with its code and then treated like a refusal.
				Log.e(TAG, "Lizenzpruefung fehlgeschlagen: " + errorCode);
				showRefusal();
			}
		});
	}

	public LicenseChecker getLicenseChecker() {
		return licenseChecker;
	}

	private void showRefusal() {
		// The callback can arrive after the activity has started finishing. Nothing is shown then,
		// since a dialog needs a live activity window.
		if (activity.isFinishing()) {
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.license_title).setMessage(R.string.license_refused);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.finish();
			}
		});
		builder.create().show();
	}
}
