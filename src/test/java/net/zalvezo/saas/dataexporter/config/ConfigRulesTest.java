/*
 * Checks configuration rules. Exporter runs cover an explicit NUMBER_OF_COLUMNS and the errors for
 * a missing config file, source or destination, each ending with exit status 255. A direct call to
 * TransactionFileParser shows that global settings are taken only from text before the first
 * block.
 */
package net.zalvezo.saas.dataexporter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.zalvezo.saas.dataexporter.ExporterRun;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;

import org.junit.Test;

/** Jobs 5 and 6: the configuration file's rules and the column-count check. */
public class ConfigRulesTest {

    /**
     * Exports the given data as two-column productdata to out.csv, reading it from in.txt.
     */
    private static ExporterRun exportProductData(String data) throws Exception {
        ExporterRun run = new ExporterRun();
        run.write("in.txt", data);
        run.write("upload.conf", ExporterRun.block("DATA_TYPE", "productdata", "NUMBER_OF_COLUMNS", "2",
                "SOURCE_FILE_NAME", "in.txt", "SOURCE_FILE_FORMATSTRING", "\\t", "DESTINATION_FILE_NAME", "out.csv"));
        return run.run();
    }

    @Test
    public void explicitNumberOfColumnsAcceptsThatCountAndRejectsAnother() throws Exception {
        ExporterRun matching = exportProductData("a\tb\n");
        assertEquals(matching.log, 0, matching.exitCode);
        assertEquals("\"a\";\"b\"\n", matching.gunzip("out.csv.gz"));

        ExporterRun other = exportProductData("a\tb\tc\n");
        assertEquals(255, other.exitCode);
        // The range 2-2 comes from NUMBER_OF_COLUMNS 2, both as minimum and as maximum.
        assertTrue(other.log, other.log.contains("Expected 2-2 columns in data but found 3."));
    }

    @Test
    public void missingFileSourceOrDestinationEndsTheRunAtOnce() throws Exception {
        // absent.conf is never written, so the named file does not exist.
        ExporterRun missing = new ExporterRun().run("absent.conf");
        assertEquals(255, missing.exitCode);
        assertTrue(missing.log, missing.log.contains("Could not find the upload config file"));

        ExporterRun noSource = new ExporterRun();
        noSource.write("upload.conf", ExporterRun.block("DATA_TYPE", "ssodata", "DESTINATION_FILE_NAME", "out"));
        noSource.run();
        assertEquals(255, noSource.exitCode);
        assertTrue(noSource.log, noSource.log.contains("Must specify source parameters."));

        ExporterRun noDestination = new ExporterRun();
        noDestination.write("in.txt", "a\tb\n");
        // No DESTINATION_FILE_NAME and no global CUSTOMER_ID or BASE_URL, so the transaction has
        // no destination.
        noDestination.write("upload.conf", ExporterRun.block("DATA_TYPE", "ssodata", "SOURCE_FILE_NAME", "in.txt",
                "SOURCE_FILE_FORMATSTRING", "\\t"));
        noDestination.run();
        assertEquals(255, noDestination.exitCode);
        assertTrue(noDestination.log, noDestination.log.contains("Missing destination parameters."));
        // This error must end the run at once, without a retry.
        assertFalse(noDestination.log, noDestination.log.contains("Retrying"));
    }

    @Test
    public void onlyTextBeforeTheFirstBlockSetsGlobals() throws Exception {
        ExporterRun run = new ExporterRun();
        run.write("upload.conf", String.join("\n",
                "\uFEFFCUSTOMER_ID = \"cust1\"",
                "password = \"pw1\"",
                "BASE_URL = \"https://localhost/up\"",
                "{",
                "DATA_TYPE = \"ssodata\"",
                "SOURCE_FILE_NAME = \"a.txt\"",
                "SOURCE_FILE_FORMATSTRING = \"\\t\"",
                "CUSTOMER_ID = \"other\"",
                "DESTINATION_FILE_NAME = \"a\"",
                "}",
                "{",
                "DATA_TYPE = \"ssodata\"",
                "# CUSTOMER_ID = \"commented\"",
                "SOURCE_FILE_NAME = \"b.txt\"",
                "SOURCE_FILE_FORMATSTRING = \"\\t\"",
                "}", ""));
        List<TransactionParameters> transactions = new ArrayList<TransactionParameters>();

        // Parsed directly, without starting an exporter process, so a.txt and b.txt need not
        // exist.
        TransactionFileParser.parseTransactionFile(new java.io.File(run.dir, "upload.conf"), transactions);

        assertEquals(2, transactions.size());
        // The second transaction still gets cust1, so a value set in one block does not carry into
        // later blocks, and the commented line is ignored.
        assertEquals("cust1", transactions.get(1).getCustomerId());
        assertEquals("pw1", transactions.get(1).getPassword());
        assertEquals("https://localhost/up", transactions.get(1).getDestinationUrl());
    }
}
