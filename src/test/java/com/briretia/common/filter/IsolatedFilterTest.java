/*
 * Checks that an isolated filter provider, configured through a collection setting with a free
 * local port, converts an RTF document through a separate process and maps .docx to .xmsw, then
 * stops that process.
 */
package com.briretia.common.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.junit.Test;

public class IsolatedFilterTest {

    @Test
    public void rtfIsFilteredByTheChildOnTheCollectionsPort() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket is closed at once so the
        // isolated process can bind that same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        FiltersTest.writeCollectionConfig("isolated", "filter.isolated_port=" + port);
        IsolatedPublishorFilterProvider isolated = new IsolatedPublishorFilterProvider(
            new PrintStream(new ByteArrayOutputStream()), "isolated");
        assertEquals(port, isolated.isolated_port);
        assertTrue(new File(isolated.filter_jar_path).isFile());
        try {
            String html = FiltersTest.filterStream(isolated, Documents.rtf("Isolated conversion works"), ".rtf");
            assertTrue(html, html.contains("Isolated conversion works"));
            assertTrue(html, html.contains("<meta name=\"DC.Format\" content=\"rtf\"/>"));
            assertEquals(".xmsw", isolated.getOutputDocumentTypeForInputDocumentType(".docx"));
        } finally {
            Method stop = IsolatedPublishorFilterProvider.class.getDeclaredMethod("stopIsolatedProcess");
            stop.setAccessible(true);
            stop.invoke(isolated);
        }
    }
}
