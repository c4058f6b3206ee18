package com.welderel.selrino.android.util.io;

import android.util.Log;

import com.welderel.selrino.android.util.Constants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The edition files' byte encoding: every byte is inverted (bitwise NOT), the transform that
 * {@link FileHelper#copy(java.io.InputStream, java.io.OutputStream, boolean)} applies. Applying it
 * twice gives the original bytes back.
 */
public final class EncryptionHelper {

	private static final String LOG_TAG = EncryptionHelper.class.getSimpleName();

	private EncryptionHelper() {
	}

	/**
	 * Inverts every byte of the given array in place.
	 * @param data encoded or plain bytes
	 * @return the same array, transformed
	 */
	public static byte[] decryptByteArray(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			// NOT is its own inverse, so the same loop both encodes and decodes: 0x41 becomes 0xBE
			// and back.
			data[i] = (byte) ~data[i];
		}
		return data;
	}

	/**
	 * Decodes the string's UTF-8 bytes.
	 * @param encrypted the encoded text
	 * @return the decoded text
	 */
	public static String getDecryptedString(String encrypted) {
		try {
			// UTF-8 is named so the byte round trip doesn't depend on the platform charset. The
			// IOException caught is the unsupported-encoding case.
			return new String(decryptByteArray(encrypted.getBytes("UTF-8")), "UTF-8");
		} catch (IOException e) {
			Log.e(LOG_TAG, "::getDecryptedString:: " + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Reads a whole encoded file as UTF-8 text.
	 * @param path the file's path
	 * @return the decoded content, or "" when the file can't be read
	 */
	public static String getDecryptedFileContent(String path) {
		try {
			FileInputStream input = new FileInputStream(path);
			// The buffer is sized from the file length before reading; a file that grows meanwhile
			// is cut at that size.
			byte[] data = new byte[(int) new File(path).length()];
			int offset = 0;
			int n;
			// read may return fewer bytes than asked, so the loop goes on until the buffer is full
			// or the stream ends.
			while (offset < data.length && (n = input.read(data, offset, data.length - offset)) != -1) {
				offset += n;
			}
			input.close();
			// Only the offset bytes actually read are decoded, though the whole buffer is
			// inverted.
			return new String(decryptByteArray(data), 0, offset, "UTF-8");
		} catch (IOException e) {
			Log.e(LOG_TAG, "::getDecryptedFileContent:: " + e.getMessage(), e);
			return "";
		}
	}

	/**
	 * Toggles the encoding of every file below the folder. Each file is written as name_decrypted,
	 * the original renamed to name_original and the new one to name; the backups are left for
	 * {@link FileHelper#cleanUpEncryptionBackups(File)}.
	 * @param folder the widget folder
	 * @return true when the content was toggled now, false when the folder carries the
	 *         {@link Constants#DECRYPTED_FOLDER_FLAG_FILE} marker already or a file failed
	 */
	public static boolean toggleEncryptionOnFolderContent(File folder) {
		// Without this check, a second run over the same folder would invert its files back to the
		// first form.
		if (!folder.isDirectory() || new File(folder, Constants.DECRYPTED_FOLDER_FLAG_FILE).exists()) {
			return false;
		}
		try {
			toggleFolder(folder);
			return true;
		} catch (IOException e) {
			Log.e(LOG_TAG, "::toggleEncryptionOnFolderContent:: " + e.getMessage(), e);
			return false;
		}
	}

	private static void toggleFolder(File folder) throws IOException {
		// listFiles gives null when the folder can't be listed; that folder is skipped, not
		// treated as a failure.
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName();
			if (file.isDirectory()) {
				toggleFolder(file);
			} else if (!name.equals(Constants.DECRYPTED_FOLDER_FLAG_FILE) && !name.endsWith("_decrypted")
					&& !name.endsWith("_original")) {
				// The marker and the _decrypted and _original files of an earlier run are skipped
				// above, so a rerun never toggles a backup.
				File decrypted = new File(folder, name + "_decrypted");
				// The true flag makes copy invert each byte, as the class comment states.
				FileHelper.copy(new FileInputStream(file), new FileOutputStream(decrypted), true);
				// The original must move aside before the new file can take its name. A failed
				// rename stops the whole walk, and files already done stay toggled.
				if (!file.renameTo(new File(folder, name + "_original")) || !decrypted.renameTo(file)) {
					throw new IOException("could not replace " + file);
				}
			}
		}
	}
}
