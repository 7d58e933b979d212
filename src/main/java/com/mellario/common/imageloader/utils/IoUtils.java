/*
 * Copies an input stream into an output stream in 8 KiB chunks.
 */
package com.mellario.common.imageloader.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtils {
	/**
	 * 写数据到输出流中
	 */
	public static void copyStream(InputStream is, OutputStream os) throws IOException {
		final int bufferLength = 8 * 1024;
		byte[] data = new byte[bufferLength];
		// Stops only at end of stream; neither stream is flushed or closed here.
		for (int count; (count = is.read(data, 0, bufferLength)) != -1;) {
			os.write(data, 0, count);
		}
	}
}
