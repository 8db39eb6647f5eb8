/*
 * Pins down the text that StringUtilities gives for durations in milliseconds and for byte counts.
 */
package eldaro.imgTools.core.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilitiesTest {

	@Test
	public void timesKeepTheNextSmallerUnit() {
		// Exactly 1000 ms stays in milliseconds; one more switches to seconds.
		assertEquals("1000 ms", StringUtilities.humanReadableTimeNumber(1000));
		assertEquals("1 s 1 ms", StringUtilities.humanReadableTimeNumber(1001));
		// 90500 ms is 1 min 30.5 s, and only the next smaller unit is kept, so the 500 ms are
		// dropped.
		assertEquals("1 min 30 s", StringUtilities.humanReadableTimeNumber(90500));
		assertEquals("2 h 5 min", StringUtilities.humanReadableTimeNumber(2 * 3600000 + 5 * 60000 + 7000));
	}

	@Test
	public void byteCountsAreTruncatedToTwoDecimals() {
		// Exactly 1024 stays in bytes, while 1536 / 1024 = 1.5 kB.
		assertEquals("1024.0 B", StringUtilities.humanReadableByteNumber(1024));
		assertEquals("1.5 kB", StringUtilities.humanReadableByteNumber(1536));
		assertEquals("5.0 MB", StringUtilities.humanReadableByteNumber(5L * 1024 * 1024));
		// 3 + 350 / 1024 = 3.3418 GB, cut to 3.34.
		assertEquals("3.34 GB", StringUtilities.humanReadableByteNumber(3L * 1024 * 1024 * 1024 + 350L * 1024 * 1024));
	}
}
