package net.zalvezo.saas.dataexporter.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.zalvezo.saas.dataexporter.ExporterRun;
import net.zalvezo.saas.dataexporter.config.typesandparameters.TransactionParameters;

import org.junit.Test;

/** Jobs 5 and 6: the configuration file's rules and the column-count check. */
public class ConfigRulesTest {

    private static ExporterRun exportProductData(String data) throws Exception {
        ExporterRun run = new ExporterRun();
        run.write("in.txt", data);
        run.write("upload.conf", "{\nDATA_TYPE = \"productdata\"\nNUMBER_OF_COLUMNS = \"2\"\n"
                + "SOURCE_FILE_NAME = \"in.txt\"\nSOURCE_FILE_FORMATSTRING = \"\\t\"\n"
                + "DESTINATION_FILE_NAME = \"out.csv\"\n}\n");
        return run.run();
    }

    @Test
    public void explicitNumberOfColumnsAcceptsThatCountAndRejectsAnother() throws Exception {
        ExporterRun matching = exportProductData("a\tb\n");
        assertEquals(matching.log, 0, matching.exitCode);
        assertEquals("\"a\";\"b\"\n", matching.gunzip("out.csv.gz"));

        ExporterRun other = exportProductData("a\tb\tc\n");
        assertEquals(255, other.exitCode);
        assertTrue(other.log, other.log.contains("Expected 2-2 columns in data but found 3."));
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

        TransactionFileParser.parseTransactionFile(new java.io.File(run.dir, "upload.conf"), transactions);

        assertEquals(2, transactions.size());
        assertEquals("cust1", transactions.get(1).getCustomerId());
        assertEquals("pw1", transactions.get(1).getPassword());
        assertEquals("https://localhost/up", transactions.get(1).getDestinationUrl());
    }
}
