package eldaro.imgTools.core.util;

/**
 * Formats milliseconds and byte counts for display.
 */
public class StringUtilities {

	/** Tries to create a readable representation (e.g. in seconds or minutes) for a time interval in ms
	 */
	public static String humanReadableTimeNumber(long numberOfMilliSeconds) {
		
		double num = numberOfMilliSeconds;
		double formerValue = 0;
		String formerUnit = "";
		String unit = "ms";
		// Thresholds are strict, so exactly 1000 ms stays "1000 ms". Example: 90500 ms gives "1
		// min 30 s". Only the next smaller unit is kept, so seconds are dropped once the result
		// reaches hours.
		if (num > 1000) {
			formerValue = num % 1000;
			num = num / 1000;
			formerUnit = unit;
			unit = "s";
			if (num > 60) {
				formerValue = num % 60;
				num = num / 60;
				formerUnit = unit;
				unit = "min";
				if (num > 60) {
					formerValue = num % 60;
					num = num / 60;
					formerUnit = unit;
					unit = "h";
				}
			}
		}
		
		String res = (long)num + " " + unit;
		// also add former value, since it encodes for more accurate results
		if (formerValue > 0) {
			res = res + " " + (long)formerValue + " " + formerUnit;			
		}
		return res;
	}

	/** Tries to create a readable representation (in B, kB, MB or GB) for a number of Bytes
	 */
	public static String humanReadableByteNumber(long numberOfBytes) {
		double num = numberOfBytes;
		String unit = "B";
		// Exactly 1024 stays in B. Example: 1536 gives "1.5 kB".
		if (num > 1024) {
			num = num / 1024;
			unit = "kB";
			if (num > 1024) {
				num = num / 1024;
				unit = "MB";
				if (num > 1024) {
					num = num / 1024;
					unit = "GB";
				}
			}
		}
		
		// truncate to two decimal places
		return ((long)(num * 100)) / 100d + " " + unit;
	}
	
}
