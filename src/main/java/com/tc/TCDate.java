/*
 * A Date subclass whose toGMTString formats the instant with a fixed US-locale pattern in the GMT
 * zone, such as "Thu, 1 Jan 1970 00:00:00 GMT" for 0 ms.
 */
package com.tc;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*包装的这层接口更加方便多使用*/

public class TCDate extends Date{
	public TCDate(long date){
		super(date);
	}
	
	/**
	 * @deprecated see {@link #toString()}
	 * @return Date formatted to the Greenwich Mean Time zone.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public String toGMTString(){
		String pattern = "EEE, d MMM y HH:mm:ss 'GMT'";
		// The US locale keeps day and month names in English whatever the device locale is.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		TimeZone gmtZone = TimeZone.getTimeZone("GMT");
		format.setTimeZone(gmtZone);
		Calendar cal = new GregorianCalendar(gmtZone);
		cal.setTimeInMillis(getTime());
		return format.format(this);
	}
}
