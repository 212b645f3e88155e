package com.briretia.common.utils;

/**
 * Support class for defining the characteristics of the MMapCache object.
 * 
 *
 */
public class MMapCacheConstants {

	/**
	 * A holder for constants only, never instantiated.
	 */
	private MMapCacheConstants() {}
	
	/**
	 * Configures the operating mode of the MMapCache
	 * 
	 */
	public static enum OperationType {
		readOnly,
		readWrite,
		/**
		 * MMapCache opens the .data output stream in this mode, starting it anew.
		 */
		bulkLoad
	}
	
}
