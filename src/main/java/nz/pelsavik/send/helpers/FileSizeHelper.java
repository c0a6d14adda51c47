/*
 * Converts a byte count into a short readable size string.
 */
package nz.pelsavik.send.helpers;

import java.text.DecimalFormat;

/**
 * Formats a byte count for people, e.g. 0 gives "0 B", 1536 gives "1.5 KB", 1048576 gives "1 MB".
 */
public class FileSizeHelper {

	private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

	public static String readableFileSize(long size) {
		// Negative counts also print as "0 B".
		if (size <= 0)
			return "0 B";
		double value = size;
		int unit = 0;
		// Divides by 1024 until below 1024 or at TB. For example, 1536 becomes 1.5 in KB, and 2^50
		// stays at 1024 TB, which prints "1,024 TB".
		while (value >= 1024 && unit < UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// At most one decimal place, with grouping; 1.0 prints as "1".
		return new DecimalFormat("#,##0.#").format(value) + " " + UNITS[unit];
	}
}
