package com.norvatia.cstorestats.utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Process-wide mutable settings. Any value that has not been set reads as null, so the setters
 * must run before the utilities that use the getters.
 */
public enum StatsProperties {
	INSTANCE;

	private String reportsUrl = null;
	private String clientId;
	private String clientSecret;
	private String reportsRefreshToken;
	private String dbConnectionUrl;
	private String dbUsername;
	private String dbPassword;
	private String cstoreServiceUrl;
	private String productName;
	private String accessTokenUrl;
	private String cstoreStatsDirectory;

    /**
     * Reads the service, reports and access token URLs for the given
     * data centre type from stats.properties in the CStoreStats directory.
     * 
     * @param dcType
     *           suffix of the property keys to read
     */
	public void setDCSpecificProperties(String dcType) {
		// setCStoreStatsDirectory must be called first, because the file path is built from it.
		File file = new File(cstoreStatsDirectory + "/stats.properties");
		Properties statsProperties = new Properties();

		try (FileInputStream fileInputStream = new FileInputStream(file)) {
			statsProperties.load(fileInputStream);
		} catch (Exception e) {
			StatsLogger.logFatal("Error while reading CStoreStats properties file: " + e.getMessage(), e);
		}

		// Each key ends with the data centre type, e.g. dcType "eu" reads "cstoreServiceUrl.eu". A
		// missing key, or a file that cannot be read, leaves the field null.
		cstoreServiceUrl = statsProperties.getProperty("cstoreServiceUrl." + dcType);

		reportsUrl = statsProperties.getProperty("reportsurl." + dcType);

		// AuthorizationUtil appends query parameters directly to this value.
		accessTokenUrl = statsProperties.getProperty("access.token." + dcType);
	}

	public void setProductName(String prodName) {
		productName = prodName;
	}

	/**
	 * These are sent by AuthorizationUtil on each token request.
	 */
	public void setAuthenticationProperties(String clientId, String clientSecret, String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		reportsRefreshToken = refreshToken;
	}

	public void setDBProperties(String connectionUrl, String username, String password) {
		dbConnectionUrl = connectionUrl;
		dbUsername = username;
		dbPassword = password;
	}

	public void setCStoreStatsDirectory(String dir) {
		cstoreStatsDirectory = dir;
	}

	/**
	 * Both overloads only forward to StatsLogger, and the one called last decides which backend is
	 * used.
	 */
	public void setLogger(Logger logger) {
		StatsLogger.setLogger(logger);
	}

	public void setLogger(java.util.logging.Logger logger) {
		StatsLogger.setLogger(logger);
	}

	// Getters

	public String getProductName() {
		return productName;
	}

	public String getReportsUrl() {
		return reportsUrl;
	}

	public String getReportsClientId() {
		return clientId;
	}

	public String getReportsClientSecret() {
		return clientSecret;
	}

	public String getReportsRefreshToken() {
		return reportsRefreshToken;
	}

	public String getAccessTokenUrl() {
		return accessTokenUrl;
	}

	public String getDBConnectionUrl() {
		return dbConnectionUrl;
	}

	public String getDBUsername() {
		return dbUsername;
	}

	public String getDBPassword() {
		return dbPassword;
	}

	public String getCStoreServiceUrl() {
		return cstoreServiceUrl;
	}

	public String getCStoreStatsDirectory() {
		return cstoreStatsDirectory;
	}
}
