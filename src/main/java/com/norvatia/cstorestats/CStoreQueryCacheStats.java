/*
 * Dumps query cache utilization rows to a CSV file by running a stored query, uploads that file to
 * the reports service as an append, and then clears the cache counters. push is the only public
 * entry point and sets that order, so the counters are read before they are cleared. The reset
 * still runs when the dump fails, because the dump logs and swallows its exceptions.
 */
package com.norvatia.cstorestats;

import com.norvatia.cstorestats.utils.ConnectionUtil;
import com.norvatia.cstorestats.utils.SQLQueryUtil;
import com.norvatia.cstorestats.utils.StatsLogger;
import com.norvatia.cstorestats.utils.StatsProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public enum CStoreQueryCacheStats {

    INSTANCE;

    /**
     * Doubles single quotes so a value can sit inside an SQL string literal, e.g. a'b becomes
     * a''b. A null value passes through unchanged.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private void pushQueryCacheUtilizationStats(String dbName, String hostName, String clusterTag, String ipStatus) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                Statement statement = connection.createStatement()) {

                String query_cache_utilization_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/query_cache_utilization_stats.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("QUERY_CACHE_UTILIZATION_STATS");
                // The template's placeholders receive cluster tag, node status, host name and the
                // CSV path, in that order. The same path is read back below for the upload.
                dumpQuery = String.format(dumpQuery, escapeLiteral(clusterTag), escapeLiteral(ipStatus),
                        escapeLiteral(hostName), query_cache_utilization_csv);
                statement.execute(dumpQuery);

                File cacheUtilizationFile = new File(query_cache_utilization_csv);
                CStoreStatsCollector.importFileToReports(dbName, "query_cache_utilization_stats", cacheUtilizationFile);

                StatsLogger.logInfo("query cache stats dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("query cache stats dump failed: " + e.getMessage(), e);

        }
    }
    private void resetQueryCacheStats(){
        try (Connection connection = ConnectionUtil.getPGConnection();
             Statement statement = connection.createStatement()) {
            String resetQuery = SQLQueryUtil.queryMap.get("QUERY_CACHE_STATS_RESET");
            statement.execute(resetQuery);
        } catch (SQLException e) {
            StatsLogger.logError("Error resetting query cache stats: " +  e.getMessage(), e);
        }
    }
    public void push(String dbName, String hostName, String clusterTag, String ipStatus) {
        pushQueryCacheUtilizationStats(dbName, hostName, clusterTag, ipStatus);
        resetQueryCacheStats();
    }
}
