/*
 * Needs PostgreSQL on localhost with a database and user named exporter. Before the tests, it
 * recreates export_items with three rows and a PL/pgSQL function that returns them as a refcursor.
 * Each test writes a five-column productdata config with SQL source settings, runs the exporter
 * and reads out.csv.gz. The two successful runs, one through the PostgreSQL driver and one through
 * standin.OracleStandInDriver, must give the same EXPECTED text.
 */
package net.zalvezo.saas.dataexporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 2 and 3: an SQL query (DBRetriever) and an Oracle function's cursor (OracleSpRetriever,
 * through the stand-in in stubs/) exported from PostgreSQL on localhost.
 */
public class SqlSourceTest {
    static final String URL = "jdbc:postgresql://localhost/exporter?user=exporter&password=exporter";
    /**
     * Rows come ordered by n. The null note becomes "", the null price of the third row becomes
     * "0", numeric values keep their two decimals (49.90, -0.05), and 9000000000 needs the bigint
     * column.
     */
    static final String EXPECTED = "\"Ågot\";\"9000000000\";\"1\";\"\";\"49.90\"\n"
            + "\"b;c\";\"-5\";\"2\";\"line1\\nline2\";\"-0.05\"\n"
            + "\"x\";\"0\";\"3\";\"ö \\\"q\\\"\";\"0\"\n";

    @BeforeClass
    public static void createTableAndFunction() throws Exception {
        try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
            // Dropping first lets every run start from the same three rows.
            statement.execute("DROP TABLE IF EXISTS export_items CASCADE");
            statement.execute("CREATE TABLE export_items (name varchar(20), big bigint, n integer, note text, price numeric(8,2))");
            try (PreparedStatement insert = connection.prepareStatement("INSERT INTO export_items VALUES (?, ?, ?, ?, ?)")) {
                Object[][] rows = { { "Ågot", 9000000000L, 1, null, new BigDecimal("49.90") },
                        { "b;c", -5L, 2, "line1\nline2", new BigDecimal("-0.05") }, { "x", 0L, 3, "ö \"q\"", null } };
                for (Object[] row : rows) {
                    for (int i = 0; i < row.length; i++) {
                        // JDBC parameter indexes start at 1, hence i + 1.
                        insert.setObject(i + 1, row[i]);
                    }
                    insert.executeUpdate();
                }
            }
            // CREATE OR REPLACE lets reruns redefine the function without an error.
            statement.execute("CREATE OR REPLACE FUNCTION export_items_cursor() RETURNS refcursor AS $$ "
                    + "DECLARE c refcursor; BEGIN OPEN c FOR SELECT * FROM export_items ORDER BY n; RETURN c; END; "
                    + "$$ LANGUAGE plpgsql");
        }
    }

    private static ExporterRun export(String driver, String url, String query, String oracleFlag) throws Exception {
        ExporterRun run = new ExporterRun();
        // NUMBER_OF_COLUMNS 5 matches the table's five columns; oracleFlag fills
        // SOURCE_SQL_ORACLE_SP_OR_FUNCTION.
        run.write("upload.conf", ExporterRun.block("DATA_TYPE", "productdata", "NUMBER_OF_COLUMNS", "5",
                "SOURCE_SQL_DRIVER", driver, "SOURCE_SQL_CONNECTIONSTRING", url, "SOURCE_SQL_QUERY", query,
                "SOURCE_SQL_ORACLE_SP_OR_FUNCTION", oracleFlag, "DESTINATION_FILE_NAME", "out.csv"));
        return run.run();
    }

    @Test
    public void exportsTheRowsOfAQuery() throws Exception {
        ExporterRun run = export("org.postgresql.Driver", URL, "SELECT * FROM export_items ORDER BY n", "false");

        assertEquals(run.log, 0, run.exitCode);
        assertEquals(EXPECTED, run.gunzip("out.csv.gz"));
    }

    @Test
    public void exportsTheCursorOfAnOracleFunction() throws Exception {
        // The jdbc:oracle-standin: prefix makes the driver class named in the config accept the
        // URL and pass the rest on to PostgreSQL; the query uses the JDBC call escape with one out
        // parameter.
        ExporterRun run = export("standin.OracleStandInDriver", URL.replace("jdbc:", "jdbc:oracle-standin:"),
                "{? = call export_items_cursor()}", "true");

        assertEquals(run.log, 0, run.exitCode);
        assertEquals(EXPECTED, run.gunzip("out.csv.gz"));
    }

    @Test
    public void unknownDriverClassEndsTheRun() throws Exception {
        // No class by this name is on the class path.
        ExporterRun run = export("no.such.Driver", URL, "SELECT 1", "false");

        assertEquals(255, run.exitCode);
        assertTrue(run.log, run.log.contains("Could not create driver"));
    }
}
