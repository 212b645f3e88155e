/*
 * Stand-in for the commercial Publishor document converter's TransformerInputStream, which no
 * package registry serves: a document stream with its MIME type.
 */
package com.davisor.transformer;

import java.io.FilterInputStream;
import java.io.InputStream;

public class TransformerInputStream extends FilterInputStream {

    private final String mimeType;

    public TransformerInputStream(InputStream in, String mimeType) {
        super(in);
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
