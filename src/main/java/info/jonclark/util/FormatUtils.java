/*
 * Formats doubles and dates with fixed patterns and US symbols. Every double goes through one
 * helper, which hands NaN and infinities to Double.toString and builds a fresh DecimalFormat for
 * all other values.
 */
package info.jonclark.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Number and date formatting with a fixed locale, so output always uses '.' as the decimal
 * point. NaN and infinities are printed, never thrown on.
 */
public final class FormatUtils {

	private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);

	private FormatUtils() {
	}

	private static String format(String pattern, double d) {
		// DecimalFormat would print infinity as a non-ASCII sign
		if (Double.isNaN(d) || Double.isInfinite(d))
			return Double.toString(d);
		// A new formatter per call, so callers share no mutable formatter; e.g. 3.14159 with
		// "0.##" gives "3.14".
		return new DecimalFormat(pattern, SYMBOLS).format(d);
	}

	/**
	 * At most 2 decimals; whole numbers have none (0.25 * 100 gives "25").
	 */
	public static String formatDouble2(double d) {
		return format("0.##", d);
	}

	/**
	 * At most 4 decimals; whole numbers have none.
	 */
	public static String formatDouble4(double d) {
		return format("0.####", d);
	}

	/**
	 * Scientific notation with up to 3 significant decimals, e.g. 1.235E-5.
	 */
	public static String formatDoubleExp(double d) {
		return format("0.###E0", d);
	}

	/**
	 * A date and time usable in a file name: no slashes, colons or spaces, e.g. 2008-05-12_14-30.
	 */
	public static String formatDateTimeShort(Date date) {
		// A new SimpleDateFormat per call, likewise not shared between callers.
		return new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(date);
	}
}
