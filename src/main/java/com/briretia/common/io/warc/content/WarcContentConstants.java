/*
 * Holds the status-line prefix, the key it is stored under, the colon split regex and the scheme
 * names.
 */
package com.briretia.common.io.warc.content;

public class WarcContentConstants {

	public static final String HTTP_RESPONSE = "HTTP";
	public static final String HTTP_SERVER_RESPONSE_LINE = "SERVER-RESPONSE-LINE";
	public static final String HTTP_FIELD_PATTERN = ":";
	
	public enum SchemeName {file,http,https,ftp,unknown};

	private WarcContentConstants() {
		
	}

}
