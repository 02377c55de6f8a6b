/*
 * Runs the exporter end to end on delimited text files. One config holds two transactions that
 * write gzip output, one holds only a global key and no transaction, and one has a column count
 * that does not fit its data type. twoColumnsAsValiddata is public because LoggingTest reuses the
 * same failing setup.
 */
package net.zalvezo.saas.dataexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** Job 1: delimited text files exported to destination files, and the errors that end a run at once. */
public class FileExportTest {

    @Test
    public void exportsTabAndSemicolonFilesToTheirDestinationFiles() throws Exception {
        ExporterRun run = new ExporterRun();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // The try block closes the GZIPOutputStream, which writes the gzip trailer before the
        // bytes are taken.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("id\tname\n1\tAnna Svensson\n".getBytes(StandardCharsets.UTF_8));
        }
        run.write("tabs.txt.gz", gz.toByteArray());
        ByteArrayOutputStream bom = new ByteArrayOutputStream();
        // A UTF-8 byte order mark comes before the data, and the expected output at 374 has none.
        bom.write(new byte[] { (byte) 0xef, (byte) 0xbb, (byte) 0xbf });
        bom.write("\"a;b\";Ågot\r\nc;\"ö \\\"x\"\r\n".getBytes(StandardCharsets.UTF_8));
        run.write("semi.csv", bom.toByteArray());
        // run() passes no arguments, so this test depends on upload.conf in the working folder
        // being read. The format strings are fields joined by '_'. The first transaction uses a
        // lower-case key and the second an upper-case one.
        run.write("upload.conf", String.join("\n",
                "# two transactions",
                "{",
                "data_type = \"ssodata\"",
                "SOURCE_FILE_NAME = \"tabs.txt.gz\"",
                "SOURCE_FILE_FORMATSTRING = \"\\t_\\n_\"_\"_UTF-8_unescaped\"",
                "DESTINATION_FILE_NAME = \"first.csv\"",
                "}",
                "{",
                "DATA_TYPE = \"categorydata\"",
                "SOURCE_FILE_NAME = \"semi.csv\"",
                "SOURCE_FILE_FORMATSTRING = \";_universal_\"_\"_platform_escaped\"",
                "DESTINATION_FILE_NAME = \"second.gz\"",
                "}", ""));

        run.run();

        assertEquals(run.log, 0, run.exitCode);
        // DESTINATION_FILE_NAME first.csv is written as first.csv.gz, while second.gz keeps its
        // name.
        assertEquals("\"id\";\"name\"\n\"1\";\"Anna Svensson\"\n", run.gunzip("first.csv.gz"));
        // Both sources give the same output style: every field quoted, ';' between fields, '\n' at
        // line ends, and the backslash-quote escape kept.
        assertEquals("\"a;b\";\"Ågot\"\n\"c\";\"ö \\\"x\"\n", run.gunzip("second.gz"));
    }

    @Test
    public void configurationWithoutTransactionsEndsTheRun() throws Exception {
        ExporterRun run = new ExporterRun();
        // This config has a global key but no {...} block.
        run.write("settings.conf", "CUSTOMER_ID = \"cust\"\n");

        // The config file name is passed as an argument here.
        run.run("settings.conf");

        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("No uploads found in configuration file"));
    }

    /** A working folder whose upload.conf exports two columns as validdata, which has one. */
    public static ExporterRun twoColumnsAsValiddata() throws Exception {
        ExporterRun run = new ExporterRun();
        run.write("in.txt", "a\tb\n");
        // According to the message checked at 402, validdata takes exactly one column, and this
        // data has two.
        run.write("upload.conf", ExporterRun.block("DATA_TYPE", "validdata", "SOURCE_FILE_NAME", "in.txt",
                "SOURCE_FILE_FORMATSTRING", "\\t", "DESTINATION_FILE_NAME", "out"));
        return run;
    }

    @Test
    public void columnCountThatDoesNotFitTheDataTypeEndsTheRun() throws Exception {
        ExporterRun run = twoColumnsAsValiddata().run();

        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("Expected 1-1 columns in data but found 2."));
    }
}
