package com.qm.browser.utils;

import static org.junit.Assert.assertEquals;

import com.syravia.codec.binary.Base64Encoder;
import com.syravia.codec.binary.EncoderConfig;

import org.junit.Test;

/** The two Base64 codecs that MacroReplacer uses for the URL macros, on inputs encoded by hand. */
public class Base64CodecsTest {

	@Test
	public void customAlphabetEncodesGroupsAndPadsWithStar() throws Exception {
		Base64Encoder encoder = new Base64Encoder(new EncoderConfig(null));
		// "Man" = 0x4D 0x61 0x6E -> indices 19 22 5 46
		assertEquals("WcMV", encoder.encodeString("Man"));
		// two left-over bytes -> 19 22 4 and one pad
		assertEquals("WcL*", encoder.encodeString("Ma"));
		// one left-over byte -> 19 16 and two pads
		assertEquals("WY**", encoder.encodeString("M"));
		// bytes above 0x7F are read unsigned: 0xE9 x3 -> 58 30 39 41, 0xE9 alone -> 58 16
		assertEquals("ribOrY**", encoder.encodeString("\u00e9\u00e9\u00e9\u00e9"));
	}

	@Test
	public void standardAlphabetEncodesGroupsAndPadsWithEquals() {
		// "ManM" is one full group plus 0x4D alone, which gives indices 19 and 16 and then two
		// '='.
		assertEquals("TWFu", it.sauronsoftware.base64.Base64.encode("Man"));
		assertEquals("TWE=", it.sauronsoftware.base64.Base64.encode("Ma"));
		assertEquals("TWFuTQ==", it.sauronsoftware.base64.Base64.encode("ManM"));
	}
}
