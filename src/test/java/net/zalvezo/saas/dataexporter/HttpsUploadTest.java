/*
 * Starts the UploadService class once for the whole test class, as a child JVM with credentials
 * cust1/pw1 and a temporary folder for stored uploads. No port argument is given, so it listens on
 * its default 443, which matches BASE_URL. Each test runs the exporter with a trust store for that
 * server's certificate and two transactions. Both tests share the folder, so the wrong-password
 * test counts files before its run.
 */
package net.zalvezo.saas.dataexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 4: HTTPS upload to the customer's account, against the upload-service stand-in in stubs/. */
public class HttpsUploadTest {
    private static Process service;
    private static File folder;
    private static File serviceOutput;

    @BeforeClass
    public static void startUploadService() throws Exception {
        folder = Files.createTempDirectory("uploads").toFile();
        // The log sits next to the folder, not inside it, so it is never counted among the stored
        // uploads.
        serviceOutput = new File(folder.getParentFile(), folder.getName() + ".log");
        service = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "standin.UploadService", "cust1", "pw1", folder.getPath())
                .redirectErrorStream(true).redirectOutput(serviceOutput).start();
        // Polls up to 200 times at 100 ms intervals, about 20 seconds in all, for the "listening"
        // line the server prints once it has started.
        for (int i = 0; i < 200 && !serviceOutput().contains("listening"); i++) {
            Thread.sleep(100);
        }
        assertTrue(serviceOutput(), serviceOutput().contains("listening"));
    }

    @AfterClass
    public static void stopUploadService() {
        // Only the process is stopped; the folder and the log stay on disk.
        service.destroy();
    }

    private static String serviceOutput() throws Exception {
        return new String(Files.readAllBytes(serviceOutput.toPath()), StandardCharsets.UTF_8);
    }

    private static ExporterRun upload(String password) throws Exception {
        ExporterRun run = new ExporterRun();
        // Lets the child JVM accept the TLS certificate from stubs/uploadservice.p12.
        run.jvmOptions.add("-Djavax.net.ssl.trustStore=" + new File("stubs/uploadservice.p12").getAbsolutePath());
        run.jvmOptions.add("-Djavax.net.ssl.trustStorePassword=changeit");
        run.write("a.txt", "1\tfirst\n2\tsecond\n");
        run.write("b.txt", "x\tÅ\n");
        // CUSTOMER_ID, PASSWORD and BASE_URL come before the blocks as globals; the blocks name no
        // destination file, so the exporter uploads.
        run.write("upload.conf", "CUSTOMER_ID = \"cust1\"\nPASSWORD = \"" + password + "\"\n"
                + "BASE_URL = \"https://localhost/upload\"\n"
                + ExporterRun.block("DATA_TYPE", "ssodata", "SOURCE_FILE_NAME", "a.txt", "SOURCE_FILE_FORMATSTRING", "\\t")
                + ExporterRun.block("DATA_TYPE", "categorydata", "SOURCE_FILE_NAME", "b.txt", "SOURCE_FILE_FORMATSTRING", "\\t"));
        return run.run();
    }

    @Test
    public void uploadsEachTransactionAndMarksTheLastFinal() throws Exception {
        ExporterRun run = upload("pw1");

        assertEquals(run.log, 0, run.exitCode);
        // The server stores each upload as <customer_id>_<datatype>_<timestamp>.gz.
        File[] stored = folder.listFiles((dir, name) -> name.endsWith(".gz"));
        // Sorting by name puts categorydata before ssodata whatever the upload order was.
        Arrays.sort(stored);
        assertEquals(2, stored.length);
        assertTrue(stored[0].getName(), stored[0].getName().startsWith("cust1_categorydata_"));
        assertEquals("\"x\";\"Å\"\n", ExporterRun.gunzip(stored[0]));
        assertTrue(stored[1].getName(), stored[1].getName().startsWith("cust1_ssodata_"));
        assertEquals("\"1\";\"first\"\n\"2\";\"second\"\n", ExporterRun.gunzip(stored[1]));
        String output = serviceOutput();
        // categorydata is the second and last transaction, so only it is sent with
        // final_transaction true.
        assertTrue(output, output.contains("Batch complete: cust1_categorydata_"));
        assertFalse(output, output.contains("Batch complete: cust1_ssodata_"));
    }

    @Test
    public void wrongPasswordEndsTheRunWithoutRetrying() throws Exception {
        // Counted first because the other test may already have stored files; test order is not
        // fixed.
        int stored = folder.list().length;

        ExporterRun run = upload("wrong");

        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("Invalid user credentials"));
        assertFalse(run.log, run.log.contains("Retrying"));
        assertEquals(stored, folder.list().length);
    }
}
