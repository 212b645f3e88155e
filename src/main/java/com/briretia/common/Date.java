package com.briretia.common;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class Date {
	/**
	 * SimpleDateFormat is not thread-safe, so concurrent users of these shared instances need
	 * their own synchronization.
	 */
	public static final DateFormat ISO_YYYYMMDD_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	public static final DateFormat ISO_YYYYMM_DATE_FORMAT = new SimpleDateFormat("yyyyMM"); 
	public static final DateFormat HH_TIME_FORMAT = new SimpleDateFormat("HH");
	public static final DateFormat ISO_YYYYMMDD_DATE_AND_TIME_FORMAT = new SimpleDateFormat("yyyyMMdd'T'HHmmss"); // ISO_DateTime (for XML)
	
	/**
	 * Determines if the passed in date string is "valid" for the passed in DateFormat.
	 * @param dateFormat
	 * @param dateStr
	 * @return true if it's valid, false otherwise.
	 */
	public static boolean isValidDate(DateFormat dateFormat, String dateStr) {		
		boolean isValid = false;		
		
		try {
			// A strict copy of the format must take the whole string, with every field in range.
			DateFormat strict = (DateFormat) dateFormat.clone();
			strict.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			if (strict.parse(dateStr, position) == null) {
				throw new ParseException(dateStr, position.getErrorIndex());
			}
			if (dateFormat != null) {
				isValid = position.getIndex() == dateStr.length();
			}
		} catch (ParseException e) {
			isValid = false;
		}
		
		return isValid;
	}
}
