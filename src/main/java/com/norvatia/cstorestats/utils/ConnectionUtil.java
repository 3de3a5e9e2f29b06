/*
 * Opens a new JDBC connection on every call, using the database URL, user name and password held
 * in StatsProperties, so setDBProperties must run first; the caller owns the returned connection
 * and must close it.
 */
package com.norvatia.cstorestats.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionUtil
{
    /**
     * 
     * @return
     *            PGConnection
     * @throws SQLException
     */
    public static Connection getPGConnection() throws SQLException
    {
        String connectionUrl = StatsProperties.INSTANCE.getDBConnectionUrl();
        String userName = StatsProperties.INSTANCE.getDBUsername();
        String password = StatsProperties.INSTANCE.getDBPassword();
        return DriverManager.getConnection(connectionUrl, userName, password);
    }
}
