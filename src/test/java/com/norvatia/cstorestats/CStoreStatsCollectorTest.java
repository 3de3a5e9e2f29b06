/*
 * Drives the stats collector end to end against a PostgreSQL database and local services: stats
 * rows are written into the database tables, CStoreStatsCollector.pushStats runs, and then the
 * rows the services received, the refused requests, the log and the emptied tables are checked.
 * Settings live in the shared StatsProperties.INSTANCE. The class setup fixes the directory,
 * logger and database once. Each test starts with product, DC type and credentials reset and with
 * a freshly started services object, which is stopped after it, so tests that change a setting
 * rely on that reset rather than undoing it.
 */
package com.norvatia.cstorestats;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvatia.cstorestats.utils.SQLQueryUtil;
import com.norvatia.cstorestats.utils.StatsProperties;
import com.norvatia.stubs.cstorestats.StatsServicesStub;
import com.norvatia.stubs.cstorestats.StatsTablesStub;

import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Needs the local PostgreSQL of .ci/services; runs the stand-in services on their loopback port. */
class CStoreStatsCollectorTest {

    static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/cstorestats";
    /**
     * The six report tables one push fills; every test checks them by name in the cstoreStats or
     * booksStats workspace.
     */
    static final List<String> REPORTS = List.of("no_codegen_queries", "slow_queries", "primPercentage",
            "delete_response_stats", "query_response_stats", "query_cache_utilization_stats");
    /**
     * Collects every record the test logger publishes, so tests can search the collector's
     * messages; it is cleared before each test.
     */
    static final List<LogRecord> log = new CopyOnWriteArrayList<>();
    static final Logger logger = Logger.getLogger("cstorestats-test");
    static Connection db;
    /**
     * Local host name, which every uploaded row is expected to carry in its hostName field.
     */
    static String host;
    @TempDir
    static Path dir;
    /**
     * Created and started anew for each test, so registered nodes, received rows and refusals
     * never carry over between tests.
     */
    StatsServicesStub stub;

