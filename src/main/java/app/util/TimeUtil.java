/*
 * Date helpers that share one SimpleDateFormat with the pattern yyyy-MM-dd HH:mm:ss.
 */
package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtil {

	public static final SimpleDateFormat DATE_TIME_FORMAT;

	static {
		DATE_TIME_FORMAT = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
	}

	public static boolean isDateFormat(String dateString) {
		if (dateString == null) {
			return false;
		}
		// The whole string must be digits, a hyphen, then digits: "12-3" matches, "12-3-4" and
		// "12-" do not.
		Pattern pattern = Pattern.compile("\\d+-\\d+");
		Matcher matcher = pattern.matcher(dateString);
		return matcher.matches();
	}

	public static String formatTimestamp(int timestamp) {
		// timestamp is taken as seconds; multiplying by 1000L widens to long first, so the product
		// can't overflow int. Example: 0 formats the epoch in the default time zone.
		return DATE_TIME_FORMAT.format(new Date(timestamp * 1000L));
	}
}
