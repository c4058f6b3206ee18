/*
 * Undoes the edition files' byte inversion while reading, for callers that stream content instead
 * of loading it whole.
 */
package com.welderel.selrino.android.util.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an encoded edition file: the streaming form of
 * {@link EncryptionHelper#decryptByteArray(byte[])}.
 */
public class EncryptionInputStream extends FilterInputStream {

	public EncryptionInputStream(InputStream in) {
		super(in);
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		// Masking keeps the result in 0..255, so a stored 0 comes back as 255 and never as the -1
		// that means end of stream.
		return b == -1 ? -1 : (~b) & 0xFF;
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		// At end of stream n is -1, so the loop below runs no times and -1 is passed on.
		int n = super.read(buffer, offset, length);
		for (int i = offset; i < offset + n; i++) {
			buffer[i] = (byte) ~buffer[i];
		}
		return n;
	}
}
