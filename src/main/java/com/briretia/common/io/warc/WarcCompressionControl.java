/*
 * Decides whether an entry's content is compressed when stored. It keeps an editable set of
 * excluded MIME types and a minimum length the content must exceed.
 */
package com.briretia.common.io.warc;

import java.util.HashSet;
import java.util.Set;

class WarcCompressionControl {

    
    private int minCompressLength = WarcConstants.DFLT_COMPRESS_LENGTH;
    
	private Set<String> noCompressTypes = new HashSet<String>();

	WarcCompressionControl() {
        // Types not to compress during archive storage
		noCompressTypes.add("image/jpeg");
		noCompressTypes.add("image/jpm");
		noCompressTypes.add("image/jpmx");
		noCompressTypes.add("image/png");
		noCompressTypes.add("application/pdf");
		noCompressTypes.add("application/mp4");
		// Adding a type already present leaves the set unchanged, so it holds fourteen distinct
		// types.
		noCompressTypes.add("application/pdf");
		noCompressTypes.add("application/zip");
		noCompressTypes.add("audio/mp4");
		noCompressTypes.add("audio/ogg");
		noCompressTypes.add("audio/vorbis");
		noCompressTypes.add("video/mp4");
		noCompressTypes.add("video/mpeg");
		noCompressTypes.add("video/vc1");
		noCompressTypes.add("video/H264");
    }
    
    protected String[] getNoCompressTypes() {
    	// Returns a new array, so changing it leaves the set unchanged.
    	return noCompressTypes.toArray(new String[0]);
    }
    
    protected void setNoCompressTypes(String key) {
		noCompressTypes.add(key);
    }
    
    protected boolean inNoCompressTypes(String key) {
    	return noCompressTypes.contains(key);
    }
    
   
    protected void clearNoCompressTypes() {
    	noCompressTypes.clear();
    }
    
    protected int numberNoCompressTypes() {
    	return noCompressTypes.size();
    }

    protected boolean doCompression(WarcEntry entry) {
    	// Both tests must pass. The payload type must match no listed type exactly, case included,
    	// and the length must exceed the minimum, so content exactly at the minimum stays
    	// uncompressed.
    	return !noCompressTypes.contains(entry.getPayloadType()) &&
    		entry.getContentLength() > minCompressLength;
    }

    public int  getMinCompressLength() {
        return minCompressLength;
    }

    public void setMinCompressLength(int minCompressLength) {
        this.minCompressLength = minCompressLength;
    }
}
