/*
 * Checks that closing a CSVReader also closes the input stream it was built on, using a
 * ByteArrayInputStream whose close only records that it was called.
 */
package net.zalvezo.labs.util.io;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 1: the file source reads through CSVReader, which must release its stream. */
public class CSVReaderTest {

    @Test
    public void closingTheReaderClosesItsStream() throws Exception {
        // A one-element array lets the anonymous subclass set the flag from inside close.
        final boolean[] closed = { false };
        ByteArrayInputStream in = new ByteArrayInputStream("a\tb\n".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public void close() {
                closed[0] = true;
            }
        };

        new CSVReader(in, "\t", "\n", "\"", "\"", "UTF-8", false).close();

        assertTrue(closed[0]);
    }
}
