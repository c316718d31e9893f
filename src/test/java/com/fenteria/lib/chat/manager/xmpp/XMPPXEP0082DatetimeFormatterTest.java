/*
 * Formats an instant that falls exactly on a UTC midnight while the default zone is Asia/Shanghai,
 * then parses the text back, so the XEP-0082 profile is shown to work in UTC both ways.
 */
package com.fenteria.lib.chat.manager.xmpp;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class XMPPXEP0082DatetimeFormatterTest {

	@Test
	public void formatsAndParsesInUtcWhateverTheDeviceZone() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		// 20000 whole days of 86400000 ms each, so midnight UTC; a formatter using the Shanghai
		// zone (UTC+8) would print 08:00 instead.
		Date midnightUtc = new Date(86400000L * 20000);
		String text = XMPPXEP0082DatetimeFormatter.XEP_0082_DATETIME_PROFILE.format(midnightUtc);
		assertEquals("2024-10-04T00:00:00Z", text);
		assertEquals(midnightUtc, XMPPXEP0082DatetimeFormatter.XEP_0082_DATETIME_PROFILE.parse(text));
	}
}
