/*
 * Exports three query reports: queries run without code generation, slow queries and a primitive
 * percentage figure. Each export formats a stored SQL template, executes it against a CSV path in
 * the stats directory and uploads that file to a same-named reports table. push runs the three
 * exports in a fixed order and then clears the shared query stats table, so each export reads the
 * data before it is wiped. Each export opens its own connection and catches every Exception, so
 * one failing export does not stop the others or the reset.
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

public enum  CStoreQueryStats {
    INSTANCE;

    /**
     * Doubles single quotes for use inside SQL string literals, e.g. a'b becomes a''b; null stays
     * null.
     */
    private static String escapeLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    private  void pushNoCodegenStats(String dbName, String hostName, String clusterTag, String ip_status, String excludedUser) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                 Statement statement = connection.createStatement()) {

                String no_codegen_query_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/no_codegen_queries.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("NO_CODEGEN");
                // Placeholders are filled as cluster tag, node status, host name, excluded user
                // and CSV path. The collector passes the user name as a fixed constant.
                dumpQuery = String.format(dumpQuery, escapeLiteral(clusterTag), escapeLiteral(ip_status),
                        escapeLiteral(hostName), excludedUser, no_codegen_query_csv);
                statement.execute(dumpQuery);

                File noCodegenQueriesFile = new File(no_codegen_query_csv);
                CStoreStatsCollector.importFileToReports(dbName, "no_codegen_queries", noCodegenQueriesFile);

                StatsLogger.logInfo("no_codegen queries dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("no_codegen query dump failed: " + e.getMessage(), e);

        }
    }

    private  void pushSlowQueryStats(String dbName, String hostName, String clusterTag, String ip_status, String excludedUser) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                 Statement statement = connection.createStatement()) {

                String slow_query_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/slow_queries.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("SLOW_QUERIES");
                // Uses the same argument order as the other exports, so the SLOW_QUERIES template
                // must declare five placeholders in that sequence. Otherwise String.format
                // misplaces the values or throws for a missing argument.
                dumpQuery = String.format(dumpQuery,
                        escapeLiteral(clusterTag), escapeLiteral(ip_status), escapeLiteral(hostName),
                        excludedUser, slow_query_csv);
                statement.execute(dumpQuery);

                File slowQueriesFile = new File(slow_query_csv);
                CStoreStatsCollector.importFileToReports(dbName, "slow_queries", slowQueriesFile);

                StatsLogger.logInfo("slow queries dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("slow query dump failed: " + e.getMessage(), e);

        }
    }

    private void pushPrimPercentageStats(String dbName, String hostName, String clusterTag, String ip_status, String excludedUser) {
        try {
            try (Connection connection = ConnectionUtil.getPGConnection();
                 Statement statement = connection.createStatement()) {

                String primPer_csv = StatsProperties.INSTANCE.getCStoreStatsDirectory() + "/primPercentage.csv";
                String dumpQuery = SQLQueryUtil.queryMap.get("PRIM_PERCENTAGE");
                dumpQuery = String.format(dumpQuery,
                        escapeLiteral(clusterTag), escapeLiteral(ip_status), escapeLiteral(hostName),
                        excludedUser, primPer_csv);
                statement.execute(dumpQuery);

                File primPercentageFile = new File(primPer_csv);
                // The table name must match an existing reports table, because the import URL asks
                // the service not to create tables.
                CStoreStatsCollector.importFileToReports(dbName, "primPercentage", primPercentageFile);

                StatsLogger.logInfo("primitive percentage dumped to zoho reports successfully");
            }
        } catch (Exception e) {
            StatsLogger.logError("primitive percentage dump failed: " + e.getMessage(), e);
        }
    }

    /**
     * Clears the query stats table after all three exports. Only SQLException is caught here, so
     * other runtime failures propagate out of push.
     */
    private  void resetQueryStatsTable(){
        try (Connection connection = ConnectionUtil.getPGConnection();
             Statement statement = connection.createStatement()) {
            String resetQuery = SQLQueryUtil.queryMap.get("CQS_RESET");
            statement.execute(resetQuery);
        } catch (SQLException e) {
            StatsLogger.logError("Error resetting query stats table: " + e.getMessage(), e);
        }

    }
    public void push(String dbName, String hostName, String clusterTag, String ipStatus, String excludedUser) {
        pushNoCodegenStats(dbName, hostName, clusterTag, ipStatus, excludedUser);
        pushSlowQueryStats(dbName, hostName, clusterTag, ipStatus, excludedUser);
        pushPrimPercentageStats(dbName, hostName, clusterTag, ipStatus, excludedUser);

      // Runs after the three exports whether or not they succeeded, because each export handles
      // its own exceptions.
      resetQueryStatsTable();
    }


}
