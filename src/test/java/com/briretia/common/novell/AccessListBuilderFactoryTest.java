/*
 * Checks that AccessListBuilderFactory gives a builder only when the system properties say Windows
 * on x86. It is run twice that way: once as a program started by Programs.run with -D options, and
 * once in this JVM with the properties set and then restored. The builder found then must mount,
 * unmount and check access with the result codes expected. Run with no overrides, the program must
 * report that no builder was found, and bad arguments must print its usage.
 */
package com.briretia.common.novell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.briretia.common.Programs;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AccessListBuilderFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void windowsX86GetsTheWrapperAndOthersNone() throws Exception {
        File docs = new File(tmp.getRoot(), "VOL1/docs");
        docs.mkdirs();
        // Fixed permissions give the folder a known owner and group, which the program must print
        // as its access list.
        Files.setPosixFilePermissions(docs.toPath(), PosixFilePermissions.fromString("rwxr-x---"));
        PosixFileAttributes attributes = Files.readAttributes(docs.toPath(), PosixFileAttributes.class);
        String out = Programs.run(Arrays.asList("-Dos.name=Windows", "-Dos.arch=x86", "-Dnovell.server_root=" + tmp.getRoot()),
            AccessListBuilderFactory.class, "srv1", "VOL1", "/docs");
        // The expected lines are built from the folder's owner and group as read from the file
        // system, so they match whatever account runs the test.
        assertTrue(out, out.contains("builder accessList is:\nuser:" + attributes.owner().getName()
            + "\ngroup:" + attributes.group().getName() + "\n\n"));

        // The real values are kept so the finally block can put them back, because other tests in
        // this JVM read os.name and os.arch.
        String os = System.getProperty("os.name");
        String arch = System.getProperty("os.arch");
        System.setProperty("os.name", "Windows");
        System.setProperty("os.arch", "x86");
        System.setProperty("novell.server_root", tmp.getRoot().getPath());
        try {
            IAccessListBuilder builder = AccessListBuilderFactory.getAccessListBuilder();
            assertEquals("com.briretia.novell.wrapper.AccessListBuilder_X86", builder.getClass().getName());
            assertEquals(0, builder.mount("srv1", "VOL1", "/docs", "admin", "secret"));
            assertEquals(0, builder.unmount("srv1", "VOL1"));
            // A second unmount of a volume that is no longer mounted gives 1, not 0.
            assertEquals(1, builder.unmount("srv1", "VOL1"));
            // VOL2 was never mounted, so the access check gives -1.
            assertEquals(-1, builder.accessCheck("srv1", "VOL2", "/", "admin", "secret"));
            assertEquals(0, builder.accessCheck("srv1", "VOL1", "/docs", "admin", "secret"));
        } finally {
            System.setProperty("os.name", os);
            System.setProperty("os.arch", arch);
            System.clearProperty("novell.server_root");
        }

        // With no overrides the child JVM reports its real OS, for which no builder exists, so the
        // program prints a failure message.
        String none = Programs.run(Collections.emptyList(), AccessListBuilderFactory.class, "srv1", "VOL1", "/docs");
        assertTrue(none, none.contains("Failed to obtain builder\n"));
        String usage = Programs.run(Collections.emptyList(), AccessListBuilderFactory.class, "-v", "srv1", "VOL1");
        assertTrue(usage, usage.contains("Invalid parameters, usage:"));
    }
}
