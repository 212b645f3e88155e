/*
 * Checked exception for filter code, built empty, with a message, or wrapping another exception as
 * its cause.
 */
package com.briretia.common.filter;

/**
 * Exception thrown by filtering methods.
 */
public class FilterException 
extends Exception {
    private static final long serialVersionUID = 1L;


    public FilterException(){
        super();
    }
     

    public FilterException(String message) {
        super (message);
    }
        

    public FilterException(Exception ex) {
        super (ex);
    }

}
