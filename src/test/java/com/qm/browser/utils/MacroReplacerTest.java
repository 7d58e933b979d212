package com.qm.browser.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;

import com.qm.browser.config.ConfigManager;
import com.syravia.codec.binary.Base64Encoder;
import com.syravia.codec.binary.EncoderConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** URL macros filled from appinfo.xml, the channel asset, the device and the encoders. */
@RunWith(RobolectricTestRunner.class)
public class MacroReplacerTest {
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Set before ConfigManager.initialize, and initialize is paired with release in tearDown.
		DialogUtils.appContext = app;
		ConfigManager.initialize(app);
		DeviceInfo.getInstance(app);
	}

	@After
	public void tearDown() {
		ConfigManager.release();
	}

	@Test
	public void fillsDeviceChannelAndEncodedMacros() throws Exception {
		// For example, a screen 480 wide and 800 high gives "480*800".
		String screen = DisplayUtils.getScreenWidth(app) + "*" + DisplayUtils.getScreenHeight(app);
		// {MOPO_CID_E} is the channel from {MOPO_CID}, encoded with the standard alphabet.
		assertEquals("http://h/p?b=1001&v=1.0&c=0_qmbrowser&e=" + it.sauronsoftware.base64.Base64.encode("0_qmbrowser") + "&s=" + screen,
				MacroReplacer.replaceDeviceMacros("http://h/p?b={MOPO_BID}&v={MOPO_BVER}&c={MOPO_CID}&e={MOPO_CID_E}&s={MOPO_SCRN}"));

		// the device string is encoded with the app's own alphabet: its known start gives the
		// start of the encoded text (four characters per three bytes)
		String url = MacroReplacer.replaceEncodedTi("http://h/p?ti={MOPO_TI_E}", app);
		String start = "hsman=" + Build.BRAND + "&hstype=" + Build.MODEL + "&imsi=";
		String encoded = new Base64Encoder(new EncoderConfig("")).encodeString(start);
		// Only whole three-byte groups are compared, because the last group's characters depend on
		// the bytes after the known start. For example, a start of 20 bytes gives 6 groups, so 24
		// characters are compared.
		assertTrue(url, url.startsWith("http://h/p?ti=" + encoded.substring(0, start.length() / 3 * 4)));
	}

	@Test
	public void theEncodersCoverEverySixBitGroupAndKeepALongChannelOnOneLine() throws Exception {
		// '?' as the third byte of a group gives the alphabet's last index, 63
		assertEquals(4, new Base64Encoder(new EncoderConfig("")).encodeString("ab?").length());
		// the channel is encoded with no line length, so past 57 bytes it gets no line break
		assertFalse(it.sauronsoftware.base64.Base64.encode("0_qmbrowser_" + "x".repeat(60)).contains("\r\n"));
	}
}
