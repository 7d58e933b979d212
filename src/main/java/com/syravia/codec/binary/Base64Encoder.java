/*
 * Base64-style encoder whose lookup alphabet and pad character come from an EncoderConfig. The
 * constructor stores the config and calls init, which copies the alphabet into encodeTable and
 * takes the first padding char as padByte. encodeBytes maps each 3-byte group to 4 table bytes,
 * and encodeString wraps it with ISO-8859-1, one byte per char.
 */
package com.syravia.codec.binary;

import com.syravia.codec.EncoderException;

import java.io.UnsupportedEncodingException;
import java.util.Objects;

public class Base64Encoder {

	private byte[] encodeTable;
	private byte padByte;
	private EncoderConfig config;

	public Base64Encoder(EncoderConfig config) {
		this.config = config;
		init();
	}

	/**
	 * Maps each char code back to its index and leaves -1 for codes absent from the table; chars
	 * must have codes below 128.
	 */
	private byte[] buildDecodeTable(String rawTable) {
		Objects.requireNonNull(rawTable, "rawTable");

		byte[] bs = new byte[128];
		for (int i = 0; i < 128; i++) {
			bs[i] = -1;
		}

		byte b = 0;
		for (int i = 0; i < rawTable.length(); i++) {
			b = (byte) rawTable.charAt(i);
			bs[b] = (byte) i;
		}

		return bs;
	}

	/**
	 * 将字符串转换为字节数组
	 */
	private byte[] toByteTable(String rawTable) {
		Objects.requireNonNull(rawTable, "rawTable");

		byte[] bs = new byte[rawTable.length()];
		for (int i = 0; i < rawTable.length(); i++) {
			bs[i] = (byte) rawTable.charAt(i);
		}
		return bs;
	}

	private void init() {
		String alphabet = config.getAlphabet();
		this.padByte = (byte) config.getPadding().charAt(0);
		this.encodeTable = toByteTable(alphabet);
		buildDecodeTable(alphabet);
	}

	public String encodeString(String s) throws EncoderException {
		Objects.requireNonNull(s);

		byte[] srcBytes;
		try {
			srcBytes = s.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new EncoderException("getBytes:", e);
		}
		byte[] dstBytes = encodeBytes(srcBytes);
		String dstStr = null;
		try {
			dstStr = new String(dstBytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new EncoderException("encode error");
		}
		return dstStr;
	}

	public byte[] encodeBytes(byte[] srcBytes) {
		Objects.requireNonNull(srcBytes, "srcBytes");

		int srcLen = srcBytes.length;
		int groupCount = srcLen / 3;
		byte[] dstBytes = null;
		int remainByteCount = srcLen % 3;
		// Output is 4 bytes per started 3-byte group; e.g. 5 input bytes give one full group plus
		// a tail, so 8 output bytes.
		int realDstByteCount = groupCount * 4;
		if (remainByteCount > 0) {
			realDstByteCount = (groupCount + 1) * 4;
			dstBytes = new byte[realDstByteCount];
			// Pre-fills the tail positions with padByte; the tail code below then overwrites the
			// leading ones, leaving 1 or 2 pads.
			for (int i = srcLen; i < realDstByteCount; i++) {
				dstBytes[i] = padByte;
			}
		} else {
			dstBytes = new byte[realDstByteCount];
		}

		int src1, src2, src3;
		int value1, value2, value3, value4;
		int i, j;
		for (i = 0; i < groupCount; i++) {
			// 按无符号字节读取，避免符号扩展
			src1 = srcBytes[i * 3] & 0xFF;
			src2 = srcBytes[i * 3 + 1] & 0xFF;
			src3 = srcBytes[i * 3 + 2] & 0xFF;

			// The group's 24 bits are split into four 6-bit indices: 0x4D 0x61 0x6E gives 19, 22,
			// 5 and 46.
			value1 = encodeTable[src1 >> 2];
			value2 = encodeTable[(src1 << 4 | src2 >> 4) & 0x3f];
			value3 = encodeTable[(src2 << 2 | src3 >> 6) & 0x3f];
			value4 = encodeTable[src3 & 0x3f];

			dstBytes[i * 4] = (byte) value1;
			dstBytes[i * 4 + 1] = (byte) value2;
			dstBytes[i * 4 + 2] = (byte) value3;
			dstBytes[i * 4 + 3] = (byte) value4;
		}

		i = groupCount * 4;
		j = groupCount * 3;
		if (1 == remainByteCount) {
			// Bytes are signed here, but the masks keep only the needed bits; one leftover byte
			// yields two symbols, two yield three.
			value1 = srcBytes[j];
			dstBytes[i] = encodeTable[(value1 & 0xFC) >> 2];
			dstBytes[i + 1] = encodeTable[(value1 & 0x03) << 4];
		} else if (2 == remainByteCount) {
			value1 = (srcBytes[j]);
			value2 = (srcBytes[j + 1]);
			dstBytes[i] = encodeTable[(value1 & 0xFC) >> 2];
			dstBytes[i + 1] = encodeTable[((value1 & 0x03) << 4) | ((value2 & 0xf0) >> 4)];
			dstBytes[i + 2] = encodeTable[(value2 & 0x0F) << 2];
		}

		return dstBytes;
	}

}
