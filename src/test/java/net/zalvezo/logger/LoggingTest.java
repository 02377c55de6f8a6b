/*
 * Runs the column-count failure from FileExportTest with EMARK_COMMON_HOME set to the copied log
 * folder and EMARK_LOGGING_LEVEL set to DEBUG. It then looks in the captured output for a DEBUG
 * line and a stack frame from main.
 */
package net.zalvezo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.zalvezo.saas.dataexporter.ExporterRun;
import net.zalvezo.saas.dataexporter.FileExportTest;

import org.junit.Test;

/** Job 8: log/log4j.properties with the project's PatternLayout, and EMARK_LOGGING_LEVEL. */
public class LoggingTest {

    @Test
    public void loggingLevelOverridesTheRootLevelAndStackTracesAreWritten() throws Exception {
        ExporterRun run = FileExportTest.twoColumnsAsValiddata();
        run.environment.put("EMARK_COMMON_HOME", "log");
        run.environment.put("EMARK_LOGGING_LEVEL", "DEBUG");

        run.run();

        // 255 is the exit status that every failing run in these tests is expected to give.
        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("DEBUG net.zalvezo.saas.dataexporter.AvailDataExporter  - Checking so that"));
        assertTrue(run.log, run.log.contains("\tat net.zalvezo.saas.dataexporter.AvailDataExporter.main"));
    }
}
