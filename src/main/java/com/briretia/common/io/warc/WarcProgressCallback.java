/*
 * Declares callbacks for opening, closing and per-record progress updates with percentage and URL.
 */
package com.briretia.common.io.warc;

public interface WarcProgressCallback {

	public boolean open();
	public boolean close();
	public boolean update(long recordNum, int percentageComplete, String url);

}
