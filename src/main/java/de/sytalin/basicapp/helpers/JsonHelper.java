/*
 * Sets up the config folder below the files folder from the bundled assets, records the versions
 * found there and parses quiz files with Gson. initAppConfig deletes the core, content and quiz
 * folders one after the other, copies the asset tree of the same name in place of each, then
 * writes each folder's version.txt into the default preferences. The readers log a read failure
 * and fall back instead of throwing: an unreadable quiz gives null and a missing version gives
 * "1".
 */
package de.sytalin.basicapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;

import de.torsafen.renoapp.R;
import de.sytalin.basicapp.quiz.model.Quiz;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets up the bundled configuration and reads the quiz JSON files.
 */
public class JsonHelper {

	private static String TAG = "JsonHelper";
	private static String QUIZ_FOLDER = "quiz";

	/**
	 * Replaces core, content and the quiz folder below the files folder with the bundled ones
	 * (assets/VBM_config/) and records the versions of core and content.
	 */
	public static void initAppConfig(Context context, String coreName, String contentName) {
		String configPath = context.getString(R.string.VBM_Config_Path);
		// The config path is used twice. With its first character cut off it names the asset
		// folder, and appended to the files folder it names the target. With a path such as
		// "/cfg/", the core "core" is copied from cfg/core to <files>/cfg/core.
		String assetFolder = configPath.substring(1);
		File configFolder = new File(context.getFilesDir().getAbsolutePath() + configPath);
		try {
			for (String name : new String[] { coreName, contentName, QUIZ_FOLDER }) {
				File target = new File(configFolder, name);
				// Deleting first keeps files from an earlier set-up or update from surviving when
				// the bundle doesn't contain them.
				delete(target);
				copyAssets(context.getAssets(), assetFolder + name, target);
			}
		} catch (IOException e) {
			Log.e(TAG, "Konfiguration konnte nicht eingerichtet werden", e);
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("version_core", readVersion(new File(configFolder, coreName)));
		editor.putString("version_content", readVersion(new File(configFolder, contentName)));
		editor.commit();
	}

	public static Quiz readQuizFromJSON(String path) {
		try {
			// Gson maps the file's JSON onto Quiz. A read failure gives null, which callers have
			// to handle.
			return new Gson().fromJson(FileHelper.readFile(path), Quiz.class);
		} catch (IOException e) {
			Log.e(TAG, "Quiz nicht lesbar: " + path, e);
			return null;
		}
	}

	private static String readVersion(File folder) {
		try {
			return FileHelper.readFile(new File(folder, "version.txt").getAbsolutePath());
		} catch (IOException e) {
			return "1";
		}
	}

	private static void copyAssets(AssetManager assets, String path, File target) throws IOException {
		String[] children = assets.list(path);
		// A path with children is a folder and is copied recursively. A path without children is
		// treated as a file and streamed to the target.
		if (children != null && children.length > 0) {
			target.mkdirs();
			for (String child : children) {
				copyAssets(assets, path + "/" + child, new File(target, child));
			}
		} else {
			target.getParentFile().mkdirs();
			InputStream in = assets.open(path);
			OutputStream out = new FileOutputStream(target);
			try {
				FileHelper.copy(in, out);
			} finally {
				in.close();
				out.close();
			}
		}
	}

	private static void delete(File file) {
		// listFiles gives null for a plain or missing file, which ends the recursion there.
		// Children go first because File.delete can't remove a folder that still has entries.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
