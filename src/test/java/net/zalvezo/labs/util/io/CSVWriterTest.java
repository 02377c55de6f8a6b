/*
 * Writes single rows through CSVWriter with ';' between fields, '\n' at the end, and '"' as both
 * qualifier and escape character. Each test compares the UTF-8 output with the expected text.
 */
package net.zalvezo.labs.util.io;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Job 9: every exported row goes through CSVWriter and its CodepointWriter. */
public class CSVWriterTest {

    private static String write(String... row) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        CSVWriter writer = new CSVWriter(out, "UTF-8", CSVWriter.NO_COLS_DONT_CARE, false, ";", "\n", "\"", "\"");
        writer.writeRow(row);
        writer.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void rowLongerThanTheBufferKeepsEveryCodepointInOrder() throws Exception {
        // longField is 2 + 8189 + 3 = 8194 chars, with a surrogate pair at the very start.
        // endsInPair has 8191 'b' chars, so its surrogate pair sits at indices 8191 and 8192.
        String longField = "\uD83D\uDE00" + "a".repeat(8189) + "XYZ";
        String endsInPair = "b".repeat(8191) + "\uD83D\uDE00";

        assertEquals("\"" + longField + "\"\n", write(longField));
        assertEquals("\"" + endsInPair + "\";\"c\"\n", write(endsInPair, "c"));
    }

    @Test
    public void fieldsAreQualifiedAndEscaped() throws Exception {
        // Every field is quoted; a ';' inside quotes stays as it is, while the inner quotes and
        // the newline become backslash escapes.
        assertEquals("\"a;b\";\"say \\\"hi\\\"\";\"1\\n2\"\n", write("a;b", "say \"hi\"", "1\n2"));
    }
}
