package com.briretia.common.io.warc;

import java.io.File;
import java.util.Random;

/** WARC 0.18 files of response records, written with WarcFile itself. */
public class WarcFiles {

    /** 200 KB of random bytes, which do not compress. */
    public static final byte[] BINARY = new byte[200000];
    static {
        new Random(7).nextBytes(BINARY);
    }

    public static byte[] http(String contentType, byte[] body) {
        byte[] head = ("HTTP/1.1 200 OK\r\nContent-Type: " + contentType + "\r\n\r\n").getBytes();
        byte[] all = new byte[head.length + body.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(body, 0, all, head.length, body.length);
        return all;
    }

    public static byte[] page(String text) {
        return http("text/html", ("<html><head><title>" + text + "</title></head><body><p>" + text
            + "</p></body></html>").getBytes());
    }

    /** The content written for a url: BINARY for a .bin url, else a page. */
    public static byte[] content(String url) {
        return url.endsWith(".bin") ? http("application/octet-stream", BINARY) : page("Page " + url);
    }

    /** Writes response records for the given urls, each with its content. */
    public static File write(File file, WarcConstants.CompressionType compression, String... urls) throws Exception {
        WarcFile wf = new WarcFile(file, WarcConstants.OPEN_WRITE, compression);
        wf.createWarcFile();
        for (String url : urls) {
            WarcEntry entry = wf.buildWarcEntry(WarcConstants.RecordType.response, url);
            entry.setContent(content(url));
            wf.addEntry(entry);
        }
        wf.closeWarcFile();
        return file;
    }
}
