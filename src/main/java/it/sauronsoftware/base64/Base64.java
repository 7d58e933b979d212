/*
 * Base64 encoding helpers built around Base64OutputStream. The String and byte-array forms wrap
 * in-memory streams and delegate to the stream form, which copies the source through the encoding
 * stream and commits it. encode(byte[]) passes a line length of 0.
 */
package it.sauronsoftware.base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class Base64 {

	private static void copy(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	public static String encode(String input) {
		// Uses the platform default charset, so the encoded text for non-ASCII input depends on
		// it.
		byte[] src = input.getBytes();
		byte[] encoded = encode(src);
		String dst = null;
		try {
			dst = new String(encoded, "ASCII");
		} catch (UnsupportedEncodingException e) {
			// Ditch the checked exception and rethrow it as an unchecked
			// exception.
			throw new RuntimeException("ASCII is not supported!", e);
		}
		return dst;
	}

	/**
	 * The final partial group is flushed with out.commit(), and dest is left open for the caller.
	 */
	public static void encode(InputStream source, OutputStream dest,
			int lineLen) throws IOException {
		Base64OutputStream out = new Base64OutputStream(dest, lineLen);
		copy(source, out);
		out.commit();
	}

	public static byte[] encode(byte[] input) {
		return encode(input, 0);
	}

	public static byte[] encode(byte[] input, int lineLen) {
		ByteArrayInputStream bais = new ByteArrayInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			encode(bais, baos, lineLen);
		} catch (IOException e) {
			// The checked IOException is rethrown unchecked so callers need no try block.
			throw new RuntimeException("Unexpected I/O error", e);
		} finally {
			try {
				bais.close();
			} catch (Throwable t) {
			}
			try {
				baos.close();
			} catch (Throwable t) {
			}
		}
		// Closing a ByteArrayOutputStream has no effect, so its bytes are still readable after the
		// finally block.
		return baos.toByteArray();
	}

}
