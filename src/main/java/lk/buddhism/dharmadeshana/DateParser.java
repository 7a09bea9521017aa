package lk.buddhism.dharmadeshana;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Parses the dates of feeds and tags: RFC-822, ISO-8601, yyyy-MM-dd and yyyy. */
public final class DateParser {

	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz", "d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mmZ",
			"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy" };

	private DateParser() {
	}

	/** Gives the date, or null when the text is none of the known formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		String s = text.trim();
		// ISO-8601 zones: "Z" and "+hh:mm" become "+0000" and "+hhmm" for the Z pattern letter
		if (s.length() > 10 && s.charAt(10) == 'T') {
			s = s.replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			if (!pattern.contains("Z") && !pattern.contains("z")) {
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(s, position);
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
