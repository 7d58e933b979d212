package it.sauronsoftware.base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * c_3 holds up to 3 bytes in its low 24 bits, d counts the buffered bytes, e counts the characters
 * on the current line, and f is the line length, where 0 means no breaks.
 */
public class b extends OutputStream {

	private OutputStream b = null;

	private int c_3 = 0;

	private int d = 0;

	private int e = 0;

	private int f = 0;

	public b(OutputStream out) {
		this(out, 76);
	}

	public b(OutputStream out, int lineLen) {
		this.b = out;
		this.f = lineLen;
	}

	protected void a() throws IOException {
		// A CRLF goes before a group once the line is full, so output never ends with a line
		// break. The default line length of 76 is 19 groups.
		if (d > 0) {
			if (f > 0 && e == f) {
				b.write("\r\n".getBytes());
				e = 0;
			}
			// 24位缓冲区按6位一组取出字符
			char c1 = c.a.charAt(c_3 << 8 >>> 26);
			char c2 = c.a.charAt(c_3 << 14 >>> 26);
			char c3 = d < 2 ? c.b
					: c.a.charAt(c_3 << 20 >>> 26);
			char c4 = d < 3 ? c.b
					: c.a.charAt(c_3 << 26 >>> 26);
			b.write(c1);
			b.write(c2);
			b.write(c3);
			b.write(c4);
			e += 4;
			d = 0;
			c_3 = 0;
		}
	}

	@Override
	public void close() throws IOException {
		a();
		b.close();
	}

	@Override
	public void write(int value) throws IOException {
		value = value & 0xFF;
		// The first byte lands in bits 23..16, the second in 15..8 and the third in 7..0.
		c_3 = c_3 | (value << (16 - (d * 8)));
		d++;
		if (d == 3) {
			a();
		}
	}
}
