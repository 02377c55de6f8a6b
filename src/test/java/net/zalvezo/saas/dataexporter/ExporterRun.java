/*
 * Sets up a fresh temporary working folder holding a copy of log/log4j.properties. Tests add input
 * files, JVM options and environment variables, then call run, which starts AvailDataExporter in a
 * child JVM and records its exit code and combined output. Files, jvmOptions and environment must
 * be set before run; exitCode and log are filled only once run returns. gunzip reads compressed
 * outputs back as UTF-8 text.
 */
package net.zalvezo.saas.dataexporter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

/**
 * Runs AvailDataExporter the way a user does: in a JVM of its own (main ends with System.exit),
 * with the test class path, from a working folder that holds a copy of log/log4j.properties.
 */
public class ExporterRun {
    /**
     * A new temporary directory is created for each instance, and nothing here deletes it.
     */
    public final File dir;
    /**
     * These entries are placed before -cp in the child's command line.
     */
    public final List<String> jvmOptions = new ArrayList<String>();
    /**
     * These entries are added on top of the environment inherited from the test JVM.
     */
    public final Map<String, String> environment = new HashMap<String, String>();
    public int exitCode;
    /**
     * Holds standard output and standard error together, as they were written to run.log.
     */
    public String log;

    public ExporterRun() throws IOException {
        dir = Files.createTempDirectory("exporter").toFile();
        new File(dir, "log").mkdir();
        // The source path is relative to the test JVM's current directory, so tests must run from
        // the project root, or this copy throws.
        Files.copy(Paths.get("log", "log4j.properties"), new File(dir, "log/log4j.properties").toPath());
    }

    public File write(String name, byte[] content) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), content);
        return file;
    }

    public File write(String name, String content) throws IOException {
        return write(name, content.getBytes(StandardCharsets.UTF_8));
    }

    /** One {...} transaction block of an upload configuration, from keys and values in turn. */
    public static String block(String... keysAndValues) {
        StringBuilder text = new StringBuilder("{\n");
        // Values are written between quotes as they are given. An odd number of arguments throws
        // ArrayIndexOutOfBoundsException; for example block("A", "1") gives "{\nA = \"1\"\n}\n".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            text.append(keysAndValues[i]).append(" = \"").append(keysAndValues[i + 1]).append("\"\n");
        }
        return text.append("}\n").toString();
    }

    /** Starts the exporter with the given arguments and waits at most two minutes for it. */
    public ExporterRun run(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // The child runs on the same Java installation as the test JVM.
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.add("-cp");
        // With the test class path, the child can load the exporter and the classes under standin.
        command.add(System.getProperty("java.class.path"));
        command.add(AvailDataExporter.class.getName());
        command.addAll(Arrays.asList(args));
        File output = new File(dir, "run.log");
        // The working directory is dir, so relative file names in the config resolve there; stderr
        // is merged into run.log in the same folder.
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output);
        builder.environment().putAll(environment);
        Process process = builder.start();
        // On timeout the process is killed and the test fails, leaving exitCode and log unset.
        if (!process.waitFor(2, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError("The exporter did not end in time");
        }
        exitCode = process.exitValue();
        // The output is read only after the process has ended, so it is complete.
        log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
        return this;
    }

    public static String gunzip(File file) throws IOException {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole decompressed content is held in memory before it is decoded.
            in.transferTo(out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public String gunzip(String name) throws IOException {
        return gunzip(new File(dir, name));
    }
}
