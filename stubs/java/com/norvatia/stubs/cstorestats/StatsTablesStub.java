package com.norvatia.stubs.cstorestats;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Stand-in for the database product that the collector runs beside, in the part the collector
 * sees: its stats tables. Loads the plain schema in stubs/cstore_stats_schema.sql and records
 * stats into it as that product would while serving queries.
 */
public class StatsTablesStub {

    /** Creates the stats tables if missing. Run from the project folder. */
    public static void loadSchema(Connection connection) throws IOException, SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute(Files.readString(Paths.get("stubs/cstore_stats_schema.sql")));
        }
    }

    public static void recordQuery(Connection connection, String user, String query, long calls, double totalTimeMs,
                                   double maxTimeMs, boolean codegen, long primitiveOps, long totalOps) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO cstore_query_stats (user_name, query, calls,"
                + " total_time_ms, max_time_ms, codegen, primitive_ops, total_ops) VALUES (?, ?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, user);
            insert.setString(2, query);
            insert.setLong(3, calls);
            insert.setDouble(4, totalTimeMs);
            insert.setDouble(5, maxTimeMs);
            insert.setBoolean(6, codegen);
            insert.setLong(7, primitiveOps);
            insert.setLong(8, totalOps);
            insert.executeUpdate();
        }
    }

    /** operation is DELETE or QUERY. */
    public static void recordResponse(Connection connection, String operation, String table, long rowCount,
                                      double responseMs) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO cstore_response_stats (operation,"
                + " table_name, row_count, response_ms) VALUES (?, ?, ?, ?)")) {
            insert.setString(1, operation);
            insert.setString(2, table);
            insert.setLong(3, rowCount);
            insert.setDouble(4, responseMs);
            insert.executeUpdate();
        }
    }

    public static void recordCacheUse(Connection connection, String table, long hits, long misses, long cachedBytes,
                                      long capacityBytes) throws SQLException {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO cstore_query_cache_stats (table_name,"
                + " hits, misses, cached_bytes, capacity_bytes) VALUES (?, ?, ?, ?, ?)")) {
            insert.setString(1, table);
            insert.setLong(2, hits);
            insert.setLong(3, misses);
            insert.setLong(4, cachedBytes);
            insert.setLong(5, capacityBytes);
            insert.executeUpdate();
        }
    }

    /** Empties the three stats tables. */
    public static void clear(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("DELETE FROM cstore_query_stats; DELETE FROM cstore_response_stats; DELETE FROM cstore_query_cache_stats");
        }
    }

    /** Rows in each of the three stats tables. */
    public static long[] counts(Connection connection) throws SQLException {
        long[] counts = new long[3];
        String[] tables = {"cstore_query_stats", "cstore_response_stats", "cstore_query_cache_stats"};
        try (Statement statement = connection.createStatement()) {
            for (int i = 0; i < tables.length; i++) {
                try (var result = statement.executeQuery("SELECT count(*) FROM " + tables[i])) {
                    result.next();
                    counts[i] = result.getLong(1);
                }
            }
        }
        return counts;
    }

    /**
     * Loads the schema into the local stats database (role stats, from .ci/services) and records a
     * few stats of each kind, among them one by the user the collector leaves out (root).
     */
    public static void main(String[] args) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/cstorestats", "stats", "stats")) {
            loadSchema(c);
            recordQuery(c, "sales_app", "SELECT region, sum(amount) FROM orders GROUP BY region", 40, 52000, 2100, false, 30, 120);
            recordQuery(c, "sales_app", "SELECT * FROM orders WHERE id = $1", 900, 1800, 12, true, 900, 900);
            recordQuery(c, "report \"nightly\", v2", "SELECT count(*) FROM customers", 3, 4500, 1700, false, 0, 9);
            recordQuery(c, "root", "VACUUM orders", 1, 9000, 9000, false, 0, 1);
            recordResponse(c, "DELETE", "orders", 120, 35.5);
            recordResponse(c, "DELETE", "orders", 80, 20.5);
            recordResponse(c, "QUERY", "customers", 15, 8.25);
            recordResponse(c, "QUERY", "orders", 400, 61);
            recordCacheUse(c, "orders", 950, 50, 48_000_000, 64_000_000);
            recordCacheUse(c, "customers", 10, 30, 1_000_000, 64_000_000);
            long[] counts = counts(c);
            System.out.println("stats rows: query " + counts[0] + ", response " + counts[1] + ", query cache " + counts[2]);
        }
    }
}
