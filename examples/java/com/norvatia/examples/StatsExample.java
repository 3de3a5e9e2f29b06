package com.norvatia.examples;

import com.norvatia.cstorestats.CStoreStatsCollector;
import com.norvatia.cstorestats.utils.StatsProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Logger;

/**
 * Example: a caller of the stats collector pushes this node's stats once, with product "crm", the
 * "local" data-centre type of the shipped stats.properties and the local stats database.
 */
public class StatsExample {

    public static void main(String[] args) throws Exception {
        StatsProperties properties = StatsProperties.INSTANCE;
        properties.setLogger(Logger.getLogger("cstorestats"));
        properties.setCStoreStatsDirectory(statsDirectory());
        properties.setDCSpecificProperties("local");
        properties.setProductName("crm");
        properties.setAuthenticationProperties("stats-client", "stats-secret", "stats-refresh-token");
        properties.setDBProperties("jdbc:postgresql://127.0.0.1:5432/cstorestats", "stats", "stats");
        CStoreStatsCollector.pushStats();
    }

    /**
     * The database server writes the CSVs into the stats directory, so this is a new folder it can
     * write to, holding the shipped StatQueries.sql and stats.properties.
     */
    private static String statsDirectory() throws Exception {
        Path dir = Files.createTempDirectory("cstorestats");
        Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxrwxrwx"));
        for (String name : new String[] {"StatQueries.sql", "stats.properties"}) {
            try (InputStream in = StatsExample.class.getResourceAsStream("/cstorestats/" + name)) {
                Files.copy(in, dir.resolve(name));
            }
        }
        System.out.println("stats directory: " + dir);
        return dir.toString();
    }
}
