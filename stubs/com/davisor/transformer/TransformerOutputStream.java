/*
 * Stand-in for the commercial Publishor document converter's TransformerOutputStream, which no
 * package registry serves: the stream a conversion is written to, with the MIME type wanted.
 */
package com.davisor.transformer;

import java.io.OutputStream;

public class TransformerOutputStream {

    private final OutputStream out;
    private final String mimeType;

    public TransformerOutputStream(OutputStream out, String mimeType) {
        this.out = out;
        this.mimeType = mimeType;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public String getMimeType() {
        return mimeType;
    }
}
