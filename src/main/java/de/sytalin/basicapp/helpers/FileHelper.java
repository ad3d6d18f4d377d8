/*
 * Reads a whole file into a UTF-8 string and copies streams through an 8 KB buffer. The copy is
 * shared with the helpers that unpack assets and zips.
 */
package de.sytalin.basicapp.helpers;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and copies files of the configuration.
 */
public class FileHelper {

	public static String readFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}

	/**
	 * Both streams stay open; closing them is the caller's job.
	 */
	static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int length;
		while ((length = in.read(buffer)) > 0) {
			out.write(buffer, 0, length);
		}
	}
}
