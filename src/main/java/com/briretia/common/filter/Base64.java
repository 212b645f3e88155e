package com.briretia.common.filter;

/**
 * Base64 decoding of attachments embedded in XML records.
 */
public class Base64 {

	/** The bytes encoded by the given base64 text, which holds no whitespace */
	public static byte[] decode(String encoded) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(encoded);
	}
}
