/*
 * Lets implementers write only update; open and close here just return true.
 */
package com.briretia.common.io.warc;

public abstract class WarcProgressCallbackBase implements WarcProgressCallback {

	@Override
	public boolean open() {
		return true;
	}

	@Override
	public boolean close() {
		return true;
	}
	
	@Override
	public abstract boolean update(long recordNum, int percentageComplete, String url);

}
