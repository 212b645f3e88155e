/*
 * Key-plus-content contract; implementations narrow the Object content type.
 */
package com.briretia.common.io.store;

public interface Record {
	
    public String getPrimaryKey();
    
    public Object getContent();
    
}
