package com.briretia.common.utils;

import java.io.ByteArrayInputStream;

/**
 * A ByteArrayInputStream over the used part of an I/O buffer. A length of -1 (end of file) gives
 * an empty stream.
 */
public class PositionByteArrayInputStream extends ByteArrayInputStream {

    public PositionByteArrayInputStream(byte[] buf, int offset, int length) {
        super(buf, offset, Math.max(length, 0));
    }
}
