package com.briretia.common.io.warc.index;

/**
 * Constants for the lookup index.
 */
public class WarcIndexLookupConstants {

	/**
	 * Default message digest algorithm.
	 */
	public final static String DIGEST_IMPLEMENTATION = "MD5";
	
	/**
	 *	Empty constructor created to prevent instantiation.
	 */
	private WarcIndexLookupConstants() {
	}

}
