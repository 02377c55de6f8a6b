/*
 * Checks Directories lookups with the test JVM's working directory as home: data files under
 * data/, resource files that exist, class-path resource streams, and a FileNotFoundException that
 * names a missing resource.
 */
package net.zalvezo.shared.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;

/** Job 9: Directories' resource and data-file lookup, with the working folder as both homes. */
public class DirectoriesTest {

    @Test
    public void resourcesAndDataFilesResolveAgainstTheHomes() throws Exception {
        // The expected paths are built from user.dir, the folder the tests run in.
        File home = new File(System.getProperty("user.dir")).getAbsoluteFile();

        // data/in.txt need not exist; only the resolved path is compared.
        assertEquals(new File(home, "data/in.txt"), Directories.getDataFile("in.txt"));
        assertEquals(new File(home, "pom.xml"), Directories.getExistingResourceFile("pom.xml"));
        try (InputStream fromClassPath = Directories.getResourceStream("net/zalvezo/shared/settings/Directories.class")) {
            // Reading one byte shows that the stream opened on real content.
            assertTrue(fromClassPath.read() >= 0);
        }
        try {
            Directories.getExistingResourceFile("no-such-resource");
            // This line is reached only if no exception was thrown.
            throw new AssertionError("expected FileNotFoundException");
        } catch (FileNotFoundException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no-such-resource"));
        }
    }
}
