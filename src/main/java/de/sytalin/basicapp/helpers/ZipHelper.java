package de.sytalin.basicapp.helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a downloaded update zip.
 */
public class ZipHelper {

	/** Unpacks the zip into the folder it lies in, keeping the paths of its entries. */
	public static void unpackZip(File zipFile) throws IOException {
		File folder = zipFile.getParentFile();
		ZipInputStream zip = new ZipInputStream(new FileInputStream(zipFile));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				// Each entry lands at its own relative path below the zip's folder. Existing files
				// there are overwritten.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(target);
					try {
						// ZipInputStream reports end of stream at the end of each entry, so copy
						// stops there. The zip itself stays open for the next entry.
						FileHelper.copy(zip, out);
					} finally {
						out.close();
					}
				}
			}
		} finally {
			zip.close();
		}
	}
}
