package com.briretia.common;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Encoding {
	/**
	 * The charset must appear within 100 characters after "Content-Type" on the same line. Only
	 * word characters and hyphens are captured.
	 */
	private static final Pattern CONTENTTYPE_PATTERN = Pattern.compile("Content-Type.{0,100}charset=([\\w-]+)", Pattern.CASE_INSENSITIVE);
	private static final Pattern BODYSTART_PATTERN = Pattern.compile(".*<(body|\\/head)>.*", Pattern.CASE_INSENSITIVE);
	
	/** 
	 * This code looks for a content-type meta tag.
	 */
	public static String findEncodingFromHtml(BufferedInputStream instr) throws IOException {
		// Returned when no charset is found before the body starts.
		String out = "UTF-8";
		// The reader buffers ahead, so the stream is consumed past the line where the search
		// stops.
		InputStreamReader reader = new InputStreamReader(instr, "UTF-8");
		BufferedReader br = new BufferedReader(reader);
		String line;

		while ((line = br.readLine()) != null) {
			Matcher m = CONTENTTYPE_PATTERN.matcher(line);
			if (m.find() == true) {
                    
                    // Should have found the charset attribute using the regex
                    out = m.group(1);
                    break;
			}

			m = BODYSTART_PATTERN.matcher(line);
			// Stops at a line holding <body> or </head>, so a charset declared later is ignored.
			if (m.matches() == true) break; // the start of the body has been found

		}
		
		return out;
	}
}
