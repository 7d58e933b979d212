package it.sauronsoftware.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * buffer holds up to 3 bytes in its low 24 bits, bytecounter counts the buffered bytes, linecounter
 * counts the characters on the current line, and linelength is the line length, where 0 means no
 * breaks.
 */
public class Base64OutputStream extends OutputStream {

	private OutputStream outputStream = null;

	private int buffer = 0;

	private int bytecounter = 0;

	private int linecounter = 0;

	private int linelength = 0;

	public Base64OutputStream(OutputStream out) {
		this(out, 76);
	}

	public Base64OutputStream(OutputStream out, int lineLen) {
		this.outputStream = out;
		this.linelength = lineLen;
	}

	/**
	 * Writes one group of up to 3 buffered bytes as 4 characters and empties the buffer; with
	 * nothing buffered it writes nothing.
	 */
	protected void commit() throws IOException {
		// A CRLF goes before a group once the line is full, so output never ends with a line
		// break. The default line length of 76 is 19 groups.
		if (bytecounter > 0) {
			if (linelength > 0 && linecounter == linelength) {
				outputStream.write("\r\n".getBytes());
				linecounter = 0;
			}
			// 24位缓冲区按6位一组取出字符
			char c1 = Shared.chars.charAt(buffer << 8 >>> 26);
			char c2 = Shared.chars.charAt(buffer << 14 >>> 26);
			// A lone byte fills only the first two characters, so "M" gives "TQ==". Two bytes
			// leave just the last character as pad.
			char c3 = bytecounter < 2 ? Shared.pad
					: Shared.chars.charAt(buffer << 20 >>> 26);
			char c4 = bytecounter < 3 ? Shared.pad
					: Shared.chars.charAt(buffer << 26 >>> 26);
			outputStream.write(c1);
			outputStream.write(c2);
			outputStream.write(c3);
			outputStream.write(c4);
			linecounter += 4;
			// The buffer must be zeroed here because write ORs each new byte into it.
			bytecounter = 0;
			buffer = 0;
		}
	}

	@Override
	public void close() throws IOException {
		// Commits a last group of 1 or 2 bytes, with padding, before closing the wrapped stream.
		// Without this those bytes are lost.
		commit();
		outputStream.close();
	}

	@Override
	public void write(int value) throws IOException {
		// Keeps only the low 8 bits, so that a negative or larger int cannot set bits that belong
		// to the other bytes.
		value = value & 0xFF;
		// The first byte lands in bits 23..16, the second in 15..8 and the third in 7..0.
		buffer = buffer | (value << (16 - (bytecounter * 8)));
		bytecounter++;
		if (bytecounter == 3) {
			commit();
		}
	}
}
