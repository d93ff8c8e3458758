package api.common.amfscp.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	// A null locale means the JVM's default one.
	public static String formatDate(Date date, String pattern, Locale locale) {
		return new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale).format(date);
	}
}
