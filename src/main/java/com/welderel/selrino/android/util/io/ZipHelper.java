package com.welderel.selrino.android.util.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Zip extraction helper.
 */
public final class ZipHelper {

	private ZipHelper() {
	}

	/**
	 * Writes one entry of the archive below outputDir, bytes unchanged, creating folders as needed.
	 * @param zipFile the archive
	 * @param entry the entry to extract
	 * @param outputDir the target folder
	 * @throws IOException when the entry can't be read or written
	 */
	public static void uncompressEntry(ZipFile zipFile, ZipEntry entry, String outputDir) throws IOException {
		File target = new File(outputDir, entry.getName());
		// Both paths are made canonical, so an entry such as ../x is judged by where it really
		// lands.
		String base = new File(outputDir).getCanonicalPath();
		String path = target.getCanonicalPath();
		// Adding the separator keeps a sibling like /out2 from passing for base /out.
		if (!path.equals(base) && !path.startsWith(base + File.separator)) {
			throw new IOException("Entry outside target folder: " + entry.getName());
		}
		if (entry.isDirectory()) {
			target.mkdirs();
			return;
		}
		// Entries may come without their folder entries, so parent folders are made here.
		target.getParentFile().mkdirs();
		FileHelper.copyAndClose(zipFile.getInputStream(entry), new FileOutputStream(target), false);
	}
}
