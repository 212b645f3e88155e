package com.briretia.common.filter;

/**
 * A checked exception, so callers must handle it. It signals that a filter gave up on a file
 * rather than passing the file through unfiltered.
 */
public class AbandonedFilterOperationException extends Exception {

    /**
     * UID for serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * If a filter encounters a temporary problem that means it
     * cannot/should not/does not want to process the given file - then
     * it cannot simply copy the file all the way to the destination
     * output stream. Instead it should throw this exception to indicate
     * that the filtering operation was abandoned.
     *
     * @param message Message describing why the filter operation was abandoned.
     */
    public AbandonedFilterOperationException(String message) {
        super(message);
    }

}
