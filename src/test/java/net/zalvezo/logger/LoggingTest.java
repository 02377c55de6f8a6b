package net.zalvezo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zalvezo.saas.dataexporter.ExporterRun;

import org.junit.Test;

/** Job 8: log/log4j.properties with the project's PatternLayout, and EMARK_LOGGING_LEVEL. */
public class LoggingTest {

    @Test
    public void loggingLevelOverridesTheRootLevelAndStackTracesAreWritten() throws Exception {
        ExporterRun run = new ExporterRun();
        run.environment.put("EMARK_COMMON_HOME", "log");
        run.environment.put("EMARK_LOGGING_LEVEL", "DEBUG");
        run.write("in.txt", "a\tb\n");
        run.write("upload.conf", ExporterRun.block("DATA_TYPE", "validdata", "SOURCE_FILE_NAME", "in.txt",
                "SOURCE_FILE_FORMATSTRING", "\\t", "DESTINATION_FILE_NAME", "out"));

        run.run();

        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("DEBUG net.zalvezo.saas.dataexporter.AvailDataExporter  - Checking so that"));
        assertTrue(run.log, run.log.contains("\tat net.zalvezo.saas.dataexporter.AvailDataExporter.main"));
    }
}
