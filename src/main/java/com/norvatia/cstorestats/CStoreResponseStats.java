/*
 * Exports delete and query response-time statistics. Each export formats a stored SQL template
 * with node labels and a CSV path, executes it, and uploads the resulting file to its reports
 * table. push runs the delete export, then the query export, then clears the response stats with a
 * reset query. Both exports and the reset catch Exception and only log it, so database or upload
 * failures do not escape push.
 */
package com.norvatia.cstorestats;

import com.norvatia.cstorestats.utils.ConnectionUtil;
import com.norvatia.cstorestats.utils.SQLQueryUtil;
import com.norvatia.cstorestats.utils.StatsLogger;
import com.norvatia.cstorestats.utils.StatsProperties;

import java.io.File;
import java.sql.Connection;
import java.sql.Statement;

public enum CStoreResponseStats {

    INSTANCE;

    /**
     * Doubles single quotes so labels can be embedded in SQL literals; null passes through.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private  void pushDeleteResponseStats(String dbName, String hostName, String clusterTag, String ipStatus) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                 Statement statement = connection.createStatement()) {

                String delete_response_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/delete_stat.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("DELETE_RESPONSE_STATS");
                // Arguments fill the template as cluster tag, node status, host name, then CSV
                // path. A missing template makes String.format throw, and the outer catch logs
                // that.
                dumpQuery = String.format(dumpQuery, escapeLiteral(clusterTag), escapeLiteral(ipStatus),
                        escapeLiteral(hostName), delete_response_csv);
                statement.execute(dumpQuery);

                File responseStatFile = new File(delete_response_csv);
                CStoreStatsCollector.importFileToReports(dbName, "delete_response_stats", responseStatFile);

                StatsLogger.logInfo("delete response time dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("delete response push failed: " + e.getMessage(), e);

        }
    }

    private  void pushQueryResponseStats(String dbName, String hostName, String clusterTag, String ipStatus) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                 Statement statement = connection.createStatement()) {

                String query_response_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/response_stat.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("QUERY_RESPONSE_STATS");
                dumpQuery = String.format(dumpQuery, escapeLiteral(clusterTag), escapeLiteral(ipStatus),
                        escapeLiteral(hostName), query_response_csv);
                statement.execute(dumpQuery);

                File responseStatFile = new File(query_response_csv);
                CStoreStatsCollector.importFileToReports(dbName, "query_response_stats", responseStatFile);

                StatsLogger.logInfo("query response time dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("query response push failed: " + e.getMessage(), e);
        }
    }

    private void resetResponseStatsTable(){
        try (Connection connection = ConnectionUtil.getPGConnection();
             Statement statement = connection.createStatement()) {
            String resetQuery = SQLQueryUtil.queryMap.get("QUERY_RESPONSE_STATS_RESET");
            // Any exception raised while issuing the reset is caught and logged here, so the reset
            // does not stop push.
            statement.executeQuery(resetQuery);
        } catch (Exception e) {
            StatsLogger.logError("Error resetting query response stats: " + e.getMessage(), e);
        }

    }

    /**
     * Delete stats go out before query stats. The reset comes last so that both exports read the
     * table before it is cleared.
     */
    public void push(String dbName, String hostName, String clusterTag, String ipStatus){
        pushDeleteResponseStats(dbName, hostName, clusterTag, ipStatus);
        pushQueryResponseStats(dbName, hostName, clusterTag, ipStatus);
        resetResponseStatsTable();
    }
}