    /**
     * Order matters: the query and properties files must be in the directory, and the logger
     * wired, before StatsProperties is pointed at them.
     */
    @BeforeAll
    static void statsDirectoryAndDatabase() throws Exception {
        // The database server writes the CSVs here, so it is a folder that server can write to.
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        // Copies the real query file and settings from the main resources, so the collector runs
        // the shipped queries.
        for (String name : new String[] {"StatQueries.sql", "stats.properties"}) {
            Files.copy(Paths.get("src/main/resources/cstorestats", name), dir.resolve(name));
        }
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord record) { log.add(record); }
            public void flush() { }
            public void close() { }
        });
        StatsProperties.INSTANCE.setLogger(logger);
        StatsProperties.INSTANCE.setCStoreStatsDirectory(dir.toString());
        StatsProperties.INSTANCE.setDBProperties(DB_URL, "stats", "stats");
        db = DriverManager.getConnection(DB_URL, "stats", "stats");
        StatsTablesStub.loadSchema(db);
        host = InetAddress.getLocalHost().getHostName();
    }

    @BeforeEach
    void freshServicesAndSettings() throws Exception {
        // Empty tables and log let each test count rows and messages from its own push alone.
        StatsTablesStub.clear(db);
        log.clear();
        // These credentials match the ones set on the collector below, so a test that sets another
        // secret gets refusals; both workspaces exist from the start.
        stub = new StatsServicesStub(StatsServicesStub.PORT, "client", "secret", "refresh",
                List.of("cstoreStats", "booksStats")).start();
        // Resets the settings single tests change, since StatsProperties is shared across tests.
        StatsProperties.INSTANCE.setDCSpecificProperties("local");
        StatsProperties.INSTANCE.setProductName("crm");
        StatsProperties.INSTANCE.setAuthenticationProperties("client", "secret", "refresh");
    }

    @AfterEach
    void stopServices() {
        stub.stop();
    }

    /** One stats row for each report, and one by the excluded user that no report may carry. */
    static void recordOneOfEach() throws Exception {
        StatsTablesStub.recordQuery(db, "app", "SELECT 1", 2, 3000, 2000, false, 1, 4);
        StatsTablesStub.recordQuery(db, "root", "VACUUM", 1, 5000, 5000, false, 0, 1);
        StatsTablesStub.recordResponse(db, "DELETE", "orders", 10, 12.5);
        StatsTablesStub.recordResponse(db, "QUERY", "orders", 5, 7);
        StatsTablesStub.recordCacheUse(db, "orders", 3, 1, 100, 400);
    }

    /**
     * Substring match over every captured message, so a test can look for a fixed part of a longer
     * log line.
     */
    static boolean logged(String text) {
        return log.stream().anyMatch(record -> record.getMessage().contains(text));
    }

    /**
     * Each of the six tables must hold exactly one row, carrying the expected cluster tag, IP
     * status and local host name.
     */
    void assertEveryReportHasOneRowTagged(String workspace, String clusterTag, String ipStatus) {
        for (String table : REPORTS) {
            List<Map<String, String>> rows = stub.rows(workspace, table);
            assertEquals(1, rows.size(), table);
            assertEquals(List.of(clusterTag, ipStatus, host), List.of(rows.get(0).get("clusterTag"),
                    rows.get(0).get("ipStatus"), rows.get(0).get("hostName")), table);
        }
    }

    // Job 13: push stats.
    @Test
    void pushUploadsEachCsvWithTheNodeInfoAndEmptiesTheStats() throws Exception {
        // Registers this host with the services so the node lookup yields ACTIVE and east-1.
        stub.addNode(host, "ACTIVE", "east-1");
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertEveryReportHasOneRowTagged("cstoreStats", "east-1", "ACTIVE");
        // The query recorded by root is left out, so the one codegen row belongs to app.
        assertEquals("app", stub.rows("cstoreStats", "no_codegen_queries").get(0).get("userName"));
        // All three counts are back to zero: the push empties the stats tables after dumping them.
        assertArrayEquals(new long[3], StatsTablesStub.counts(db));
        assertEquals(List.of(), stub.refused());
    }

    // Job 14: add one row to a reports table (after a push has set the token and node fields).
    @Test
    void addRowAddsOneRow() throws Exception {
        stub.addNode(host, "ACTIVE", "east-1");
        // No stats were recorded, so this push uploads no rows; the single row checked below is
        // the one added by hand.
        CStoreStatsCollector.pushStats();
        // The field string starts with an ampersand and is form encoded: SELECT+1 arrives as
        // SELECT 1, and the host, status and cluster fields are added to the row.
        CStoreStatsCollector.addRowToReports("cstoreStats", "slow_queries",
                "&userName=app&query=SELECT+1&calls=2&avgTimeMs=1500&maxTimeMs=2000");
        assertEquals(List.of(Map.of("hostName", host, "ipStatus", "ACTIVE", "clusterTag", "east-1", "userName", "app",
                "query", "SELECT 1", "calls", "2", "avgTimeMs", "1500", "maxTimeMs", "2000")),
                stub.rows("cstoreStats", "slow_queries"));
    }

    // Rules, branches and error paths.

    @Test
    void wrongSecretGivesNoTokenSoEveryUploadIsRefusedAndLogged() throws Exception {
        StatsProperties.INSTANCE.setAuthenticationProperties("client", "wrong", "refresh");
        stub.addNode(host, "ACTIVE", "east-1");
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertTrue(logged("Exception while getting Access Token"));
        // Seven refusals, one more than the six report uploads.
        assertEquals(1 + REPORTS.size(), stub.refused().size(), stub.refused().toString());
        for (String table : REPORTS) {
            assertTrue(logged("Stats push to " + table + " failed"), table);
            assertEquals(List.of(), stub.rows("cstoreStats", table), table);
        }
    }

    @Test
    void otherProductUsesItsOwnWorkspaceTagAndStatus() throws Exception {
        // The capitalised name still selects booksStats; no node is registered, yet the rows get
        // the fixed books cluster and books node tags.
        StatsProperties.INSTANCE.setProductName("Books");
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertEveryReportHasOneRowTagged("booksStats", "books cluster", "books node");
    }

    @Test
    void crmNodeUnknownToTheServiceIsTaggedAsUnknown() throws Exception {
        // No node registered, so the status lookup fails and is logged, and the push goes on with
        // rows tagged with the UNKNOWN values.
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertTrue(logged("Couldn't retrieve node's status"));
        assertEveryReportHasOneRowTagged("cstoreStats", "UNKNOWN_CLUSTER", "UNKNOWNS");
    }

    @Test
    void quotesInNodeInfoReachTheRowsIntact() throws Exception {
        // Single quotes, a comma and double quotes in the node fields must reach the uploaded rows
        // unchanged.
        stub.addNode(host, "stand'by", "o'hare, \"west\"");
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertEveryReportHasOneRowTagged("cstoreStats", "o'hare, \"west\"", "stand'by");
    }

    @Test
    void unknownDcTypeAbortsBeforeAnythingIsDumpedOrReset() throws Exception {
        StatsProperties.INSTANCE.setDCSpecificProperties("nowhere");
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertTrue(logged("Reports push aborted"));
        // {2, 2, 1} matches the two queries, two responses and one cache use recordOneOfEach
        // wrote, so nothing was reset.
        assertArrayEquals(new long[] {2, 2, 1}, StatsTablesStub.counts(db));
    }

    @Test
    void missingSettingsFileAbortsThePushAndMissingQueryFileIsReported() throws Exception {
        // Loading the DC settings while the directory points at a folder that does not exist
        // fails; restoring the directory afterwards does not undo that, and the push aborts.
        StatsProperties.INSTANCE.setCStoreStatsDirectory(dir.resolve("missing").toString());
        StatsProperties.INSTANCE.setDCSpecificProperties("local");
        StatsProperties.INSTANCE.setCStoreStatsDirectory(dir.toString());
        recordOneOfEach();
        CStoreStatsCollector.pushStats();
        assertTrue(logged("Reports push aborted"));
        assertArrayEquals(new long[] {2, 2, 1}, StatsTablesStub.counts(db));
        // Reading a query file that does not exist surfaces as the unchecked UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> SQLQueryUtil.readQueryMap(dir.resolve("missing.sql").toString()));
    }
}
